import static org.junit.Assert.*;

import org.junit.Test;

/** In-game menus of level 0: messages, the message strip, the research house's hint and list, a research mini-game. */
public class InGameMenusTest extends GameTest {
   private short item(int i) {
      return ((short[]) phone.field("upgradeStates"))[i];
   }

   /** The rows of the screen's top 20 in which the message strip's text colour shows, as bits. */
   private int stripRows() {
      int rows = 0;
      for (int y = 0; y < 20; y++) for (int x = 0; x < 176; x++) if (phone.pixel(x, y) == 0xFFD040) rows |= 1 << y;
      return rows;
   }

   /**
    * The event's two chat messages animate into the log, down and up select the older and the newer one, the right
    * soft key goes back; events enter the message strip and scroll out. Fire on the research
    * house shows its hint once (saved bit), the list marks what cannot be paid, choosing pays the recipe and starts a
    * mini-game whose result sets the item's level; fire on the results returns to the list; a level load saves it.
    */
   @Test
   public void messagesThenResearchHintListAndMiniGame() {
      toLevelZero();
      phone.until("gameState", 1);
      phone.frames(10);
      phone.key(FIRE);
      phone.until("sceneId", 13);
      assertEquals("two messages", 2, phone.num("chatMessageCount"));
      assertTrue("the newest row slides in", ints("messageAnimFrames")[1] > 0);
      assertEquals("the newest is selected", 1, phone.num("focusIndex"));
      phone.frames(10);
      assertEquals("the animation is over", 0, ints("messageAnimFrames")[1]);
      assertEquals("rows as tall as their text: the older message's icon is on the first page", 0xE0E0E0, phone.pixel(21, 88));
      phone.key(DOWN);
      assertEquals("down selects the older message", 0, phone.num("focusIndex"));
      phone.key(UP);
      assertEquals(1, phone.num("focusIndex"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
      for (int i = 0; i < 600 && phone.num("historyLength") == 0; i++) phone.frames(1);
      assertTrue("an event enters the strip", phone.num("historyLength") > 0);
      for (int i = 0; i < 5; i++, phone.frames(1)) assertEquals("the strip's text stays in its row", 0x3f0, stripRows());
      for (int i = 0; i < 300 && phone.num("stripScroll") == 0; i++) phone.frames(1);
      assertTrue("the strip scrolls", phone.num("stripScroll") < 0);
      boolean dropped = false;
      for (int i = 0, n = phone.num("historyLength"); i < 600 && !dropped; i++, phone.frames(1)) {
         dropped = phone.num("historyLength") < n;
         n = phone.num("historyLength");
      }
      assertTrue("the oldest event scrolls out", dropped);

      for (int i = 0; i < 3; i++) phone.key(LEFT);
      phone.key(FIRE);
      phone.until("sceneId", 17);
      assertEquals("the research hint", 0, phone.num("bonusCounter"));
      phone.frames(10);
      phone.key(SOFT_LEFT);
      phone.until("sceneId", 15);
      assertEquals("the hint is recorded as seen", 1 << 15, phone.num("bonusCounter"));
      short[] items = (short[]) phone.field("currentLayout");
      assertNotEquals("item 0 needs goods", 0, items[1] & 0x800);
      assertEquals("the cursor is on item 1, which can be paid", 2, phone.num("menuSelection"));
      short[] res = (short[]) phone.field("resourceAmounts");
      int wood = res[0], stone = res[1];
      phone.frames(5);
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 10);
      assertEquals("4 wood paid", wood - 4, res[0]);
      assertEquals("2 stone paid", stone - 2, res[1]);
      winMiniGame();
      assertEquals(100, phone.num("progressPct"));
      assertEquals("item 1 is researched to level 1 with the best score", 0x8000 | 1 << 8 | 100, item(1) & 0xffff);
      phone.key(FIRE);
      phone.until("menuIndex", 9);
      assertEquals("back on the research list", 15, phone.num("sceneId"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
      phone.frames(3);
      phone.key(FIRE);
      phone.until("menuIndex", 9);
      assertEquals("no hint the second time", 15, phone.num("sceneId"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);

      pauseMenu(38);
      phone.until("menuIndex", 6);
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 4);
      phone.until("animTimer", 12);
      phone.stop();
      toMainMenu(SOFT_RIGHT);
      assertEquals("the research level is saved", 0x8000 | 1 << 8 | 100, item(1) & 0xffff);
      assertEquals("so is the seen hint", 1 << 15, phone.num("bonusCounter"));
   }
}
