import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest extends GameTest {
   /**
    * A won level: end screen, fire -> statistics page, continue -> level map with level 1 open; stars and play count are saved.
    * The grade is the rounded mean of the five part grades (12, 4, 7, 9, 15); with more than 10 gold, part 9 is 0.
    */
   @Test
   public void wonLevelShowsStatisticsAndOpensTheNext() {
      toLevelZero();
      ((short[]) phone.field("resourceAmounts"))[2] = 11;
      phone.frames(3);
      for (int code : new int[] { '1', '1', '1', '3', '3', '1' }) phone.key(code);
      phone.until("gameState", 4);
      phone.frames(3);
      assertEquals("end screen", 0xD8C8B0, phone.pixel(10, 60));
      toStatistics();
      assertEquals("statistics page", 8, phone.num("sceneId"));
      int[] stats = (int[]) phone.field("statValues");
      int grade = stats[1];
      assertEquals("mean of the five grades", ((stats[12] + stats[4] + stats[7] + stats[9] + stats[15] << 8) / 5 + 128) >> 8, grade);
      phone.key(SOFT_LEFT);
      phone.until("sceneId", 1);
      assertEquals(1, phone.num("highestUnlockedLevel"));
      assertEquals("cursor on level 1", 2, phone.num("menuSelection"));
      byte record = ((byte[]) phone.field("levelStars"))[0];
      assertEquals("grade", grade, (record & 24) >> 3);
      assertEquals("played once", 1, record & 7);
      phone.stop();
      toMainMenu(SOFT_RIGHT);
      assertEquals(1, phone.num("highestUnlockedLevel"));
      assertEquals(record, ((byte[]) phone.field("levelStars"))[0]);
   }

   /**
    * A lost level (the time limit, reached at game speed 8: key sequence 1 3 1 3 7 9, then the right soft key) shows the
    * end screen (the carriers' traffic has upgraded a road by then) and the statistics, counts the play and opens nothing; then all levels open (1 1 1 7 7 up) and a won
    * last level ends on the ending page, whose continue leads to the main menu.
    */
   private int roadLevels() {
      int sum = 0;
      short[] cells = (short[]) phone.field("buildingLayout");
      for (int i = 0; i < cells.length; i++) sum += cells[i] & 7;
      return sum;
   }

   @Test
   public void lostLevelOpensNothingAndTheLastLevelShowsTheEnding() {
      toPlayPastOpeningEvent();
      int roads = roadLevels();
      for (int code : new int[] { '1', '3', '1', '3', '7', '9', SOFT_RIGHT }) phone.key(code);
      assertEquals("game speed", 8, phone.num("comboTimer"));
      for (int i = 0; i < 1200 && phone.num("gameState") != 4; i++) phone.frames(1);
      assertEquals("end screen", 4, phone.num("gameState"));
      assertTrue("the carriers' traffic upgraded a road", roadLevels() > roads);
      phone.frames(3);
      assertEquals(0xD8C8B0, phone.pixel(10, 60));
      toStatistics();
      assertEquals("statistics page", 8, phone.num("sceneId"));
      phone.key(SOFT_LEFT);
      phone.until("sceneId", 1);
      assertEquals("nothing opened", 0, phone.num("highestUnlockedLevel"));
      byte record = ((byte[]) phone.field("levelStars"))[0];
      assertEquals("grade unchanged", 2, (record & 24) >> 3);
      assertEquals("played once", 1, record & 7);

      for (int code : new int[] { '1', '1', '1', '7', '7', UP }) phone.key(code);
      phone.until("menuIndex", 3);
      phone.until("menuIndex", 5);
      assertEquals(11, phone.num("highestUnlockedLevel"));
      for (int i = 0; i < 3; i++) phone.key(UP);
      assertEquals("cursor on level 11", 12, phone.num("menuSelection"));
      phone.key(FIRE);
      playLoadedLevel();
      for (int code : new int[] { '1', '1', '1', '3', '3', '1' }) phone.key(code);
      phone.until("gameState", 4);
      toStatistics();
      assertEquals(8, phone.num("sceneId"));
      phone.key(SOFT_LEFT);
      phone.until("sceneId", 20);
      phone.key(SOFT_LEFT);
      phone.until("sceneId", 0);
   }
}
