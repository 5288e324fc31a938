import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameTest {
   /** Options: sound and vibration switch, back saves, and the next start reads the vibration choice. */
   @Test
   public void optionsAreSavedAndReadAtNextStart() {
      toMainMenu(SOFT_LEFT);
      choose(18);
      phone.until("sceneId", 7);
      boolean vibration = (Boolean) phone.field("canSelect");
      choose(25);
      phone.frames(10);
      assertFalse((Boolean) phone.field("musicOn"));
      choose(27);
      phone.frames(10);
      assertEquals(!vibration, phone.field("canSelect"));
      phone.key(SOFT_RIGHT);
      phone.until("sceneId", 0);
      phone.stop();
      toMainMenu(SOFT_LEFT);
      assertEquals(!vibration, phone.field("canSelect"));
   }

   /** Help: a topic opens its page, next turns to the following topic, back returns to the topics. */
   @Test
   public void helpPages() {
      toMainMenu(SOFT_LEFT);
      choose(19);
      phone.until("sceneId", 18);
      phone.key(FIRE);
      phone.until("sceneId", 19);
      int page = phone.num("helpPage");
      phone.key(SOFT_LEFT);
      phone.frames(2);
      assertEquals(page + 1, phone.num("helpPage"));
      phone.key(SOFT_RIGHT);
      phone.until("sceneId", 18);
   }

   /** About: the text scrolls by itself, faster while down is held; back returns to the main menu. */
   @Test
   public void aboutScrolls() {
      toMainMenu(SOFT_LEFT);
      choose(20);
      phone.until("sceneId", 2);
      phone.frames(3);
      int y = phone.num("scrollLineY"), line = phone.num("scrollLineIndex");
      phone.frames(5);
      assertTrue(phone.num("scrollLineY") < y || phone.num("scrollLineIndex") != line);
      phone.hold(DOWN, 2500);
      assertTrue(phone.num("scrollLineIndex") > 0);
      phone.key(SOFT_RIGHT);
      phone.until("sceneId", 0);
   }

   /** With no game in progress continue is hidden and new game opens the level map at once. */
   @Test
   public void newGameWithoutSavedGame() {
      toMainMenu(SOFT_LEFT);
      short[] items = (short[]) phone.field("currentLayout");
      assertTrue((items[1] & 0x4000) != 0 && (items[1] & 0x7ff) == 15);
      choose(14);
      phone.until("sceneId", 1);
   }

   /** With a game in progress continue opens the level map; new game asks question 31: no keeps it, yes resets progress. */
   @Test
   public void newGameWithSavedGame() {
      toLevelZero();
      pauseMenu(39);
      phone.until("menuIndex", 6);
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 5);
      phone.until("sceneId", 0);
      choose(15);
      phone.until("sceneId", 1);
      phone.key(SOFT_RIGHT);
      phone.until("sceneId", 0);
      choose(14);
      phone.until("menuIndex", 6);
      assertEquals(31, phone.num("lastAction"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 5);
      assertEquals(0, phone.num("levelIndex"));
      choose(14);
      phone.until("menuIndex", 6);
      phone.key(SOFT_LEFT);
      phone.until("levelIndex", 12);
      phone.until("menuIndex", 5);
      assertEquals(1, phone.num("sceneId"));
   }

   /** The key sequence 1 1 1 7 7 up on the menus opens every level, saves, and the next start reads it. */
   @Test
   public void keySequenceOpensAllLevels() {
      toMainMenu(SOFT_LEFT);
      for (int code : new int[] { '1', '1', '1', '7', '7', UP }) phone.key(code);
      phone.until("highestUnlockedLevel", 11);
      phone.until("menuIndex", 5);
      phone.stop();
      toMainMenu(SOFT_LEFT);
      assertEquals(11, phone.num("highestUnlockedLevel"));
   }

   /** Exit asks question 30: no returns to the menu, yes ends the MIDlet. */
   @Test
   public void exitAsksThenEnds() {
      toMainMenu(SOFT_LEFT);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 6);
      assertEquals(30, phone.num("lastAction"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 5);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 6);
      phone.key(SOFT_LEFT);
      for (int i = 0; i < 50 && !phone.ended(); i++) phone.sleep(100);
      assertTrue(phone.ended());
   }
}
