import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheets and bitmap fonts: modules (plain rectangles of one palette colour), frames built
 * from module or frame references, and animations of frames.
 *
 * Data layout read by load(data, off). Every number is little-endian; s16 is a signed 16-bit
 * value and s32 a 32-bit one. Counts come first, then their records:
 *
 *   s32 flags                    bit 0x20000000: pixelData may be dropped once images are built
 *   s16 M                        modules
 *   M x { s16 w, s16 h, s16 c }  module = w x h rectangle of colour index c (0 <= c < C)
 *   s16 P, s16 C                 P palettes of C colours (every palette a caller selects must exist:
 *                                fonts 3, 4 need 2, slot 64 needs 3)
 *   P x C x s32 colour           0xAARRGGBB; alpha 0 is transparent
 *   s16 F                        frames
 *   F x s16 n                    number of references of each frame
 *   (sum of n) x { s16 index, s16 dx, s16 dy, s16 flags }
 *                                references of frame 0, then frame 1, ...: the module (or, with flag
 *                                0x10, the frame) index drawn at (dx, dy) from the frame's origin;
 *                                flag 1 mirrors it horizontally, flag 2 vertically, about that point
 *   s16 A                        animations
 *   A x s16 n                    number of frames of each animation
 *   (sum of n) x { s16 frame, s16 delay, s16 dx, s16 dy }
 *                                delay in ticks (0 holds the frame); (dx, dy) offsets the frame
 *   s16 lineHeight               fonts only, 0 otherwise
 *
 * A module drawn unflipped at (x, y) covers x..x+w-1, y..y+h-1; flipped it covers x-w..x-1 (or
 * y-h..y-1). A font is a sprite whose frame g is glyph g, with its origin at the top left of the
 * character cell; the advance is the frame width, so a space needs a (transparent) module. The char
 * map is a separate entry of 256 bytes (byte value -> glyph frame) that the game puts in codeTable.
 */
public final class Sprite {
    public static final int defaultAlpha = 0x7FFFFFFF;
    private static final int GAP = 1;
    private static final int FAR = 102400;

    /** Where every draw goes; the canvas keeps it on its current target. */
    public static Graphics graphics;
    /** When nonzero a draw paints nothing and widens the bounds below. */
    public static int measureOnly;
    public static int boundsMinX;
    public static int boundsMinY;
    public static int boundsMaxX;
    public static int boundsMaxY;
    public static int tintMode;

    /** Results of the last layout: widest line, block height, lines and their first characters. */
    public static int textWidth;
    public static int textHeight;
    public static int lineCount;
    public static int[] lineStarts;
    private static byte[] text;
    private static int anchor;
    private static int fontHeight;

    private static byte[] source;
    private static int sourcePos;

    public int flags;
    public int palette;
    public int paletteCount;
    public byte[] frameData;
    public short[] pixelData;
    public int[] paletteData;
    private int colourCount;
    private short[] moduleW;
    private short[] moduleH;
    /** Images per palette and module, null until built. */
    public Image[][] moduleImages;

    public int[] frameStart;
    public short[] frameIndices;
    public byte[] frameFlags;
    private short[] refX;
    private short[] refY;

    public int[] sequenceStart;
    private short[] animFrames;
    private short[] frameDelays;
    public short[] offsetsX;
    public short[] offsetsY;

    public int lineHeight;
    public int priority;
    public boolean mirror;
    public byte[] codeTable;

    private static int readShort() {
        int v = (source[sourcePos] & 255) | source[sourcePos + 1] << 8;
        sourcePos += 2;
        return v;
    }

    private static int readInt() {
        int v = readShort() & 0xFFFF;
        return v | readShort() << 16;
    }

    public void load(byte[] data, int off) {
        frameData = source = data;
        sourcePos = off;
        flags = readInt();
        int n = readShort();
        moduleW = new short[n];
        moduleH = new short[n];
        pixelData = new short[n];
        for (int i = 0; i < n; i++) {
            moduleW[i] = (short) readShort();
            moduleH[i] = (short) readShort();
            pixelData[i] = (short) readShort();
        }
        paletteCount = readShort();
        colourCount = readShort();
        paletteData = new int[paletteCount * colourCount];
        for (int i = 0; i < paletteData.length; i++) {
            paletteData[i] = readInt();
        }
        moduleImages = new Image[paletteCount][];
        frameStart = readStarts();
        n = frameStart[frameStart.length - 1];
        frameIndices = new short[n];
        frameFlags = new byte[n];
        refX = new short[n];
        refY = new short[n];
        for (int i = 0; i < n; i++) {
            frameIndices[i] = (short) readShort();
            refX[i] = (short) readShort();
            refY[i] = (short) readShort();
            frameFlags[i] = (byte) readShort();
        }
        sequenceStart = readStarts();
        n = sequenceStart[sequenceStart.length - 1];
        animFrames = new short[n];
        frameDelays = new short[n];
        offsetsX = new short[n];
        offsetsY = new short[n];
        for (int i = 0; i < n; i++) {
            animFrames[i] = (short) readShort();
            frameDelays[i] = (short) readShort();
            offsetsX[i] = (short) readShort();
            offsetsY[i] = (short) readShort();
        }
        lineHeight = readShort();
        source = null;
    }

