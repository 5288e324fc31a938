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
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameCanvas.releaseResources();
        }
    }

    /**
     * The engine is created once. Reseeding and starting its thread happen only while gameState is
     * negative, and gameState is then set to 0 so this block runs once.
     */
    public final void resumeGame() {
        if (engine == null) {
            engine = new GameCanvas(this, Display.getDisplay(this));
            if (GameCanvas.gameState < 0) {
                long seed = GameCanvas.getSeed();
                // The random generator is only seeded when the stored code matches
                if (GameCanvas.checkCode == GameCanvas.computeCode(GameCanvas.codeTable[12]) - GameCanvas.codeOffset) {
                    if (GameCanvas.random == null) {
                        GameCanvas.random = new Random(seed);
                    } else {
                        GameCanvas.random.setSeed(seed);
                    }
                }
                GameCanvas.gameState = 0;
                new Thread(GloftSETT.engine).start();
            }
        } else {
            // Once the engine exists, later resumes only call resumeIfPending.
            engine.resumeIfPending();
        }
    }
}
