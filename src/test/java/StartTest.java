import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTest {
   /** Splash, logos, the sound question (yes, then no on a second start with a key pressed during the splash), the title page and the main menu. */
   @Test
   public void startReachesMainMenu() {
      toMainMenu(SOFT_LEFT);
      assertTrue((Boolean) phone.field("musicOn"));
      assertEquals(5, phone.num("menuIndex"));
      phone.stop();
      phone.start();
      for (int i = 0; i < 500 && phone.num("keyOffset") == 0; i++) phone.sleep(10);
      phone.key(FIRE);
      assertTrue("the key came during the splash", phone.num("keyOffset") < 2048);
      openMainMenu(SOFT_RIGHT);
      assertFalse((Boolean) phone.field("musicOn"));
      assertEquals(2048, ((Number) phone.field("keyOffset")).intValue());
   }
}
