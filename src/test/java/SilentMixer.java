import java.lang.reflect.Proxy;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A Java Sound mixer whose clips play nothing, for hosts without an audio device (such as CI):
 * without one MicroEmulator's Manager.createPlayer throws, so no sound would reach a player. A host
 * with an audio device still plays through it: AudioSystem takes the JDK's mixers first.
 */
public class SilentMixer extends MixerProvider {
   private static final Mixer.Info INFO = new Mixer.Info("Silent", "test", "plays nothing", "1") {};

   public Mixer.Info[] getMixerInfo() {
      return new Mixer.Info[] {INFO};
   }

   public Mixer getMixer(Mixer.Info info) {
      return (Mixer) silent(Mixer.class);
   }

   /** Every method does nothing and returns false, 0 or null; a mixer gives clips and says it has them. */
   private static Object silent(Class<?> type) {
      return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
         switch (m.getName()) {
            case "getLine": return silent(Clip.class);
            case "getMixerInfo": return INFO;
            case "isLineSupported": return true;
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return type.getSimpleName();
         }
         Class<?> r = m.getReturnType();
         return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
      });
   }
}
