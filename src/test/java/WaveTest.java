/*
 * Plays level 0 past its opening event and checks the enemy waves and the level's conditions by
 * reading game objects through reflection. Conditions are taken from the battleUnits array up to
 * battleUnitCount and found by their code, and a condition counts as fired once its 0x4000 flag is
 * set. The wave test follows each type-20 unit frame by frame, comparing its attribute 39 with the
 * value it had one frame earlier. The condition test checks which conditions hold at the start and
 * then makes the rest fire by waiting, by moving the cursor and by pressing fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WaveTest extends GameTest {
   private static int get(Object unit, String name) throws Exception {
      // getField finds only public fields, so these reads depend on code, flags, x, y, type and
      // attributes being public.
      return unit.getClass().getField(name).getInt(unit);
   }

   private static int[] attributes(Object unit) throws Exception {
      return (int[]) unit.getClass().getField("attributes").get(unit);
   }

   /** True once the condition with this id has fired. */
   private boolean fired(int id) throws Exception {
      Object[] conditions = (Object[]) phone.field("battleUnits");
      for (int i = 0; i < phone.num("battleUnitCount"); i++) {
         if (get(conditions[i], "code") == id) return (get(conditions[i], "flags") & 0x4000) != 0;
      }
      // An id missing from the active conditions fails the test instead of counting as not fired.
      throw new AssertionError("no condition " + id);
   }

   /** How many of level 0's conditions 81-89 have fired. */
   private int firedCount() throws Exception {
      int n = 0;
      for (int id = 81; id <= 89; id++) if (fired(id)) n++;
      return n;
   }

   /** The spawner's waves walk the road to the base and damage it; the tower hits them (damage, splash, slow) and kills the weak ones. */
   @Test
   public void wavesWalkToTheBaseAndTheTowerShoots() throws Exception {
      toPlayPastOpeningEvent();
      for (int i = 0; i < 300 && !fired(86); i++) phone.frames(1);
      assertTrue("the raider camping by the tower is shot down", fired(86));
      // The training test shows this key switching to fast game speed, which helps the waves reach
      // the base within the frame limit.
      phone.key(SOFT_RIGHT);
      Object[] units = (Object[]) phone.field("enemies");
      Object base = phone.field("BattleUnit.base");
      int[] health = new int[units.length];
      int farthest = 0, splash = 0;
      boolean hit = false, slowed = false, died = false;
      // The loop runs until the base has taken 5 damage or 1500 frames have passed.
      for (int i = 0; i < 1500 && phone.num("BattleUnit.baseDamageTaken") < 5; i++) {
         int hits = 0;
         for (int k = 0; k < units.length; k++) {
            if (get(units[k], "type") != 20) {
               // A -1 entry means that when a slot becomes type 20, its first reading cannot be
               // mistaken for a health drop.
               health[k] = -1;
               continue;
            }
            int[] a = attributes(units[k]);
            // A drop in attribute 39 since the last frame counts as one hit, and two or more drops
            // in the same frame count as splash.
            if (health[k] > a[39]) hits++;
            health[k] = a[39];
            // The sum of the x and y distances, both in 8.8 fixed point, is shifted into pixels as
            // a whole.
            farthest = Math.max(farthest, Math.abs(get(units[k], "x") - get(base, "x")) + Math.abs(get(units[k], "y") - get(base, "y")) >> 8);
            slowed |= a[39] > 0 && a[4] < 384;
            died |= a[39] == 0 && (a[0] == 5 || a[0] == 6);
         }
         hit |= hits > 0;
         splash = Math.max(splash, hits);
         phone.frames(1);
      }
      assertTrue("the waves set out away from the base", farthest > 60);
      assertTrue("the tower hits", hit);
      assertTrue("one shot hits two units", splash >= 2);
      assertTrue("the hit units walk slower", slowed);
      assertTrue("a unit at zero health dies", died && phone.num("BattleUnit.killCount") > 0);
      assertTrue("a strong unit reaches the base and damages it", phone.num("BattleUnit.baseDamageTaken") >= 5);
      assertTrue("the base's damage condition fires", fired(88));
   }

   /** The conditions fire when they hold: at once, when wood is cut, when the cursor enters the tower's region (a chat message) and on fire there (its hint). */
   @Test
   public void conditionsFireAndShowTheirEffectOrHint() throws Exception {
      toPlayPastOpeningEvent();
      short[] res = (short[]) phone.field("resourceAmounts");
      assertTrue("the tower works, a woodcutter stands, deposit 32 is hidden",
            fired(81) && fired(83) && fired(87) && fired(89));
      assertFalse(fired(82) || fired(84));
      for (int i = 0; i < 900 && !fired(85); i++) phone.frames(1);
      assertTrue("wood cut from deposit 30", fired(85));
      // Besides the base of 5, resource 9 gains one for each condition in 81-89 that has fired, so
      // five fired conditions give 10.
      assertEquals("each adds 1 to resource 9", 5 + firedCount(), res[9]);

      int messages = phone.num("chatMessageCount");
      phone.key(DOWN);
      phone.key(DOWN);
      // Two steps down bring the cursor into the tower's region, and condition 82 then opens the
      // message log.
      phone.until("menuIndex", 9);
      assertTrue("the cursor is in the tower's region", fired(82));
      assertEquals(5 + firedCount(), res[9]);
      assertEquals("message log", 13, phone.num("sceneId"));
      assertEquals("with the new chat message", messages + 1, phone.num("chatMessageCount"));
      phone.frames(10);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
      assertFalse(fired(84));

      phone.key(FIRE);
      phone.until("menuIndex", 9);
      assertTrue("fire in the tower's region", fired(84));
      // The hint's index equals the message count from before entering the region, which is the
      // slot of the entry just added.
      assertEquals("the log shows its hint", messages, phone.num("focusEntity"));
      assertEquals(1, ((int[]) phone.field("messageFlags"))[messages] & 1);
   }
}
