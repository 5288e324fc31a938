import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import org.junit.After;
import org.junit.Test;

public class PhoneTest {
   private final Phone phone = new Phone();

   @After
   public void stop() {
      phone.stop();
   }

   /** The game starts on the 176x220 screen and keeps painting without an exception. */
   @Test
   public void startsAndPaints() {
      assumeTrue(Phone.class.getResource("/GloftSETT.class") != null);
      phone.start();
      phone.frames(40);
      assertFalse(phone.ended());
      assertEquals(176, phone.image().getWidth());
      assertEquals(220, phone.image().getHeight());
   }
}
