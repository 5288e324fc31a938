import java.awt.image.BufferedImage;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GloftSETT with target/GloftSETT.jad in MicroEmulator in this JVM, set up as its Headless does.
 * A Phone keeps its record stores (in memory); a new Phone has none. Each start() loads the game's
 * classes anew (MIDlet class loader), so static fields start fresh.
 */
public class Phone {
   private static final EmulatorContext CONTEXT = (EmulatorContext) get(new Headless(), "context");
   private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
   private NoUiDisplayComponent screen;
   private volatile int frames;
   private volatile Throwable error;
   private MIDlet midlet;

   public Phone start() {
      stop();
      error = null;
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> fail(e));
      Logger.removeAllAppenders();
      Logger.addAppender(e -> {
         if (e.getLevel() == LoggingEvent.ERROR) fail(e.getThrowable() == null ? new Error(e.getMessage()) : e.getThrowable());
      });
      screen = (NoUiDisplayComponent) CONTEXT.getDisplayComponent();
      screen.addDisplayRepaintListener(img -> frames++);
      Common emulator = new Common(CONTEXT);
      emulator.setRecordStoreManager(rms);
      emulator.initParams(new ArrayList<>(Arrays.asList("--propertiesjad", "target/GloftSETT.jad", "GloftSETT")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      emulator.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
      check();
      if (!midlet.getClass().getName().equals("GloftSETT")) throw new AssertionError("GloftSETT did not start");
      return this;
   }

   /** destroyApp(true) unless ended, then ends all MIDlet threads. Record stores stay. */
   public void stop() {
      if (!ended()) {
         try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
         } catch (Exception e) {
            fail(e);
         }
         MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
      }
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         for (int i = 0; t instanceof MIDletThread && t.isAlive() && i < 300; i++) {
            if (i == 100) t.stop();
            sleep(10);
         }
      }
   }

   /** True once the MIDlet called notifyDestroyed or was stopped. */
   public boolean ended() {
      return midlet == null || MIDletBridge.getMIDletContext(midlet) == null;
   }

   /** Throws the first exception uncaught in any thread or logged by the emulator. */
   public void check() {
      if (error != null) throw new AssertionError("MIDlet failed: " + error, error);
   }

   private void fail(Throwable e) {
      if (error == null && !(e instanceof ThreadDeath)) error = e;
   }

   /** Press, a frame, release, a frame. Soft keys -6/-7, up/down/left/right -1..-4, fire -5, digits, '*', '#'. */
   public void key(int code) {
      press(code);
      frames(1);
      if (!ended()) {
         release(code);
         frames(1);
      }
   }

   public void hold(int code, int ms) {
      press(code);
      sleep(ms);
      release(code);
   }

   /** Sends the key to the current Displayable via the event thread; returns once handled. */
   public void press(int code) {
      display().keyPressed(code);
      sync();
   }

   public void release(int code) {
      display().keyReleased(code);
      sync();
   }

   /** Pauses the MIDlet (pauseApp) or starts it again (startApp), as MicroEmulator does when its window is minimised and restored. */
   public void pause(boolean paused) {
      try {
         if (paused) MIDletBridge.getMIDletAccess(midlet).pauseApp(); else MIDletBridge.getMIDletAccess(midlet).startApp();
      } catch (Exception e) {
         fail(e);
      }
      check();
   }

   /** Hides or shows the current screen on the event thread, as Display does when another screen comes and goes. */
   public void shown(boolean shown) {
      Display d = display().getDisplay();
      Displayable current = display().getCurrent();
      d.callSerially(() -> {
         try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(shown ? "showNotify" : "hideNotify", Display.class);
            m.setAccessible(true);
            m.invoke(current, d);
         } catch (ReflectiveOperationException e) {
            fail(e.getCause() == null ? e : e.getCause());
         }
      });
      sync();
   }

   private DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /** Waits until the event thread has handled every event sent so far. */
   public void sync() {
      CountDownLatch done = new CountDownLatch(1);
      display().getDisplay().callSerially(done::countDown);
      for (int i = 0; done.getCount() > 0; i++) {
         check();
         if (i > 500) throw new AssertionError("event thread stuck");
         sleep(10);
      }
      check();
   }

   /** Waits until the screen is painted n more times (at most 5 s + 200 ms a frame) or the MIDlet ends. */
   public void frames(int n) {
      int goal = frames + n;
      long end = System.currentTimeMillis() + 5000 + 200L * n;
      while (frames < goal && !ended()) {
         check();
         if (System.currentTimeMillis() > end) throw new AssertionError("no frame");
         sleep(5);
      }
   }

   public void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** A static field of GameCanvas, or of another game class as "Class.field". */
   public Object field(String name) {
      int dot = name.indexOf('.');
      try {
         return get(Class.forName(dot < 0 ? "GameCanvas" : name.substring(0, dot), true, midlet.getClass().getClassLoader()), name.substring(dot + 1));
      } catch (ClassNotFoundException e) {
         throw new AssertionError(e);
      }
   }

   private static Object get(Object o, String name) {
      try {
         Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
         java.lang.reflect.Field f = c.getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Waits (at most 600 frames) until the int field holds the value. */
   public void until(String name, int value) {
      for (int i = 0; num(name) != value; i++) {
         if (i > 600 || ended()) throw new AssertionError(name + " never became " + value + " (is " + num(name) + ")");
         frames(1);
      }
   }

   public int num(String name) {
      return ((Number) field(name)).intValue();
   }

   /** The screen's colour at (x, y) as 0xRRGGBB. */
   public int pixel(int x, int y) {
      return image().getRGB(x, y) & 0xFFFFFF;
   }

   /** The screen as last painted (176x220 in full-screen mode). */
   public BufferedImage image() {
      return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
   }
}
