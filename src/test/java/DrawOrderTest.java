import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The layer lists are drawn in the order that GameCanvas.sortByKey gives them. */
public class DrawOrderTest {
   /** Sorted by (A << 16) + B, even where a swap moves the element that stood in the middle. */
   @Test
   public void sortByKeyOrdersTheWholeRange() throws Exception {
      Method sort = Class.forName("GameCanvas").getDeclaredMethod("sortByKey", int.class, int.class, short[].class, short[].class, short[].class);
      sort.setAccessible(true);
      short[] a = { 1, 1, 0, 0, 2, 1, 0, 1, 0 }, b = { 2, 0, 3, 0, 1, 1, 4, 3, 0 };
      short[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
      sort.invoke(null, 0, order.length - 1, order, a, b);
      for (int i = 1; i < order.length; i++) {
         assertTrue("position " + i, (a[order[i - 1]] << 16) + b[order[i - 1]] <= (a[order[i]] << 16) + b[order[i]]);
      }
   }
}
