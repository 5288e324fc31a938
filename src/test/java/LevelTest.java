import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest extends GameTest {
   /** Level map: moves reach only unlocked neighbours, each drawn in its key's direction; fire loads level 0 (screen 4), fire again plays it (screen 8). */
   @Test
   public void levelMapLoadsLevelZero() throws Exception {
      toMainMenu(SOFT_RIGHT);
      choose(14);
      phone.until("sceneId", 1);
      assertEquals(1, phone.num("menuSelection"));
      phone.key(LEFT);
      phone.key(UP);
      phone.frames(2);
      assertEquals("levels 1 and 4 are locked", 1, phone.num("menuSelection"));
      Class<?> game = phone.field("player").getClass().getClassLoader().loadClass("GameCanvas");
      java.lang.reflect.Field unlocked = game.getDeclaredField("highestUnlockedLevel");
      unlocked.setAccessible(true);
      unlocked.setInt(null, 4);
      move(LEFT, 1, -1, 0);
      move(UP, 2, 0, -1);
      move(RIGHT, 4, 1, 0);
      move(DOWN, 0, 0, 1);

      phone.key(FIRE);
      playLoadedLevel();
      assertEquals(0, phone.num("levelIndex"));
      phone.frames(10);
      assertEquals(0, phone.num("gameState"));
      assertNotNull(phone.field("BattleUnit.base"));
      assertEquals("base, plots, buildings and spawner joined by 4 waypoints", 11, phone.num("levelObjectCount"));
      assertEquals("conditions", 12, phone.num("battleUnitCount"));
      assertEquals(0x3C7830, phone.pixel(20, 60));
      assertNotEquals(0x3C7830, phone.pixel(88, 205));
   }

   /** Presses the arrow key and checks that the cursor goes to the level whose drawn place lies in the key's direction (dx, dy). */
   private void move(int key, int level, int dx, int dy) throws Exception {
      int[] from = place();
      phone.key(key);
      phone.frames(2);
      assertEquals(level + 1, phone.num("menuSelection"));
      int x = place()[0] - from[0], y = place()[1] - from[1];
      assertTrue("level " + level + " lies that way", dx != 0 ? x * dx > Math.abs(y) : y * dy > Math.abs(x));
   }

   /** The chosen level's cursor place: the offsets of sprite 64's frame 35 + level. */
   private int[] place() throws Exception {
      Object map = ((Object[]) phone.field("sprites"))[64];
      int frame = 34 + phone.num("menuSelection");
      return new int[] { (Integer) map.getClass().getMethod("getFrameOffsetX", int.class).invoke(map, frame),
            (Integer) map.getClass().getMethod("getFrameOffsetY", int.class).invoke(map, frame) };
   }
}
