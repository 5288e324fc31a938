import static org.junit.Assert.*;

import org.junit.Test;

/** The unit panel (scene 12), the upgrade tree (scene 14) and training on level 0. */
public class UnitPanelTest extends GameTest {
   private static Object get(Object o, String field) {
      try {
         java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
         f.setAccessible(true);
         return f.get(o);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static int at(Object o, String field) {
      return ((Number) get(o, field)).intValue();
   }

   private static int attr(Object unit, int i) {
      return ((int[]) get(unit, "attributes"))[i];
   }

   /** The level object with this id (data/6.txt). */
   private Object object(int id) {
      for (Object o : (Object[]) phone.field("objects")) if (o != null && at(o, "code") == id) return o;
      throw new AssertionError("no object " + id);
   }

   private Object selected() {
      int i = phone.num("BattleUnit.selectedIndex");
      return i < 0 ? null : ((Object[]) phone.field("objects"))[((int[]) phone.field("activeIndices"))[i]];
   }

   /** Steps the map cursor towards the object until it is selected, then presses fire; leaves the message log that a condition may open on the way. */
   private void fireOn(Object target, int scene) {
      Object cursor = phone.field("player");
      for (int i = 0; i < 30 && (phone.num("menuIndex") != 9 || phone.num("sceneId") != scene); i++) {
         if (phone.num("menuIndex") == 9) {
            phone.frames(10);
            phone.key(SOFT_RIGHT);
            phone.until("menuIndex", 8);
         } else if (selected() != target) {
            int dx = at(target, "x") - at(cursor, "x"), dy = at(target, "y") - at(cursor, "y");
            phone.key(Math.abs(dx) > 2 * Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
            phone.frames(2);
         } else {
            phone.key(FIRE);
            phone.frames(15);
         }
      }
      assertSame(target, selected());
      assertEquals(scene, phone.num("sceneId"));
      phone.frames(2);
   }

   private short[] menu() {
      return (short[]) phone.field("currentLayout");
   }

   /** Runs a menu command (fire acts 8 frames later) and waits for it. */
   private void run(int command) {
      choose(command);
      phone.frames(10);
   }

   /** Woodcutter: its panel stops and starts the work, back returns to the map, remove asks and refunds. Tower: the upgrade tree. */
   @Test
   public void panelCommandsAndUpgradeTree() {
      toPlayPastOpeningEvent();
      Object woodcutter = object(21);
      fireOn(woodcutter, 12);
      assertEquals(9, phone.num("menuIndex"));
      short[] menu = menu();
      assertEquals("work", 161, menu[1]);
      assertEquals("no training for a unit that takes from a deposit", 159 | 0xA000, menu[2] & 0xffff);
      assertEquals("remove", 160, menu[3]);
      assertEquals("back", 158, menu[4]);
      run(161);
      assertEquals("stopped", 5, attr(woodcutter, 0));
      assertEquals(162, menu()[1]);
      run(162);
      assertEquals("working", 4, attr(woodcutter, 0));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);

      Object tower = object(22);
      short[] res = (short[]) phone.field("resourceAmounts");
      int wood = res[0], stone = res[1];
      fireOn(tower, 12);
      assertEquals("a tower upgrades instead of training", 163, menu()[2]);
      run(163);
      phone.until("sceneId", 14);
      assertEquals("the tower's own node", 0, phone.num("focusSlot"));
      assertEquals("it cannot be taken", 1, menu()[3]);
      phone.key(DOWN);
      assertEquals(1, phone.num("focusSlot"));
      phone.key(RIGHT);
      assertEquals(3, phone.num("focusSlot"));
      int[] tree = (int[]) phone.field("unitTreeNodes");
      assertEquals(21, tree[18]);
      assertEquals("the left soft key upgrades", 163, menu()[3]);
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      assertEquals("the tower is now type 21", 21, attr(tower, 1));
      assertEquals(wood - 2, res[0]);
      assertEquals(stone - 2, res[1]);

      fireOn(woodcutter, 12);
      run(160);
      assertEquals(6, phone.num("menuIndex"));
      assertEquals(178, phone.num("lastAction"));
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      assertEquals("dismantling", 6, attr(woodcutter, 0));
      for (int i = 0; i < 200 && at(woodcutter, "type") != 2; i++) phone.frames(1);
      assertEquals("a plot again", 2, at(woodcutter, "type"));
      assertEquals("its build cost comes back", stone, res[1]);
      assertTrue(res[0] >= wood);
   }

   /** Training: a workshop (it takes wood) is built; 159 on its panel starts a mini-game whose full score fills its wood stock; fire on the results returns to the panel. */
   @Test
   public void trainingPlaysAMiniGame() {
      toPlayPastOpeningEvent();
      phone.key(SOFT_RIGHT);
      assertEquals("fast game speed", 3, phone.num("comboTimer"));
      Object site = object(20);
      fireOn(site, 11);
      phone.key(DOWN);
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      assertEquals("the workshop is being built", 1, attr(site, 1));
      for (int i = 0; i < 600 && attr(site, 0) != 4; i++) phone.frames(1);
      assertEquals("the workshop works", 4, attr(site, 0));
      phone.until("sceneId", 16);   // the tower's new-building page (PlayTest checks it)
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      fireOn(site, 12);
      assertEquals("training", 159, menu()[2]);
      assertTrue(attr(site, 6) < 5);
      run(159);
      assertEquals(10, phone.num("menuIndex"));
      assertEquals(13, phone.num("selectedItem"));
      winMiniGame();
      assertEquals(100, phone.num("progressPct"));
      assertEquals("a full score fills the wood stock", 5, attr(site, 6));
      phone.key(FIRE);
      phone.until("menuIndex", 9);
      assertEquals("back on the panel", 12, phone.num("sceneId"));
      phone.frames(2);
      assertEquals("nothing more to train", 0x1000, menu()[2] & 0x1000);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
   }
}
