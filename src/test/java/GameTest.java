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
      phone.until("menuIndex", 6);
      phone.key(answer);
      phone.until("menuIndex", 5);
      phone.until("difficulty2", 3);
      phone.key(FIRE);
      phone.until("difficulty2", 0);
   }

   /** Moves the cursor to the menu item whose command is given and presses fire. */
   protected void choose(int command) {
      for (int i = 0; i < 20 && (((short[]) phone.field("currentLayout"))[phone.num("cursorSlot3")] & 0x7ff) != command; i++) {
         phone.key(DOWN);
      }
      phone.key(FIRE);
   }

   /** New game from the main menu: the level map, fire loads level 0 (screen 4), fire plays it (screen 8). */
   protected void toLevelZero() {
      toMainMenu(SOFT_RIGHT);
      choose(14);
      phone.until("difficulty2", 1);
      phone.key(FIRE);
      phone.until("menuIndex", 4);
      phone.until("animTimer", 12);
      phone.key(FIRE);
      phone.until("menuIndex", 8);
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
