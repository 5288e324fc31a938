import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends GameTest {
   /** Level map: moves reach only unlocked neighbours; fire loads level 0 (screen 4), fire again plays it (screen 8). */
   @Test
   public void levelMapLoadsLevelZero() throws Exception {
      toMainMenu(SOFT_RIGHT);
      choose(14);
      phone.until("difficulty2", 1);
      assertEquals(1, phone.num("cursorSlot3"));
      phone.key(LEFT);
      phone.key(UP);
      phone.frames(2);
      assertEquals("levels 1 and 4 are locked", 1, phone.num("cursorSlot3"));
      Class<?> game = phone.field("player").getClass().getClassLoader().loadClass("GameCanvas");
      java.lang.reflect.Field unlocked = game.getDeclaredField("mapIndex");
      unlocked.setAccessible(true);
      unlocked.setInt(null, 1);
      phone.key(LEFT);
      phone.frames(2);
      assertEquals("level 1 is left of level 0", 2, phone.num("cursorSlot3"));
      phone.key(UP);
      phone.frames(2);
      assertEquals("level 2 is still locked", 2, phone.num("cursorSlot3"));
      phone.key(RIGHT);
      phone.frames(2);
      assertEquals(1, phone.num("cursorSlot3"));

      phone.key(FIRE);
      phone.until("menuIndex", 4);
      for (int i = 0; i < 600 && phone.num("animTimer") != 12; i++) phone.frames(1);
      assertEquals(0, phone.num("levelIndex"));
      phone.key(FIRE);
      phone.until("menuIndex", 8);
      phone.frames(10);
      assertEquals(0, phone.num("gameState"));
      assertNotNull(phone.field("BattleUnit.base"));
      assertEquals("base, plots, buildings and spawner joined by 4 waypoints", 11, phone.num("dialogIndex"));
      assertEquals("conditions", 12, phone.num("battleUnitCount"));
      assertEquals(0x3C7830, phone.pixel(20, 60));
      assertNotEquals(0x3C7830, phone.pixel(88, 205));
   }
}
