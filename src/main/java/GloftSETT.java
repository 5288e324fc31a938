import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSETT extends MIDlet {
    public static GloftSETT instance;
    
    private static GameCanvas engine = null;
    private static int startCount = 0;

    /**
     * The first call builds a canvas and starts its thread. startCount then stays non-zero, so
     * every later call after a pause goes through resumeGame.
     */
    public final void startApp() {
        if (startCount == 0) {
            GameCanvas canvas = new GameCanvas(this);
            new Thread(canvas).start();
            startCount++;
        } else {
            resumeGame();
        }
    }

    public final void pauseApp() {
        GameCanvas.suspendGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameCanvas.releaseSounds();
        }
    }

    /**
     * The engine is created once. Reseeding and starting its thread happen only while menuIndex is
     * negative, and menuIndex is then set to 0 so this block runs once.
     */
    public final void resumeGame() {
        if (engine == null) {
            engine = new GameCanvas(this, Display.getDisplay(this));
            if (GameCanvas.menuIndex < 0) {
                long seed = GameCanvas.getMillis();
                // The random generator is only seeded when the stored code matches
                if (GameCanvas.checkSeedE == GameCanvas.computeKey(GameCanvas.stringTable[12]) - GameCanvas.keyOffset) {
                    if (GameCanvas.random == null) {
                        GameCanvas.random = new Random(seed);
                    } else {
                        GameCanvas.random.setSeed(seed);
                    }
                }
                GameCanvas.menuIndex = 0;
                new Thread(GloftSETT.engine).start();
            }
        } else {
            // Once the engine exists, later resumes only call resume.
            engine.resume();
        }
    }
}
