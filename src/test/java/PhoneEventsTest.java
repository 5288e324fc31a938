import static org.junit.Assert.*;

import org.junit.Test;

public class PhoneEventsTest extends GameTest {
   /**
    * Main menu with sound on: the menu music plays. Pause and hide stop it and the painting at
    * once; start and show bring both back, the music 500 ms later, and drop a key pressed meanwhile.
    * Exit by the phone frees the sounds.
    */
   @Test
   public void pauseResumeAndExitByThePhone() {
      toMainMenu(SOFT_LEFT);
      untilMusic(2);
      assertEquals("audio/x-wav", ((javax.microedition.media.Player[]) phone.field("SoundPlayer.players"))[0].getContentType());
      int cursor = phone.num("menuSelection");
      for (int hide = 0; hide < 2; hide++) {
         if (hide == 0) phone.pause(true); else phone.shown(false);
         assertEquals(0, music());
         int frame = phone.num("animFrame");
         phone.press(DOWN);
         phone.sleep(400);
         assertEquals(frame, phone.num("animFrame"));
         long resumed = System.currentTimeMillis();
         if (hide == 0) phone.pause(false); else phone.shown(true);
         untilMusic(2);
         assertTrue(System.currentTimeMillis() - resumed >= 500);
         assertEquals(cursor, phone.num("menuSelection"));
         assertEquals(0, phone.num("keysActive"));
         phone.release(DOWN);
      }
      phone.stop();
      phone.check();
      assertTrue(sounds().isEmpty());
      assertEquals(0, music());
   }

   /**
    * The sound option stops and restarts the menu music. The level loading screen stops it, frees
    * the menu's sounds and loads the level's; play starts the level music. A pause in play opens
    * the in-game menu on resume, and going back to play brings the music back.
    */
   @Test
   public void soundFollowsOptionAndScreens() {
      toMainMenu(SOFT_LEFT);
      untilMusic(2);
      choose(18);
      phone.until("sceneId", 7);
      choose(25);
      untilMusic(0);
      choose(25);
      untilMusic(2);
      phone.key(SOFT_RIGHT);
      phone.until("sceneId", 0);
      choose(14);
      phone.until("sceneId", 1);
      phone.key(FIRE);
      phone.until("menuIndex", 4);
      untilMusic(0);
      phone.until("animTimer", 5);
      assertTrue(sounds().isEmpty());
      phone.until("animTimer", 12);
      phone.key(FIRE);
      phone.until("menuIndex", 8);
      untilMusic(2);
      // Level 0's music is sound 8
      assertEquals(sounds().get(8), ((int[]) phone.field("SoundPlayer.channelSound"))[0]);
      phone.pause(true);
      assertEquals(0, music());
      phone.pause(false);
      phone.until("menuIndex", 9);
      phone.key(SOFT_RIGHT);
      phone.until("menuIndex", 8);
      untilMusic(2);
   }

   /** Channel 0's state: 0 off, 2 playing. */
   private int music() {
      return ((int[]) phone.field("SoundPlayer.channelState"))[0];
   }

   /** Loaded sounds: sound id to SoundPlayer slot. */
   private java.util.Hashtable<?, ?> sounds() {
      return (java.util.Hashtable<?, ?>) phone.field("SoundPlayer.indexMap");
   }

   private void untilMusic(int state) {
      for (int i = 0; music() != state; i++) {
         if (i > 100) fail("music state never became " + state + " (is " + music() + ")");
         phone.frames(1);
      }
   }
}
