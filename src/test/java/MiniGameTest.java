import static org.junit.Assert.*;

import org.junit.Test;

/** The three mini-games as started from options -> mini-games -> type -> easy. */
public class MiniGameTest extends GameTest {
   private void start(int type) {
      toMainMenu(SOFT_LEFT);
      choose(18);
      phone.until("sceneId", 7);
      choose(16);
      phone.until("sceneId", 4);
      choose(type);
      phone.until("sceneId", 5);
      choose(22);
      phone.until("menuIndex", 10);
      phone.until("phase", 1);
      phone.frames(2);
   }

   /** Turns two cards and waits until they are compared. */
   private void turn(int a, int b) {
      pick("cardCursor", a);
      pick("cardCursor", b);
      for (int i = 0; ints("cardSlots")[0] != -1 || ints("cardSlots")[1] != -1; i++) {
         assertTrue("cards never compared", i < 100);
         phone.frames(1);
      }
   }

   /** Pairs: countdown, a mismatch turns back, pause and resume, all pairs end it with full score; fire returns to the types. */
   @Test
   public void pairs() {
      start(238);
      assertEquals(0, phone.num("gameMode"));
      assertEquals(12, phone.num("cardCount"));
      phone.key(FIRE);
      assertEquals(0, phone.num("phase"));
      phone.until("phase", 2);
      int[] cards = ints("cardFlags");
      int other = 1;
      while ((cards[other] & 0x1f) == (cards[0] & 0x1f)) other++;
      turn(0, other);
      assertEquals(0, ints("cardFlags")[0] & 0x80);
      assertEquals(0, ints("cardFlags")[other] & 0x80);
      phone.key(SOFT_LEFT);
      assertEquals(1, phone.num("phase"));
      phone.key(FIRE);
      assertEquals(2, phone.num("phase"));
      for (int a = 0; a < 12; a++) {
         if ((ints("cardFlags")[a] & 0x80) != 0) continue;
         int b = a + 1;
         while ((cards[b] & 0x1f) != (cards[a] & 0x1f)) b++;
         turn(a, b);
         assertTrue((ints("cardFlags")[b] & 0x80) != 0);
      }
      phone.until("phase", 3);
      assertEquals(100, phone.num("progressPct"));
      phone.key(FIRE);
      phone.until("sceneId", 4);
      assertEquals(5, phone.num("menuIndex"));
   }

   /** Falling sums: digits answer, right ones count, the score follows the set number of questions. */
   @Test
   public void sums() {
      start(240);
      assertEquals(1, phone.num("gameMode"));
      phone.key(FIRE);
      phone.until("phase", 2);
      int questions = phone.num("speedLevel");
      for (int q = 0; q < questions; q++) {
         phone.until("answerFeedbackTicks", -1);
         int answer = phone.num("targetValue");
         phone.key('0' + (q == 0 ? (answer + 1) % 10 : answer));
         assertEquals(questions - q - 1, phone.num("speedLevel"));
      }
      phone.until("phase", 3);
      assertEquals(100 * (questions - 1) / questions, phone.num("progressPct"));
      phone.key(FIRE);
      phone.until("sceneId", 4);
   }

   /** Sequence recall: the revealed sequence is asked for, no to the quit question plays on, picks are checked, a wrong one is marked; yes quits a game. */
   @Test
   public void recallAndQuit() {
      start(239);
      assertEquals(2, phone.num("gameMode"));
      int length = phone.num("gridSize");
      int[] revealed = ints("recallSequence").clone();
      phone.key(FIRE);
      phone.until("phase", 2);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 6);
      assertEquals(241, phone.num("lastAction"));
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 10);
      assertEquals(2, phone.num("phase"));
      phone.until("gridState", 3);
      for (int i = 0; i < length; i++) {
         int symbol = ints("recallSequence")[i] & 0x1f, c = 0;
         assertEquals("the revealed sequence is asked for", revealed[i] & 0x1f, symbol);
         while (((ints("recallChoices")[c] & 0x1f) == symbol) != (i < length - 1)) c++;
         pick("choiceCursor", c);
      }
      assertTrue((ints("recallSequence")[length - 1] & 0x200) != 0);
      assertEquals(0, ints("recallSequence")[0] & 0x200);
      phone.until("phase", 3);
      assertEquals(100 * (length - 1) / length, phone.num("progressPct"));
      phone.key(FIRE);
      phone.until("sceneId", 4);
      choose(238);
      phone.until("sceneId", 5);
      choose(22);
      phone.until("menuIndex", 10);
      phone.frames(2);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 6);
      phone.key(SOFT_LEFT);
      phone.until("sceneId", 4);
      assertEquals(5, phone.num("menuIndex"));
   }
}
