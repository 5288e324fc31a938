/*
 * Drives the whole game from the canvas paint callback, so the repaint loop is also the game loop.
 * Each call latches the keys pressed since the last frame, measures the time since the previous
 * frame, runs one update step for the current screen and then draws that screen. Screens are
 * selected by currentScreen, and their sub-pages by menuPage, gameState, gameMode and phase.
 * Loading screens use animTimer as a step counter, so asset loading is spread over many frames
 * while a splash or loading bar keeps drawing. What gets redrawn is controlled by dirtyFlags
 * (repaint this frame) and dirtyMask (rebuild the offscreen backdrop), both forced to -1 after a
 * scene change; Sprite, BattleUnit, Backdrop and SoundPlayer share the same sprite array and
 * Graphics through static fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every instance of the canvas shares one set of state,
 * and helper classes can read fields such as sprites, units or levelOverlay directly; paint is the
 * single entry point that advances and renders it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Byte-encoded strings addressed by fixed indices in the draw code, for example texts[73 +
     * level % 11] for the level title on the loading screen, texts[84 + type] for the heading of
     * the building and unit panels and texts[107 + type] for their lower text box.
     */
    public static byte[][] texts;
    /**
     * Second string table: entries 0 to 128 are the wrapping scroll lines of menu page 2, entry 7
     * is drawn on the last splash phase, 129 under the logo and 130 at the bottom of the title
     * page, and the map dialog reads entry dialogText + textOffset.
     */
    private static byte[][] messages;
    /**
     * Shared 360-byte scratch buffer filled by resetBuffer and the append helpers before it is
     * passed to drawTextBox; because text rarely fills it, textBufferLength gives the used length,
     * and the dialog renderer uses it instead of the array length when the text is this buffer.
     */
    private static byte[] textBuffer;
    private static int textBufferLength;
    private static StringBuffer stringBuffer;
    private static byte[] scratchBytes;
    private static int scratchSize;
    private static byte[] tileBytes;
    private static byte[] layerBytes;
    private static byte[] flagBytes;
    private static int[] sceneStack;
    private static int[] levelOrder;
    private static int[] levelParams;
    private static int[][] pathTable;
    private static int[] levelGoals;
    private static byte[][] quizSettings;
    private static int[] unitLimits;
    /**
     * Bit set of what must be repainted this frame, with -1 meaning everything. Menu pages test 8
     * and 0x10 (mask 0x18) for a full panel redraw and escalate bit 1 to a full redraw, the map
     * dialog uses bit 1 for the map and bit 2 for the dialog box, and most screens reset it to 0
     * once drawn.
     */
    public static int dirtyFlags;
    /**
     * Nonzero when the offscreen backdrop must be rebuilt before it is copied to the screen; menu
     * screen 5 and map screen 8 set it back to 0 at the end of their draw step.
     */
    private static int dirtyMask;
    /**
     * Frames still forced to a full repaint. A scene change sets it to 4, and since it is
     * decremented in the same frame, the switch frame and the next three frames all repaint
     * everything.
     */
    private static int forceRedrawFrames;
    /**
     * Seventy-one sprite slots, allocated on start-up tick 1 and shared with BattleUnit.sprites.
     * Slots have fixed roles in the draw code: 3 and 4 are passed as fonts to the text helpers, 62
     * supplies icons, cursors and flip animations, and 68 the symbols drawn on cards.
     */
    public static Sprite[] sprites;
    private static boolean paused;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static boolean soundLoaded;
    public static int[] slotValues;
    public static int[] slotOrder;
    public static int[] slotCounts;
    public static byte[] saveBuffer;
    public static int saveSize;
    /**
     * lastUpdateFrame counts frames drawn since lastFPSUpdateTime; about once per second, when
     * showFPS is set, it is turned into the fps figure and reset to 0.
     */
    private static int lastUpdateTime;
    private static int fps;
    private static int lastUpdateFrame;
    private static long lastFPSUpdateTime;
    private static boolean showFPS;
    private static int[] frameTable;
    /**
     * Y position of the first visible line on the scrolling text page (menuPage 2); it moves by a
     * per-frame step and is kept near y 27 by rolling scrollLine forward or back one line at a
     * time.
     */
    private static int scrollOffset;
    /**
     * Index into messages of the first visible scroll line; it wraps from 128 to 0 and from 0 to
     * 128, so the 129 lines loop endlessly.
     */
    private static int scrollLine;
    /**
     * Height plus lineGap of the current first scroll line, measured while drawing it; the update
     * step adds it to scrollOffset when that line scrolls off the top.
     */
    private static int lineStep;
    private static int lineGap;
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Set to the paint Graphics on start-up tick 1, together with Sprite.targetGraphics.
     */
    private static Graphics screenGraphics;
    private static BattleUnit viewOrigin;
    private static int tileCount;
    private static byte[] levelExtras;
    private static int objectCount;
    private static short[] objectData;
    private static int pathCount;
    private static short[] pathData;
    private static short[] triggerData;
    private static int[] queueItems;
    private static int[] queueTimes;
    private static BattleUnit[] enemyUnits;
    private static int queueHead;
    private static int queueTail;
    private static int queueSize;
    private static short[] spawnData;
    private static int[] spawnTimes;
    private static int spawnCount;
    private static int waveCount;
    private static int[] waveData;
    private static short[] markerData;
    private static int markerCount;
    /**
     * Index base of the dialog text in messages, with textOffset added; -1 means no dialog, and
     * gameState 1 then only draws the map.
     */
    private static int dialogText;
    private static int textOffset;
    private static int firstLine;
    /**
     * Dialog paging state: firstLine is the first laid-out line shown, lineCount and maxLines feed
     * visibleLines, and lineHeightPx is the pixel height per line used to shift the text up so
     * that firstLine sits at y 122.
     */
    private static int lineCount;
    private static int maxLines;
    private static int lineHeightPx;
    /**
     * Horizontal offset of the dialog box while it slides in; the draw step halves it every frame
     * and keeps repainting until it reaches 0.
     */
    private static int slideOffset;
    /**
     * Sub-state of map screen 8: 0 draws map and HUD, 1 the dialog over the map, 2 map and HUD,
     * and 4 a full-screen message with a blinking prompt over the map.
     */
    public static int gameState;
    /**
     * Level index; a level's assets are the seven consecutive entries of resource /6 starting at
     * currentLevel * 7, and its loading title is texts[73 + currentLevel % 11].
     */
    public static int currentLevel;
    private static int lastLevel;
    public static BattleUnit cursorUnit;
    private static BattleUnit camera;
    public static boolean autoScroll;
    private static boolean mapDirty;
    /**
     * Per-screen tick counter, incremented at the start of every paint. Loading screens run one
     * step per value, the splash picks its phase from it, and loading screen 4 holds it at 13
     * until a key is pressed.
     */
    private static int animTimer;
    private static int[] soundQueue;
    private static short[] sectorStates;
    public static short[] sectorOwners;
    private static BattleUnit[] selectedUnits;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static int[] menuMap;
    private static int savedSlot;
    private static int soundVolume;
    private static short[] spriteFlags;
    /**
     * Incremented once per frame on loading screens 3 and 4 alongside animTimer; their difference
     * is passed to loadChunk, releaseSlots and loadSound.
     */
    private static int loadCounter;
    /**
     * Set when the splash ends and cleared by loading screen 3 on its last tick; while set, screen
     * 3 skips advanceStage, draws a plain background instead of the framed one with its header
     * icon, and opens scene 3 instead of restoring saved states.
     */
    private static boolean firstLaunch;
    /**
     * Set when the menu sequence on screen 5 finishes and a state is pushed; loading screen 3 then
     * skips advanceStage and the extra state pops, and clears the flag on its last tick.
     */
    private static boolean resumingGame;
    private static byte[] levelTerrain;
    private static byte[] levelObjects;
    public static byte[] levelOverlay;
    private static byte[] levelTriggers;
    public static int gridWidth;
    public static int gridHeight;
    private static short[] levelPaths;
    private static byte[][] gridData;
    private static int mapWidth;
    private static int mapHeight;
    private static int[] levelTimes;
    /**
     * Highest unlocked level, loaded from save byte 8; the level map draws levels up to it in
     * style 0 and the rest in style 1.
     */
    private static int unlockedLevel;
    /**
     * False while the newly unlocked level still has to be announced; the level map blinks that
     * level until newLevelBlink runs out and then sets this flag.
     */
    private static boolean newLevelShown;
    private static byte[] levelStars;
    /**
     * Frame countdown for the new-level blink on the level map; bit 2 of its value switches the
     * icon every four frames.
     */
    private static int newLevelBlink;
    private static BattleUnit menuCursor;
    private static int[] buildOptions;
    private static int lastAction;
    private static int selectedTab;
    /**
     * While true, screen 9 skips handleInput and the message-list keys; the message page clears it
     * once its animations end.
     */
    private static boolean dialogOpen;
    private static int[] optionValues;
    private static int[] optionLimits;
    private static int[] messageTexts;
    public static int[] eventFlags;
    /**
     * Message list state: messageCount entries, selectedMessage is the highlighted one,
     * lastMessage is drawn at the top, messageHeights and messageSpacing size each row, and
     * messageFlash counts down the frames of a row's entry animation.
     */
    public static int messageCount;
    private static int selectedMessage;
    private static int lastMessage;
    private static int[] messageHeights;
    public static int[] messageFlash;
    private static int[] messageSpacing;
    /**
     * Set during the message page draw while any row still animates; the soft keys switch only
     * once it stays false.
     */
    private static boolean animatingMessages;
    private static int labelIndex;
    private static int firstItem;
    private static int lastItem;
    private static int highScore;
    /**
     * Prompt blink state: blinkOn toggles whenever more than 700 ms have passed since blinkTimer,
     * on the level loading screen and on the title page.
     */
    private static boolean blinkOn;
    private static long blinkTimer;
    /**
     * Chooses what loading screen 3 does on return when not resuming: true enters map scene 8,
     * false pops one more saved state.
     */
    private static boolean returnToMap;
    public static int[] statValues;
    private static int[] offers;
    private static int offerIndex;
    private static int[] badgeAnim;
    /**
     * Trade dialog state on menu page 10. Step 0 picks what to get from the selection, step 1
     * keeps tradeTarget as the item to get and picks what to give, and step 2 fixes tradeSource as
     * the item to give and sets tradeAmount.
     */
    private static int tradeSelection;
    private static int tradeStep;
    private static int tradeTarget;
    private static int tradeSource;
    private static int tradeAmount;
    private static boolean tradeOpen;
    private static short[][] levelTables;
    /**
     * Items of the current menu. The low 11 bits are the action id and higher bits mark states:
     * 0x1000 is read as locked, 0x4000 hides the entry, 0x800 and 0x8000 pick other card looks.
     * The last two entries are the left and right soft-key labels.
     */
    private static short[] menuItems;
    /**
     * Index into menuItems of the highlighted item; several pages use selection - 1 as the level
     * or building index, so entry 0 is not a selectable level.
     */
    private static int selection;
    private static int menuPage;
    private static int buildLevel;
    /**
     * Blink counters: arrowTicks drives the scroll arrows (bit 2), selectionTicks the selection
     * highlight, and flashTicks, while positive, a faster flash that also blocks moves on the
     * level map.
     */
    private static int arrowTicks;
    private static int selectionTicks;
    private static int flashTicks;
    public static BattleUnit[] units;
    public static BattleUnit[] buildings;
    public static BattleUnit[] workers;
    public static short[] resourceCounts;
    public static byte[] ownedResources;
    public static byte[] resourceOrder;
    private static byte[] resourceFlags;
    private static boolean introRunning;
    private static boolean soundEnabled;
    /**
     * Start time of a deferred panel: when it is positive and more than 500 ms old, paint shows
     * pendingPanel in pendingPanelMode and sets this to -1 so that it fires only once.
     */
    private static long lastSaveTime;
    private static int pendingPanel;
    private static int pendingPanelMode;
    /**
     * When set, a scene change onto screen 5, or onto screen 6 with tab 1 and last action other
     * than 241, also calls openMenu.
     */
    private static boolean bombsAvailable;
    private static byte[] levelBytes;
    private static short[] levelRecords;
    /**
     * Minigame selector on screen 10: 0 is card pairs, 1 is the falling arithmetic quiz, 2 is
     * sequence recall. phase is 0 for the intro, 1 for instructions, 2 for play and 3 for results.
     */
    private static int gameMode;
    private static int phase;
    /**
     * Pairs still to find in the pairs game, or correct picks counted in the recall game.
     */
    private static int matchCount;
    private static int difficultyLevel;
    /**
     * Quiz score as a percentage: 100 * correctCount / question count; for example 7 right out of
     * 10 gives 70.
     */
    private static int resultPercent;
    private static boolean miniGameStarted;
    /**
     * Pairs game card words. The low 5 bits are the symbol, 0x20 is set when a pair is turned
     * back, 0x40 while flipping, 0x80 face up, 0x100 open and waiting to be compared, and bits 12
     * to 15 hold the flip slot (0 or 1).
     */
    private static int[] cards;
    /**
     * Two flip slots holding the current animation frame of a turning card, -1 when free;
     * openCards holds the two card indices waiting to be compared, also -1 when free.
     */
    private static int[] flipFrames;
    private static int[] openCards;
    private static int cardCount;
    private static int cardCursor;
    private static int gridTop;
    /**
     * Frames left before two open cards are compared; -1 when idle. It is set to 7 when the second
     * card finishes turning.
     */
    private static byte matchDelay;
    private static int leftOperand;
    private static int rightOperand;
    private static int correctAnswer;
    private static byte operator;
    /**
     * How far the quiz question has fallen from y 21; reaching the line at y 149 submits the
     * answer as given.
     */
    private static int fallOffset;
    private static int answer;
    /**
     * Frames left for the answer feedback, -1 when idle; when it reaches 0 a new question starts.
     */
    private static byte feedbackTimer;
    private static boolean answering;
    private static byte questionsLeft;
    private static byte correctCount;
    /**
     * Recall game cards: sequence holds up to 8 cards to memorize (low 5 bits symbol, 0x40
     * revealing, 0x80 shown, 0x20 hidden again, 0x200 wrong pick) and choices holds 12 pickable
     * symbols.
     */
    private static int[] sequence;
    private static int[] choices;
    /**
     * Recall stage: 1 reveals the sequence card by card, 2 waits 3000 ms with all shown, 3 lets
     * the player pick the symbols in order.
     */
    private static int memoryPhase;
    private static int revealTimer;
    private static int revealFrame;
    private static int sequenceIndex;
    private static int choiceCursor;
    private static int sequenceLength;
    private static int sequenceTop;
    private static int choicesTop;
    private static boolean animating;
    private static Graphics graphics;
    /**
     * While true, paint returns at once without updating or drawing.
     */
    private static boolean pendingRepaint;
    public static int currentScreen;
    private static long currentTime;
    /**
     * True on the first frame after a scene switch; paint clears it at its end, so each switch is
     * handled in exactly one frame.
     */
    private static boolean sceneChanged;
    /**
     * Re-entry guard: set while a frame is being processed so that a nested paint call returns at
     * once.
     */
    private static boolean painting;
    /**
     * Milliseconds since the previous frame, capped at 1000; lastFrameTime2 is the previous frame
     * time, totalTime the sum of steps and animFrame a frame counter.
     */
    private static int timeStep;
    private static long lastFrameTime2;
    private static int totalTime;
    private static int animFrame;

    /**
     * Runs one frame: boot image, input latch, timing, scene-change reset, per-screen update,
     * per-screen draw, FPS overlay, sound queue and deferred panel. The update and draw steps each
     * sit in their own try block, so an exception in the update still lets the frame draw; an
     * exception outside them sets currentScreen to -1, which no screen branch here matches.
     */
    public final void paint(Graphics gfx) {
        // Until index reaches 1 only a black screen with image centred is shown (anchor 3 is
        // HCENTER | VCENTER). Each such call also passes one more of the first 20 checkValues
        // entries through decodeCheck, so that work is spread over 20 frames.
        if (index < 1) {
            if (scrollX2 < 20) {
                checkValues[scrollX2] = decodeCheck(checkValues[scrollX2]);
                scrollX2++;
            }
            gfx.setColor(0);
            gfx.fillRect(0, 0, getWidth(), getHeight());
            gfx.setColor(16777215);
            if (image != null) {
                gfx.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }

        // The painting flag is cleared only at the end of this method, so a call made while a
        // frame is in progress does nothing.
        if (pendingRepaint || painting) {
            return;
        }
        painting = true;

        // Keys pressed since the last frame become this frame's keysDown, and the pressed and
        // released sets are cleared, so a single press reaches the update step in one frame only.
        keysDown = keysPressed;
        keyLatch = keysActive;
        keysPressed = 0;
        keysReleased = 0;

        // Capping the step keeps time-based counters from jumping after a stall: a 5000 ms gap
        // still advances timeStep, totalTime and the reveal timer by only 1000.
        if ((timeStep = (int) ((currentTime = getMillis()) - lastFrameTime2)) > 1000) {
            timeStep = 1000;
        }
        lastFrameTime2 = currentTime;
        totalTime += timeStep;
        animFrame++;

        try {
            graphics = gfx;
            animTimer++;

            if (Backdrop.backImage != null) {
                Backdrop.backImage = null;
            }

            // On a scene switch, request a full repaint, stop any flash and clear held keys, so a
            // key used to leave the previous screen does not act on the new one.
            if (sceneChanged) {
                dirtyFlags = -1;
                dirtyMask = -1;
                forceRedrawFrames = 4;
                flashTicks = 0;
                if (bombsAvailable && (currentScreen == 5 || currentScreen == 6 && selectedTab == 1 && lastAction != 241)) {
                    openMenu();
                }
                resetKeys();
            }

            // Counts down the forced full-repaint frames; each one sets both flag words to -1
            // before the update step runs.
            if (forceRedrawFrames > 0) {
                forceRedrawFrames--;
                dirtyFlags = -1;
                dirtyMask = -1;
            }

            try {
                // Per-screen update step
                if (currentScreen == 0) {
                    // Tick 1 binds the paint Graphics for Sprite and allocates the 71 sprite
                    // slots, their flags and 28 resource flags before anything is loaded.
                    if (animTimer == 1) {
                        screenGraphics = graphics;
                        Sprite.targetGraphics = graphics;
                        BattleUnit.sprites = sprites = new Sprite[71];
                        spriteFlags = new short[71];
                        resourceFlags = new byte[28];
                    } else if (animTimer == 2) {
                        // Tick 2 opens resource /2 and builds the three splash sprites from its
                        // entries 0 to 2, so the animation and logos can draw on the next frames.
                        loadResource("/2");
                        sprites[0] = new Sprite();
                        sprites[0].load(readBytes(0), 0);
                        sprites[1] = new Sprite();
                        sprites[1].load(readBytes(1), 0);
                        sprites[2] = new Sprite();
                        sprites[2].load(readBytes(2), 0);
                    } else if (animTimer == 3) {
                        // Tick 3 builds the two fonts: sprite 4 is mirrored and both share the
                        // frame data of entry 6. Their priority of 1 is also read by menu page 17
                        // as the extra spacing between text lines.
                        sprites[3] = new Sprite();
                        sprites[3].load(readBytes(3), 0);

                        if (sprites[4] == null) {
                            sprites[4] = new Sprite();
                            sprites[4].load(readBytes(4), 0);
                            sprites[4].mirror = true;
                        }

                        if (sprites[3] == null) {
                            sprites[3] = new Sprite();
                            sprites[3].load(readBytes(3), 0);
                        }

                        sprites[3].frameData = readBytes(6);
                        sprites[4].frameData = sprites[3].frameData;
                        sprites[3].frameData = sprites[3].frameData;
                        sprites[3].priority = 1;
                        sprites[4].priority = 1;
                        sprites[3].priority = 1;

                        // Entries 7 to 17 of /2 are data tables cast to their array types; a cast
                        // that does not fit throws, and the update try block then drops the rest
                        // of this tick.
                        loadResource("/2");
                        mapOffsets = (int[]) readObject(7);
                        mapSizes = (int[]) readObject(8);
                        closeStream();
                        levelTables = (short[][]) readObject(9);
                        BattleUnit.buildingData = (short[][]) readObject(10);
                        BattleUnit.unitTypes = (short[][]) readObject(11);
                        BattleUnit.upgradeData = (short[][]) readObject(12);
                        BattleUnit.priceTable = (short[]) readObject(13);
                        BattleUnit.rewardTable = (short[]) readObject(14);
                        BattleUnit.costTable = (short[]) readObject(15);
                        BattleUnit.limitTable = (short[]) readObject(16);

                        // Adjusts the loaded unit table after loading: type 14 gets 10 in column
                        // 15, and each of the other 22 types whose column 22 is nonzero gets 10 in
                        // column 12.
                        BattleUnit.unitTypes[14][15] = 10;
                        for (int type = 0; type < 23; type++) {
                            if (type != 14 && BattleUnit.unitTypes[type][22] != 0) {
                                BattleUnit.unitTypes[type][12] = 10;
                            }
                        }

                        levelBytes = (byte[]) readObject(17);

                        // A single grid is read: loadGridSize(18) sets gridWidth and gridHeight,
                        // which are copied to mapWidth and mapHeight before entry 19 supplies the
                        // grid bytes.
                        gridData = new byte[1][];
                        for (int grid = 0; grid < 1; grid++) {
                            loadGridSize(18);
                            mapWidth = gridWidth;
                            mapHeight = gridHeight;
                            gridData[0] = readBytes(19);
                        }
                        closeStream();
                    } else if (animTimer == 4) {
                        // Restores progress from the saved record, accepted only if byte 0 is 11
                        // and it is exactly 53 bytes long. Byte 1 is the sound flag, 2 the volume,
                        // 3 the saved slot, 8 the unlocked level, 9 the current level, bit 0 of 10
                        // the new-level-shown flag, 11 to 22 one byte per level, an int at 23 and
                        // 13 shorts from 27 (27 + 13 * 2 = 53).
                        levelRecords = new short[13];
                        byte[] data;
                        if ((data = loadRecord("Settlers")) != null) {
                            if (data[0] != 11) {
                                data = null;
                            } else if (data.length == 53) {
                                soundVolume = data[2];
                                soundEnabled = data[1] == 1;
                                highScore = readInt(data, 23);
                                unlockedLevel = data[8];
                                currentLevel = data[9];
                                newLevelShown = (data[10] & 1) != 0;
                                for (int level = 0; level < 12; level++) {
                                    levelStars[level] = data[11 + level];
                                }
                                if (levelRecords != null) {
                                    for (int level = 0; level < 13; level++) {
                                        levelRecords[level] = readShort(data, 27 + (level << 1));
                                    }
                                }
                                savedSlot = data[3];
                            } else {
                                data = null;
                            }
                        }

                        // A missing, wrong-version or wrong-length record all end here: progress
                        // is reset and sound is on at volume 100.
                        if (data == null) {
                            resetProgress();
                            soundVolume = 100;
                            soundEnabled = true;
                        }
                    } else if (animTimer == 5) {
                        // Start-up passes volume 0 and stage 12 to loadStage; loading screen 3
                        // passes the saved volume with 12 and loading screen 4 the saved volume
                        // with the current level.
                        loadStage(0, 12);
                    } else if (animTimer == 6) {
                        // Tick 6 allocates the 360-byte text buffer, a 15-char StringBuffer, 200
                        // unit slots, 39 stat values and the 23-entry resource arrays;
                        // BattleUnit.camera and camera refer to the same object, so moving one
                        // moves the other.
                        textBuffer = new byte[360];
                        resetBuffer((byte[]) null);
                        stringBuffer = new StringBuffer(15);
                        units = new BattleUnit[200];
                        initSequences();
                        BattleUnit.camera = camera = new BattleUnit();
                        cursorUnit = new BattleUnit(1, new int[1], 69, 0, 0, -1);
                        statValues = new int[39];
                        resourceCounts = new short[23];
                        ownedResources = new byte[23];
                        resourceOrder = new byte[10];
                    } else if (animTimer == 7) {
                        // A failure while loading the string table /1 is ignored so that start-up
                        // still reaches the menu.
                        try {
                            loadStringTable("/1");
                        } catch (Exception ignored) {
                        }
                    }

                    // Leave the splash screens after 160 ticks
                    if (animTimer > 160) {
                        // After tick 160 the splash ends: the backdrop is set up, the 20 menuMap
                        // entries are filled, and firstLaunch makes loading screen 3 open the
                        // first scene before startGame(29, 1) is called.
                        introRunning = false;
                        Backdrop.init(GloftSETT.instance);
                        (menuMap = new int[20])[0] = 0;
                        menuMap[1] = 21;
                        menuMap[2] = 32;
                        menuMap[3] = 23;
                        menuMap[4] = 24;
                        menuMap[5] = 25;
                        menuMap[6] = 1;
                        menuMap[7] = 2;
                        menuMap[8] = 3;
                        menuMap[9] = 4;
                        menuMap[10] = 5;
                        menuMap[11] = 6;
                        menuMap[12] = 7;
                        menuMap[13] = 8;
                        menuMap[14] = 9;
                        menuMap[15] = 10;
                        menuMap[16] = 0;
                        menuMap[17] = 11;
                        menuMap[18] = 25;
                        menuMap[19] = 26;
                        firstLaunch = true;
                        startGame(29, 1);
                    }

                    // The splash changes phase at ticks 40, 64 and 88 (see the draw step). The
                    // first 40 ticks repaint every frame for the animation and the first logo
                    // frame, ticks 64 and 88 repaint once for the next still image, and the text
                    // phase drawn at 88 stays until tick 160.
                    if (animTimer <= 40 || animTimer == 64 || animTimer == 88) {
                        dirtyFlags = -1;
                    }
                } else if (currentScreen == 4) {
                    if (animTimer == 0) {
                        SoundPlayer.resetChannels();
                    }

                    switch (animTimer) {
                        case 1:
                            // Tick 1 saves the state and releases the menu assets before the level
                            // data is read.
                            saveState();
                            releaseResources();
                            break;
                        case 2:
                            // Each level uses seven consecutive entries of /6 from currentLevel *
                            // 7: grid size, terrain, objects, overlay, paths, triggers and extras,
                            // so level 2 reads entries 14 to 20. setLevel receives
                            // levelParams[currentLevel] - 61.
                            loadResource("/6");
                            loadGridSize(currentLevel * 7);
                            levelTerrain = readBytes(currentLevel * 7 + 1);
                            levelObjects = readBytes(currentLevel * 7 + 2);
                            levelPaths = toShortArray(readBytes(currentLevel * 7 + 4));
                            levelOverlay = readBytes(currentLevel * 7 + 3);
                            levelTriggers = readBytes(currentLevel * 7 + 5);
                            levelExtras = readBytes(currentLevel * 7 + 6);
                            setLevel(levelParams[currentLevel] - 61);
                            closeStream();
                            break;
                        case 3:
                            prepareFrame();
                            queueDefaults();
                            break;
                        case 4:
                            unloadUnused();
                            prepareFrame2();
                            System.gc();
                            loadStage(soundVolume, currentLevel);
                            break;
                        case 5:
                            ensureBackBuffer(224, 192);
                            break;
                        case 6:
                            loadChunk("/4", 4, 58, loadCounter - animTimer, 1);
                            break;
                        case 7:
                            loadChunk("/5", 8, 62, loadCounter - animTimer, 2);
                            break;
                        case 8:
                            loadChunk("/3", 52, 6, loadCounter - animTimer - 1, 10);
                            break;
                        case 10:
                            releaseSlots(loadCounter - animTimer - 1 - 9, 70);
                            break;
                        case 11:
                            loadSound(loadCounter - animTimer - 1 - 9 - 69);
                            break;
                        case 12:
                            initGame();
                            System.gc();
                            dirtyFlags = -1;
                            // After the level is initialised a full repaint is requested and the
                            // prompt blink starts on.
                            blinkTimer = getTimeChecked();
                            blinkOn = true;
                            break;
                        case 13:
                            // Tick 13 repeats until key 5: animTimer is decremented so that the
                            // increment at the top of paint brings it back to 13, and the prompt
                            // toggles every 700 ms. On the key, display mode 8 and gameState 0
                            // start play, the camera is placed from viewOrigin when the levelCheck
                            // comparison holds, and the first free panel is shown.
                            if (isKeyDown(5)) {
                                resetKeys();
                                setDisplayMode(8);
                                gameState = 0;
                                if (levelCheck == computeKey(checkValues[11]) - checkOffset) {
                                    camera.x = -viewOrigin.x + 22528;
                                    camera.y = -viewOrigin.y + 21248;
                                }
                                if (currentLevel != lastLevel) {
                                    lastLevel = currentLevel;
                                }
                                showPanel(0, findFirstFree(), 1);
                                break;
                            }
                            animTimer--;
                            if (getTimeChecked() - blinkTimer > 700L) {
                                blinkOn = !blinkOn;
                                blinkTimer = getTimeChecked();
                            }
                            break;
                        default:
                            break;
                    }
                    // loadCounter advances every frame of this screen, including the waiting
                    // frames of tick 13.
                    loadCounter++;
                } else if (currentScreen == 3) {
                    // Loading screen for returning to the menu; it also runs once after the splash
                    // with firstLaunch set.
                    if (animTimer == 0) {
                        SoundPlayer.resetChannels();
                    }

                    if (animTimer == 1) {
                        // advanceStage runs only when coming back from play, not on the first
                        // launch and not when resuming after the menu sequence.
                        if (!firstLaunch && !resumingGame) {
                            advanceStage();
                        }
                    } else if (animTimer == 2) {
                        clearFlags2();
                        setFullFlags(62);
                        setFullFlags(34);
                        setFullFlags(68);
                        setFullFlags(69);
                        setFullFlags(65);
                        setFullFlags(64);
                        setFullFlags(66);
                        setFullFlags(63);
                        setFlagBit(3, 0);
                        setFlagBit(3, 1);
                        setFlagBit(3, 0);
                        setFlagBit(4, 0);
                        setFlagBit(4, 1);
                        setFlagBit(4, 0);
                        setFullFlags(3);
                        setFullFlags(67);
                        clearFlags();
                        setFlag(-1);
                        setFlag(-1);
                        setFlag(0);
                        setFlag(3);
                        setFlag(3);
                        setFlag(-1);
                    } else if (animTimer == 3) {
                        // Tick 3 frees level assets and runs a collection before the menu stage is
                        // loaded with the saved volume.
                        unloadUnused();
                        prepareFrame2();
                        releaseResources();
                        System.gc();
                        loadStage(soundVolume, 12);
                    } else if (animTimer == 4) {
                        ensureBackBuffer(176, 220);
                    } else if (animTimer == 5) {
                        loadChunk("/5", 8, 62, loadCounter - animTimer, 8);
                    } else if (animTimer == 6) {
                        loadChunk("/3", 52, 6, loadCounter - animTimer - 7, 2);
                    } else if (animTimer == 7) {
                        releaseSlots(loadCounter - animTimer - 7 - 1, 70);
                    } else if (animTimer == 8) {
                        loadSound(loadCounter - animTimer - 7 - 1 - 69);
                    } else if (animTimer == 9) {
                        // Tick 9 chooses where to go: on first launch scene 3 opens in display
                        // mode 5; otherwise the saved state is popped and, unless resuming, either
                        // map scene 8 is entered (returnToMap) or a second state is popped. Either
                        // way the menu reopens with a full repaint.
                        if (firstLaunch) {
                            setScene(3, 1);
                            setDisplayMode(5);
                            firstLaunch = false;
                        } else {
                            popState();
                            if (!resumingGame) {
                                if (returnToMap) {
                                    enterScene(8);
                                } else {
                                    popState();
                                }
                            }
                        }
                        openMenu();
                        dirtyMask = -1;
                        dirtyFlags = -1;
                        resumingGame = false;
                        System.gc();
                    }
                    loadCounter++;
                } else if (currentScreen == 5) {
                    if (advanceSequences() == 1) {
                        finishSequence();
                        resumingGame = true;
                        pushState();
                        setDisplayMode(3);
                        sprites[64] = null;
                        dirtyFlags = -1;
                        dirtyMask = -1;
                    }

                    switch (menuPage) {
                        // Level map: each direction key asks findSlotValue for the level linked in
                        // that direction, where -1 means none. A move is taken only when no flash
                        // is running; selection becomes level + 1 and selectionTicks restarts so
                        // the cursor is lit at once.
                        case 1: {
                            menuCursor.advanceFrame();
                            int picked = -1;
                            if (isKeyDown(4)) {
                                picked = findSlotValue(4);
                            } else if (isKeyDown(1)) {
                                picked = findSlotValue(1);
                            } else if (isKeyDown(2)) {
                                picked = findSlotValue(2);
                            } else if (isKeyDown(3)) {
                                picked = findSlotValue(3);
                            }

                            if (picked != -1 && flashTicks == 0) {
                                selection = picked + 1;
                                selectionTicks = 0;
                                dirtyFlags = -1;
                                break;
                            }
                            handleInput(13);
                            break;
                        }
                        // Scrolling text: the base step is -3 pixels per frame; holding key 1
                        // turns it into +6 and holding key 2 into -9.
                        case 2: {
                            int step = -3;
                            if (isKeyHeld(1)) {
                                step += 9;
                            } else if (isKeyHeld(2)) {
                                step -= 6;
                            }

                            scrollOffset += step;
                            // Moving up: when the first line's bottom (scrollOffset + lineStep)
                            // passes y 27 that line is dropped, scrollLine advances (128 wraps to
                            // 0) and its height is added back. For example offset 5 with lineStep
                            // 20 gives 25, which is below 27, so the offset becomes 25.
                            if (step < 0) {
                                if (scrollOffset + lineStep < 27) {
                                    if (scrollLine == 128) {
                                        scrollLine = 0;
                                    } else {
                                        scrollLine++;
                                    }
                                    scrollOffset += lineStep;
                                }
                            } else if (scrollOffset > 27) {
                                if (scrollLine == 0) {
                                    scrollLine = 128;
                                } else {
                                    scrollLine--;
                                }
                                prepareText(3, messages[scrollLine], 17, 158);
                                scrollOffset = scrollOffset - Sprite.textHeight - lineGap;
                            }
                            handleInput(1);
                            break;
                        }
                        case 3:
                            // Runs command 8 when some key was pressed this frame and
                            // isKeyDown(-224) is false.
                            if (!isKeyDown(-224) && lowestKeyPressed() != -1) {
                                runCommand(8);
                            }
                            break;
                        case 19:
                            moveCursor();
                            break;
                        default:
                            handleInput(15);
                            break;
                    }
                } else if (currentScreen == 6) {
                    // Keys 19 and 18 run commands 36 and 35, the same ids this screen's draw step
                    // shows as soft-key labels.
                    if (isKeyDown(19)) {
                        runCommand(36);
                    } else if (isKeyDown(18)) {
                        runCommand(35);
                    }
                } else if (currentScreen == 8) {
                    updateMap();
                } else if (currentScreen == 9) {
                    // On entering a menu page, page 9 selects its first item, and every page other
                    // than 7, 18 and 19 shows the first free panel.
                    if (sceneChanged) {
                        if (menuPage == 9) {
                            selection = 1;
                        } else if (menuPage != 7 && menuPage != 18 && menuPage != 19) {
                            showPanel(0, findFirstFree(), 1);
                        }
                    }

                    // Generic menu input uses mode 15 on page 9 and 7 elsewhere; it is skipped
                    // while a dialog is open and on page 19, which moves its own cursor.
                    if (!dialogOpen && menuPage != 19) {
                        int inputMode = 7;
                        if (menuPage == 9) {
                            inputMode = 15;
                        }
                        handleInput(inputMode);
                    }

                    if (menuPage == 13) {
                        if (!dialogOpen) {
                            // Message page: keys 5 and 6 confirm with the left soft-key entry;
                            // keys 2 and 1 move to the previous or next selectable message through
                            // findNextSelectable with -1 or 1, where -1 means none left in that
                            // direction.
                            if (isKeyDown(5) || isKeyDown(6)) {
                                confirmItem(menuItems[menuItems.length - 2]);
                            }
                            if (messageCount != 0) {
                                int next = -1;
                                if (isKeyDown(2)) {
                                    next = findNextSelectable(selectedMessage, -1);
                                }
                                if (isKeyDown(1)) {
                                    next = findNextSelectable(selectedMessage, 1);
                                }
                                if (next != -1) {
                                    selectRow(next);
                                }
                            }
                        }
                    } else if (menuPage == 12) {
                        // On full-redraw frames the right soft key becomes the selected item's
                        // action, or 1 when the item carries 0x1000.
                        int action = menuItems[selection] & 0x7ff;
                        if ((dirtyFlags & 0x18) != 0) {
                            if ((menuItems[selection] & 0x1000) != 0) {
                                menuItems[menuItems.length - 1] = 1;
                            } else {
                                menuItems[menuItems.length - 1] = (short) action;
                            }
                        }
                    } else if (menuPage == 15) {
                        // Runs only when the itemCheck comparison holds. Same soft-key rule with
                        // mask 0x1800; in addition, action 163 on a level with no stars falls back
                        // to 1, with selection - 1 as the level index.
                        if (itemCheck == computeKey(checkValues[0]) - checkOffset) {
                            int action = menuItems[selection] & 0x7ff;
                            if ((dirtyFlags & 0x18) != 0) {
                                if ((menuItems[selection] & 0x1800) != 0) {
                                    menuItems[menuItems.length - 1] = 1;
                                } else {
                                    menuItems[menuItems.length - 1] = (short) action;
                                }
                                if (action == 163 && menuItems[menuItems.length - 1] == action) {
                                    int level = selection - 1;
                                    if (starRating(levelRecords[level] & 0xff) == 0) {
                                        menuItems[menuItems.length - 1] = 1;
                                    }
                                }
                            }
                        }
                    } else if (menuPage == 10) {
                        updateTrade();
                    } else if (menuPage == 14) {
                        // Offers are stored as six ints each, so offer 2 starts at 12; selectItem
                        // is called for indices 1 to 4 with entries start + 2 to start + 5.
                        int offer = offerIndex * 6;
                        selectItem(1, offer + 2);
                        selectItem(2, offer + 3);
                        selectItem(3, offer + 4);
                        selectItem(4, offer + 5);
                    } else if (menuPage == 19) {
                        moveCursor();
                    }
                } else if (currentScreen == 10) {
                    // Minigames; see gameMode and phase. Entering this screen already in phase 2
                    // calls advanceTurn first.
                    if (sceneChanged && phase == 2) {
                        advanceTurn();
                    }

                    if (gameMode == 0) {
                        if (phase == 1) {
                            // Key 5 on the instructions returns to the intro if the game has not
                            // started, or goes on to play; animating is cleared in both cases.
                            if (isKeyDown(5)) {
                                if (!miniGameStarted) {
                                    phase = 0;
                                } else {
                                    phase = 2;
                                }
                                animating = false;
                            }
                        } else if (phase == 2) {
                            if (isKeyDown(18)) {
                                advanceTurn();
                            }

                            // A card can be turned only when it is neither flipping nor face up
                            // (bits 0x40 and 0x80 both clear) and no comparison is pending. It
                            // takes the first free flip slot, whose number is stored in bits 12 to
                            // 15; with both slots busy the press does nothing.
                            if (isKeyDown(5) && (cards[cardCursor] & 0xc0) == 0 && matchDelay == -1) {
                                int slot = -1;
                                if (flipFrames[0] == -1) {
                                    slot = 0;
                                } else if (flipFrames[1] == -1) {
                                    slot = 1;
                                }
                                boolean flipped;
                                if (slot != -1) {
                                    flipFrames[slot] = 0;
                                    cards[cardCursor] = cards[cardCursor] & ~0xf000 | slot << 12;
                                    flipped = true;
                                } else {
                                    flipped = false;
                                }
                                if (flipped) {
                                    cards[cardCursor] |= 0x40;
                                }
                            }

                            // Arrow keys move the cursor over the cardCount cards through
                            // moveGridCursor.
                            cardCursor = moveGridCursor(cardCursor, cardCount);
                        } else if (phase == 3 && isKeyDown(5)) {
                            endLevel();
                        }
                    } else if (gameMode == 1) {
                        // The quiz runs only while the stageCheck comparison holds.
                        if (stageCheck == computeKey(checkValues[18]) - checkOffset) {
                            if (phase == 1) {
                                if (isKeyDown(5)) {
                                    if (!miniGameStarted) {
                                        phase = 0;
                                    } else {
                                        phase = 2;
                                        // Starting play draws the first question and opens
                                        // answering.
                                        nextQuestion();
                                        answering = true;
                                    }
                                    animating = false;
                                }
                            } else if (phase == 2) {
                                if (isKeyDown(18)) {
                                    advanceTurn();
                                } else if (answering && lowestKeyPressed() != -1 && feedbackTimer < 0 && questionsLeft > 0) {
                                    if (isKeyDown(7)) {
                                        answer = 1;
                                    } else if (isKeyDown(1)) {
                                        answer = 2;
                                    } else if (isKeyDown(9)) {
                                        answer = 3;
                                    } else if (isKeyDown(3)) {
                                        answer = 4;
                                    } else if (isKeyDown(5)) {
                                        answer = 5;
                                    } else if (isKeyDown(4)) {
                                        answer = 6;
                                    } else if (isKeyDown(13)) {
                                        answer = 7;
                                    } else if (isKeyDown(2)) {
                                        answer = 8;
                                    } else if (isKeyDown(15)) {
                                        answer = 9;
                                    } else if (isKeyDown(6)) {
                                        answer = 0;
                                    }

                                    // answer stays -1 if the pressed key maps to no digit, so
                                    // nothing is submitted; a correct digit raises correctCount
                                    // before submitAnswer.
                                    if (answer != -1) {
                                        if (correctAnswer == answer) {
                                            correctCount++;
                                        }
                                        submitAnswer();
                                    }
                                }
                            } else if (phase == 3 && isKeyDown(5)) {
                                endLevel();
                            }
                        }
                    } else if (gameMode == 2) {
                        if (phase == 1) {
                            if (isKeyDown(5)) {
                                if (!miniGameStarted) {
                                    phase = 0;
                                    animating = false;
                                } else {
                                    phase = 2;
                                    // Play resumes with animating cleared only if recall has
                                    // already begun; during the reveal it keeps its value.
                                    if (memoryPhase == 3) {
                                        animating = false;
                                    }
                                }
                            }
                        } else if (phase == 2) {
                            if (isKeyDown(18)) {
                                advanceTurn();
                            }

                            // Recall: key 5 compares the picked symbol with the next sequence
                            // card, shows that card (0x80), counts a match or marks it wrong with
                            // 0x200, and finishes after the last card. For a sequence of 4, the
                            // fourth pick sets sequenceIndex to 4 and calls finishRecall.
                            if (memoryPhase == 3) {
                                if (isKeyDown(5)) {
                                    int expected = sequence[sequenceIndex] & 0x1f;
                                    int chosen = choices[choiceCursor] & 0x1f;
                                    sequence[sequenceIndex] |= 0x80;
                                    if (expected == chosen) {
                                        matchCount++;
                                    } else {
                                        sequence[sequenceIndex] |= 0x200;
                                    }
                                    if (++sequenceIndex == sequenceLength) {
                                        finishRecall();
                                    }
                                }
                                // The choice cursor moves over the 12 choices through
                                // moveGridCursor.
                                choiceCursor = moveGridCursor(choiceCursor, 12);
                            }
                        } else if (phase == 3 && isKeyDown(5)) {
                            endLevel();
                        }
                    }

                    // Key 19 restarts through startGame(241, 1); the quiz also resets the fall,
                    // feedback and answer and draws a new question.
                    if (isKeyDown(19)) {
                        startGame(241, 1);
                        if (gameMode == 1) {
                            fallOffset = 0;
                            feedbackTimer = -1;
                            answer = -1;
                            nextQuestion();
                        }
                    }
                } else if (currentScreen == 11) {
                    updateMenu();
                }
            } catch (Exception ignored) {
            }

            // Drawing is skipped while animTimer is negative; Sprite and BattleUnit draw to this
            // frame's Graphics.
            if (animTimer >= 0) {
                Sprite.targetGraphics = graphics;
                BattleUnit.graphics = graphics;
                try {
                    switch (currentScreen) {
                        case 0:
                            // The splash draws only when dirtyFlags is set and clears it
                            // afterwards, so each still phase is painted once.
                            if (dirtyFlags != 0) {
                                if (animTimer < 40) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    if (sprites[0] != null) {
                                        // Plays sprite 0's animation once and holds its last
                                        // frame: with 25 frames, tick 10 shows frame 10 and tick
                                        // 30 shows frame 24.
                                        int frame = sprites[0].frameCount(0) - 1 >= animTimer ? animTimer : sprites[0].frameCount(0) - 1;
                                        sprites[0].drawAnimFrame(0, frame, 88, 110, 0);
                                    }
                                } else if (animTimer < 64) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    if (sprites[1] != null) {
                                        prepareText(3, messages[129], 3, 176);
                                        int logoHeight = sprites[1].getHeight(0);
                                        // The logo, a 20-pixel gap and the text are centred as one
                                        // block around y 110. With logo height 40 and text height
                                        // 12: logoY = 110 - 36 + 20 = 94, and textY = 94 + 20 + 20
                                        // + 6 = 140.
                                        int logoY = 110 - (Sprite.textHeight + 20 + logoHeight >> 1) + (logoHeight >> 1);
                                        sprites[1].draw(0, 88, logoY, 0);
                                        int textY = logoY + ((logoHeight >> 1) + 20 + (Sprite.textHeight >> 1));
                                        sprites[3].setFrame(0);
                                        drawText(3, 88, textY);
                                    }
                                } else if (animTimer < 88) {
                                    graphics.setColor(-2570064);
                                    graphics.fillRect(0, 0, 176, 220);
                                    if (sprites[2] != null) {
                                        sprites[2].draw(0, 88, 110, 0);
                                    }
                                } else if (animTimer < 160) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    sprites[3].setFrame(0);
                                    drawTextBox(3, messages[7], 88, 110, 3, 176, -1);
                                }
                                dirtyFlags = 0;
                            }
                            break;
                        case 4:
                            // The frame and level title are drawn once per full redraw; the title
                            // index wraps every 11 levels, so level 3 uses texts[76] and level 11
                            // uses texts[73].
                            if (dirtyFlags != 0) {
                                graphics.setClip(0, 0, 176, 220);
                                drawFrame(0, 0, 176, 220);
                                int titleIndex = 73 + currentLevel % 11;
                                sprites[4].setFrame(0);
                                drawTextBox(4, texts[titleIndex], 88, 105, 3, 126, -1);
                                dirtyFlags = 0;
                            }

                            // Before tick 12 a loading bar is drawn; afterwards the prompt area,
                            // its text width plus one pixel, is cleared every frame and the prompt
                            // drawn only while blinkOn, which makes it blink.
                            if (animTimer < 12) {
                                drawLoadingBar(195, 118);
                            } else {
                                prepareText(4, texts[9], 3, -1);
                                int promptWidth = Sprite.textWidth + 1;
                                fillBackground(88 - (promptWidth >> 1), 187, promptWidth, 16);
                                if (blinkOn) {
                                    drawText(4, 88, 195);
                                }
                            }
                            break;
                        case 3:
                            // The first launch gets a plain background; later returns get the
                            // framed one with sprite 62's icon 61 at the top. The loading bar is
                            // redrawn every frame either way.
                            if (dirtyFlags != 0) {
                                graphics.setClip(0, 0, 176, 220);
                                if (!firstLaunch) {
                                    drawFrame(0, 0, 176, 220);
                                } else {
                                    fillBackground(0, 0, 176, 220);
                                }
                                if (!firstLaunch) {
                                    sprites[62].draw(61, 88, 20, 0);
                                }
                                dirtyFlags = 0;
                            }
                            drawLoadingBar(195, 113);
                            break;
                        case 9:
                            // Bit 1 escalates to a full redraw, and any full redraw (mask 0x18)
                            // clears the screen before the page draws.
                            if ((dirtyFlags & 1) != 0) {
                                dirtyFlags = -1;
                            }

                            graphics.setClip(0, 0, 176, 220);

                            if ((dirtyFlags & 0x18) != 0) {
                                clearScreen();
                            }

                            switch (menuPage) {
                                case 7:
                                case 9:
                                    // Pages 7 and 9 redraw the frame, title and list only on full
                                    // redraws; the selection highlight is redrawn every frame on
                                    // top.
                                    if ((dirtyFlags & 8) != 0 || (dirtyFlags & 0x10) != 0) {
                                        drawFrame(25, 25, 126, 157);
                                        drawTitleBar(88, 41);
                                        drawMenuList(117);
                                    }
                                    drawMenuSelection(117);
                                    break;
                                case 10:
                                    // Trade page, drawn only while the tradeCheck comparison
                                    // holds.
                                    if (tradeCheck == computeKey(checkValues[6]) - checkOffset) {
                                        drawFrame(0, 0, 176, 207);
                                        drawTitleBar(88, 17);

                                        // Owned items are laid out five per row, 30 pixels apart,
                                        // each row rowHeight tall (lineSpacing + 27, room for a
                                        // badge and its count). The block is centred on y 74, and
                                        // every row starts at columnX of the items still to place,
                                        // so a short last row is centred by itself.
                                        int rowHeight = Sprite.lineSpacing() + 25 + 2;
                                        int remaining;
                                        int rows = rowOf(remaining = countUsedSlots());
                                        int badgeX = columnX(remaining);
                                        int badgeY = 74 - (rows * rowHeight >> 1) + 12;
                                        int column = 0;
                                        int flipFrameCount = sprites[62].frameCount(6);
                                        for (int slot = 0; slot < 10; slot++) {
                                            if (ownedResources[slot] != 0) {
                                                // An item whose flip animation is running (badgeAnim
                                                // between 0 and the frame count) plays one frame per
                                                // paint; otherwise the static badge is drawn,
                                                // highlighted when it is the selection.
                                                if (badgeAnim[slot] >= 0 && badgeAnim[slot] < flipFrameCount) {
                                                    sprites[62].drawAnimFrame(6, badgeAnim[slot], badgeX, badgeY, 0);
                                                    badgeAnim[slot]++;
                                                } else {
                                                    drawBadge(slot, badgeX, badgeY, true, slot == tradeSelection, true);
                                                }
                                                sprites[3].setFrame(0);
                                                drawNumber(3, resourceCounts[slot], badgeX, badgeY + 12 + 2, 17);
                                                if (slot == tradeSelection) {
                                                    sprites[62].draw(28, badgeX, badgeY, 0);
                                                }
                                                column++;
                                                remaining--;
                                                if (column == 5) {
                                                    badgeY += rowHeight;
                                                    badgeX = columnX(remaining);
                                                    column = 0;
                                                } else {
                                                    badgeX += 30;
                                                }
                                            }
                                        }

                                        // Trade panel: the give and get badges follow tradeStep.
                                        // Step 0 shows only the item to get; step 1 fixes it and
                                        // previews the selection as the item to give unless it is
                                        // the same item; step 2 shows both and the amounts.
                                        if (tradeOpen) {
                                            int giveSlot = -1;
                                            int getSlot = -1;
                                            if (tradeStep == 0) {
                                                getSlot = tradeSelection;
                                            } else if (tradeStep == 1) {
                                                getSlot = tradeTarget;
                                                if (tradeSelection != getSlot) {
                                                    giveSlot = tradeSelection;
                                                }
                                            } else if (tradeStep == 2) {
                                                getSlot = tradeTarget;
                                                giveSlot = tradeSource;
                                            }
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[153], 63, 122, 17, -1, -1);
                                            drawTextBox(4, texts[154], 113, 122, 17, -1, -1);
                                            int tradeY = 122 + (Sprite.textHeight + 12 + 2);
                                            drawBadge(giveSlot, 63, tradeY, true, false, giveSlot != -1);
                                            drawBadge(getSlot, 113, tradeY, true, false, getSlot != -1);
                                            sprites[55].draw(0, 88, tradeY, 0);
                                            if ((tradeStep == 1 || tradeStep == 2) && giveSlot != -1) {
                                                // Rate labels read "rate for 1": the give side shows
                                                // exchangeRate(get, give) and the get side shows 1.
                                                drawSmallNumber(exchangeRate(getSlot, giveSlot), 63, tradeY);
                                                drawSmallNumber(1, 113, tradeY);
                                            }
                                            if (tradeStep == 2) {
                                                sprites[3].setFrame(0);
                                                drawNumber(3, exchangeRate(tradeTarget, tradeSource) * tradeAmount, 49, tradeY, 10);
                                                drawNumber(3, tradeAmount, 129, tradeY, 6);
                                            }
                                            // Hint text: step 1 uses texts[157], step 2 texts[155]
                                            // and step 0 texts[156].
                                            int hintIndex = tradeStep == 1 ? 157 : tradeStep != 2 ? 156 : 155;
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[hintIndex], 88, 188, 3, 160, -1);
                                        }

                                        if (tradeOpen && tradeStep == 2) {
                                            // The bar shows how much of the largest tradeable
                                            // multiple is being given. With rate 3, amount 2 and
                                            // 10 held: filled = 80 * 6 = 480, divided by 10 / 3 *
                                            // 3 = 9, gives 53 of the 80 pixels.
                                            int filled = 80 * (exchangeRate(tradeTarget, tradeSource) * tradeAmount);
                                            int rate = exchangeRate(tradeTarget, tradeSource);
                                            BattleUnit.drawProgressBar(48, 170, 80, 9, 0, 16777215, filled / (resourceCounts[tradeSource] / rate * rate));
                                            drawArrow(9, animFrame >> 2 & 1, 48, 174, 0, false);
                                            drawArrow(8, animFrame >> 2 & 1, 128, 174, 1, false);
                                        }
                                    }
                                    break;
                                case 11: {
                                    // Building page: selection - 1 is the building type, and
                                    // textHeight centres the two-line label and cost block around
                                    // y 59.
                                    int building = selection - 1;
                                    int textHeight = lineHeight() - 2;
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawTitleBar(103, 16);
                                        if (buildLevel == 0) {
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[152], 103, 126, 3, 131, -1);
                                        } else if ((menuItems[selection] & 0x1000) != 0) {
                                            // For a locked building all 23 entries of
                                            // BattleUnit.discovered are cleared and only this
                                            // building is revealed before its text is drawn.
                                            resetBuffer((byte[]) null);
                                            appendBytes(texts[151]);
                                            for (int type = 0; type < 23; type++) {
                                                BattleUnit.discovered[type] = 0;
                                            }
                                            BattleUnit.revealUnit(building);
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, textBuffer, 103, 126, 3, 131, -1);
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[84 + building], 103, 39, 3, 131, -1);
                                        } else {
                                            int offset = titleOffset();
                                            sprites[4].setFrame(1);
                                            drawTextBox(4, texts[84 + building], 103, 32 + offset, 3, -1, -1);
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[107 + building], 103, 169, 3, 131, -1);
                                            drawBuildingImage(building, 103, 110);
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[150], 103, 59 - (textHeight >> 1), 17, -1, -1);
                                        }
                                    }
                                    // The cost row is redrawn every frame when the building is not
                                    // locked and buildLevel is above 0.
                                    if ((menuItems[selection] & 0x1000) == 0 && buildLevel > 0) {
                                        drawCostRow(103, 59 + (textHeight >> 1) - 12, BattleUnit.unitTypes[building], 2, 3, null, BattleUnit.unitTypes[building], 1, building);
                                    }
                                    drawItemList(7, 10, 29, 187, 5, 0, buildOptions);
                                    // The right soft key is 42 only when none of 0x8000, 0x1000 or
                                    // 0x800 is set and buildLevel is above 0; otherwise 1.
                                    menuItems[menuItems.length - 1] = (short) ((menuItems[selection] & 0x9800) == 0 && buildLevel > 0 ? 42 : 1);
                                    break;
                                }
                                case 12: {
                                    BattleUnit unit;
                                    // Unit panel for the unit at BattleUnit.selectedIndex:
                                    // stats[1] is its type and stats[0] its state. When canMove is
                                    // false the state text is appended to the name and the needs
                                    // and products rows are drawn.
                                    int type = (unit = unitAt(BattleUnit.selectedIndex)).stats[1];
                                    int state = unit.stats[0];
                                    boolean ready = BattleUnit.canMove(unit, false);
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawTitleBar(103, 21);
                                        resetBuffer(texts[84 + type]);
                                        if (!ready) {
                                            appendChar(':');
                                            appendChar(' ');
                                            appendBytes(texts[166 + state - 3]);
                                        }
                                        sprites[4].setFrame(0);
                                        drawTextBox(4, textBuffer, 103, 43, 3, 131, -1);
                                        if (!ready) {
                                            int needHeight = lineHeight() - 2;
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[164], 103, 79 - (needHeight >> 1), 3, -1, -1);
                                            int needY = 79 + (needHeight >> 1) - 12;
                                            short[] needs = BattleUnit.unitTypes[unit.stats[1]];
                                            int needSlots = BattleUnit.countSlots(unit.stats[1]);
                                            // Needs are laid out right to left, 25 pixels per icon
                                            // plus 2 between. With 2 slots the width is 25 * 3 + 4
                                            // = 79, so icons sit at x 130, 103 and 76; without a
                                            // main need (column 15 is 100) one icon less is
                                            // counted.
                                            int rowWidth = 25 * (needSlots + 1) + (needSlots << 1);
                                            if (needs[15] == 100) {
                                                rowWidth = rowWidth - 25 - 2;
                                            }
                                            int needX = 103 + (rowWidth >> 1) - 12;
                                            if (needs[15] != 100) {
                                                drawIcon(needs[15], needX, needY, true);
                                                drawSmallNumber(unit.stats[9], needX, needY);
                                                needX = needX - 25 - 2;
                                            }
                                            for (int slot = 0; slot < 3; slot++) {
                                                short need;
                                                // Slot values -1 and -2 are skipped and 100 ends the
                                                // list; each remaining need shows its icon and the
                                                // current count from stats[6 + slot].
                                                if ((need = needs[12 + slot]) != -1 && need != -2) {
                                                    if (need == 100) {
                                                        break;
                                                    }
                                                    drawIcon(need, needX, needY, true);
                                                    drawSmallNumber(unit.stats[6 + slot], needX, needY);
                                                    needX = needX - 25 - 2;
                                                }
                                            }
                                            int makeHeight = lineHeight() - 2;
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[165], 103, 124 - (makeHeight >> 1), 3, -1, -1);
                                            int makeY = 124 + (makeHeight >> 1) - 12;
                                            short[] makes = BattleUnit.unitTypes[type];
                                            int makeSlots;
                                            int makeWidth;
                                            if ((makeSlots = BattleUnit.countSlots(type)) == 0) {
                                                makeWidth = 25;
                                            } else if ((makeWidth = 25 * (makeSlots + 1) + 2 * (makeSlots + 1) + 12) > 131) {
                                                makeWidth = 131;
                                            }
                                            int left;
                                            int makeX = (left = 103 - (makeWidth >> 1)) + makeWidth - 12;
                                            if (makes[15] != 100) {
                                                drawIcon(makes[15], makeX, makeY, true);
                                                drawSmallNumber(BattleUnit.getRange(type), makeX, makeY);
                                            }
                                            if (makeSlots > 0) {
                                                int arrowX = makeX - 12 - 6 - 2;
                                                sprites[55].draw(0, arrowX, makeY, 0);
                                                int inputX = arrowX - 6 - 2 - 12;
                                                int spacing = 0;
                                                if (makeSlots > 1) {
                                                    // Inputs are spread evenly between the left edge and
                                                    // the arrow: with the left icon centre at L and the
                                                    // first input at X, three inputs are spaced (X - L)
                                                    // / 2 apart; one input needs no spacing.
                                                    spacing = (inputX - (left + 12)) / (makeSlots - 1);
                                                }
                                                for (int slot = 0; slot < 3; slot++) {
                                                    short input;
                                                    if ((input = makes[12 + slot]) != -1 && input != -2) {
                                                        if (input == 100) {
                                                            break;
                                                        }
                                                        drawIcon(input, inputX, makeY, true);
                                                        inputX -= spacing;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A unit that can move shows its card and a row of
                                            // maxLevel badges, 27 pixels apart and centred on x
                                            // 103, with the first stats[32] lit.
                                            drawCard(25, 0, 103, 79);
                                            sprites[68].draw(type, 103, 79, 0);
                                            int levelHeight = lineHeight() - 2;
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[179], 103, 124 - (levelHeight >> 1), 3, -1, -1);
                                            int maxLevel = BattleUnit.getLevelStat(type, 0);
                                            int reachedLevel = unit.stats[32];
                                            int starY = 124 + (levelHeight >> 1) - 12;
                                            int starX = 103 - (25 * maxLevel + 2 * (maxLevel - 1) >> 1) + 12;
                                            for (int star = 0; star < maxLevel; star++) {
                                                drawBadge(10, starX, starY, true, false, star < reachedLevel);
                                                starX += 27;
                                            }
                                        }
                                        sprites[4].setFrame(0);
                                        int action;
                                        // Footer text: actions 161 and 162 use texts[172], or
                                        // texts[175] when the unit's state is 5; action 160 uses
                                        // 174, action 163 uses 176, and anything else 171 +
                                        // selection - 1.
                                        drawTextBox(4, texts[(action = menuItems[selection] & 0x7ff) != 162 && action != 161
                                                ? action == 160 ? 174 : action == 163 ? 176 : 171 + selection - 1
                                                : unitAt(BattleUnit.selectedIndex).stats[0] != 5 ? 172 : 175], 103, 169, 3, 131, -1);
                                    }
                                    drawItemList(7, 27, 29, 153, 4, state != 5 ? 36 : 40, null);
                                    break;
                                }
                                case 13:
                                    // Message page: the list is redrawn every frame because rows
                                    // animate.
                                    drawFrame(0, 0, 176, 207);
                                    animatingMessages = false;
                                    if (messageCount <= 0) {
                                        drawTitleBar(87, 12);
                                        sprites[4].setFrame(0);
                                        drawTextBox(4, texts[148], 87, 116, 3, 130, -1);
                                    } else {
                                        drawTitleBar(87, 12);
                                        graphics.setClip(7, 12, 161, 183);
                                        int top = 39;
                                        // Rows are drawn from lastMessage down, stopping before a
                                        // row would pass y 194; each row advances top by its
                                        // height plus 6.
                                        for (int msg = lastMessage; msg >= 0 && top + messageHeights[msg] + 6 + messageSpacing[msg] <= 194; msg--) {
                                            int height = messageHeights[msg];
                                            int slide = 0;
                                            int icon = -1;
                                            int centerY = top + (height >> 1);
                                            if (isSelectable(msg)) {
                                                if (messageFlash[msg] > 0) {
                                                    if (isMarked(msg)) {
                                                        int frames = sprites[62].frameCount(2);
                                                        sprites[62].drawAnimFrame(2, frames - messageFlash[msg], 21, centerY, 0);
                                                    } else {
                                                        // A flashing unmarked row slides in from the right
                                                        // with a quadratic ease: flash 3 gives 130 pixels, 2
                                                        // gives 57, 1 gives 14 and 0 none. A marked row
                                                        // instead plays sprite 62's animation backwards as
                                                        // the count falls.
                                                        slide = 130 * messageFlash[msg] * messageFlash[msg] / 9;
                                                        icon = 22;
                                                    }
                                                    animatingMessages = true;
                                                } else if (isMarked(msg)) {
                                                    icon = 23;
                                                } else {
                                                    icon = 22;
                                                }
                                            } else if (messageFlash[msg] > 0) {
                                                int frames = sprites[62].frameCount(7);
                                                if (isMarked(msg)) {
                                                    sprites[62].drawAnimFrame(7, frames - messageFlash[msg], 21, centerY, 0);
                                                } else {
                                                    slide = 130 * messageFlash[msg] * messageFlash[msg] / 9;
                                                    icon = 56;
                                                }
                                                animatingMessages = true;
                                            } else if (isMarked(msg)) {
                                                icon = 42;
                                            } else {
                                                icon = 56;
                                            }
                                            // The flash count falls by one each drawn frame, so a
                                            // row's entry animation lasts as many frames as its
                                            // starting count.
                                            if (messageFlash[msg] > 0) {
                                                messageFlash[msg]--;
                                            }
                                            if (icon != -1) {
                                                sprites[62].draw(icon, 21, centerY, 0);
                                            }
                                            int font;
                                            // Selectable rows use font 3 and the others font 4.
                                            if (isSelectable(msg)) {
                                                font = 3;
                                            } else {
                                                font = 4;
                                            }
                                            sprites[font].setFrame(0);
                                            drawTextBox(font, messages[messageTexts[msg]], slide + 38, centerY, 6, 130, -1);
                                            top += height + 6;
                                            if (msg == selectedMessage) {
                                                sprites[62].draw(29, 21, centerY, 0);
                                            }
                                        }
                                        graphics.setClip(0, 0, 176, 220);
                                        // Scroll arrows appear only when findNextSelectable finds
                                        // another selectable row in that direction; they blink
                                        // with bit 2 of arrowTicks.
                                        int arrowHeight = sprites[62].getHeight(sprites[62].frameIndex(0, 0));
                                        if (findNextSelectable(selectedMessage, 1) != -1) {
                                            drawArrow(0, arrowTicks >> 2 & 1, 21, 12 + arrowHeight, 0, true);
                                        }
                                        if (findNextSelectable(selectedMessage, -1) != -1) {
                                            drawArrow(1, arrowTicks >> 2 & 1, 21, 195 - arrowHeight, 2, true);
                                        }
                                        graphics.setClip(0, 0, 176, 220);
                                    }
                                    // Once nothing animates and the left soft key is 1, the soft
                                    // keys become 2 and 3, the dialog closes and the next frame
                                    // repaints fully.
                                    if (!animatingMessages && menuItems[menuItems.length - 2] == 1) {
                                        menuItems[menuItems.length - 2] = 2;
                                        menuItems[menuItems.length - 1] = 3;
                                        dialogOpen = false;
                                        dirtyFlags = -1;
                                    }
                                    break;
                                case 14: {
                                    // Offer page: the first int of the offer is the unit type, and
                                    // the cost row is drawn only when bits 0x4 and 0x8 of its
                                    // second int are clear.
                                    int type = offers[6 * offerIndex];
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawUnitPortrait(10, 65, BattleUnit.getLevelStat(type, 0));
                                        sprites[4].setFrame(0);
                                        drawTextBox(4, texts[107 + type], 88, 145, 3, 162, -1);
                                    }
                                    drawItemTree(0, 88, 23, 44, 0, 0);
                                    if ((offers[6 * offerIndex + 1] & 0xc) == 0) {
                                        drawCostRow(88, 183, BattleUnit.unitTypes[type], 2, 3, null, BattleUnit.unitTypes[type], 1, type);
                                    }
                                    break;
                                }
                                case 15: {
                                    // Level selection: selection - 1 is the level, locked comes
                                    // from 0x1000 and playable from action 163; the box at the
                                    // bottom holds the level goal while it has no stars, or its
                                    // stars once it has some.
                                    int level = selection - 1;
                                    int locked = (menuItems[selection] & 0x1000) != 0 ? 1 : 0;
                                    int playable = (menuItems[selection] & 0x7ff) == 163 ? 1 : 0;
                                    int textHeight = lineHeight();
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawTitleBar(88, 18);
                                        graphics.setColor(-663123);
                                        graphics.drawRect(17, 155, 142, 41);
                                        if (playable != 0) {
                                            if (isAlive(level)) {
                                                if (starRating(levelRecords[level] & 0xff) == 0) {
                                                    sprites[4].setFrame(0);
                                                    resetBuffer(texts[213 + level]);
                                                    appendMarker('^', levelGoal(level));
                                                    drawTextBox(4, textBuffer, 88, 175, 3, 140, -1);
                                                } else {
                                                    sprites[4].setFrame(0);
                                                    drawTextBox(4, texts[226], 88, 175 - (textHeight >> 1), 17, -1, -1);
                                                }
                                            } else if (locked == 0) {
                                                sprites[4].setFrame(0);
                                                drawTextBox(4, texts[226], 88, 175 - (textHeight >> 1), 17, -1, -1);
                                            }
                                        }
                                    }
                                    if (playable != 0) {
                                        if (isAlive(level)) {
                                            if (starRating(levelRecords[level] & 0xff) != 0) {
                                                drawStars(level, 17, 142, 175 + (textHeight >> 1) - 12, 6);
                                            }
                                        } else if (locked == 0) {
                                            drawStars(level, 17, 142, 175 + (textHeight >> 1) - 12, 6);
                                        } else {
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[227], 88, 175, 17, 142, -1);
                                        }
                                    }
                                    int arrowHeight = sprites[62].getHeight(sprites[62].frameIndex(0, 0)) + 2;
                                    // Three 29-pixel rows (87) and two arrows share 124 pixels,
                                    // and what is left is split into four gaps; an arrow height of
                                    // 10 gives (124 - 20 - 87) / 4 = 4.
                                    int gap = (124 - (arrowHeight << 1) - 87) / 4;
                                    int shown = 0;
                                    int rowY = 28 + arrowHeight + 14 + gap;
                                    // The highlight toggles every 4 ticks normally and every tick
                                    // while flashTicks is positive.
                                    int blinkShift = flashTicks <= 0 ? 2 : 0;
                                    int highlight = (selectionTicks >> blinkShift & 1) == 0 ? 1 : 0;
                                    int item = findFirstVisibleIndex(3);
                                    // At most three items are shown, starting at
                                    // findFirstVisibleIndex(3) and stopping before the two
                                    // soft-key entries at the end of menuItems.
                                    while (item <= menuItems.length - 3 && shown < 3) {
                                        // Hidden entries take no row
                                        if ((menuItems[item] & 0x4000) != 0) {
                                            item++;
                                            continue;
                                        }
                                        int action = menuItems[item] & 0x7ff;
                                        int label = -1;
                                        if (action == 160) {
                                            int cardFrame = 1;
                                            if (item == selection && highlight != 0) {
                                                cardFrame = 0;
                                            }
                                            drawCard(25, cardFrame, 21, rowY);
                                            sprites[68].draw(39, 21, rowY, 0);
                                            label = 174;
                                        } else {
                                            // Card look by priority: lit selection, then locked
                                            // (frame 2), then 0x8000 (card 24), then no stars,
                                            // then 0x800 (frame 3). Unselected rows are drawn only
                                            // on full redraws so the backdrop is not repainted
                                            // every frame.
                                            int stars = starRating(levelRecords[item - 1] & 0xff);
                                            boolean unlocked = isUnlocked(item - 1);
                                            if (item == selection || (dirtyFlags & 0x18) != 0) {
                                                int cardType = 25;
                                                int cardFrame = 1;
                                                if (item == selection && highlight != 0) {
                                                    cardType = 25;
                                                    cardFrame = 0;
                                                } else if ((menuItems[item] & 0x1000) != 0) {
                                                    cardType = 25;
                                                    cardFrame = 2;
                                                } else if ((menuItems[item] & 0x8000) != 0) {
                                                    cardType = 24;
                                                    cardFrame = 0;
                                                } else if (stars == 0) {
                                                    cardType = 25;
                                                    cardFrame = 0;
                                                } else if ((menuItems[item] & 0x800) != 0) {
                                                    cardType = 25;
                                                    cardFrame = 3;
                                                }
                                                drawCard(cardType, cardFrame, 21, rowY);
                                                if (unlocked) {
                                                    int starWidth = sprites[63].getFrameWidth(stars);
                                                    sprites[63].draw(stars, 7 + (starWidth >> 1) + 14, rowY, 0);
                                                }
                                                if ((dirtyFlags & 0x18) != 0) {
                                                    // Labels come from texts[194 + level] for locked
                                                    // levels and texts[181 + level] otherwise, using
                                                    // item - 1 as the level.
                                                    label = ((menuItems[item] & 0x1000) != 0 ? 194 : 181) + item - 1;
                                                }
                                            }
                                        }
                                        if (label != -1) {
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[label], 36, rowY, 6, 133, -1);
                                        }
                                        if (item == selection) {
                                            sprites[62].draw(28, 21, rowY, 0);
                                        }
                                        shown++;
                                        item++;
                                        rowY = rowY + gap + 29;
                                    }
                                    // Unused row positions are filled with sprite 62's icon 24 on
                                    // full redraws, so the list always shows three rows.
                                    if ((dirtyFlags & 0x18) != 0) {
                                        for (int empty = shown; empty < 3; empty++) {
                                            sprites[62].draw(24, 21, rowY, 0);
                                            rowY = rowY + gap + 29;
                                        }
                                    }
                                    int first;
                                    // Up and down arrows appear while the selection is after the
                                    // first or before the last visible item; -1 from either lookup
                                    // hides its arrow.
                                    if ((first = firstVisibleItem()) >= 0 && selection > first) {
                                        drawArrow(0, arrowTicks >> 2 & 1, 21, 28 + arrowHeight, 0, true);
                                    }
                                    int last;
                                    if ((last = lastVisibleItem()) >= 0 && selection < last) {
                                        drawArrow(1, arrowTicks >> 2 & 1, 21, 152 - arrowHeight, 2, true);
                                    }
                                    break;
                                }
                                case 16:
                                    // Building detail page: the heading text, two line breaks and
                                    // the building name between '~' marks go into the shared
                                    // buffer before drawing.
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(6, 8, 164, 196);
                                        resetBuffer(texts[180]);
                                        appendChar('\n');
                                        appendChar('\n');
                                        appendChar('~');
                                        appendBytes(texts[84 + labelIndex]);
                                        appendChar('~');
                                        sprites[4].setFrame(0);
                                        drawTextBox(4, textBuffer, 88, 45, 3, 148, -1);
                                        sprites[4].setFrame(0);
                                        drawTextBox(4, texts[107 + labelIndex], 88, 170, 3, 148, -1);
                                        drawBuildingImage(labelIndex, 88, 118);
                                    }
                                    break;
                                case 17:
                                    // Runs only when the infoCheck comparison holds and on a full
                                    // redraw. The lines from firstItem to lastItem are measured
                                    // first, each adding textHeight plus the font's priority, so
                                    // the frame is sized and centred around them before they are
                                    // drawn.
                                    if (infoCheck == computeKey(checkValues[5]) - checkOffset && (dirtyFlags & 8) != 0) {
                                        int totalHeight = 0;
                                        for (int line = firstItem; line <= lastItem; line++) {
                                            prepareText(4, texts[line], 17, 140);
                                            totalHeight += Sprite.textHeight + sprites[4].priority;
                                        }
                                        drawFrame(8, 98 - (totalHeight >> 1), 160, 24 + totalHeight);
                                        int lineY = 110 - (totalHeight >> 1);
                                        for (int line = firstItem; line <= lastItem; line++) {
                                            sprites[4].setFrame(0);
                                            drawTextBox(4, texts[line], 88, lineY, 17, 140, -1);
                                            lineY += Sprite.textHeight + sprites[4].priority;
                                        }
                                    }
                                    break;
                                case 18:
                                    drawMainMenu();
                                    break;
                                case 19:
                                    drawOptionsMenu();
                                    break;
                                default:
                                    break;
                            }

                            if (currentScreen != 6) {
                                drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 217);
                            }
                            dirtyFlags = 0;
                            // Leaves the clip on the area between the top and bottom bars for
                            // whatever draws after the menu this frame.
                            graphics.setClip(0, 20, 176, 167);
                            break;
                        case 5:
                            graphics.setClip(0, 0, 176, 220);

                            // Title page: the backdrop is rebuilt when dirtyMask is set, and the
                            // prompt is redrawn only when the 700 ms blink toggles or something
                            // else requests it.
                            if (menuPage == 3) {
                                if (dirtyMask != 0) {
                                    drawFullScreen(true);
                                }
                                if (getTimeChecked() - blinkTimer > 700L) {
                                    blinkOn = !blinkOn;
                                    blinkTimer = getTimeChecked();
                                    dirtyFlags = -1;
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                    if (blinkOn) {
                                        sprites[3].setFrame(0);
                                        drawTextBox(3, texts[8], 88, 140, 3, -1, -1);
                                    }
                                    sprites[3].setFrame(0);
                                    drawTextBox(3, messages[130], 88, 217, 33, -1, -1);
                                }
                            } else if (menuPage == 1) {
                                // Level map backdrop: all level icons are drawn offscreen from 11
                                // down to 0, unlocked ones in style 0, then the map overlay and
                                // soft keys, so that later frames only copy it.
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    for (int level = 11; level >= 0; level--) {
                                        drawLevelIcon(level, level <= unlockedLevel ? 0 : 1);
                                    }
                                    sprites[64].setFrame(0);
                                    sprites[64].draw(0, 88, 110, 0);
                                    drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                graphics.setClip(0, 0, 176, 220);
                                int level = selection - 1;
                                int lit = 0;
                                // Blink the newly unlocked level until it has been shown
                                if (!newLevelShown && flashTicks <= 0) {
                                    lit = (newLevelBlink >> 2 & 1) != 0 ? 1 : 0;
                                    if (level != unlockedLevel) {
                                        drawLevelIcon(unlockedLevel, lit != 0 ? 1 : 0);
                                    }
                                    if (--newLevelBlink <= 0) {
                                        newLevelShown = true;
                                    }
                                }
                                // During a flash the cursor alternates every frame; otherwise it
                                // blinks with bit 3 of selectionTicks.
                                if (flashTicks > 0) {
                                    lit = (flashTicks & 1) == 0 ? 1 : 0;
                                } else if (newLevelShown || level != unlockedLevel) {
                                    lit = (selectionTicks >> 3 & 1) == 0 ? 1 : 0;
                                }
                                drawLevelIcon(level, 0);
                                if (flashTicks <= 0 || lit != 0) {
                                    // The cursor is placed on the level's icon through sprite 64's
                                    // frame offsets for frame 35 + level, relative to the map
                                    // centre at 88, 110.
                                    int cursorX = 88 + sprites[64].frameOffsetX(35 + level);
                                    int cursorY = 110 + sprites[64].frameOffsetY(35 + level);
                                    int cursorFrame = 0;
                                    if (lit != 0) {
                                        cursorFrame = 1;
                                    }
                                    sprites[65].draw(cursorFrame, cursorX, cursorY, 0);
                                    // A direction animation is drawn for each neighbouring level
                                    // that findSlotValue finds.
                                    if (findSlotValue(3) != -1) {
                                        sprites[65].drawAnimFrame(0, menuCursor.frame, cursorX, cursorY, 0);
                                    }
                                    if (findSlotValue(4) != -1) {
                                        sprites[65].drawAnimFrame(1, menuCursor.frame, cursorX, cursorY, 0);
                                    }
                                    if (findSlotValue(1) != -1) {
                                        sprites[65].drawAnimFrame(2, menuCursor.frame, cursorX, cursorY, 0);
                                    }
                                    if (findSlotValue(2) != -1) {
                                        sprites[65].drawAnimFrame(3, menuCursor.frame, cursorX, cursorY, 0);
                                    }
                                }
                                sprites[64].setFrame(0);
                                sprites[64].setFrame(0);
                                sprites[64].draw(3, 88, 110, 0);
                                sprites[4].setFrame(0);
                                drawTextBox(4, texts[47 + level], 88, 17, 3, -1, -1);
                            } else if (menuPage == 8) {
                                // Statistics page, built offscreen once: each label-and-number
                                // line comes from statValues, and the rank line at the bottom is
                                // centred as a whole.
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    drawFrame(0, 0, 176, 220);
                                    sprites[3].setFrame(0);
                                    drawTextBox(3, texts[59], 88, 26, 3, -1, -1);
                                    sprites[4].setFrame(1);
                                    resetBuffer(texts[60]);
                                    appendChar(' ');
                                    appendNumber(statValues[0], false);
                                    drawTextBox(4, textBuffer, 8, 49, 6, -1, -1);
                                    sprites[4].setFrame(0);
                                    drawNumberLabel(61, statValues[10], statValues[11]);
                                    drawStatLine(66, statValues[12]);
                                    drawNumberLabel(62, statValues[2], statValues[3]);
                                    drawStatLine(83, statValues[4]);
                                    drawNumberLabel(63, statValues[5], statValues[6]);
                                    drawStatLine(100, statValues[7]);
                                    resetBuffer(texts[64]);
                                    appendChar(' ');
                                    drawStatLine(117, statValues[9]);
                                    sprites[34].draw(3 + statValues[8], 8 + Sprite.textWidth, 117, 0);
                                    drawNumberLabel(65, statValues[13], statValues[14]);
                                    drawStatLine(134, statValues[15]);
                                    resetBuffer(texts[66]);
                                    appendChar(' ');
                                    appendInt(statValues[16]);
                                    drawTextBox(4, textBuffer, 8, 151, 6, -1, -1);
                                    resetBuffer(texts[67]);
                                    appendChar(' ');
                                    appendInt(statValues[18]);
                                    drawTextBox(4, textBuffer, 8, 168, 6, -1, -1);
                                    sprites[62].draw(18, 88, 178, 0);
                                    sprites[4].setFrame(0);
                                    // The rank line is centred as one block: labelWidth covers
                                    // texts[68] plus 19 pixels for the icon, the rank name ends at
                                    // rankX, the icon sits just left of the name and the label
                                    // starts at the block's left edge.
                                    int rank = statValues[1];
                                    prepareText(4, texts[68], 6, -1);
                                    int labelWidth = 19 + Sprite.textWidth;
                                    prepareText(4, texts[69 + rank], 10, -1);
                                    int totalWidth = labelWidth + Sprite.textWidth;
                                    int rankX = 88 + (totalWidth >> 1);
                                    drawText(4, rankX, 196);
                                    drawRankIcon(rank, rankX - (Sprite.textWidth + 3), 196);
                                    drawTextBox(4, texts[68], 88 - (totalWidth >> 1), 196, 6, -1, -1);
                                    drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                            } else if (menuPage == 2) {
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    drawFrame(0, 0, 176, 220);
                                    drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                // The scroll lines are clipped to the window from y 27 to 193 and
                                // the window is cleared each frame.
                                graphics.setClip(9, 27, 159, 166);
                                fillBackground(9, 27, 159, 166);
                                sprites[3].setFrame(0);
                                int lineY = scrollOffset;
                                int line = scrollLine;
                                // The 129 scrolling lines wrap around
                                while (lineY < 193) {
                                    prepareText(3, messages[line], 17, 158);
                                    drawText(3, 88, lineY);
                                    if (line == scrollLine) {
                                        lineStep = Sprite.textHeight + lineGap;
                                    }
                                    lineY += Sprite.textHeight + lineGap;
                                    if (line == 128) {
                                        line = 0;
                                    } else {
                                        line++;
                                    }
                                }
                                graphics.setClip(0, 0, 176, 220);
                            } else if (menuPage == 18) {
                                drawMainMenu();
                            } else if (menuPage == 19) {
                                drawOptionsMenu();
                            } else if (menuPage == 20) {
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    drawFrame(0, 0, 176, 220);
                                    drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                sprites[3].setFrame(0);
                                drawTextBox(3, texts[273], 88, 110, 3, 156, -1);
                            } else {
                                // Other menu pages: the full backdrop and the list are rebuilt
                                // offscreen, and only the selection is redrawn each frame.
                                if (dirtyMask != 0) {
                                    drawFullScreen(currentScreen != 6);
                                    bindOffscreen();
                                    drawMenuList(140);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                drawMenuSelection(140);
                            }

                            dirtyMask = 0;
                            dirtyFlags = 0;
                            graphics.setClip(0, 0, 176, 220);
                            break;
                        case 6:
                            // Confirmation screen: action 29 draws the full background and others
                            // a box sized to the text, with commands 36 and 35 as soft keys; the
                            // full-redraw bits are cleared once drawn.
                            if ((dirtyFlags & 8) != 0) {
                                prepareText(3, texts[lastAction], 3, 139);
                                if (lastAction == 29) {
                                    drawBackground();
                                } else {
                                    clearScreen();
                                    int boxHeight = Sprite.textHeight + 37;
                                    drawFrame(0, 110 - (boxHeight >> 1), 176, boxHeight);
                                }
                                sprites[3].setFrame(0);
                                drawText(3, 88, 110);
                                drawSoftKeys(36, 35, 217);
                                dirtyFlags &= ~0x18;
                            }
                            break;
                        case 8:
                            Sprite.tintMode = 0;
                            // Any backdrop rebuild on the map also forces a full repaint and marks
                            // the map dirty.
                            if (dirtyMask != 0) {
                                dirtyFlags = -1;
                            }
                            if (dirtyMask != 0) {
                                mapDirty = true;
                            }

                            if (gameState == 0) {
                                scrollMap();
                                renderFrame();
                                paintHud();
                            } else if (gameState == 1) {
                                if (dialogCheck == computeKey(checkValues[13]) - checkOffset) {
                                    // Dialog over the map, drawn only while the dialogCheck
                                    // comparison holds. Bit 1 redraws the map and bit 2 the box;
                                    // the text is laid out at width 146 and the lines from
                                    // firstLine are drawn, clamped to the lines that exist, with
                                    // the text shifted up by firstLine * lineHeightPx.
                                    if (dialogText != -1) {
                                        if ((dirtyFlags & 1) != 0) {
                                            scrollMap();
                                            renderFrame();
                                        }
                                        if (((dirtyFlags &= ~1) & 2) != 0) {
                                            dirtyFlags &= ~2;
                                            drawFrame(slideOffset + 1, 106, 174, 80);
                                            if (slideOffset == 0) {
                                                sprites[4].setFrame(0);
                                                drawTextBox(4, texts[12], slideOffset + 15 + 73, 179, 33, -1, -1);
                                            }
                                            int lines = visibleLines(firstLine, lineCount, maxLines);
                                            sprites[4].setFrame(0);
                                            byte[] text = messages[dialogText + textOffset];
                                            int textX = slideOffset + 15;
                                            int textY = 122 - firstLine * lineHeightPx;
                                            int lastShown = firstLine + lines - 1;
                                            int length = text != textBuffer ? text.length : textBufferLength;
                                            sprites[4].layoutText(text, 0, length, 20, 146, -1);
                                            if (lastShown > Sprite.lineCount - 1) {
                                                lastShown = Sprite.lineCount - 1;
                                            }
                                            sprites[4].drawTextRange(textX, textY, Sprite.lineStarts[firstLine], Sprite.lineStarts[lastShown + 1]);
                                            graphics.setClip(0, 0, 176, 220);
                                        }
                                        // The dialog box slides in, halving its offset each frame
                                        if (slideOffset != 0) {
                                            dirtyFlags |= 3;
                                        }
                                        slideOffset /= 2;
                                    } else {
                                        scrollMap();
                                        renderFrame();
                                    }
                                    // Black bars cover y 0 to 30 and 187 to 220, and the clip is
                                    // left on the map area between them.
                                    graphics.setClip(0, 0, 176, 220);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 30);
                                    graphics.fillRect(0, 187, 176, 33);
                                    graphics.setClip(0, 20, 176, 167);
                                }
                            } else if (gameState == 2) {
                                // The map is redrawn only while the mapCheck comparison holds; the
                                // HUD is drawn every frame.
                                if (mapCheck == computeKey(checkValues[19]) - checkOffset) {
                                    scrollMap();
                                    renderFrame();
                                }
                                paintHud();
                            } else if (gameState == 4) {
                                scrollMap();
                                renderFrame();
                                paintHud();
                                // The full-screen message and its blinking prompt are drawn only
                                // while the stageCheck comparison holds.
                                if (stageCheck == computeKey(checkValues[18]) - checkOffset) {
                                    graphics.setColor(14207152);
                                    graphics.fillRect(0, 0, 176, 220);
                                    sprites[3].setFrame(0);
                                    drawTextBox(3, texts[72], 88, 103, 3, -1, -1);
                                    if (blinkOn) {
                                        sprites[3].setFrame(0);
                                        drawTextBox(3, texts[9], 88, 157, 3, -1, -1);
                                    }
                                }
                            }
                            dirtyMask = 0;
                            break;
                        case 10:
                            drawFrame(0, 0, 176, 207);
                            graphics.setColor(0);
                            graphics.fillRect(0, 207, 176, 13);

                            // Pairs game: when updateTimer returns true the game ends through
                            // finishPairs.
                            if (gameMode == 0) {
                                if (updateTimer()) {
                                    finishPairs();
                                }
                                if (phase != 0) {
                                    drawTimer();
                                }
                                int lastFlipFrame = sprites[62].frameCount(3) - 1;
                                // matchDelay counts down to 0 and then on to -1; the comparison
                                // below runs on the frame it reaches 0, seven frames after the
                                // second card finishes turning.
                                matchDelay = matchDelay < 0 ? (byte) -1 : --matchDelay;
                                // Two cards are open: keep them if they match, else turn them back
                                if (openCards[0] != -1 && openCards[1] != -1 && matchDelay == 0) {
                                    if ((cards[openCards[0]] & 0x1f) != (cards[openCards[1]] & 0x1f)) {
                                        cards[openCards[0]] |= 0x20;
                                        cards[openCards[1]] |= 0x20;
                                        cards[openCards[0]] &= ~0x80;
                                        cards[openCards[1]] &= ~0x80;
                                    } else if (--matchCount == 0) {
                                        finishPairs();
                                    }
                                    cards[openCards[0]] &= ~0x100;
                                    cards[openCards[1]] &= ~0x100;
                                    openCards[1] = -1;
                                    openCards[0] = -1;
                                    flipFrames[1] = -1;
                                    flipFrames[0] = -1;
                                }
                                for (int card = 0; card < cardCount; card++) {
                                    // Cards sit on a 4-column grid with 29-pixel spacing from x 44
                                    // and y gridTop; card 5 is at x 73, y gridTop + 29.
                                    int x = 44 + card % 4 * 29;
                                    int y = gridTop + card / 4 * 29;
                                    if ((cards[card] & 0x40) != 0 && phase != 3) {
                                        int slot = (cards[card] & 0xf000) >> 12;
                                        // The flip animation is held during the instructions. On
                                        // its last frame the card becomes face up and open
                                        // (0x180), takes the first free openCards place, and the
                                        // comparison countdown starts once both places are taken.
                                        flipFrames[slot] += phase == 1 ? 0 : 1;
                                        sprites[62].drawAnimFrame(3, flipFrames[slot], x, y, 0);
                                        if (flipFrames[slot] == lastFlipFrame) {
                                            cards[card] |= 0x180;
                                            cards[card] &= ~0x40;
                                            if (openCards[0] == -1) {
                                                openCards[0] = card;
                                            } else if (openCards[1] == -1) {
                                                openCards[1] = card;
                                            }
                                            if (openCards[0] != -1 && openCards[1] != -1) {
                                                matchDelay = 7;
                                            }
                                        }
                                    } else if ((cards[card] & 0x100) != 0) {
                                        drawCard(25, 0, x, y);
                                        int symbol = cards[card] & 0x1f;
                                        sprites[68].draw(symbol, x, y, 0);
                                    } else if ((cards[card] & 0x80) != 0) {
                                        int symbol = cards[card] & 0x1f;
                                        drawCard(25, 1, x, y);
                                        sprites[68].draw(symbol, x, y, 0);
                                    } else {
                                        drawCard(24, 0, x, y);
                                    }
                                    if (card == cardCursor) {
                                        sprites[62].draw(28, x, y, 0);
                                    }
                                }
                                if (phase == 0) {
                                    drawIntro();
                                } else if (phase == 1) {
                                    drawInstructions(231, -1);
                                } else if (phase == 3) {
                                    drawResults();
                                }
                            } else if (gameMode == 1) {
                                // Quiz: the question falls by quizSettings[1][difficultyLevel]
                                // pixels per frame while answering; once its y would reach the
                                // line at 149 the current answer is submitted.
                                updateTimer();
                                if (answering && phase == 2) {
                                    if (21 + fallOffset < 149) {
                                        fallOffset += quizSettings[1][difficultyLevel];
                                    } else {
                                        submitAnswer();
                                    }
                                }
                                // After the last question and its feedback the results appear,
                                // scored against quizSettings[0][difficultyLevel] questions.
                                if (questionsLeft == 0 && feedbackTimer <= 0) {
                                    phase = 3;
                                    resultPercent = 100 * correctCount / quizSettings[0][difficultyLevel];
                                    showResult();
                                }
                                int questionY = 21 + fallOffset;
                                graphics.setClip(0, 0, 176, 149);
                                // The question is three cards 33 pixels apart from x 54: left
                                // operand, operator and right operand. Operator 0 shows texts[13];
                                // 1 to 3 show '/', '+' and '-' from the string.
                                for (int part = 0; part < 3; part++) {
                                    int x = 54 + part % 3 * 33;
                                    drawCard(25, (byte) (part != 1 ? 0 : 2), x, questionY);
                                    if (phase == 2) {
                                        resetBuffer((byte[]) null);
                                        if (part == 0) {
                                            appendInt(leftOperand);
                                        } else if (part == 2) {
                                            appendInt(rightOperand);
                                        } else if (operator == 0) {
                                            appendBytes(texts[13]);
                                        } else {
                                            appendChar("*/+-".charAt(operator));
                                        }
                                        sprites[4].setFrame(0);
                                        drawTextBox(4, textBuffer, x, questionY, 3, -1, -1);
                                    }
                                }
                                graphics.setClip(0, 0, 176, 220);
                                drawLine(12, 149, 164, 149);
                                // feedbackTimer counts down to 0 and then to -1. While positive
                                // the answer card shows frame 1 for right or 3 for wrong; at 0 the
                                // next question starts and answering reopens.
                                feedbackTimer = feedbackTimer < 0 ? (byte) -1 : --feedbackTimer;
                                int answerFrame = 2;
                                if (feedbackTimer > 0) {
                                    answerFrame = correctAnswer != answer ? 3 : 1;
                                } else if (feedbackTimer == 0) {
                                    answering = true;
                                    fallOffset = 0;
                                    answer = -1;
                                    nextQuestion();
                                }
                                drawCard(25, answerFrame, 88, 167);
                                sprites[62].draw(28, 88, 167, 0);
                                if (answer != -1) {
                                    resetBuffer((byte[]) null);
                                    appendInt(answer);
                                    sprites[4].setFrame(0);
                                    drawTextBox(4, textBuffer, 88, 167, 3, -1, -1);
                                }
                                resetBuffer(texts[236]);
                                appendInt(questionsLeft);
                                sprites[3].setFrame(0);
                                drawTextBox(3, textBuffer, 88, 200, 33, -1, -1);
                                if (phase == 0) {
                                    drawIntro();
                                } else if (phase == 1) {
                                    drawInstructions(233, -1);
                                } else if (phase == 3) {
                                    drawResults();
                                }
                            } else if (gameMode == 2) {
                                if (updateTimer()) {
                                    finishRecall();
                                }
                                if (phase != 0) {
                                    drawTimer();
                                }
                                // The reveal timer adds the frame's milliseconds, except during
                                // the instructions.
                                revealTimer += phase == 1 ? 0 : timeStep;
                                int lastFlipFrame = sprites[62].frameCount(3) - 1;
                                for (int card = 0; card < 8; card++) {
                                    int x = 44 + card % 4 * 29;
                                    int y = sequenceTop + card / 4 * 29;
                                    int cardType = 24;
                                    int cardFrame = 0;
                                    int symbol = -1;
                                    // Reveal: the card with 0x40 plays the flip animation, and its
                                    // static card is skipped by continue until the last frame. It
                                    // is then marked shown and the next card starts; after the
                                    // last card memoryPhase becomes 2.
                                    if (memoryPhase == 1) {
                                        if ((sequence[card] & 0x40) != 0 && phase != 3) {
                                            revealFrame += phase == 1 ? 0 : 1;
                                            sprites[62].drawAnimFrame(3, revealFrame, x, y, 0);
                                            if (revealFrame != lastFlipFrame) {
                                                continue;
                                            }
                                            sequence[card] |= 0x80;
                                            sequence[card] &= ~0x40;
                                            if (card + 1 < sequenceLength) {
                                                sequence[card + 1] |= 0x40;
                                                revealFrame = 0;
                                                revealTimer = 0;
                                            } else {
                                                memoryPhase = 2;
                                            }
                                        }
                                    } else if (memoryPhase == 2 && revealTimer >= 3000) {
                                        animating = false;
                                        for (int pos = 0; pos < sequence.length; pos++) {
                                            sequence[pos] &= ~0x80;
                                            sequence[pos] |= 0x20;
                                        }
                                        memoryPhase = 3;
                                    }
                                    // A card shows its symbol when it is marked shown and either
                                    // recall is running or the instructions are not on screen; a
                                    // wrong pick uses frame 3.
                                    if ((sequence[card] & 0x80) != 0 && memoryPhase == 3 || (sequence[card] & 0x80) != 0 && phase != 1) {
                                        symbol = sequence[card] & 0x1f;
                                        cardType = 25;
                                        cardFrame = 1;
                                        if ((sequence[card] & 0x200) != 0) {
                                            cardFrame = 3;
                                        }
                                    }
                                    drawCard(cardType, cardFrame, x, y);
                                    if (symbol != -1) {
                                        sprites[68].draw(symbol, x, y, 0);
                                    }
                                    if (card == sequenceIndex && memoryPhase == 3) {
                                        sprites[62].draw(28, x, y, 0);
                                    }
                                }
                                // The 12 choices are drawn face up on a 4-column grid from y
                                // choicesTop.
                                for (int choice = 0; choice < 12; choice++) {
                                    int x = 44 + choice % 4 * 29;
                                    int y = choicesTop + choice / 4 * 29;
                                    int symbol = choices[choice] & 0x1f;
                                    drawCard(25, 0, x, y);
                                    sprites[68].draw(symbol, x, y, 0);
                                    if (choice == choiceCursor) {
                                        sprites[62].draw(28, x, y, 0);
                                    }
                                }
                                if (phase == 0) {
                                    drawIntro();
                                } else if (phase == 1) {
                                    drawInstructions(232, -1);
                                } else if (phase == 3) {
                                    drawResults();
                                }
                            }
                            // The right soft key is 1 on the intro, instructions and results, and
                            // 5 during play; the left one is always 2.
                            int rightKey = 5;
                            if (phase == 0 || phase == 1 || phase == 3) {
                                rightKey = 1;
                            }
                            drawSoftKeys(2, rightKey, 217);
                            break;
                        case 11:
                            Backdrop.draw(graphics);
                            break;
                    }
                } catch (Exception ignored) {
                }

                graphics.setClip(0, 0, 176, 220);

                // FPS overlay in a small bold system font. With 25 frames over 1250 ms, fps = 25 *
                // 10000 / 1250 + 10 = 210.
                if (showFPS && graphics != null) {
                    Font font = Font.getFont(0, 1, 8);
                    if (showFPS) {
                        lastUpdateFrame++;
                        long now;
                        if ((now = getMillis()) - lastFPSUpdateTime > 1000L) {
                            fps = lastUpdateFrame * 10000 / (int) (now - lastFPSUpdateTime) + 10;
                            lastFPSUpdateTime = now;
                            lastUpdateFrame = 0;
                        }
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 30, 18);
                        graphics.setFont(font);
                        graphics.setColor(16744192);
                        graphics.drawString(new StringBuffer().append(fps).toString(), 1, 0, 20);
                    }
                }
            }

            // Sound runs every frame, even when drawing is skipped; a deferred panel appears once
            // 500 ms have passed since lastSaveTime.
            SoundPlayer.processQueue();
            if (getMillis() - lastSaveTime > 500L && lastSaveTime > 0L) {
                showPanel(0, pendingPanel, pendingPanelMode);
                lastSaveTime = -1L;
            }
        } catch (Exception ignored) {
            currentScreen = -1;
        }

        // Reset at the end of every frame, including after a failure, so a scene switch is handled
        // once and the next paint is not blocked.
        sceneChanged = false;
        painting = false;
    }
}