    /** Reads a count and that many lengths; returns their running sums, count + 1 entries. */
    private static int[] readStarts() {
        int n = readShort();
        int[] start = new int[n + 1];
        for (int i = 0; i < n; i++) {
            start[i + 1] = start[i] + readShort();
        }
        return start;
    }

    public void setPalette(int p) {
        palette = p;
    }

    /** Builds the images of modules first..last (last -1: all) in palette pal while the raw data lasts. */
    public void buildImages(int pal, int first, int last, int unused) {
        if (pixelData == null || paletteData == null) {
            return;
        }
        if (last < 0) {
            last = moduleW.length - 1;
        }
        if (moduleImages[pal] == null) {
            moduleImages[pal] = new Image[moduleW.length];
        }
        for (int m = first; m <= last; m++) {
            int w = moduleW[m];
            int h = moduleH[m];
            if (moduleImages[pal][m] == null && w > 0 && h > 0) {
                int[] rgb = new int[w * h];
                int c = paletteData[pal * colourCount + pixelData[m]];
                for (int i = 0; i < rgb.length; i++) {
                    rgb[i] = c;
                }
                moduleImages[pal][m] = Image.createRGBImage(rgb, w, h, true);
            }
        }
    }

    /** Number of references in frame f. */
    public int countFrames(int f) {
        return frameStart[f + 1] - frameStart[f];
    }

    public void drawFrame(int f, int x, int y, int flags) {
        if (measureOnly == 0) {
            paint(f, x, y, flags, null);
            return;
        }
        int[] b = { boundsMinX, boundsMinY, boundsMaxX, boundsMaxY };
        paint(f, x, y, flags, b);
        boundsMinX = b[0];
        boundsMinY = b[1];
        boundsMaxX = b[2];
        boundsMaxY = b[3];
    }

