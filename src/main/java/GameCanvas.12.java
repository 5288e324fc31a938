/*
 * Draws the game's status bars and message strip and provides static helpers that all work on
 * shared static arrays of units, sprites, text and map data. Bar drawing uses dirtyFlags bits to
 * redraw only the menu bar and skill slots that changed, then clears the skill bits. The message
 * strip scrolls text inside a clipped band, driven by wLayer, messageCount, missionTmp and
 * focElement. Sector methods index the flattened attr table by row times sectorCount. updateBorder
 * raises a sector's level and walks its node chain, marking grid cells through markRange and
 * markCell, which rewrite deltaY and AIstate and redraw each changed cell. Other helpers keep the
 * enemys registry, save a fixed 53-byte record, and set up and load sounds starting from index 0.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Byte arrays looked up by id; the drawing code treats entries as text, and entries 140 to 142
     * and 228 serve as templates for the message strip.
     */
    public static byte[][] spriteData;
    /**
     * Shared scratch text that resetBuffer and the append helpers fill and drawBuffer draws, so
     * every draw must reset it before appending.
     */
    private static byte[] textBuffer;
    private static StringBuffer chars;
    private static byte[] byteBuffer;
    private static int[] cellFlags2;
    private static int[] codeId;
    private static int[] battleIDArray;
    private static int[][] areaPoly;
    private static int[] indexTable;
    private static byte[][] byteTables;
    //状态刷新标记
    public static int dirtyFlags;
    /**
     * Entry 4 is the sprite switched by setMode and passed to drawBuffer for all numbers and text;
     * entry 62 supplies the bar and icon frames.
     */
    public static Sprite[] sprites;
    public static int gameState;
    public static byte[] flagBytes;
    private static int[] tmpArray;
    private static int selectedItem;
    private static int scrollPos;
    private static int scrollMax;
    private static Graphics bufferGraphics;
    private static BattleUnit charac;
    private static byte[] helpLoc;
    private static int[] valueTable;
    private static int[] limitTable;
    private static BattleUnit battleLeader;
    private static int[] stateTable;
    private static short[] shortTable;
    private static int loadStep;
    public static int remark;
    public static int currentMapIndex;
    private static int saveCount;
    private static BattleUnit challenger;
    public static boolean freshload;
    public static boolean gridOn;
    private static boolean needRedraw;
    private static int lastCommand;
    private static short[] shortBuffer;
    public static short[] colorArray;
    public static byte[] UFflag;
    private static int flag1;
    private static int gRound;
    /**
     * One byte per grid cell, compared with and replaced by values from the effX tables.
     */
    private static byte[] AIstate;
    public static int[] atkSit;
    /**
     * Cells per grid row, so one step up or down a row is a change of col in a cell index.
     */
    public static int col;
    /**
     * Number of grid cells; cell indices are checked against it.
     */
    private static int vY;
    /**
     * Packed per-cell value: the low three bits hold a level, where 0 means the cell is never
     * marked, and the bits from 3 upward hold an entry number in an effX table.
     */
    private static short[] deltaY;
    /**
     * Tables of lX entries, each lY bytes long, read at entry times lY plus a level.
     */
    private static byte[][] effX;
    private static int lY;
    private static int lX;
    private static int currentMap;
    private static boolean extendRsRGFlag;
    private static byte[] strBuffer;
    private static short checkSUM;
    private static BattleUnit threat;
    private static int[] imageNumber;
    private static int[] rockIDArray;
    private static int[] imageArray;
    /**
     * Frame counters for queued messages, raised each frame that a message is drawn.
     */
    private static int[] messageTimers;
    private static int messageCount;
    private static int wLayer;
    /**
     * Current scroll offset of the message strip; it moves towards focElement one pixel per frame.
     */
    private static int missionTmp;
    private static int focElement;
    private static int[] goalIndices;
    public static int entitiesCount;
    public static boolean isGround;
    private static int boostTmp;
    public static BattleUnit[] animBattleObj;
    public static BattleUnit[] animSpeciallArray;
    public static BattleUnit[] animBattleArray;
    public static int enemyNum;
    public static int rowLimit;
    public static int row;
    public static int moveDirNo;
    private static int moveCount;
    private static byte[] skillFlags;
    private static int[] bDir;
    private static int enemyMaxID;
    public static int rGame;
    /**
     * Registry of up to 57 units, filled in order by addBattleObj; rGame is the number held.
     */
    public static BattleUnit[] enemys;
    public static short[] resField;
    public static int[] activeArray;
    public static int activeCount;
    /**
     * Flattened sector table where byte 0 holds a state whose low three bits are a level, and
     * bytes from 1 onward hold focArray indices of the sector's nodes.
     */
    public static byte[][] attr;
    public static int sectorCount;
    private static int battleObjCount;
    public static BattleUnit[] focArray;
    /**
     * Flags for the 28 sounds; loadSound only reads a sound whose flag is set.
     */
    private static byte[] tempBytes;
    private static boolean canLeave;
    private static long regStartTime;
    private static boolean cBag;
    private static int disabled;
    private static short[] tmpLevel;
    private static byte stateByte;
    private static Graphics g;
    public static int actState;
    private static Display display;
    private static MIDlet midlet;
    private static int optionBits;
    private static Hashtable cache;
    private static int recordPosition;
    private static RecordStore recordStore;
    static String[] stringTable;
    static long keyOffset;
    /**
     * Each key is compared with computeKey of a stringTable entry minus keyOffset; on a mismatch
     * the guarded method returns early or skips its step.
     */
    private static int keyA = -1312988850;
    private static int keyCheckB = 1402502940;
    private static long keyCheckB2 = -270746416;
    private static long keyCheckC = 466737406;

    /**
     * Draws "value" or "value/limit" at x i3, y 215, only when slot i4 has its skillFlags entry
     * set and a bDir entry that is not positive; a negative i2 leaves out the slash and limit, so
     * (3, 5, x, 1) draws "3/5" and (3, -1, x, 1) draws "3".
     */
    private static void drawSkillTime(int i, int i2, int i3, int i4) {
        if (skillFlags[i4] == 0) {
            return;
        }
        if (bDir[i4] > 0) {
            return;
        }
        resetBuffer(null);
        appendInt(i);
        if (i2 >= 0) {
            appendChar('/');
            appendInt(i2);
        }
        sprites[4].setMode(1);
        drawBuffer(4, textBuffer, i3, 215, 33, -1, -1);
    }

    private static void drawBuffFade() {
        // The clip must be reset here because the message strip further down narrows it to the top
        // band.
        g.setClip(0, 0, 176, 220);
        // Bit 32 redraws the menu bar: a background fill plus a two-line border at its top and
        // bottom.
        if ((dirtyFlags & 32) != 0) {
            // 画(菜单栏)
            fillBackground(0, 2, 176, 16);
            g.setColor(16711400);
            drawLine(0, 0, 176, 0);
            drawLine(0, 19, 176, 19);
            g.setColor(4264195);
            drawLine(0, 1, 176, 1);
            drawLine(0, 18, 176, 18);
        }
        // Bits 64, 128, 256 and 512 (together 960) each stand for one skill slot; this block runs
        // only when the key check matches.
        if ((dirtyFlags & 960) != 0 && keyCheckB == computeKey(stringTable[8]) - keyOffset) {
            // 画(技能栏)
            if ((dirtyFlags & 960) == 960) {
                fillBackground(0, 189, 176, 29);
                g.setColor(16711400);
                drawLine(0, 187, 176, 187);
                drawLine(0, 219, 176, 219);
                g.setColor(4264195);
                drawLine(0, 188, 176, 188);
                drawLine(0, 218, 176, 218);
            }
            int iconSize = sprites[62].getSize(49);
            // The row height is the larger of the icon size and 20, so an icon size of 24 gives 24
            // and one of 12 gives 20.
            int rowH = 20 <= iconSize ? iconSize : 20;
            if ((dirtyFlags & 64) != 0) {
                drawButton(26, 14, 203, rowH, true, 0);
                if (skillFlags[0] != 0 && bDir[0] <= 0) {
                    resetBuffer(null);
                    appendInt(resField[2]);
                    sprites[4].setMode(1);
                    drawBuffer(4, textBuffer, 14, 215, 33, -1, -1);
                }
            }
            // Slots sit 29 plus rowH apart starting at x 14; with rowH 20 the slots fall at x 14,
            // 63, 112 and 161.
            int y = 14 + (29 + rowH);
            if ((dirtyFlags & 128) != 0) {
                drawButton(44, y, 203, rowH, true, 1);
                drawSkillTime(row, rowLimit, y, 1);
            }
            int B = y + (29 + rowH);
            if ((dirtyFlags & 256) != 0) {
                drawButton(45, B, 203, rowH, true, 2);
                drawSkillTime(moveCount, moveDirNo, B, 2);
            }
            int w = B + (29 + rowH);
            if ((dirtyFlags & 512) != 0) {
                drawButton(15, w, 203, rowH, false, 3);
                int liveTotal = 0;
                // The last slot shows the sum of liveList over the 23 unit types whose liveUnits
                // check passes.
                for (int type = 0; type < 23; type++) {
                    if (BattleUnit.liveUnits(type, false)) {
                        liveTotal += BattleUnit.liveList[type];
                    }
                }
                drawSkillTime(liveTotal, -1, w, 3);
            }
            // Masking with -961 clears exactly the four slot bits and keeps all others, such as
            // the menu bit 32.
            dirtyFlags &= -961;
        }
        // The side frames 46 and 48 are aligned by their sprite offsets to x 1 and x 175; frame 48
        // is hidden when isOwner holds and option bit 2 is set.
        if (actState != 9 && remark == 0) {
            int leftX = 1 - sprites[62].getOffset(46);
            int rightX = 175 - (sprites[62].getOffset(48) + sprites[62].getSize(48));
            sprites[62].drawAt(46, leftX, 187, 0);
            boolean canShow2 = true;
            if (isOwner() && (optionBits >> 2 & 1) != 0) {
                canShow2 = false;
            }
            if (canShow2) {
                sprites[62].drawAt(48, rightX, 187, 0);
            }
        }
        // With enemyMaxID reset to 176, the width passed to loadLayerBytes below works out to 163.
        enemyMaxID = 176;
        // Goal and counter icons stack down the right edge at x 159 from y 52, one 40-pixel step
        // per item shown.
        int height = 52;
        for (int k = 0; k < entitiesCount; k++) {
            BattleUnit unit;
            // An unmarked type 9 goal shows its resource count over its target (state[4] is the
            // resource index, state[5] the target) and is only shown while the count has not
            // passed the target.
            if (!isMarked(k) && (unit = animBattleArray[goalIndices[k]]).type == 9) {
                int remaining = unit.state[5] - resField[unit.state[4]];
                if (remaining >= 0) {
                    drawIcon(unit.state[4], 159, height, true);
                    resetBuffer(null);
                    appendInt(resField[unit.state[4]]);
                    appendChar('/');
                    appendInt(unit.state[5]);
                    sprites[4].setMode(1);
                    drawBuffer(4, textBuffer, 159, height + 12 + 2, 33, -1, -1);
                    height += 40;
                }
            }
        }
        // Enabled type 26 units among the first enemyNum show getRangeBonus minus the gold total.
        for (int k = 0; k < enemyNum; k++) {
            BattleUnit unit;
            if ((unit = animBattleArray[k]).isEnabled() && unit.type == 26) {
                sprites[62].drawAt(37, 159, height, 0);
                sprites[68].drawAt(46, 159, height, 0);
                sprites[62].drawAt(36, 159, height, 0);
                resetBuffer(null);
                appendInt(unit.getRangeBonus() - BattleUnit.gold);
                sprites[4].setMode(1);
                drawBuffer(4, textBuffer, 159, height + 12 + 2, 33, -1, -1);
                height += 40;
            }
        }
        BattleUnit unit;
        // disabled holds the animBattleObj index whose timer is shown at the top right; it returns
        // to -1 once the unit is expired or disabled, or its timer reaches zero.
        if (disabled >= 0 && (unit = animBattleObj[disabled]) != null) {
            if (!unit.isExpired() && unit.isEnabled()) {
                if (unit.state[4] > 0) {
                    resetBuffer(null);
                    // The timer counts eight ticks per second, so 40 ticks are passed on as 5000.
                    appendTime((unit.state[4] * 1000) / 8, false);
                    sprites[3].setMode(0);
                    drawBuffer(3, textBuffer, 175, 21, 24, -1, -1);
                } else {
                    disabled = -1;
                }
            } else {
                disabled = -1;
            }
        }
        // The strip is clipped to y 2 to 18 and draws the current entry wLayer and the one before
        // it, starting at x 7 plus the scroll offset.
        if (messageCount != 0) {
            g.setClip(0, 2, 176, 16);
            sprites[4].setMode(1);
            int x6 = 7 + missionTmp;
            int index2 = messageCount - 1;
            int lowest = wLayer - 1;
            for (int idx = wLayer; idx >= lowest; idx--) {
                // Type 1 entries are skipped; types 2, 4 and 5 insert the message text into
                // templates 140 to 142, types 4, 5 and 3 also replace '^' with a number from
                // imageArray, type 8 puts template 228 and a space before the text, and other
                // types draw the text as it is.
                if (rockIDArray[idx] != 1) {
                    byte[] img = textBuffer;
                    if (rockIDArray[idx] == 2) {
                        resetBuffer(null);
                        appendReplaced(spriteData[140], spriteData[imageNumber[idx]], '^');
                    } else if (rockIDArray[idx] == 4) {
                        resetBuffer(null);
                        appendReplaced(spriteData[141], spriteData[imageNumber[idx]], '#');
                        replacePlaceholder('^', imageArray[idx]);
                    } else if (rockIDArray[idx] == 5) {
                        resetBuffer(null);
                        appendReplaced(spriteData[142], spriteData[imageNumber[idx]], '#');
                        replacePlaceholder('^', imageArray[idx]);
                    } else if (rockIDArray[idx] == 3) {
                        resetBuffer(spriteData[imageNumber[idx]]);
                        replacePlaceholder('^', imageArray[idx]);
                    } else if (rockIDArray[idx] == 8) {
                        resetBuffer(spriteData[228]);
                        appendChar(' ');
                        appendBytes(spriteData[imageNumber[idx]]);
                    } else {
                        img = spriteData[imageNumber[idx]];
                    }
                    loadLayerBytes(4, img, 20, 163 - (176 - enemyMaxID));
                    // Sprite.width after loadLayerBytes is the laid-out text width, used here for
                    // spacing with an 8-pixel gap.
                    int boxW2 = Sprite.width;
                    // Once the oldest shown message has been drawn for more than 48 frames and no
                    // scroll is under way, the scroll target becomes minus its width plus the gap.
                    if (messageTimers[index2] > 48 && missionTmp == 0 && focElement == 0) {
                        focElement = -(boxW2 + 8);
                    }
                    drawLayer(4, 3, x6);
                    x6 += boxW2 + 8;
                    messageTimers[index2]++;
                    if (--index2 < 0) {
                        break;
                    }
                }
            }
            if (missionTmp > focElement) {
                missionTmp--;
            } else {
                missionTmp = focElement;
            }
            // When the scroll reaches its target, one message is dropped, wLayer moves past any
            // type 1 entries and then one more, and the scroll state is reset to zero.
            if (focElement != 0 && missionTmp == focElement) {
                messageCount--;
                while (rockIDArray[wLayer] == 1) {
                    wLayer--;
                }
                wLayer--;
                missionTmp = 0;
                focElement = 0;
            }
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Appends the unit and records its slot; once 57 units are held further units are ignored
     * without notice.
     */
    private static void addBattleObj(BattleUnit battleUnit) {
        if (rGame == 57) {
            return;
        }
        enemys[rGame] = battleUnit;
        battleUnit.slot = rGame;
        rGame++;
    }

    /**
     * Returns the first registry index whose unit has type i, state[0] zero and state[1] equal to
     * i2, where i2 of -1 matches any value; -1 if none match.
     */
    public static int findEntity(int i, int i2) {
        for (int i3 = 0; i3 < rGame; i3++) {
            if (enemys[i3].type == i && enemys[i3].state[0] == 0 && (i2 == -1 || enemys[i3].state[1] == i2)) {
                return i3;
            }
        }
        return -1;
    }

    /**
     * 保存游戏
     */
    private static void saveState() {
        // Layout: byte 0 is the constant 11, 1 canLeave, 2 gRound, 3 flag1, 8 the map, 9 the map
        // index, 10 extendRsRGFlag, 11 to 22 strBuffer, an int at 23, and thirteen shorts from 27
        // ending at byte 52; byte values are cut to their low eight bits.
        byte[] saveG = new byte[53];
        writeByte(saveG, 0, (byte) 11);
        writeByte(saveG, 2, (byte) gRound);
        writeByte(saveG, 1, (byte) (canLeave ? 1 : 0));
        writeInt(saveG, 23, boostTmp);
        writeByte(saveG, 8, (byte) currentMap);
        writeByte(saveG, 9, (byte) currentMapIndex);
        for (int i = 0; i < 12; i++) {
            writeByte(saveG, 11 + i, strBuffer[i]);
        }
        writeByte(saveG, 10, (byte) (extendRsRGFlag ? 1 : 0));
        if (tmpLevel != null) {
            for (int i2 = 0; i2 < 13; i2++) {
                writeShort(saveG, 27 + (i2 << 1), tmpLevel[i2]);
            }
        }
        writeByte(saveG, 3, (byte) flag1);
        String name = "Settlers";
        try {
            try {
                openRecordStore(name);
                // Record 1 is overwritten when it exists, otherwise it is added, so the store
                // keeps a single save record.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, saveG, 0, saveG.length);
                } else {
                    recordStore.addRecord(saveG, 0, saveG.length);
                }
            } catch (RecordStoreException e) {
            }
            // Record store errors are ignored and the store is still closed; any other exception
            // also ends the save without a report.
            closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * 检查资源是否满足要求
     */
    private static boolean checkUnlock(int num) {
        // Returns true only when, for both cost slots 0 and 1, the required stat is not above the
        // resField count at that slot's sprite index; a key mismatch gives false.
        if (keyCheckC != computeKey(stringTable[19]) - keyOffset) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            int num2 = BattleUnit.getStat(num, i);
            if (num2 > resField[BattleUnit.getSpriteIndex(num, i)]) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each active unit in state 2 whose state[4] is not -1 and whose position (state[5],
     * state[6]) passes withinRange with 160 and 80, the unit is set to state 0, command 13 is sent
     * both through dispatchCommand and to the unit, bit 1 of its UFflag entry is set and the kill
     * count is raised.
     */
    public static void handleTap(int i, int i2, int i3, int i4) {
        for (int i5 = 0; i5 < activeCount; i5++) {
            int i6 = activeArray[i5];
            BattleUnit battleUnit = animBattleObj[i6];
            if (battleUnit.state[4] != -1 && battleUnit.state[0] == 2 && withinRange(i, i2, battleUnit.state[5], battleUnit.state[6], 160, 80)) {
                battleUnit.state[0] = 0;
                dispatchCommand(colorArray[battleUnit.state[4]], 13, -1, -1);
                battleUnit.handleCommand(13, -1, -1);
                UFflag[battleUnit.state[4]] = (byte) (UFflag[battleUnit.state[4]] | 1);
                incrementKills();
            }
        }
    }

    /**
     * Maps the active index through activeArray and sets that unit's state[0] to 0, only when the
     * key check matches.
     */
    public static final void setActive(int i) {
        if (keyA != computeKey(stringTable[2]) - keyOffset) {
            return;
        }
        int i2 = activeArray[i];
        animBattleObj[i2].state[0] = 0;
    }

    /**
     * True when the unit at active index i is in state 1.
     */
    public static boolean isMoving(int i) {
        int i2 = activeArray[i];
        if (animBattleObj[i2].state[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * True when the unit at active index i is in state 3.
     */
    public static boolean isIdle(int i) {
        int i2 = activeArray[i];
        if (animBattleObj[i2].state[0] == 3) {
            return true;
        }
        return false;
    }

    private static void drawCursorText(int i, int i2) {
        sprites[69].drawAt(19, i, i2 - 10, 0);
    }

    /**
     * Scales state[3] of active units whose state[1] is 1, 5, 6 or 7 by (100 + i) percent,
     * rounding down: a value of 50 with i 20 becomes 60.
     */
    private static void scaleUnitStats(int i) {
        for (int k = 0; k < activeCount; k++) {
            int i2 = activeArray[k];
            BattleUnit battleUnit = animBattleObj[i2];
            int i3 = battleUnit.state[1];
            if (i3 == 1 || i3 == 5 || i3 == 6 || i3 == 7) {
                battleUnit.state[3] = (battleUnit.state[3] * (i + 100)) / 100;
            }
        }
    }

    /**
     * Row-major lookup: sector (i, i2) is entry i times sectorCount plus i2.
     */
    public static final byte[] getSector(int i, int i2) {
        return attr[(i * sectorCount) + i2];
    }

    /**
     * Searches from byte 1, skipping the state byte, and returns the first position holding i3, or
     * -1.
     */
    public static final int findFlagIndex(int i, int i2, int i3) {
        byte[] sector = getSector(i, i2);
        for (int k = 1; k < sector.length; k++) {
            if (sector[k] == i3) {
                return k;
            }
        }
        return -1;
    }

    public static final int getSectorFlag(int i, int i2) {
        return attr[(i * sectorCount) + i2][1];
    }

    static int getSectorState(int i, int i2) {
        return attr[(i * sectorCount) + i2][0];
    }

    static void setSectorState(int i, int i2, int i3) {
        attr[(i * sectorCount) + i2][0] = (byte) i3;
    }

    /**
     * Code 0 never matches and always gives -1.
     */
    private static int findNodeIndex(int i) {
        if (i == 0) {
            return -1;
        }
        for (int k = 0; k < battleObjCount; k++) {
            if (focArray[k].code == i) {
                return k;
            }
        }
        return -1;
    }

    /**
     * For each cell with a nonzero deltaY, finds the first entry in table i whose first byte
     * equals the cell's AIstate, replaces AIstate from that entry at offset deltaY, and stores the
     * entry number in deltaY's bits from 3 upward.
     */
    private static void clearRouteCells(int i) {
        for (int cell = 0; cell < vY; cell++) {
            if (deltaY[cell] != 0) {
                for (int entry = 0; entry < lX; entry++) {
                    int base = entry * lY;
                    if (effX[i][base] == AIstate[cell]) {
                        AIstate[cell] = effX[i][base + deltaY[cell]];
                        deltaY[cell] |= (entry << 3) & 65528;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Looks at the row neighbour (col times dirY) and the column neighbour (dirX) of cell i in
     * direction i2; a neighbour counts as blocked when it is off the grid or its level is above 1.
     * With both blocked, directions 3 and 7 give 0 and 1 and 5 give 1; otherwise 3 gives 3, 7
     * gives 4, 1 gives 2 and 5 gives 5. Other directions and an out-of-range cell give -1.
     */
    private static int checkNeighbour(int i, int i2) {
        if (i < 0 || i >= vY) {
            return -1;
        }
        int vertical = i + (col * BattleUnit.dirY[i2]);
        int i3 = i + BattleUnit.dirX[i2];
        boolean z = false;
        boolean z2 = false;
        if (vertical < 0 || vertical >= vY || (deltaY[vertical] & 7) > 1) {
            z = true;
        }
        if (i3 < 0 || i3 >= vY || (deltaY[i3] & 7) > 1) {
            z2 = true;
        }
        if (z && z2) {
            if (i2 == 3 || i2 == 7) {
                return 0;
            }
            if (i2 == 1 || i2 == 5) {
                return 1;
            }
        } else {
            if (i2 == 3) {
                return 3;
            }
            if (i2 == 7) {
                return 4;
            }
            if (i2 == 1) {
                return 2;
            }
            if (i2 == 5) {
                return 5;
            }
        }
        return -1;
    }

    // 坐标为 8 位定点数，格子宽 32、高 16
    private static int cellIndexOf(BattleUnit battleUnit) {
        // The result is the top-left cell of the four around the nearest cell corner: with col 10,
        // a point at (40, 20) pixels gives cellX 1 and cellY 1, and both offsets fall below half a
        // cell, so 11 becomes 10 and then 0.
        int cellX = battleUnit.x / 32 >> 8;
        int cellY = battleUnit.y / 16 >> 8;
        int i = cellX + cellY * col;
        if ((battleUnit.x >> 8) - (cellX << 5) < 16) {
            i--;
        }
        if ((battleUnit.y >> 8) - (cellY << 4) < 8) {
            i -= col;
        }
        return i;
    }

    /**
     * Walks a diagonal up one row and one step sideways each turn, marking the cell, the cell
     * above it and the side cell; it stops once the index is not above to, and marks to only when
     * hit exactly. With col 10, from 25 to 3 and step -1 it visits 25, 14 and then marks 3.
     */
    private static void markRange(int from, int to, int step, int mark) {
        int entry = from;
        while (entry > to) {
            markCell(entry, mark, -1);
            markCell(entry - col, mark, -1);
            markCell(entry + step, mark, -1);
            entry = entry - col + step;
        }
        if (entry == to) {
            markCell(entry, mark, -1);
        }
    }

    /**
     * Returns true when the cell is left unchanged: off the grid, level 0, or already at level i2
     * or higher with AIstate matching the table. Otherwise it sets the level to i2, reloads
     * AIstate from the map's table, and redraws the cell. A key mismatch gives false without a
     * change.
     */
    private static boolean markCell(int i, int i2, int i3) {
        if (keyCheckB2 != computeKey(stringTable[11]) - keyOffset) {
            return false;
        }
        if (i < 0 || i > vY) {
            return true;
        }
        int level = deltaY[i] & 7;
        int i4 = (deltaY[i] & 65528) >> 3;
        if (level == 0) {
            return true;
        }
        // The table is chosen by the current map's battleIDArray value minus 61.
        int table = battleIDArray[currentMapIndex] - 61;
        if (level >= i2 && effX[table][(i4 * lY) + level] == AIstate[i]) {
            return true;
        }
        deltaY[i] &= 65528;
        deltaY[i] |= i2 & 7;
        if (i3 != -1) {
            // Moves i3 into the same block of six as the stored entry: a stored entry of 8 and an
            // i3 of 2 give entry 8.
            while (i4 >= 6) {
                i4 -= 6;
                i3 += 6;
            }
            AIstate[i] = effX[table][(i3 * lY) + i2];
        } else {
            AIstate[i] = effX[table][(i4 * lY) + i2];
        }
        drawArea(i % col, i / col, 1, 1);
        return false;
    }

    /**
     * The level is capped at 3 and written to both (i, i2) and (i2, i) as a whole byte, so any
     * bits above the low three are cleared. First, each consecutive pair of nodes gets a diagonal
     * marked for directions 1, 3, 5 and 7, and other directions are skipped. Then the four cells
     * around each node are marked, with corner shapes taken from checkNeighbour.
     */
    public static void updateBorder(int i, int i2) {
        int level = getSectorState(i, i2) & 7;
        if (level == 3) {
            return;
        }
        byte[] sector = getSector(i, i2);
        level++;
        setSectorState(i, i2, level);
        setSectorState(i2, i, level);
        for (int k = 1; k < sector.length - 1; k++) {
            byte b = sector[k];
            byte b2 = sector[k + 1];
            BattleUnit fromUnit = focArray[b];
            BattleUnit toUnit = focArray[b2];
            int fromCell = cellIndexOf(fromUnit);
            int toCell = cellIndexOf(toUnit);
            int dir = BattleUnit.getDirection(fromUnit.x, fromUnit.y, toUnit.x, toUnit.y);
            if (dir == 5) {
                markRange(toCell + 1, fromCell + col, 1, level);
            } else if (dir == 7) {
                markRange(toCell, fromCell + col + 1, -1, level);
            } else if (dir == 3) {
                markRange(fromCell, toCell + col + 1, -1, level);
            } else if (dir == 1) {
                markRange(fromCell + 1, toCell + col, 1, level);
            }
        }
        for (int k = 1; k < sector.length; k++) {
            byte bVar = sector[k];
            int cell = cellIndexOf(focArray[bVar]);
            markCell(cell, level, checkNeighbour(cell, 3));
            markCell(cell + 1, level, checkNeighbour(cell + 1, 1));
            markCell(cell + col, level, checkNeighbour(cell + col, 5));
            markCell(cell + col + 1, level, checkNeighbour(cell + col + 1, 7));
        }
    }

    /**
     * Records are stored back to back, each starting with a short length and then a short id;
     * returns the offset of the first of i3 records with id i, or the offset just past them. With
     * lengths 10 and 6, the id of the second gives 10.
     */
    static int findRecordOffset(int i, byte[] us, int i3) {
        int offset = 0;
        for (int k = 0; k < i3; k++) {
            short length = readShortAt(us, offset);
            if (i == readShortAt(us, offset + 2)) {
                return offset;
            }
            offset += length;
        }
        return offset;
    }

    /**
     * Text ids with any bit from 11 to 15 set, or equal to 1, are not drawn; the left label is at
     * x 2 and the right one at x 173, both at y 217.
     */
    private static void drawIcons(int right, int i2, int i3) {
        sprites[4].setMode(1);
        if ((i2 & 63488) == 0 && i2 != 1) {
            drawBuffer(4, spriteData[i2], 2, 217, 36, -1, -1);
        }
        if ((right & 63488) == 0 && right != 1) {
            drawBuffer(4, spriteData[right], 173, 217, 40, -1, -1);
        }
    }

    private static void clearFlags() {
        for (int k = 0; k < 28; k++) {
            tempBytes[k] = 0;
        }
    }

    private static void setFlag(int i) {
        // Negative indices are ignored; other indices must be below 28.
        if (i < 0) {
            return;
        }
        tempBytes[i] = 1;
    }

    /**
     * A call with 0 must come first, since it creates two playback channels and 28 sound slots. A
     * flagged sound is read from resource "/8" into the first free slot, its id is mapped to that
     * slot, and its format and its duration from cellFlags2 are stored. Any exception, including
     * one from running past the last slot, leaves the sound unloaded. A call with 27 closes the
     * stream; every other call lowers lastCommand by one.
     */
    private static void loadSound(int i) {
        if (i == 0) {
            SoundPlayer.players = new Player[2];
            SoundPlayer.channelSound = new int[2];
            SoundPlayer.channelRepeat = new int[2];
            SoundPlayer.channelState = new int[2];
            SoundPlayer.channelVolume = new int[2];
            SoundPlayer.channelLoopCount = new int[2];
            SoundPlayer.commandQueue = new int[60];
            SoundPlayer.queueHead = new int[2];
            SoundPlayer.queueCount = new int[2];
            for (int k = 0; k < 2; k++) {
                SoundPlayer.queueHead[k] = 0;
                SoundPlayer.queueCount[k] = 0;
            }
            SoundPlayer.soundCount = 28;
            SoundPlayer.indexMap = new Hashtable(SoundPlayer.soundCount);
            SoundPlayer.soundData = new byte[SoundPlayer.soundCount][];
            SoundPlayer.soundFormats = new int[SoundPlayer.soundCount];
            SoundPlayer.soundDurations = new int[SoundPlayer.soundCount];
            SoundPlayer.startTimes = new long[2];
            SoundPlayer.volume = 100;
            SoundPlayer.enabled = true;
            regStartTime = -1L;
            cBag = false;
        }
        if (tempBytes[i] != 0) {
            try {
                int i6 = i;
                String str = "/8";
                if (SoundPlayer.enabled && i6 >= 0) {
                    loadResource(str);
                    byte[] bArrReadBytes = readBytes(i6);
                    int iRecordPosition = recordPosition;
                    if (SoundPlayer.enabled) {
                        int slot = 0;
                        while (SoundPlayer.soundData[slot] != null) {
                            slot++;
                        }
                        SoundPlayer.soundData[slot] = bArrReadBytes;
                        SoundPlayer.soundFormats[slot] = iRecordPosition;
                        SoundPlayer.indexMap.put(new Integer(i6), new Integer(slot));
                    }
                }
                int duration = cellFlags2[i];
                if (SoundPlayer.enabled && i >= 0) {
                    int index = SoundPlayer.lookupIndex(i);
                    if (index >= 0) {
                        SoundPlayer.soundDurations[index] = duration;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (i == 27) {
            closeStream();
        } else {
            lastCommand--;
        }
    }
}
