/*
 * Holds a game's shared static state and the helpers that read and draw it: per-level progress
 * packed into the levelStars bytes, end-of-level grading gathered in statValues, and routines that
 * paint framed panels, resource badges, buttons and a scrolling item list at fixed positions on a
 * 176 by 220 screen. Several getters and setters first compare computeKey of a stringTable entry,
 * minus keyOffset, with a stored constant, and they return a neutral value or skip their write
 * when the two differ. stringTable and keyOffset must therefore be set before any of them run. The
 * list helpers all read currentLayout, whose high bits decide how each row is skipped or drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] panelImage;
    private static int cursor;
    private static StringBuffer textBuffer;
    private static byte[] buffer;
    private static int bufferLength;
    private static byte[] cellData;
    private static byte[] directionTable;
    private static byte[] labelBytes;
    private static int[] cellFlags2;
    private static int[] levelIds;
    private static int[] cellY;
    private static int[][] cellTable;
    private static int[] frameIds;
    private static byte[][] tileRows;
    /**
     * Set to -1 to force a full redraw after a mode change or a button update; drawItemList
     * repaints every row while bit 0x8 or 0x10 is set, and sets bit 0x8 itself when a row's reveal
     * animation ends.
     */
    public static int dirtyFlags;
    private static int dirtyMask;
    public static Sprite[] sprites;
    public static int visibleRows;
    public static int cameraY;
    public static int totalItems;
    public static int scrollY;
    public static int[] animFrames;
    public static int[] animTimes;
    public static int[] animDelays;
    public static int[] animStates;
    public static byte[] objectFlags;
    private static int scrollX;
    private static short[] scriptOffsets;
    private static short[] scriptTargets;
    private static boolean pathFound;
    public static int levelIndex;
    public static BattleUnit player;
    private static short[][] boardPieces;
    public static int mapWidth;
    public static int mapHeight;
    private static int[] lineBuf;
    private static int mapIndex;
    private static boolean autoPlay;
    /**
     * Each byte packs a level value in bits 0 to 2 and a star grade in bits 3 and 4. For example,
     * 0x13 reads as stars 2 and level 3.
     */
    private static byte[] levelStars;
    private static int lastAction;
    private static int selectedTab;
    private static boolean dialogOpen;
    private static int[] cellSizes;
    private static int[] hintX;
    private static int bonusCounter;
    private static boolean assistOn;
    private static boolean autoAdvance;
    public static int[] statValues;
    private static int[] buttonStates;
    private static short[][] animFrames2;
    /**
     * Entry 0 carries sprite data for the cursor in its low 11 bits; entries 1 to length-3 are
     * list rows, with 0x4000 hiding a row, 0x2000 or 0x4000 excluding it from the free-row
     * searches, and 0x8000, 0x1000 and 0x800 picking its drawn variant.
     */
    private static short[] currentLayout;
    private static int cursorSlot3;
    private static int barFlags;
    private static int hiddenMask;
    private static int inputDelay;
    public static BattleUnit[] battleUnits;
    public static int battleUnitCount;
    public static int healthLevel;
    public static short[] resourceAmounts;
    public static int dialogState;
    public static BattleUnit[] bullets;
    private static byte[] actionBytes;
    private static short[] levelCounts;
    private static int difficulty;
    private static Graphics graphics;
    static String[] stringTable;
    static long keyOffset;
    // Integrity check values compared against computeKey(...) - keyOffset
    private static int keyA = -1312988850;
    private static long checkSeedD = -1256792633;
    static int checkSeedE = -1312988850;
    private static long keyD = -531976851;
    private static int checkSeedF = -136150828;

    /**
     * Each byte is widened with its sign, so 0xFF becomes -1 rather than 255. Returns null, not an
     * array, when the key comparison fails, so callers must handle null.
     */
    private static short[] toShortArray(byte[] bytes) {
		if (keyD != computeKey(stringTable[15]) - keyOffset)
            return null;
        short[] shorts = new short[bytes.length];
        for (int idx = 0; idx < bytes.length; idx++) {
            shorts[idx] = (short) bytes[idx];
        }
        return shorts;
    }

    private static void applySelection(int x, int y) {
        // The raw coordinates are stored before snapToGrid so the snap acts on the new position;
        // the shared BattleUnit.dirty flag is raised only afterwards.
        player.x = x;
        player.y = y;
        player.snapToGrid();
        BattleUnit.dirty = true;
    }

    /**
     * The valid cells are 0 to mapWidth-1 by 0 to mapHeight-1, so x equal to mapWidth already
     * counts as outside.
     */
    static boolean isOutOfBounds(int x, int y) {
        if (x < 0)
            return true;
        else if (y < 0)
            return true;
        else if (x >= mapWidth)
            return true;
        else if (y >= mapHeight)
            return true;
        return false;
    }

    /**
     * Puts every per-level slot back to star grade 2 and level 0, and clears the thirteen
     * levelCounts entries when that array exists. levelIndex becomes 12, one past the last of the
     * twelve slots cleared here. If setStars' key check fails, the star bits are left as they
     * were.
     */
    private static void resetProgress() {
        mapIndex = 0;
        levelIndex = 12;
        autoPlay = true;
        for (int idx = 0; idx < 12; idx++) {
            setStars(idx, 2);
            setLevel(idx, 0);
        }
        if (levelCounts != null) {
            for (int idx = 0; idx < 13; idx++) {
                levelCounts[idx] = 0;
            }
        }
        bonusCounter = 0;
    }

    /**
     * lineBuf holds four ints per slot, and the slot is cursorSlot3 - 1. Type 3 reads offset 0,
     * type 4 offset 1, type 1 offset 2 and type 2 offset 3; any other type gives -1. For example,
     * cursorSlot3 2 with type 1 reads lineBuf[6].
     */
    private static int findSlotValue(int type) {
        int slot = cursorSlot3 - 1;
        int value;
        int index = slot << 2;
        if (type == 4)
            index++;
        else if (type == 1)
            index += 2;
        else if (type == 2)
            index += 3;
        else if (type != 3)
            return -1;
        // A stored value counts only if it lies between 0 and mapIndex inclusive; anything else,
        // including negatives, yields -1.
        if ((value = lineBuf[index]) >= 0 && value <= mapIndex)
            return value;
        return -1;
    }

    /**
     * Fills statValues from the current battle, grades it and may update and save level progress.
     * The changed flag collects every write to levelStars or mapIndex so that saveState runs at
     * most once, and only when something moved.
     */
    private static void updateStatistics() {
        boolean changed = false;
        if (assistOn) {
            // setLevel clamps the incremented value to 7; getLevel returns 0 when its key check
            // fails.
            setLevel(levelIndex, getLevel(levelIndex) + 1);
            changed = true;
        }
        statValues[8] = healthLevel;
        statValues[10] = BattleUnit.gold;
        int[] stats = statValues;
        int sum = 0;
        // Index 11 collects the range bonus of every unit of type 26 among the first
        // battleUnitCount entries.
        for (int idx = 0; idx < battleUnitCount; idx++) {
            BattleUnit unit;
            if ((unit = battleUnits[idx]).type == 26) {
                sum += unit.getRangeBonus();
            }
        }
        stats[11] = sum;
        statValues[18] = BattleUnit.flankCount;
        int[] stats2 = statValues;
        sum = 0;
        // Only the first dialogState entries of bullets are scanned, and only type 5 units that
        // pass canMove with true add their attributes[32].
        for (int idx = 0; idx < dialogState; idx++) {
            BattleUnit unit;
            if ((unit = bullets[idx]).type == 5) {
                if (BattleUnit.canMove(unit, true)) {
                    sum += unit.attributes[32];
                }
            }
        }
        stats2[16] = sum;
        int maxDepth = 0;
        // buttonStates is read in groups of six, whose first int is an id; maxDepth is the
        // greatest depth among ids that cannot be upgraded.
        for (int idx = 0; idx < buttonStates.length; idx += 6) {
            int id;
            int depth;
            if (!BattleUnit.canUpgrade(id = buttonStates[idx])) {
                if ((depth = BattleUnit.getDepth(id)) > maxDepth) {
                    maxDepth = depth;
                }
            }
        }
        // These indices grow with += rather than being assigned, so whatever they held before this
        // call is kept in the sums.
        for (int idx = 0; idx < dialogState; idx++) {
            BattleUnit unit;
            if ((unit = bullets[idx]).type == 5) {
                if (BattleUnit.canMove(unit, false)) {
                    int depth = BattleUnit.getDepth(unit.attributes[1]);
                    statValues[13] += depth;
                    statValues[14] += maxDepth;
                }
            }
        }
        // Each ratio is turned into a grade by ratePercent, where 0 is best. Index 12 is the share
        // of index 11 not matched by gold. For example, 200 and 50 give 75 percent and grade 0. A
        // non-positive denominator gives grade 0 without dividing.
        statValues[12] = statValues[11] <= 0 ? 0 : ratePercent((statValues[11] - statValues[10]) * 100 / statValues[11]);
        int partA = statValues[12];
        statValues[4] = statValues[3] <= 0 ? 0 : ratePercent(statValues[2] * 100 / statValues[3]);
        int partB = partA + statValues[4];
        statValues[7] = statValues[6] <= 0 ? 0 : ratePercent(statValues[5] * 100 / statValues[6]);
        int partC = partB + statValues[7];
        // healthLevel is subtracted from 2 so that, like the other grades, a lower number is
        // better.
        statValues[9] = 2 - statValues[8];
        int partD = partC + statValues[9];
        statValues[15] = statValues[14] <= 0 ? 0 : ratePercent(statValues[13] * 100 / statValues[14]);
        int[] stats3 = statValues;
        // The four grades are summed, multiplied by 256, divided by 5, then 128 is added and the
        // result shifted right by 8, which rounds partD/5 to the nearest whole number. partD 7
        // gives 1792/5 = 358, plus 128 is 486, and shifting gives 1. A failed key check stores 0.
        int scaled = (partD << 8) / 5;
        stats3[1] = (((checkSeedF != computeKey(stringTable[16]) - keyOffset) ? 0x0 : (scaled +
				128) >> 8 << 8) >> 8);
        if (autoAdvance) {
            int level = statValues[1];
            // Lower grades are better, so the stored grade is replaced only when the new one beats
            // it.
            if (getStars(levelIndex) > level) {
                setStars(levelIndex, level);
                changed = true;
            }
            if ((mapIndex >= 11) == false) {
                // The map only advances when the level just played is the furthest reached one,
                // and levelIndex then follows it.
                if (levelIndex == mapIndex && advanceStage()) {
                    changed = true;
                    levelIndex++;
                }
            }
        }
        if (changed) {
            saveState();
        }
    }

    /**
     * Turns a percentage into a grade: 2 below 40, 0 at 75 or above, and 1 between. For example,
     * 50 gives 1.
     */
    private static int ratePercent(int percent) {
        if (percent < 40)
            return 2;
        if (percent >= 75)
            return 0;
        return 1;
    }

    /**
     * Uses the same scale as ratePercent but with thresholds at 50 and 100, so 99 gives 1 and 100
     * gives 0.
     */
    private static int rateRatio(int percent) {
        if (percent < 50)
            return 2;
        if (percent >= 100)
            return 0;
        return 1;
    }

    /**
     * mapIndex stops at 11; any advance also clears autoPlay, and the return value tells the
     * caller whether the stage moved.
     */
    private static boolean advanceStage() {
        if (mapIndex >= 11)
            return false;
        mapIndex++;
        autoPlay = false;
        return true;
    }

    private static int getStars(int index) {
        // Masks bits 3 and 4, so the result is always 0 to 3.
        return (levelStars[index] & 24) >> 3;
    }

    private static void setStars(int index, int stars) {
        if (keyA != computeKey(stringTable[2]) - keyOffset)
            return;
        // 0xE7 clears only bits 3 and 4, so stars must be 0 to 3 to stay inside them without
        // touching the level bits.
        levelStars[index] = (byte) (levelStars[index] & 0xE7 | stars << 3);
    }

    private static int getLevel(int index) {
        if (checkSeedD != computeKey(stringTable[9]) - keyOffset) return 0;
        // Returns 0 instead of the stored bits when the key comparison fails.
        return levelStars[index] & 7;
    }

    private static void setLevel(int index, int level) {
        // Values above 7 are cut to 7 so they fit bits 0 to 2; mask 0xF8 keeps the star bits
        // untouched.
        int clamped = level >= 7 ? 7 : level;
        levelStars[index] = (byte) (levelStars[index] & 0xF8 | clamped);
    }

    /**
     * Paints slot index of the fixed panel centred at 88,110, with frame used as the palette.
     * Slots 8 and 9 also repaint slot 7. The star module appears only once the level count is
     * non-zero, placed at the offset of frame 47+index.
     */
    private static void drawStarIcon(int index, int frame) {
        sprites[64].setPalette(frame);
        sprites[64].paintFrame(5 + index, 88, 110, 0);
        drawSlot(index, frame);
        if (index == 8 || index == 9)
            drawSlot(7, frame);
        if (getLevel(index) != 0) {
            int x = 88 + sprites[64].getFrameOffsetX(47 + index);
            int y = 110 + sprites[64].getFrameOffsetY(47 + index);
            sprites[63].drawModule(getStars(index), x, y);
        }
    }

    private static void drawSlot(int slot, int frame) {
        // Slots more than four beyond mapIndex stay undrawn; with frame 2 the palette is reset to
        // 0 first.
        if (slot > mapIndex + 4)
            return;
        if (frame == 2)
            sprites[64].setPalette(0);
        sprites[64].paintFrame(21 + slot, 88, 110, 0);
    }

    private static void drawSprite2(int unitType, int x, int y) {
        // Columns 10 and 21 of the unit type row give the sprite index and the frame to paint.
        short sprite = BattleUnit.unitTypes[unitType][10];
        short frame = BattleUnit.unitTypes[unitType][21];
        sprites[sprite].paintFrame(frame, x, y, 0);
    }

    /**
     * Draws up to two resource badges centred on x, each with a label of the amount needed against
     * the amount owned. Costs come from BattleUnit.getDamage when unitArg is not -1, otherwise
     * from costs[3] and costs[4]. Only positive costs are counted and drawn.
     */
    private static void drawBonusRow(int x, int y, short[] costs, int costOffset, int unused4, BattleUnit unit, short[] keys, int unused8, int unitArg) {
        int hasArg = unitArg != -1 ? 1 : 0;
        int cost;
        int j;
        short resource;
        short key;
        boolean cheap;

        int count = 0;
        for (int idx = 0; idx < 2; idx++) {
            if ((hasArg != 0 ? BattleUnit.getDamage(unitArg, idx) : costs[3 + idx]) > 0)
                count++;
        }
        // Badges are 25 wide with 6 between them, so two badges span 56. startX is x - 28 + 12 = x
        // - 16, and each badge then moves 31 to the right.
        int startX = x - (count * 25 + (count - 1) * 6 >> 1) + 12;
        for (j = 0; j < 2; j++) {
            if ((cost = hasArg != 0 ? BattleUnit.getDamage(unitArg, j) : costs[3 + j]) > 0) {
                key = keys[1 + j];
                resource = resourceAmounts[key];
                cheap = false;
                // A badge is marked once the owned amount falls short of its cost; drawBadge can
                // then switch to its alternate frame.
                if (resource < cost)
                    cheap = true;
                drawBadge(key, startX, y, true, cheap, true);
                drawNumberLabel(resource, cost, startX, y);
                startX += 31;
            }
        }
    }

    /**
     * The new action and tab are stored before pushState, and the mode changes after it; both
     * dirty words at -1 force everything to repaint.
     */
    private static void startGame(int action, int tab) {
        lastAction = action;
        selectedTab = tab;
        pushState();
        setDisplayMode(6);
        dirtyFlags = -1;
        dirtyMask = -1;
    }

    /**
     * Does nothing and returns false unless isIdleState holds. Command 9 also resets the sound
     * channels after the scene is entered.
     */
    private static boolean handleCommand(int command) {
        if (!isIdleState())
            return false;
        dialogOpen = false;
        enterScene(command);
        if (command == 9)
            SoundPlayer.resetChannels();
        return true;
    }

    private static void resetSelection() {
        setDisplayMode(3);
        dirtyFlags = -1;
        dirtyMask = -1;
    }

    private static void clearScreen() {
        // The clip is widened to the full 176 by 220 screen first, so the black fill cannot be cut
        // short by an earlier clip.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Draws nothing when the key comparison fails. The layer comes from the low 11 bits of
     * currentLayout[0]. The underline is centred on x using Sprite.textWidth and sits 4 pixels
     * below half of Sprite.textHeight. It is three lines thick, the middle line one pixel longer
     * at each end, and that line is then redrawn in the second colour.
     */
    private static void drawCursor(int x, int y) {
        if (checkSeedF != computeKey(stringTable[16]) - keyOffset)
            return;
        sprites[3].setPalette(0);
        loadLayerBytes(3, getSpriteData(currentLayout[0] & 0x7FF), 3, -1);
        drawLayer(3, x, y);
        int left = x - (Sprite.textWidth >> 1);
        int right = x + (Sprite.textWidth >> 1);
        int top = y + (Sprite.textHeight >> 1) + 4;
        graphics.setColor(-663123);
        drawLine(left, top - 1, right, top - 1);
        drawLine(left - 1, top, right + 1, top);
        drawLine(left, top + 1, right, top + 1);
        graphics.setColor(-9224948);
        drawLine(left, top, right, top);
    }

    private static void drawFrame(int x, int y, int w, int h) {
        int step = sprites[62].getFrameWidth(4);
        int border = sprites[62].getFrameHeight(4);
        int minH = sprites[62].getFrameHeight(8) << 1;
        // Boxes shorter than twice the height of frame 8 grow to that height while keeping their
        // centre. With minH 20 and h 10, y moves up by 5.
        if (h < minH) {
            y -= minH - h >> 1;
            h = minH;
        }

        int innerW = w - (border << 1);
        int innerH = h - (border << 1);
        int innerX = x + border;
        int innerY = y + border;
        int innerRight = innerX + innerW;
        int innerBottom = innerY + innerH;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Edge tiles repeat every frame 4 width and can run past the box, so they are clipped to
        // it. Only the top-left corner is drawn inside that clip; the other three corners are
        // drawn after the caller's clip is restored.
        graphics.setClip(x, y, w, h);
        fillBackground(innerX, innerY, innerW, innerH);

        for (int px = innerX; px < innerRight; px += step) {
            sprites[62].paintFrame(4, px, innerY, 0);
            sprites[62].paintFrame(3, px, innerBottom, 0);
        }
        for (int py = innerY; py < innerBottom; py += step) {
            sprites[62].paintFrame(1, innerX, py, 0);
            sprites[62].paintFrame(2, innerRight, py, 0);
        }
        sprites[62].paintFrame(8, innerX, innerY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        sprites[62].paintFrame(7, innerRight, innerY, 0);
        sprites[62].paintFrame(6, innerX, innerBottom, 0);
        sprites[62].paintFrame(5, innerRight, innerBottom, 0);
    }

    private static void fillBackground(int x, int y, int w, int h) {
        // The caller's clip is saved and restored so the fill never changes the clip the caller
        // works with.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setClip(x, y, w, h);
        graphics.setColor(-2570064);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the first row index of a window of count visible rows that holds cursorSlot3 near
     * its middle. For count 5 with rows to spare, two visible rows are taken below the cursor,
     * then the backward walk counts the cursor and two rows above, so the window starts two
     * visible rows above it. Near the end of the list, more rows are taken above instead.
     */
    private static int findFirstVisibleIndex(int count) {
        int found = 0;
        for (int idx = cursorSlot3 + 1; found < count >> 1 && idx <= currentLayout.length - 3; idx++) {
            if ((currentLayout[idx] & 0x4000) == 0)
                found++;
        }
        int index = cursorSlot3;
        while (found < count && index >= 1) {
            if ((currentLayout[index] & 0x4000) == 0)
                found++;
            index--;
        }
        return index + 1;
    }

    private static int findFirstFree() {
        // Returns 0 when the key comparison fails; otherwise it returns the first row with neither
        // 0x4000 nor 0x2000 set, or -1 if there is none.
        if (checkSeedE != computeKey(stringTable[12]) - keyOffset) return 0;
        for (int idx = 1; idx <= currentLayout.length - 3; idx++) {
            if ((currentLayout[idx] & 0x6000) == 0)
                return idx;
        }
        return -1;
    }

    private static int findLastFree() {
        // Mirrors findFirstFree from the bottom: the last row in 1 to length-3 without 0x4000 or
        // 0x2000, or -1.
        for (int idx = currentLayout.length - 3; idx >= 1; idx--) {
            if ((currentLayout[idx] & 0x6000) == 0)
                return idx;
        }
        return -1;
    }

    /**
     * Rows are 29 pixels high, and the spare height inside the border is split into count + 1
     * equal gaps.
     */
    private static void drawItemList(int unused1, int y, int unused3, int height, int count, int layerBase, int[] counts) {
        int border = sprites[62].getFrameHeight(sprites[62].getAnimFrame(0, 0));
        int gap = (height - (border << 1) - count * 29) / (count + 1);
        int shown = 0;
        int rowY = y + border + 14 + gap;
        int maxCount = sprites[62].getAnimLength(3);
        int shift = inputDelay <= 0 ? 2 : 0;
        // When inputDelay is positive, hiddenMask bit 0 decides whether the cursor row gets its
        // highlight; otherwise bit 2 does.
        boolean unlocked = (hiddenMask >> (byte) shift & 1) == 0;

        int row = findFirstVisibleIndex(count);
        while (row <= currentLayout.length - 3 && shown < count) {
            if ((currentLayout[row] & 0x4000) != 0) {
                row++;
                continue;
            }

            boolean draw = true;
            // counts holds one reveal counter per row, at index row - 1. Until the counter reaches
            // the animation length, the row shows an animation frame instead of its content. When
            // it equals the length it is bumped once more and bit 0x8 forces one full repaint.
            if (counts != null && (currentLayout[row] & 0x9000) == 0) {
                int c = row - 1;
                int value;
                if ((value = counts[c]) < maxCount) {
                    sprites[62].drawAnimFrame(3, value, 21, rowY, 0);
                    counts[c]++;
                    draw = false;
                } else if (value == maxCount) {
                    counts[c]++;
                    dirtyFlags |= 8;
                }
            }

            // Outside a full repaint, only the cursor row and rows flagged 0x800 are redrawn. The
            // variant is chosen in order: highlighted cursor, 0x1000, 0x8000 (the plain frame 24
            // with no icon), then 0x800.
            if (draw && (row == cursorSlot3 || (currentLayout[row] & 0x800) != 0 || (dirtyFlags & 0x18) != 0)) {
                int frameId = 25;
                int variant = 1;
                if (row == cursorSlot3 && unlocked) {
                    frameId = 25;
                    variant = 0;
                } else if ((currentLayout[row] & 0x1000) != 0) {
                    frameId = 25;
                    variant = 2;
                } else if ((currentLayout[row] & 0x8000) != 0) {
                    frameId = 24;
                    variant = 0;
                } else if ((currentLayout[row] & 0x800) != 0) {
                    frameId = 25;
                    variant = 3;
                }

                drawLabelled(frameId, variant, 21, rowY);
                if (frameId != 24)
                    sprites[68].paintFrame(layerBase + row - 1, 21, rowY, 0);
            }

            if (row == cursorSlot3)
                sprites[62].paintFrame(28, 21, rowY, 0);

            shown++;
            row++;
            rowY = rowY + gap + 29;
        }

        // During a full repaint, the slots below the last visible row are filled with the plain
        // frame so no old rows show through.
        if ((dirtyFlags & 0x18) != 0) {
            while (shown < count) {
                sprites[62].paintFrame(24, 21, rowY, 0);
                rowY = rowY + gap + 29;
                shown++;
            }
        }

        int depthRow;
        // An arrow at the top or bottom edge shows only when a free row lies beyond the cursor in
        // that direction; barFlags bit 2 picks its frame.
        if ((depthRow = findFirstFree()) >= 0 && cursorSlot3 > depthRow)
            drawButton(0, barFlags >> 2 & 1, 21, y + border, 0, true);
        int lastRow;
        if ((lastRow = findLastFree()) >= 0 && cursorSlot3 < lastRow)
            drawButton(1, barFlags >> 2 & 1, 21, y + height - border, 2, true);
    }

    private static void drawLabelled(int frameId, int variant, int x, int y) {
        // The palette of sprite 62 is restored after use so the variant does not carry over into
        // later draws.
        sprites[62].paintFrame(26, x, y, 0);
        int saved = sprites[62].palette;
        sprites[62].setPalette(variant);
        sprites[62].paintFrame(frameId, x, y, 0);
        sprites[62].setPalette(saved);
    }

    /**
     * With centered set, the button is centred on x, above y or, when align bit 2 is set, below
     * it. Otherwise it is centred on y, left of x or, when align bit 1 is set, right of it. The
     * background box covers the button plus its 2-pixel gap.
     */
    private static void drawButton(int group, int index, int x, int y, int align, boolean centered) {
        int id = sprites[62].getAnimFrame(group, index);
        int w = sprites[62].getFrameWidth(id);
        int h = sprites[62].getFrameHeight(id);
        int left;
        int top;
        int boxW;
        int boxH;
        if (centered) {
            left = x - (w >> 1);
            top = (align & 2) != 0 ? y + 2 : y - h - 2;
            boxW = w;
            boxH = h + 2;
        } else {
            left = (align & 1) != 0 ? x + 2 : x - w - 2;
            top = y - (h >> 1);
            boxW = w + 2;
            boxH = h;
        }
        fillBackground(left, top, boxW, boxH);
        sprites[62].drawAnimFrame(group, index, (align & 1) != 0 ? left + w + 2 : left, (align & 2) != 0 ? top + h + 2 : top, 0);
    }

    private static void drawTitle(int value, int x, int y) {
        resetBuffer((byte[]) null);
        // The value -1 is shown as two dashes rather than a number.
        if (value == -1) {
            appendChar('-');
            appendChar('-');
        } else {
            appendInt(value);
        }
        sprites[4].setPalette(1);
        drawBuffer(4, panelImage, x + 12 - 2, y + 12 - 2, 40, -1, -1);
    }

    /**
     * The total is written first, so the label reads total/current; drawBonusRow and drawStatsBar
     * pass the owned amount as current, which shows the amount needed over the amount owned.
     */
    private static void drawNumberLabel(int current, int total, int x, int y) {
        resetBuffer((byte[]) null);
        appendInt(total);
        appendChar('/');
        appendInt(current);
        sprites[4].setPalette(1);
        drawBuffer(4, panelImage, x, y + 12 - 2, 33, -1, -1);
    }

    private static int getMenuHeight() {
        return sprites[4].lineHeight + Sprite.getLineSpacing() + 25;
    }

    /**
     * Frame 37 is the normal backing. Frame 38 replaces it only when unlockCheck is set and the
     * hiddenMask bit chosen by inputDelay is 1. The icon is frame 24+iconId of sprite 68, and
     * frame 35 is laid on top of both.
     */
    private static void drawBadge(int iconId, int x, int y, boolean framed, boolean unlockCheck, boolean hasIcon) {
        if (framed) {
            int frame = 37;
            if (unlockCheck) {
                int shift = inputDelay <= 0 ? 2 : 0;
                if (!((hiddenMask >> (byte) shift & 1) == 0)) frame = 38;
            }
            sprites[62].paintFrame(frame, x, y, 0);
        }
        if (hasIcon)
            sprites[68].paintFrame(24 + iconId, x, y, 0);
        if (framed)
            sprites[62].paintFrame(35, x, y, 0);
    }

    public static void drawIcon(int iconId, int x, int y, boolean framed) {
        drawBadge(iconId, x, y, framed, false, true);
    }

    private static void drawPanel(int iconId, int y, int value) {
        // The icon and its number share one point, shifted 12 pixels down and centred at x 88.
        y += 12;
        drawIcon(iconId, 88, y, true);
        drawTitle(value, 88, y);
    }

    /**
     * Recomputes the button flags in animFrames2[12] for the selected unit. Each row is cut back
     * to its low 11 bits first, so no flag survives from an earlier call. 0xA000 sets both 0x8000
     * (plain frame) and 0x2000 (left out of the free-row search).
     */
    private static void updateButtons() {
        BattleUnit unit;
        int unitType = (unit = getObjectAt(BattleUnit.selectedIndex)).attributes[1];
        int state = unit.attributes[0];
        short firstSlot = (BattleUnit.unitTypes[unitType])[12];
        short[] flags = animFrames2[12];
        boolean moving = BattleUnit.canMove(unit, false);
        boolean special = unitType == 14;

        for (int row = 1; row <= flags.length - 3; row++) {
            flags[row] &= 0x7FF;
            // Buttons 161 and 162 are set off when the unit can move or is in state 3, 6 or 7.
            // Otherwise state 5 shows 162 and every other state shows 161.
            if (flags[row] == 161 || flags[row] == 162) {
                if (BattleUnit.canMove(unit, false))
                    flags[row] |= 0xA000;
                else
                    switch (state) {
                        default:
                            if (state == 5)
                                flags[row] = 162;
                            else
                                flags[row] = 161;
                            break;
                        case 3:
                        case 6:
                        case 7:
                            flags[row] |= 0xA000;
                            break;
                    }
                continue;
            }
            // Buttons 159 and 163 are always set off for unit type 14. Otherwise a unit that can
            // move gets 163 and any other gets 159, which is marked 0x1000 from difficulty 3.
            if (flags[row] == 159 || flags[row] == 163) {
                if (special) {
                    flags[row] |= 0xA000;
                    continue;
                }
                if (moving) {
                    flags[row] = 163;
                } else {
                    flags[row] = 159;
                    if (difficulty >= 3)
                        flags[row] |= 0x1000;
                }
                if (state == 6 || state == 3 || state == 7)
                    flags[row] |= 0xA000;
                else if (!moving) {
                    // Without a valid first slot (100, -1 or -2) the button is set off. Otherwise
                    // each real target among columns 12 to 14, stopping at 100, needs
                    // attributes[6+slot] of at least 5 before 0x1000 is added.
                    if (firstSlot == 100 || firstSlot == -1 || firstSlot == -2) {
                        flags[row] |= 0xA000;
                    } else {
                        boolean allOk = true;
                        for (int slot = 0; slot < 3; slot++) {
                            short target;
                            if ((target = (BattleUnit.unitTypes[unitType])[12 + slot]) != -1 && target != -2) {
                                if (target == 100)
                                    break;
                                if (unit.attributes[6 + slot] < 5) {
                                    allOk = false;
                                    break;
                                }
                            }
                        }

                        if (allOk)
                            flags[row] |= 0x1000;
                    }
                }
                continue;
            }
            // Button 160 is set off for unit type 18 or state 6.
            if (flags[row] == 160) {
                if (unitType == 18)
                    flags[row] |= 0xA000;
                if (state == 6)
                    flags[row] |= 0xA000;
            }
        }
        dirtyFlags = -1;
    }

    private static void drawStatsBar(int index, int unused2, int unused3, int y, int unused5) {
        // actionBytes holds eight bytes per index: bytes 0 to 2 are resource ids, with 100 meaning
        // empty, and bytes 3 to 5 are the matching amounts.
        int base = index << 3;
        byte unit;
        byte count;
        int active = 0;
        for (int slot = 0; slot < 3; slot++) {
            if ((unit = actionBytes[base + slot]) != 100) {
                count = actionBytes[base + 3 + slot];
                int local2 = 0;
                if (count > 0)
                    active++;
            }
        }
        int step;
        // The step is 142/active capped at 31, and the first badge sits right of centre, with
        // later ones moving left. With two active badges the step is 31 and x starts at 88 + 31 -
        // 12 = 107, then 76.
        int x = 88 + ((step = 31 < 142 / active ? 31 : 142 / active) * active >> 1) - 12;
        for (int slot = 0; slot < 3; slot++) {
            if ((unit = actionBytes[base + slot]) != 100 &&
                    (count = actionBytes[base + 3 + slot]) > 0) {
                boolean cheap = false;
                if (resourceAmounts[unit] < count)
                    cheap = true;
                drawBadge(unit, x, y, true, cheap, true);
                drawNumberLabel(resourceAmounts[unit], count, x, y);
                x -= step;
            }
        }
    }

}
