import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest extends GameTest {
   /** A won level: end screen, fire -> statistics page, continue -> level map with level 1 open; stars and play count are saved. */
   @Test
   public void wonLevelShowsStatisticsAndOpensTheNext() {
      toLevelZero();
      for (int code : new int[] { '1', '1', '1', '3', '3', '1' }) phone.key(code);
      phone.until("gameState", 4);
      phone.frames(3);
      assertEquals("end screen", 0xD8C8B0, phone.pixel(10, 60));
      for (int i = 0; i < 600 && phone.num("delayCounter") > 0; i++) phone.frames(1);
      phone.key(FIRE);
      phone.until("menuIndex", 3);
      phone.until("menuIndex", 5);
      assertEquals("statistics page", 8, phone.num("difficulty2"));
      int grade = ((int[]) phone.field("statValues"))[1];
      phone.key(SOFT_LEFT);
      phone.until("difficulty2", 1);
      assertEquals(1, phone.num("mapIndex"));
      assertEquals("cursor on level 1", 2, phone.num("cursorSlot3"));
      byte record = ((byte[]) phone.field("levelStars"))[0];
      assertEquals("grade", grade, (record & 24) >> 3);
      assertEquals("played once", 1, record & 7);
      phone.stop();
      toMainMenu(SOFT_RIGHT);
      assertEquals(1, phone.num("mapIndex"));
      assertEquals(record, ((byte[]) phone.field("levelStars"))[0]);
   }
}
