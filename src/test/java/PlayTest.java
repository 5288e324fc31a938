import static org.junit.Assert.*;

import org.junit.Test;

/** The play screen of level 0: cursor, selection panel, building, carriers, production, the explorer. */
public class PlayTest extends GameTest {
   /** Opens level 0 from the level map and reads the opening event's dialog and message to the end. */
   private void toPlay() {
      toLevelZero();
      phone.until("gameState", 1);
      for (int i = 0; i < 50 && phone.num("gameState") == 1; i++) {
         phone.frames(3);
         phone.key(FIRE);
      }
      phone.until("sceneId", 13);
      for (int i = 0; i < 50 && phone.num("menuIndex") == 9; i++) {
         phone.frames(3);
         phone.key(FIRE);
      }
      phone.until("menuIndex", 8);
      phone.frames(2);
   }

   private static int at(Object o, String field) {
      try {
         java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
         f.setAccessible(true);
         Object v = f.get(o);
         return v instanceof int[] ? 0 : ((Number) v).intValue();
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private Object cursor() {
      return phone.field("player");
   }

   /** The selected object (getObject(BattleUnit.selectedIndex)), or null. */
   private Object selected() {
      int i = phone.num("BattleUnit.selectedIndex");
      return i < 0 ? null : ((Object[]) phone.field("objects"))[((int[]) phone.field("activeIndices"))[i]];
   }

   private int attr(Object unit, int i) {
      try {
         java.lang.reflect.Field f = unit.getClass().getDeclaredField("attributes");
         f.setAccessible(true);
         return ((int[]) f.get(unit))[i];
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Pixel of the screen at the cursor plus (dx, dy), as renderFrame places it. */
   private int nearCursor(int dx, int dy) {
      Object camera = phone.field("BattleUnit.camera");
      int x = at(cursor(), "x") + at(camera, "x") >> 8;
      int y = (at(cursor(), "y") + at(camera, "y") >> 8) + 20;
      return phone.pixel(x + dx, y + dy);
   }

   /** Arrows and diagonals move the cursor, it snaps to the nearest object; fire on a plot opens the build menu, the left soft key builds and pays. */
   @Test
   public void cursorSelectsAndBuilds() throws Exception {
      toPlay();
      assertEquals("the cursor starts on the base", 6, at(selected(), "type"));
      int x = at(cursor(), "x"), y = at(cursor(), "y");
      phone.key(LEFT);
      phone.frames(2);
      assertTrue(at(cursor(), "x") < x);
      assertEquals(y, at(cursor(), "y"));
      assertNull(selected());
      phone.key(LEFT);
      phone.key(UP);
      phone.frames(2);
      Object plot = selected();
      assertEquals("a plot is near", 2, at(plot, "type"));
      assertEquals("the cursor snaps to it", at(plot, "x"), at(cursor(), "x"));
      assertEquals(at(plot, "y"), at(cursor(), "y"));
      phone.key('3');
      phone.frames(2);
      assertTrue("'3' moves up and right", at(cursor(), "x") > at(plot, "x") && at(cursor(), "y") < at(plot, "y"));
      assertNull(selected());
      phone.key('7');
      phone.frames(2);
      assertSame("'7' comes back down and left to the plot", plot, selected());

      int before = nearCursor(-25, -45);
      short[] res = (short[]) phone.field("resourceAmounts");
      int wood = res[0], stone = res[1];
      phone.key(FIRE);
      phone.until("sceneId", 11);
      short[] items = (short[]) phone.field("currentLayout");
      assertEquals("types 0 and 1 are offered", 0, items[1] & 0x6000);
      assertNotEquals("the tower is new in level 1 and waits for the workshop", 0, items[3] & 0x6000);
      assertNotEquals("type 4 needs plot kind 7", 0, items[5] & 0x6000);
      assertEquals(42, items[items.length - 1]);
      phone.key(DOWN);
      phone.frames(2);
      assertEquals(2, phone.num("menuSelection"));
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      phone.frames(3);
      Object site = selected();
      assertEquals("the plot is a building site", 5, at(site, "type"));
      assertEquals("of the workshop", 1, attr(site, 1));
      assertEquals("under construction", 3, attr(site, 0));
      res = (short[]) phone.field("resourceAmounts");
      assertEquals("3 wood paid", wood - 3, res[0]);
      assertEquals("1 stone paid", stone - 1, res[1]);
      assertNotEquals(0, before);
      assertEquals("the panel shows the building's progress bar", 0, nearCursor(-25, -45));
   }

   /** Moves the cursor from the base to the first plot and builds the workshop (type 1) there. */
   private Object buildWorkshop() {
      phone.key(LEFT);
      phone.key(LEFT);
      phone.key(UP);
      phone.frames(2);
      assertEquals(2, at(selected(), "type"));
      phone.key(FIRE);
      phone.until("sceneId", 11);
      phone.key(DOWN);
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      return selected();
   }

   /** The site's carrier walks from the base to the plot with each load; the countdown waits for the loads; the workshop then works (the tower's new-building page opens once) and makes goods. */
   @Test
   public void carriersBuildTheSiteThenItProduces() throws Exception {
      toPlay();
      Object site = buildWorkshop();
      Object carrier = ((Object[]) phone.field("enemies"))[attr(site, 19)];
      assertEquals(29, at(carrier, "type"));
      int time = ((short[][]) phone.field("BattleUnit.unitTypes"))[1][0];
      int delivered = 0, minX = Integer.MAX_VALUE, maxX = 0;
      for (int i = 0; i < 3000 && attr(site, 0) == 3; i++) {
         int countdown = attr(site, 24);
         int now = attr(site, 2) + attr(site, 3);
         assertTrue("the countdown waits for the loads", countdown >= time - time * (now + 1) / 5);
         int x = at(carrier, "x");
         if (now != delivered) {
            assertEquals("a load arrives with the carrier at the plot's waypoint", 130, x >> 8, 4);
            delivered = now;
         }
         minX = Math.min(minX, x);
         maxX = Math.max(maxX, x);
         phone.frames(1);
      }
      assertEquals("3 wood and 1 stone delivered", 4, delivered);
      assertTrue("the carrier walked between the base and the plot", minX >> 8 <= 134 && maxX >> 8 >= 190);
      assertEquals("the workshop works", 4, attr(site, 0));

      // The tower needs the workshop, so its new-building page (scene 16) opens; OK marks it seen and returns to the map.
      phone.until("sceneId", 16);
      assertEquals(2, phone.num("labelIndex"));
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 8);
      assertEquals("seen", 1, ((int[]) phone.field("questStates"))[2]);

      // The working workshop (the only maker of goods here) gets wood and its carrier brings goods to the base.
      short[] res = (short[]) phone.field("resourceAmounts");
      for (int i = 0; i < 3000 && res[3] == 0 && phone.num("menuIndex") == 8; i++) phone.frames(1);
      assertEquals("the page does not open again", 8, phone.num("menuIndex"));
      assertTrue("goods reach the base", res[3] > 0);
   }

   private Object unit(int code) {
      for (Object u : (Object[]) phone.field("objects")) if (u != null && at(u, "code") == code) return u;
      return null;
   }

   /**
    * Fire on free ground sends the explorer for the fee; it walks out to the cursor's cell, claims the unclaimed
    * second plot there, which finds the hidden deposit near it, reports in the message strip and comes back.
    */
   @Test
   public void explorerClaimsAPlotAndFindsADeposit() throws Exception {
      toPlay();
      Object plot = unit(23), deposit = unit(32);
      assertEquals("the second plot is unclaimed", 0, attr(plot, 0));
      assertNotEquals("the deposit is hidden", 0, at(deposit, "flags") & 0x800000);
      for (int i = 0; i < 3; i++) phone.key('7');
      phone.frames(2);
      assertNull(selected());
      Object explorer = ((Object[]) phone.field("enemies"))[55];
      assertEquals(30, at(explorer, "type"));
      int fee = ((short[]) phone.field("resourceAmounts"))[2], cursorX = at(cursor(), "x") >> 8;
      phone.key(FIRE);
      phone.frames(2);
      assertEquals("the fee is paid", fee - 1, ((short[]) phone.field("resourceAmounts"))[2]);
      assertEquals("no explorer left", 0, phone.num("bombCount"));
      int minX = Integer.MAX_VALUE;
      for (int i = 0; i < 1500 && phone.num("bombCount") == 0; i++) {
         minX = Math.min(minX, at(explorer, "x"));
         phone.frames(1);
      }
      assertEquals("it walked out to the cursor's cell", cursorX, minX >> 8, 16);
      assertEquals("the explorer is back", 1, phone.num("bombCount"));
      assertEquals("the plot is claimed (free)", 2, attr(plot, 0));
      assertEquals("the deposit is found", 0, attr(deposit, 0));
      assertEquals(0, at(deposit, "flags") & 0x800000);
      int[] texts = (int[]) phone.field("historyTypes");
      boolean reported = false;
      for (int i = 0; i < phone.num("hintCount"); i++) reported |= texts[i] == 146;
      assertTrue("reported in the message strip", reported);
   }
}
