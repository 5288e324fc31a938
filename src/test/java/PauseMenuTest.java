import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest extends GameTest {
   /** Left soft key on the map: options and back, resume, restart (question 33) reloads, quit (question 32) reaches the main menu. */
   @Test
   public void pauseMenuResumesRestartsAndQuits() {
      toLevelZero();
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 9);
      assertEquals(9, phone.num("sceneId"));
      choose(18);
      phone.until("sceneId", 7);
      phone.key(SOFT_RIGHT);
      phone.until("sceneId", 9);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);

      pauseMenu(38);
      phone.until("menuIndex", 6);
      assertEquals(33, phone.num("lastAction"));
      phone.key(SOFT_LEFT);
      playLoadedLevel();

      pauseMenu(39);
      phone.until("menuIndex", 6);
      assertEquals(32, phone.num("lastAction"));
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 3);
      phone.until("menuIndex", 5);
      assertEquals(0, phone.num("sceneId"));
   }
}
