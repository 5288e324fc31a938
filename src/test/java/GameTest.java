import org.junit.After;

/** Runs the game on a Phone; the tests reach their screens with the keys a user presses. */
public abstract class GameTest {
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   protected final Phone phone = new Phone();

   @After
   public void stop() {
      phone.stop();
   }

   /** Starts the game, answers the sound question with the key and opens the main menu from the title page. */
   protected void toMainMenu(int answer) {
      phone.start();
      openMainMenu(answer);
   }

   /** From the splash on: answers the sound question with the key and opens the main menu from the title page. */
   protected void openMainMenu(int answer) {
      phone.until("menuIndex", 6);
      phone.key(answer);
      phone.until("menuIndex", 5);
      phone.until("sceneId", 3);
      phone.key(FIRE);
      phone.until("sceneId", 0);
   }

   /** Moves the cursor to the menu item whose command is given and presses fire. */
   protected void choose(int command) {
      for (int i = 0; i < 20 && (((short[]) phone.field("currentLayout"))[phone.num("menuSelection")] & 0x7ff) != command; i++) {
         phone.key(DOWN);
      }
      phone.key(FIRE);
   }

   /** New game from the main menu: the level map, fire loads level 0 (screen 4), fire plays it (screen 8). */
   protected void toLevelZero() {
      toMainMenu(SOFT_RIGHT);
      choose(14);
      phone.until("sceneId", 1);
      phone.key(FIRE);
      playLoadedLevel();
   }

   /** From the loading screen (4): waits until the level is loaded, fire plays it (screen 8). */
   protected void playLoadedLevel() {
      phone.until("menuIndex", 4);
      phone.until("animTimer", 12);
      phone.key(FIRE);
      phone.until("menuIndex", 8);
   }

   /** The left soft key on the play screen opens the pause menu (screen 9), where the item whose command is given is chosen. */
   protected void pauseMenu(int command) {
      phone.key(SOFT_LEFT);
      phone.until("menuIndex", 9);
      choose(command);
   }

   /** Waits out a level's end screen; fire goes through screen 3 to the statistics page (screen 5). */
   protected void toStatistics() {
      for (int i = 0; i < 600 && phone.num("delayCounter") > 0; i++) phone.frames(1);
      phone.key(FIRE);
      phone.until("menuIndex", 3);
      phone.until("menuIndex", 5);
   }

   protected int[] ints(String name) {
      return (int[]) phone.field(name);
   }

   /** Moves a 4-wide grid cursor with down and right, then presses fire. */
   protected void pick(String cursor, int target) {
      while (phone.num(cursor) / 4 != target / 4) phone.key(DOWN);
      while (phone.num(cursor) != target) phone.key(RIGHT);
      phone.key(FIRE);
   }

   /** Plays whichever mini-game was started without a mistake, from its instructions to its results page. */
   protected void winMiniGame() {
      phone.until("phase", 1);
      phone.frames(2);
      phone.key(FIRE);
      phone.until("phase", 2);
      int mode = phone.num("gameMode");
      if (mode == 0) {
         int[] cards = ints("cardFlags");
         for (int a = 0; a < cards.length; a++) {
            if ((cards[a] & 0x80) != 0) continue;
            int b = a + 1;
            while ((cards[b] & 0x1f) != (cards[a] & 0x1f)) b++;
            pick("cardCursor", a);
            pick("cardCursor", b);
            for (int i = 0; i < 100 && (ints("cardSlots")[0] != -1 || ints("cardSlots")[1] != -1); i++) phone.frames(1);
         }
      } else if (mode == 1) {
         for (int q = phone.num("speedLevel"); q > 0; q--) {
            phone.until("answerFeedbackTicks", -1);
            phone.key('0' + phone.num("targetValue"));
         }
      } else {
         phone.until("gridState", 3);
         for (int i = 0; i < phone.num("gridSize"); i++) {
            int c = 0;
            while ((ints("recallChoices")[c] & 0x1f) != (ints("recallSequence")[i] & 0x1f)) c++;
            pick("choiceCursor", c);
         }
      }
      phone.until("phase", 3);
   }

   /** Level 0 on the play screen after its opening event: fire pages the dialog, the right soft key leaves the message log. */
   protected void toPlayPastOpeningEvent() {
      toLevelZero();
      phone.until("gameState", 1);
      phone.frames(10);
      phone.key(FIRE);
      phone.until("menuIndex", 9);
      phone.frames(10);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
   }
}
