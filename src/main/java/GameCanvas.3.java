/*
 * Runs a MIDP canvas game from shared static state: a byte buffer where text is built, then laid
 * out and drawn by sprite slots; an isometric map with packed per-cell bits and edge costs; a node
 * list grown by a shortest-path relaxation toward (cameraX, cameraY); and keyframed scripts that
 * move the camera or a bound BattleUnit and fire commands. The text helpers all append to
 * outBuffer at outLength, so a caller resets the buffer, appends, then passes it to drawBuffer or
 * loadLayerBytes before the next reset. Drawing goes through the static graphics field, which
 * bindOffscreen and bindScreen switch between the back buffer and the screen for Sprite and
 * BattleUnit too. Several methods do nothing unless computeKey of a stringTable entry, minus
 * keyOffset, equals a stored constant.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Shared text assembly buffer filled by the append helpers and drawn by drawBuffer; only its
     * first outLength bytes belong to the current text.
     */
    private static byte[] outBuffer;

    private static int outLength;

    /**
     * Scratch space for turning ints into decimal text; it is cleared before each use.
     */
    private static StringBuffer textBuffer;

    private static byte[] packedData;

    private static byte[] chunkData;

    /**
     * Rows of key codes that advanceSequences matches in order, with one progress counter per row
     * in entityIds.
     */
    private static int[][] cellTable;

    private static byte[][] tileRows;

    public static int dirtyFlags;

    /**
     * Sprite slots; slot 3 draws panel text and slot 4 serves readValue.
     */
    public static Sprite[] sprites;

    public static int cursorX5;

    public static int commandIndex;

    /**
     * Target cell of the path search; relaxNode stops when a neighbour equals these coordinates.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * 3x3 bitmask of refused neighbours next to the target, set by relaxNode.
     */
    public static int totalItems;

    /**
     * Index of the goal node once relaxNode reaches the target.
     */
    public static int scrollY;

    /**
     * When set, relaxNode refuses edges whose map bit is set.
     */
    public static boolean isPaused;

    /**
     * Parallel node arrays of the search, indexed together: x here, y in animTimes, cost in
     * animDelays, parent index in animStates, flag byte in objectFlags.
     */
    public static int[] animFrames;

    public static int[] animTimes;

    public static int[] animDelays;

    public static int[] animStates;

    public static byte[] objectFlags;

    /**
     * Number of search nodes; the next addNode writes at this index.
     */
    public static int lastInput;

    public static int lastKey2;

    /**
     * Progress per key sequence, sized by initSequences.
     */
    private static int[] entityIds;

    private static Image backBufferImage;

    private static Graphics bufferGraphics;

    private static Graphics screenGraphics;

    private static byte[] levelMapData;

    /**
     * Start offset of each script in nameBuffer; entry index + 1 marks where script index ends, so
     * there must be one more entry than there are scripts.
     */
    private static short[] entityCodes;

    private static byte[] nameBuffer;

    /**
     * Tick counter per script slot, set to -1 when a script starts.
     */
    private static short[] scriptOffsets;

    /**
     * Script type per slot: 1 moves the camera, 2 drives a bound unit.
     */
    private static byte[] animData;

    /**
     * Per-slot bits: 4 marks active, 2 looping, 1 enables per-tick movement.
     */
    private static byte[] entityFlags;

    /**
     * Offset of the current keyframe record, or -1 once the script has ended.
     */
    private static short[] scriptTargets;

    /**
     * Per-tick x step for the camera or the bound unit; animTimers holds the matching y step.
     */
    private static int[] animFrames3;

    private static int[] animTimers;

    /**
     * Unit bound to each script slot, or null.
     */
    private static BattleUnit[] items;

    private static int score;

    /**
     * The camera opcodes only act while this equals 1.
     */
    public static int gameState;

    /**
     * Camera offset in fixed point with 8 fractional bits, stored negated relative to the world
     * point it shows.
     */
    private static BattleUnit camera;

    private static int groupCount;

    private static BattleUnit[] availableLevels;

    /**
     * Two 15-bit edge costs packed per map cell, read by getCost.
     */
    public static int[] hpTable;

    /**
     * One byte per map cell in rows of mapWidth bytes; the high nibble holds blocking bits.
     */
    public static byte[] mapData;

    public static int mapWidth;

    public static int[] statValues;

    public static BattleUnit[] objects;

    public static BattleUnit[] animSet;

    public static int effectCount;

    public static BattleUnit[] enemies;

    private static boolean bombsAvailable;

    /**
     * Current drawing target, switched by bindOffscreen and bindScreen.
     */
    private static Graphics graphics;

    private static boolean pendingRepaint;

    public static int currentScreen;

    private static Display display;

    private static boolean painting;

    private static MIDlet midlet;

    private static int animFrame;

    private static Hashtable soundCache;

    private static Hashtable gameKeyMap;

    static String[] stringTable;

    /**
     * Subtracted from computeKey results before the gated methods compare them with checkSeedB,
     * timeCheckB and checkSeedE.
     */
    static long keyOffset;

    private static int checkSeedB = -2053446855;

    private static int timeCheckB = 1402502940;

    static int checkSeedE = -1312988850;

    // The index holds a count followed by the end offset of each chunk.
    private static byte[][] splitChunks(byte[] data, byte[] index) {
        // A null index yields null rather than an empty array. Chunk i spans from the previous end
        // offset (0 for the first) to the end offset stored at byte 2 + 2i, so ends must be
        // non-decreasing and within data. Example: count 2 with ends 4 and 10 gives data[0..4) and
        // data[4..10).
        if (index == null) {
            return null;
        } else {
            short count;
            byte[][] parts = new byte[count = readShortAt(index, 0)][];
            short start = 0;
            for (int i = 0; i < count; i++) {
                short end = readShortAt(index, (i << 1) + 2);
                parts[i] = new byte[end - start];
                System.arraycopy(data, start, parts[i], 0, end - start);
                start = end;
            }
            return parts;
        }
    }

    /**
     * Nulls every slot so the chunk arrays can be collected, then asks the VM to collect; a null
     * array still triggers the request.
     */
    private static void clearChunks(byte[][] chunks) {
        if (chunks != null) {
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Returns the negated result of sprite slot 4's measure for the unsigned byte at
     * codeTable[195], so slot 4 must be loaded first.
     */
    private static int readValue() {
        return -sprites[4].measure(sprites[4].codeTable[195] & 255);
    }

    /**
     * Clears outBuffer (only if the resetBuffer check passes), writes x as decimal digits and
     * hands that text to sprite slot 3 through drawBuffer.
     */
    private static void drawPanel(int panelId, int x, int y, int w, int h) {
        resetBuffer(null);
        appendInt(x);
        drawBuffer(3, outBuffer, y, w, h, -1, -1);
    }

    /**
     * When buf is the shared outBuffer, only its first outLength bytes are laid out, since later
     * bytes are left over from earlier text; any other array is laid out whole.
     */
    private static void drawBuffer(int slot, byte[] buf, int posX, int posY, int width, int height, int flags) {
        int length = buf != outBuffer ? buf.length : outLength;
        sprites[slot].layout(buf, 0, length, width, height, -1);
        sprites[slot].render(posX, posY, 0, Sprite.defaultAlpha);
    }

    /**
     * Follows the same length rule as drawBuffer but only lays out, so drawLayer can render that
     * slot later as a separate step.
     */
    private static void loadLayerBytes(int slot, byte[] buf, int x, int y) {
        int length = buf != outBuffer ? buf.length : outLength;
        sprites[slot].layout(buf, 0, length, x, y, -1);
    }

    private static void drawLayer(int slot, int x, int y) {
        sprites[slot].render(x, y, 0, Sprite.defaultAlpha);
    }

    /**
     * If computeKey of stringTable[12] minus keyOffset differs from checkSeedE, the buffer is left
     * untouched and later appends continue after the old text. Otherwise outLength goes to 0 and
     * src, if not null, becomes the new start.
     */
    private static void resetBuffer(byte[] src) {
        if (checkSeedE != computeKey(stringTable[12]) - keyOffset) {
            return;
        }
        outLength = 0;
        appendBytes(src);
    }

    /**
     * A null src is ignored, so resetBuffer(null) just empties the buffer.
     */
    public static void appendBytes(byte[] src) {
        if (src == null) {
            return;
        }
        appendRange(src, 0, src.length);
    }

    /**
     * An end past src.length is clamped to the array's end: src of length 5 with start 2 and end
     * 10 copies 3 bytes. outBuffer must have room for that many bytes after outLength, or
     * arraycopy throws.
     */
    private static void appendRange(byte[] src, int start, int end) {
        if (src == null) {
            return;
        }
        int count = src.length < end ? src.length - start : end - start;
        System.arraycopy(src, start, outBuffer, outLength, count);
        outLength += count;
    }

    /**
     * Converts through the reusable textBuffer, so a negative value includes its '-' sign; each
     * char is stored as one byte, and nothing checks outBuffer's capacity.
     */
    private static void appendInt(int value) {
        textBuffer.setLength(0);
        textBuffer.append(value);
        int length = textBuffer.length();
        for (int i = 0; i < length; i++) {
            outBuffer[outLength++] = (byte) textBuffer.charAt(i);
        }
    }

    // Appends src with its first marker byte replaced by repl.
    private static void appendReplaced(byte[] src, byte[] repl, char marker) {
        // Example: src 'a#b' with marker '#' and repl 'XY' appends 'aXYb'; without a marker, src
        // is appended unchanged.
        int length = src.length;
        int pos;
        if ((pos = indexOfByte(src, marker)) < 0) {
            appendRange(src, 0, length);
            return;
        }
        // A marker at position 0 has no leading text to copy.
        if (pos > 0) {
            appendRange(src, 0, pos);
        }
        appendRange(repl, 0, repl.length);
        // This always holds because pos is below length; a marker in the last byte gives an empty
        // tail range.
        if (pos + 1 <= length) {
            appendRange(src, pos + 1, length);
        }
    }

    /**
     * Finds the first '^' in outBuffer and replaces it with the decimal digits of value, shifting
     * the following text right by the digit count minus one. Example: 'a^b' with value 42 becomes
     * 'a42b', and outLength grows from 3 to 4.
     */
    private static void replacePlaceholder(char marker, int value) {
        int pos;
        if ((pos = indexOfByte(outBuffer, '^')) < 0) {
            return;
        }
        textBuffer.setLength(0);
        textBuffer.append(value);
        int length = textBuffer.length();
        // The tail is moved before the digits are written so that writing them does not overwrite
        // the text after the placeholder.
        if (pos + 1 < outLength) {
            System.arraycopy(outBuffer, pos + 1, outBuffer, pos + length, outLength - pos);
            outLength += length - 1;
        }
        for (int i = 0; i < length; i++) {
            outBuffer[pos + i] = (byte) textBuffer.charAt(i);
        }
    }

    /**
     * Only the low 8 bits of target are compared; returns the first matching index, or -1.
     */
    private static int indexOfByte(byte[] src, char target) {
        int length = src.length;
        byte b = (byte) target;
        for (int i = 0; i < length; i++) {
            if (src[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes mm:ss, padding each field to two digits with a separate '0' append. Example: 125000
     * gives minutes 2 and seconds 125 - 120 = 5, so '02:05'; 100 or more minutes print all their
     * digits.
     */
    private static void appendTime(int millis, boolean showHours) {
        int minutes = millis / 60000;
        int seconds = millis / 1000 - minutes * 60;
        if (minutes < 10) {
            appendInt(0);
        }
        appendInt(minutes);
        appendChar(':');
        if (seconds < 10) {
            appendInt(0);
        }
        appendInt(seconds);
    }

    /**
     * Stores only the char's low 8 bits, one byte per char, at outLength.
     */
    public static final void appendChar(char c) {
        outBuffer[outLength++] = (byte) c;
    }

    /**
     * Returns null if the runtime rejects the ISO-8859-1 encoding name, so callers must handle a
     * null string.
     */
    private static String decodeLatin1(byte[] data) {
        try {
            return new String(data, "ISO-8859-1");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * currentScreen and painting are set before initResources runs; the key tables are built only
     * after it returns.
     */
    public GameCanvas(Object midletRef, Object displayRef) {
        currentScreen = -1;
        painting = true;
        midlet = (MIDlet) midletRef;
        display = (Display) displayRef;
        initResources();
        gameKeyMap = new Hashtable();
        soundCache = new Hashtable();
        // Maps the keypad codes KEY_NUM0..KEY_NUM9 (48..57), KEY_POUND (35) and KEY_STAR (42),
        // plus -6 and -7, to small integers; lookups need Integer keys because Hashtable holds
        // objects.
        soundCache.put(new Integer(48), new Integer(6));
        soundCache.put(new Integer(49), new Integer(7));
        soundCache.put(new Integer(50), new Integer(1));
        soundCache.put(new Integer(51), new Integer(9));
        soundCache.put(new Integer(52), new Integer(3));
        soundCache.put(new Integer(53), new Integer(5));
        soundCache.put(new Integer(54), new Integer(4));
        soundCache.put(new Integer(55), new Integer(13));
        soundCache.put(new Integer(56), new Integer(2));
        soundCache.put(new Integer(57), new Integer(15));
        soundCache.put(new Integer(35), new Integer(17));
        soundCache.put(new Integer(42), new Integer(16));
        soundCache.put(new Integer(-6), new Integer(18));
        soundCache.put(new Integer(-7), new Integer(19));
        // Sends codes -5 and -1..-4 to 5 and 1..4.
        gameKeyMap.put(new Integer(-5), new Integer(5));
        gameKeyMap.put(new Integer(-1), new Integer(1));
        gameKeyMap.put(new Integer(-2), new Integer(2));
        gameKeyMap.put(new Integer(-3), new Integer(3));
        gameKeyMap.put(new Integer(-4), new Integer(4));
    }

    /**
     * Reports animFrame only when computeKey of stringTable[8] minus keyOffset equals timeCheckB;
     * otherwise returns 0.
     */
    public static final int getResult() {
        if (timeCheckB != computeKey(stringTable[8]) - keyOffset) {
            return 0;
        }
        return animFrame;
    }

    /**
     * Draws every frame of the layer for the given cell with mark -1, but only after the
     * checkSeedB comparison on stringTable[6] succeeds.
     */
    private static void fillLayer(Sprite sprite, int layer, int cell) {
        if (checkSeedB != computeKey(stringTable[6]) - keyOffset) {
            return;
        }
        drawLayerCells(sprite, layer, cell, -1);
    }

    /**
     * Walks countFrames(layer) entries starting at frameStart[layer]. A frame whose flag byte has
     * bit 16 names another layer, which is drawn recursively with the same cell and mark, so layer
     * references must not form a cycle or the recursion overflows the stack.
     */
    private static void drawLayerCells(Sprite sprite, int layer, int cell, int mark) {
        int count = sprite.countFrames(layer);
        for (int i = 0; i < count; i++) {
            int index = sprite.frameStart[layer] + i;
            int flags = sprite.frameFlags[index] & 255;
            int target = sprite.frameIndices[index] & 255;
            if ((flags & 16) != 0) {
                drawLayerCells(sprite, target, cell, mark);
            } else if (sprite.layerMask == null || sprite.layerMask[cell] == null || sprite.layerMask[cell][target] == null || mark != -1) {
                sprite.drawFrame(cell, target, target, mark);
            }
        }
    }

    /**
     * Uses the same timeCheckB gate as getResult; when it passes, the screen selection goes back
     * to -1, the value the constructor sets.
     */
    public static void resetSelection3() {
        if (timeCheckB != computeKey(stringTable[8]) - keyOffset) {
            return;
        }
        currentScreen = -1;
    }

    /**
     * Raises bombsAvailable and pendingRepaint, and stops all sound players before closing them.
     */
    public static void requestRefresh() {
        bombsAvailable = true;
        SoundPlayer.stopAll();
        pendingRepaint = true;
        SoundPlayer.closeAll();
    }

    /**
     * Empty override, so holding a key produces no repeat events.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * A cell is free when the high nibble of its map byte is zero: 0x05 is free, 0x15 is not.
     * Nothing checks bounds, so x and y must lie inside the map.
     */
    public static final boolean isFree(int x, int y) {
        int index = x + y * mapWidth;
        if ((mapData[index] & 240) >> 4 == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps edge coordinates to a cell with col = (a+b)/2 - 500 and row = (b-a)/2 + 500, then tests
     * bit 4 or bit 5 of the cell byte, chosen by b's parity. Example: a 1003 and b 5 give col 4,
     * row 1 and test bit 5. Cells outside the map count as not blocked; otherwise the result is
     * true when the tested bit is clear.
     */
    private static boolean isBlockedEdge(int edgeA, int edgeB) {
        int col = ((edgeA + edgeB) >> 1) - 500;
        int row = ((edgeB - edgeA) >> 1) + 500;
        if (isOutOfBounds(col, row)) {
            return false;
        }
        int index = col + row * mapWidth;
        if (((mapData[index] >> 4 + (edgeB & 1)) & 1) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same edge-to-cell mapping as isBlockedEdge, and returns -1 for cells outside the
     * map or beyond hpTable.
     */
    public static int getCost(int edgeA, int edgeB) {
        int col = ((edgeA + edgeB) >> 1) - 500;
        int row = ((edgeB - edgeA) >> 1) + 500;
        int index = col + row * mapWidth;
        // Parity picks the packed half: odd edgeB reads bits 15..29 and even reads bits 0..14, so
        // an entry (5 << 15) | 7 yields 5 for odd and 7 for even.
        int parity = edgeB & 1;
        if (isOutOfBounds(col, row)) {
            return -1;
        }
        int safeIndex = index;
        if (index < 0 || safeIndex >= hpTable.length) {
            return -1;
        }
        int cost;
        // Each entry packs two 15-bit costs; 32767 marks "no cost".
        if ((cost = hpTable[safeIndex] >> (parity != 0 ? 15 : 0) & 32767) == 32767) {
            return -1;
        }
        return cost;
    }

    /**
     * True when each axis distance fits its own tolerance, a rectangle test rather than a
     * distance: (0,0) and (2,1) with dx 2 and dy 1 pass.
     */
    public static final boolean withinRange(int x1, int y1, int x2, int y2, int dx, int dy) {
        if ((x1 - x2 < 0 ? -(x1 - x2) : x1 - x2) <= dx && (y1 - y2 < 0 ? -(y1 - y2) : y1 - y2) <= dy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends a node at lastInput across the parallel arrays (x, y, cost, cleared flag, parent
     * index) and increments both lastInput and lastKey2; the arrays must have room, as nothing
     * checks their length.
     */
    static void addNode(int x, int y, int cost, int state) {
        animFrames[lastInput] = x;
        animTimes[lastInput] = y;
        animDelays[lastInput] = cost;
        objectFlags[lastInput] = 0;
        animStates[lastInput] = state;
        lastInput++;
        lastKey2++;
    }

    /**
     * Offers neighbour (x, y), reached from node at the given cost. Returns true only when (x, y)
     * is the target (cameraX, cameraY); the goal node's index is then left in scrollY, and
     * following its parent indices leads back toward the start.
     */
    static boolean relaxNode(int x, int y, int cost, int node) {
        int index = animStates[node];
        // Stepping straight back onto the node's own parent cell is rejected.
        if (animFrames[index] == x && animTimes[index] == y) {
            return false;
        }
        if (cameraX == x && cameraY == y) {
            scrollY = lastInput;
            addNode(cameraX, cameraY, cost, node);
            return true;
        }
        // With isPaused set, an edge whose map bit is set is not entered. If that edge lies within
        // one step of the target on both axes, its offset is recorded as bit (dx+1)*3 + (dy+1);
        // for example, dx +1 and dy -1 set bit 6.
        if (isPaused && !isBlockedEdge(x, y)) {
            if ((x - cameraX < 0 ? -(x - cameraX) : x - cameraX) <= 1 && (y - cameraY < 0 ? -(y - cameraY) : y - cameraY) <= 1) {
                int bit = (x - cameraX + 1) * 3 + y - cameraY + 1;
                totalItems |= 1 << bit;
            }
            return false;
        }
        // Linear search for an existing node at (x, y); the list is unsorted, so every call scans
        // up to all nodes.
        int yy = y;
        int xx = x;
        int k = 0;
        int found;
        while (true) {
            if (k >= lastInput) {
                found = -1;
                break;
            }
            if (animFrames[k] == xx && animTimes[k] == yy) {
                found = k;
                break;
            }
            k++;
        }
        int foundIndex = found;
        if (found == -1) {
            addNode(x, y, cost, node);
        } else if (cost < animDelays[foundIndex]) {
            animDelays[foundIndex] = cost;
            animStates[foundIndex] = node;
            objectFlags[foundIndex] = 0;
        }
        return false;
    }

    /**
     * Converts cell (x, y) into screen coordinates in fixed point with 8 fractional bits, adds the
     * camera offset, then shifts back to pixels and draws four lines joining the left, top, right
     * and bottom corners. Corners sit 4096 (16 px) sideways and 2048 (8 px) up or down from the
     * centre; w and h push them further out, so negative values shrink the diamond. Every point is
     * moved 20 px down.
     */
    public static void drawDiamond(int x, int y, int color, int w, int h) {
        int mx = (x + y << 12) - 4093952;
        int my = (y - x << 11) + 2049024;
        graphics.setColor(color);
        drawLine((mx - 4096 + camera.x >> 8) - w, (my + camera.y >> 8) + 20, mx + camera.x >> 8, (my - 2048 + camera.y >> 8) + 20 - h);
        drawLine((mx + 4096 + camera.x >> 8) + w, (my + camera.y >> 8) + 20, mx + camera.x >> 8, (my - 2048 + camera.y >> 8) + 20 - h);
        drawLine((mx + 4096 + camera.x >> 8) + w, (my + camera.y >> 8) + 20, mx + camera.x >> 8, (my + 2048 + camera.y >> 8) + 20 + h);
        drawLine((mx - 4096 + camera.x >> 8) - w, (my + camera.y >> 8) + 20, mx + camera.x >> 8, (my + 2048 + camera.y >> 8) + 20 + h);
    }

    /**
     * Outlines the 5x5 cells around (cx, cy). The outer diamond is green (0x00FF00) where
     * isBlockedEdge is true and red otherwise; the inner diamond, inset by 4 px, is red where
     * getCost finds a cost and green otherwise.
     */
    public static void markArea(int cx, int cy, int radius) {
        for (int i = cx - 2; i <= cx + 2; i++) {
            for (int j = cy - 2; j <= cy + 2; j++) {
                drawDiamond(i, j, isBlockedEdge(i, j) ? 65280 : 16711680, -1, -1);
                drawDiamond(i, j, getCost(i, j) != -1 ? 16711680 : 65280, -4, -4);
            }
        }
    }

    /**
     * Gives each key sequence in cellTable a progress counter of 0; this must run before
     * advanceSequences, which indexes entityIds by the same rows.
     */
    private static void initSequences() {
        entityIds = new int[cellTable.length];
        for (int i = 0; i < entityIds.length; i++) {
            entityIds[i] = 0;
        }
    }

    // Returns the index of the key sequence just completed, or -1.
    private static int advanceSequences() {
        for (int i = 0; i < cellTable.length; i++) {
            // A sequence advances when its next expected key is down; any other pressed key drops
            // it back to the start. Example: row {5, 5, 2} needs at least three calls seeing 5, 5
            // and 2 in turn.
            if (isKeyDown(cellTable[i][entityIds[i]])) {
                entityIds[i]++;
            } else if (lowestKeyPressed() != -1 && entityIds[i] > 0) {
                entityIds[i] = 0;
            }
            // Completing one sequence resets every counter, so partial progress on others is lost
            // and only one index is reported per call; the reset also keeps entityIds[i] from
            // indexing past the row end on the next call.
            if (entityIds[i] == cellTable[i].length) {
                for (int k = 0; k < entityIds.length; k++) {
                    entityIds[k] = 0;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Reallocates only when the image is missing or has a different size. The new image is cleared
     * to black through the offscreen binding, and graphics is then bound to the screen whatever
     * was bound before.
     */
    private static void ensureBackBuffer(int w, int h) {
        if (backBufferImage == null || backBufferImage.getWidth() != w || backBufferImage.getHeight() != h) {
            bufferGraphics = (backBufferImage = Image.createImage(w, h)).getGraphics();
            bindOffscreen();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            bindScreen();
        }
    }

    /**
     * Points the shared graphics field, and the copies in Sprite and BattleUnit, at the back
     * buffer; before ensureBackBuffer creates one this does nothing and keeps the current target.
     */
    private static void bindOffscreen() {
        if (backBufferImage == null) {
            return;
        }
        Sprite.graphics = graphics = bufferGraphics;
        BattleUnit.graphics = graphics;
    }

    /**
     * Restores drawing to screenGraphics in all three places; screenGraphics must already be set.
     */
    private static void bindScreen() {
        Sprite.graphics = graphics = screenGraphics;
        BattleUnit.graphics = graphics;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the image's top-left corner.
     */
    private static void drawOffscreen(int x, int y) {
        graphics.drawImage(backBufferImage, x, y, 20);
    }

    /**
     * Releases any unit bound to this slot, marks the slot active (bit 4) and sets the tick
     * counter to -1, so the first stepAnimation tick is 0. Script bytes start at
     * entityCodes[index] in nameBuffer, and the first two are skipped.
     */
    private static void initAnimation(int index, boolean looping) {
        releaseAnimTarget(index);
        entityFlags[index] |= 4;
        scriptOffsets[index] = -1;
        animFrames3[index] = 0;
        animTimers[index] = 0;
        int pos = entityCodes[index] + 2;
        // Type 2 scripts carry a unit code: every matching unit in animSet and then in
        // availableLevels gets command 15, and the last match stays bound. With no match,
        // items[index] stays null.
        if (animData[index] == 2) {
            short code = readShortAt(nameBuffer, pos);
            pos += 2;
            for (int idx = 0; idx < effectCount; idx++) {
                if (animSet[idx] != null && animSet[idx].code == code) {
                    items[index] = animSet[idx];
                    animSet[idx].handleCommand(15, -1, -1);
                }
            }
            for (int idx = 0; idx < groupCount; idx++) {
                if (availableLevels[idx] != null && availableLevels[idx].code == code) {
                    items[index] = availableLevels[idx];
                    availableLevels[idx].handleCommand(15, -1, -1);
                }
            }
        }
        // Skips two more header bytes; scriptTargets then holds the offset of the first keyframe
        // record.
        pos += 2;
        scriptTargets[index] = (short) pos;
        // Bit 2 records looping; masking with 253 clears just that bit within the byte.
        if (looping) {
            entityFlags[index] |= 2;
            return;
        }
        entityFlags[index] &= 253;
    }

    /**
     * Clears the active bit (251 masks out bit 4) and sends command 16 to the bound unit before
     * dropping it, pairing with the command 15 sent when it was bound.
     */
    private static void releaseAnimTarget(int index) {
        entityFlags[index] &= 251;
        BattleUnit target;
        if ((target = items[index]) != null) {
            target.handleCommand(16, -1, -1);
        }
        items[index] = null;
    }

    // Advances the scripted sequence at the given index by one tick.
    private static boolean stepAnimation(int index) {
        // The bound unit is advanced and its visibility updated on every tick, even after the
        // script has ended.
        if (items[index] != null) {
            items[index].advanceFrame();
            items[index].updateVisibility();
        }
        // Returns true only when the script ended on an earlier call; the tick that ends it
        // returns false.
        if (scriptTargets[index] == -1) {
            return true;
        }
        scriptOffsets[index]++;
        // A record is a tick number (short), a count byte, then that many opcodes with their
        // operands; its ops run when the tick counter reaches the record's tick.
        short limit = readShortAt(nameBuffer, scriptTargets[index]);
        if (scriptOffsets[index] == limit) {
            int pos = scriptTargets[index] + 2;
            int count = nameBuffer[pos++] & 255;
            for (int n = 0; n < count; n++) {
                int opcode = nameBuffer[pos++] & 255;
                int unusedValue = 0;
                // Unknown opcodes read no operands, so any operand bytes after one would be read
                // as opcodes.
                switch (opcode) {
                    case 12: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        if (gameState == 1) {
                            // Places world point (first, second) at screen position (88, 83):
                            // first 188 gives camera.x = -(100 << 8) = -25600.
                            camera.x = -(first - 88 << 8);
                            camera.y = -(second - 83 << 8);
                        }
                        break;
                    }
                    case 15:
                        if (gameState == 1) {
                            // Centres the camera the same way on the unit found by
                            // findEntityIndex, using its fixed-point position shifted to pixels.
                            int entityIndex = findEntityIndex(readShortAt(nameBuffer, pos));
                            BattleUnit target = objects[entityIndex];
                            pos += 2;
                            camera.x = -((target.x >> 8) - 88 << 8);
                            camera.y = -((target.y >> 8) - 83 << 8);
                        }
                        break;
                    case 21: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        // Forwards two shorts to the bound unit as command 32; items[index] must
                        // be bound, which only a type 2 script does.
                        items[index].handleCommand(32, first, second);
                        break;
                    }
                    case 22: {
                        int value = nameBuffer[pos++] & 255;
                        items[index].handleCommand(33, value, -1);
                        break;
                    }
                    case 23: {
                        int value32 = readIntAt(nameBuffer, pos);
                        pos += 4;
                        items[index].handleCommand(34, value32, -1);
                        break;
                    }
                    case 24: {
                        int value32 = readIntAt(nameBuffer, pos);
                        pos += 4;
                        items[index].handleCommand(35, value32, -1);
                        break;
                    }
                    case 34: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        // Opcodes 34 to 36 pass two to four shorts to dispatchCommand, padding
                        // missing arguments with -1; opcodes 37 to 39 do the same for
                        // handleCommand.
                        dispatchCommand(first, second, -1, -1);
                        break;
                    }
                    case 35: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short third = readShortAt(nameBuffer, pos);
                        pos += 2;
                        dispatchCommand(first, second, third, -1);
                        break;
                    }
                    case 36: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short third = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short fourth = readShortAt(nameBuffer, pos);
                        pos += 2;
                        dispatchCommand(first, second, third, fourth);
                        break;
                    }
                    case 37: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        handleCommand(first, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        handleCommand(first, second, -1, -1);
                        break;
                    }
                    case 39: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short third = readShortAt(nameBuffer, pos);
                        pos += 2;
                        handleCommand(first, second, third, -1);
                        break;
                    }
                    case 100: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        // Opcode 100 carries a short and an unsigned byte, passed to handleCommand
                        // as command 2.
                        handleCommand(2, first, nameBuffer[pos++] & 255, -1);
                        break;
                    }
                    case 101: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        handleCommand(45, first, -1, -1);
                        break;
                    }
                    case 105: {
                        short first = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short second = readShortAt(nameBuffer, pos);
                        pos += 2;
                        short third = readShortAt(nameBuffer, pos);
                        pos += 2;
                        // The first two operands trade places when passed on.
                        handleCommand(105, second, first, third);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Per-tick deltas are zeroed after each keyframe and recomputed below only when the
            // next record starts with a move.
            animFrames3[index] = 0;
            animTimers[index] = 0;
            // Reaching the next script's start offset, entityCodes[index + 1], ends this script,
            // and scriptTargets -1 marks it finished.
            if (pos >= entityCodes[index + 1]) {
                scriptTargets[index] = -1;
                return false;
            }
            scriptTargets[index] = (short) pos;
            short current = scriptOffsets[index];
            short next = readShortAt(nameBuffer, pos);
            // The byte at pos + 3 is the next record's first opcode, after its two-byte tick and
            // its count byte. For a camera script heading to opcode 12 or 15, the delta is the
            // camera's remaining distance divided by the ticks until that record. Example:
            // camera.x 0 and target first 188, ten ticks away, give (-25600 - 0) / 10 = -2560 per
            // tick. Record ticks must strictly increase, or the division by zero throws.
            if (animData[index] == 1) {
                if (nameBuffer[pos + 3] == 12) {
                    int targetX = readShortAt(nameBuffer, pos + 4) - 88 << 8;
                    int targetY = readShortAt(nameBuffer, pos + 6) - 83 << 8;
                    animFrames3[index] = (-targetX - camera.x) / (next - current);
                    animTimers[index] = (-targetY - camera.y) / (next - current);
                } else if (nameBuffer[pos + 3] == 15) {
                    BattleUnit target;
                    int targetX = ((target = objects[findEntityIndex(readShortAt(nameBuffer, pos + 4))]).x >> 8) - 88 << 8;
                    int targetY = (target.y >> 8) - 83 << 8;
                    animFrames3[index] = (-targetX - camera.x) / (next - current);
                    animTimers[index] = (-targetY - camera.y) / (next - current);
                }
            } else if (animData[index] == 2 && nameBuffer[pos + 3] == 21) {
                int targetX = readShortAt(nameBuffer, pos + 4) << 8;
                int targetY = readShortAt(nameBuffer, pos + 6) << 8;
                animFrames3[index] = (targetX - items[index].x) / (next - current);
                animTimers[index] = (targetY - items[index].y) / (next - current);
            }
        } else if ((entityFlags[index] & 1) != 0) {
            if (animData[index] == 1) {
                camera.x += animFrames3[index];
                camera.y += animTimers[index];
            } else if (animData[index] == 2) {
                items[index].x += animFrames3[index];
                items[index].y += animTimers[index];
                items[index].flags |= 2097152;
            }
        }
        return false;
    }
}