    /** Paints frame f, or with b given only widens b ({minX, minY, maxX, maxY}). */
    private void paint(int f, int x, int y, int flags, int[] b) {
        for (int k = frameStart[f]; k < frameStart[f + 1]; k++) {
            int dx = (flags & 1) != 0 ? -refX[k] : refX[k];
            int dy = (flags & 2) != 0 ? -refY[k] : refY[k];
            int fl = (flags ^ frameFlags[k]) & 3;
            int m = frameIndices[k];
            if ((frameFlags[k] & 0x10) != 0) {
                paint(m, x + dx, y + dy, fl, b);
                continue;
            }
            int w = moduleW[m];
            int h = moduleH[m];
            int left = (fl & 1) != 0 ? x + dx - w : x + dx;
            int top = (fl & 2) != 0 ? y + dy - h : y + dy;
            if (b != null) {
                b[0] = Math.min(b[0], left);
                b[1] = Math.min(b[1], top);
                b[2] = Math.max(b[2], left + w);
                b[3] = Math.max(b[3], top + h);
                continue;
            }
            Image[] row = moduleImages[palette];
            if (row == null || row[m] == null) {
                buildImages(palette, m, m, -1);
                row = moduleImages[palette];
            }
            if (row != null && row[m] != null) {
                graphics.drawImage(row[m], left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Writes frame f's box drawn at (x, y) to b as {minX, minY, maxX, maxY}. */
    public void computeBounds(int[] b, int f, int x, int y, int flags) {
        b[0] = b[1] = FAR;
        b[2] = b[3] = -FAR;
        paint(f, x, y, flags, b);
    }

    private int[] box(int f) {
        int[] b = new int[4];
        computeBounds(b, f, 0, 0, 0);
        if (b[2] < b[0]) {
            b[0] = b[1] = b[2] = b[3] = 0;
        }
        return b;
    }

    public int getFrameWidth(int f) {
        int[] b = box(f);
        return b[2] - b[0];
    }

    public int getFrameHeight(int f) {
        int[] b = box(f);
        return b[3] - b[1];
    }

    public int getFrameOffsetX(int f) {
        return box(f)[0];
    }

    public int getFrameOffsetY(int f) {
        return box(f)[1];
    }

    public int getFrameCount(int a) {
        return sequenceStart[a + 1] - sequenceStart[a];
    }

    public int getFrameDelay(int a, int i) {
        return frameDelays[sequenceStart[a] + i];
    }

    public int frameIndex(int a, int i) {
        return animFrames[sequenceStart[a] + i];
    }

    /** Draws frame i of animation a, moved by that frame's offset (mirrored with the flags). */
    public void drawAnimFrame(int a, int i, int x, int y, int flags) {
        int k = sequenceStart[a] + i;
        x += (flags & 1) != 0 ? -offsetsX[k] : offsetsX[k];
        y += (flags & 2) != 0 ? -offsetsY[k] : offsetsY[k];
        drawFrame(animFrames[k], x, y, flags);
    }

    /** Draws animation a as it stands tick ticks after its start. */
    public void drawFrameAt(int a, int tick, int x, int y) {
        if (getFrameCount(a) > 0) {
            drawAnimFrame(a, animFrameAt(a, tick), x, y, 0);
        }
    }

    /** The frame shown tick ticks in: the animation loops unless it reaches a delay-0 frame, which holds. */
    int animFrameAt(int a, int tick) {
        int n = getFrameCount(a);
        int total = 0;
        int i = 0;
        while (i < n && getFrameDelay(a, i) != 0) {
            total += getFrameDelay(a, i++);
        }
        if (i == n) {
            tick %= total;
        }
        for (i = 0; i < n - 1 && getFrameDelay(a, i) != 0 && tick >= getFrameDelay(a, i); i++) {
            tick -= getFrameDelay(a, i);
        }
        return i;
    }

    /** Gap between lines of text: lines are lineHeight + getLineSpacing() apart. */
    public static int getLineSpacing() {
        return GAP;
    }

    /** Line height of the font laid out last. */
    public static int getFontHeight() {
        return fontHeight;
    }

    private int advance(int c) {
        return c == '\n' || c == '~' ? 0 : getFrameWidth(codeTable[c] & 255);
    }

    private int advance(int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += advance(text[i] & 255);
        }
        return w;
    }

    /**
     * Breaks t[off..off+len) into lines at '\n' and, when wrap >= 0, before a word that would pass
     * wrap pixels (a word longer than that is cut). Leaves textWidth (widest line, trailing spaces
     * included), textHeight, lineCount and lineStarts (lineCount + 1 entries, the last one the end)
     * for the callers and for render, which uses the Graphics anchor given here.
     */
    public void layout(byte[] t, int off, int len, int anchor, int wrap, int unused) {
        text = t;
        Sprite.anchor = anchor;
        fontHeight = lineHeight;
        lineStarts = new int[len + 2];
        lineCount = 0;
        textWidth = 0;
        int start = off;
        int end = off + len;
        int space = -1;
        int w = 0;
        for (int i = off; i < end; i++) {
            int c = t[i] & 255;
            int cw = advance(c);
            if (c == '\n' || (wrap >= 0 && c != ' ' && i > start && w + cw > wrap)) {
                int next = c == '\n' ? i + 1 : space >= start ? space + 1 : i;
                addLine(start, advance(start, next));
                start = next;
                space = -1;
                w = advance(start, i + 1);
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            w += cw;
        }
        addLine(start, w);
        lineStarts[lineCount] = end;
        textHeight = lineCount * (lineHeight + GAP) - GAP;
    }

    private static void addLine(int start, int w) {
        lineStarts[lineCount++] = start;
        textWidth = Math.max(textWidth, w);
    }

    /** Draws characters from..to-1 of the last layout; line i lies at y + i * pitch whatever is skipped. */
    public void render(int x, int y, int from, int to) {
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= textHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= textHeight;
        }
        for (int l = 0; l < lineCount; l++) {
            int s = lineStarts[l];
            int e = lineStarts[l + 1];
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= advance(s, e) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= advance(s, e);
            }
            for (int i = s; i < e; i++) {
                int c = text[i] & 255;
                if (i >= from && i < to && advance(c) > 0) {
                    drawFrame(codeTable[c] & 255, cx, top + l * (lineHeight + GAP), 0);
                }
                cx += advance(c);
            }
        }
    }
}
