import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {
   /** Splash, logos, the sound question (yes, then no on a second start), the title page and the main menu. */
   @Test
   public void startReachesMainMenu() {
      toMainMenu(SOFT_LEFT);
      assertTrue((Boolean) phone.field("musicOn"));
      assertEquals(5, phone.num("menuIndex"));
      phone.stop();
      toMainMenu(SOFT_RIGHT);
      assertFalse((Boolean) phone.field("musicOn"));
      assertEquals(2048, ((Number) phone.field("keyOffset")).intValue());
   }
}
