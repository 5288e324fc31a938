import static org.junit.Assert.*;

import org.junit.Test;

public class PlayScreenTest extends GameTest {
   /** Level 0's event: the dialog box slides in (state 1); fire pages it, play resumes (state 0) and the message log (scene 13) shows its chat; back returns to the map. */
   @Test
   public void eventShowsDialogThenPlayResumes() {
      toLevelZero();
      phone.until("gameState", 1);
      phone.frames(10);
      assertEquals("dialog box", 0xD8C8B0, phone.pixel(20, 180));
      phone.key(FIRE);
      phone.until("gameState", 0);
      phone.until("menuIndex", 9);
      phone.frames(10);
      assertEquals("message log", 13, phone.num("sceneId"));
      assertEquals("chat messages logged", 2, phone.num("chatMessageCount"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
      phone.frames(3);
      assertNotEquals(0xD8C8B0, phone.pixel(20, 180));
   }

   /** The right soft key switches the speed multiplier to 3 and back; the wave spawner's clock runs faster. */
   @Test
   public void rightSoftKeySwitchesGameSpeed() throws Exception {
      toPlayPastOpeningEvent();
      int[] spawner = null;
      for (Object o : (Object[]) phone.field("objects")) {
         if (o != null && o.getClass().getField("type").getInt(o) == 19) spawner = (int[]) o.getClass().getField("attributes").get(o);
      }
      int start = spawner[0];
      phone.frames(30);
      int slow = spawner[0] - start;
      phone.key(SOFT_RIGHT);
      assertEquals(3, phone.num("comboTimer"));
      start = spawner[0];
      phone.frames(30);
      int fast = spawner[0] - start;
      assertTrue(slow + " then " + fast, slow > 0 && fast >= 2 * slow);
      phone.key(SOFT_RIGHT);
      assertEquals(1, phone.num("comboTimer"));
   }
}
