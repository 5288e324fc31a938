/*
 * Tests Sprite against a small sprite built in memory rather than a real asset, so every expected
 * number follows from the modules, frames and animations listed in the comment on sprite().
 * Drawing is measured, not painted: measure() resets the static bounds and switches on
 * measureOnly, the draw or render call widens those bounds, and measured() switches measuring off
 * and returns them. Layout results are read from Sprite's static lineCount, textWidth, textHeight
 * and lineStarts, so each layout call must come right before the checks on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Drawing is checked in bounds mode (measureOnly), which paints nothing. */
public class SpriteTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Appends each value as a little-endian 16-bit word, low byte first, so a negative value such
     * as -3 becomes two 0xFF-padded bytes.
     */
    private void s(int... v) {
        for (int x : v) {
            out.write(x);
            out.write(x >> 8);
        }
    }

    /**
     * Modules 0 (4x8) and 1 (2x8). Frames: 0 empty, 1 module 0, 2 module 1, 3 module 0 at (1, 2),
     * 4 frame 3 at (10, 0) mirrored. Animation 0 delays 2, 1, 3; animation 1 delays 1, 0 (hold), 5,
     * its frame 0 offset by (5, -3). Font: 'a' is frame 1, ' ' frame 2, lines 8 high.
     */
    private Sprite sprite() {
        s(0, 0, 2, 4, 8, 0, 2, 8, 0, 1, 1, 0, 0);
        s(5, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 2, 0, 3, 10, 0, 0x11);
        s(2, 3, 3, 0, 2, 0, 0, 1, 1, 0, 0, 2, 3, 0, 0, 1, 1, 5, -3, 2, 0, 0, 0, 3, 5, 0, 0);
        s(8);
        Sprite sp = new Sprite();
        sp.load(out.toByteArray(), 0);
        sp.codeTable = new byte[256];
        sp.codeTable['a'] = 1;
        sp.codeTable[' '] = 2;
        return sp;
    }

    private static void measure() {
        // The bounds start at opposite extremes so the first measured point sets all four, and
        // later points can only widen them.
        Sprite.boundsMinX = Sprite.boundsMinY = 102400;
        Sprite.boundsMaxX = Sprite.boundsMaxY = -102400;
        Sprite.measureOnly = 1;
    }

    private static int[] measured() {
        // Measuring is switched off before the bounds are returned, so the next test's drawing is
        // not left in bounds mode.
        Sprite.measureOnly = 0;
        return new int[] { Sprite.boundsMinX, Sprite.boundsMinY, Sprite.boundsMaxX, Sprite.boundsMaxY };
    }

    private static int[] bounds(Sprite sp, int f, int flags) {
        int[] b = new int[4];
        sp.computeBounds(b, f, 0, 0, flags);
        return b;
    }

    @Test
    public void flipsMirrorAboutTheOriginAndIgnoreOtherBits() {
        Sprite sp = sprite();
        // Frame 3 is module 0 (4x8) placed at (1, 2), giving x from 1 to 5 and y from 2 to 10;
        // flag 1 negates and swaps x, flag 2 does the same for y.
        assertArrayEquals(new int[] { 1, 2, 5, 10 }, bounds(sp, 3, 0));
        assertArrayEquals(new int[] { -5, 2, -1, 10 }, bounds(sp, 3, 1));
        assertArrayEquals(new int[] { 1, -10, 5, -2 }, bounds(sp, 3, 2));
        // The extra bits 0x20010 change nothing: the result equals the result for flags 3 alone.
        assertArrayEquals(new int[] { -5, -10, -1, -2 }, bounds(sp, 3, 3 | 0x20010));
        // Frame 4 places frame 3 mirrored at x 10, so x 1..5 becomes 10-5..10-1, that is 5..9.
        assertArrayEquals(new int[] { 5, 2, 9, 10 }, bounds(sp, 4, 0));
        assertArrayEquals(new int[] { -9, 2, -5, 10 }, bounds(sp, 4, 1));
        assertEquals(0, sp.getFrameWidth(0));
    }

    @Test
    public void boundsModePaintsNothingAndWidens() {
        Sprite sp = sprite();
        Sprite.graphics = null;
        measure();
        sp.drawFrame(3, 0, 0, 0);
        sp.drawFrame(3, 20, 30, 0);
        // At (0, 0) the frame covers 1..5 by 2..10, and at (20, 30) it covers 21..25 by 32..40;
        // their union is 1..25 by 2..40.
        assertArrayEquals(new int[] { 1, 2, 25, 40 }, measured());
        measure();
        sp.drawAnimFrame(1, 0, 0, 0, 1);
        assertArrayEquals(new int[] { -9, -3, -5, 5 }, measured());
    }

    @Test
    public void animationLoopsOnDelaysAndHoldsOnZero() {
        Sprite sp = sprite();
        // Delays 2, 1 and 3 make a 6-tick cycle, so tick 6 wraps back to frame 0.
        int[] loop = { 0, 0, 1, 2, 2, 2, 0, 0, 1 };
        for (int t = 0; t < loop.length; t++) {
            assertEquals("tick " + t, loop[t], sp.animFrameAt(0, t));
        }
        assertEquals(0, sp.animFrameAt(1, 0));
        assertEquals(1, sp.animFrameAt(1, 1));
        // Animation 1's zero delay on frame 1 holds that frame for every later tick.
        assertEquals(1, sp.animFrameAt(1, 100));
    }

    private static void lines(int count, int width, int height, int... starts) {
        assertEquals(count, Sprite.lineCount);
        assertEquals(width, Sprite.textWidth);
        assertEquals(height, Sprite.textHeight);
        for (int i = 0; i < starts.length; i++) {
            assertEquals("line " + i, starts[i], Sprite.lineStarts[i]);
        }
    }

    @Test
    public void layoutBreaksAtNewlinesAndWrapWidth() {
        Sprite sp = sprite();
        byte[] t = "aa aa\naaa".getBytes();
        // Anchor 20 is TOP|LEFT and -1 means no wrap width; the lines start at 0 and 6 and the
        // text ends at 9, and two 8-high lines on a 9-pixel pitch give a height of 17.
        sp.layout(t, 0, t.length, 20, -1, -1);
        lines(2, 18, 17, 0, 6, 9);
        t = "aa aa aa".getBytes();
        sp.layout(t, 0, t.length, 20, 12, -1);
        lines(3, 10, 26, 0, 3, 6, 8);
        t = "aaaaa".getBytes();
        // With a wrap width of 10, two 4-wide glyphs (8) fit and a third (12) does not, so the
        // unbroken word is split at 2 and 4.
        sp.layout(t, 0, t.length, 20, 10, -1);
        lines(3, 8, 26, 0, 2, 4, 5);
    }

    private static int[] rendered(Sprite sp, String s, int anchor, int from) {
        byte[] t = s.getBytes();
        sp.layout(t, 0, t.length, anchor, -1, -1);
        measure();
        sp.render(50, 50, from, Sprite.defaultAlpha);
        return measured();
    }

    @Test
    public void renderHonoursAnchorsAndKeepsLinePitch() {
        Sprite sp = sprite();
        int hv = Graphics.HCENTER | Graphics.VCENTER;
        assertArrayEquals(new int[] { 50, 50, 58, 58 }, rendered(sp, "aa", Graphics.TOP | Graphics.LEFT, 0));
        // The 8x8 text centred on (50, 50) spans 46..54 on both axes.
        assertArrayEquals(new int[] { 46, 46, 54, 54 }, rendered(sp, "aa", hv, 0));
        assertArrayEquals(new int[] { 42, 42, 50, 50 }, rendered(sp, "aa", Graphics.BOTTOM | Graphics.RIGHT, 0));
        assertArrayEquals(new int[] { 46, 42, 54, 59 }, rendered(sp, "aa\na", hv, 0));
        // Starting from line start 3 draws only the second line, one 9-pixel pitch below the
        // anchor: y 59..67.
        assertArrayEquals(new int[] { 50, 59, 54, 67 }, rendered(sp, "aa\na", Graphics.TOP | Graphics.LEFT, 3));
    }
}
