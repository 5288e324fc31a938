/*
 * Holds the shared static state of the game screen and the menu logic that drives it. That state
 * covers a three-entry history of positioned events with hint timers, a row of selectable entities
 * fitted into 155 pixels, a ten-slot grid laid out five per row, and a tree of unit nodes drawn
 * recursively. setScene is the hub: it installs one of the menus, and in game modes 5 and 9 it
 * recomputes the flag bits of its items from unit, chapter and resource data, counts them, places
 * the cursor and calls layoutMenu. Input handlers change the selection and set dirtyFlags bits so
 * the affected parts are redrawn. Several steps compare a key computed from stringTable against a
 * stored seed and skip their work when it differs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static byte[][] textLines;
    private static byte[] statusLabel;
    private static byte[] textBuffer;
    private static byte[] numberBuffer;
    private static int[] tileOffsets;
    private static int[] spriteOffsets;
    private static byte[][] imageData;
    private static int[] palette;
    /**
     * Bit set of parts to redraw: slot and store changes set 8, tree selection sets 0x10, setScene
     * adds 8 and 0x3e0, and menu 15 sets every bit with -1.
     */
    public static int dirtyFlags;
    private static int repaintFlags;
    private static int stateTimer;
    public static SpriteSheet[] sheets;
    public static int frameCounter;
    public static int inputState;
    public static int[] effectValues;
    public static int cameraX;
    public static int cameraY;
    private static int scrollX;
    private static int scrollY;
    private static int[] markerPositions;
    private static int panelX;
    private static int panelOffset;
    private static int panelScroll;
    private static int panelHeight;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static short[] textOffsets;
    private static int[] queueValues;
    private static BattleUnit[] partyUnits;
    private static short[] menuItems;
    private static short[] menuLabels;
    private static int animTick;
    public static int chapter;
    public static BattleUnit leader;
    private static short[] itemPrices;
    public static short[] unitData;
    private static BattleUnit[] enemyUnits;
    private static int pageId;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] rowData;
    private static boolean compactMode;
    private static int menuIndent;
    private static short savedChoice;
    private static BattleUnit menuUnit;
    private static boolean listActive;
    /**
     * Parallel arrays of up to three recent events, newest at index 0; only the first historyCount
     * entries are valid.
     */
    private static int[] historyTypes;
    private static int[] historyX;
    private static int[] historyY;
    private static int[] historyIds;
    private static int[] historyValues;
    private static int historyCount;
    /**
     * Per-hint timers for up to three hints, newest at index 0, counted by hintCount.
     */
    private static int[] hintTimers;
    private static int hintCount;
    private static int hintTotal;
    private static int hintIndex;
    private static int historyTimer;
    private static int[] entityIds;
    /**
     * Bit 1 marks an entity and bit 2 makes it selectable; only the first entityCount entries are
     * read.
     */
    public static int[] entityFlags;
    public static int entityCount;
    /**
     * Visible window of entities: rowCenter is the chosen entry, rowFirst and rowLast its edges,
     * and rowWidth the summed widths and gaps from rowFirst to rowLast.
     */
    private static int rowCenter;
    private static int rowLast;
    private static int rowFirst;
    private static int rowWidth;
    private static int[] itemWidths;
    private static int[] itemGaps;
    private static boolean rowVisible;
    public static boolean restoreSelection;
    public static int savedSelection;
    /**
     * State per unit for 23 units; checkUnlocks turns 2 back into 0, and setScene case 16 searches
     * for the first 0.
     */
    private static int[] unitStates;
    private static int firstFreeUnit;
    private static boolean unlocksChanged;
    private static int captionId;
    private static int messageId;
    private static int shownMask;
    private static int lastScene;
    /**
     * Nodes of six ints stored depth-first: word 0 is the unit id drawn as the icon, and word 1
     * holds flags whose low two bits count the child nodes that directly follow.
     */
    private static int[] treeNodes;
    private static int selectedNode;
    private static int[] slotTimers;
    private static int selectedSlot;
    private static int storeMode;
    private static int storeItem;
    private static int storeTarget;
    private static int storeAmount;
    private static boolean storeOpen;
    private static int slotCount;
    private static int slotRows;
    /**
     * Each menu is a short array whose entries 1 to length-3 are items: the low 11 bits hold the
     * item value and bits 0x800 to 0x8000 its state, while the last two entries are set per menu.
     */
    private static short[][] menus;
    private static short[] menu;
    private static int menuCursor;
    private static int menuId;
    private static int visibleItems;
    private static int enabledItems;
    private static int menuScroll;
    private static int blinkBits;
    private static int transitionTimer;
    private static boolean menuOpen;
    public static BattleUnit[] allUnits;
    public static short[] resourceCounts;
    /**
     * Ten slots in which 0 means empty; every slot movement skips the empty ones.
     */
    public static byte[] slotItems;
    private static byte[] recipes;
    private static short[] itemData;
    public static int gameMode;
    static String[] stringTable;
    static long keyBase;

    // integrity values compared against keys computed from the string table
    private static long checkSeedA = 3172692;
    private static int checkSeedB = -2053446855;
    private static long checkSeedC = 456141970;
    private static long checkSeedD = -1256792633;
    static int keyOffsetE = -1312988850;
    private static int checkSeedF = -136150828;

    /**
     * Pushes the newest event to index 0 and drops the oldest once three are stored. Any id other
     * than 1 also queues a hint timer.
     */
    public static void pushHistory(int id, int type, int x, int y, int value) {
        if (historyCount < 3) {
            historyCount++;
        }
        // Runs after historyCount has grown, so with three entries already stored the shift
        // overwrites the oldest one.
        for (int i = historyCount - 1; i > 0; i--) {
            historyIds[i] = historyIds[i - 1];
            historyTypes[i] = historyTypes[i - 1];
            historyX[i] = historyX[i - 1];
            historyY[i] = historyY[i - 1];
            historyValues[i] = historyValues[i - 1];
        }
        // keep the position inside the map
        if (x < 0) {
            x = 4096;
        }
        // x uses 8192 per map column and y 4096 per row. With mapWidth 10 the limit is 81920, so a
        // larger x becomes 77824.
        if (x >= mapWidth << 13) {
            x = (mapWidth << 13) - 4096;
        }
        // A y below 8192 is raised to 10240, not to 8192, so clamped events sit a little inside
        // the top.
        if (y < 8192) {
            y = 10240;
        }
        if (y >= mapHeight << 12) {
            y = (mapHeight << 12) - 2048;
        }
        historyIds[0] = id;
        historyTypes[0] = type;
        historyX[0] = x;
        historyY[0] = y;
        historyValues[0] = value;
        // A new batch of hints starts showing from its first entry when none were pending.
        if (hintCount == 0) {
            hintIndex = 0;
        }
        // hintTotal grows for every push, id 1 included, while fewer than three hints are queued.
        if (hintCount < 3) {
            hintTotal++;
        }
        if (id != 1) {
            if (hintCount < 3) {
                hintCount++;
            }
            for (int i = hintCount - 1; i > 0; i--) {
                hintTimers[i] = hintTimers[i - 1];
            }
            hintTimers[0] = 0;
            // With three hints queued the oldest one starts at 48 instead of 0.
            if (hintCount > 2) {
                hintTimers[2] = 48;
            }
        }
        historyTimer = 0;
    }

    /**
     * Linear search over the live entities; returns -1 when the id is absent.
     */
    static int indexOfEntity(int id) {
        for (int i = 0; i < entityCount; i++) {
            if (entityIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Recentres the visible row on the first selectable entity at or after index, then widens it
     * one entry at a time on each side while it still fits in 155 pixels. A negative index is
     * treated as 0.
     */
    private static void selectRow(int index) {
        if (entityCount == 0) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        rowCenter = findNextSelectable(index, 0);
        int growRight = 1;
        int growLeft = 1;
        // If the new centre is the entry just past the old right edge, the row grows only to the
        // left, so that entry becomes the right edge; the mirror case applies on the left.
        if (rowCenter == findNextSelectable(rowLast, 1)) {
            growRight = 0;
        } else if (rowCenter == findNextSelectable(rowFirst, -1)) {
            growLeft = 0;
        }
        rowWidth = itemWidths[rowCenter] + itemGaps[rowCenter];
        rowLast = rowCenter;
        rowFirst = rowCenter;
        // widen the visible row on both sides while it fits
        while (rowWidth <= 155) {
            int done = 1;
            int next;
            if (growRight != 0 && (next = findNextSelectable(rowLast, 1)) != -1 && itemWidths[next] + itemGaps[next] + 6 + rowWidth <= 155) {
                rowLast = next;
                rowWidth += itemWidths[rowLast] + itemGaps[next];
                done = 0;
            }
            int previous;
            if (growLeft != 0 && (previous = findNextSelectable(rowFirst, -1)) != -1 && itemWidths[previous] + itemGaps[previous] + 6 + rowWidth <= 155) {
                rowFirst = previous;
                rowWidth += itemWidths[rowFirst] + itemGaps[rowFirst];
                done = 0;
            }
            if (done != 0) {
                break;
            }
        }
    }

    /**
     * With steps 0, returns the first selectable index at or after index. Otherwise it moves
     * |steps| selectable entries in the sign's direction and returns -1 on leaving
     * 0..entityCount-1. With selectable entries 0, 2 and 5, (2, 1) gives 5 and (0, -1) gives -1.
     */
    private static int findNextSelectable(int index, int steps) {
        // This forward scan has no bound, so callers rely on a selectable entry existing at or
        // after index.
        for (; !isSelectable(index); index++) {}
        if (steps == 0) {
            return index;
        }
        byte step = (byte) (steps >= 0 ? 1 : -1);
        while (steps != 0) {
            if ((index += step) < 0 || index > entityCount - 1) {
                return -1;
            }
            if (isSelectable(index)) {
                steps -= step;
            }
        }
        return index;
    }

    private static boolean isMarked(int index) {
        if ((entityFlags[index] & 1) != 0) {
            return true;
        }
        return false;
    }

    static boolean isSelectable(int index) {
        if ((entityFlags[index] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Turns state 2 back to 0 for any recruited unit whose columns 5 and 6 are not both 100, and
     * for any unit with wounds. The returned flag stays true across calls until setScene case 16
     * clears it.
     */
    public static boolean checkUnlocks() {
        for (int unit = 0; unit < 23; unit++) {
            int maxed = 1;
            for (int stat = 0; stat < 2; stat++) {
                if (BattleUnit.unitTable[unit][5 + stat] != 100) {
                    maxed = 0;
                    break;
                }
            }
            if (unitStates[unit] == 2 && (BattleUnit.isRecruited(unit) && maxed == 0 || BattleUnit.woundCounts[unit] > 0)) {
                unitStates[unit] = 0;
                unlocksChanged = true;
            }
        }
        return unlocksChanged;
    }

    private static void drawMarker(int frame, int x, int y) {
        sheets[63].draw(frame, x, y, 0);
    }

    private static void drawStatusLine(int y, int frame) {
        drawText(4, statusLabel, 8, y, 6, -1, -1);
        drawMarker(frame, 168, y);
    }

    /**
     * Appends the text line, a space, the count and a slash; a limit of -1 leaves the slash with
     * nothing after it.
     */
    private static void appendCount(int line, int count, int limit) {
        appendText(textLines[line]);
        appendChar(' ');
        appendNumber(count);
        appendChar('/');
        if (limit != -1) {
            appendNumber(limit);
        }
    }

    /**
     * The word at slot holds a node index, where negative means none; a node whose flags carry
     * 0x8000 cannot be selected.
     */
    private static void selectNodeOnKey(int key, int slot) {
        int node;
        if (wasPressed(key) && (node = treeNodes[slot]) >= 0 && (treeNodes[node * 6 + 1] & 0x8000) == 0) {
            selectedNode = node;
            updateNodeAction();
            dirtyFlags |= 0x10;
        }
    }

    /**
     * For a node with flag 0x2000, sets the menu's last entry to 1 and adds 0x800 to item 1.
     * Otherwise it copies item 1's value into the last entry and clears that bit.
     */
    private static void updateNodeAction() {
        int base = selectedNode * 6;
        if ((treeNodes[base + 1] & 0x2000) != 0) {
            menu[menu.length - 1] = 1;
            menu[1] |= 0x800;
        } else {
            menu[menu.length - 1] = (short) (menu[1] & 0x7ff);
            menu[1] &= 0xf7ff;
        }
        dirtyFlags |= 0x10;
    }

    // draws a node and its children recursively, returns the offset of the next sibling
    private static int drawTreeNode(int base, int x, int y, int spacing, int dx, int dy) {
        // On a key mismatch nothing is drawn and 0 is returned in place of the next sibling's
        // offset.
        if (checkSeedD != computeKey(stringTable[9]) - keyBase) {
            return 0;
        }
        int icon = treeNodes[base];
        int children = treeNodes[base + 1] & 3;
        int offset = 0;
        // Children are spread 2*spacing apart around x. With spacing 56 and two children, the
        // offsets are -56 and +56, each 42 pixels lower, and the grandchildren use spacing 28,
        // never less than 14.
        if (children >= 2) {
            offset = -(children * spacing) / 2;
        }
        int next = base + 6;
        for (int child = 0; child < children; child++) {
            // Each recursive call consumes its child's whole subtree and returns where the next
            // child starts, so the nodes must be stored depth-first.
            next = drawTreeNode(next, x + offset, y + 42, spacing / 2 <= 14 ? 14 : spacing / 2, offset, 42);
            offset += spacing << 1;
        }
        // The selected node blinks on bit 0 of blinkBits during a transition and on bit 2
        // afterwards; it shows frame 0 only when that bit is set.
        int blinkShift = transitionTimer <= 0 ? 2 : 0;
        int hidden = (blinkBits >> blinkShift & 1) == 0 ? 1 : 0;
        int frameSet = 25;
        int frame = 1;
        int flags = treeNodes[base + 1];
        if (base == selectedNode * 6 && hidden == 0 || (flags & 4) != 0) {
            frameSet = 25;
            frame = 0;
        } else if ((flags & 0x1000) == 0 && (flags & 8) == 0) {
            if ((flags & 0x8000) != 0) {
                frameSet = 24;
                frame = 0;
            } else if ((flags & 0x800) != 0) {
                frameSet = 25;
                frame = 3;
            }
        } else {
            frameSet = 25;
            frame = 2;
        }
        // Children are drawn before their parent, so the parent's frames lie on top. Unless bits
        // 0x18 are dirty, only the selected node is redrawn.
        if ((dirtyFlags & 0x18) != 0 || base == selectedNode * 6) {
            drawIcon(frameSet, frame, x, y);
            if (frameSet != 24) {
                sheets[68].draw(icon, x, y, 0);
            }
            if ((flags & 4) != 0) {
                sheets[62].draw(58, x, y, 0);
            }
            if (base == selectedNode * 6) {
                sheets[62].draw(28, x, y, 0);
            }
            // dx and dy are this node's offset from its parent, so the connector lands halfway
            // between the two.
            if (dx != 0 || dy != 0) {
                sheets[62].draw(59, x - dx / 2, y - dy / 2, 0);
            }
        }
        return next;
    }

    private static void resetSelection() {
        storeMode = 0;
        storeItem = -1;
        storeTarget = -1;
    }

    /**
     * In mode 2 the keys change storeAmount; otherwise they move selectedSlot around a grid five
     * columns wide. Key 6 clears the choice in both cases.
     */
    private static void updateStoreInput() {
        if (storeOpen && transitionTimer == 0) {
            if (storeMode == 2) {
                if (wasPressed(3)) {
                    if (--storeAmount < 0) {
                        storeAmount = 0;
                    }
                    dirtyFlags |= 8;
                }
                if (wasPressed(4)) {
                    // The amount may grow only while ratio * (amount+1) stays within the target's
                    // stock. With ratio 3 and a stock of 10, the amount stops at 3 because 3*4=12
                    // exceeds 10.
                    if (compareRatio(storeItem, storeTarget) * (storeAmount + 1) <= resourceCounts[storeTarget]) {
                        storeAmount++;
                    }
                    dirtyFlags |= 8;
                }
            } else {
                if (wasPressed(3)) {
                    int position = slotIndex(selectedSlot);
                    // Left is refused in the first column, and right in the last column or on the
                    // last used slot.
                    if (position % 5 > 0) {
                        selectedSlot = stepSlot(selectedSlot, -1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (wasPressed(4)) {
                    int position = slotIndex(selectedSlot);
                    if (position % 5 < 4 && position < slotCount - 1) {
                        selectedSlot = stepSlot(selectedSlot, 1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (wasPressed(2)) {
                    int position = slotIndex(selectedSlot);
                    if (position / 5 < slotRows - 1) {
                        selectedSlot = stepRow(selectedSlot, position, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (wasPressed(1)) {
                    int position = slotIndex(selectedSlot);
                    if (position / 5 > 0) {
                        selectedSlot = stepRow(selectedSlot, position, -1);
                        dirtyFlags |= 8;
                    }
                }
            }
            if (wasPressed(6)) {
                resetSelection();
                dirtyFlags |= 8;
            }
        }
        // Keeps bit 8 dirty while any occupied slot's timer is still within the animation's frame
        // count, so the animation keeps being redrawn.
        int frames = sheets[62].frameCount(6);
        for (int slot = 0; slot < 10; slot++) {
            if (slotItems[slot] != 0 && slotTimers[slot] >= 0 && slotTimers[slot] <= frames) {
                dirtyFlags |= 8;
                return;
            }
        }
    }

    // moves through the occupied slots, wrapping around the ten slots
    private static int stepSlot(int slot, int step, int count) {
        // Every step skips empty slots, so the loop depends on at least one slot being occupied.
        for (int n = 0; n < count; n++) {
            do {
                if ((slot += step) >= 10) {
                    slot -= 10;
                }
                if (slot < 0) {
                    slot += 10;
                }
            } while (slotItems[slot] == 0);
        }
        return slot;
    }

    /**
     * Moves a whole row up or down by stepping over occupied slots, allowing for the `missing`
     * blank cells of the last row. With 7 used slots (2 rows, 3 missing), position 6 moving up
     * steps back 3 slots to position 3. Position 3 moving down has shift 3/3+1=2, so it steps 3
     * slots forward to position 6.
     */
    private static int stepRow(int slot, int position, int direction) {
        int row = position / 5;
        int missing = 5 * slotRows - slotCount;
        int column = position % 5;
        if (direction < 0) {
            if (row == slotRows - 1 && missing != 0) {
                return stepSlot(slot, direction, 5 - missing + 1);
            }
            return stepSlot(slot, direction, 5);
        }
        if (direction > 0) {
            if (row >= slotRows - 2 && missing != 0) {
                int shift = column / (5 - missing + 1);
                if (column > 0) {
                    shift++;
                }
                return stepSlot(slot, direction, 5 - shift);
            }
            return stepSlot(slot, direction, 5);
        }
        return slot;
    }

    /**
     * Returns the slot's rank among occupied slots. For an empty slot it returns the number of
     * occupied slots.
     */
    private static int slotIndex(int slot) {
        int position = 0;
        for (int i = 0; i < 10; i++) {
            if (slotItems[i] != 0) {
                if (i == slot) {
                    return position;
                }
                position++;
            }
        }
        return position;
    }

    private static int countUsedSlots() {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (slotItems[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rounds up to whole rows of five: 0 gives 0, and 7 gives 2.
     */
    private static int rowOf(int total) {
        int rows = 0;
        while (total > 0) {
            total -= 5;
            rows++;
        }
        return rows;
    }

    /**
     * Returns twice the item's value over the target's, using integer division, and never less
     * than 2. Values 7 and 2 give 14/2=7, and values 3 and 3 give 2.
     */
    private static int compareRatio(int item, int target) {
        if (checkSeedB != computeKey(stringTable[6]) - keyBase) {
            return 0;
        }
        short cost = BattleUnit.baseStats[item][1];
        short value = BattleUnit.baseStats[target][1];
        if ((cost << 1) / value > 2) {
            return (cost << 1) / value;
        }
        return 2;
    }

    /**
     * Left x of a centred row of 25-pixel cells with 5-pixel gaps. The shift covers the whole sum,
     * so count 2 gives 88-27+12=73, and count 5 gives 28, the same as the cap.
     */
    private static int columnX(int count) {
        if (count >= 5) {
            return 28;
        }
        return 88 - (count * 25 + (count - 1) * 5 >> 1) + 12;
    }

    private static void enterScene(int id) {
        clearOverlay();
        if (gameMode == 8) {
            showPanel(9);
        }
        setScene(id, 1);
    }

    /**
     * Installs the menu and cursor. Only modes 5 and 9 go on to recompute item flags, recount the
     * items and lay the menu out; other modes keep the stored flags and counts.
     */
    private static void setScene(int id, int cursor) {
        menu = menus[id];
        menuId = id;
        menuCursor = cursor;
        if (gameMode != 5 && gameMode != 9) {
            return;
        }
        menuOpen = true;
        switch (id) {
            case 0:
                if (checkSeedA == computeKey(stringTable[1]) - keyBase) {
                    int item;
                    if ((item = indexOfItem(menu, 15)) != -1) {
                        // Item 15 is flagged 0x4000 from chapter 12 on and unflagged before it.
                        // Item 17 is only ever flagged here, never cleared.
                        if (chapter >= 12) {
                            menu[item] |= 0x4000;
                        } else {
                            menu[item] &= 0xbfff;
                        }
                    }
                    int extra;
                    if (!GameState.extraUnlocked && (extra = indexOfItem(menu, 17)) != -1) {
                        menu[extra] |= 0x4000;
                    }
                }
                break;
            case 1:
                // savedChoice uses -1 as "not yet captured", so the menu's original last entry is
                // remembered once and restored on every later visit.
                if (savedChoice == -1) {
                    savedChoice = menu[menu.length - 1];
                }
                menuCursor = 1;
                // The cursor starts on item 1+chapter before chapter 12, and on item 1 from then
                // on.
                if (chapter < 12) {
                    menuCursor += chapter;
                }
                menuIndent = compactMode ? 0 : 32;
                menu[menu.length - 1] = savedChoice;
                menu[menu.length - 2] = 2;
                menuUnit.setFrame(0);
                break;
            case 2:
                if (checkSeedF == computeKey(stringTable[16]) - keyBase) {
                    panelX = 193;
                    panelOffset = 0;
                    panelScroll = 0;
                    panelHeight = sheets[3].height;
                }
                break;
            case 7:
                {
                    int item;
                    if ((item = indexOfItem(menu, 16)) != -1) {
                        if (gameMode == 9) {
                            menu[item] |= 0x4000;
                            break;
                        }
                        menu[item] &= 0xbfff;
                    }
                    break;
                }
            case 10:
                if (keyOffsetE == computeKey(stringTable[12]) - keyBase) {
                    selectedSlot = stepSlot(0, 0, 1);
                    resetSelection();
                    slotRows = rowOf(slotCount = countUsedSlots());
                }
                break;
            case 11:
                {
                    short[] items = menus[11];
                    // Item i stands for unit i-1. Its state bits are cleared first, then the first
                    // matching rule applies: lost, due next chapter and not in state 1, unknown to
                    // the active unit, or busy gives 0x6000, unrecruited gives 0x1000, and not
                    // ready gives 0x800.
                    for (int i = 1; i <= items.length - 3; i++) {
                        items[i] &= 0x7ff;
                        int unit = i - 1;
                        if (BattleUnit.isLost(unit)) {
                            items[i] |= 0x6000;
                        } else if (chapter + 1 == BattleUnit.unitTable[unit][7] && unitStates[unit] != 1) {
                            items[i] |= 0x6000;
                        } else if (!unitOf(BattleUnit.active).knows(unit)) {
                            items[i] |= 0x6000;
                        } else if (BattleUnit.isBusy(unit)) {
                            items[i] |= 0x6000;
                        } else if (!BattleUnit.isRecruited(unit)) {
                            items[i] |= 0x1000;
                        } else if (!isReady(unit)) {
                            items[i] |= 0x800;
                        }
                    }
                    menuCursor = unitOf(BattleUnit.active).attributes[18] + 1;
                    break;
                }
            case 12:
                setupUpgradeList();
                break;
            case 13:
                // Uses the stored selection once when restoreSelection is set, otherwise the last
                // entity; the flag is consumed here.
                selectRow(restoreSelection ? savedSelection : entityCount - 1);
                restoreSelection = false;
                rowVisible = true;
                if (entityCount != 0) {
                    listActive = true;
                }
                // The last two menu entries become 2 and 3 for an empty list, and 1 and 1
                // otherwise.
                if (entityCount == 0) {
                    menu[menu.length - 2] = 2;
                    menu[menu.length - 1] = 3;
                    break;
                }
                menu[menu.length - 2] = 1;
                menu[menu.length - 1] = 1;
                break;
            case 14:
                {
                    int leaderId = unitOf(BattleUnit.active).attributes[1];
                    selectedNode = 0;
                    for (int base = 0; base < treeNodes.length; base += 6) {
                        // Clears 0x4, 0x8 and 0x800 to 0x8000 but keeps the child count in the low
                        // bits, so the tree shape survives the rebuild.
                        treeNodes[base + 1] &= ~0xf80c;
                        int unit = treeNodes[base];
                        // Lost units and units in state 2 get 0xe000, including 0x8000, which
                        // blocks selecting them.
                        if (!BattleUnit.isLost(unit) && unitStates[unit] != 2) {
                            if (BattleUnit.canReach(unit, leaderId)) {
                                treeNodes[base + 1] |= 0x2004;
                            } else if (!BattleUnit.canReach(leaderId, unit)) {
                                treeNodes[base + 1] |= 0x2008;
                            } else if (BattleUnit.isRecruited(unit) && BattleUnit.unitTable[unit][8] == leaderId) {
                                if (!isReady(unit)) {
                                    treeNodes[base + 1] |= 0x2800;
                                }
                            } else {
                                treeNodes[base + 1] |= 0x3000;
                            }
                        } else {
                            treeNodes[base + 1] |= 0xe000;
                        }
                        // The leader's node becomes the selected one, and the menu's action is
                        // updated for it.
                        if (treeNodes[base] == leaderId) {
                            selectedNode = base / 6;
                            updateNodeAction();
                        }
                    }
                    break;
                }
            case 15:
                {
                    short[] items = menus[15];
                    for (int i = 1; i <= items.length - 3; i++) {
                        items[i] &= 0x7ff;
                        int item = i - 1;
                        // Items valued 160, and owned items whose effect is 0, keep cleared flags.
                        // Others are flagged 0x1000 when locked, or 0x800 when any ingredient is
                        // short.
                        if ((menu[i] & 0x7ff) != 160 && (!hasItem(item) || itemEffect(itemData[item] & 0xff) != 0)) {
                            if (isLockedItem(item)) {
                                items[i] |= 0x1000;
                            } else {
                                // checks whether every ingredient of the recipe is in stock
                                int affordable;
                                if (checkSeedC == computeKey(stringTable[7]) - keyBase) {
                                    // Recipes take 8 bytes per item: bytes 0 to 2 are resource
                                    // ids, where 100 means unused, and bytes 3 to 5 are the
                                    // amounts needed.
                                    int recipe = item << 3;
                                    int part = 0;
                                    while (true) {
                                        if (part >= 3) {
                                            affordable = 1;
                                            break;
                                        }
                                        byte resource;
                                        if ((resource = recipes[recipe + part]) != 100 && recipes[recipe + 3 + part] > resourceCounts[resource]) {
                                            affordable = 0;
                                            break;
                                        }
                                        part++;
                                    }
                                } else {
                                    affordable = 0;
                                }
                                if (affordable == 0) {
                                    items[i] |= 0x800;
                                }
                            }
                        }
                    }
                    dirtyFlags = -1;
                    int current = menuId;
                    if (current != -1) {
                        // Tests the bit of the previous lastScene before lastScene is set to this
                        // menu. When that bit is shown, the caption step is skipped.
                        if ((shownMask & 1 << lastScene) != 0) {
                            break;
                        }
                        lastScene = current;
                    }
                    listActive = false;
                    captionId = 207;
                    messageId = 209;
                    // enterScene calls setScene for menu 17, so the counting below runs on
                    // menus[17], not on menu 15.
                    enterScene(17);
                    showPanel(9);
                    break;
                }
            case 16:
                unlocksChanged = false;
                firstFreeUnit = 0;
                // The scan has no bound, so it relies on some unit being in state 0.
                while (unitStates[firstFreeUnit] != 0) {
                    firstFreeUnit++;
                }
                menuOpen = false;
                break;
            case 19:
                openPage(pageId);
                break;
            default:
                break;
        }
        visibleItems = 0;
        enabledItems = 0;
        int ready = 0;
        // Counts items without 0x4000 as visible, those also without 0x2000 and 0x8000 as enabled,
        // and those also without 0x1000 and 0x800 as ready.
        for (int i = 1; i <= menu.length - 3; i++) {
            if ((menu[i] & 0x4000) == 0) {
                visibleItems++;
                if ((menu[i] & 0x2000) == 0 && (menu[i] & 0x8000) == 0) {
                    enabledItems++;
                    if ((menu[i] & 0x1000) == 0 && (menu[i] & 0x800) == 0) {
                        ready++;
                    }
                }
            }
        }
        if (enabledItems > 0) {
            // 63488 is 0xF800, covering all five state bits, and 57344 is 0xE000. When ready items
            // exist, or the cursor sits on an item with any of those upper bits, the second search
            // replaces the first.
            menuCursor = findMenuItem(0, 63488, true);
        }
        if (ready > 0 || (menu[menuCursor] & 0xe000) != 0) {
            menuCursor = findMenuItem(0, 57344, true);
        }
        dirtyFlags |= 8 | 0x3e0;
        repaintFlags |= 8;
        layoutMenu();
        // Scroll and blink are reset after layoutMenu, so every opened menu starts at the top with
        // its blink phase at zero.
        menuScroll = 0;
        blinkBits = 0;
    }
}
