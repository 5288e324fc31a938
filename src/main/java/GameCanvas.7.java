/*
 * Builds a level's starting state from two byte tables, in a fixed order. First it resets every
 * counter and pool. It then parses scriptData records into units, static sprites, regions and draw
 * entries, and pads the neutral pool. Next it resolves the ids stored in object attributes into
 * table indices, and buckets the static sprites into a 64-pixel grid. After that it indexes the
 * scripts held in levelMapData and computes waypoint routes with Dijkstra's algorithm. Last, it
 * resets the quest, build and UI state. Each stage reads tables the one before it filled, so the
 * stages cannot be reordered.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state lives in static fields, so whatever initGame writes is seen at once by every other
 * static method here and by the shared tables it sets in BattleUnit.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static StringBuffer textBuffer;
    private static byte[] buffer;
    private static byte[] labelBytes;
    private static int[] levelIds;
    private static int[] cellY;
    private static int[] frameIds;
    private static byte[][] tileRows;
    private static int[] cellSizes2;
    public static int dirtyFlags;
    public static Sprite[] sprites;
    private static boolean paused;
    public static int[] pixelDelta;
    public static int cursorX5;
    public static int cameraX;
    public static int cameraY;
    public static boolean isPaused;
    public static int[] animFrames;
    public static int[] animTimes;
    public static int[] animDelays;
    public static int[] animStates;
    public static byte[] objectFlags;
    public static int lastInput;
    public static int lastKey2;
    private static boolean needsRedraw;
    private static int[] cosTable;
    private static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    /**
     * Set to player at the end of initGame, after command 1 has reinitialized and placed it.
     */
    private static BattleUnit savedPlayer;
    private static byte[] levelMapData;
    private static int subState;
    /**
     * One 16-bit value per script group, read from each group's three-byte header in levelMapData.
     */
    private static short[] depthKeys;
    /**
     * Number of scripts in each group; the sum of all entries is entityCount.
     */
    private static byte[] mapBytes;
    private static int entityCount;
    /**
     * Start offset of each script inside nameBuffer. It has one extra last entry, the offset just
     * past the final script, so script k spans entityCodes[k] up to entityCodes[k+1].
     */
    private static short[] entityCodes;
    /**
     * Same array object as levelMapData after parsing, including the type-101 operands that
     * initGame rewrites in place.
     */
    private static byte[] nameBuffer;
    private static short[] scriptOffsets;
    /**
     * First header byte of each script; the value 2 means the header carries two extra bytes.
     */
    private static byte[] animData;
    /**
     * Second header byte of each script.
     */
    private static byte[] scriptKinds;
    private static short[] scriptTargets;
    private static int[] animFrames3;
    private static int[] animTimers;
    private static BattleUnit[] items;
    private static int cursorCol;
    private static int[] eventQueue;
    private static int cursorX;
    private static int activeCount;
    private static int[] activeIndices;
    private static short[] buildingStates;
    private static int stepCounter;
    private static int itemIndex;
    public static int gameState;
    public static int levelIndex;
    public static BattleUnit player;
    public static boolean gameOver;
    private static boolean dirty;
    private static int[] flagValues;
    /**
     * Number of filled slots in the 250-entry parallel spawn arrays below; commands 3 and 4 stop
     * adding once it reaches 250.
     */
    private static int spriteCount;
    /**
     * Number of filled entries in availableLevels, at most 20.
     */
    private static int groupCount;
    /**
     * Per slot, an index into sprites for a static sprite, or -1 when the slot is a command-4 unit
     * held in availableLevels.
     */
    private static byte[] spawnTypes;
    /**
     * Frame passed to computeBounds for a sprite slot, or the availableLevels index for a unit
     * slot.
     */
    private static byte[] spawnIndex;
    private static byte[] spawnFlags;
    /**
     * Pixel x of the slot; type-18 objects copy it into their own x as 8.8 fixed point (shifted
     * left 8).
     */
    private static short[] cellCodes;
    /**
     * Pixel y of the slot, used the same way as cellCodes and also as a sort key for each grid
     * cell's run.
     */
    private static short[] cellFlags;
    /**
     * Record id (v1) of each slot; type-18 objects find their slot by matching this value.
     */
    public static short[] colorTable;
    /**
     * Bit 0 is set when a type-18 object without flag 0x800000 refers to the slot.
     */
    public static byte[] buildingFlags;
    private static byte[] spawnDone;
    /**
     * Command-4 units that take part in the sprite grid instead of going onto a layer.
     */
    private static BattleUnit[] availableLevels;
    /**
     * Grid columns of 64 pixels. The map is mapWidth tiles of 32 pixels, and the count is rounded
     * up.
     */
    private static int gridCols;
    /**
     * Grid rows of 64 pixels. The map is mapHeight tiles of 16 pixels, and the count is rounded
     * up.
     */
    private static int gridHeight;
    /**
     * Sprite slots of every grid cell, stored cell after cell in row-major order; each cell's run
     * is sorted.
     */
    private static short[] attackTable;
    /**
     * Start of each cell's run in attackTable. A final extra entry holds the total, so cell c
     * spans cellSpriteStart[c] up to cellSpriteStart[c+1].
     */
    private static short[] cellSpriteStart;
    private static int[] layerCounts;
    private static short[][] boardPieces;
    private static int cursorX4;
    private static int cursorY2;
    public static int[] hpTable;
    /**
     * Level command records; initGame reads them once and then drops the reference, so new data
     * must be assigned before the next call.
     */
    private static byte[] scriptData;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] routeTables;
    private static boolean autoRepeat;
    private static short focusId;
    private static int[] rowOffsets;
    private static int[] cellSizes;
    private static int[] hintX;
    private static int[] hintY;
    private static int[] hintState;
    private static int[] histValue;
    private static int hintCount;
    private static int[] eventIds;
    private static int historyLength;
    private static int historyTicks;
    private static int historyResetFlag;
    private static int menuAnchor;
    private static int[] bossIds;
    private static int[] bossHp;
    public static int[] cellMasks;
    public static int entityCount2;
    private static int dialogStep;
    private static int dialogIndex2;
    private static int dialogTimer;
    private static int dialogLimit;
    private static int[] dialogIds;
    public static int[] ammo;
    private static int[] dialogFlags;
    private static boolean hasItems;
    public static boolean isMuted;
    /**
     * Per unit type, 2 or -1, as set by the rule near the end of initGame.
     */
    private static int[] questStates;
    private static boolean hasWarning;
    private static boolean inTransition;
    private static boolean inBattle;
    public static int[] statValues;
    private static int[] buildQueue;
    private static boolean buildPending;
    public static BattleUnit[] objects;
    public static BattleUnit[] battleUnits;
    public static int battleUnitCount;
    public static int battleTurn;
    public static int battleRound;
    public static int battleEvent;
    private static int battleTimer;
    private static byte[] cooldownBytes;
    private static int[] cooldownTimers;
    public static int enemyCount;
    public static BattleUnit[] enemies;
    public static int bombCount;
    private static int partyLimit;
    public static byte[] resourceDirty;
    public static byte[] cellLevels;
    public static int[] activeObjects;
    public static int activeObjectCount;
    /**
     * Route table for every ordered pair of waypoints, indexed a*n+b with n = dialogState. Byte 0
     * is set to 1 and the remaining bytes are the intermediate waypoint indices.
     */
    public static byte[][] pathRoutes;
    /**
     * Count of bullets entries whose type is not 7. Indices below it are route endpoints; edges
     * are read from entries at or above it.
     */
    public static int dialogState;
    /**
     * Number of filled entries in bullets; commands 2, 5, 6, 7 and 19 each append one.
     */
    private static int dialogIndex;
    public static BattleUnit[] bullets;
    public static byte[] mapFlags;
    public static int mapLoadState;
    public static int nextState;
    private static int lastCommand;
    private static int difficulty;
    static String[] stringTable;
    static long keyOffset;
    /**
     * Compared with computeKey(stringTable[17]) - keyOffset before the waypoint routes are
     * computed.
     */
    private static long checksumKey = -624049017;
    
    /**
     * Expects statValues (at least 39), cellSizes2 (at least 4), objects (200 slots), bullets,
     * battleUnits (64), resourceDirty (at least 10), sprites, player, mapWidth, mapHeight,
     * scriptData and levelMapData to be set before it is called.
     */
    private static void initGame() {
        inBattle = (inTransition = false);
        dirty = true;
        lastCommand = -1;
        // Only the first 39 stats are cleared; command 23 and the unlock count below write into
        // them again.
        for (int i = 0; i < 39; ++i) {
            statValues[i] = 0;
        }
        enemies = new BattleUnit[57];
        enemyCount = 0;
        battleTurn = (battleRound = (battleEvent = (battleTimer = 0)));
        cooldownBytes = new byte[4];
        cooldownTimers = new int[4];
        for (int i = 0; i < 4; ++i) {
            // A slot is marked 1 when its threshold is below the current level, for example
            // cellSizes2[i] = 3 and levelIndex = 5 gives 1. A threshold equal to the level gives
            // 0.
            if (cellSizes2[i] < levelIndex) {
                cooldownBytes[i] = 1;
            }
            else {
                cooldownBytes[i] = 0;
            }
        }
        pixelDelta = new int[12];
        cursorX5 = 0;
        animFrames = new int[576];
        animTimes = new int[576];
        animDelays = new int[576];
        animStates = new int[576];
        objectFlags = new byte[576];
        lastInput = 0;
        // One entry per map tile, each filled with -1.
        hpTable = new int[mapWidth * mapHeight];
        for (int i = 0; i < hpTable.length; ++i) {
            hpTable[i] = -1;
        }
        // These locals alias the new arrays, so command 3 writes the same storage as the static
        // fields.
        final byte[] spawnLevel = spawnTypes = new byte[250];
        final byte[] spawn2 = spawnIndex = new byte[250];
        final byte[] spawn3 = spawnFlags = new byte[250];
        final short[] spawn4 = cellCodes = new short[250];
        final short[] cell = cellFlags = new short[250];
        final short[] color = colorTable = new short[250];
        final byte[] cellFlag = buildingFlags = new byte[250];
        spawnDone = new byte[250];
        availableLevels = new BattleUnit[20];
        layerCounts = new int[3];
        boardPieces = new short[3][70];
        mapFlags = new byte[1280];
        mapLoadState = 0;
        // 23 entries, matching the 23 unit types walked in the questStates loop.
        BattleUnit.liveCount = new byte[23];
        BattleUnit.discovered = new byte[23];
        for (int i = 0; i < BattleUnit.liveCount.length; ++i) {
            final byte[] liveCount = BattleUnit.liveCount;
            final int n = i;
            final byte[] discovered = BattleUnit.discovered;
            final int n2 = i;
            final byte zero = 0;
            discovered[n2] = zero;
            liveCount[n] = zero;
        }
        BattleUnit.supplyUsed = 0;
        BattleUnit.workers = 0;
        BattleUnit.base = null;
        BattleUnit.mapCount = 0;
        // Holds 32 region records of five shorts, written by command 12.
        BattleUnit.regions = new short[160];
        BattleUnit.entryCount = 0;
        // Holds 128 draw records with a stride of six shorts; command 16 fills the first five of
        // each.
        BattleUnit.drawTable = new short[768];
        activeIndices = new int[60];
        activeCount = 0;
        activeObjects = new int[40];
        activeObjectCount = 0;
        BattleUnit.selected = null;
        BattleUnit.gold = 0;
        BattleUnit.flankCount = 0;
        BattleUnit.target = null;
        BattleUnit.spawnCount = 0;
        // Each script record: command, three 16-bit values, then a counted list of 16-bit fields
        int offset = 0;
        // Scratch space reused by every record, so a record may list at most 20 fields.
        final int[] realFields = new int[20];
        while (offset < scriptData.length) {
            final int cmd = scriptData[offset++] & 0xFF;
            // Little-endian 16-bit value, with the low byte first; bytes 0x34 then 0x12 give
            // 0x1234. The cast to short makes values of 0x8000 and above negative.
            final short v1 = (short)((scriptData[offset++] & 0xFF) + ((scriptData[offset++] & 0xFF) << 8));
            final short v2 = (short)((scriptData[offset++] & 0xFF) + ((scriptData[offset++] & 0xFF) << 8));
            final short v3 = (short)((scriptData[offset++] & 0xFF) + ((scriptData[offset++] & 0xFF) << 8));
            final int count = scriptData[offset++] & 0xFF;
            int i;
            for (i = 0; i < count; ++i) {
                realFields[i] = (short)((scriptData[offset++] & 0xFF) + ((scriptData[offset++] & 0xFF) << 8));
            }
            // Unused trailing fields are zeroed so values from the previous record never leak into
            // this one.
            while (i < 20) {
                realFields[i++] = 0;
            }
            // Commands without a case here are still fully consumed, so parsing stays aligned.
            switch (cmd) {
                case 1: {
                    player.initialize();
                    player.code = (short)v1;
                    // The position is shifted left 8, the fixed-point form that unit x and y use
                    // elsewhere (read back with >> 8).
                    applySelection(v2 << 8, v3 << 8);
                    addUnit(player, 7);
                    break;
                }
                case 2: {
                    // Waypoint-type units are kept in bullets and on layer 2, and the index
                    // returned by addUnit is pushed.
                    final BattleUnit unit = bullets[dialogIndex++] = new BattleUnit(cmd, realFields, 6, v2, v3, v1);
                    pushIndex(addUnit(unit, 2));
                    break;
                }
                case 4: {
                    // Attributes are taken from fields 2 and 5. Field 4 being zero sets flag
                    // 0x800000. Field 0 decides whether the unit goes straight onto layer 6 (value
                    // 3) or joins the sprite grid as a negative-type slot.
                    final BattleUnit unit = new BattleUnit(4, new int[] { realFields[2], realFields[5] }, 6 + realFields[1], v2, v3, v1);
                    unit.cooldown = (byte)realFields[3];
                    if (realFields[4] == 0) {
                        final BattleUnit battleUnit = unit;
                        battleUnit.flags |= 0x800000;
                    }
                    if (realFields[0] == 3) {
                        addUnit(unit, 6);
                        break;
                    }
                    // When either the slot table or the group table is full, the unit is dropped
                    // without notice.
                    if (spriteCount == 250 || groupCount == 20) {
                        break;
                    }
                    availableLevels[groupCount] = unit;
                    spawnTypes[spriteCount] = -1;
                    spawnIndex[spriteCount] = (byte)groupCount;
                    cellCodes[spriteCount] = (short)v2;
                    cellFlags[spriteCount] = (short)v3;
                    colorTable[spriteCount] = (short)v1;
                    spawnDone[spriteCount] = 0;
                    // Field 0 picks the layer and spawnFlags: 1 gives layer 7 with flag 1, 2 gives
                    // layer 2, and 0 gives layer 6. Any other value keeps the unit's default layer
                    // and leaves spawnFlags unset.
                    if (realFields[0] == 1) {
                        availableLevels[groupCount].layer = 7;
                        spawnFlags[spriteCount] = 1;
                    }
                    else if (realFields[0] == 2) {
                        availableLevels[groupCount].layer = 2;
                        spawnFlags[spriteCount] = 0;
                    }
                    else if (realFields[0] == 0) {
                        availableLevels[groupCount].layer = 6;
                        spawnFlags[spriteCount] = 0;
                    }
                    ++groupCount;
                    ++spriteCount;
                    break;
                }
                case 7: {
                    // Command 7 nodes only join the waypoint list and are never added to a layer.
                    bullets[dialogIndex++] = new BattleUnit(cmd, realFields, -1, v2, v3, v1);
                    break;
                }
                case 3: {
                    // Static sprite: spawnTypes gets 6 + field 1 (a sprites index kept in a byte),
                    // spawnIndex gets field 2, spawnFlags gets field 0, the position is v2/v3 and
                    // the id is v1.
                    final int v4 = realFields[0];
                    final int v5 = 6 + realFields[1];
                    final int v6 = realFields[2];
                    final int v7 = v3;
                    final int v8 = v2;
                    final int v9 = v6;
                    final int v10 = v5;
                    final int v11 = v4;
                    final int v12 = v1;
                    if (spriteCount == 250) {
                        break;
                    }
                    spawnLevel[spriteCount] = (byte)v10;
                    spawn2[spriteCount] = (byte)v9;
                    spawn4[spriteCount] = (short)v8;
                    cell[spriteCount] = (short)v7;
                    spawn3[spriteCount] = (byte)v11;
                    color[spriteCount] = (short)v12;
                    cellFlag[spriteCount] = 0;
                    ++spriteCount;
                    break;
                }
                case 19: {
                    // Registered on layer 6 and also appended to the waypoint list.
                    final BattleUnit unit = new BattleUnit(cmd, realFields, 6 + realFields[0], v2, v3, v1);
                    addUnit(unit, 6);
                    bullets[dialogIndex++] = unit;
                    break;
                }
                case 6: {
                    pushIndex(addUnit(bullets[dialogIndex++] = new BattleUnit(cmd, realFields, 7, v2, v3, v1), 6));
                    break;
                }
                case 20: {
                    // The unit's stat comes from BattleUnit.getStat for type field 0. The target
                    // is set from fields 2 and 3, and the target's second argument is 1 only when
                    // field 2 is 0.
                    final BattleUnit unit = new BattleUnit(cmd, new int[] { realFields[0] }, BattleUnit.getStat(realFields[0], 0), v2, v3, v1);
                    addEntity2(unit);
                    addUnit(unit, 6);
                    unit.setTarget(realFields[2], (realFields[2] == 0) ? 1 : 0, realFields[3]);
                    if (realFields[2] == 1 && BattleUnit.isBuildingType(realFields[0])) {
                        unit.flags |= 0x800000;
                    }
                    break;
                }
                case 5: {
                    // The third constructor argument is column 10 of the unit-type row chosen by
                    // field 4.
                    final BattleUnit unit = bullets[dialogIndex++] = new BattleUnit(cmd, realFields, BattleUnit.unitTypes[realFields[4]][10], v2, v3, v1);
                    pushIndex(addUnit(unit, 6));
                    break;
                }
                case 13:
                case 14:
                case 15:
                case 10:
                case 9:
                case 8:
                case 24:
                case 25:
                case 26:
                case 21:
                case 27: {
                    // Trigger-style records go into battleUnits. After 64 of them, later ones are
                    // built but neither stored nor registered.
                    final BattleUnit unit = new BattleUnit(cmd, realFields, -1, v2, v3, v1);
                    if (battleUnitCount != 64) {
                        addEntity(unit);
                        battleUnits[battleUnitCount] = unit;
                        ++battleUnitCount;
                        break;
                    }
                    break;
                }
                case 18: {
                    final int v13 = realFields[0];
                    final int v14 = realFields[1];
                    final int v15 = realFields[2];
                    final int v16 = realFields[3];
                    final int v17 = realFields[4];
                    // The attribute order is shuffled to fields 2, 0, 1, 3, 4, then v2 and v3, so
                    // attributes[4] holds field 4, the slot id that is resolved later. The
                    // position starts at 0,0 and is taken later from the matched sprite slot.
                    final int index = addEntity(new BattleUnit(cmd, new int[] { v15, v13, v14, v16, v17, v2, v3 }, -1, 0, 0, v1));
                    // Also listed in activeObjects, which has 40 slots; type-21 objects later
                    // refer to positions in this list.
                    activeObjects[activeObjectCount++] = index;
                    pushIndex(index);
                    break;
                }
                case 16: {
                    final int v13 = realFields[0];
                    final int v14 = realFields[1];
                    final int v15 = realFields[2];
                    final int v16 = realFields[3];
                    final int v17 = v1;
                    final int v18 = v15;
                    final int v19 = v14;
                    final int v20 = v13;
                    final int v21 = v16;
                    // Stride of six shorts per entry, storing id, then fields 0, 1, 2 and 3; the
                    // sixth short is not written here.
                    final int entryIndex = BattleUnit.entryCount * 6;
                    BattleUnit.drawTable[entryIndex] = (short)v17;
                    BattleUnit.drawTable[entryIndex + 1] = (short)v20;
                    BattleUnit.drawTable[entryIndex + 2] = (short)v19;
                    BattleUnit.drawTable[entryIndex + 3] = (short)v18;
                    BattleUnit.drawTable[entryIndex + 4] = (short)v21;
                    ++BattleUnit.entryCount;
                    break;
                }
                case 22: {
                    // Both branches break, so command 22 has no effect.
                    if (realFields[1] == 0) {
                        break;
                    }
                    break;
                }
                case 23: {
                    addUnit(new BattleUnit(cmd, realFields, 53, v2, v3, v1), 6);
                    // statValues[6] counts command-23 units.
                    ++statValues[6];
                    break;
                }
                case 12: {
                    // A region is stored as id, left, top, right, bottom, with fields 0 and 1 as
                    // width and height. For example v2 = 10 with field 0 = 4 gives right = 14.
                    final int v22 = v2 + realFields[0];
                    final int v6 = v3 + realFields[1];
                    final int v9 = v22;
                    final int v9k = v3;
                    final int v8k = v2;
                    final int v17k = v1;
                    final int regionIndex = BattleUnit.mapCount * 5;
                    BattleUnit.regions[regionIndex] = (short)v17k;
                    BattleUnit.regions[regionIndex + 1] = (short)v8k;
                    BattleUnit.regions[regionIndex + 2] = (short)v9k;
                    BattleUnit.regions[regionIndex + 3] = (short)v9;
                    BattleUnit.regions[regionIndex + 4] = (short)v6;
                    ++BattleUnit.mapCount;
                    break;
                }
            }
        }
        // Adds neutral type-29 units from the current enemyCount up to index 54. Each picks
        // randomRange(0, 1) as its kind, takes its stat from neutralStats[kind * 3], has ids 2000
        // + i and starts at -1,-1.
        for (int i = enemyCount; i < 55; ++i) {
            final int type = randomRange(0, 1);
            final BattleUnit unit = new BattleUnit(29, new int[] { type }, BattleUnit.neutralStats[type * 3], -1, -1, 2000 + i);
            addEntity2(unit);
            addUnit(unit, 6);
        }
        // Slots 55 and 56 each get a type-30 unit (ids 2055, 2056) and a type-31 unit (ids 6055,
        // 6056).
        for (int i = 55; i < 57; ++i) {
            final BattleUnit unit2 = new BattleUnit(30, new int[1], 30, -1, -1, 2000 + i);
            final BattleUnit unit3 = new BattleUnit(31, null, 69, -1, -1, 6000 + i);
            addEntity2(unit2);
            addUnit(unit2, 6);
            addUnit(unit3, 6);
        }
        // One bomb, plus the level of unit 0 when it is unlocked; partyLimit starts at the same
        // value.
        bombCount = 1;
        if (isUnlocked(0)) {
            bombCount += getUnitLevel(0);
        }
        partyLimit = bombCount;
        // Resolve the ids stored in object attributes into table indices
        for (int i = 0; i < 200; ++i) {
            final BattleUnit unit4;
            if ((unit4 = objects[i]) == null) {
                continue;
            }
            final BattleUnit battleUnit4 = unit4;
            switch (battleUnit4.type) {
                case 10: {
                    // Attribute 4 becomes an entity index and attribute 5 a region index.
                    battleUnit4.attributes[4] = findEntityIndex(battleUnit4.attributes[4]);
                    battleUnit4.attributes[5] = BattleUnit.findRegionIndex(battleUnit4.attributes[5]);
                    break;
                }
                case 19: {
                    // Zero in attribute 5 or 6 means no link, so it is left at 0 instead of being
                    // resolved.
                    if (battleUnit4.attributes[5] != 0) {
                        battleUnit4.attributes[5] = findEntityIndex2(battleUnit4.attributes[5]);
                    }
                    if (battleUnit4.attributes[6] != 0) {
                        battleUnit4.attributes[6] = findEntityIndex2(battleUnit4.attributes[6]);
                    }
                    battleUnit4.attributes[7] = findEntityIndex(battleUnit4.attributes[7]);
                    break;
                }
                case 15: {
                    battleUnit4.attributes[4] = findEntityIndex(battleUnit4.attributes[4]);
                    battleUnit4.attributes[6] = BattleUnit.findRegionIndex(battleUnit4.attributes[6]);
                    break;
                }
                case 23: {
                    battleUnit4.attributes[1] = BattleUnit.findRegionIndex(battleUnit4.attributes[1]);
                    break;
                }
                case 25: {
                    battleUnit4.attributes[4] = findEntityIndex(battleUnit4.attributes[4]);
                    break;
                }
                case 27: {
                    battleUnit4.attributes[4] = findEntityIndex(battleUnit4.attributes[4]);
                    break;
                }
                case 18: {
                    // Finds the first sprite slot whose id matches, or -1. On a match, the object
                    // takes that slot's position in 8.8 fixed point and marks the slot, unless the
                    // object has flag 0x800000.
                    final int code = battleUnit4.attributes[4];
                    int found = -1;
                    for (int j = 0; j < spriteCount; ++j) {
                        if (colorTable[j] == code) {
                            found = j;
                            break;
                        }
                    }
                    battleUnit4.attributes[4] = found;
                    if (battleUnit4.attributes[4] != -1) {
                        battleUnit4.x = cellCodes[battleUnit4.attributes[4]] << 8;
                        battleUnit4.y = cellFlags[battleUnit4.attributes[4]] << 8;
                        if ((battleUnit4.flags & 0x800000) == 0x0) {
                            buildingFlags[battleUnit4.attributes[4]] |= 0x1;
                        }
                    }
                    break;
                }
                case 13: {
                    // Attribute 4 is multiplied by 8, for example 5 becomes 40.
                    battleUnit4.attributes[4] <<= 3;
                    break;
                }
                case 21: {
                    // Resolved to a position in activeObjects rather than in objects, or -1 when
                    // no listed object has that code.
                    final int code = battleUnit4.attributes[4];
                    battleUnit4.attributes[4] = -1;
                    for (int j = 0; j < activeObjectCount; ++j) {
                        final int index2 = activeObjects[j];
                        if (objects[index2].code == code) {
                            battleUnit4.attributes[4] = j;
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    battleUnit4.attributes[4] = findEntityIndex2(battleUnit4.attributes[4]);
                    break;
                }
                case 24: {
                    // Zero means no enemy and becomes -1; otherwise it becomes the index of the
                    // first enemy with that code, or -1.
                    final int code = battleUnit4.attributes[4];
                    if (code != 0) {
                        battleUnit4.attributes[4] = -1;
                        for (int j = 0; j < enemyCount; ++j) {
                            if (enemies[j].code == code) {
                                battleUnit4.attributes[4] = j;
                                break;
                            }
                        }
                        break;
                    }
                    battleUnit4.attributes[4] = -1;
                    break;
                }
                case 2:
                case 5: {
                    // Unless flag 0x800000 is set, selectRegion is called at the unit's pixel
                    // position with 160 and 80. Movable types are placed, and a type-14 unit
                    // becomes BattleUnit.selected; if there are several, the last one wins.
                    if ((battleUnit4.flags & 0x800000) == 0x0) {
                        selectRegion(battleUnit4.x >> 8, battleUnit4.y >> 8, 160, 80);
                    }
                    if (BattleUnit.canMoveType(battleUnit4.attributes[1], true)) {
                        battleUnit4.placeUnit();
                    }
                    if (battleUnit4.attributes[1] == 14) {
                        BattleUnit.selected = battleUnit4;
                        break;
                    }
                    break;
                }
            }
        }
        cursorX4 = (cursorY2 = -1);
        // Rounds up: mapWidth 10 gives 320 pixels and (320 + 63) / 64 = 5 columns; mapHeight 10
        // gives 160 pixels, which becomes 3 rows.
        gridCols = ((mapWidth << 5) + 64 - 1) / 64;
        gridHeight = ((mapHeight << 4) + 64 - 1) / 64;
        // One extra entry for the end sentinel written after the flattening pass.
        cellSpriteStart = new short[gridCols * gridHeight + 1];
        // Bucket the sprites into 64-pixel grid cells
        if (spriteCount != 0) {
            // Head node of each cell's linked list; 0 means the list is empty.
            final short[] array11 = new short[gridCols * gridHeight];
            final int[] bounds = new int[4];
            int x4 = 0;
            for (int j = 0; j < spriteCount; ++j) {
                if (spawnTypes[j] >= 0) {
                    sprites[spawnTypes[j]].computeBounds(bounds, spawnIndex[j], cellCodes[j], cellFlags[j], 0);
                }
                else {
                    availableLevels[spawnIndex[j]].getBounds();
                }
                // Covered cells are clamped to the grid. A span with x6 below x5 covers nothing
                // and adds no nodes.
                int x5 = bounds[0] / 64;
                int y2 = bounds[1] / 64;
                if (x5 < 0) {
                    x5 = 0;
                }
                if (y2 < 0) {
                    y2 = 0;
                }
                int x6 = bounds[2] / 64;
                int y3 = bounds[3] / 64;
                if (x6 >= gridCols) {
                    x6 = gridCols - 1;
                }
                if (y3 >= gridHeight) {
                    y3 = gridHeight - 1;
                }
                if (x6 < x5) {
                    if (spawnTypes[j] < 0) {}
                }
                else {
                    x4 += (x6 - x5 + 1) * (y3 - y2 + 1);
                }
            }
            // Each node is two shorts, the sprite slot and the next node. Numbering starts at 1 so
            // that 0 can mark the end of a list.
            final short[] array12 = new short[(x4 << 1) + 100];
            short n5 = 1;
            x4 = 0;
            for (int k = 0; k < spriteCount; ++k) {
                int x5;
                int y2;
                int x6;
                int y3;
                if (spawnTypes[k] >= 0) {
                    sprites[spawnTypes[k]].computeBounds(bounds, spawnIndex[k], cellCodes[k], cellFlags[k], 0);
                    x5 = bounds[0] / 64;
                    y2 = bounds[1] / 64;
                    x6 = bounds[2] / 64;
                    y3 = bounds[3] / 64;
                }
                else {
                    final int[] bounds2;
                    // Unit bounds are in 8.8 fixed point, so they are shifted down to pixels
                    // before dividing by 64.
                    x5 = ((bounds2 = availableLevels[spawnIndex[k]].getBounds())[0] >> 8) / 64;
                    y2 = (bounds2[1] >> 8) / 64;
                    x6 = (bounds2[2] >> 8) / 64;
                    y3 = (bounds2[3] >> 8) / 64;
                }
                if (x5 < 0) {
                    x5 = 0;
                }
                if (y2 < 0) {
                    y2 = 0;
                }
                if (x6 >= gridCols) {
                    x6 = gridCols - 1;
                }
                if (y3 >= gridHeight) {
                    y3 = gridHeight - 1;
                }
                // Each node is pushed onto the front of its cell's list. If cell 0 gets slot 3
                // (node 1) and then slot 7 (node 3), the head is 3, and the walk yields 7 and then
                // 3.
                if (x6 >= x5) {
                    for (int l = y2; l <= y3; ++l) {
                        short n6 = (short)(x5 + l * gridCols);
                        for (int n7 = x5; n7 <= x6; ++n7) {
                            final short[] array13 = array12;
                            final int n8 = n5;
                            final short n9 = (short)k;
                            final short[] array14 = array12;
                            final int n10 = n5 + 1;
                            array14[n10] = array11[n6];
                            array13[n8] = n9;
                            array11[n6] = n5;
                            n5 += 2;
                            ++x4;
                            ++n6;
                        }
                    }
                }
            }
            // The lists are copied out in row-major cell order, and each run is sorted with
            // sortByKey using the slots' cellFlags and cellCodes; an empty run passes an end one
            // below its start.
            short n11 = 0;
            short n6 = 0;
            attackTable = new short[x4];
            for (int l = 0; l < gridHeight; ++l) {
                for (int m = 0; m < gridCols; ++m) {
                    cellSpriteStart[n6] = n11;
                    short n12;
                    for (n12 = array11[n6]; n12 != 0; n12 = array12[n12 + 1]) {
                        attackTable[n11++] = array12[n12];
                    }
                    sortByKey(cellSpriteStart[n6], n11 - 1, attackTable, cellFlags, cellCodes);
                    ++n6;
                }
            }
            cellSpriteStart[n6] = n11;
            // Layer counts and spawnDone flags are reset after the grid is built, so the draw pass
            // starts from zero.
            for (int j = 0; j < 3; ++j) {
                layerCounts[j] = 0;
            }
            for (int j = 0; j < 250; ++j) {
                spawnDone[j] = 0;
            }
        }
        // The records are dropped once parsed.
        scriptData = null;
        final byte[] levelData = levelMapData;
        entityCount = 0;
        cursorCol = -1;
        short n16 = 1;
        // Byte 0 is the group count; each group header holds a 16-bit value and a script count.
        // Offsets are held in a short, so the table must stay under 32768 bytes.
        depthKeys = new short[subState = levelData[0]];
        mapBytes = new byte[subState];
        for (int n17 = 0; n17 < subState; ++n17) {
            depthKeys[n17] = readShortAt(levelData, n16);
            n16 = (short)(n16 + 2);
            mapBytes[n17] = levelData[n16++];
            entityCount += mapBytes[n17];
        }
        entityCodes = new short[entityCount + 1];
        scriptOffsets = new short[entityCount];
        animData = new byte[entityCount];
        scriptKinds = new byte[entityCount];
        scriptTargets = new short[entityCount];
        animFrames3 = new int[entityCount];
        animTimers = new int[entityCount];
        items = new BattleUnit[entityCount];
        nameBuffer = levelData;
        // Walk the level's scripts to record where each one starts, remapping entry ids in place
        int n18 = 0;
        for (int n17 = 0; n17 < subState; ++n17) {
            for (int n19 = 0; n19 < mapBytes[n17]; ++n19) {
                // Each script record has a two-byte header, a 16-bit entry count, and per entry
                // two skipped bytes, an op count byte and the ops.
                entityCodes[n18] = n16;
                animData[n18] = levelData[n16];
                scriptKinds[n18] = levelData[n16 + 1];
                n16 = (short)(n16 + 2);
                // Kind-2 scripts carry two extra header bytes.
                if (animData[n18] == 2) {
                    n16 = (short)(n16 + 2);
                }
                final int n20 = readShortAt(levelData, n16);
                n16 = (short)(n16 + 2);
                for (int n21 = 0; n21 < n20; ++n21) {
                    n16 = (short)(n16 + 2);
                    final int n22 = levelData[n16++];
                    for (int n23 = 0; n23 < n22; ++n23) {
                        // Each op is an opcode byte followed by a fixed number of operand bytes
                        // set by the opcode, and opcodes not listed have none. For example, op 22
                        // followed by op 15 uses 1 + 1 + 1 + 2 = 5 bytes.
                        final int n24 = levelData[n16++];
                        switch (n24) {
                            case 38: {
                                n16 = (short)(n16 + 4);
                                break;
                            }
                            case 21:
                            case 23:
                            case 24:
                            case 34:
                            case 12: {
                                n16 = (short)(n16 + 4);
                                break;
                            }
                            case 39:
                            case 35:
                            case 105: {
                                n16 = (short)(n16 + 6);
                                break;
                            }
                            case 37:
                            case 15: {
                                n16 = (short)(n16 + 2);
                                break;
                            }
                            case 36: {
                                n16 = (short)(n16 + 8);
                                break;
                            }
                            case 22: {
                                n16 = (short)(n16 + 1);
                                break;
                            }
                            case 100: {
                                n16 = (short)(n16 + 3);
                                break;
                            }
                            case 101: {
                                final int n25 = readShortAt(levelData, n16);
                                // The operand of opcode 101 is overwritten with
                                // BattleUnit.findEntry's result, so readers of nameBuffer get the
                                // looked-up value instead of the raw id.
                                writeShort(levelData, n16, (short)BattleUnit.findEntry(n25));
                                n16 = (short)(n16 + 2);
                                break;
                            }
                        }
                    }
                }
                ++n18;
            }
        }
        // End sentinel for the last script's span.
        entityCodes[entityCount] = n16;
        int n26 = 0;
        for (int i = 0; i < dialogIndex; ++i) {
            // Each waypoint records its own list position, which is also its row and column in the
            // distance matrix.
            bullets[i].slot = i;
            if (bullets[i].type != 7) {
                ++n26;
            }
        }
        dialogState = n26;
        pathRoutes = new byte[n26 * n26][];
        // Symmetric matrix of pixel distances between waypoints, dialogIndex by dialogIndex, where
        // 0 means no edge.
        final int[] array16 = new int[dialogIndex * dialogIndex];
        // Each node at or above dialogState links to up to four nodes named in attributes 0 to 3,
        // and unresolved ids are skipped. The weight is the rounded-down Euclidean distance in
        // pixels, with long used for the squares; dx = 3 and dy = 4 give 5. Two nodes at the same
        // spot get weight 0, which counts as no edge.
        for (int i = dialogState; i < dialogIndex; ++i) {
            for (int j = 0; j < 4; ++j) {
                final int index3;
                if ((index3 = findEntityIndex2(bullets[i].attributes[j])) < 0) {
                    continue;
                }
                final int n30 = isqrt((long)((bullets[i].x >> 8) - (bullets[index3].x >> 8))
                        * ((bullets[i].x >> 8) - (bullets[index3].x >> 8))
                        + (long)((bullets[i].y >> 8) - (bullets[index3].y >> 8)) * ((bullets[i].y >> 8) - (bullets[index3].y >> 8)));
                array16[i * dialogIndex + index3] = n30;
                array16[index3 * dialogIndex + i] = n30;
            }
        }
        // Shortest routes between waypoints (Dijkstra from each source)
        for (int j = 0; j < n26; ++j) {
            final int dialogIndex = GameCanvas.dialogIndex;
            final int[] array17 = array16;
            final int n31 = j;
            int[] array18 = null;
            shortestPaths: {
                // Routes are computed only when computeKey(stringTable[17]) minus keyOffset equals
                // checksumKey.
                if (checksumKey == computeKey(stringTable[17]) - keyOffset) {
                    // Arrays for distance, predecessor and an unvisited flag, one entry per
                    // waypoint.
                    final int[] array19 = new int[dialogIndex];
                    final int[] array20 = new int[dialogIndex];
                    final int[] array21 = new int[dialogIndex];
                    for (int k = 0; k < dialogIndex; ++k) {
                        // A node with no direct edge from the source starts at 1073741824, which
                        // acts as unreachable and keeps every sum below the int range.
                        if (array17[n31 * dialogIndex + k] == 0) {
                            array19[k] = 1073741824;
                            array20[k] = -1;
                        }
                        else {
                            array19[k] = array17[n31 * dialogIndex + k];
                            array20[k] = n31;
                        }
                    }
                    for (int k = 0; k < dialogIndex; ++k) {
                        array21[k] = 1;
                    }
                    array21[n31] = 0;
                    array20[n31] = -1;
                    int n32;
                    // Each pass settles the unvisited node with the smallest finite distance, then
                    // relaxes its edges. The loop ends when no reachable unvisited node is left,
                    // which takes O(n^2) per source.
                    while (true) {
                        n32 = -1;
                        int n33 = 1073741824;
                        for (int l = 0; l < dialogIndex; ++l) {
                            if (array21[l] != 0 && array19[l] < n33) {
                                n33 = array19[l];
                                n32 = l;
                            }
                        }
                        if (-1 == n32) {
                            break;
                        }
                        array21[n32] = 0;
                        for (int l = 0; l < dialogIndex; ++l) {
                            if (array21[l] != 0 && array17[n32 * dialogIndex + l] != 0 && array19[l] > array19[n32] + array17[n32 * dialogIndex + l]) {
                                array19[l] = array19[n32] + array17[n32 * dialogIndex + l];
                                array20[l] = n32;
                            }
                        }
                    }
                    array18 = array20;
                    break shortestPaths;
                }
                array18 = null;
            }
            // Holds at most 25 steps, so a predecessor chain longer than 25 will not fit.
            final int[] array22 = new int[25];
            for (int l = 0; l < n26; ++l) {
                // Only endpoints below dialogState get routes, and only when they are reachable
                // from j.
                if (l != j && array18[l] != -1) {
                    int n34 = 0;
                    // Walks predecessors from l back to j, so the collected list ends with j. For
                    // the path 0 to 2 to 5 with j = 0 and l = 5, it collects [2, 0] with n34 = 2.
                    for (int n35 = l; array18[n35] != -1; n35 = array18[n35]) {
                        array22[n34++] = array18[n35];
                    }
                    pathRoutes[j * n26 + l] = new byte[n34];
                    pathRoutes[l * n26 + j] = new byte[n34];
                    // Bytes 1 onward hold the intermediates, excluding j: in order from l's side
                    // for l to j, and reversed for j to l. In the example both become {1, 2}; a
                    // direct edge gives just {1}. A later source j overwrites the pair written
                    // earlier from the other end.
                    for (int n36 = 0; n36 < n34 - 1; ++n36) {
                        pathRoutes[l * n26 + j][n36 + 1] = (byte)array22[n36];
                        pathRoutes[j * n26 + l][n36 + 1] = (byte)array22[n34 - n36 - 1 - 1];
                    }
                    pathRoutes[l * n26 + j][0] = 1;
                    pathRoutes[j * n26 + l][0] = 1;
                }
            }
        }
        // All ten flags are set to 1, so the buildQueue loop below always stores -1.
        for (int i = 0; i < 10; ++i) {
            resourceDirty[i] = 1;
        }
        eventQueue = new int[75];
        cursorX = 0;
        // Type-5 endpoints drop any earlier assignments and have attribute 27 reset to -1.
        for (int i = 0; i < dialogState; ++i) {
            if (bullets[i].type == 5) {
                bullets[i].clearAssignments();
                bullets[i].attributes[27] = -1;
            }
        }
        buildingStates = new short[20];
        stepCounter = 0;
        itemIndex = -1;
        bossIds = new int[20];
        bossHp = new int[20];
        cellMasks = new int[20];
        entityCount2 = 0;
        dialogStep = 0;
        dialogIndex2 = 0;
        dialogTimer = 0;
        dialogLimit = 0;
        dialogIds = new int[20];
        dialogFlags = new int[20];
        ammo = new int[20];
        hasItems = false;
        isMuted = false;
        cellSizes = new int[3];
        hintX = new int[3];
        hintY = new int[3];
        hintState = new int[3];
        histValue = new int[3];
        hintCount = 0;
        eventIds = new int[3];
        historyLength = 0;
        historyTicks = -1;
        historyResetFlag = 0;
        menuAnchor = 0;
        questStates = new int[23];
        // A type gets 2 only when columns 5 and 6 of its row are not both 100, levelIndex + 1
        // equals column 7, some type-2 or type-5 node has its upgrade, and canUpgrade is false.
        // For example, levelIndex 2 with column 7 equal to 3 qualifies. Every other type gets -1.
        for (int i = 0; i < 23; ++i) {
            n26 = 1;
            for (int j = 0; j < 2; ++j) {
                if (BattleUnit.unitTypes[i][5 + j] != 100) {
                    n26 = 0;
                    break;
                }
            }
            final short n14 = BattleUnit.unitTypes[i][7];
            if (n26 == 0 && levelIndex + 1 >= n14) {
                boolean b2 = true;
                for (int n37 = 0; n37 < dialogState; ++n37) {
                    if ((bullets[n37].type == 2 || bullets[n37].type == 5) && bullets[n37].hasUpgrade(i)) {
                        b2 = false;
                        break;
                    }
                }
                if (!b2) {
                    if (!BattleUnit.canUpgrade(i) && levelIndex + 1 == n14) {
                        questStates[i] = 2;
                        continue;
                    }
                    questStates[i] = -1;
                    continue;
                }
            }
            questStates[i] = -1;
        }
        hasWarning = false;
        rowOffsets = new int[23];
        // One random value, randomInt(3) + 1, is shared by every type not in state 2; types in
        // state 2 get 0.
        final int n38 = sprites[62].randomInt(3) + 1;
        for (int n39 = 0; n39 < 23; ++n39) {
            if (questStates[n39] != 2) {
                rowOffsets[n39] = n38;
            }
            else {
                rowOffsets[n39] = 0;
            }
        }
        buildQueue = new int[10];
        for (int n39 = 0; n39 < 10; ++n39) {
            if (resourceDirty[n39] != 0) {
                buildQueue[n39] = -1;
            }
            else {
                buildQueue[n39] = 0;
            }
        }
        buildPending = true;
        autoRepeat = true;
        savedPlayer = player;
        nextState = 1;
        // checkUnlocks runs before unit 10's level is read, so scaling uses the updated state.
        checkUnlocks();
        if (isAlive(10)) {
            scaleUnitStats(getUnitLevel(10));
        }
        // This local shadows the field of the same name. It counts types 0 to 12 that neither
        // canAdvance nor isAlive, split by isUnlocked, and only their sum is stored in
        // statValues[3].
        int dialogStep = 0;
        int n40 = 0;
        for (int j = 0; j < 13; ++j) {
            if (!canAdvance(j) && !isAlive(j)) {
                if (isUnlocked(j)) {
                    ++dialogStep;
                }
                else {
                    ++n40;
                }
            }
        }
        statValues[3] = dialogStep + n40;
        // A pool of ten placeholder effect units, built up front so that nothing needs to be
        // allocated later.
        BattleUnit.effects = new BattleUnit[10];
        for (int i = 0; i < 10; ++i) {
            BattleUnit.effects[i] = new BattleUnit(0, null, -1, -1, -1, 0);
        }
        // A shared type-30 unit set to sequence 8.
        BattleUnit.drawIsoTile = new BattleUnit(30, 0, 0, -1);
        BattleUnit.drawIsoTile.setSequence(8);
        difficulty = 0;
    }
    
}
