/*
 * Handles menu input, command dispatch and menu drawing for a game canvas on a 176x220 screen.
 * Each tick, checkSelect reads a key mask and moves cursorSlot3 through currentLayout with
 * stepRoute. It then passes the chosen entry to runCommand, which branches on currentScreen and
 * subState and hands commands it did not handle to handleSystemKey for back, select, toggles and
 * yes/no answers. Each layout entry packs a command id in its low 11 bits and flag bits above
 * that. Slot 0 is never navigated, slots 1 to length-3 form the list, and the last two slots are
 * the soft-key commands. Several paths act only when computeKey of a stringTable entry minus
 * keyOffset equals a stored constant.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Indexed by command id through getSpriteData, which swaps in the next entry for toggle
     * commands 25 and 27.
     */
    public static byte[][] spriteData;
    private static byte[] dataBuffer;
    private static int frameIndex;
    private static byte[] workBuffer;
    private static byte[] scratchBuffer;
    private static int[] stateTable;
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[][] gridTable;
    private static int[] indexTable;
    private static byte[][] byteRows;
    private static int[] slotTable;
    /**
     * Redraw request bits: 0x10 is set on a cursor move, 8 after list or amount changes, and -1
     * requests everything.
     */
    public static int dirtyFlags;
    private static int dirtyMask;
    public static Sprite[] sprites;
    public static int viewOffset;
    public static int tickCount;
    public static int[] valueList;
    private static int selectionIndex;
    private static int layoutIndex;
    private static long timestamp;
    private static int[] pointTable;
    private static int pageIndex;
    private static byte[] cellBytes;
    private static int stepCount;
    private static int timerValue;
    private static int[] orderTable;
    private static int holdTime;
    private static int keyState;
    public static int difficulty;
    private static int stageIndex;
    private static int animTimer;
    private static int[] rowValues;
    private static int[] columnValues;
    private static short[] codeList;
    /**
     * Only declared here; none of the methods shown read or write it.
     */
    private static BattleUnit[] unitPool;
    private static short[][] layouts;
    private static int currentTrack;
    private static int aimState;
    private static int cursorX3;
    private static int cursorY3;
    private static boolean gameOver2;
    public static byte[] levelMapData;
    private static int mapIndex;
    private static boolean autoPlay;
    private static int lastAction;
    private static int moveDir;
    private static int[] dataValues;
    public static int[] markers;
    private static int[] questStates;
    private static int labelIndex;
    private static int bonusCounter;
    private static int savedIndex;
    private static int[] buttonStates;
    private static int focusSlot;
    private static int cursorSlot2;
    private static int buildMode;
    private static int anchorA;
    private static int anchorB;
    private static int buildAmount;
    private static boolean buildPending;
    private static short[][] boardPieces;
    /**
     * Menu entries, read as: command id in bits 0-10, 0x4000 meaning hidden and unnumbered on
     * screen, 0x2000 together with 0x4000 meaning skipped by navigation, and 0x9800 bits meaning
     * the entry does nothing when chosen.
     */
    private static short[] currentLayout;
    /**
     * Selected slot in currentLayout. Because navigable slots start at 1, handlers use cursorSlot3
     * - 1 as a zero-based type or recipe index.
     */
    private static int cursorSlot3;
    private static int subState;
    /**
     * Number of visible rows. The drawing code uses it to centre the list vertically.
     */
    private static int routeLength;
    /**
     * Only when this is positive do navigation, the select key and the command 42 handler act.
     */
    private static int activeCount2;
    private static int attackCooldown;
    private static int buttonPressState;
    /**
     * Counts down once per checkSelect call. While it is positive, all other input is ignored.
     */
    private static int inputDelay;
    /**
     * When set, the select key arms inputDelay instead of firing at once.
     */
    private static boolean autoRepeat2;
    public static BattleUnit[] objects;
    public static BattleUnit[] enemies;
    /**
     * Resource stock. It is a short, so the subtractions in runCommand wrap around if they pass
     * the 16-bit range.
     */
    public static short[] resourceAmounts;
    public static byte[] cellLevels;
    private static boolean musicOn;
    private static boolean canSelect;
    private static byte[] actionBytes;
    private static short[] levelCounts;
    private static int rerollCount;
    private static Graphics graphics;
    public static int currentScreen;
    private static int blinkCounter;
    static String[] stringTable;
    static long keyOffset;
    /**
     * The value that computeKey(stringTable[1]) - keyOffset must equal before findEntityIndex
     * searches; keyCheckB and checkSeedC play the same role for stringTable[3] and stringTable[7].
     */
    private static long checkSeedA2 = 3172692;
    private static long keyCheckB = -1597112596;
    private static long checkSeedC = 456141970;

    /**
     * Each bit of inputMask enables one behaviour: 2 allows up/down movement, 8 lets movement
     * wrap, 1 enables the soft keys and 4 enables the select key. Movement is checked first and
     * sets handled, so a tick that moves the cursor never also fires a soft key or a selection.
     */
    private static void checkSelect(int inputMask) {
        boolean moved = false;
        boolean handled = false;
        // These counters rise on every call. buttonPressState restarts at 0 whenever the cursor
        // really moves.
        attackCooldown++;
        buttonPressState++;
        // a delayed selection fires once the countdown runs out
        if (inputDelay > 0) {
            // With inputDelay armed at 8, the next seven calls only decrement it and return; the
            // eighth reaches 0 and runs the entry under the cursor at that moment.
            if (--inputDelay == 0) {
                runCommand(currentLayout[cursorSlot3]);
            }
            return;
        }
        boolean wrap = (inputMask & 8) != 0;
        int previous = cursorSlot3;
        if ((inputMask & 2) != 0 && activeCount2 > 0) {
            if (isKeyDown(1)) {
                // 24576 is 0x6000, so entries carrying either bit 0x4000 or bit 0x2000 are stepped
                // over. When stepRoute returns the same slot, nothing counts as a move.
                cursorSlot3 = stepRoute(-1, 24576, wrap);
                if (previous != cursorSlot3) {
                    dirtyFlags |= 0x10;
                    buttonPressState = 0;
                    moved = true;
                    handled = true;
                }
            } else if (isKeyDown(2)) {
                cursorSlot3 = stepRoute(1, 24576, wrap);
                if (previous != cursorSlot3) {
                    dirtyFlags |= 0x10;
                    buttonPressState = 0;
                    moved = true;
                    handled = true;
                }
            }
        }
        // the last two layout entries belong to the soft keys
        if ((inputMask & 1) != 0 && !handled) {
            if (isKeyDown(19)) {
                // A soft key fires only if its entry has no 0x9800 bits and is not the value 1.
                if ((currentLayout[currentLayout.length - 2] & 0x9800) == 0 && currentLayout[currentLayout.length - 2] != 1) {
                    runCommand(currentLayout[currentLayout.length - 2]);
                    handled = true;
                }
            } else if (isKeyDown(18) && (currentLayout[currentLayout.length - 1] & 0x9800) == 0 && currentLayout[currentLayout.length - 1] != 1) {
                runCommand(currentLayout[currentLayout.length - 1]);
                handled = true;
            }
        }
        // The selected entry must itself have no 0x9800 bits. In repeat mode the command is
        // deferred by the countdown above instead of running now.
        if ((inputMask & 4) != 0 && isKeyDown(5) && !handled && (currentLayout[cursorSlot3] & 0x9800) == 0 && activeCount2 > 0) {
            if (autoRepeat2) {
                inputDelay = 8;
            } else {
                runCommand(currentLayout[cursorSlot3]);
            }
        }
        // Screen 8 is excluded from the panel refresh, as it is in runCommand.
        if (currentScreen != 8 && moved) {
            showPanel(0, -1, 5);
        }
    }

    /**
     * The subState switch is consulted only on screens 5, 6 and 9. Each case sets handled when it
     * consumes the command; otherwise the command id goes to handleSystemKey. A handled command
     * refreshes the panel, except on screen 8.
     */
    private static void runCommand(int entry) {
        // entries carrying any of these flag bits are ignored
        if ((entry & 0x9800) != 0) {
            return;
        }
        // Masking keeps the 11-bit id, 0 to 2047, and drops the flag bits.
        int command = entry & 0x7ff;
        boolean handled = false;
        if (currentScreen == 5 || currentScreen == 9 || currentScreen == 6) {
            switch (subState) {
                case 0:
                    if (command == 20) {
                        enterScene(2);
                        handled = true;
                    } else if (command == 18) {
                        enterScene(7);
                        handled = true;
                    } else if (command == 14) {
                        if (difficulty >= 12) {
                            enterScene(1);
                        } else {
                            startGame(31, 1);
                        }
                    } else if (command == 35 && lastAction == 31) {
                        // The confirmation for lastAction 31 resets progress, saves, and then
                        // rebuilds the state stack starting at scene 1. It also clears sprite 64.
                        resetProgress();
                        saveState();
                        popState();
                        enterScene(1);
                        gameOver2 = true;
                        pushState();
                        setDisplayMode(3);
                        sprites[64] = null;
                        handled = true;
                    } else if (command == 36 && lastAction == 31) {
                        handleSystemKey(2);
                        handled = true;
                    } else if (command == 15) {
                        enterScene(1);
                        handled = true;
                    } else if (command == 17) {
                        initGame2();
                        handled = true;
                    }
                    break;
                case 1:
                    if (command == 46) {
                        runCommand(3);
                        handled = true;
                    } else if (command >= 47 && command < 59) {
                        int level = command - 47;
                        if (level == mapIndex && !autoPlay) {
                            autoPlay = true;
                        }
                        pushState();
                        stageIndex = -1;
                        difficulty = level;
                        enterLevel();
                        handled = true;
                    }
                    break;
                case 3:
                    if (command == 8) {
                        setScene(0, 1);
                        dirtyMask = -1;
                        handled = true;
                    }
                    break;
                case 4:
                    // The direction choices act only when the stored key check matches. Otherwise
                    // nothing is handled and the command falls through to handleSystemKey.
                    if (keyCheckB == computeKey(stringTable[3]) - keyOffset) {
                        if (command == 238) {
                            moveDir = 0;
                            enterScene(5);
                            handled = true;
                        } else if (command == 239) {
                            // Command 239 maps to direction 2 and 240 to direction 1, so the order
                            // of commands does not follow the order of values.
                            moveDir = 2;
                            enterScene(5);
                            handled = true;
                        } else if (command == 240) {
                            moveDir = 1;
                            enterScene(5);
                            handled = true;
                        }
                    }
                    break;
                case 5:
                    if (command == 22) {
                        startLevel(moveDir, -1, 0);
                        handled = true;
                    } else if (command == 23) {
                        startLevel(moveDir, -1, 1);
                        handled = true;
                    } else if (command == 24) {
                        startLevel(moveDir, -1, 2);
                        handled = true;
                    }
                    break;
                case 7:
                    if (command == 16) {
                        enterScene(4);
                        handled = true;
                    }
                    break;
                case 8:
                    if (command == 4) {
                        // From stage 11 this pops two states and shows scene 20 before the menu;
                        // otherwise it pops one state.
                        if (stageIndex == 11) {
                            popState();
                            popState();
                            enterScene(20);
                            openMenu();
                        } else {
                            popState();
                            openMenu();
                        }
                        handled = true;
                    }
                    break;
                case 9:
                    if (command == 37 || command == 2) {
                        resetKeys();
                        popState();
                        dirtyFlags = -1;
                        dirtyMask = -1;
                        showPanel(0, getMenuType(), 1);
                        handled = true;
                    } else if (command == 38) {
                        startGame(33, 0);
                        handled = true;
                    } else if (command == 39) {
                        startGame(32, 0);
                        handled = true;
                    } else if (command == 18) {
                        enterScene(7);
                        handled = true;
                    } else if (command == 35 && lastAction == 32) {
                        popState();
                        popState();
                        resetSelection();
                        handled = true;
                    } else if (command == 35 && (lastAction == 33 || lastAction == 34)) {
                        popState();
                        popState();
                        handleCommand(24, -1, -1, -1);
                        handled = true;
                    } else if (command == 36 && lastAction == 34) {
                        popState();
                        popState();
                        resetSelection();
                        handled = true;
                    }
                    break;
                case 10:
                    if (command == 3) {
                        if (buildPending) {
                            // first pick the target, then the source, then confirm the amount
                            if (buildMode == 0) {
                                anchorA = cursorSlot2;
                                buildMode = 1;
                            } else if (buildMode == 1) {
                                // The source must differ from the target and must hold at least
                                // one unit's price, compareRatio(anchorA, source).
                                if (cursorSlot2 != anchorA && resourceAmounts[cursorSlot2] >= compareRatio(anchorA, cursorSlot2)) {
                                    anchorB = cursorSlot2;
                                    buildMode = 2;
                                    buildAmount = 0;
                                }
                            } else if (buildMode == 2) {
                                // Converts buildAmount units. For example, with a ratio of 3 and
                                // buildAmount 2, the target gains 2 and the source loses 6.
                                resourceAmounts[anchorA] += buildAmount;
                                resourceAmounts[anchorB] = (short) (resourceAmounts[anchorB] - compareRatio(anchorA, anchorB) * buildAmount);
                                resetSelection2();
                            }
                            dirtyFlags |= 8;
                        } else {
                            // With no build pending, command 3 acts as back.
                            handleSystemKey(2);
                        }
                        handled = true;
                    }
                    break;
                case 11:
                    if (command == 42 && activeCount2 > 0) {
                        BattleUnit unit = getObjectAt(BattleUnit.selectedIndex);
                        // Slot 1 maps to unit type 0.
                        int unitType = cursorSlot3 - 1;
                        unit.type = 5;
                        unit.attributes[1] = unitType;
                        short[] stats = BattleUnit.unitTypes[unitType];
                        unit.clearAssignments();
                        unit.attributes[0] = 3;
                        BattleUnit.frameCounter = 8;
                        unit.attributes[24] = stats[0];
                        unit.spriteSet = stats[10];
                        unit.setSequence(stats[20] + unit.attributes[17]);
                        for (int i = 0; i < 2; i++) {
                            unit.attributes[2 + i] = 0;
                            unit.attributes[4 + i] = 0;
                        }
                        // pay the unit's cost
                        for (int i = 0; i < 2; i++) {
                            // Each of the two cost pairs moves the amount from resourceAmounts
                            // into cellLevels at the same index. getSpriteIndex supplies the index
                            // and getDamage supplies the amount.
                            int resource = BattleUnit.getSpriteIndex(unit.attributes[1], i);
                            int cost = BattleUnit.getDamage(unit.attributes[1], i);
                            resourceAmounts[resource] -= cost;
                            cellLevels[resource] += cost;
                        }
                        // After the unit is set up, its state is popped and the whole screen is
                        // marked dirty.
                        unit.handleCommand(18, stats[11], -1);
                        BattleUnit.dirty = true;
                        showPanel(0, -1, 1);
                        resetKeys();
                        popState();
                        dirtyFlags = -1;
                        dirtyMask = -1;
                        handled = true;
                    }
                    break;
                case 12:
                    // Commands 161 and 162 send commands 21 and 20 to the selected object, rebuild
                    // the buttons and return the cursor to slot 1.
                    if (command == 158) {
                        handleSystemKey(2);
                        handled = true;
                    } else if (command == 161) {
                        getObjectAt(BattleUnit.selectedIndex).handleCommand(21, -1, -1);
                        updateButtons();
                        cursorSlot3 = 1;
                        handled = true;
                    } else if (command == 162) {
                        getObjectAt(BattleUnit.selectedIndex).handleCommand(20, -1, -1);
                        updateButtons();
                        cursorSlot3 = 1;
                        handled = true;
                    } else if (command == 160) {
                        cursorSlot3 = 1;
                        // Opens confirmation 178. The answer comes back as command 35 with
                        // lastAction 178, handled just below, which sends command 19 to the
                        // selected object and goes back twice.
                        startGame(178, 0);
                        handled = true;
                    } else if (command == 35 && lastAction == 178) {
                        getObjectAt(BattleUnit.selectedIndex).handleCommand(19, -1, -1);
                        handleSystemKey(2);
                        handleSystemKey(2);
                        handled = true;
                    } else if (command == 159) {
                        // Each use increments rerollCount and starts a level with a random
                        // direction and a fixed second argument of 13.
                        rerollCount++;
                        cursorSlot3 = 1;
                        startLevel(randomRange(0, 3), 13, -1);
                        handled = true;
                    } else if (command == 163) {
                        enterScene(14);
                        handled = true;
                    }
                    break;
                case 13:
                    if (command == 3) {
                        handleSystemKey(2);
                        handled = true;
                    }
                    break;
                case 14:
                    if (command == 163) {
                        BattleUnit unit = getObjectAt(BattleUnit.selectedIndex);
                        // buttonStates holds six ints per slot, and the first of each group is the
                        // type on offer.
                        int newType = buttonStates[focusSlot * 6];
                        for (int i = 0; i < 2; i++) {
                            int resource = BattleUnit.getSpriteIndex(newType, i);
                            int cost = BattleUnit.getDamage(newType, i);
                            resourceAmounts[resource] -= cost;
                        }
                        // The old type's live count drops before attributes[1] switches to the new
                        // type.
                        BattleUnit.liveCount[unit.attributes[1]]--;
                        unit.attributes[1] = newType;
                        unit.activate(true);
                        handleSystemKey(2);
                        handleSystemKey(2);
                        handled = true;
                    }
                    break;
                case 15:
                    // Only the low byte of the level count is passed to rateRatio, and a zero
                    // result blocks the recipe.
                    if (command == 163 && rateRatio(levelCounts[cursorSlot3 - 1] & 0xff) != 0) {
                        int recipe = cursorSlot3 - 1;
                        // each recipe holds three resource ids followed by their costs; 100 marks an empty slot
                        int base = recipe << 3;
                        // For example, recipe 2 gives base 16: resource ids are at bytes 16 to 18
                        // and their costs at 19 to 21.
                        for (int i = 0; i < 3; i++) {
                            byte resource = actionBytes[base + i];
                            if (resource != 100) {
                                byte cost = actionBytes[base + 3 + i];
                                resourceAmounts[resource] -= cost;
                            }
                        }
                        startLevel(randomRange(0, 3), recipe, -1);
                        handled = true;
                    } else if (command == 160) {
                        cursorSlot3 = 1;
                        startGame(178, 0);
                        handled = true;
                    } else if (command == 35 && lastAction == 178) {
                        getObjectAt(BattleUnit.selectedIndex).handleCommand(19, -1, -1);
                        handleSystemKey(2);
                        handleSystemKey(2);
                        handled = true;
                    }
                    break;
                case 16:
                    if (command == 4) {
                        // mark entries as seen until the next unseen one or the end of the list
                        do {
                            if (questStates[labelIndex] == 0) {
                                questStates[labelIndex] = 1;
                            }
                            // Reaching index 23 ends the list and goes back. Otherwise the loop
                            // stops on the first entry whose state is still 0.
                            if (++labelIndex >= 23) {
                                handleSystemKey(2);
                                break;
                            }
                        } while (questStates[labelIndex] != 0);
                        dirtyFlags |= 8;
                        handled = true;
                    }
                    break;
                case 17:
                    if (command == 4) {
                        dirtyFlags |= 8;
                        // savedIndex of -1 means no bonus bit is recorded.
                        if (savedIndex != -1) {
                            bonusCounter |= 1 << savedIndex;
                        }
                        handleSystemKey(2);
                        handled = true;
                    }
                    break;
                case 18:
                    if (command >= 242 && command <= 247) {
                        dirtyFlags = -1;
                        // Commands 242 to 247 give tracks 0 to 5.
                        currentTrack = command - 242;
                        enterScene(19);
                        handled = true;
                    }
                    break;
                case 19:
                    if (command == 6) {
                        // Advancing stops at the last track, 5, but the command still counts as
                        // handled.
                        if (currentTrack + 1 < 6) {
                            loadLevel(++currentTrack);
                        }
                        handled = true;
                    } else if (command == 2) {
                        handleSystemKey(2);
                        // Puts the cursor back on the track's entry, slot track + 1.
                        cursorSlot3 = currentTrack + 1;
                        handled = true;
                    }
                    break;
                case 20:
                    if (command == 4) {
                        popState();
                        if (Backdrop.tutorialActive) {
                            initGame2();
                        } else {
                            openMenu();
                        }
                        handled = true;
                    }
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            handled = handleSystemKey(command);
        }
        if (handled && currentScreen != 8) {
            showPanel(0, -1, 5);
        }
    }

    /**
     * Returns false only for keys outside 2, 3, 19, 21, 25, 27, 35 and 36, so runCommand can tell
     * an unknown command apart from one that was consumed. Key 2 goes back one state, 35 answers
     * yes and 36 answers no to the question recorded in lastAction.
     */
    private static boolean handleSystemKey(int key) {
        if (key == 2) {
            boolean reopenMenu = false;
            // Both checks read subState before popState runs, so they describe the screen being
            // left.
            if (subState == 7) {
                saveState();
            }
            if (currentScreen == 5 && subState == 1) {
                reopenMenu = true;
            }
            resetKeys();
            popState();
            dirtyFlags = -1;
            dirtyMask = -1;
            if (reopenMenu) {
                openMenu();
            }
        } else if (key == 3) {
            if (activeCount2 > 0) {
                if (autoRepeat2) {
                    inputDelay = 8;
                } else {
                    runCommand(currentLayout[cursorSlot3]);
                }
            }
        } else if (key == 21) {
            // The second argument is 1 everywhere except screen 9.
            startGame(30, currentScreen != 9 ? 1 : 0);
        } else if (key == 19) {
            enterScene(18);
        } else if (key == 25) {
            musicOn = !musicOn;
            if (musicOn) {
                if (currentScreen == 5) {
                    openMenu();
                }
            } else {
                // Turning music off silences all channels at once. Turning it on reopens the menu
                // on screen 5.
                SoundPlayer.resetChannels();
            }
            animTimer = 0;
            dirtyFlags = -1;
            dirtyMask = -1;
        } else if (key == 27) {
            canSelect = !canSelect;
            if (canSelect) {
                // vibrate runs only when the option switches on.
                vibrate();
            }
            animTimer = 0;
            dirtyFlags = -1;
            dirtyMask = -1;
        } else if (key == 35) {
            // lastAction 29 means yes turns music on and no turns it off. Both answers then save,
            // clear the stack and switch to display mode 3.
            if (lastAction == 29) {
                musicOn = true;
                saveState();
                resetStack();
                setDisplayMode(3);
            } else if (lastAction == 30) {
                SoundPlayer.resetChannels();
                resetSelection3();
            } else if (lastAction == 241) {
                popState();
                endLevel();
            }
            dirtyFlags = -1;
            dirtyMask = -1;
        } else {
            if (key != 36) {
                return false;
            }
            if (lastAction == 29) {
                musicOn = false;
                saveState();
                resetStack();
                setDisplayMode(3);
            } else {
                // A no answer to any other question acts as back.
                handleSystemKey(2);
            }
            dirtyFlags = -1;
            dirtyMask = -1;
        }
        return true;
    }

    // entries 25 and 27 are toggles whose "off" text follows the "on" text
    private static byte[] getSpriteData(int index) {
        // For example, with music off, index 25 returns spriteData[26].
        if (index == 25) {
            int slot = musicOn ? index : index + 1;
            return spriteData[slot];
        }
        if (index == 27) {
            int slot = canSelect ? index : index + 1;
            return spriteData[slot];
        }
        return spriteData[index];
    }

    /**
     * Searches the same slot range as navigation, 1 to length-3, and ignores flag bits when
     * comparing. It returns the first match, or -1 when there is none.
     */
    private static int indexOfCode(short[] layout, int code) {
        for (int slot = 1; slot <= layout.length - 3; slot++) {
            if ((layout[slot] & 0x7ff) == code) {
                return slot;
            }
        }
        return -1;
    }

    // moves the cursor by the given number of entries, skipping entries that carry any of the mask bits
    private static int stepRoute(int steps, int skipMask, boolean wrap) {
        int position = cursorSlot3;
        // A step of 0 keeps the current slot if it is allowed. Otherwise it behaves like a single
        // step forward.
        if (steps == 0) {
            if ((currentLayout[position] & skipMask) == 0) {
                return position;
            }
            steps = 1;
        }
        byte direction = (byte) (steps >= 0 ? 1 : -1);
        // Only slots 1 to last can be reached. For example, with a layout of length 8, a cursor on
        // slot 5, a step of +1 and wrap on, the result is slot 1.
        int last = currentLayout.length - 3;
        for (; steps != 0; steps -= direction) {
            do {
                if ((position += direction) < 1) {
                    if (!wrap) {
                        // Without wrap, reaching an edge abandons the whole move and returns the
                        // unchanged cursor, even after earlier steps succeeded.
                        return cursorSlot3;
                    }
                    position = last;
                } else if (position > last) {
                    if (!wrap) {
                        return cursorSlot3;
                    }
                    position = 1;
                }
                // Coming back to the starting slot ends the search, which prevents an endless loop
                // when every other slot is skipped.
                if (position == cursorSlot3) {
                    return position;
                }
            } while ((currentLayout[position] & skipMask) != 0);
        }
        return position;
    }

    private static void drawRouteCells(int centerY) {
        // Rows are 15 pixels high on screen 5 and 16 elsewhere.
        byte rowHeight = (byte) (currentScreen != 5 ? 16 : 15);
        // Row 1 lands half the list's height above centerY. For example, with 5 rows of 16 and
        // centerY 110, top is 62, rows sit at 78 to 142, and the middle row falls at 110.
        int top = centerY - ((routeLength - 1) * rowHeight >> 1) - rowHeight;
        int last = currentLayout.length - 3;
        int row = 1;
        for (int slot = 1; slot <= last; slot++) {
            short entry = currentLayout[slot];
            // Hidden entries are neither drawn nor counted, so the row numbers stay consecutive.
            if ((entry & 0x4000) == 0) {
                // Entries with command 17 use style 1 unless bit 0x8000 is set. Their right edge
                // is recorded for the blinking hint in drawSelectedCell.
                boolean highlight = (entry & 0x8000) == 0 && (entry & 0x7ff) == 17;
                sprites[3].setStyle(highlight ? 1 : 0);
                drawBuffer(3, getSpriteData(entry & 0x7ff), 88, top + row * rowHeight, 3, -1, -1);
                if ((entry & 0x7ff) == 17) {
                    cursorX3 = 88 + (Sprite.textWidth >> 1) + 3;
                    cursorY3 = top + row * rowHeight;
                }
                row++;
            }
        }
    }

    private static void drawSelectedCell(int centerY) {
        if (activeCount2 <= 0) {
            return;
        }
        int rowHeight = currentScreen != 5 ? 16 : 15;
        // The same layout maths as drawRouteCells, so the cursor lines up with its row.
        int top = centerY - ((routeLength - 1) * rowHeight >> 1) - rowHeight;
        short entry = currentLayout[cursorSlot3];
        // hidden entries take no row on screen
        int visibleRow = cursorSlot3;
        for (int slot = 1; slot < cursorSlot3; slot++) {
            if ((currentLayout[slot] & 0x4000) != 0) {
                visibleRow--;
            }
        }
        int y = top + visibleRow * rowHeight;
        // The arrows alternate between frames 20 and 21 every 8 ticks of blinkCounter, or every
        // tick while a delayed selection is pending.
        int blinkShift = inputDelay <= 0 ? 3 : 0;
        loadLayerBytes(3, getSpriteData(entry & 0x7ff), 3, 176);
        if (currentScreen == 9) {
            sprites[62].drawFrame(18, 88, y + (Sprite.textHeight >> 1), 0);
        }
        int arrowFrame = 20 + (blinkCounter >> blinkShift & 1);
        sprites[62].drawFrame(arrowFrame, 88 + (Sprite.textWidth >> 1) + 2, y, 0);
        // The left arrow mirrors the right one around x 88, and its final argument of 1 selects
        // the mirrored drawing.
        sprites[62].drawFrame(arrowFrame, 88 - (Sprite.textWidth >> 1) - 2, y, 1);
        if (Backdrop.tutorialActive && aimState == 0 && subState == 0) {
            // Restores the 30x20 area around the recorded command 17 entry from the offscreen
            // buffer, then resets the clip to the full screen before the hint sprite blinks.
            graphics.setClip(cursorX3, cursorY3 - 10, 30, 20);
            drawOffscreen(0, 0);
            graphics.setClip(0, 0, 176, 220);
            if ((blinkCounter >> 3 & 1) != 0) {
                sprites[67].drawFrame(0, cursorX3, cursorY3, 0);
            }
        }
    }

    private static void drawBackground() {
        graphics.setClip(0, 0, 176, 220);
        // When sprite 66 exists it fills the screen, drawn at the centre point 88,110; otherwise a
        // plain fill is used.
        if (sprites[66] != null) {
            sprites[66].drawFrame(0, 88, 110, 0);
            return;
        }
        fillBackground(0, 0, 176, 220);
    }

    private static void redrawScreen(boolean withSoftKeys) {
        // Drawing is bound to the offscreen buffer first, so the background and soft-key icons go
        // there and not straight to the screen.
        bindOffscreen();
        drawBackground();
        if (withSoftKeys) {
            // Draws the two soft-key entries at y 217, close to the bottom edge.
            drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
        }
        bindScreen();
    }

    /**
     * Stores the unit in the first empty slot of 200 and returns that slot, or -1 when all are
     * taken. When the key check fails it stores nothing and returns 0, which a caller cannot tell
     * apart from slot 0.
     */
    private static int addEntity(BattleUnit unit) {
        if (checkSeedC != computeKey(stringTable[7]) - keyOffset) {
            return 0;
        }
        for (int slot = 0; slot < 200; slot++) {
            if (objects[slot] == null) {
                objects[slot] = unit;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot whose object has the given code, or -1. A failed key check returns 0
     * without searching.
     */
    private static int findEntityIndex(int code) {
        if (checkSeedA2 != computeKey(stringTable[1]) - keyOffset) {
            return 0;
        }
        for (int slot = 0; slot < 200; slot++) {
            if (objects[slot] != null && objects[slot].code == code) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns null when the key check fails, whether or not the slot holds an object.
     */
    public static final BattleUnit getEntity(int slot) {
        if (keyCheckB != computeKey(stringTable[3]) - keyOffset) {
            return null;
        }
        return objects[slot];
    }
}
