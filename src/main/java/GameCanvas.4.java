/*
 * Runs the game's per-frame logic on a Canvas: tick advances normal play, scripted events, the
 * return from an event and the end screen, while runCommand applies numbered commands to the same
 * static state. Every field is static and shared, so a command issued during one tick, such as
 * queuing dialog or setting pendingEvent, is acted on by tick on a later frame. Event scripts are
 * stored contiguously per event, so an event's first script index is the sum of eventScriptCounts
 * over all earlier events. tick also places buildings on a diamond grid, steps the camera towards
 * its target, applies shake and clamps the camera to the map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Text bodies indexed by text id; dialog pages and chat messages pass these arrays to
     * layoutText.
     */
    private static byte[][] texts;
    private static StringBuffer textBuffer;
    private static byte[] mapTiles;
    private static byte[] mapCollision;
    private static byte[] mapLayers;
    private static int[] imageOffsets;
    private static int[] imageSizes;
    private static byte[][] resourceBlocks;
    /**
     * Redraw bit mask: -1 marks everything, dialog paging sets 6, and tick ORs in 0x40, 0x3c0 or
     * 0x3e0.
     */
    public static int dirtyFlags;
    /**
     * Reset to -1 when the game ends or when a marker of type 2 changes.
     */
    private static int highlightIndex;
    public static SpriteSheet[] fonts;
    private static boolean showDebugInfo;
    public static int[] counters;
    public static int viewWidth;
    public static int viewHeight;
    private static int frameCounter;
    private static long lastFrameTime;
    private static boolean godMode;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Graphics screenGraphics;
    /**
     * Unit the camera follows each tick; it is null while an event plays, and the previous value
     * waits in savedCameraTarget until state 2 restores it.
     */
    private static BattleUnit cameraTarget;
    /**
     * Frames of shake left; the offset flips sign with the value's parity and shrinks by one step
     * per tick.
     */
    private static int screenShake;
    private static byte[] sceneData;
    private static int eventCount;
    private static short[] eventIds;
    private static byte[] eventScriptCounts;
    private static int scriptCount;
    private static short[] scriptData;
    /**
     * Bit 4 makes tick check the script every frame in state 0; bit 2 makes a finished script
     * restart instead of being finished.
     */
    private static byte[] scriptFlags;
    /**
     * activeScriptStart and activeScriptCount give the range of scripts belonging to the event now
     * playing.
     */
    private static int activeScriptCount;
    private static int activeScriptStart;
    private static boolean eventSeen;
    /**
     * Event index waiting to start, or -1; tick consumes it only in state 0 and only when no
     * message or idle screen is opened first.
     */
    private static int pendingEvent;
    /**
     * Up to 128 keys of played events, filled from the front; a zero entry marks the end of the
     * used part.
     */
    private static short[] seenEvents;
    private static BattleUnit savedCameraTarget;
    /**
     * Flat list of popups, five ints per entry, fifteen entries in all.
     */
    private static int[] popups;
    private static int popupCount;
    /**
     * Counted down by frameDelta in state 4; input is ignored until it reaches zero or below.
     */
    private static int stateTimer;
    private static int objectIndexCount;
    /**
     * Maps a registration index to a slot in objects; getObject reads through it.
     */
    private static int[] objectIndices;
    /**
     * Text base ids queued by command 2 and shown one after another in state 1.
     */
    private static short[] dialogQueue;
    private static int dialogQueueLength;
    /**
     * -1 when no dialog is on screen; startDialog uses this to choose between a slide-in start of
     * 176 and none.
     */
    private static int dialogTextBase;
    private static int dialogPageCount;
    private static int dialogQueuePos;
    private static int dialogPage;
    private static int dialogLine;
    private static int dialogLinesPerBox;
    private static int dialogLineCount;
    private static int dialogLineHeight;
    private static int dialogSlide;
    /**
     * 0 is normal play, 1 runs an event's dialog and scripts, 2 lasts one frame to restore the
     * camera, 4 is the end screen.
     */
    public static int gameState;
    private static int dialogTicks;
    public static int levelIndex;
    public static BattleUnit player;
    private static BattleUnit camera;
    /**
     * Decremented only while non-negative, so it holds exactly 0 for a single tick before settling
     * at -1.
     */
    private static int inputDelay;
    /**
     * Cleared at the start of every tick and set when key 5 finds no interaction and no focused
     * unit.
     */
    public static boolean tryBuild;
    public static boolean logStatChanges;
    private static int idleTicks;
    private static int[] clipRect;
    private static int[] drawRect;
    private static int markerCount;
    private static int extraObjectCount;
    private static byte[] markerX;
    private static byte[] markerY;
    private static byte[] markerTypes;
    public static short[] markerIds;
    public static byte[] markerFlags;
    private static BattleUnit[] extraObjects;
    private static boolean paused;
    public static int[] scores;
    public static byte[] saveData;
    public static int mapWidth;
    public static int mapHeight;
    private static boolean inputLocked;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] targetDisabled;
    private static int targetCount;
    private static int targetIndex;
    private static int[] messageTexts;
    private static int[] messageSpeakers;
    public static int[] messageFlags;
    public static int messageCount;
    private static int replyCount;
    private static int[] messageWidths;
    public static int[] messageTimers;
    private static int[] messageOffsets;
    public static boolean messagesChanged;
    public static int lastMessage;
    private static boolean idleCheck;
    private static boolean blink;
    private static long blinkTime;
    private static boolean gameOver;
    private static boolean gameWon;
    public static BattleUnit[] objects;
    public static BattleUnit[] actors;
    public static int actorCount;
    /**
     * Last value of resources[2] seen, so supplyLevel is recomputed only when that resource
     * changes.
     */
    private static int lastSupply;
    public static int supplyLevel;
    private static byte[] unlocked;
    /**
     * Per-slot countdown started at 8 by command 54; while positive it keeps redraw bits 0x3c0
     * set.
     */
    private static int[] unlockTimers;
    public static int buildingCount;
    public static BattleUnit[] buildings;
    public static int buildsLeft;
    /**
     * Clamped at zero by command 0 and stored as short.
     */
    public static short[] resources;
    public static byte[] resourceChanged;
    private static int effectType;
    private static int effectX;
    private static int effectY;
    private static boolean vibrationEnabled;
    private static boolean replayEndMusic;
    public static int nextScreen;
    private static int pauseScreen;
    private static int focusObject;
    public static int screenMode;
    private static boolean musicEnabled;
    private static int frameDelta;

    // Each popup takes five ints; at most 15 are kept.
    public static final void addPopup(int x, int y, int time, int kind, int amount) {
        // A full list drops the new popup instead of overwriting an older one.
        if (popupCount == 15) {
            return;
        }
        int[] list = popups;
        // For example the third popup, with popupCount 2, fills ints 10 to 14.
        int base = popupCount * 5;
        list[base] = x;
        list[base + 1] = y;
        list[base + 2] = 20;
        list[base + 3] = kind;
        list[base + 4] = amount;
        popupCount++;
    }

    private static void registerObject(int slot) {
        objectIndices[objectIndexCount++] = slot;
    }

    /**
     * Translates a registration index through objectIndices, returning null for any index outside
     * 0 to 199.
     */
    public static BattleUnit getObject(int index) {
        if (index >= 0 && index < 200) {
            int slot = objectIndices[index];
            return objects[slot];
        }
        return null;
    }

    /**
     * Shows the queue entry at queuePos from its first page; only a dialog opening over an empty
     * box gets the slide of 176, so later entries in the same run appear at once.
     */
    private static void startDialog(int queuePos) {
        if (dialogTextBase == -1) {
            dialogSlide = 176;
        } else {
            dialogSlide = 0;
        }
        dialogTextBase = dialogQueue[queuePos];
        dialogPageCount = 1;
        dialogPage = 0;
        layoutDialogPage();
        dirtyFlags = -1;
    }

    /**
     * Lays out page dialogPage of the current entry; its text id is dialogTextBase plus the page
     * number. The box holds 43 divided by the line height, so a height of 12 gives 3 lines, capped
     * by the number of lines the text actually wraps to.
     */
    private static void layoutDialogPage() {
        int textId = dialogTextBase + dialogPage;
        byte[] text = texts[textId];
        dialogLine = 0;
        dialogLineHeight = fonts[4].lineHeight + SpriteSheet.getLineSpacing();
        dialogLinesPerBox = 43 / dialogLineHeight;
        layoutText(4, text, 20, 146);
        dialogLineCount = SpriteSheet.lineCount;
        dialogLinesPerBox = dialogLinesPerBox >= dialogLineCount ? dialogLineCount : dialogLinesPerBox;
    }

    /**
     * Returns how many lines to skip on a key press so the last box never holds a single line.
     * With 3 lines per box and 7 lines: from 0 it skips 3; from 3, since 3 + 3 equals 6, it skips
     * 2 to reach 5; from 5 only 2 remain, so it skips 2, reaches 7 and the page ends. With 2 lines
     * and room for 3 it returns 2.
     */
    private static int linesToAdvance(int firstLine, int linesPerBox, int lineCount) {
        if (lineCount <= linesPerBox) {
            return lineCount;
        }
        if (firstLine + linesPerBox == lineCount - 1) {
            return linesPerBox - 1;
        }
        if (lineCount - firstLine < linesPerBox) {
            return lineCount - firstLine;
        }
        return linesPerBox;
    }

    /**
     * Marks no dialog on screen and empties the queue, so the next startDialog slides in again.
     */
    private static void clearDialog() {
        dialogTextBase = -1;
        dialogQueueLength = 0;
    }

    /**
     * Applies one numbered command; the meaning of arg, value and extra depends on the command,
     * and any command without its own case goes to sendObjectEvent with arg as the object id.
     */
    public static void runCommand(int command, int arg, int value, int extra) {
        switch (command) {
            case 0:
                // Adds value to resource arg and clamps at zero, so 3 plus -5 stores 0.
                resources[arg] = (short) (resources[arg] + value >= 0 ? resources[arg] + value : 0);
                resourceChanged[arg] = 1;
                // Only the first ten resources get floating text, at text id 130 plus the resource
                // index, with kind 4 for a gain and 5 for a loss and the amount always given as
                // positive.
                if (arg < 10) {
                    if (value >= 0) {
                        showFloatingText(4, 130 + arg, BattleUnit.player.x, BattleUnit.player.y, value);
                    } else {
                        showFloatingText(5, 130 + arg, BattleUnit.player.x, BattleUnit.player.y, -value);
                    }
                }
                // logStatChanges is reset at the start of every tick, so a popup is added only
                // when it was set during the current frame.
                if (logStatChanges) {
                    addPopup(player.x, player.y, 20, arg, value);
                    return;
                }
                break;
            case 1:
                {
                    // Linear search for the event id; found stays -1 when no entry matches.
                    int eventId = arg;
                    int index = 0;
                    int found;
                    while (true) {
                        if (index >= eventCount) {
                            found = -1;
                            break;
                        }
                        if (eventIds[index] == eventId) {
                            found = index;
                            break;
                        }
                        index++;
                    }
                    int eventIndex = found;
                    if (found != -1) {
                        int mode = value;
                        int target = eventIndex;
                        // Mode 1 starts the event's scripts at once without leaving the current
                        // state; any other mode leaves the event to tick, which switches to state
                        // 1 first.
                        if (mode == 1) {
                            int targetEvent = target;
                            int firstScript = 0;
                            for (int k = 0; k < targetEvent; k++) {
                                firstScript += eventScriptCounts[k];
                            }
                            for (int k = 0; k < eventScriptCounts[targetEvent]; k++) {
                                startScript(firstScript + k, false);
                            }
                            return;
                        }
                        pendingEvent = target;
                        return;
                    }
                    break;
                }
            case 2:
                // Appends a text to the queue and restarts playback from its first entry.
                dialogQueue[dialogQueueLength] = (short) arg;
                dialogQueueLength++;
                dialogQueuePos = 0;
                return;
            case 3:
                screenShake = arg;
                if (vibrationEnabled) {
                    vibrate();
                    return;
                }
                break;
            case 4:
                focusObject = findObjectIndex(arg);
                return;
            case 23:
                // An arg of -1 sets gameWon to false and any other value sets it to true; either
                // way state 4 begins with a 3000 countdown before input is read.
                gameWon = arg != -1;
                gameOver = true;
                dirtyFlags = -1;
                highlightIndex = -1;
                gameState = 4;
                blinkTime = currentTime();
                blink = false;
                playSound(0, 5, 1);
                stateTimer = 3000;
                return;
            case 24:
                restartLevel();
                return;
            case 25:
                {
                    openScreen(9);
                    showNotice(34, 0);
                    playSound(0, 1, 1);
                    return;
                }
            case 30:
                inputLocked = false;
                return;
            case 31:
                inputLocked = true;
                return;
            case 36:
                BattleUnit.setObjectState(arg, 15);
                return;
            case 37:
                BattleUnit.setObjectState(arg, 0);
                return;
            case 45:
                BattleUnit.triggerObject(arg);
                return;
            case 53:
                grantUpgrade(arg, 100);
                showFloatingText(8, 194 + arg, player.x, player.y, -1);
                return;
            case 54:
                // Unlocks a slot only the first time; repeating the command for an unlocked slot
                // does nothing.
                if (unlocked[arg] == 0) {
                    unlocked[arg] = 1;
                    unlockTimers[arg] = 8;
                    return;
                }
                break;
            case 105:
                {
                    // Adds a chat message spoken by arg about extra, ignored once 20 are stored. A
                    // speaker talking to itself appends a message with flag 2, font 3 and a
                    // minimum width of 20, and its offset is 6 plus each earlier message's width
                    // plus 6, back to the one isMessageStart accepts. Otherwise the message is
                    // inserted before the listener's message, shifting that one down, and adds its
                    // width plus 6 to the shifted message's offset.
                    int listener = extra;
                    int textId = value;
                    int speaker = arg;
                    if (messageCount != 20) {
                        int slot = messageCount;
                        int anchor = findMessageBySpeaker(BattleUnit.getSpeakerId(listener));
                        if (speaker != listener) {
                            if (anchor != -1) {
                                int insertAt = anchor;
                                if (messageCount != 0) {
                                    // Shift later messages down to make room
                                    for (int k = messageCount; k > insertAt; k--) {
                                        messageSpeakers[k] = messageSpeakers[k - 1];
                                        messageTexts[k] = messageTexts[k - 1];
                                        messageFlags[k] = messageFlags[k - 1];
                                        messageWidths[k] = messageWidths[k - 1];
                                        messageOffsets[k] = messageOffsets[k - 1];
                                        messageTimers[k] = messageTimers[k - 1];
                                    }
                                }
                                slot = anchor;
                                anchor++;
                            }
                        } else {
                            // Making anchor equal slot here is what selects the font 3 layout and
                            // the offset summing below.
                            anchor = slot;
                        }
                        messageSpeakers[slot] = BattleUnit.getSpeakerId(speaker);
                        messageTexts[slot] = textId;
                        messageFlags[slot] = 0;
                        messageOffsets[slot] = 0;
                        if (anchor == slot) {
                            layoutText(3, texts[textId], 6, 130);
                            messageWidths[slot] = SpriteSheet.textWidth <= 20 ? 20 : SpriteSheet.textWidth;
                        } else {
                            layoutText(4, texts[textId], 6, 130);
                            messageWidths[slot] = SpriteSheet.textWidth <= fonts[62].getFrameWidth(42) ? fonts[62].getFrameWidth(42) : SpriteSheet.textWidth;
                        }
                        messageTimers[slot] = 3;
                        if (anchor != -1) {
                            if (speaker == listener) {
                                messageFlags[slot] |= 2;
                                replyCount++;
                                messageOffsets[anchor] = 6;
                                // For example, widths 40 and 30 at indices 0 and 1, with only
                                // index 0 passing isMessageStart, give a new message at index 2 an
                                // offset of 6 plus 36, so 42.
                                for (int k = anchor - 1; k >= 0 && !isMessageStart(k); k--) {
                                    messageOffsets[anchor] += messageWidths[k] + 6;
                                }
                            } else {
                                // With no listener message, anchor is -1 and the new message is
                                // appended without touching any offset.
                                messageOffsets[anchor] += messageWidths[slot] + 6;
                            }
                        }
                        lastMessage = slot;
                        messagesChanged = true;
                        messageCount++;
                    }
                    return;
                }
            default:
                sendObjectEvent(arg, command, value, extra);
                break;
        }
    }

    /**
     * Looks for the id first among objects, then among extraObjects, then, for events 13, 14 and
     * 48 only, among markers; events for any other id are dropped.
     */
    public static void sendObjectEvent(int objectId, int event, int first, int second) {
        int slot;
        if ((slot = findObjectIndex(objectId)) >= 0) {
            objects[slot].handleEvent(event, first, second);
            return;
        }
        for (int k = 0; k < extraObjectCount; k++) {
            if (extraObjects[k].id == objectId) {
                extraObjects[k].handleEvent(event, first, second);
                return;
            }
        }
        if (event == 13 || event == 14 || event == 48) {
            // Every marker carrying the id is updated, not just the first; 13 clears bit 2 of its
            // flags, 14 sets it and 48 moves it to first and second truncated to bytes.
            for (int k = 0; k < markerCount; k++) {
                if (markerIds[k] == objectId) {
                    if (event == 13) {
                        markerFlags[k] &= 0xfd;
                    } else if (event == 14) {
                        markerFlags[k] |= 2;
                    } else if (event == 48) {
                        markerX[k] = (byte) first;
                        markerY[k] = (byte) second;
                    }
                    if (markerTypes[k] == 2) {
                        highlightIndex = -1;
                    }
                }
            }
            return;
        }
    }

    /**
     * True only in screenMode 8 and in a state other than 1, 2 and 4, so events, the camera return
     * and the end screen keep running.
     */
    private static boolean shouldPause() {
        if (screenMode != 8) {
            return false;
        }
        if (gameState != 1 && gameState != 2 && gameState != 4) {
            return true;
        }
        return false;
    }

    /**
     * Runs one frame: music, per-frame flag resets, input and cheat checks, then the branch for
     * gameState, then building, camera following, shake and clamping in that order. The early
     * returns for menu keys and interactions skip the camera steps for that frame.
     */
    private static void tick() {
        if (musicEnabled) {
            if (shouldPause()) {
                openScreen(9);
            } else if (gameState == 4) {
                if (replayEndMusic) {
                    playSound(0, 5, 1);
                }
            } else {
                playSound(0, getLevelMusic(), 1);
            }
        }
        tryBuild = false;
        logStatChanges = false;
        if (inputDelay >= 0) {
            inputDelay--;
        }
        // When key 18 is down or inputDelay is exactly 0, openScreen(9) is tried and the rest of
        // the frame runs only if it returns false; otherwise openScreen is never called.
        if (!isKeyPressed(18) && inputDelay != 0 || !openScreen(9)) {
            int cheat;
            // A result of 0 runs command 23 with arg 0, which ends the game as won; 2 sets the
            // first ten resources to 99, 3 makes key 19 open screen 8, and 4 to 6 toggle flags.
            if ((cheat = readCheatCode()) == 0) {
                runCommand(23, 0, -1, -1);
            } else if (cheat == 2) {
                for (int k = 0; k < 10; k++) {
                    resources[k] = 99;
                }
            } else if (cheat == 3) {
                pauseScreen = 8;
            } else if (cheat == 4) {
                showDebugInfo = !showDebugInfo;
            } else if (cheat == 5) {
                BattleUnit.debugMode = !BattleUnit.debugMode;
            } else if (cheat == 6) {
                if (godMode) {
                    godMode = !godMode;
                } else {
                    godMode = !godMode;
                }
            }
            // In play, key 19 opens pauseScreen unless isMenuBlocked returns true, in which case
            // it goes to screen 1; either way the rest of the frame is skipped.
            if (isKeyPressed(19) && gameState == 0) {
                if (!isMenuBlocked()) {
                    nextScreen = pauseScreen;
                    return;
                }
                nextScreen = 1;
                return;
            }
            if (isKeyPressed(6) && openScreen(13)) {
                return;
            }
            if (isKeyPressed(17) && openScreen(10)) {
                return;
            }
            // Cycle to the next enabled target and scroll to it
            if (isKeyPressed(16) && targetCount > 0) {
                int next = targetIndex;
                int tried = 1;
                next++;
                if (next == targetCount) {
                    next = 0;
                }
                // At most targetCount minus one further slots are tried; with 3 targets, index 0
                // and slot 1 disabled, it settles on 2. If every slot is disabled the loop wraps
                // without finding one and no scroll happens.
                for (; tried < targetCount && targetDisabled[next] == 1; tried++) {
                    next++;
                    if (next == targetCount) {
                        next = 0;
                    }
                }
                targetIndex = next;
                if (targetDisabled[targetIndex] != 1) {
                    scrollTo(targetX[targetIndex], targetY[targetIndex]);
                }
            }
            if (gameState == 0 && isKeyPressed(5)) {
                int screen;
                // An interaction takes priority over building; a build is attempted only when no
                // unit is focused.
                if ((screen = BattleUnit.findInteraction()) >= 0) {
                    openScreen(screen);
                    return;
                }
                if (BattleUnit.focusedId == -1) {
                    tryBuild = true;
                }
            }
            if (gameState == 0) {
                // Hysteresis: above 10 gives level 2 and below 2 gives 0, but leaving 0 needs more
                // than 5 and leaving 2 needs less than 7. Rising through 4 and 6 moves from 0 to
                // 1; falling from 11 to 8 stays at 2 and to 6 drops to 1.
                if (lastSupply != resources[2]) {
                    lastSupply = resources[2];
                    short supply;
                    if ((supply = resources[2]) > 10) {
                        supplyLevel = 2;
                    } else if (supply < 2) {
                        supplyLevel = 0;
                    } else if (supplyLevel == 0) {
                        if (supply > 5) {
                            supplyLevel = 1;
                        }
                    } else if (supplyLevel == 2 && supply < 7) {
                        supplyLevel = 1;
                    }
                    dirtyFlags |= 0x40;
                }
                for (int k = 0; k < 4; k++) {
                    if (unlockTimers[k] > 0) {
                        unlockTimers[k]--;
                        dirtyFlags |= 0x3c0;
                    }
                }
                updateObjects();
                // Only scripts with bit 4 are polled here; a finished one restarts when bit 2 is
                // set and is finished otherwise.
                for (int k = 0; k < scriptCount; k++) {
                    if ((scriptFlags[k] & 4) != 0 && isScriptDone(k)) {
                        if ((scriptFlags[k] & 2) != 0) {
                            startScript(k, true);
                        } else {
                            finishScript(k);
                        }
                    }
                }
                // A changed message list wins over the idle screen, which wins over starting a
                // pending event, so an event can wait several frames.
                if (messagesChanged) {
                    openScreen(13);
                } else if (idleCheck && idleTicks > 2) {
                    openScreen(16);
                } else {
                    int eventIndex;
                    if (pendingEvent != -1 && (eventIndex = pendingEvent) >= 0) {
                        pendingEvent = -1;
                        nextScreen = 1;
                        int step = 0;
                        gameState = 1;
                        eventSeen = false;
                        // Remember that this event of this level has been played
                        int eventKey = (levelIndex << 8) + eventIndex + 1;
                        for (int k = 0; k < 128 && seenEvents[k] != 0 && !eventSeen; k++) {
                            if (eventKey == seenEvents[k]) {
                                eventSeen = true;
                            }
                        }
                        if (!eventSeen) {
                            int free;
                            for (free = 0; free < 128 && seenEvents[free] != 0; free++) {}
                            if (free < 128) {
                                seenEvents[free] = (short) eventKey;
                            }
                        }
                        // Clearing the target stops camera following for the whole event; state 2
                        // puts the saved target back.
                        savedCameraTarget = cameraTarget;
                        cameraTarget = null;
                        BattleUnit.refreshView();
                        player.flags |= 0x800000;
                        clearDialog();
                        int firstScript = 0;
                        for (int k = 0; k < eventIndex; k++) {
                            firstScript += eventScriptCounts[k];
                        }
                        activeScriptStart = firstScript;
                        activeScriptCount = eventScriptCounts[eventIndex];
                        for (int k = 0; k < activeScriptCount; k++) {
                            startScript(activeScriptStart + k, false);
                        }
                    }
                }
            } else if (gameState == 1) {
                // While any dialog is queued, objects, scripts and actors do not update, so an
                // event pauses until its text has been read.
                int dialogActive;
                if (dialogQueuePos < dialogQueueLength) {
                    if (dialogTextBase == -1) {
                        startDialog(dialogQueuePos);
                    }
                    dialogTicks++;
                    // Keys are ignored until dialogSlide reaches 0.
                    if (dialogSlide == 0 && (isKeyPressed(5) || isKeyPressed(18))) {
                        int advance = linesToAdvance(dialogLine, dialogLinesPerBox, dialogLineCount);
                        if (dialogLine + advance < dialogLineCount) {
                            dialogLine += advance;
                            dirtyFlags = 6;
                        } else if (++dialogPage >= dialogPageCount) {
                            int step = 0;
                            // State 0 is set only as a signal; the check just below puts state 1
                            // back and moves to the next queued entry, or clears the dialog after
                            // the last one.
                            gameState = 0;
                            dirtyFlags = -1;
                            onDialogFinished();
                        } else {
                            layoutDialogPage();
                            dirtyFlags = 6;
                        }
                    }
                    if (gameState != 1) {
                        gameState = 1;
                        if (++dialogQueuePos < dialogQueueLength) {
                            startDialog(dialogQueuePos);
                        } else {
                            clearDialog();
                        }
                    }
                    dialogActive = 1;
                } else {
                    clearDialog();
                    dialogActive = 0;
                }
                if (dialogActive == 0) {
                    updateObjects();
                    boolean allDone = true;
                    // allDone is computed before the actors update, so the event ends one frame
                    // after its last script finishes, and actors still update on that frame.
                    for (int k = 0; k < activeScriptCount; k++) {
                        allDone &= isScriptDone(activeScriptStart + k);
                    }
                    int k = 0;
                    while (true) {
                        if (k >= actorCount) {
                            if (allDone) {
                                player.handleEvent(16, -1, -1);
                                for (int n = 0; n < activeScriptCount; n++) {
                                    finishScript(activeScriptStart + n);
                                }
                                gameState = 2;
                            }
                            break;
                        }
                        actors[k].update();
                        k++;
                    }
                }
            } else if (gameState == 2) {
                // Lasts a single frame: restores the follow target and scrolls to the world point
                // where the follow step sees zero distance, using the same offsets.
                updateObjects();
                cameraTarget = savedCameraTarget;
                BattleUnit.refreshView();
                scrollTo(-camera.x + 22528, -camera.y + 21248);
                BattleUnit.viewChanged = true;
                gameState = 0;
                dirtyFlags = -1;
            } else if (gameState == 4) {
                dirtyFlags |= 0x3e0;
                // After the countdown, key 5 leaves to menu 3 and blink toggles whenever more than
                // 700 time units have passed.
                if (stateTimer > 0) {
                    stateTimer -= frameDelta;
                } else {
                    if (isKeyPressed(5)) {
                        exitToMenu(3);
                    }
                    if (currentTime() - blinkTime > 700L) {
                        blink = !blink;
                        blinkTime = currentTime();
                    }
                }
            }
            if (tryBuild) {
                int px = player.x;
                int py = player.y;
                int px2 = px;
                // Convert the player's position to isometric grid cells
                int col = (px - -4098048 - (py - 2049024 << 1)) / 8192;
                // Shift binds looser than subtraction, so each term is doubled after the offset;
                // the player at x = -4098048 + 8192 and y = 2049024 lands in cell (1, 1). Division
                // truncates toward zero, so points just before the grid origin also fall in row or
                // column 0.
                int row = (px2 - -4098048 + (py - 2049024 << 1)) / 8192;
                if (canBuildAt(col, row)) {
                    // Cell (1, 1) maps back to worldX -4085760 and worldY 2049024, the point used
                    // for the distance check and the new building.
                    int worldX = (col + row << 12) - 4093952;
                    int worldY = (row - col << 11) + 2049024;
                    int checkY = worldY;
                    int checkX = worldX;
                    int index = 0;
                    while (true) {
                        int occupied;
                        if (index >= buildingCount) {
                            occupied = 0;
                        } else {
                            BattleUnit building;
                            // A cell counts as occupied when any type 30 building with params[2]
                            // of 0 or 1 stands less than 8192 from it; the squares are taken in
                            // long so they cannot overflow int.
                            if ((building = buildings[index]).type != 30 || building.params[2] != 0 && building.params[2] != 1 || isqrt((long) (checkX - building.params[36])
                                    * (checkX - building.params[36]) + (long) (checkY - building.params[37]) * (checkY - building.params[37])) >= 8192) {
                                index++;
                                continue;
                            }
                            occupied = 1;
                        }
                        if (occupied == 0) {
                            int freeSlot = findFreeBuilding(30, -1);
                            // Both a build left and a free type 30 slot are needed; resources[2]
                            // is spent when it is at least 1 but is not required.
                            if (buildsLeft > 0 && freeSlot != -1) {
                                BattleUnit building;
                                (building = buildings[freeSlot]).params[36] = worldX;
                                building.params[37] = worldY;
                                building.params[30] = col;
                                building.params[31] = row;
                                building.setState(0);
                                if (resources[2] >= 1) {
                                    player.useItem(2, -1);
                                    resources[2]--;
                                }
                                buildsLeft--;
                                playSound(0, -1, 1);
                                int effectWorldY = worldY;
                                int effectWorldX = worldX;
                                effectType = 4;
                                effectX = effectWorldX;
                                effectY = effectWorldY;
                                BattleUnit marker;
                                (marker = objectAtSlot(findObjectIndex(building.id + 4000))).handleEvent(32, worldX >> 8, worldY >> 8);
                                marker.handleEvent(13, -1, -1);
                            }
                        }
                        break;
                    }
                }
            }
            // Move the camera a step towards its target
            if (cameraTarget != null) {
                int dx = cameraTarget.x + (camera.x - 22528);
                int dy = cameraTarget.y + (camera.y - 21248);
                byte signX = (byte) (dx < 0 ? -1 : 1);
                byte signY = (byte) (dy < 0 ? -1 : 1);
                // Moves by 51/256 of the distance in whole units after dropping 16 bits; a
                // distance of 256000 gives 199, rounded down to even as 198, so the camera moves
                // 50688. Odd steps lose their low bit, and a step of 1 becomes 2. Since the shift
                // rounds toward negative infinity, any small negative distance yields at least 2
                // while a positive one below about 1285 yields none.
                int stepX = dx * 51 >> 8 >> 8;
                int stepY = dy * 51 >> 8 >> 8;
                int absX = stepX < 0 ? -stepX : stepX;
                int absY = stepY < 0 ? -stepY : stepY;
                if (absX > 0 && (absX &= ~1) == 0) {
                    absX = 2;
                }
                if (absY > 0 && (absY &= ~1) == 0) {
                    absY = 2;
                }
                camera.x -= (absX << 8) * signX;
                camera.y -= (absY << 8) * signY;
            }
            if (screenShake > 0) {
                // Shake 3 moves the camera by -768, 2 by +512 and 1 by -256, then stops.
                camera.x += (screenShake & 1) != 0 ? -(screenShake << 8) : screenShake << 8;
                screenShake--;
            }
            // For a map 20 wide, minX is -((640 - 176) << 8), so -118784. The lower clamp is
            // applied after the zero clamp, so on a map smaller than the view a positive minX
            // wins.
            int minX = -((mapWidth << 5) - 176 << 8);
            int minY = -((mapHeight << 4) - 167 << 8);
            if (camera.x > 0) {
                camera.x = 0;
            }
            if (camera.x < minX) {
                camera.x = minX;
            }
            if (camera.y > 0) {
                camera.y = 0;
            }
            if (camera.y < minY) {
                camera.y = minY;
            }
            return;
        }
    }
}
