import static org.junit.Assert.*;

import org.junit.Test;

public class BackdropTest extends GameTest {
   /** More games: the pages load, a page turns, a row's link is handed on, and the right soft key returns to the menus. */
   @Test
   public void moreGamesTurnsPagesAndReturns() {
      toMainMenu(SOFT_LEFT);
      choose(17);
      phone.until("menuIndex", 11);
      phone.until("Backdrop.state", 1);
      phone.key(RIGHT);
      phone.until("Backdrop.currentPage", 1);
      phone.key(DOWN);
      phone.key(FIRE);
      phone.frames(2);
      assertNull(phone.field("Backdrop.selectedLink"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 5);
      assertEquals(0, phone.num("sceneId"));
   }
}
