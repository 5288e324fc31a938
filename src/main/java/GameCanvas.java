/*
 * Holds the whole state of a game screen built on the MIDP Canvas. Almost every field is static,
 * so there is one shared set of values per loaded class: every instance sees it, and other classes
 * can read or change the public fields directly. Only the instance fields from lastFrameTime
 * onward belong to a single object. A static field with no initializer starts at zero, false or
 * null. Each array, image, graphics context, stream and record store must therefore be assigned
 * before it is indexed, drawn to or read.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreException;

/**
 * As a concrete subclass of the abstract Canvas, the class must provide paint(Graphics), and
 * Runnable requires run(), so one object can be both shown on a Display and handed to a Thread.
 * Being final, it cannot be extended.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * A jagged array: each row can have its own length and stays null until assigned, even after
	 * the outer array exists.
	 */
	/**
	 * Replaced as a whole by loadStage; entry 10 supplies the text for both the loading bar and the
	 * Backdrop title.
	 */
	/**
	 * Indexed by command id through getSpriteData, which swaps in the next entry for toggle
	 * commands 25 and 27.
	 */
	/**
	 * Byte arrays looked up by id; the drawing code treats entries as text, and entries 140 to 142
	 * and 228 serve as templates for the message strip.
	 */
	/**
	 * Text byte arrays indexed by text id, loaded into textBytes through resetBuffer or passed
	 * straight to drawBuffer.
	 */
	/**
	 * Byte-encoded strings addressed by fixed indices in the draw code, for example texts[73 +
	 * level % 11] for the level title on the loading screen, texts[84 + type] for the heading of
	 * the building and unit panels and texts[107 + type] for their lower text box.
	 */
	public static byte[][] textTable;
	/**
	 * Text bodies indexed by text id; dialog pages and chat messages pass these arrays to
	 * layoutText.
	 */
	/**
	 * Second chunk table built by loadStage from the pair chosen by videoQuality; entry 1 receives
	 * the version text when videoQuality is 12.
	 */
	/**
	 * Second string table: entries 0 to 128 are the wrapping scroll lines of menu page 2, entry 7
	 * is drawn on the last splash phase, 129 under the logo and 130 at the bottom of the title
	 * page, and the map dialog reads entry dialogTextBase + dialogPage.
	 */
	private static byte[][] auxTables;
	/**
	 * Declared as raw bytes rather than an Image, so any drawing needs a conversion step first.
	 */
	/**
	 * Shared text assembly buffer filled by the append helpers and drawn by drawBuffer; only its
	 * first cursor bytes belong to the current text.
	 */
	/**
	 * Shared scratch text that resetBuffer and the append helpers fill and drawBuffer draws, so
	 * every draw must reset it before appending.
	 */
	/**
	 * Shared 360-byte scratch buffer filled by resetBuffer and the append helpers before it is
	 * passed to drawTextBox; because text rarely fills it, cursor gives the used length,
	 * and the dialog renderer uses it instead of the array length when the text is this buffer.
	 */
	private static byte[] textBytes;
	private static int cursor;
	/**
	 * Scratch space for turning ints into decimal text; it is cleared before each use.
	 */
	private static StringBuffer textBuffer;
	/**
	 * releaseSlots treats the first bufferLength entries as slot numbers it must leave untouched; a
	 * bufferLength of -1 makes it skip every slot.
	 */
	private static byte[] buffer;
	/**
	 * Holds a separate copy of buffer's length, taken in the initializer; it is 0 there because
	 * buffer starts as an empty array, and it does not change by itself if buffer is later
	 * reassigned.
	 */
	private static int bufferLength;
	/**
	 * unloadUnused keeps only the sprite slots whose numbers appear somewhere in this array.
	 */
	private static byte[] keptSpriteSlots;
	private static byte[] objectSounds;
	// Pairs of (sound id, priority)
	private static byte[] soundPriorities;
	private static int[] soundLengths;
	private static int[] tileSpriteSlots;
	/**
	 * Indexed by levelIndex; the values 58 and 59 select the level music in levelMusicId.
	 */
	private static int[] overlaySpriteSlots;
	/**
	 * Rows of key codes that advanceSequences matches in order, with one progress counter per row
	 * in sequenceProgress.
	 */
	private static int[][] keySequences;
	/**
	 * Row 0 gives the mode 0 row count per difficulty and row 1 gives its time limit per
	 * difficulty.
	 */
	private static int[][] levelParams;
	/**
	 * Per difficulty, the gridSize that is the divisor for the mode 2 score.
	 */
	private static int[] gridSizeByDifficulty;
	/**
	 * quizParams[0] gives the starting speedLevel per difficulty for mode 1.
	 */
	private static byte[][] quizParams;
	private static int[] skillUnlockLevels;
	/**
	 * Redraw bit mask: -1 marks everything, dialog paging sets 6, and tick ORs in 0x40, 0x3c0 or
	 * 0x3e0.
	 */
	/**
	 * Redraw bits: openHelpPage sets the value 8 and scrollHelpPage sets 16, and drawOptionsMenu
	 * repaints the page only when one of them is set.
	 */
	/**
	 * Set to -1 to force a full redraw after a mode change or a button update; drawItemList
	 * repaints every row while bit 0x8 or 0x10 is set, and sets bit 0x8 itself when a row's reveal
	 * animation ends.
	 */
	/**
	 * Bit set of parts to redraw: slot and store changes set 8, tree selection sets 0x10, setScene
	 * adds 8 and 0x3e0, and menu 15 sets every bit with -1.
	 */
	/**
	 * Redraw request bits: 0x10 is set on a cursor move, 8 after list or amount changes, and -1
	 * requests everything.
	 */
	/**
	 * Bits 128 and 256 are set by the counter methods; drawSlot skips its background fill only
	 * when all four bits of 960 are set.
	 */
	// Repaint flags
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
	 * Reset to -1 when the game ends or when a marker of type 2 changes.
	 */
	/**
	 * Frames still forced to a full repaint. A scene change sets it to 4, and since it is
	 * decremented in the same frame, the switch frame and the next three frames all repaint
	 * everything.
	 */
	private static int fullRedrawFrames;
	/**
	 * Allocating the array creates no Sprite objects; each slot is null until filled.
	 */
	/**
	 * Sprite slots; slot 3 draws panel text and slot 4 serves readValue.
	 */
	/**
	 * Indexed by slot number 0 to 70, the same indices as flagArr; a null entry with bit 0 set in
	 * flagArr is what loadChunk loads.
	 */
	/**
	 * Entry 4 is the sprite switched by setMode and passed to drawBuffer for all numbers and text;
	 * entry 62 supplies the bar and icon frames.
	 */
	/**
	 * Seventy-one sprite slots, allocated on start-up tick 1 and shared with BattleUnit.spriteSheets.
	 * Slots have fixed roles in the draw code: 3 and 4 are passed as fonts to the text helpers, 62
	 * supplies icons, cursors and flip animations, and 68 the symbols drawn on cards.
	 */
	public static Sprite[] sprites;
	private static boolean paused;
	public static int[] pathSteps;
	public static int bestNodeScore;
	public static int pathStepCount;
	public static int pathEndX;
	/**
	 * Target cell of the path search; relaxNode stops when a neighbour equals these coordinates.
	 */
	public static int targetCellX;
	public static int targetCellY;
	/**
	 * 3x3 bitmask of refused neighbours next to the target, set by relaxNode.
	 */
	public static int refusedNeighbours;
	/**
	 * Index of the goal node once relaxNode reaches the target.
	 */
	public static int currentNode;
	public static int pathEndY;
	/**
	 * When set, relaxNode refuses edges whose map bit is set.
	 */
	public static boolean avoidBlockedEdges;
	/**
	 * Parallel node arrays of the search, indexed together: x here, y in nodeY, cost in
	 * nodeCost, parent index in nodeParent, flag byte in nodeClosed.
	 */
	public static int[] nodeX;
	public static int[] nodeY;
	public static int[] nodeCost;
	public static int[] nodeParent;
	public static byte[] nodeClosed;
	/**
	 * Number of search nodes; the next addNode writes at this index.
	 */
	public static int nodeCount;
	public static int openNodeCount;
	// last player x seen by the debug overlay
	private static int lastPlayerX;
	private static int lastPlayerY;
	private static int fps;
	/**
	 * fpsFrameCount counts frames drawn since lastFpsTime; about once per second, when
	 * showFps is set, it is turned into the fps figure and reset to 0.
	 */
	private static int fpsFrameCount;
	private static long lastFpsTime;
	private static boolean showFps;
	/**
	 * Progress per key sequence, sized by initSequences.
	 */
	private static int[] sequenceProgress;
	/**
	 * Y position of the first visible line on the scrolling text page (sceneId 2); it moves by a
	 * per-frame step and is kept near y 27 by rolling scrollLineIndex forward or back one line at a
	 * time.
	 */
	private static int scrollLineY;
	/**
	 * Index into auxTables of the first visible scroll line; it wraps from 128 to 0 and from 0 to
	 * 128, so the 129 lines loop endlessly.
	 */
	private static int scrollLineIndex;
	/**
	 * Height plus itemLimit of the current first scroll line, measured while drawing it; the update
	 * step adds it to scrollLineY when that line scrolls off the top.
	 */
	private static int firstLineHeight;
	private static int itemLimit;
	/**
	 * A static Image and its Graphics outlive any single paint call, so whatever is drawn into
	 * them stays until overwritten.
	 */
	private static Image backBufferImage;
	private static Graphics bufferGraphics;
	/**
	 * A Graphics passed to paint is valid only during that call; a reference kept here must not be
	 * drawn to after paint returns.
	 */
	/**
	 * Set to the paint Graphics on start-up tick 1, together with Sprite.graphics.
	 */
	private static Graphics screenGraphics;
	/**
	 * Unit the camera follows each tick; it is null while an event plays, and the previous value
	 * waits in pendingEntity until state 2 restores it.
	 */
	/**
	 * Set to player at the end of initGame, after command 1 has reinitialized and placed it.
	 */
	private static BattleUnit followTarget;
	/**
	 * Frames of shake left; the offset flips sign with the value's parity and shrinks by one step
	 * per tick.
	 */
	private static int shakeFrames;
	private static byte[] levelScriptData;
	private static int eventGroupCount;
	/**
	 * One 16-bit value per script group, read from each group's three-byte header in levelScriptData.
	 */
	private static short[] groupEventIds;
	/**
	 * Number of scripts in each group; the sum of all entries is scriptCount.
	 */
	private static byte[] groupScriptCounts;
	private static int scriptCount;
	/**
	 * Start offset of each script in eventScriptBytes; entry index + 1 marks where script index ends, so
	 * there must be one more entry than there are scripts.
	 */
	/**
	 * Start offset of each script inside eventScriptBytes. It has one extra last entry, the offset just
	 * past the final script, so script k spans scriptStarts[k] up to scriptStarts[k+1].
	 */
	private static short[] scriptStarts;
	/**
	 * Same array object as levelScriptData after parsing, including the type-101 operands that
	 * initGame rewrites in place.
	 */
	private static byte[] eventScriptBytes;
	/**
	 * Tick counter per script slot, set to -1 when a script starts.
	 */
	private static short[] scriptTicks;
	/**
	 * Script type per slot: 1 moves the camera, 2 drives a bound unit.
	 */
	/**
	 * First header byte of each script; the value 2 means the header carries two extra bytes.
	 */
	private static byte[] scriptKinds;
	/**
	 * Per-slot bits: 4 marks active, 2 looping, 1 enables per-tick movement.
	 */
	/**
	 * Bit 4 makes tick check the script every frame in state 0; bit 2 makes a finished script
	 * restart instead of being finished.
	 */
	/**
	 * Second header byte of each script.
	 */
	private static byte[] scriptFlags;
	/**
	 * Offset of the current keyframe record, or -1 once the script has ended.
	 */
	private static short[] keyframePos;
	/**
	 * Per-tick x step for the camera or the bound unit; scriptStepY holds the matching y step.
	 */
	private static int[] scriptStepX;
	private static int[] scriptStepY;
	/**
	 * The array exists apart from any count field; its length alone does not say how many entries
	 * hold BattleUnit objects.
	 */
	/**
	 * Unit bound to each script slot, or null.
	 */
	private static BattleUnit[] scriptUnits;
	/**
	 * eventFirstScript and eventScriptCount give the range of scripts belonging to the event now
	 * playing.
	 */
	private static int eventScriptCount;
	private static int eventFirstScript;
	private static boolean eventPlayedBefore;
	/**
	 * Event index waiting to start, or -1; tick consumes it only in state 0 and only when no
	 * message or idle screen is opened first.
	 */
	private static int queuedEvent;
	/**
	 * Up to 128 keys of played events, filled from the front; a zero entry marks the end of the
	 * used part.
	 */
	private static short[] playedEvents;
	private static BattleUnit pendingEntity;
	/**
	 * Flat list of popups, five ints per entry (x, y, timer, icon, amount), fifteen entries in all.
	 */
	private static int[] popupEntries;
	// number of entries in popupEntries
	private static int popupCount;
	/**
	 * Set to 3000 by command 23 when the level ends, then counted down by timeStep each tick in
	 * state 4; input is ignored until it reaches zero or below.
	 */
	private static int delayCounter;
	private static int activeCount;
	/**
	 * Maps a registration index to a slot in objects; getObject reads through it.
	 */
	private static int[] activeIndices;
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
	/**
	 * Position in dialogQueue of the entry now shown; command 2 resets it to 0 and it advances when
	 * an entry's last page ends, until it reaches dialogQueueLength.
	 */
	private static int dialogQueuePos;
	private static int dialogPage;
	private static int dialogFirstLine;
	/**
	 * Dialog paging state: dialogFirstLine is the first laid-out line shown, dialogLinesPerBox and dialogLineCount feed
	 * visibleLines, and dialogLineHeight is the pixel height per line used to shift the text up so
	 * that dialogFirstLine sits at y 122.
	 */
	private static int dialogLinesPerBox;
	private static int dialogLineCount;
	private static int dialogLineHeight;
	/**
	 * Horizontal offset of the dialog box while it slides in; the draw step halves it every frame
	 * and keeps repainting until it reaches 0.
	 */
	private static int dialogSlideX;
	/**
	 * The camera opcodes only act while this equals 1.
	 */
	/**
	 * 0 is normal play, 1 runs an event's dialog and scripts, 2 lasts one frame to restore the
	 * camera, 4 is the end screen.
	 */
	/**
	 * Sub-state of map screen 8: 0 draws map and HUD, 1 the dialog over the map, 2 map and HUD,
	 * and 4 a full-screen message with a blinking prompt over the map.
	 */
	public static int gameState;
	private static int animTicks;
	/**
	 * Level index; a level's assets are the seven consecutive entries of resource /6 starting at
	 * levelIndex * 7, and its loading title is texts[73 + levelIndex % 11].
	 */
	public static int levelIndex;
	private static int lastStartedLevel;
	public static BattleUnit player;
	/**
	 * Camera offset in fixed point with 8 fractional bits, stored negated relative to the world
	 * point it shows.
	 */
	/**
	 * Its posX and posY are read as fixed point with 8 fraction bits, and the map scroll is their
	 * negation.
	 */
	private static BattleUnit camera;
	/**
	 * Decremented only while non-negative, so it holds exactly 0 for a single tick before settling
	 * at -1.
	 */
	private static int cooldownTimer;
	/**
	 * Cleared at the start of every tick and set when key 5 finds no interaction and no focused
	 * unit.
	 */
	public static boolean buildRequested;
	public static boolean actionPending;
	private static int scrollAnchorX;
	private static int scrollAnchorY;
	/**
	 * Map column and row of the top-left tile held in the buffer; the buffer always covers 7
	 * columns from viewTileX and 12 rows from viewTileY.
	 */
	private static int viewTileX;
	private static int viewTileY;
	/**
	 * Buffer column (0..6) that holds map column viewTileX, so map column viewTileX + k sits in
	 * buffer column (viewOffsetX + k) % 7; viewOffsetY does the same for rows modulo 12.
	 */
	private static int viewOffsetX;
	private static int viewOffsetY;
	/**
	 * When true, the next drawMap repaints the whole buffer instead of scrolling it; drawMap clears
	 * it afterwards.
	 */
	private static boolean dirty;
	/**
	 * loadChunk and releaseSlots lower this by one while a chunked step still has slots left.
	 */
	/**
	 * Per-screen tick counter, incremented at the start of every paint. Loading screens run one
	 * step per value, the splash picks its phase from it, and loading screen 4 holds it at 13
	 * until a key is pressed.
	 */
	private static int animTimer;
	private static int[] savedMenuIndices;
	private static int[] savedSceneIds;
	private static int[] savedCursors;
	/**
	 * Top index of the three parallel state stacks; -1 means empty.
	 */
	private static int stateStackTop;
	/**
	 * Number of filled slots in the 250-entry parallel spawn arrays below; commands 3 and 4 stop
	 * adding once it reaches 250.
	 */
	private static int mapPieceCount;
	/**
	 * Number of filled entries in gridUnits, at most 20.
	 */
	private static int gridUnitCount;
	/**
	 * Per slot, an index into sprites for a static sprite, or -1 when the slot is a command-4 unit
	 * held in gridUnits.
	 */
	private static byte[] pieceSpriteIds;
	/**
	 * Frame passed to computeBounds for a sprite slot, or the gridUnits index for a unit
	 * slot.
	 */
	private static byte[] pieceFrames;
	private static byte[] pieceLayers;
	/**
	 * Per-piece map pixel x (pieceX) and y (pieceY); both sorting and drawing add them to a
	 * translation.
	 */
	/**
	 * Pixel x of the slot; type-18 objects copy it into their own x as 8.8 fixed point (shifted
	 * left 8).
	 */
	private static short[] pieceX;
	/**
	 * Pixel y of the slot, used the same way as pieceX and also as a sort key for each grid
	 * cell's run.
	 */
	private static short[] pieceY;
	/**
	 * Record id (unitCode) of each slot; type-18 objects find their slot by matching this value.
	 */
	public static short[] pieceRecordIds;
	/**
	 * Per-piece bits: bit 1 makes drawSprite call drawCursorText around the piece, and bit 2 hides
	 * the piece's sprite.
	 */
	/**
	 * Bit 0 is set when a type-18 object without flag 0x800000 refers to the slot.
	 */
	public static byte[] pieceFlags;
	/**
	 * Per-piece scratch mark that gatherSprites uses so a piece lying in several cells enters a
	 * list only once.
	 */
	private static byte[] pieceGathered;
	/**
	 * Command-4 units that take part in the sprite grid instead of going onto a layer.
	 */
	private static BattleUnit[] gridUnits;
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
	 * Piece indices grouped by grid cell: cell t owns the entries from cellSpriteStart[t] up to,
	 * but not including, cellSpriteStart[t + 1].
	 */
	/**
	 * Sprite slots of every grid cell, stored cell after cell in row-major order; each cell's run
	 * is sorted.
	 */
	private static short[] cellPieces;
	/**
	 * Start of each cell's run in cellPieces. A final extra entry holds the total, so cell c
	 * spans cellSpriteStart[c] up to cellSpriteStart[c+1].
	 */
	private static short[] cellSpriteStart;
	/**
	 * Number of valid entries in each boardPieces layer list, refilled by gatherSprites.
	 */
	private static int[] layerCounts;
	/**
	 * Two lists of sprite numbers with lengths in layerCounts; list 0 is interleaved with layer-6
	 * units by depth and list 1 is drawn over all units.
	 */
	private static short[][] boardPieces;
	/**
	 * Grid cell of the camera at the last gather, so the lists are rebuilt only when it changes.
	 */
	private static int gatherCellX;
	private static int gatherCellY;
	private static int[] pageItemCounts;
	private static int helpPage;
	/**
	 * Screen y of the first visible page item (firstPageItem); 47 is the top of the scroll area.
	 */
	private static int topItemY;
	private static int firstPageItem;
	/**
	 * Set by updateSlotRange: the y just past the last visible item and its 10-pixel gap, and that
	 * item's index.
	 */
	private static int pageEndY;
	private static int lastPageItem;
	/**
	 * Measured pixel height of each item on the current page, not counting the gap.
	 */
	private static int[] itemHeights;
	/**
	 * updateMenu scans this by key index; the value stored at a held key's index becomes the menu
	 * key code.
	 */
	private static int[] menuKeyCodes;
	private static int aimState;
	private static int tutorialHintX;
	private static int tutorialHintY;
	private static int currentStage;
	/**
	 * setFullFlags sets bits 0 to 14, and setFlagBit sets bit 0 plus one palette bit; clearSpriteFlags
	 * zeroes all 71 entries.
	 */
	private static short[] flagArr;
	/**
	 * A negative value hides the bar; otherwise it is scaled against the total passed to
	 * drawProgress.
	 */
	/**
	 * Incremented once per frame on loading screens 3 and 4 alongside animTimer; their difference
	 * is passed to loadChunk, releaseSlots and loadSound.
	 */
	private static int frameSteps;
	/**
	 * Set when the splash ends and cleared by loading screen 3 on its last tick; while set, screen
	 * 3 skips advanceStage, draws a plain background instead of the framed one with its header
	 * icon, and opens scene 3 instead of restoring saved states.
	 */
	private static boolean introPlayed;
	/**
	 * Set when the menu sequence on screen 5 finishes and a state is pushed; loading screen 3 then
	 * skips advanceStage and the extra state pops, and clears the flag on its last tick.
	 */
	private static boolean resumePushedState;
	/**
	 * One byte per grid cell, compared with and replaced by values from the routeTables tables.
	 */
	private static byte[] cellTiles;
	private static byte[] cellOverlays;
	/**
	 * Two 15-bit edge costs packed per map cell, read by getCost.
	 */
	public static int[] edgeCosts;
	/**
	 * One byte per map cell in rows of mapWidth bytes; the high nibble holds blocking bits.
	 */
	public static byte[] mapData;
	/**
	 * Level command records; initGame reads them once and then drops the reference, so new data
	 * must be assigned before the next call.
	 */
	private static byte[] levelRecords;
	/**
	 * Cells per grid row, so one step up or down a row is a change of col in a cell index.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Number of grid cells; cell indices are checked against it.
	 */
	private static int cellCount;
	/**
	 * Packed per-cell value: the low three bits hold a level, where 0 means the cell is never
	 * marked, and the bits from 3 upward hold an entry number in an routeTables table.
	 */
	private static short[] buildingLayout;
	/**
	 * Tables of roadTableRowCount entries, each roadTableRowLength bytes long, read at entry times roadTableRowLength plus a level.
	 */
	private static byte[][] routeTables;
	private static int roadTableRowLength;
	private static int roadTableRowCount;
	/**
	 * When true, every visible unit is drawn regardless of type, and the floating numbers in
	 * popupEntries are shown.
	 */
	private static boolean showAllUnits;
	private static int[] lineBuf;
	/**
	 * Highest unlocked level, loaded from save byte 8; the level map draws levels up to it in
	 * style 0 and the rest in style 1.
	 */
	private static int highestUnlockedLevel;
	/**
	 * False while the newly unlocked level still has to be announced; the level map blinks that
	 * level until newLevelBlinkTicks runs out and then sets this flag.
	 */
	private static boolean newLevelAnnounced;
	/**
	 * Each byte packs a level value in bits 0 to 2 and a star grade in bits 3 and 4. For example,
	 * 0x13 reads as stars 2 and level 3.
	 */
	private static byte[] levelStars;
	/**
	 * Frame countdown for the new-level blink on the level map; bit 2 of its value switches the
	 * icon every four frames.
	 */
	private static int newLevelBlinkTicks;
	/**
	 * A short holds -32768 to 32767, so adding 1 to 32767 here gives -32768.
	 */
	private static short focus;
	private static BattleUnit levelCursorAnim;
	private static int[] rowOffsets;
	private static int lastAction;
	private static int selectedTab;
	private static int chosenMiniGame;
	/**
	 * While true, screen 9 skips handleInput and the message-list keys; the message page clears it
	 * once its animations end.
	 */
	private static boolean dialogOpen;
	/**
	 * Parallel arrays of up to three recent events, newest at index 0; only the first hintCount
	 * entries are valid.
	 */
	private static int[] historyTypes;
	private static int[] hintX;
	private static int[] hintY;
	private static int[] historyIds;
	private static int[] histValue;
	private static int hintCount;
	/**
	 * Frame counters for queued messages, raised each frame that a message is drawn.
	 */
	private static int[] hintTimers;
	private static int historyLength;
	private static int stripEntryIndex;
	private static int stripScrollTarget;
	/**
	 * Current scroll offset of the message strip; it moves towards stripScrollTarget one pixel per frame.
	 */
	private static int stripScroll;
	private static int selectedHint;
	private static int[] messageSpeakers;
	private static int[] messageTextIds;
	/**
	 * Bit 1 marks an entity and bit 2 makes it selectable; only the first chatMessageCount entries are
	 * read.
	 */
	public static int[] messageFlags;
	/**
	 * Message list state: chatMessageCount entries, focusIndex is the highlighted one,
	 * lastVisibleMessage is drawn at the top, messageSizes and messageOffsets size each row, and
	 * messageAnimFrames counts down the frames of a row's entry animation.
	 */
	public static int chatMessageCount;
	private static int dialogStep;
	/**
	 * Visible window of entities: focusIndex is the chosen entry, windowFirstRow and lastVisibleMessage its edges,
	 * and windowSpan the summed heights and gaps from windowFirstRow to lastVisibleMessage.
	 */
	private static int focusIndex;
	private static int lastVisibleMessage;
	private static int windowFirstRow;
	private static int windowSpan;
	private static int[] messageSizes;
	public static int[] messageAnimFrames;
	private static int[] messageOffsets;
	/**
	 * Set during the message page draw while any row still animates; the soft keys switch only
	 * once it stays false.
	 */
	private static boolean messagesAnimating;
	public static boolean messageListChanged;
	public static int focusEntity;
	/**
	 * Per unit type, 2 or -1, as set by the rule near the end of initGame.
	 */
	/**
	 * State per unit for 23 units; checkUnlocks turns 2 back into 0, and setScene case 16 searches
	 * for the first 0.
	 */
	private static int[] questStates;
	private static int labelIndex;
	private static boolean hasWarning;
	private static int firstItem;
	private static int lastItem;
	private static int bonusCounter;
	private static int savedIndex;
	/**
	 * Prompt blink state: blinkOn toggles whenever more than 700 ms have passed since blinkTimer,
	 * on the level loading screen and on the title page.
	 */
	private static boolean blinkOn;
	private static long blinkTimer;
	private static boolean levelEnded;
	/**
	 * Chooses what loading screen 3 does on return when not resuming: true enters map scene 8,
	 * false pops one more saved state.
	 */
	private static boolean levelWon;
	public static int[] statValues;
	/**
	 * Nodes of six ints stored depth-first: word 0 is the unit id drawn as the icon, and word 1
	 * holds flags whose low two bits count the child nodes that directly follow.
	 */
	private static int[] unitTreeNodes;
	private static int focusSlot;
	private static int[] buildQueue;
	/**
	 * Trade dialog state on menu page 10. Step 0 picks what to get from the selection, step 1
	 * keeps tradeTarget as the item to get and picks what to give, and step 2 fixes tradeSource as
	 * the item to give and sets tradeAmount.
	 */
	private static int tradeSlot;
	private static int tradeStep;
	private static int tradeTarget;
	private static int tradeSource;
	private static int tradeAmount;
	private static boolean buildPending;
	private static int itemTotal;
	private static int pageCount;
	/**
	 * Each menu is a short array whose entries 1 to length-3 are items: the low 11 bits hold the
	 * item value and bits 0x800 to 0x8000 its state, while the last two entries are set per menu.
	 */
	private static short[][] menuLayouts;
	/**
	 * Entry 0 carries sprite data for the cursor in its low 11 bits; entries 1 to length-3 are
	 * list rows, with 0x4000 hiding a row, 0x2000 or 0x4000 excluding it from the free-row
	 * searches, and 0x8000, 0x1000 and 0x800 picking its drawn variant.
	 */
	/**
	 * Menu entries, read as: command id in bits 0-10, 0x4000 meaning hidden and unnumbered on
	 * screen, 0x2000 together with 0x4000 meaning skipped by navigation, and 0x9800 bits meaning
	 * the entry does nothing when chosen.
	 */
	/**
	 * Items of the current menu. The low 11 bits are the action id and higher bits mark states:
	 * 0x1000 is read as locked, 0x4000 hides the entry, 0x800 and 0x8000 pick other card looks.
	 * The last two entries are the left and right soft-key labels.
	 */
	private static short[] currentLayout;
	/**
	 * Selected slot in currentLayout. Because navigable slots start at 1, handlers use menuSelection
	 * - 1 as a zero-based type or recipe index.
	 */
	private static int menuSelection;
	/**
	 * Id of the menu scene installed by setScene (an index into menuLayouts); pushState saves it,
	 * and the menu handlers and draw code switch on it.
	 */
	private static int sceneId;
	/**
	 * Number of visible rows. The drawing code uses it to centre the list vertically.
	 */
	private static int visibleItemCount;
	/**
	 * Only when this is positive do navigation, the select key and the command 42 handler act.
	 */
	private static int enabledItemCount;
	/**
	 * Blink counters: barFlags drives the scroll arrows (bit 2), hiddenMask the selection
	 * highlight, and inputDelay, while positive, a faster flash that also blocks moves on the
	 * level map.
	 */
	private static int barFlags;
	private static int hiddenMask;
	/**
	 * Counts down once per checkSelect call. While it is positive, all other input is ignored.
	 */
	private static int inputDelay;
	/**
	 * When set, the select key arms inputDelay instead of firing at once.
	 */
	private static boolean delayedSelect;
	public static BattleUnit[] objects;
	private static int[] ids;
	/**
	 * Holds up to 100 units and is kept in ascending layer order by addUnit; draw order comes from
	 * indexMap, not from this array.
	 */
	public static BattleUnit[] animSet;
	public static int effectCount;
	/**
	 * battleUnitCount is a separate int starting at zero, whatever length battleUnits is later
	 * given.
	 */
	public static BattleUnit[] battleUnits;
	public static int battleUnitCount;
	// draw order: animSet indices sorted by ids
	private static int[] indexMap;
	public static int battleTurn;
	public static int battleRound;
	public static int battleEvent;
	private static int battleTimer;
	/**
	 * Last value of resourceAmounts[2] seen, so healthLevel is recomputed only when that resource
	 * changes.
	 */
	private static int lastGold;
	public static int healthLevel;
	private static byte[] cooldownBytes;
	/**
	 * Per-slot countdown started at 8 by command 54; while positive it keeps redraw bits 0x3c0
	 * set.
	 */
	private static int[] cooldownTimers;
	private static int panelOffset;
	public static int enemyCount;
	/**
	 * Registry of up to 57 units, filled in order by addBattleObj; enemyCount is the number held.
	 */
	public static BattleUnit[] enemies;
	public static int bombCount;
	private static int partyLimit;
	/**
	 * Clamped at zero by command 0 and stored as short.
	 */
	/**
	 * Resource stock. It is a short, so the subtractions in runCommand wrap around if they pass
	 * the 16-bit range.
	 */
	public static short[] resourceAmounts;
	/**
	 * Ten slots in which 0 means empty; every slot movement skips the empty ones.
	 */
	public static byte[] resourceDirty;
	public static byte[] cellLevels;
	/**
	 * Indices into objects; each unselected entry without flag 0x800000 gets a marker drawn at its
	 * sprite offsets.
	 */
	public static int[] activeObjects;
	public static int activeObjectCount;
	/**
	 * Advances by 768 per update and wraps below 6553.
	 */
	private static int waveTimer;
	/**
	 * Route table for every ordered pair of waypoints, indexed a*n+b with n = routeNodeCount. Byte 0
	 * is set to 1 and the remaining bytes are the intermediate waypoint indices.
	 */
	/**
	 * Flattened sector table where byte 0 holds a state whose low three bits are a level, and
	 * bytes from 1 onward hold levelObjects indices of the sector's nodes.
	 */
	public static byte[][] pathRoutes;
	/**
	 * Count of levelObjects entries whose type is not 7. Indices below it are route endpoints; edges
	 * are read from entries at or above it.
	 */
	public static int routeNodeCount;
	/**
	 * Number of filled entries in levelObjects; commands 2, 5, 6, 7 and 19 each append one.
	 */
	private static int levelObjectCount;
	public static BattleUnit[] levelObjects;
	public static byte[] mapFlags;
	public static int spawnTimer;
	/**
	 * Counts down by one per update; while it is positive, renderFrame draws the growing red aim
	 * circle.
	 */
	private static int pendingTicks;
	/**
	 * Centre of the red aim circle, in world units before the camera offset.
	 */
	private static int aimX;
	private static int aimY;
	/**
	 * Flags for the 28 sounds; loadSound only reads a sound whose flag is set.
	 */
	private static byte[] soundFlags;
	private static boolean musicOn;
	private static boolean canSelect;
	/**
	 * deferredSoundTime, deferredSoundId and deferredSoundLoops record a request that playSound received
	 * while deferring after a resume.
	 */
	/**
	 * Start time of a deferred sound request: when it is positive and more than 500 ms old, paint
	 * plays deferredSoundId with deferredSoundLoops and sets this to -1 so that it fires only once.
	 */
	private static long deferredSoundTime;
	private static int deferredSoundId;
	private static int deferredSoundLoops;
	/**
	 * When set, a scene change onto screen 5, or onto screen 6 with tab 1 and last action other
	 * than 241, also calls playScreenMusic.
	 */
	private static boolean resumePending;
	public static int comboTimer;
	private static int level;
	private static int lastCommand;
	// Eight bytes per upgrade entry
	private static byte[] actionBytes;
	// Per upgrade: bit 15 unlocked, bits 8-14 level, bits 0-7 best score
	private static short[] upgradeStates;
	/**
	 * Minigame selector on screen 10: 0 is card pairs, 1 is the falling arithmetic quiz, 2 is
	 * sequence recall. phase is 0 for the intro, 1 for instructions, 2 for play and 3 for results.
	 */
	private static int gameMode;
	private static int selectedItem;
	private static int phase;
	private static int countdown;
	/**
	 * Pairs still to find in the pairs game, or correct picks counted in the recall game.
	 */
	private static int resultCounter;
	private static int difficultyIndex;
	/**
	 * Score of the last minigame as a percentage; in the quiz 100 * quizCorrectCount / question
	 * count, for example 7 right out of 10 gives 70.
	 */
	private static int progressPct;
	private static boolean loaded;
	private static int difficulty;
	/**
	 * Per stat slot, the gain granted by the last item 13 reward, or -1 when the slot took no
	 * gain; drawResult reads it.
	 */
	private static int[] rewardGains;
	private static boolean isBonusMode;
	private static boolean menuDirty;
	/**
	 * Mode 0 cells, each a sprite frame id with bit 0x20 set, every id placed twice.
	 */
	/**
	 * Pairs game card words. The low 5 bits are the symbol, 0x20 is set when a pair is turned
	 * back, 0x40 while flipping, 0x80 face up, 0x100 open and waiting to be compared, and bits 12
	 * to 15 hold the flip slot (0 or 1).
	 */
	private static int[] cardFlags;
	/**
	 * Two flip slots holding the current animation frame of a turning card, -1 when free;
	 * openCards holds the two card indices waiting to be compared, also -1 when free.
	 */
	private static int[] cardSlots;
	private static int[] openCards;
	private static int cardCount;
	private static int cardCursor;
	private static int cardOriginY;
	/**
	 * Like the other byte fields below, this holds only -128 to 127; incrementing 127 wraps to
	 * -128, and a value such as 200 stored with a cast reads back as -56.
	 */
	/**
	 * Frames left before two open cards are compared; -1 when idle. It is set to 7 when the second
	 * card finishes turning.
	 */
	private static byte compareDelay;
	private static int[] divisors;
	private static int leftValue;
	private static int operandValue;
	/**
	 * Answer of the current mode 1 problem, from which leftValue and operandValue are built.
	 */
	private static int targetValue;
	private static byte opType;
	/**
	 * How far the quiz question has fallen from y 21; reaching the line at y 149 submits the
	 * answer as given.
	 */
	private static int slideOffset;
	private static int chosenOp;
	/**
	 * Frames left for the answer feedback, -1 when idle; when it reaches 0 a new question starts.
	 */
	private static byte answerFeedbackTicks;
	private static boolean isMoving;
	private static byte speedLevel;
	private static byte quizCorrectCount;
	/**
	 * Recall game cards: sequence holds up to 8 cards to memorize (low 5 bits symbol, 0x40
	 * revealing, 0x80 shown, 0x20 hidden again, 0x200 wrong pick) and choices holds 12 pickable
	 * symbols.
	 */
	private static int[] recallSequence;
	private static int[] recallChoices;
	/**
	 * Recall stage: 1 reveals the sequence card by card, 2 waits 3000 ms with all shown, 3 lets
	 * the player pick the symbols in order.
	 */
	private static int gridState;
	private static int colStep;
	private static int gridIndex;
	private static int gridCursor;
	private static int choiceCursor;
	private static int gridSize;
	private static int boardWidth;
	private static int boardHeight;
	private static int timeLimit;
	private static int timeElapsed;
	private static int timeBarY;
	private static boolean timerRunning;
	/**
	 * Current drawing target, switched by bindOffscreen and bindScreen.
	 */
	private static Graphics graphics;
	/**
	 * While true, paint returns at once without updating or drawing.
	 */
	private static boolean isSuspended;
	public static int menuIndex;
	private static long frameStartTime;
	/**
	 * Set by resume() when the game comes back from suspension; the next frame redraws in full,
	 * resets keys and restores music, and paint clears it at its end, so each resume is handled in
	 * exactly one frame.
	 */
	private static boolean sceneChanged;
	/**
	 * The Display and MIDlet references are static, so one pair serves every instance of the
	 * canvas.
	 */
	private static Display display;
	/**
	 * Re-entry guard: set while a frame is being processed so that a nested paint call returns at
	 * once.
	 */
	private static boolean painting;
	private static MIDlet midlet;
	private static int frameInterval;
	/**
	 * The first instance field; an initializer on fields like this runs on every construction, not
	 * once when the class loads.
	 */
	private long lastFrameTime;
	/**
	 * Milliseconds since the previous frame, capped at 1000; prevFrameStart is the previous frame
	 * time, totalTime the sum of steps and animFrame a frame counter.
	 */
	private static int timeStep;
	private static long prevFrameStart;
	private static int totalTime;
	private static int animFrame;
	/**
	 * keysDown, keyLatch, keysActive, keysPressed and keysReleased are bitmasks with one bit per
	 * action number from keyToAction; keysActive is set on press and cleared on release, while
	 * keysPressed and keysReleased only accumulate until resetKeys.
	 */
	private static int keysDown;
	private static int keyLatch;
	private static int keysActive;
	private static int keysPressed;
	private static int keysReleased;
	/**
	 * A Hashtable is synchronized but rejects null: put with a null key or value throws
	 * NullPointerException, so absent entries must be skipped rather than stored.
	 */
	private static Hashtable soundCache = new Hashtable();
	/**
	 * Has the same no-null rule as soundCache, so a key with no mapping must be left out rather
	 * than mapped to null.
	 */
	private static Hashtable gameKeyMap = new Hashtable();
	/**
	 * Public and static, so every caller draws from one shared sequence; a call made in one place
	 * changes what every later call returns.
	 */
	public static Random random;
	/**
	 * Quarter-wave table read by sinLookup; quarterTurn to fullTurn mark the quarter, half,
	 * three-quarter and full-turn positions, and fullTurn must be a power of two because it is
	 * used as a mask.
	 */
	private static int[] sinTable;
	/**
	 * Lookup table for the integer square root in countDivisors.
	 */
	private static int[] shiftTable;
	private static int quarterTurn;
	private static int halfTurn;
	private static int threeQuarterTurn;
	private static int fullTurn;
	private static String currentResource;
	/**
	 * Only one stream can be held here. Assigning a new one does not close the old one; it stays
	 * open unless closed first.
	 */
	private static InputStream resourceStream;
	/**
	 * Count of bytes consumed since the current stream was opened; chunk offsets are compared
	 * against it, so it starts at 0 on every open.
	 */
	private static int streamPos;
	/**
	 * A short, so sizes past 32767 wrap: 40000 stored here reads back as 40000 - 65536 = -25536.
	 */
	private static short totalSize;
	/**
	 * Little-endian offsets for the current chunk, one more than its entry count, so entry k spans
	 * chunkOffsets[k] to chunkOffsets[k+1].
	 */
	private static int[] chunkOffsets;
	/**
	 * chunkCount and the chunkStarts entries have the same 32767 ceiling, while chunkOffsets uses
	 * int and holds far larger values.
	 */
	private static short chunkCount;
	/**
	 * First global entry index held by each chunk file, read from the archive header.
	 */
	private static short[] chunkStarts;
	private static int currentChunk;
	/**
	 * First byte of the most recently sought entry, taken off before its payload is returned.
	 */
	private static int recordPosition;
	private static byte[] skipBuffer;
	/**
	 * Byte strings filled once by loadStringTable and decoded by getString.
	 */
	private static byte[][] resources;
	private static long vibrateUntil;
	/**
	 * Bytes consumed by readValue, which reads the stream directly, so readObject can add them to
	 * streamPos.
	 */
	private static int counter;
	/**
	 * A single static RecordStore handle. An opened store stays open until closed, so the handle
	 * must be closed when no longer needed.
	 */
	private static RecordStore recordStore;
	/**
	 * Package-private, so other classes in the same package can read or replace the table
	 * directly.
	 */
	static String[] stringTable;
	private static byte[] dataTable;
	/**
	 * Explicitly reset to 0 on every construction; the bare instance fields after it start at 0 or
	 * null per object as well.
	 */
	private int scrollX2 = 0;
	private int frameMillis = 64;
	private long endTime = 2048L;
	/**
	 * Subtracted from computeKey results before the gated methods compare them with checkSeedB,
	 * timeCheckB and checkSeedE.
	 */
	static long keyOffset = 0;
	private static MIDlet mainMidlet;
	private Image image;
	/**
	 * A byte starting at 2, given to each new instance rather than shared.
	 */
	private byte expectedHeader = 2;
	/**
	 * Final fixes only the reference: the 256 bytes start as zero, can be overwritten freely, and
	 * each instance gets its own array.
	 */
	private final byte[] keyBuffer = new byte[256];
	private int cursorX6;
	private int cursorY4;
	/**
	 * The five digest fields are per-object ints, each starting at zero when the canvas is
	 * constructed.
	 */
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	private long elapsedTime;
	private int bufferLen;
	private byte[] blockBuffer;
	private int[] frameInts;
	/**
	 * 0 while the splash runs; run raises it after the splash, and the first hideNotify at stage 1
	 * raises it again.
	 */
	/**
	 * Must be at least 1 for openResourceStream and getMillis to return anything but null or 0.
	 */
	private static int index;
	/**
	 * None of these fields is final, so any can be reassigned at run time. The long fields take
	 * int literals widened with their sign, so keyCheckB starts at -1597112596, not a large
	 * positive value.
	 */
	private static int checkSeedA = -106482985;
	/**
	 * The value that computeKey(stringTable[1]) - keyOffset must equal before findEntityIndex
	 * searches; keyCheckB and checkSeedC play the same role for stringTable[3] and stringTable[7].
	 */
	private static long checkSeedA2 = 3172692;
	// Integrity check values compared against computeKey(...) - keyOffset
	/**
	 * Each key is compared with computeKey of a stringTable entry minus keyOffset; on a mismatch
	 * the guarded method returns early or skips its step.
	 */
	private static int keyA = -1312988850;
	private static long keyCheckB = -1597112596;
	// integrity values compared against keys computed from the string table
	/**
	 * checksum and checkSeedD are compared with computeKey of a stringTable entry minus keyOffset,
	 * gating sqrt and getTimeChecked.
	 */
	private static long checksum = -108681091;
	private static int checkSeedB = -2053446855;
	private static long checkSeedC = 456141970;
	private static int timeCheckB = 1402502940;
	private static long checkSeedD = -1256792633;
	/**
	 * resetCaches clears enemies and the building step state only when this equals
	 * computeKey(stringTable[10]) minus keyOffset.
	 */
	private static int checkSumA = -1249893607;
	private static long keyCheckB2 = -270746416;
	/**
	 * Package-private and starting at the same value as keyA. The two are separate fields, though,
	 * so changing one leaves the other as it was.
	 */
	static int checkSeedE = -1312988850;
	/**
	 * Compared in resetCaches against computeKey(stringTable[13]) minus keyOffset; the boss, dialog
	 * and messageAnimFrames tables are cleared only on a match.
	 */
	private static long checkSumB = -1867857405;
	private static long keyD = -531976851;
	private static int checkSeedF = -136150828;
	private static long checkSeedB2 = -624049017;
	private static int keyCheckD = -285784458;
	/**
	 * Also a long given an int literal. Because it is a non-final static, its value is set once
	 * when the class initializes and then shared by all instances.
	 */
	/**
	 * Compared with computeKey(stringTable[17]) - keyOffset before the waypoint routes are
	 * computed.
	 */
	private static long checkSeedC2 = 466737406;

	/*
	 * Sets up the shared state of a Canvas-based game class that can also run as a thread: every field
	 * is static, so all instances and threads see one copy. A static initializer fills lookup tables
	 * with fixed literals, allocates fixed-size arrays for units, levelObjects, itemHeights and flags, and
	 * creates one BattleUnit. It then derives four angle constants through degreesToFixed and copies a
	 * 519-byte literal into dataTable. All of this runs once, when the class is loaded, before any
	 * instance exists.
	 */
  static {
    stringTable = new String[20];
    dataTable = new byte[519];
    index = 0;
    keptSpriteSlots = new byte[] { 3, 4, 3, 62 };
    // Laid out as 12 triples: each has a rising first value (0 to 8, then 10, 11, 14), followed by
    // -1 and 1.
    objectSounds = new byte[] { 0, -1, 1, 1, -1, 1, 2, -1, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 1, 7, -1, 1, 8,
        -1, 1, 10, -1, 1, 11, -1, 1, 14, -1, 1 };
    soundPriorities = new byte[] { 0, 3, -1, 5, -1, 3, -1, 4, -1, 2, 6, 0, 7, 0, 8, 0 };
    soundLengths = new int[] { 43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        12000, 12000, 13000 };
    // The last two of the 14 entries are -1, unlike the others, which lie between 58 and 60.
    tileSpriteSlots = new int[] { 58, 58, 58, 58, 59, 59, 59, 60, 60, 60, 60, 59, -1, -1 };
    overlaySpriteSlots = new int[] { 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61 };
    // Seven rows of six values each.
    keySequences = new int[][] { { 7, 7, 7, 9, 9, 7 }, { 7, 7, 7, 13, 13, 1 }, { 7, 7, 7, 9, 13, 9 },
        { 7, 9, 7, 9, 13, 15 }, { 7, 7, 7, 13, 13, 15 }, { 7, 7, 7, 13, 13, 9 }, { 7, 7, 7, 7, 7, 7 } };
    // Two rows of three columns, the same width as gridSizeByDifficulty and each row of quizParams.
    levelParams = new int[][] { { 3, 4, 4 }, { 40000, 60000, 50000 } };
    gridSizeByDifficulty = new int[] { 4, 6, 8 };
    quizParams = new byte[][] { { 5, 7, 7 }, { 2, 2, 3 } };
    skillUnlockLevels = new int[] { 1, 0, 0, 2 };
    paused = false;
    showFps = false;
    // The 128 entries start at zero, since new Java arrays are zero-filled.
    playedEvents = new short[128];
    levelIndex = 12;
    lastStartedLevel = 12;
    cooldownTimer = -1;
    dirty = false;
    // savedMenuIndices, savedSceneIds and savedCursors all have 8 slots and start at zero.
    savedMenuIndices = new int[8];
    savedSceneIds = new int[8];
    savedCursors = new int[8];
    stateStackTop = -1;
    pageItemCounts = new int[] { 5, 6, 5, 4, 5, 4 };
    itemHeights = new int[10];
    // Starts as null, unlike itemHeights, which is allocated with 10 slots.
    menuKeyCodes = null;
    currentStage = 100;
    // Holds 48 values, mostly small indexes or -1.
    lineBuf = new int[] { 1, -1, 4, -1, -1, 0, 2, -1, -1, 4, 3, 1, -1, 4, 6, 2, 3, 5, 6, 0, 4, -1, 6, 0, 7, -1, 11, 5,
        8, 6, 10, -1, -1, 7, 9, 3, -1, 10, -1, 8, 9, 11, -1, 7, 10, -1, -1, 6 };
    // 12 entries, all zero at load.
    levelStars = new byte[12];
    // Starts at -1, as do progressPct, stateStackTop and cooldownTimer, which lies outside any valid
    // array index.
    focus = -1;
    // Built at class load, so it exists before any canvas is created or any thread runs.
    levelCursorAnim = new BattleUnit(65, 0, 0, -1);
    // Thirty values in five groups of six; each group begins with one of 15, 19, 20, 21 or 22.
    unitTreeNodes = new int[] { 15, 2, -1, 1, -1, -1, 19, 1, 0, 2, -1, 3, 20, 0, 1, -1, -1, 4, 21, 1, 0, 4, 1, -1, 22, 0,
        3, -1, 2, -1 };
    // ids, animSet and indexMap share a capacity of 100; battleUnits holds 64 and levelObjects 90, and
    // all object slots start null.
    ids = new int[100];
    animSet = new BattleUnit[100];
    battleUnits = new BattleUnit[64];
    indexMap = new int[100];
    levelObjects = new BattleUnit[90];
    level = 3;
    progressPct = -1;
    loaded = false;
    graphics = null;
    frameInterval = 125;
    // degreesToFixed is called here during class initialization, after every assignment above it,
    // so it sees those fields already set.
    quarterTurn = degreesToFixed(90);
    halfTurn = degreesToFixed(180);
    threeQuarterTurn = degreesToFixed(270);
    fullTurn = degreesToFixed(360);
    counter = 0;
    // The chained assignment allocates the empty buffer and records its length in one step.
    bufferLength = (buffer = new byte[0]).length;
    // language codes; the array is built but not kept
    String[] languages;
    (languages = new String[7])[0] = "EN";
    languages[1] = "FR";
    languages[2] = "ES";
    languages[3] = "DE";
    languages[4] = "IT";
    languages[5] = "PT";
    languages[6] = "BR";
    System.arraycopy(new byte[] { 2, -124, 83, -69, -36, 108, -93, 127, 101, -61, -24, 43, -10, -109, 98, -83, -67, 3,
        77, -91, -71, 47, -70, -40, -101, -83, -55, -114, 74, 47, 95, 86, -35, 88, -101, -107, 50, -121, 46, 103, 111,
        115, 31, 123, 39, -54, 80, -55, 112, 32, 16, -84, 74, -22, 109, 117, -62, -117, -113, 106, -84, 4, 46, 55, 89,
        68, -96, 56, -68, 3, -126, -122, -41, 105, 96, -14, 1, -56, -60, -73, -104, -69, -114, 90, -14, -25, -41, 66,
        -96, -45, 96, -31, -52, 112, -126, 91, 35, 57, 52, 8, -63, 105, 8, 5, 84, 65, -59, 95, 74, -82, 80, 51, -19, 81,
        -53, -89, -69, -37, 59, -93, 57, 89, 78, -106, 56, 22, 115, -12, 53, 75, 11, -3, -12, -75, -29, -20, -83, 53,
        -42, 27, -61, -54, 96, 78, 90, 74, -84, -76, 99, 71, -65, 92, 48, -5, 29, 98, 2, 23, 36, 3, -91, -69, -28, -18,
        7, 0, 35, -46, -21, -94, 42, -115, 78, 75, -27, 101, 91, -9, 75, -26, -22, 21, 81, 108, 7, 122, -122, 28, -77,
        -125, 57, 61, 4, -111, 105, 24, -96, -33, 3, 20, -117, 112, -11, 54, -116, -52, 53, 101, 0, 126, -13, 51, 15,
        45, -79, -4, -81, 115, 12, -26, 68, -16, 7, 60, 48, 72, 120, 59, 46, -32, 119, 3, 61, 26, 14, 74, -109, -23,
        -116, 125, -21, -37, -35, -108, -34, -15, 30, -127, 75, -61, -110, 93, 52, -13, 106, 25, 56, -7, 76, -60, -6,
        -3, -122, -59, -107, 41, -93, -19, 67, 0, 96, 107, -128, -86, 79, -15, 22, -84, 42, 112, -99, 89, 100, 34, 118,
        25, 30, 66, -13, -59, -22, -91, 68, -86, 20, 65, 126, -122, 41, -88, -86, -124, -62, -56, -114, 89, -116, 4,
        -83, 42, 41, -2, 73, 34, 101, 33, 79, -6, 63, -42, 5, -56, 32, -20, 50, 38, -70, 58, -44, 111, -111, -114, -12,
        -112, 111, 55, -102, 71, 32, 85, -114, 43, 28, -13, -58, -51, -97, -79, 105, -127, -35, 58, 121, -119, 15, -65,
        28, -78, 24, -109, 1, -6, -95, 18, 63, 65, 28, -104, -7, 52, -107, 83, 90, -117, 35, -101, -25, 48, -58, 49,
        -52, -28, 89, -52, 59, -86, 4, -107, 85, -45, -38, 41, -106, 74, -4, -1, 63, -121, 84, 21, 86, -81, -110, 48,
        -30, 65, -124, 42, -88, 121, -80, 119, -81, 9, -60, -117, 54, -18, 30, 57, 107, 28, -79, 63, -74, -83, 70, 10,
        -90, -16, 25, 103, 71, 75, -68, 91, 124, 18, -74, -110, -87, -78, -46, 66, -113, -27, -6, 42, -42, 126, 52,
        -43, 85, 17, 75, -39, 11, -85, 113, 111, 10, 115, -110, 127, 14, -48, 124, -26, 18, 49, 111, -81, -23, 41, 92,
        -115, -88, 11, 86, 52, -93, 51, -125, 84, -102, -71, 39, 88, 123, 3, 4, 113, 4, -5, -8, -29, 60, -38, 68, 78,
        -111, 19, 72, 49, 71, 33, 57, -36, 122, 34, -21, 78, 91, 123, 28, -68, 123, -68, -9 }, 0, dataTable, 0, 519);
  }


	/*
	 * Runs a MIDP canvas game from shared static state: a byte buffer where text is built, then laid
	 * out and drawn by sprite slots; an isometric map with packed per-cell bits and edge costs; a node
	 * list grown by a shortest-path relaxation toward (targetCellX, targetCellY); and keyframed scripts that
	 * move the camera or a bound BattleUnit and fire commands. The text helpers all append to
	 * outBuffer at outLength, so a caller resets the buffer, appends, then passes it to drawBuffer or
	 * loadLayerBytes before the next reset. Drawing goes through the static graphics field, which
	 * bindOffscreen and bindScreen switch between the back buffer and the screen for Sprite and
	 * BattleUnit too. Several methods do nothing unless computeKey of a stringTable entry, minus
	 * keyOffset, equals a stored constant.
	 */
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
            byte[][] parts = new byte[count = getShort(index, 0)][];
            short start = 0;
            for (int i = 0; i < count; i++) {
                short end = getShort(index, (i << 1) + 2);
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
        return -sprites[4].getFrameOffsetY(sprites[4].codeTable[195] & 255);
    }

    /**
     * Clears textBytes (only if the resetBuffer check passes), writes value as decimal digits and
     * hands that text to sprite slot 3 through drawBuffer.
     */
    private static void drawPanel(int panelId, int value, int posX, int posY, int anchor) {
        resetBuffer(null);
        appendInt(value);
        drawBuffer(3, textBytes, posX, posY, anchor, -1, -1);
    }

    /**
     * When buf is the shared textBytes, only its first cursor bytes are laid out, since later
     * bytes are left over from earlier text; any other array is laid out whole.
     */
    private static void drawBuffer(int slot, byte[] buf, int posX, int posY, int anchor, int wrapWidth, int flags) {
        int length = buf != textBytes ? buf.length : cursor;
        sprites[slot].layout(buf, 0, length, anchor, wrapWidth, -1);
        sprites[slot].render(posX, posY, 0, Sprite.defaultAlpha);
    }

    /**
     * Follows the same length rule as drawBuffer but only lays out, so drawLayer can render that
     * slot later as a separate step.
     */
    private static void loadLayerBytes(int slot, byte[] buf, int anchor, int wrapWidth) {
        int length = buf != textBytes ? buf.length : cursor;
        sprites[slot].layout(buf, 0, length, anchor, wrapWidth, -1);
    }

    private static void drawLayer(int slot, int x, int y) {
        sprites[slot].render(x, y, 0, Sprite.defaultAlpha);
    }

    /**
     * If computeKey of stringTable[12] minus keyOffset differs from checkSeedE, the buffer is left
     * untouched and later appends continue after the old text. Otherwise cursor goes to 0 and
     * src, if not null, becomes the new start.
     */
    private static void resetBuffer(byte[] src) {
        if (checkSeedE != computeKey(stringTable[12]) - keyOffset) {
            return;
        }
        cursor = 0;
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
     * 10 copies 3 bytes. textBytes must have room for that many bytes after cursor, or
     * arraycopy throws.
     */
    private static void appendRange(byte[] src, int start, int end) {
        if (src == null) {
            return;
        }
        int count = src.length < end ? src.length - start : end - start;
        System.arraycopy(src, start, textBytes, cursor, count);
        cursor += count;
    }

    /**
     * Converts through the reusable textBuffer, so a negative value includes its '-' sign; each
     * char is stored as one byte, and nothing checks textBytes's capacity.
     */
    private static void appendInt(int value) {
        textBuffer.setLength(0);
        textBuffer.append(value);
        int length = textBuffer.length();
        for (int i = 0; i < length; i++) {
            textBytes[cursor++] = (byte) textBuffer.charAt(i);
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
     * Finds the first '^' in textBytes and replaces it with the decimal digits of value, shifting
     * the following text right by the digit count minus one. Example: 'a^b' with value 42 becomes
     * 'a42b', and cursor grows from 3 to 4.
     */
    private static void replacePlaceholder(char marker, int value) {
        int pos;
        if ((pos = indexOfByte(textBytes, '^')) < 0) {
            return;
        }
        textBuffer.setLength(0);
        textBuffer.append(value);
        int length = textBuffer.length();
        // The tail is moved before the digits are written so that writing them does not overwrite
        // the text after the placeholder.
        if (pos + 1 < cursor) {
            System.arraycopy(textBytes, pos + 1, textBytes, pos + length, cursor - pos);
        }
        cursor += length - 1;
        for (int i = 0; i < length; i++) {
            textBytes[pos + i] = (byte) textBuffer.charAt(i);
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
     * Stores only the char's low 8 bits, one byte per char, at cursor.
     */
    public static final void appendChar(char c) {
        textBytes[cursor++] = (byte) c;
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
     * menuIndex and painting are set before the key tables are built; stringTable keeps what the
     * splash canvas decoded, so nothing is reloaded here.
     */
    public GameCanvas(Object midletRef, Object displayRef) {
        menuIndex = -1;
        painting = true;
        midlet = (MIDlet) midletRef;
        display = (Display) displayRef;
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
            } else if (sprite.moduleImages == null || sprite.moduleImages[cell] == null || sprite.moduleImages[cell][target] == null || mark != -1) {
                sprite.buildImages(cell, target, target, mark);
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
        menuIndex = -1;
    }

    /**
     * Raises resumePending and isSuspended, and stops all sound players before closing them.
     */
    public static void suspendGame() {
        resumePending = true;
        SoundPlayer.resetChannels();
        isSuspended = true;
        SoundPlayer.processQueue();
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
    private static boolean isEdgeOpen(int edgeA, int edgeB) {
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
     * Uses the same edge-to-cell mapping as isEdgeOpen, and returns -1 for cells outside the
     * map or beyond edgeCosts.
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
        if (index < 0 || index >= edgeCosts.length) {
            return -1;
        }
        int cost;
        // Each entry packs two 15-bit costs; 32767 marks "no cost".
        if ((cost = edgeCosts[index] >> (parity != 0 ? 15 : 0) & 32767) == 32767) {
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
     * Appends a node at nodeCount across the parallel arrays (x, y, cost, cleared flag, parent
     * index) and increments both nodeCount and openNodeCount; the arrays must have room, as nothing
     * checks their length.
     */
    static void addNode(int x, int y, int cost, int parentIndex) {
        nodeX[nodeCount] = x;
        nodeY[nodeCount] = y;
        nodeCost[nodeCount] = cost;
        nodeClosed[nodeCount] = 0;
        nodeParent[nodeCount] = parentIndex;
        nodeCount++;
        openNodeCount++;
    }

    /**
     * Offers neighbour (x, y), reached from node at the given cost. Returns true only when (x, y)
     * is the target (targetCellX, targetCellY); the goal node's parentIndex is then left in currentNode, and
     * following its parent indices leads back toward the start.
     */
    static boolean relaxNode(int x, int y, int cost, int node) {
        int parentIndex = nodeParent[node];
        // Stepping straight back onto the node's own parent cell is rejected.
        if (nodeX[parentIndex] == x && nodeY[parentIndex] == y) {
            return false;
        }
        if (targetCellX == x && targetCellY == y) {
            currentNode = nodeCount;
            addNode(targetCellX, targetCellY, cost, node);
            return true;
        }
        // With avoidBlockedEdges set, an edge whose map bit is set is not entered. If that edge lies within
        // one step of the target on both axes, its offset is recorded as bit (dx+1)*3 + (dy+1);
        // for example, dx +1 and dy -1 set bit 6.
        if (avoidBlockedEdges && !isEdgeOpen(x, y)) {
            if ((x - targetCellX < 0 ? -(x - targetCellX) : x - targetCellX) <= 1 && (y - targetCellY < 0 ? -(y - targetCellY) : y - targetCellY) <= 1) {
                int bit = (x - targetCellX + 1) * 3 + y - targetCellY + 1;
                refusedNeighbours |= 1 << bit;
            }
            return false;
        }
        // Linear search for an existing node at (x, y); the list is unsorted, so every call scans
        // up to all nodes.
        int k = 0;
        int found;
        while (true) {
            if (k >= nodeCount) {
                found = -1;
                break;
            }
            if (nodeX[k] == x && nodeY[k] == y) {
                found = k;
                break;
            }
            k++;
        }
        if (found == -1) {
            addNode(x, y, cost, node);
        } else if (cost < nodeCost[found]) {
            nodeCost[found] = cost;
            nodeParent[found] = node;
            nodeClosed[found] = 0;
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
     * isEdgeOpen is true and red otherwise; the inner diamond, inset by 4 px, is red where
     * getCost finds a cost and green otherwise.
     */
    public static void markArea(int cx, int cy, int radius) {
        for (int i = cx - 2; i <= cx + 2; i++) {
            for (int j = cy - 2; j <= cy + 2; j++) {
                drawDiamond(i, j, isEdgeOpen(i, j) ? 65280 : 16711680, -1, -1);
                drawDiamond(i, j, getCost(i, j) != -1 ? 16711680 : 65280, -4, -4);
            }
        }
    }

    /**
     * Gives each key sequence in keySequences a progress counter of 0; this must run before
     * advanceSequences, which indexes sequenceProgress by the same rows.
     */
    private static void initSequences() {
        sequenceProgress = new int[keySequences.length];
        for (int i = 0; i < sequenceProgress.length; i++) {
            sequenceProgress[i] = 0;
        }
    }

    // Returns the index of the key sequence just completed, or -1.
    private static int advanceSequences() {
        for (int i = 0; i < keySequences.length; i++) {
            // A sequence advances when its next expected key is down; any other pressed key drops
            // it back to the start. Example: row {5, 5, 2} needs at least three calls seeing 5, 5
            // and 2 in turn.
            if (isKeyDown(keySequences[i][sequenceProgress[i]])) {
                sequenceProgress[i]++;
            } else if (lowestKeyPressed() != -1 && sequenceProgress[i] > 0) {
                sequenceProgress[i] = 0;
            }
            // Completing one sequence resets every counter, so partial progress on others is lost
            // and only one index is reported per call; the reset also keeps sequenceProgress[i] from
            // indexing past the row end on the next call.
            if (sequenceProgress[i] == keySequences[i].length) {
                for (int k = 0; k < sequenceProgress.length; k++) {
                    sequenceProgress[k] = 0;
                }
                return i;
            }
        }
        return -1;
    }

    // Menu key sequence 1: opens every level on the map and saves.
    private static void finishSequence() {
        highestUnlockedLevel = 11;
        saveState();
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
     * counter to -1, so the first stepScript tick is 0. Script bytes start at
     * scriptStarts[index] in eventScriptBytes, and the first two are skipped.
     */
    private static void startScript(int index, boolean looping) {
        stopScript(index);
        scriptFlags[index] |= 4;
        scriptTicks[index] = -1;
        scriptStepX[index] = 0;
        scriptStepY[index] = 0;
        int pos = scriptStarts[index] + 2;
        // Type 2 scripts carry a unit code: every matching unit in animSet and then in
        // gridUnits gets command 15, and the last match stays bound. With no match,
        // scriptUnits[index] stays null.
        if (scriptKinds[index] == 2) {
            short code = getShort(eventScriptBytes, pos);
            pos += 2;
            for (int idx = 0; idx < effectCount; idx++) {
                if (animSet[idx] != null && animSet[idx].code == code) {
                    scriptUnits[index] = animSet[idx];
                    animSet[idx].handleCommand(15, -1, -1);
                }
            }
            for (int idx = 0; idx < gridUnitCount; idx++) {
                if (gridUnits[idx] != null && gridUnits[idx].code == code) {
                    scriptUnits[index] = gridUnits[idx];
                    gridUnits[idx].handleCommand(15, -1, -1);
                }
            }
        }
        // Skips two more header bytes; keyframePos then holds the offset of the first keyframe
        // record.
        pos += 2;
        keyframePos[index] = (short) pos;
        // Bit 2 records looping; masking with 253 clears just that bit within the byte.
        if (looping) {
            scriptFlags[index] |= 2;
            return;
        }
        scriptFlags[index] &= 253;
    }

    /**
     * Clears the active bit (251 masks out bit 4) and sends command 16 to the bound unit before
     * dropping it, pairing with the command 15 sent when it was bound.
     */
    private static void stopScript(int index) {
        scriptFlags[index] &= 251;
        BattleUnit target;
        if ((target = scriptUnits[index]) != null) {
            target.handleCommand(16, -1, -1);
        }
        scriptUnits[index] = null;
    }

    // Advances the scripted sequence at the given index by one tick.
    private static boolean stepScript(int index) {
        // The bound unit is advanced and its visibility updated on every tick, even after the
        // script has ended.
        if (scriptUnits[index] != null) {
            scriptUnits[index].advanceFrame();
            scriptUnits[index].updateVisibility();
        }
        // Returns true only when the script ended on an earlier call; the tick that ends it
        // returns false.
        if (keyframePos[index] == -1) {
            return true;
        }
        scriptTicks[index]++;
        // A record is a tick number (short), a count byte, then that many opcodes with their
        // operands; its ops run when the tick counter reaches the record's tick.
        short limit = getShort(eventScriptBytes, keyframePos[index]);
        if (scriptTicks[index] == limit) {
            int pos = keyframePos[index] + 2;
            int count = eventScriptBytes[pos++] & 255;
            for (int n = 0; n < count; n++) {
                int opcode = eventScriptBytes[pos++] & 255;
                // Unknown opcodes read no operands, so any operand bytes after one would be read
                // as opcodes.
                switch (opcode) {
                    case 12: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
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
                            int entityIndex = findEntityIndex(getShort(eventScriptBytes, pos));
                            BattleUnit target = objects[entityIndex];
                            camera.x = -((target.x >> 8) - 88 << 8);
                            camera.y = -((target.y >> 8) - 83 << 8);
                        }
                        pos += 2;
                        break;
                    case 21: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        // Forwards two shorts to the bound unit as command 32; scriptUnits[index] must
                        // be bound, which only a type 2 script does.
                        scriptUnits[index].handleCommand(32, first, second);
                        break;
                    }
                    case 22: {
                        int value = eventScriptBytes[pos++] & 255;
                        scriptUnits[index].handleCommand(33, value, -1);
                        break;
                    }
                    case 23: {
                        int value = getInt(eventScriptBytes, pos);
                        pos += 4;
                        scriptUnits[index].handleCommand(34, value, -1);
                        break;
                    }
                    case 24: {
                        int value = getInt(eventScriptBytes, pos);
                        pos += 4;
                        scriptUnits[index].handleCommand(35, value, -1);
                        break;
                    }
                    case 34: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        // Opcodes 34 to 36 pass two to four shorts to dispatchCommand, padding
                        // missing arguments with -1; opcodes 37 to 39 do the same for
                        // handleCommand.
                        sendObjectEvent(first, second, -1, -1);
                        break;
                    }
                    case 35: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short third = getShort(eventScriptBytes, pos);
                        pos += 2;
                        sendObjectEvent(first, second, third, -1);
                        break;
                    }
                    case 36: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short third = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short fourth = getShort(eventScriptBytes, pos);
                        pos += 2;
                        sendObjectEvent(first, second, third, fourth);
                        break;
                    }
                    case 37: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        runCommand(first, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        runCommand(first, second, -1, -1);
                        break;
                    }
                    case 39: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short third = getShort(eventScriptBytes, pos);
                        pos += 2;
                        runCommand(first, second, third, -1);
                        break;
                    }
                    case 100: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        // Opcode 100 carries a short and an unsigned byte, passed to handleCommand
                        // as command 2.
                        runCommand(2, first, eventScriptBytes[pos++] & 255, -1);
                        break;
                    }
                    case 101: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        runCommand(45, first, -1, -1);
                        break;
                    }
                    case 105: {
                        short first = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short second = getShort(eventScriptBytes, pos);
                        pos += 2;
                        short third = getShort(eventScriptBytes, pos);
                        pos += 2;
                        // The first two operands trade places when passed on.
                        runCommand(105, second, first, third);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Per-tick deltas are zeroed after each keyframe and recomputed below only when the
            // next record starts with a move.
            scriptStepX[index] = 0;
            scriptStepY[index] = 0;
            // Reaching the next script's start offset, scriptStarts[index + 1], ends this script,
            // and keyframePos -1 marks it finished.
            if (pos >= scriptStarts[index + 1]) {
                keyframePos[index] = -1;
                return false;
            }
            keyframePos[index] = (short) pos;
            short current = scriptTicks[index];
            short next = getShort(eventScriptBytes, pos);
            // The byte at pos + 3 is the next record's first opcode, after its two-byte tick and
            // its count byte. For a camera script heading to opcode 12 or 15, the delta is the
            // camera's remaining distance divided by the ticks until that record. Example:
            // camera.x 0 and target first 188, ten ticks away, give (-25600 - 0) / 10 = -2560 per
            // tick. Record ticks must strictly increase, or the division by zero throws.
            if (scriptKinds[index] == 1) {
                if (eventScriptBytes[pos + 3] == 12) {
                    int targetX = getShort(eventScriptBytes, pos + 4) - 88 << 8;
                    int targetY = getShort(eventScriptBytes, pos + 6) - 83 << 8;
                    scriptStepX[index] = (-targetX - camera.x) / (next - current);
                    scriptStepY[index] = (-targetY - camera.y) / (next - current);
                } else if (eventScriptBytes[pos + 3] == 15) {
                    BattleUnit target;
                    int targetX = ((target = objects[findEntityIndex(getShort(eventScriptBytes, pos + 4))]).x >> 8) - 88 << 8;
                    int targetY = (target.y >> 8) - 83 << 8;
                    scriptStepX[index] = (-targetX - camera.x) / (next - current);
                    scriptStepY[index] = (-targetY - camera.y) / (next - current);
                }
            } else if (scriptKinds[index] == 2 && eventScriptBytes[pos + 3] == 21) {
                int targetX = getShort(eventScriptBytes, pos + 4) << 8;
                int targetY = getShort(eventScriptBytes, pos + 6) << 8;
                scriptStepX[index] = (targetX - scriptUnits[index].x) / (next - current);
                scriptStepY[index] = (targetY - scriptUnits[index].y) / (next - current);
            }
        } else if ((scriptFlags[index] & 1) != 0) {
            if (scriptKinds[index] == 1) {
                camera.x += scriptStepX[index];
                camera.y += scriptStepY[index];
            } else if (scriptKinds[index] == 2) {
                scriptUnits[index].x += scriptStepX[index];
                scriptUnits[index].y += scriptStepY[index];
                scriptUnits[index].flags |= 2097152;
            }
        }
        return false;
    }


	/*
	 * Runs the game's per-frame logic on a Canvas: tick advances normal play, scripted events, the
	 * return from an event and the end screen, while runCommand applies numbered commands to the same
	 * static state. Every field is static and shared, so a command issued during one tick, such as
	 * queuing dialog or setting pendingEvent, is acted on by tick on a later frame. Event scripts are
	 * stored contiguously per event, so an event's first script index is the sum of eventScriptCounts
	 * over all earlier events. tick also places buildings on a diamond grid, steps the camera towards
	 * its target, applies shake and clamps the camera to the map.
	 */
    private static boolean pausedFlag;
    // Each popup takes five ints; at most 15 are kept.
    public static final void addPopup(int x, int y, int time, int kind, int amount) {
        // A full list drops the new popup instead of overwriting an older one.
        if (popupCount == 15) {
            return;
        }
        int[] list = popupEntries;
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
        activeIndices[activeCount++] = slot;
    }

    /**
     * Translates a registration index through activeIndices, returning null for any index outside
     * 0 to 199.
     */
    public static BattleUnit getObject(int index) {
        if (index >= 0 && index < 200) {
            return objects[activeIndices[index]];
        }
        return null;
    }

    /**
     * Shows the queue entry at queuePos from its first page; only a dialog opening over an empty
     * box gets the slide of 176, so later entries in the same run appear at once.
     */
    private static void startDialog(int queuePos) {
        if (dialogTextBase == -1) {
            dialogSlideX = 176;
        } else {
            dialogSlideX = 0;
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
        byte[] text = auxTables[textId];
        dialogFirstLine = 0;
        dialogLineHeight = sprites[4].lineHeight + Sprite.getLineSpacing();
        dialogLinesPerBox = 43 / dialogLineHeight;
        loadLayerBytes(4, text, 20, 146);
        dialogLineCount = Sprite.lineCount;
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

    // Called after an entry's last page; the state-1 loop itself moves on to the next entry.
    private static void onDialogFinished() {
    }

    /**
     * Applies one numbered command; the meaning of arg, value and extra depends on the command,
     * and any command without its own case goes to sendObjectEvent with arg as the object id.
     */
    public static void runCommand(int command, int arg, int value, int extra) {
        switch (command) {
            case 0:
                // Adds value to resource arg and clamps at zero, so 3 plus -5 stores 0.
                resourceAmounts[arg] = (short) (resourceAmounts[arg] + value >= 0 ? resourceAmounts[arg] + value : 0);
                resourceDirty[arg] = 1;
                // Only the first ten resources get floating text, at text id 130 plus the resource
                // index, with kind 4 for a gain and 5 for a loss and the amount always given as
                // positive.
                if (arg < 10) {
                    if (value >= 0) {
                        pushHistory(4, 130 + arg, player.x, player.y, value);
                    } else {
                        pushHistory(5, 130 + arg, player.x, player.y, -value);
                    }
                }
                // actionPending is reset at the start of every tick, so a popup is added only
                // when it was set during the current frame.
                if (actionPending) {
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
                        if (index >= eventGroupCount) {
                            found = -1;
                            break;
                        }
                        if (groupEventIds[index] == eventId) {
                            found = index;
                            break;
                        }
                        index++;
                    }
                    if (found != -1) {
                        int mode = value;
                        // Mode 1 starts the event's scripts at once without leaving the current
                        // state; any other mode leaves the event to tick, which switches to state
                        // 1 first.
                        if (mode == 1) {
                            int firstScript = 0;
                            for (int k = 0; k < found; k++) {
                                firstScript += groupScriptCounts[k];
                            }
                            for (int k = 0; k < groupScriptCounts[found]; k++) {
                                startScript(firstScript + k, false);
                            }
                            return;
                        }
                        queuedEvent = found;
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
                shakeFrames = arg;
                if (canSelect) {
                    vibrate();
                    return;
                }
                break;
            case 4:
                timeBarY = findEntityIndex(arg);
                return;
            case 23:
                // An arg of -1 sets levelWon (won) to false and any other value sets it to true;
                // either way state 4 begins with a 3000 countdown before input is read.
                levelWon = arg != -1;
                levelEnded = true;
                dirtyFlags = -1;
                fullRedrawFrames = -1;
                gameState = 4;
                blinkTimer = getMillis();
                blinkOn = false;
                playSound(0, 5, 1);
                delayCounter = 3000;
                return;
            case 24:
                showScreen();
                return;
            case 25:
                {
                    handleCommand(9);
                    startGame(34, 0);
                    playSound(0, 1, 1);
                    return;
                }
            case 30:
                dialogOpen = false;
                return;
            case 31:
                dialogOpen = true;
                return;
            case 36:
                BattleUnit.applyRegion(arg, 15);
                return;
            case 37:
                BattleUnit.applyRegion(arg, 0);
                return;
            case 45:
                BattleUnit.runAction(arg);
                return;
            case 53:
                grantReward(arg, 100);
                pushHistory(8, 194 + arg, player.x, player.y, -1);
                return;
            case 54:
                // Unlocks a slot only the first time; repeating the command for an unlocked slot
                // does nothing.
                if (cooldownBytes[arg] == 0) {
                    cooldownBytes[arg] = 1;
                    cooldownTimers[arg] = 8;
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
                    if (chatMessageCount != 20) {
                        int slot = chatMessageCount;
                        int anchor = indexOfEntity(BattleUnit.findTriggerIndex(listener));
                        if (speaker != listener) {
                            if (anchor != -1) {
                                if (chatMessageCount != 0) {
                                    // Shift later messages down to make room
                                    for (int k = chatMessageCount; k > anchor; k--) {
                                        messageTextIds[k] = messageTextIds[k - 1];
                                        messageSpeakers[k] = messageSpeakers[k - 1];
                                        messageFlags[k] = messageFlags[k - 1];
                                        messageSizes[k] = messageSizes[k - 1];
                                        messageOffsets[k] = messageOffsets[k - 1];
                                        messageAnimFrames[k] = messageAnimFrames[k - 1];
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
                        messageSpeakers[slot] = BattleUnit.findTriggerIndex(speaker);
                        messageTextIds[slot] = textId;
                        messageFlags[slot] = 0;
                        messageOffsets[slot] = 0;
                        if (anchor == slot) {
                            loadLayerBytes(3, auxTables[textId], 6, 130);
                            messageSizes[slot] = Sprite.textHeight <= 20 ? 20 : Sprite.textHeight;
                        } else {
                            loadLayerBytes(4, auxTables[textId], 6, 130);
                            messageSizes[slot] = Sprite.textHeight <= sprites[62].getFrameHeight(42) ? sprites[62].getFrameHeight(42) : Sprite.textHeight;
                        }
                        messageAnimFrames[slot] = 3;
                        if (anchor != -1) {
                            if (speaker == listener) {
                                messageFlags[slot] |= 2;
                                windowSpan++;
                                messageOffsets[anchor] = 6;
                                // For example, heights 40 and 30 at indices 0 and 1, with only
                                // index 0 passing isMessageStart, give a new message at index 2 an
                                // offset of 6 plus 36, so 42.
                                for (int k = anchor - 1; k >= 0 && !isSelectable(k); k--) {
                                    messageOffsets[anchor] += messageSizes[k] + 6;
                                }
                            } else {
                                // With no listener message, anchor is -1 and the new message is
                                // appended without touching any offset.
                                messageOffsets[anchor] += messageSizes[slot] + 6;
                            }
                        }
                        focusEntity = slot;
                        messageListChanged = true;
                        chatMessageCount++;
                    }
                    return;
                }
            default:
                sendObjectEvent(arg, command, value, extra);
                break;
        }
    }

    /**
     * Looks for the id first among objects, then among gridUnits, then, for events 13, 14 and
     * 48 only, among markers; events for any other id are dropped.
     */
    public static void sendObjectEvent(int objectId, int event, int first, int second) {
        int slot;
        if ((slot = findEntityIndex(objectId)) >= 0) {
            objects[slot].handleCommand(event, first, second);
            return;
        }
        for (int k = 0; k < gridUnitCount; k++) {
            if (gridUnits[k].code == objectId) {
                gridUnits[k].handleCommand(event, first, second);
                return;
            }
        }
        if (event == 13 || event == 14 || event == 48) {
            // Every marker carrying the id is updated, not just the first; 13 clears bit 2 of its
            // flags, 14 sets it and 48 moves it to first and second truncated to bytes.
            for (int k = 0; k < mapPieceCount; k++) {
                if (pieceRecordIds[k] == objectId) {
                    if (event == 13) {
                        pieceFlags[k] &= 0xfd;
                    } else if (event == 14) {
                        pieceFlags[k] |= 2;
                    } else if (event == 48) {
                        pieceSpriteIds[k] = (byte) first;
                        pieceFrames[k] = (byte) second;
                    }
                    if (pieceLayers[k] == 2) {
                        fullRedrawFrames = -1;
                    }
                }
            }
            return;
        }
    }

    /**
     * True only in menuIndex 8 and in a state other than 1, 2 and 4, so events, the camera return
     * and the end screen keep running.
     */
    private static boolean shouldPause() {
        if (menuIndex != 8) {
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
        if (sceneChanged) {
            if (shouldPause()) {
                handleCommand(9);
            } else if (gameState == 4) {
                if (resumePending) {
                    playSound(0, 5, 1);
                }
            } else {
                playSound(0, levelMusicId(), 1);
            }
        }
        buildRequested = false;
        actionPending = false;
        if (cooldownTimer >= 0) {
            cooldownTimer--;
        }
        // When key 18 is down or cooldownTimer is exactly 0, openScreen(9) is tried and the rest of
        // the frame runs only if it returns false; otherwise openScreen is never called.
        if (!isKeyDown(18) && cooldownTimer != 0 || !handleCommand(9)) {
            int cheat;
            // A result of 0 runs command 23 with arg 0, which ends the game as won; 2 sets the
            // first ten resources to 99, 3 makes key 19 open screen 8, and 4 to 6 toggle flags.
            if ((cheat = advanceSequences()) == 0) {
                runCommand(23, 0, -1, -1);
            } else if (cheat == 2) {
                for (int k = 0; k < 10; k++) {
                    resourceAmounts[k] = 99;
                }
            } else if (cheat == 3) {
                level = 8;
            } else if (cheat == 4) {
                paused = !paused;
            } else if (cheat == 5) {
                BattleUnit.showPaths = !BattleUnit.showPaths;
            } else if (cheat == 6) {
                if (showFps) {
                    showFps = !showFps;
                } else {
                    showFps = !showFps;
                }
            }
            // In play, key 19 opens level unless isMenuBlocked returns true, in which case
            // it goes to screen 1; either way the rest of the frame is skipped.
            if (isKeyDown(19) && gameState == 0) {
                if (!isExtendedControls()) {
                    comboTimer = level;
                    return;
                }
                comboTimer = 1;
                return;
            }
            if (isKeyDown(6) && handleCommand(13)) {
                return;
            }
            if (isKeyDown(17) && handleCommand(10)) {
                return;
            }
            // Cycle to the next enabled target and scroll to it
            if (isKeyDown(16) && hintCount > 0) {
                int next = selectedHint;
                int tried = 1;
                next++;
                if (next == hintCount) {
                    next = 0;
                }
                // At most hintCount minus one further slots are tried; with 3 targets, index 0
                // and slot 1 disabled, it settles on 2. If every slot is disabled the loop wraps
                // without finding one and no scroll happens.
                for (; tried < hintCount && historyIds[next] == 1; tried++) {
                    next++;
                    if (next == hintCount) {
                        next = 0;
                    }
                }
                selectedHint = next;
                if (historyIds[selectedHint] != 1) {
                    applySelection(hintX[selectedHint], hintY[selectedHint]);
                }
            }
            if (gameState == 0 && isKeyDown(5)) {
                int screen;
                // An interaction takes priority over building; a build is attempted only when no
                // unit is focused.
                if ((screen = BattleUnit.getCursorKind()) >= 0) {
                    handleCommand(screen);
                    return;
                }
                if (BattleUnit.selectedIndex == -1) {
                    buildRequested = true;
                }
            }
            if (gameState == 0) {
                // Hysteresis: above 10 gives level 2 and below 2 gives 0, but leaving 0 needs more
                // than 5 and leaving 2 needs less than 7. Rising through 4 and 6 moves from 0 to
                // 1; falling from 11 to 8 stays at 2 and to 6 drops to 1.
                if (lastGold != resourceAmounts[2]) {
                    lastGold = resourceAmounts[2];
                    short supply;
                    if ((supply = resourceAmounts[2]) > 10) {
                        healthLevel = 2;
                    } else if (supply < 2) {
                        healthLevel = 0;
                    } else if (healthLevel == 0) {
                        if (supply > 5) {
                            healthLevel = 1;
                        }
                    } else if (healthLevel == 2 && supply < 7) {
                        healthLevel = 1;
                    }
                    dirtyFlags |= 0x40;
                }
                for (int k = 0; k < 4; k++) {
                    if (cooldownTimers[k] > 0) {
                        cooldownTimers[k]--;
                        dirtyFlags |= 0x3c0;
                    }
                }
                updateFrame();
                // Only scripts with bit 4 are polled here; a finished one restarts when bit 2 is
                // set and is finished otherwise.
                for (int k = 0; k < scriptCount; k++) {
                    if ((scriptFlags[k] & 4) != 0 && stepScript(k)) {
                        if ((scriptFlags[k] & 2) != 0) {
                            startScript(k, true);
                        } else {
                            stopScript(k);
                        }
                    }
                }
                // A changed message list wins over the idle screen, which wins over starting a
                // pending event, so an event can wait several frames.
                if (messageListChanged) {
                    handleCommand(13);
                } else if (hasWarning && animTimer > 2) {
                    handleCommand(16);
                } else {
                    int eventIndex;
                    if (queuedEvent != -1 && (eventIndex = queuedEvent) >= 0) {
                        queuedEvent = -1;
                        comboTimer = 1;
                        gameState = 1;
                        eventPlayedBefore = false;
                        // Remember that this event of this level has been played
                        int eventKey = (levelIndex << 8) + eventIndex + 1;
                        for (int k = 0; k < 128 && playedEvents[k] != 0 && !eventPlayedBefore; k++) {
                            if (eventKey == playedEvents[k]) {
                                eventPlayedBefore = true;
                            }
                        }
                        if (!eventPlayedBefore) {
                            int free;
                            for (free = 0; free < 128 && playedEvents[free] != 0; free++) {}
                            if (free < 128) {
                                playedEvents[free] = (short) eventKey;
                            }
                        }
                        // Clearing the target stops camera following for the whole event; state 2
                        // puts the saved target back.
                        pendingEntity = followTarget;
                        followTarget = null;
                        BattleUnit.resetSelection();
                        player.flags |= 0x800000;
                        clearDialog();
                        int firstScript = 0;
                        for (int k = 0; k < eventIndex; k++) {
                            firstScript += groupScriptCounts[k];
                        }
                        eventFirstScript = firstScript;
                        eventScriptCount = groupScriptCounts[eventIndex];
                        for (int k = 0; k < eventScriptCount; k++) {
                            startScript(eventFirstScript + k, false);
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
                    animTicks++;
                    // Keys are ignored until dialogSlideX reaches 0.
                    if (dialogSlideX == 0 && (isKeyDown(5) || isKeyDown(18))) {
                        int advance = linesToAdvance(dialogFirstLine, dialogLinesPerBox, dialogLineCount);
                        if (dialogFirstLine + advance < dialogLineCount) {
                            dialogFirstLine += advance;
                            dirtyFlags = 6;
                        } else if (++dialogPage >= dialogPageCount) {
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
                    updateFrame();
                    boolean allDone = true;
                    // allDone is computed before the actors update, so the event ends one frame
                    // after its last script finishes, and actors still update on that frame.
                    for (int k = 0; k < eventScriptCount; k++) {
                        allDone &= stepScript(eventFirstScript + k);
                    }
                    int k = 0;
                    while (true) {
                        if (k >= battleUnitCount) {
                            if (allDone) {
                                player.handleCommand(16, -1, -1);
                                for (int n = 0; n < eventScriptCount; n++) {
                                    stopScript(eventFirstScript + n);
                                }
                                gameState = 2;
                            }
                            break;
                        }
                        battleUnits[k].update();
                        k++;
                    }
                }
            } else if (gameState == 2) {
                // Lasts a single frame: restores the follow target and scrolls to the world point
                // where the follow step sees zero distance, using the same offsets.
                updateFrame();
                followTarget = pendingEntity;
                BattleUnit.resetSelection();
                applySelection(-camera.x + 22528, -camera.y + 21248);
                BattleUnit.dirty = true;
                gameState = 0;
                dirtyFlags = -1;
            } else if (gameState == 4) {
                dirtyFlags |= 0x3e0;
                // After the countdown, key 5 leaves to menu 3 and blink toggles whenever more than
                // 700 time units have passed.
                if (delayCounter > 0) {
                    delayCounter -= timeStep;
                } else {
                    if (isKeyDown(5)) {
                        setDisplayMode(3);
                    }
                    if (getMillis() - blinkTimer > 700L) {
                        blinkOn = !blinkOn;
                        blinkTimer = getMillis();
                    }
                }
            }
            if (buildRequested) {
                int px = player.x;
                int py = player.y;
                // Convert the player's position to isometric grid cells
                int col = (px - -4098048 - (py - 2049024 << 1)) / 8192;
                // Shift binds looser than subtraction, so each term is doubled after the offset;
                // the player at x = -4098048 + 8192 and y = 2049024 lands in cell (1, 1). Division
                // truncates toward zero, so points just before the grid origin also fall in row or
                // column 0.
                int row = (px - -4098048 + (py - 2049024 << 1)) / 8192;
                if (isEdgeOpen(col, row)) {
                    // Cell (1, 1) maps back to worldX -4085760 and worldY 2049024, the point used
                    // for the distance check and the new building.
                    int worldX = (col + row << 12) - 4093952;
                    int worldY = (row - col << 11) + 2049024;
                    int index = 0;
                    while (true) {
                        int occupied;
                        if (index >= enemyCount) {
                            occupied = 0;
                        } else {
                            BattleUnit building;
                            // A cell counts as occupied when any type 30 building with params[2]
                            // of 0 or 1 stands less than 8192 from it; the squares are taken in
                            // long so they cannot overflow int.
                            if ((building = enemies[index]).type != 30 || building.attributes[2] != 0 && building.attributes[2] != 1 || sqrt((long) (worldX - building.attributes[36])
                                    * (worldX - building.attributes[36]) + (long) (worldY - building.attributes[37]) * (worldY - building.attributes[37])) >= 8192) {
                                index++;
                                continue;
                            }
                            occupied = 1;
                        }
                        if (occupied == 0) {
                            int freeSlot = findEntity(30, -1);
                            // Both a build left and a free type 30 slot are needed; resources[2]
                            // is spent when it is at least 1 but is not required.
                            if (bombCount > 0 && freeSlot != -1) {
                                BattleUnit building;
                                (building = enemies[freeSlot]).attributes[36] = worldX;
                                building.attributes[37] = worldY;
                                building.attributes[30] = col;
                                building.attributes[31] = row;
                                building.changeState(0);
                                if (resourceAmounts[2] >= 1) {
                                    player.announceResource(2, -1);
                                    resourceAmounts[2]--;
                                }
                                bombCount--;
                                playSound(0, -1, 1);
                                pendingTicks = 4;
                                aimX = worldX;
                                aimY = worldY;
                                BattleUnit marker;
                                (marker = getEntity(findEntityIndex(building.code + 4000))).handleCommand(32, worldX >> 8, worldY >> 8);
                                marker.handleCommand(13, -1, -1);
                            }
                        }
                        break;
                    }
                }
            }
            // Move the camera a step towards its target
            if (followTarget != null) {
                int dx = followTarget.x + (camera.x - 22528);
                int dy = followTarget.y + (camera.y - 21248);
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
            if (shakeFrames > 0) {
                // Shake 3 moves the camera by -768, 2 by +512 and 1 by -256, then stops.
                camera.x += (shakeFrames & 1) != 0 ? -(shakeFrames << 8) : shakeFrames << 8;
                shakeFrames--;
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


	/*
	 * Draws the tile-map view and the scrolling text pages of a MIDP canvas game. The map lives in a
	 * wrapping 224x192 offscreen buffer of 7 columns by 12 rows of 32x16 tiles. drawMap compares the
	 * camera with the buffered window and has drawArea repaint only the strips that scrolled in:
	 * drawTile for each cell, then drawSprites for the sorted layer-2 pieces. It then copies the
	 * buffer to the 176x167 viewport at screen y 20, in up to four pieces where the copy crosses the
	 * buffer's wrap seam. gatherSprites rebuilds the per-layer piece lists whenever the camera enters
	 * a new 64-pixel grid cell, and a small stack saves the screen and scene across nested screens.
	 */
   // Redraws a block of map tiles into the wrapping 7x12 tile offscreen buffer.
   private static void drawArea(int start_x, int start_y, int widthCnt, int heightCnt) {
      // Clamp the requested tiles to the buffered window, so tiles outside it are never drawn.
      int end_x = start_x + widthCnt;
      int end_y = start_y + heightCnt;
      start_x = start_x < viewTileX ? viewTileX : start_x;
      end_x = end_x > viewTileX + 7 ? viewTileX + 7 : end_x;
      start_y = start_y < viewTileY ? viewTileY : start_y;
      end_y = end_y > viewTileY + 12 ? viewTileY + 12 : end_y;
      if (start_x < end_x && start_y < end_y) {
         bindOffscreen();
         graphics.setClip(0, 0, 224, 192);
         int offset = start_y * mapWidth;
         // Buffer pixel position of start_x and start_y: the tile's offset from viewTileX, plus
         // viewOffsetX, taken modulo 7 and times 32 (rows use modulo 12 and 16 px). For example,
         // with viewOffsetX 5, viewTileX + 3 lands in buffer column 1, at x 32.
         int mapX = (start_x + (viewOffsetX - viewTileX)) % 7 << 5;
         int mapY = (start_y + (viewOffsetY - viewTileY)) % 12 << 4;
         // The single-column and single-row cases are the scroll strips; each position wraps to 0
         // when it passes the 224 or 192 buffer edge.
         if (widthCnt == 1) {
            int drawY = mapY;
            for (int row = start_y; row < end_y; row++) {
               if (drawY >= 192) {
                  drawY -= 192;
               }
               drawTile(start_x + offset, mapX, drawY);
               offset += mapWidth;
               drawY += 16;
            }
         } else if (heightCnt == 1) {
            int drawX = mapX;
            for (int col = start_x; col < end_x; col++) {
               if (drawX >= 224) {
                  drawX -= 224;
               }
               drawTile(col + offset, drawX, mapY);
               drawX += 32;
            }
         } else {
            int drawX = mapX;
            for (int col = start_x; col < end_x; col++) {
               if (drawX >= 224) {
                  drawX -= 224;
               }
               int rowOffset = offset;
               int drawY = mapY;
               for (int row = start_y; row < end_y; row++) {
                  if (drawY >= 192) {
                     drawY -= 192;
                  }
                  drawTile(col + rowOffset, drawX, drawY);
                  rowOffset += mapWidth;
                  drawY += 16;
               }
               drawX += 32;
            }
         }

         // Repaint the pieces over the buffer cells just drawn, because the tiles have overwritten
         // them.
         if (layerCounts[2] > 0) {
            int fromX = (start_x + viewOffsetX - viewTileX) % 7;
            // The last column plus one, modulo 7; if toX is not greater than fromX, the area
            // crosses the seam. For example, 4 columns starting at buffer column 5 give toX 2, so
            // columns 5-6 and 0-1 are drawn separately.
            int toX = (end_x - 1 + viewOffsetX - viewTileX) % 7 + 1;
            int fromY = (start_y + viewOffsetY - viewTileY) % 12;
            int toY = (end_y - 1 + viewOffsetY - viewTileY) % 12 + 1;
            if (fromX < toX) {
               if (fromY < toY) {
                  drawSprites(fromX, fromY, toX - fromX, toY - fromY);
               } else {
                  drawSprites(fromX, fromY, toX - fromX, 12 - fromY);
                  drawSprites(fromX, 0, toX - fromX, toY);
               }
            } else if (fromY < toY) {
               drawSprites(fromX, fromY, 7 - fromX, toY - fromY);
               drawSprites(0, fromY, toX, toY - fromY);
            } else {
               // Wrapping on both axes splits the area into four rectangles, one per corner of the
               // seam.
               drawSprites(fromX, fromY, 7 - fromX, 12 - fromY);
               drawSprites(fromX, 0, 7 - fromX, toY);
               drawSprites(0, fromY, toX, 12 - fromY);
               drawSprites(0, 0, toX, toY);
            }
         }

         // Drawing ends with bindScreen, matching the bindOffscreen call above.
         bindScreen();
      }
   }

   private static void drawSprites(int start_x, int start_y, int widthCnt, int heightCnt) {
      // Converts map tile coordinates to buffer columns. Buffer columns left of viewOffsetX hold
      // the wrapped tiles from the right end of the window, which are 7 columns further along the
      // map, so the shift drops by 7 (12 for rows).
      int tileShiftX = viewOffsetX - viewTileX;
      if (start_x < viewOffsetX) {
         tileShiftX -= 7;
      }

      int tileShiftY = viewOffsetY - viewTileY;
      if (start_y < viewOffsetY) {
         tileShiftY -= 12;
      }

      graphics.setClip(start_x << 5, start_y << 4, widthCnt << 5, heightCnt << 4);
      // The shifts only scale the tile shift to pixels: tileShiftY 2 gives 8192 - 5120 = 3072,
      // then 12 after the shift, and 32 after adding 20, which equals 2 * 16.
      int translateX = tileShiftX << 5 << 8 >> 8;
      int translateY = tileShiftY << 4 << 8;
      translateY -= 5120;
      translateY >>= 8;
      translateY += 20;
      int cnt = layerCounts[2];
      short[] pieces = boardPieces[2];
      // The list is sorted by y then x, so later pieces draw over earlier ones; the clip keeps
      // each piece inside the given rectangle.
      for (int i = 0; i < cnt; i++) {
         short piece = pieces[i];
         if ((pieceFlags[piece] & 2) == 0) {
            sprites[pieceSpriteIds[piece]].drawFrame(pieceFrames[piece], translateX + pieceX[piece], translateY + pieceY[piece], 0);
         }
      }
   }

   private static void drawTile(int index, int x, int y) {
      // Indices outside the map draw nothing, and tile 255 is filled black.
      if (index >= 0 && index < cellCount) {
         int tile;
         if ((tile = cellTiles[index] & 0xff) == 255) {
            graphics.setColor(0);
            graphics.fillRect(x, y, 32, 16);
            return;
         }
         int baseX = x;
         int baseY = y;
         int flags;
         // flipped tiles are anchored at the opposite edge
         if (((flags = mapData[index] & 0xf) & 1) != 0) {
            x += 32;
         }
         if ((flags & 2) != 0) {
            y += 16;
         }
         sprites[tileSpriteSlots[levelIndex]].drawFrame(tile, x, y, flags);
         // The overlay (255 means none) is drawn unflipped at the tile's own corner.
         if ((cellOverlays[index] & 0xff) != 255) {
            sprites[overlaySpriteSlots[levelIndex]].drawFrame(cellOverlays[index] & 0xff, baseX, baseY, 0);
         }
      }
   }

   // Scrolls the tile buffer to follow the camera and blits it to the screen.
   private static void drawMap() {
      // Camera position in map pixels; the grid cells used by gatherSprites are 64 px square.
      int viewX = -(camera.x >> 8);
      int viewY = -(camera.y >> 8);
      int cellX = viewX / 64;
      int cellYLocal = viewY / 64;
      if (cellX != gatherCellX || cellYLocal != gatherCellY) {
         gatherCellX = cellX;
         gatherCellY = cellYLocal;
         // w and h of 3 cover a 4x4 block of cells, starting at the camera's cell.
         gatherSprites(0, cellX, cellYLocal, 3, 3);
         gatherSprites(1, cellX, cellYLocal, 3, 3);
         gatherSprites(2, cellX, cellYLocal, 3, 3);
      }
      for (int i = 0; i < effectCount; i++) {
         animSet[i].updateVisibility();
      }
      try {
         boolean redraw;
         if (!(redraw = dirty)) {
            int dx;
            // A negative dx means the view starts left of the buffer: ceil(-dx / 32) columns are
            // added on the left, and 7 or more columns mean a full repaint.
            if ((dx = viewX - (viewTileX << 5)) < 0) {
               int cols;
               if ((cols = (-dx + 31) / 32) >= 7) {
                  redraw = true;
               } else {
                  viewTileX -= cols;
                  if ((viewOffsetX -= cols) < 0) {
                     viewOffsetX += 7;
                  }
                  drawArea(viewTileX, viewTileY, cols, 12);
               }
            } else if (dx > 48) {
               int cols;
               if ((cols = (dx - 1) / 32) >= 7) {
                  redraw = true;
               } else {
                  viewTileX += cols;
                  if ((viewOffsetX += cols) >= 7) {
                     viewOffsetX -= 7;
                  }
                  drawArea(viewTileX + 7 - cols, viewTileY, cols, 12);
               }
            }
         }
         // The vertical check is skipped once a full repaint is pending; the margin is 192 - 167 =
         // 25 px.
         if (!redraw) {
            int dy;
            if ((dy = viewY - (viewTileY << 4)) < 0) {
               int rows;
               if ((rows = (-dy + 15) / 16) >= 12) {
                  redraw = true;
               } else {
                  viewTileY -= rows;
                  if ((viewOffsetY -= rows) < 0) {
                     viewOffsetY += 12;
                  }
                  drawArea(viewTileX, viewTileY, 7, rows);
               }
            } else if (dy > 25) {
               int rows;
               if ((rows = (dy - 1) / 16) >= 12) {
                  redraw = true;
               } else {
                  viewTileY += rows;
                  if ((viewOffsetY += rows) >= 12) {
                     viewOffsetY -= 12;
                  }
                  drawArea(viewTileX, viewTileY + 12 - rows, 7, rows);
               }
            }
         }
         if (redraw) {
            // Full repaint: the window starts at the camera tile but is clamped so its 7x12 tiles
            // stay inside the map, and the excess goes into viewOffsetX and viewOffsetY.
            viewTileX = viewX / 32;
            viewTileY = viewY / 16;
            viewOffsetX = 0;
            viewOffsetY = 0;
            if (viewTileX > mapWidth - 7) {
               viewOffsetX = viewTileX - (mapWidth - 7);
               viewTileX = mapWidth - 7;
            }
            if (viewTileY > mapHeight - 12) {
               viewOffsetY = viewTileY - (mapHeight - 12);
               viewTileY = mapHeight - 12;
            }
            drawArea(viewTileX, viewTileY, 7, 12);
         }
         dirty = false;
         scrollAnchorX = viewX;
         scrollAnchorY = viewY;
         int bufferLeft = viewOffsetX << 5;
         int bufferTop = viewOffsetY << 4;
         // Where scrollAnchorX falls in the buffer, wrapped to 224; for example, viewOffsetX 2,
         // viewTileX 10 and scrollAnchorX 330 give 64 - 320 + 330 = 74.
         int srcX = (viewOffsetX - viewTileX << 5) + scrollAnchorX;
         int srcY = (viewOffsetY - viewTileY << 4) + scrollAnchorY;
         if (srcX > 224) {
            srcX -= 224;
         }
         if (srcY > 192) {
            srcY -= 192;
         }
         // A split is needed only when the 176 px copy starting at srcX would run past the 224 px
         // buffer edge.
         boolean noWrapX = !(srcX >= bufferLeft && srcX > 48);
         boolean noWrapY = !(srcY >= bufferTop && srcY > 25);
         if (noWrapX) {
            if (noWrapY) {
               clipAndScroll(0, 20, 176, 167, -srcX, 20 - srcY);
            } else {
               int splitY = 192 - srcY;
               clipAndScroll(0, 20, 176, splitY, -srcX, 20 - srcY);
               clipAndScroll(0, 20 + splitY, 176, 167 - splitY, -srcX, 20 + splitY);
            }
         } else if (noWrapY) {
            // For example, srcX 100 gives splitX 124: screen 0..124 shows buffer 100..224, and
            // screen 124..176 shows buffer 0..52, drawn at translate splitX.
            int splitX = 224 - srcX;
            clipAndScroll(0, 20, splitX, 167, -srcX, 20 - srcY);
            clipAndScroll(splitX, 20, 176 - splitX, 167, splitX, 20 - srcY);
         } else {
            int splitX = 224 - srcX;
            int splitY = 192 - srcY;
            clipAndScroll(0, 20, splitX, splitY, -srcX, 20 - srcY);
            clipAndScroll(splitX, 20, 176 - splitX, splitY, splitX, 20 - srcY);
            clipAndScroll(0, 20 + splitY, splitX, 167 - splitY, -srcX, 20 + splitY);
            clipAndScroll(splitX, 20 + splitY, 176 - splitX, 167 - splitY, splitX, 20 + splitY);
         }
      } catch (Exception e) {
      }
      // Any exception during scrolling or the copy is discarded, and the clip is still reset to
      // the viewport.
      graphics.setClip(0, 20, 176, 167);
   }

   private static void clipAndScroll(int x, int y, int width, int height, int translateX, int translateY) {
      graphics.setClip(x, y, width, height);
      drawOffscreen(translateX, translateY);
   }

   private static void setDisplayMode(int mode) {
      menuIndex = mode;
      // Setting animTimer to -1 and frameSteps to 0 restarts the new screen's animation.
      animTimer = -1;
      frameSteps = 0;
   }

   /**
    * Saves the screen, scene and scene argument, then sets menuSelection to 1 for the screen that
    * follows; popState restores all three through setScene.
    */
   private static void pushState() {
      stateStackTop++;
      savedMenuIndices[stateStackTop] = menuIndex;
      savedSceneIds[stateStackTop] = sceneId;
      savedCursors[stateStackTop] = menuSelection;
      menuSelection = 1;
      animTimer = -1;
   }

   private static void popState() {
      menuIndex = savedMenuIndices[stateStackTop];
      setScene(savedSceneIds[stateStackTop], savedCursors[stateStackTop]);
      stateStackTop--;
      animTimer = -1;
   }

   private static void resetStack() {
      stateStackTop = -1;
      animTimer = -1;
   }

   // Quicksort of indices by (parallelA << 16) + parallelB.
   private static void sortByKey(int start, int end, short[] order, short[] parallelA, short[] parallelB) {
      // Sorts the inclusive range start..end of order, Hoare style. B is masked to 16 unsigned
      // bits, so it never borrows from A: A 3 with B -1 gives 0x3FFFF, which sorts after A 3 with
      // B 0.
      int lo = start;
      int hi = end;
      int pivot = (parallelA[order[(start + end) / 2]] << 16) + (parallelB[order[(start + end) / 2]] & 0xffff);
      do {
         for (; lo < end && (parallelA[order[lo]] << 16) + (parallelB[order[lo]] & 0xffff) < pivot; lo++) {
         }
         for (; hi > start && pivot < (parallelA[order[hi]] << 16) + (parallelB[order[hi]] & 0xffff); hi--) {
         }
         // Swap the out-of-place pair and step past it; the loop ends once the indices cross, and
         // each side is then sorted recursively.
         if (lo <= hi) {
            short tmp = order[lo];
            order[lo] = order[hi];
            order[hi] = tmp;
            lo++;
            hi--;
         }
      } while (lo <= hi);

      if (start < hi) {
         sortByKey(start, hi, order, parallelA, parallelB);
      }

      if (lo < end) {
         sortByKey(lo, end, order, parallelA, parallelB);
      }
   }

   // Collects the pieces of one layer lying in the given grid cells, sorted by position.
   private static void gatherSprites(int type, int x, int y, int w, int h) {
      // Clamp the block to the grid, so the last cell read is gridCols - 1 in x and gridHeight - 1
      // in y.
      if (x < 0) {
         x = 0;
      }

      if (y < 0) {
         y = 0;
      }

      if (x + 3 >= gridCols) {
         w = gridCols - x - 1;
      }

      if (y + 3 >= gridHeight) {
         h = gridHeight - y - 1;
      }

      short[] pieces = boardPieces[type];

      int cnt;
      int tile;
      // Clear only the marks of pieces now in this layer's list, before refilling it.
      for (cnt = 0; cnt < layerCounts[type]; cnt++) {
         pieceGathered[pieces[cnt]] = 0;
      }

      cnt = 0;

      for (int dy = 0; dy <= h; dy++) {
         tile = x + (y + dy) * gridCols;

         for (int dx = 0; dx <= w; dx++) {
            int idx = cellSpriteStart[tile];
            short to = cellSpriteStart[tile + 1];

            while (idx < to) {
               short piece = cellPieces[idx];
               // Keep pieces of this layer not yet marked; a piece stored under several cells is
               // added only once.
               if (pieceLayers[piece] == type && pieceGathered[piece] == 0) {
                  pieceGathered[piece] = 1;
                  pieces[cnt++] = piece;
               }

               idx++;
            }

            tile++;
         }
      }

      layerCounts[type] = cnt;
      // Sort by y and then x for back-to-front drawing; with an empty list, end is -1 and nothing
      // is swapped.
      sortByKey(0, layerCounts[type] - 1, pieces, pieceY, pieceX);
   }

   private static void drawSprite(int i, int x, int y) {
      int drawX = x + pieceX[i];
      int drawY = y + pieceY[i];
      boolean isTerrain = (pieceFlags[i] & 1) != 0;
      boolean isSelected = false;
      BattleUnit selectedUnit;
      // A piece counts as selected when the selected object's attributes[4] names it; selected
      // pieces skip drawCursorText.
      if (BattleUnit.selectedIndex >= 0 && (selectedUnit = getObject(BattleUnit.selectedIndex)) != null && selectedUnit.attributes != null && selectedUnit.attributes[4] == i) {
         isSelected = true;
      }

      if (isTerrain && !isSelected) {
         drawCursorText(drawX, drawY);
      }

      if ((pieceFlags[i] & 2) == 0) {
         byte spriteId = pieceSpriteIds[i];
         byte spriteAnimId = pieceFrames[i];
         // A negative sprite id means the piece stands for gridUnits[pieceFrames[i]], which is
         // rendered only when its layer is above 2.
         if (spriteId >= 0) {
            sprites[spriteId].drawFrame(spriteAnimId, drawX, drawY, 0);
         } else {
            BattleUnit unit;
            if ((unit = gridUnits[spriteAnimId]).layer > 2) {
               unit.render();
            }
         }
      }

      if (isTerrain && !isSelected) {
         drawCursorText(drawX, drawY);
      }
   }

   private static void openHelpPage(int page) {
      helpPage = page;
      // Measure before drawing: drawMenuPage(false, ...) writes each item's height into
      // itemHeights, and scrolling and updateSlotRange rely on these heights.
      for (int i = 0; i < pageItemCounts[helpPage]; i++) {
         itemHeights[i] = 0;
      }

      drawMenuPage(false, 0, 0, pageItemCounts[helpPage]);
      topItemY = 47;
      firstPageItem = 0;
      updateSlotRange();
      // The last layout entry passes 1 to drawIcons on the last page (helpPage 5) and 6 on the
      // others.
      currentLayout[currentLayout.length - 1] = (short) (helpPage + 1 >= 6 ? 1 : 6);
      dirtyFlags |= 8;
      dirtyMask |= 8;
   }

   private static void scrollHelpPage() {
      checkSelect(1);
      int step = 0;
      // Key 1 moves the content down 6 px unless the first item already sits at 47; key 2 moves it
      // up unless the final item is visible and ends above 180.
      if (isKeyDown(1) && (topItemY < 47 || firstPageItem != 0)) {
         step = 6;
      } else if (isKeyDown(2) && (pageEndY >= 180 || lastPageItem != pageItemCounts[helpPage] - 1)) {
         step = -6;
      }

      if (step == 0) {
         return;
      }

      topItemY += step;
      pageEndY += step;
      dirtyFlags |= 16;
      if (step < 0) {
         // Once the first item has scrolled fully above 47, the next item becomes first. For
         // example, height 30 at y 17 moves to y 57 as item 1.
         if (topItemY + itemHeights[firstPageItem] <= 47) {
            topItemY += itemHeights[firstPageItem] + 10;
            firstPageItem++;
         }
      } else if (topItemY > 47) {
         firstPageItem--;
         topItemY -= itemHeights[firstPageItem] + 10;
      }

      updateSlotRange();
   }

   // Finds the last item that still starts within the visible area.
   private static void updateSlotRange() {
      pageEndY = topItemY;
      lastPageItem = firstPageItem;
      do {
         // Adds each item's height and 10-px gap until the list ends or y passes 180. For example,
         // start 47 and heights 60, 50, 40 give 117, 177, then 227, and the last visible item is
         // index 2, since it starts at 177.
         pageEndY += itemHeights[lastPageItem] + 10;
      } while (++lastPageItem < pageItemCounts[helpPage] && pageEndY <= 180);

      lastPageItem--;
   }

   private static void drawMainMenu() {
      if (dirtyFlags != 0) {
         drawBackground();
         clearScreen();
         drawFrame(0, 0, 176, 207);
         sprites[3].setPalette(0);
         drawBuffer(3, textTable[currentLayout[0]], 88, 20, 17, -1, -1);
         drawMenuRows(103);
         drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
      }

      // The selected cell is drawn every frame, even when nothing else is redrawn.
      drawSelectedRow(103);
   }

   private static void drawOptionsMenu() {
      if ((dirtyFlags & 24) != 0) {
         drawBackground();
         clearScreen();
         drawFrame(0, 0, 176, 207);
         sprites[3].setPalette(0);
         drawBuffer(3, textTable[242 + helpPage], 88, 20, 17, -1, -1);
         drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
      }

      // The clip top moves up by readValue(); the up arrow is drawn only when not at the top and
      // the down arrow only when more content lies below.
      int y = readValue();
      graphics.setClip(12, 47 - y, 152, 133 + y);
      if ((dirtyFlags & 24) != 0) {
         drawMenuPage(true, topItemY, firstPageItem, lastPageItem);
      }

      graphics.setClip(0, 0, 176, 220);
      if (topItemY < 47 || firstPageItem != 0) {
         // animFrame >> 2 & 1 switches the arrow frame every 4 frames.
         drawButton(10, animFrame >> 2 & 1, 88, 45 - y, 0, true);
      }

      if (pageEndY < 180 && lastPageItem == pageItemCounts[helpPage] - 1) {
         return;
      }

      drawButton(11, animFrame >> 2 & 1, 88, 182, 2, true);
   }

   // Draws the items of the current page, or only stores their heights when draw is false.
   private static void drawMenuPage(boolean draw, int y, int firstSlot, int lastSlot) {
      // helpPage selects the page (242 + helpPage is its title string). Each item adds its
      // own height and then a 10-px gap, and when draw is false only the heights are stored.
      if (242 + helpPage == 242) {
         for (int i = firstSlot; i <= lastSlot; i++) {
            int origY = y;
            if (i == 0) {
               y += drawEntry(draw, y, 248);
            } else if (i != 1) {
               if (i == 2) {
                  y += drawEntry(draw, y, 249);
               } else if (i == 3) {
                  y += drawItemRow(draw, y, 69, 1, 250);
               } else if (i == 4) {
                  y += drawItemRow(draw, y, 69, 2, 251);
               }
            }

            if (!draw) {
               itemHeights[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + helpPage == 243) {
         for (int i = firstSlot; i <= lastSlot; i++) {
            int origY = y;
            if (i == 0) {
               y += drawEntry(draw, y, 252);
            } else if (i == 1) {
               y += drawEntry(draw, y, 253);
            } else if (i == 2) {
               y += drawItemRow(draw, y, 68, 26, 254);
            } else if (i == 3) {
               y += drawItemRow(draw, y, 68, 44, 255);
            } else if (i == 4) {
               y += drawItemRow(draw, y, 68, 45, 256);
            } else if (i == 5) {
               y += drawItemRow(draw, y, 68, 15, 257);
            }

            if (!draw) {
               itemHeights[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + helpPage == 244) {
         // When this comparison fails, nothing on the page is laid out, and the heights stay as
         // openHelpPage zeroed them.
         if (checksum == computeKey(stringTable[5]) - keyOffset) {
            for (int i = firstSlot; i <= lastSlot; i++) {
               int origY = y;
               if (i == 0) {
                  y += drawEntry(draw, y, 258);
               } else if (i == 1) {
                  y += drawEntry(draw, y, 259);
               } else if (i == 2) {
                  y += layoutSlot(draw, y, 69, 0);
               } else if (i == 3) {
                  y += drawEntry(draw, y, 260);
               } else if (i == 4) {
                  y += drawItemRow(draw, y, 68, 45, 261);
               }

               if (!draw) {
                  itemHeights[i] = y - origY;
               }

               y += 10;
            }
         }
      } else if (242 + helpPage == 246) {
         for (int i = firstSlot; i <= lastSlot; i++) {
            int origY = y;
            if (i == 0) {
               y += drawEntry(draw, y, 262);
            } else if (i == 1) {
               y += drawEntry(draw, y, 263);
            } else if (i == 2) {
               y += drawEntry(draw, y, 264);
            } else if (i == 3) {
               y += layoutSlot(draw, y, 69, 1);
            } else if (i == 4) {
               y += drawEntry(draw, y, 265);
            }

            if (!draw) {
               itemHeights[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + helpPage == 245) {
         for (int i = firstSlot; i <= lastSlot; i++) {
            int origY = y;
            if (i == 0) {
               y += drawEntry(draw, y, 266);
            } else if (i == 1) {
               y += drawEntry(draw, y, 267);
            } else if (i == 2) {
               // A fixed 50-px panel, with the animation 30 px and the text 40 px below its top.
               int panelTop = y;
               if (draw) {
                  int itemTitleY = panelTop + 12 + 28;
                  int itemInfoY = itemTitleY - 10;
                  drawCursorText(88, itemTitleY);
                  drawCursorText(88, itemTitleY);
                  drawPanel(1, panelTop, 50);
                  sprites[69].drawAnimFrame(6, 0, 88, itemInfoY, 0);
               }

               y = panelTop + 50;
            } else if (i == 3) {
               y += drawEntry(draw, y, 268);
            }

            if (!draw) {
               itemHeights[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + helpPage == 247) {
         for (int i = firstSlot; i <= lastSlot; i++) {
            int origY = y;
            if (i == 0) {
               y += drawEntry(draw, y, 269);
            } else if (i == 1) {
               y += drawEntry(draw, y, 270);
            } else if (i == 2) {
               y += drawEntry(draw, y, 271);
            } else if (i == 3) {
               y += drawEntry(draw, y, 272);
            }

            if (!draw) {
               itemHeights[i] = y - origY;
            }

            y += 10;
         }
      }
   }

   private static int drawEntry(boolean draw, int y, int stringIndex) {
      // The text is laid out 152 px wide and drawn centred at x 88; the height is
      // Sprite.textHeight as left by layoutText.
      loadLayerBytes(4, textTable[stringIndex], 17, 152);
      if (draw) {
         sprites[4].setPalette(0);
         drawLayer(4, 88, y);
      }

      return Sprite.textHeight;
   }

   private static int drawItemRow(boolean draw, int y, int spriteId, int frameId, int stringIndex) {
      loadLayerBytes(4, textTable[stringIndex], 6, 114);
      // backingFrame is only a switch (25 or -1): on page 1, sprite 68 items get a backing frame
      // from sprite 62, and that frame's height also counts.
      int backingFrame = spriteId == 68 && helpPage == 1 ? 25 : -1;
      int frameHeight = sprites[spriteId].getFrameHeight(frameId);
      if (backingFrame != -1) {
         frameHeight = frameHeight <= sprites[62].getFrameHeight(25) ? sprites[62].getFrameHeight(25) : frameHeight;
      }

      // The row is as tall as the taller of text and icon; y moves to the row's middle so both are
      // centred on it, and the full height is returned.
      int rowHeight = Sprite.textHeight <= frameHeight ? frameHeight : Sprite.textHeight;
      y += rowHeight >> 1;
      if (draw) {
         if (backingFrame != -1) {
            sprites[62].drawFrame(26, 31, y, 0);
            sprites[62].drawFrame(25, 31, y, 0);
         }

         sprites[spriteId].drawFrame(frameId, 31, y, 0);
         sprites[4].setPalette(0);
         drawLayer(4, 50, y);
      }

      return rowHeight;
   }


	/*
	 * Loads a stage's packed resources into chunk tables, works out which of the 71 sprite slots the
	 * current level needs, and then loads and trims those slots over several calls. It also runs a
	 * paged menu driven by key input and paints a gradient loading bar. flagArr is the shared per-slot
	 * record: bit 0 means the slot is needed and bit j+1 asks for palette j. markRequiredSprites fills
	 * flagArr before loadChunk and releaseSlots read it. Reads use the stream opened by loadResource,
	 * which closeStream ends once the last entry has been read.
	 */
  /**
   * Gets the width of frame frameSlot of sprite 69 and centres the frame vertically by adding half
   * that width to rowTop. For example, width 20 and rowTop 100 draw it at y 110 with x fixed at 88.
   * The width is returned so a caller can advance past the slot.
   */
  private static int layoutSlot(boolean draw, int rowTop, int baseX, int frameSlot)
  {
    int w = GameCanvas.sprites[69].getFrameWidth(frameSlot);
    int y = rowTop + (w >> 1);
    if (draw) {
      GameCanvas.sprites[69].drawFrame(frameSlot, 88, y, 0);
    }
    return w;
  }

  private static void updateMenu()
  {
    int keycode = 0;
    int i = 0;
    // Each held key overwrites keycode, so when several are held the one with the highest index
    // wins; each matched key is released so it fires once.
    for (; i != menuKeyCodes.length; i++) {
      if (isKeyHeld(i)) {
        keycode = menuKeyCodes[i];
        releaseKeyIfSet(i);
      }
    }
    // Key 18 overrides the scan with select code 25 and also releases keys 5 and 19; key 19 alone
    // becomes code 26, which ends the menu in state 1.
    if (isKeyHeld(18)) {
      keycode = 25;
      releaseKeyIfSet(5);
      releaseKeyIfSet(19);
	} else if (isKeyHeld(19)) {
		keycode = 26;
		releaseKeyIfSet(19);
	}
	Backdrop.paint(graphics);
	boolean closeMenu = false;
	// With Backdrop disabled, the menu closes on the first call.
	if (!Backdrop.enabled) {
	  closeMenu = true;
	} else if (Backdrop.state == 0) {
      // State 0 loads one part per call. loadStep is compared before it is incremented, so from
      // the initial -1 the first call loads part 0. Step 5 loads part 5 plus currentIndex (7 when
      // currentIndex is 2), and step 6 loads part 12. Once the old value reaches loadStepCount,
      // the page is built and browsing begins.
      if (Backdrop.loadStep++ >= Backdrop.loadStepCount) {
        Backdrop.refreshPage();
        Backdrop.state = 1;
        Backdrop.repaintNeeded = true;
      }
      else if (Backdrop.loadStep == 5) Backdrop.loadPart(5 + Backdrop.currentIndex);
      else if (Backdrop.loadStep == 6) Backdrop.loadPart(12);
      else Backdrop.loadPart(Backdrop.loadStep);
    }
    else if (Backdrop.state == 1) {
      // set when the key moves to another page
      boolean turnPage = false;
      switch (keycode) {
        case 3:
        case 21:
          if (Backdrop.listMode && (Backdrop.selectedRow > 0)) {
            // The row is decremented first; if it moves above scrollTop the window follows by one.
            // For example, row 3 with scrollTop 3 becomes row 2 with scrollTop 2.
            if (--Backdrop.selectedRow - Backdrop.scrollTop < 0) Backdrop.scrollTop -= 1;
            Backdrop.repaintNeeded = true;
          }
          break;
        case 5:
        case 23:
          if (Backdrop.pageCount > 1) {
            // Post-decrement wraps the page: if it was 0 it becomes pageCount - 1.
            if (Backdrop.currentPage-- == 0) Backdrop.currentPage = (Backdrop.pageCount - 1);
            // movedBack stops the turnPage block below from also stepping forward.
            Backdrop.movedBack = true;
            turnPage = true;
          }
          break;
        case 6:
        case 25: {
          // The link comes from the current page or, in list mode, from the selected row of the
          // current list. Only a non-null, non-empty link replaces selectedLink.
          String pageLink = Backdrop.links[Backdrop.currentIndex];
          if (Backdrop.listMode) pageLink = Backdrop.listLinks[Backdrop.listIndex][Backdrop.selectedRow];
          if ((pageLink != null) && (pageLink.length() > 0)) Backdrop.selectedLink = pageLink;
          break;
        }
        case 7:
        case 24:
          turnPage = true;
          break;
        case 9:
        case 32:
          if (Backdrop.listMode && (Backdrop.selectedRow < Backdrop.rowCount - 1)) {
            // Scrolls down once the selected row is visibleRows or more below scrollTop.
            if (++Backdrop.selectedRow - Backdrop.scrollTop >= Backdrop.visibleRows) Backdrop.scrollTop += 1;
            Backdrop.repaintNeeded = true;
          }
          break;
        case 26:
          Backdrop.state = 3;
          break;
        default:
          break;
      }
      // Both directions end here: a forward turn wraps from the last page to 0, and any turn
      // resets the selection and scroll before rebuilding the page.
      if (turnPage && (Backdrop.pageCount > 1)) {
        if (!Backdrop.movedBack) {
          if (Backdrop.currentPage++ == Backdrop.pageCount - 1) Backdrop.currentPage = 0;
          Backdrop.movedForward = true;
        }
        Backdrop.scrollTop = (Backdrop.selectedRow = 0);
        Backdrop.refreshPage();
      }
    }
    else if (Backdrop.state == 2) {
      // State 2 reloads the current page in a single call: it unloads, reopens the archive, and
      // loads part 5 plus currentIndex directly.
      Backdrop.unload(false);
      Backdrop.openArchive("/dataIGP", false);
      Backdrop.loadPart(Backdrop.loadStep = 5 + Backdrop.currentIndex);
      Backdrop.finishLoad();

      Backdrop.state = 1;
      Backdrop.repaintNeeded = true;
    } else if (Backdrop.state == 3) {
      Backdrop.unload(true);
      closeMenu = true;
    }

	  // Leaving the menu switches to display mode 3 and marks every region dirty so the whole
	  // screen is repainted.
	  if (closeMenu) {
      GameCanvas.setDisplayMode(3);
      GameCanvas.dirtyFlags = -1;
      GameCanvas.dirtyMask = -1;
      GameCanvas.resumePushedState = true;
    }
  }

  /**
   * Prepares the paged menu. It stops sound, drops sprites whose slots are not in keptSpriteSlots and
   * collects garbage before freeing other resources. It then switches to display mode 11 and
   * resets Backdrop to loading state 0 on the first page index, so updateMenu loads it part by
   * part.
   */
  private static void openBackdropMenu()
  {
    SoundPlayer.resetChannels();

    clearSpriteFlags();
    unloadUnused();
    System.gc();
    releaseSounds();

    GameCanvas.setDisplayMode(11);

    GameCanvas.dirtyFlags = -1;
    GameCanvas.dirtyMask = -1;
    GameCanvas.aimState = 1;
    GameCanvas.saveState();
    Backdrop.title = decodeLatin1(textTable[10]);

    // Set to -1 so the post-increment in updateMenu's state 0 makes part 0 the first part loaded.
    Backdrop.loadStep = -1;
    Backdrop.state = 0;
    Backdrop.currentPage = 0;
    Backdrop.currentIndex = Backdrop.pageIndices[0];
    Backdrop.scrollTop = 0;
    Backdrop.selectedRow = 0;
    Backdrop.tick = 0;
    Backdrop.pageStates = new int[10];
    // Backdrop paints into the canvas back buffer and its Graphics rather than its own image.
    Backdrop.image = GameCanvas.backBufferImage;
    Backdrop.imageGraphics = GameCanvas.bufferGraphics;
  }

  /**
   * Forces a full repaint on the next frame, then switches to display mode 4.
   */
  private static void showScreen()
  {
    GameCanvas.dirtyFlags = -1;
    GameCanvas.dirtyMask = -1;
    GameCanvas.dirty = true;

    GameCanvas.setDisplayMode(4);
  }

  /**
   * Each stage owns 14 consecutive entry pairs in resource "/7", starting at stageIdx * 28. Pair 0
   * holds the sprite data, and pair videoQuality + 1 holds the auxiliary table. For example,
   * stageIdx 1 with videoQuality 0 reads entries 28 and 29, then 30 and 31; videoQuality 12 uses
   * the last pair, entries 54 and 55.
   */
  private static void loadStage(int stageIdx, int videoQuality)
  {
    GameCanvas.currentStage = stageIdx;

    int stageOffset = (stageIdx * 14) << 1;

    // The old tables are cleared before the new data is read.
    clearChunks(textTable);
    clearChunks(auxTables);

    loadResource("/7");

    // Reads the stage's sprite bytes and their index
    byte[] spriteBytes = readBytes(stageOffset);
    byte[] spriteIndex = readBytes(stageOffset + 1);

    int auxOffset = stageOffset + ((videoQuality + 1) << 1);
    byte[] auxBytes = readBytes(auxOffset);
    byte[] auxIndex = readBytes(auxOffset + 1);

    // The stream is closed before splitting; splitChunks works on the byte arrays already read.
    closeStream();

    textTable = splitChunks(spriteBytes, spriteIndex);
    auxTables = splitChunks(auxBytes, auxIndex);

	if(videoQuality == 12) {
      // copy the MIDlet version over the text from the '^' marker on
      byte[] auxText = auxTables[1];
      String versionString  = ((MIDlet)GloftSETT.instance).getAppProperty("MIDlet-Version");
      byte[] versionBytes = versionString.getBytes();
      int markerPos = 0;
      // If no marker byte is found, markerPos stays 0 and the copy starts at the beginning of the array.
      // The copy stops at the version's end or the array's, whichever comes first.
      for (int i = 0; i < auxText.length; i++) if ((auxText[i] & 0xFF) == 94) {
        markerPos = i;

        break;
      }
      System.arraycopy(versionBytes, 0, auxText, markerPos, Math.min(versionBytes.length, auxText.length - markerPos));
    }

  }

  private static void clearSpriteFlags()
  {
    // Clears slots 0 to 70, one more than the 70 slots releaseSlots walks.
    for (int i = 0; i < 71; i++)
      GameCanvas.flagArr[i] = 0;
  }

  /**
   * Sets the low 15 bits of the flag word at the given slot.
   */
  private static void setFullFlags(int slotIndex)
  {
    // Bit 15 is left as it was, so this call never changes releaseSlots' decision to keep frame
    // data.
    GameCanvas.flagArr[slotIndex] |= 0x7fff;
  }

  /** 
   * Sets bit 0 and bit (paletteIndex + 1) of the flag word at the given slot.
   */
  private static void setFlagBit(int slotIndex, int paletteIndex)
  {
    // For example, paletteIndex 2 ORs in 1 | 8 = 9, marking the slot needed and palette 2 requested.
    GameCanvas.flagArr[slotIndex] |= ((0x00000001) | (0x00000001 << (paletteIndex + 1)));
  }

  /**
   * True when the flag word at the given slot is set and GameCanvas.sprites holds null there.
   */
  private static boolean isPendingLoad(int slotIndex)
  {
    return (GameCanvas.flagArr[slotIndex] & 0x00000001) != 0 && GameCanvas.sprites[slotIndex] == null;
  }

  /** 
   * Loads the given part of the resource data into the GameCanvas.sprites array.
   */
  private static void loadChunk(String path, int slotCount, int startIdx, int chunkIdx, int totalChunks)
  {
    // Splits slotCount slots starting at startIdx into totalChunks ranges [firstEntry, endEntry) by integer
    // division. For example, 10 slots in 3 chunks gives ranges 0-3, 3-6 and 6-10. Only chunk 0
    // opens the resource, and only if some slot in the whole span is pending. readBytes is indexed
    // from 0 within the resource, independent of startIdx.
    int firstEntry = chunkIdx * slotCount / totalChunks;
    int endEntry = (chunkIdx + 1) * slotCount / totalChunks;
    if (chunkIdx == 0)
    {
      boolean anyPending = false;
      for (int i = 0; i < slotCount; i++)
      {
        if (isPendingLoad(startIdx + i))
        {
          anyPending = true;
          break;
        }
      }
      if (anyPending)
        loadResource(path);
    }

    int n = firstEntry;
    while (n < slotCount && n < endEntry)
    {
      if (isPendingLoad(startIdx + n))
      {
        GameCanvas.sprites[(startIdx + n)] = new Sprite();
        GameCanvas.sprites[(startIdx + n)].load(readBytes(n), 0);
      }
      n++;
    }

    // The last chunk leaves n at slotCount and closes the stream; earlier chunks lower animTimer
    // instead.
    if (n < slotCount)
      GameCanvas.animTimer -= 1;
    else
      closeStream();
  }

  /**
   * A linear search of keptSpriteSlots for each slot 0 to 70; a slot that is never found loses its Sprite
   * so it can be collected.
   */
  private static void unloadUnused()
  {
    for (int i = 0; i < 71; i++)
    {
      boolean inCellData = false;
      int n = 0;
      int i2 = i;
      while ((n < GameCanvas.keptSpriteSlots.length) && (!inCellData))
      {
        if (i2 == GameCanvas.keptSpriteSlots[n])
          inCellData = true;
        n += 1;
      }

      if (!inCellData)
        GameCanvas.sprites[i] = null;
    }
  }

  /**
   * For each slot in the range that still holds frame data, is not listed in buffer and has flags,
   * it builds images for every flagged palette. Unless bit 15 is set, it then drops the raw data.
   * animTimer is lowered until endIdx reaches 70.
   */
  private static void releaseSlots(int chunkIdx, int totalChunks)
  {
    int startIdx = chunkIdx * 70 / 70;
    int endIdx = (chunkIdx + 1) * 70 / 70;
    int i = startIdx;
    while (i < 70 && i <= endIdx)
    {
      if (GameCanvas.sprites[i] != null && GameCanvas.sprites[i].frameData != null)
      {
        boolean shouldBuild = false;
        int slotIndex = i;

        if (GameCanvas.bufferLength == -1)
        {
          shouldBuild = false;
        }
        else
        {
          shouldBuild = true;
          int n = 0;
          while (n < GameCanvas.bufferLength)
          {
            if (slotIndex == GameCanvas.buffer[n])
            {
              shouldBuild = false;
              break;
            }
            n += 1;
          }
        }

        // A slot listed in buffer, or with no flags set, keeps its raw data and builds nothing.
        if (shouldBuild && GameCanvas.flagArr[i] != 0)
        {
          for (int j = 0; j < GameCanvas.sprites[i].paletteCount; j++)
          {
            if ((GameCanvas.flagArr[i] & 1 << (j + 1)) != 0)
            {
              int paletteIndex = j;
              int spriteSlot = slotIndex;

              // For slot 62, palette 0 builds every image while other palettes fill only layer 25.
              if (slotIndex == 62)
              {
                if (j != 0)
                  GameCanvas.fillLayer(GameCanvas.sprites[spriteSlot], 25, paletteIndex);
                else
                  GameCanvas.sprites[spriteSlot].buildImages(paletteIndex, 0, -1, -1);
              }
              else if (spriteSlot == 64)
              {
                // For slot 64, palette 0 fills layers 0 and 3 plus range 0 to highestUnlockedLevel. Palette 1
                // covers highestUnlockedLevel (plus 1 under newLevelAnnounced) to 11. Palette 2's range is empty
                // because rangeEnd is -1. Each range value n fills layer 5+n and, except for palette 2,
                // layer 21+n. For example, highestUnlockedLevel 3 on palette 0 gives layers 0, 3, 5-8 and
                // 21-24.
                int rangePos = 0;
                int rangeEnd = 11;
                if (paletteIndex == 0)
                {
                  GameCanvas.fillLayer(GameCanvas.sprites[spriteSlot], 0, paletteIndex);
                  GameCanvas.fillLayer(GameCanvas.sprites[spriteSlot], 3, paletteIndex);
                  rangeEnd = GameCanvas.highestUnlockedLevel;
                }
                else if (paletteIndex == 1)
                {
                  rangePos = GameCanvas.highestUnlockedLevel + (GameCanvas.newLevelAnnounced ? 1 : 0);
                }
                else if (paletteIndex == 2)
                {
                  rangeEnd = -1;
                }
                while (rangePos <= rangeEnd)
                {
                  GameCanvas.fillLayer(GameCanvas.sprites[spriteSlot], 5 + rangePos, paletteIndex);
                  if (paletteIndex != 2)
                    GameCanvas.fillLayer(GameCanvas.sprites[spriteSlot], 21 + rangePos, paletteIndex);
                  rangePos++;
                }
              }
              else if (spriteSlot == GameCanvas.tileSpriteSlots[GameCanvas.levelIndex])
              {
                // For the level's own slot, only the layers named in the first cellCount entries
                // of cellTiles are filled; a repeated tile fills its layer again.
                int cellIndex = 0;
                while (cellIndex < GameCanvas.cellCount)
                {
                  int tileLayer = GameCanvas.cellTiles[cellIndex] & 0xFF;
                  GameCanvas.fillLayer(GameCanvas.sprites[spriteSlot], tileLayer, paletteIndex);
                  cellIndex++;
                }
              }
              else
              {
                GameCanvas.sprites[spriteSlot].buildImages(paletteIndex, 0, -1, -1);
              }
            }
          }

          if ((GameCanvas.flagArr[i] & 0x8000) == 0) // bit 15 keeps the frame data loaded
          {
            // Only the pixelData line is under the 0x20000000 test; frameData and paletteData are
            // cleared whenever bit 15 is clear.
            if ((GameCanvas.sprites[i].flags & 0x20000000) != 0)
              GameCanvas.sprites[i].pixelData = null;
              GameCanvas.sprites[i].frameData = null;
              GameCanvas.sprites[i].paletteData = null;
              System.gc();
          }
        }
      }
      i++;
    }

    if (endIdx < 70)
      GameCanvas.animTimer -= 1;
    else
      System.gc();
  }

  /**
   * Draws a 108-pixel bar inside a framed box, filled to frameSteps out of totalSteps and clamped at
   * full width. For example, 5 of 10 gives 54 pixels. totalSteps must be nonzero. The top 6 rows and
   * bottom 8 rows use different gradients, with textTable[10] drawn over them in sprite 4,
   * palette 1.
   */
  private static void drawProgress(int n, int totalSteps)
  {
    if (GameCanvas.frameSteps < 0)
      return;

    // Background bar
    GameCanvas.graphics.setColor(-11197683);
    GameCanvas.graphics.fillRect(33, 188, 109, 14);

    GameCanvas.graphics.setColor(-13756925);
    GameCanvas.graphics.drawRect(32, 187, 110, 15);

    int barWidth = 108 * GameCanvas.frameSteps / totalSteps;
    if (barWidth > 108)
      barWidth = 108;

    // Progress bar
    GameCanvas.drawGradientBar(-363966, -568036, 33, 188, barWidth, 6);
    GameCanvas.drawGradientBar(-4649728, -1297920, 33, 194, barWidth, 8);

    // Text
    GameCanvas.sprites[4].setPalette(1);
    GameCanvas.drawBuffer(4, textTable[10], 87, 196, 3, -1, -1);
  }

  private static void drawGradientBar(int targetColor, int sourceColor, int x, int y, int totalWidth, int height)
  {
    Graphics g = GameCanvas.graphics;

    for (int i = y; i < y + height; i++)
    {
      // The row offset is scaled to 0-255. For example, height 8 at row 4 gives 128, an even mix.
      // The last row gives (height-1)*256/height, which is below 256, so that row is never pure
      // targetColor.
      int progress = ((i - y) << 8) / height;
      int color = sourceColor;

      if (progress <= 0)
      {
        color = sourceColor;
      }
      else if (progress >= 256)
      {
        color = targetColor;
      }
      else
      {
        int red = (targetColor >> 16) & 0xFF;
        int green = (targetColor >> 8) & 0xFF;
        int blue = targetColor & 0xFF;

        int sourceRed = (sourceColor >> 16) & 0xFF;
        int sourceGreen = (sourceColor >> 8) & 0xFF;
        int sourceBlue = sourceColor & 0xFF;

        red = (red * progress + sourceRed * (256 - progress)) >> 8;
        green = (green * progress + sourceGreen * (256 - progress)) >> 8;
        blue = (blue * progress + sourceBlue * (256 - progress)) >> 8;

        // Alpha is taken from sourceColor, and each channel is a weighted average shifted back
        // down by 8.
        color = (sourceColor & 0xFF000000) | (red << 16) | (green << 8) | blue;
      }

      g.setColor(color);

      // Every row starts at x 33 and spans totalWidth pixels.
      drawLine(33, i, 33 + totalWidth, i);
    }

  }

  /**
   * Drops per-level tables and unit references so a new level starts empty and the old data can be
   * collected. Counts go to zero, map sizes to -1, and indexMap to the identity mapping. Some
   * groups are cleared only when the stored checksums match the computed keys.
   */
  private static void resetCaches()
  {

    // Flush data structure caches
    BattleUnit.target = null;
    GameCanvas.activeIndices = null;
    GameCanvas.activeCount = 0;

    for (int i = 0; i < GameCanvas.levelObjects.length; i++) {
      GameCanvas.levelObjects[i] = null;
    }

    GameCanvas.levelObjectCount = 0;
    GameCanvas.routeNodeCount = 0;

    if (GameCanvas.checkSumA == computeKey(stringTable[10]) - keyOffset) {
      if (GameCanvas.enemies != null) {
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
          GameCanvas.enemies[i] = null;
        }
      }
      GameCanvas.enemies = null;
      GameCanvas.enemyCount = 0;
    }

    BattleUnit.liveCount = null;
    BattleUnit.alreadyListed = null;
    GameCanvas.pathRoutes = null;
    BattleUnit.keepUnit = null;
    BattleUnit.base = null;
    BattleUnit.marker = null;

    for (int i = 0; i < GameCanvas.effectCount; i++) {
      GameCanvas.animSet[i] = null;
    }

    // Restores the identity mapping, so entry i points to i for all 100 entries.
    for (int i = 0; i < 100; i++) {
      GameCanvas.indexMap[i] = i;
    }

    for (int i = 0; i < GameCanvas.battleUnitCount; i++) {
      GameCanvas.battleUnits[i] = null;
    }

    // All 200 object slots are cleared regardless of how many were used.
    for (int i = 0; i < 200; i++) {
      objects[i] = null;
    }

    if (GameCanvas.gridUnits != null) {
      for (int i = 0; i < GameCanvas.gridUnitCount; i++) {
        GameCanvas.gridUnits[i] = null;
      }
    }
    GameCanvas.effectCount = 0;
    GameCanvas.battleUnitCount = 0;
    GameCanvas.mapPieceCount = 0;
    GameCanvas.gridUnitCount = 0;
    if (GameCanvas.layerCounts != null) {
      for (int i = 0; i < 3; i++) {
        GameCanvas.layerCounts[i] = 0;
      }
    }

    if (GameCanvas.checkSumA == computeKey(stringTable[10]) - keyOffset) {
      GameCanvas.dialogQueue = null;
      GameCanvas.dialogQueueLength = 0;
      GameCanvas.dialogTextBase = -1;
    }

    if (GameCanvas.checkSumB == computeKey(stringTable[13]) - keyOffset) {
      GameCanvas.messageSpeakers = null;
      GameCanvas.messageTextIds = null;
      GameCanvas.messageFlags = null;
      GameCanvas.chatMessageCount = 0;
      GameCanvas.messageSizes = null;
      GameCanvas.messageOffsets = null;
      GameCanvas.messageAnimFrames = null;
    }

    GameCanvas.historyTypes = null;
    GameCanvas.hintX = null;
    GameCanvas.hintY = null;
    GameCanvas.historyIds = null;
    GameCanvas.histValue = null;
    GameCanvas.hintCount = 0;
    GameCanvas.hintTimers = null;
    GameCanvas.selectedHint = 0;
    GameCanvas.rowOffsets = null;
    GameCanvas.buildQueue = null;
    GameCanvas.popupEntries = null;
    GameCanvas.popupCount = 0;
    BattleUnit.regionCount = 0;
    BattleUnit.regions = null;
    BattleUnit.actionCount = 0;
    BattleUnit.actionTable = null;
    GameCanvas.activeObjects = null;
    GameCanvas.activeObjectCount = 0;
    GameCanvas.mapFlags = null;
    GameCanvas.spawnTimer = 0;
    GameCanvas.scriptKinds = null;
    GameCanvas.scriptFlags = null;
    GameCanvas.eventScriptBytes = null;

    GameCanvas.scriptTicks = null;

    GameCanvas.scriptStepX = null;
    GameCanvas.scriptStepY = null;
    GameCanvas.keyframePos = null;

    GameCanvas.levelScriptData = null;

    GameCanvas.groupScriptCounts = null;
    GameCanvas.mapData = null;
    GameCanvas.edgeCosts = null;
    GameCanvas.cellTiles = null;
    // -1 marks the grid as unloaded until loadGridSize reads a header.
    GameCanvas.mapWidth = -1;
    GameCanvas.mapHeight = -1;
    GameCanvas.cellCount = -1;
    GameCanvas.buildingLayout = null;
    GameCanvas.cellSpriteStart = null;
    GameCanvas.cellPieces = null;
    GameCanvas.pieceSpriteIds = null;
    GameCanvas.pieceFrames = null;
    GameCanvas.pieceLayers = null;
    GameCanvas.pieceX = null;
    GameCanvas.pieceY = null;
    GameCanvas.pieceRecordIds = null;
    GameCanvas.pieceFlags = null;
    GameCanvas.pieceGathered = null;
    GameCanvas.gridUnits = null;
    GameCanvas.layerCounts = null;
    GameCanvas.boardPieces = null;

    // Effect slots are nulled one by one before the array itself is dropped.
    if (BattleUnit.effects != null) {
      for (int i = 0; i < 10; i++) {
        BattleUnit.effects[i] = null;
      }
    }
    BattleUnit.effects = null;
    GameCanvas.cooldownBytes = null;
    GameCanvas.cooldownTimers = null;
  }

  /**
   * Rebuilds flagArr for the current level. It fully marks fixed slots, the level's two slots and
   * slot 6, plus one palette each for the player sprite and stat 0. It then scans levelRecords and marks
   * the slot each record needs.
   */
  private static void markRequiredSprites()
  {
    int[] recordValues = new int[20];
    int i;
    int recordType, valueCount, valueIndex;
    short element;

    clearSpriteFlags();

    setFullFlags(55);
    setFullFlags(62);
    setFullFlags(68);
    setFullFlags(69);
    setFullFlags(63);
    setFullFlags(48);
    setFullFlags(53);

    for (int n = 0; n < 1; n++)
      setFlagBit(BattleUnit.spriteIndex[0], BattleUnit.spriteIndex[1]);

    setFullFlags(34);

    setFullFlags(tileSpriteSlots[levelIndex]);
    setFullFlags(overlaySpriteSlots[levelIndex]);

    setFullFlags(6);

    setFlagBit(BattleUnit.getStat(0, 0), BattleUnit.getStat(0, 1));

    i = 0;
    while (i < levelRecords.length)
    {
      // Each record is a type byte, 6 skipped bytes, a count byte, and count little-endian 16-bit
      // values. For example, bytes 0x34 0x12 give 0x1234. The count must not exceed 20, the size
      // of recordValues.
      recordType = levelRecords[i++] & 0xFF;
      i += 6;
      // number of "elements" which will be read and stored as shorts in the next
      // array
      valueCount = levelRecords[i++] & 0xFF;
      for (valueIndex = 0; valueIndex < valueCount; valueIndex++)
      {
        // The short cast sign-extends values from 0x8000 upward into negatives.
        element = (short)((levelRecords[i++] & 0xFF) + ((levelRecords[i++] & 0xFF) << 8)); // little-endian
        recordValues[valueIndex] = element;
      }
      // Unused entries are zeroed so no value carries over from the previous record.
      for (; valueIndex < 20; valueIndex++)
        recordValues[valueIndex] = 0;

      if (recordType == 0x02)
      {
        setSpriteFlags(recordValues[4], recordValues);
      }
      else if (recordType == 0x05)
      {
        int unitType = recordValues[4];

        // Type 5 fully marks the monster's slot from column 10, then treats column 9 as the
        // animation index for setSpriteFlags.
        setFullFlags(BattleUnit.unitTypes[unitType][10]);

        setSpriteFlags(BattleUnit.unitTypes[recordValues[4]][9], recordValues);
      }
      else if (recordType == 0x06)
      {
        setFullFlags(7);
      }
      else if (recordType == 0x03)
      {
        // Types 3, 4 and 0x13 address slots counted from 6.
        setFullFlags(6 + recordValues[1]);
      }
      else if (recordType == 0x04)
      {
        setFlagBit(6 + recordValues[1], recordValues[5]);
      }
      else if (recordType == 0x13)
      {
        setFullFlags(6 + recordValues[0]);
      }
      else if (recordType == 0x14 || recordType == 0x16)
      {
        int slotIndex = BattleUnit.getStat(recordValues[0], 0);
        int paletteIndex = BattleUnit.getStat(recordValues[0], 1);
        // Only stat-derived slots 0 to 69 are marked.
        if (slotIndex >= 0 && slotIndex < 70)
          setFlagBit(slotIndex, paletteIndex);
      }
            
    }

  }

  /**
   * Fully marks the animation's base slot, then fully marks every monster 0 to 22 that uses this
   * animation and whose bit is clear in the record. record[0] supplies bits 0 to 15 and record[1] bits
   * 16 to 31 after inversion. For example, record[0] = 1 clears bit 0, so monster 0 is skipped.
   */
  private static void setSpriteFlags(int animIndex, int[] record)
  {
    setFullFlags(BattleUnit.animTable[animIndex][0]);

    for (int unitType = 0; unitType < 23; unitType++)
    {
      int flag = BattleUnit.unitTypes[unitType][10]; // for setFullFlags
      int sprite = BattleUnit.unitTypes[unitType][9]; // row of animTable
      int mask = (((~record[1]) & 0xFFFF) << 16) | (((~record[0]) & 0xFFFF));

      if (((mask & (1 << unitType)) != 0) && (animIndex == sprite))
      {
        setFullFlags(flag);
      }
    }
  }

  /**
   * Clears the flag queue and appends a fixed sequence of -1 placeholders, the menu type, and 1
   * and 5 at the end. For each three-byte group of objectSounds, only the middle byte is queued.
   */
  private static void queueDefaults()
  {
    clearSoundFlags();
    setFlag(-1);
    setFlag(-1);

    for (int i = 0; i < objectSounds.length; i += 3)
      setFlag(GameCanvas.objectSounds[i + 1]);

    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(levelMusicId());
    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(1);
    setFlag(5);
  }

  /**
   * Reads the given entry of the open stream and treats its first two bytes as the unsigned width and
   * height. For example, 20 by 15 gives cellCount 300.
   */
  private static void loadGridSize(int entry)
  {
    byte[] byteheader;
    mapWidth = ((byteheader = readBytes(entry))[0] & 0xFF);
    mapHeight = (byteheader[1] & 0xFF);
    cellCount = (mapWidth * mapHeight);

    System.gc();
  }


	/*
	 * Builds a level's starting state from two byte tables, in a fixed order. First it resets every
	 * counter and pool. It then parses scriptData records into units, static sprites, regions and draw
	 * entries, and pads the neutral pool. Next it resolves the ids stored in object attributes into
	 * table indices, and buckets the static sprites into a 64-pixel grid. After that it indexes the
	 * scripts held in levelScriptData and computes waypoint routes with Dijkstra's algorithm. Last, it
	 * resets the quest, build and UI state. Each stage reads tables the one before it filled, so the
	 * stages cannot be reordered.
	 */
    /**
     * Expects statValues (at least 39), skillUnlockLevels (at least 4), objects (200 slots), levelObjects,
     * battleUnits (64), resourceDirty (at least 10), sprites, player, mapWidth, mapHeight,
     * levelRecords and levelScriptData to be set before it is called.
     */
    private static void initGame() {
        levelWon = (levelEnded = false);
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
            // skillUnlockLevels[i] = 3 and levelIndex = 5 gives 1. A threshold equal to the level gives
            // 0.
            if (skillUnlockLevels[i] < levelIndex) {
                cooldownBytes[i] = 1;
            }
            else {
                cooldownBytes[i] = 0;
            }
        }
        pathSteps = new int[12];
        bestNodeScore = 0;
        nodeX = new int[576];
        nodeY = new int[576];
        nodeCost = new int[576];
        nodeParent = new int[576];
        nodeClosed = new byte[576];
        nodeCount = 0;
        // One entry per map tile, each filled with -1.
        edgeCosts = new int[mapWidth * mapHeight];
        for (int i = 0; i < edgeCosts.length; ++i) {
            edgeCosts[i] = -1;
        }
        // These locals alias the new arrays, so command 3 writes the same storage as the static
        // fields.
        final byte[] slotSprites = pieceSpriteIds = new byte[250];
        final byte[] slotFrames = pieceFrames = new byte[250];
        final byte[] slotLevels = pieceLayers = new byte[250];
        final short[] slotXs = pieceX = new short[250];
        final short[] slotYs = pieceY = new short[250];
        final short[] slotCodes = pieceRecordIds = new short[250];
        final byte[] slotFlags = pieceFlags = new byte[250];
        pieceGathered = new byte[250];
        gridUnits = new BattleUnit[20];
        layerCounts = new int[3];
        boardPieces = new short[3][70];
        mapFlags = new byte[1280];
        spawnTimer = 0;
        // 23 entries, matching the 23 unit types walked in the questStates loop.
        BattleUnit.liveCount = new byte[23];
        BattleUnit.alreadyListed = new byte[23];
        for (int i = 0; i < BattleUnit.liveCount.length; ++i) {
            BattleUnit.alreadyListed[i] = 0;
            BattleUnit.liveCount[i] = 0;
        }
        BattleUnit.supplyUsed = 0;
        BattleUnit.workers = 0;
        BattleUnit.base = null;
        BattleUnit.regionCount = 0;
        // Holds 32 region records of five shorts, written by command 12.
        BattleUnit.regions = new short[160];
        BattleUnit.actionCount = 0;
        // Holds 128 draw records with a stride of six shorts; command 16 fills the first five of
        // each.
        BattleUnit.actionTable = new short[768];
        activeIndices = new int[60];
        activeCount = 0;
        activeObjects = new int[40];
        activeObjectCount = 0;
        BattleUnit.keepUnit = null;
        BattleUnit.baseDamageTaken = 0;
        BattleUnit.killCount = 0;
        BattleUnit.target = null;
        BattleUnit.spawnCount = 0;
        // Each script record: command, three 16-bit values, then a counted list of 16-bit fields
        int offset = 0;
        // Scratch space reused by every record, so a record may list at most 20 fields.
        final int[] realFields = new int[20];
        while (offset < levelRecords.length) {
            final int cmd = levelRecords[offset++] & 0xFF;
            // Little-endian 16-bit value, with the low byte first; bytes 0x34 then 0x12 give
            // 0x1234. The cast to short makes values of 0x8000 and above negative.
            final short unitCode = (short)((levelRecords[offset++] & 0xFF) + ((levelRecords[offset++] & 0xFF) << 8));
            final short posX = (short)((levelRecords[offset++] & 0xFF) + ((levelRecords[offset++] & 0xFF) << 8));
            final short posY = (short)((levelRecords[offset++] & 0xFF) + ((levelRecords[offset++] & 0xFF) << 8));
            final int count = levelRecords[offset++] & 0xFF;
            int i;
            for (i = 0; i < count; ++i) {
                realFields[i] = (short)((levelRecords[offset++] & 0xFF) + ((levelRecords[offset++] & 0xFF) << 8));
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
                    player.code = unitCode;
                    // The position is shifted left 8, the fixed-point form that unit x and y use
                    // elsewhere (read back with >> 8).
                    applySelection(posX << 8, posY << 8);
                    addUnit(player, 7);
                    break;
                }
                case 2: {
                    // Waypoint-type units are kept in levelObjects and on layer 2, and the index
                    // returned by addUnit is pushed.
                    final BattleUnit unit = levelObjects[levelObjectCount++] = new BattleUnit(cmd, realFields, 6, posX, posY, unitCode);
                    registerObject(addUnit(unit, 2));
                    break;
                }
                case 4: {
                    // Attributes are taken from fields 2 and 5. Field 4 being zero sets flag
                    // 0x800000. Field 0 decides whether the unit goes straight onto layer 6 (value
                    // 3) or joins the sprite grid as a negative-type slot.
                    final BattleUnit unit = new BattleUnit(4, new int[] { realFields[2], realFields[5] }, 6 + realFields[1], posX, posY, unitCode);
                    unit.cooldown = (byte)realFields[3];
                    if (realFields[4] == 0) {
                        unit.flags |= 0x800000;
                    }
                    if (realFields[0] == 3) {
                        addUnit(unit, 6);
                        break;
                    }
                    // When either the slot table or the group table is full, the unit is dropped
                    // without notice.
                    if (mapPieceCount == 250 || gridUnitCount == 20) {
                        break;
                    }
                    gridUnits[gridUnitCount] = unit;
                    pieceSpriteIds[mapPieceCount] = -1;
                    pieceFrames[mapPieceCount] = (byte)gridUnitCount;
                    pieceX[mapPieceCount] = posX;
                    pieceY[mapPieceCount] = posY;
                    pieceRecordIds[mapPieceCount] = unitCode;
                    pieceGathered[mapPieceCount] = 0;
                    // Field 0 picks the layer and pieceLayers: 1 gives layer 7 with flag 1, 2 gives
                    // layer 2, and 0 gives layer 6. Any other value keeps the unit's default layer
                    // and leaves pieceLayers unset.
                    if (realFields[0] == 1) {
                        gridUnits[gridUnitCount].layer = 7;
                        pieceLayers[mapPieceCount] = 1;
                    }
                    else if (realFields[0] == 2) {
                        gridUnits[gridUnitCount].layer = 2;
                        pieceLayers[mapPieceCount] = 0;
                    }
                    else if (realFields[0] == 0) {
                        gridUnits[gridUnitCount].layer = 6;
                        pieceLayers[mapPieceCount] = 0;
                    }
                    ++gridUnitCount;
                    ++mapPieceCount;
                    break;
                }
                case 7: {
                    // Command 7 nodes only join the waypoint list and are never added to a layer.
                    levelObjects[levelObjectCount++] = new BattleUnit(cmd, realFields, -1, posX, posY, unitCode);
                    break;
                }
                case 3: {
                    // Static sprite: pieceSpriteIds gets 6 + field 1 (a sprites index kept in a byte),
                    // pieceFrames gets field 2, pieceLayers gets field 0, the position is posX/posY and
                    // the id is unitCode.
                    if (mapPieceCount == 250) {
                        break;
                    }
                    slotSprites[mapPieceCount] = (byte)(6 + realFields[1]);
                    slotFrames[mapPieceCount] = (byte)realFields[2];
                    slotXs[mapPieceCount] = posX;
                    slotYs[mapPieceCount] = posY;
                    slotLevels[mapPieceCount] = (byte)realFields[0];
                    slotCodes[mapPieceCount] = unitCode;
                    slotFlags[mapPieceCount] = 0;
                    ++mapPieceCount;
                    break;
                }
                case 19: {
                    // Registered on layer 6 and also appended to the waypoint list.
                    final BattleUnit unit = new BattleUnit(cmd, realFields, 6 + realFields[0], posX, posY, unitCode);
                    addUnit(unit, 6);
                    levelObjects[levelObjectCount++] = unit;
                    break;
                }
                case 6: {
                    registerObject(addUnit(levelObjects[levelObjectCount++] = new BattleUnit(cmd, realFields, 7, posX, posY, unitCode), 6));
                    break;
                }
                case 20: {
                    // The unit's stat comes from BattleUnit.getStat for type field 0. The target
                    // is set from fields 2 and 3, and the target's second argument is 1 only when
                    // field 2 is 0.
                    final BattleUnit unit = new BattleUnit(cmd, new int[] { realFields[0] }, BattleUnit.getStat(realFields[0], 0), posX, posY, unitCode);
                    addBattleObj(unit);
                    addUnit(unit, 6);
                    unit.resetCombatStats(realFields[2], (realFields[2] == 0) ? 1 : 0, realFields[3]);
                    if (realFields[2] == 1 && BattleUnit.isBuildingType(realFields[0])) {
                        unit.flags |= 0x800000;
                    }
                    break;
                }
                case 5: {
                    // The third constructor argument is column 10 of the unit-type row chosen by
                    // field 4.
                    final BattleUnit unit = levelObjects[levelObjectCount++] = new BattleUnit(cmd, realFields, BattleUnit.unitTypes[realFields[4]][10], posX, posY, unitCode);
                    registerObject(addUnit(unit, 6));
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
                    final BattleUnit unit = new BattleUnit(cmd, realFields, -1, posX, posY, unitCode);
                    if (battleUnitCount != 64) {
                        addEntity(unit);
                        battleUnits[battleUnitCount] = unit;
                        ++battleUnitCount;
                        break;
                    }
                    break;
                }
                case 18: {
                    // The attribute order is shuffled to fields 2, 0, 1, 3, 4, then posX and posY, so
                    // attributes[4] holds field 4, the slot id that is resolved later. The
                    // position starts at 0,0 and is taken later from the matched sprite slot.
                    final int index = addEntity(new BattleUnit(cmd, new int[] { realFields[2], realFields[0], realFields[1], realFields[3], realFields[4], posX, posY }, -1, 0, 0, unitCode));
                    // Also listed in activeObjects, which has 40 slots; type-21 objects later
                    // refer to positions in this list.
                    activeObjects[activeObjectCount++] = index;
                    registerObject(index);
                    break;
                }
                case 16: {
                    // Stride of six shorts per entry, storing id, then fields 0, 1, 2 and 3; the
                    // sixth short is not written here.
                    final int entryIndex = BattleUnit.actionCount * 6;
                    BattleUnit.actionTable[entryIndex] = unitCode;
                    BattleUnit.actionTable[entryIndex + 1] = (short)realFields[0];
                    BattleUnit.actionTable[entryIndex + 2] = (short)realFields[1];
                    BattleUnit.actionTable[entryIndex + 3] = (short)realFields[2];
                    BattleUnit.actionTable[entryIndex + 4] = (short)realFields[3];
                    ++BattleUnit.actionCount;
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
                    addUnit(new BattleUnit(cmd, realFields, 53, posX, posY, unitCode), 6);
                    // statValues[6] counts command-23 units.
                    ++statValues[6];
                    break;
                }
                case 12: {
                    // A region is stored as id, left, top, right, bottom, with fields 0 and 1 as
                    // width and height. For example posX = 10 with field 0 = 4 gives right = 14.
                    final int regionIndex = BattleUnit.regionCount * 5;
                    BattleUnit.regions[regionIndex] = unitCode;
                    BattleUnit.regions[regionIndex + 1] = posX;
                    BattleUnit.regions[regionIndex + 2] = posY;
                    BattleUnit.regions[regionIndex + 3] = (short)(posX + realFields[0]);
                    BattleUnit.regions[regionIndex + 4] = (short)(posY + realFields[1]);
                    ++BattleUnit.regionCount;
                    break;
                }
            }
        }
        // Adds neutral type-29 units from the current enemyCount up to index 54. Each picks
        // randomRange(0, 1) as its kind, takes its sprite set from BattleUnit.spriteIndex[kind * 3], has ids 2000
        // + i and starts at -1,-1.
        for (int i = enemyCount; i < 55; ++i) {
            final int type = randomRange(0, 1);
            final BattleUnit unit = new BattleUnit(29, new int[] { type }, BattleUnit.spriteIndex[type * 3], -1, -1, 2000 + i);
            addBattleObj(unit);
            addUnit(unit, 6);
        }
        // Slots 55 and 56 each get a type-30 unit (ids 2055, 2056) and a type-31 unit (ids 6055,
        // 6056).
        for (int i = 55; i < 57; ++i) {
            final BattleUnit type30Unit = new BattleUnit(30, new int[1], 30, -1, -1, 2000 + i);
            final BattleUnit type31Unit = new BattleUnit(31, null, 69, -1, -1, 6000 + i);
            addBattleObj(type30Unit);
            addUnit(type30Unit, 6);
            addUnit(type31Unit, 6);
        }
        // One bomb, plus the level of unit 0 when it is unlocked; partyLimit starts at the same
        // value.
        bombCount = 1;
        if (isUnlocked(0)) {
            bombCount += upgradeLevel(0);
        }
        partyLimit = bombCount;
        // Resolve the ids stored in object attributes into table indices
        for (int i = 0; i < 200; ++i) {
            final BattleUnit objEntry;
            if ((objEntry = objects[i]) == null) {
                continue;
            }
            final BattleUnit obj = objEntry;
            switch (obj.type) {
                case 10: {
                    // Attribute 4 becomes an entity index and attribute 5 a region index.
                    obj.attributes[4] = findEntityIndex(obj.attributes[4]);
                    obj.attributes[5] = BattleUnit.findRegionIndex(obj.attributes[5]);
                    break;
                }
                case 19: {
                    // Zero in attribute 5 or 6 means no link, so it is left at 0 instead of being
                    // resolved.
                    if (obj.attributes[5] != 0) {
                        obj.attributes[5] = findNodeIndex(obj.attributes[5]);
                    }
                    if (obj.attributes[6] != 0) {
                        obj.attributes[6] = findNodeIndex(obj.attributes[6]);
                    }
                    obj.attributes[7] = findEntityIndex(obj.attributes[7]);
                    break;
                }
                case 15: {
                    obj.attributes[4] = findEntityIndex(obj.attributes[4]);
                    obj.attributes[6] = BattleUnit.findRegionIndex(obj.attributes[6]);
                    break;
                }
                case 23: {
                    obj.attributes[1] = BattleUnit.findRegionIndex(obj.attributes[1]);
                    break;
                }
                case 25: {
                    obj.attributes[4] = findEntityIndex(obj.attributes[4]);
                    break;
                }
                case 27: {
                    obj.attributes[4] = findEntityIndex(obj.attributes[4]);
                    break;
                }
                case 18: {
                    // Finds the first sprite slot whose id matches, or -1. On a match, the object
                    // takes that slot's position in 8.8 fixed point and marks the slot, unless the
                    // object has flag 0x800000.
                    final int code = obj.attributes[4];
                    int found = -1;
                    for (int j = 0; j < mapPieceCount; ++j) {
                        if (pieceRecordIds[j] == code) {
                            found = j;
                            break;
                        }
                    }
                    obj.attributes[4] = found;
                    if (obj.attributes[4] != -1) {
                        obj.x = pieceX[obj.attributes[4]] << 8;
                        obj.y = pieceY[obj.attributes[4]] << 8;
                        if ((obj.flags & 0x800000) == 0x0) {
                            pieceFlags[obj.attributes[4]] |= 0x1;
                        }
                    }
                    break;
                }
                case 13: {
                    // Attribute 4 is multiplied by 8, for example 5 becomes 40.
                    obj.attributes[4] <<= 3;
                    break;
                }
                case 21: {
                    // Resolved to a position in activeObjects rather than in objects, or -1 when
                    // no listed object has that code.
                    final int code = obj.attributes[4];
                    obj.attributes[4] = -1;
                    for (int j = 0; j < activeObjectCount; ++j) {
                        final int objectIndex = activeObjects[j];
                        if (objects[objectIndex].code == code) {
                            obj.attributes[4] = j;
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    obj.attributes[4] = findNodeIndex(obj.attributes[4]);
                    break;
                }
                case 24: {
                    // Zero means no enemy and becomes -1; otherwise it becomes the index of the
                    // first enemy with that code, or -1.
                    final int code = obj.attributes[4];
                    if (code != 0) {
                        obj.attributes[4] = -1;
                        for (int j = 0; j < enemyCount; ++j) {
                            if (enemies[j].code == code) {
                                obj.attributes[4] = j;
                                break;
                            }
                        }
                        break;
                    }
                    obj.attributes[4] = -1;
                    break;
                }
                case 2:
                case 5: {
                    // Unless flag 0x800000 is set, selectRegion is called at the unit's pixel
                    // position with 160 and 80. Movable types are placed, and a type-14 unit
                    // becomes BattleUnit.keepUnit; if there are several, the last one wins.
                    if ((obj.flags & 0x800000) == 0x0) {
                        handleTap(obj.x >> 8, obj.y >> 8, 160, 80);
                    }
                    if (BattleUnit.canMoveType(obj.attributes[1], true)) {
                        obj.placeUnit();
                    }
                    if (obj.attributes[1] == 14) {
                        BattleUnit.keepUnit = obj;
                        break;
                    }
                    break;
                }
            }
        }
        gatherCellX = (gatherCellY = -1);
        // Rounds up: mapWidth 10 gives 320 pixels and (320 + 63) / 64 = 5 columns; mapHeight 10
        // gives 160 pixels, which becomes 3 rows.
        gridCols = ((mapWidth << 5) + 64 - 1) / 64;
        gridHeight = ((mapHeight << 4) + 64 - 1) / 64;
        // One extra entry for the end sentinel written after the flattening pass.
        cellSpriteStart = new short[gridCols * gridHeight + 1];
        // Bucket the sprites into 64-pixel grid cells
        if (mapPieceCount != 0) {
            // Head node of each cell's linked list; 0 means the list is empty.
            final short[] cellHeads = new short[gridCols * gridHeight];
            final int[] bounds = new int[4];
            int coverCount = 0;
            for (int j = 0; j < mapPieceCount; ++j) {
                if (pieceSpriteIds[j] >= 0) {
                    sprites[pieceSpriteIds[j]].computeBounds(bounds, pieceFrames[j], pieceX[j], pieceY[j], 0);
                }
                else {
                    // Unit bounds are in 8.8 fixed point, as in the second pass.
                    final int[] unitBounds = gridUnits[pieceFrames[j]].getBounds();
                    for (int boundIndex = 0; boundIndex < 4; ++boundIndex) {
                        bounds[boundIndex] = unitBounds[boundIndex] >> 8;
                    }
                }
                // Covered cells are clamped to the grid. A span with lastCol below firstCol covers nothing
                // and adds no nodes.
                int firstCol = bounds[0] / 64;
                int firstRow = bounds[1] / 64;
                if (firstCol < 0) {
                    firstCol = 0;
                }
                if (firstRow < 0) {
                    firstRow = 0;
                }
                int lastCol = bounds[2] / 64;
                int lastRow = bounds[3] / 64;
                if (lastCol >= gridCols) {
                    lastCol = gridCols - 1;
                }
                if (lastRow >= gridHeight) {
                    lastRow = gridHeight - 1;
                }
                if (lastCol < firstCol) {
                    if (pieceSpriteIds[j] < 0) {}
                }
                else {
                    coverCount += (lastCol - firstCol + 1) * (lastRow - firstRow + 1);
                }
            }
            // Each node is two shorts, the sprite slot and the next node. Numbering starts at 1 so
            // that 0 can mark the end of a list.
            final short[] nodePool = new short[(coverCount << 1) + 100];
            short freeNode = 1;
            coverCount = 0;
            for (int k = 0; k < mapPieceCount; ++k) {
                int firstCol;
                int firstRow;
                int lastCol;
                int lastRow;
                if (pieceSpriteIds[k] >= 0) {
                    sprites[pieceSpriteIds[k]].computeBounds(bounds, pieceFrames[k], pieceX[k], pieceY[k], 0);
                    firstCol = bounds[0] / 64;
                    firstRow = bounds[1] / 64;
                    lastCol = bounds[2] / 64;
                    lastRow = bounds[3] / 64;
                }
                else {
                    final int[] unitBounds;
                    // Unit bounds are in 8.8 fixed point, so they are shifted down to pixels
                    // before dividing by 64.
                    firstCol = ((unitBounds = gridUnits[pieceFrames[k]].getBounds())[0] >> 8) / 64;
                    firstRow = (unitBounds[1] >> 8) / 64;
                    lastCol = (unitBounds[2] >> 8) / 64;
                    lastRow = (unitBounds[3] >> 8) / 64;
                }
                if (firstCol < 0) {
                    firstCol = 0;
                }
                if (firstRow < 0) {
                    firstRow = 0;
                }
                if (lastCol >= gridCols) {
                    lastCol = gridCols - 1;
                }
                if (lastRow >= gridHeight) {
                    lastRow = gridHeight - 1;
                }
                // Each node is pushed onto the front of its cell's list. If cell 0 gets slot 3
                // (node 1) and then slot 7 (node 3), the head is 3, and the walk yields 7 and then
                // 3.
                if (lastCol >= firstCol) {
                    for (int row = firstRow; row <= lastRow; ++row) {
                        short cellIndex = (short)(firstCol + row * gridCols);
                        for (int col = firstCol; col <= lastCol; ++col) {
                            nodePool[freeNode + 1] = cellHeads[cellIndex];
                            nodePool[freeNode] = (short)k;
                            cellHeads[cellIndex] = freeNode;
                            freeNode += 2;
                            ++coverCount;
                            ++cellIndex;
                        }
                    }
                }
            }
            // The lists are copied out in row-major cell order, and each run is sorted with
            // sortByKey using the slots' pieceY and pieceX; an empty run passes an end one
            // below its start.
            short writePos = 0;
            short cellIndex = 0;
            cellPieces = new short[coverCount];
            for (int row = 0; row < gridHeight; ++row) {
                for (int col = 0; col < gridCols; ++col) {
                    cellSpriteStart[cellIndex] = writePos;
                    short listNode;
                    for (listNode = cellHeads[cellIndex]; listNode != 0; listNode = nodePool[listNode + 1]) {
                        cellPieces[writePos++] = nodePool[listNode];
                    }
                    sortByKey(cellSpriteStart[cellIndex], writePos - 1, cellPieces, pieceY, pieceX);
                    ++cellIndex;
                }
            }
            cellSpriteStart[cellIndex] = writePos;
            // Layer counts and pieceGathered flags are reset after the grid is built, so the draw pass
            // starts from zero.
            for (int j = 0; j < 3; ++j) {
                layerCounts[j] = 0;
            }
            for (int j = 0; j < 250; ++j) {
                pieceGathered[j] = 0;
            }
        }
        // The records are dropped once parsed.
        levelRecords = null;
        final byte[] levelData = levelScriptData;
        scriptCount = 0;
        queuedEvent = -1;
        short readPos = 1;
        // Byte 0 is the group count; each group header holds a 16-bit value and a script count.
        // Offsets are held in a short, so the table must stay under 32768 bytes.
        groupEventIds = new short[eventGroupCount = levelData[0]];
        groupScriptCounts = new byte[eventGroupCount];
        for (int groupIndex = 0; groupIndex < eventGroupCount; ++groupIndex) {
            groupEventIds[groupIndex] = getShort(levelData, readPos);
            readPos = (short)(readPos + 2);
            groupScriptCounts[groupIndex] = levelData[readPos++];
            scriptCount += groupScriptCounts[groupIndex];
        }
        scriptStarts = new short[scriptCount + 1];
        scriptTicks = new short[scriptCount];
        scriptKinds = new byte[scriptCount];
        scriptFlags = new byte[scriptCount];
        keyframePos = new short[scriptCount];
        scriptStepX = new int[scriptCount];
        scriptStepY = new int[scriptCount];
        scriptUnits = new BattleUnit[scriptCount];
        eventScriptBytes = levelData;
        // Walk the level's scripts to record where each one starts, remapping entry ids in place
        int scriptIndex = 0;
        for (int groupIndex = 0; groupIndex < eventGroupCount; ++groupIndex) {
            for (int scriptInGroup = 0; scriptInGroup < groupScriptCounts[groupIndex]; ++scriptInGroup) {
                // Each script record has a two-byte header, a 16-bit entry count, and per entry
                // two skipped bytes, an op count byte and the ops.
                scriptStarts[scriptIndex] = readPos;
                scriptKinds[scriptIndex] = levelData[readPos];
                scriptFlags[scriptIndex] = levelData[readPos + 1];
                readPos = (short)(readPos + 2);
                // Kind-2 scripts carry two extra header bytes.
                if (scriptKinds[scriptIndex] == 2) {
                    readPos = (short)(readPos + 2);
                }
                final int entryTotal = getShort(levelData, readPos);
                readPos = (short)(readPos + 2);
                for (int entryNo = 0; entryNo < entryTotal; ++entryNo) {
                    readPos = (short)(readPos + 2);
                    final int opCount = levelData[readPos++];
                    for (int opIndex = 0; opIndex < opCount; ++opIndex) {
                        // Each op is an opcode byte followed by a fixed number of operand bytes
                        // set by the opcode, and opcodes not listed have none. For example, op 22
                        // followed by op 15 uses 1 + 1 + 1 + 2 = 5 bytes.
                        final int opByte = levelData[readPos++];
                        switch (opByte) {
                            case 38: {
                                readPos = (short)(readPos + 4);
                                break;
                            }
                            case 21:
                            case 23:
                            case 24:
                            case 34:
                            case 12: {
                                readPos = (short)(readPos + 4);
                                break;
                            }
                            case 39:
                            case 35:
                            case 105: {
                                readPos = (short)(readPos + 6);
                                break;
                            }
                            case 37:
                            case 15: {
                                readPos = (short)(readPos + 2);
                                break;
                            }
                            case 36: {
                                readPos = (short)(readPos + 8);
                                break;
                            }
                            case 22: {
                                readPos = (short)(readPos + 1);
                                break;
                            }
                            case 100: {
                                readPos = (short)(readPos + 3);
                                break;
                            }
                            case 101: {
                                final int rawId = getShort(levelData, readPos);
                                // The operand of opcode 101 is overwritten with
                                // BattleUnit.findEntry's result, so readers of eventScriptBytes get the
                                // looked-up value instead of the raw id.
                                writeShort(levelData, readPos, (short)BattleUnit.findEntry(rawId));
                                readPos = (short)(readPos + 2);
                                break;
                            }
                        }
                    }
                }
                ++scriptIndex;
            }
        }
        // End sentinel for the last script's span.
        scriptStarts[scriptCount] = readPos;
        int endpointCount = 0;
        for (int i = 0; i < levelObjectCount; ++i) {
            // Each waypoint records its own list position, which is also its row and column in the
            // distance matrix.
            levelObjects[i].slot = i;
            if (levelObjects[i].type != 7) {
                ++endpointCount;
            }
        }
        routeNodeCount = endpointCount;
        pathRoutes = new byte[endpointCount * endpointCount][];
        // Symmetric matrix of pixel distances between waypoints, levelObjectCount by levelObjectCount, where
        // 0 means no edge.
        final int[] edgeWeights = new int[levelObjectCount * levelObjectCount];
        // Each node at or above routeNodeCount links to up to four nodes named in attributes 0 to 3,
        // and unresolved ids are skipped. The weight is the rounded-down Euclidean distance in
        // pixels, with long used for the squares; dx = 3 and dy = 4 give 5. Two nodes at the same
        // spot get weight 0, which counts as no edge.
        for (int i = routeNodeCount; i < levelObjectCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                final int neighbor;
                if ((neighbor = findNodeIndex(levelObjects[i].attributes[j])) < 0) {
                    continue;
                }
                final int edgeLength = sqrt((long)((levelObjects[i].x >> 8) - (levelObjects[neighbor].x >> 8))
                        * ((levelObjects[i].x >> 8) - (levelObjects[neighbor].x >> 8))
                        + (long)((levelObjects[i].y >> 8) - (levelObjects[neighbor].y >> 8)) * ((levelObjects[i].y >> 8) - (levelObjects[neighbor].y >> 8)));
                edgeWeights[i * levelObjectCount + neighbor] = edgeLength;
                edgeWeights[neighbor * levelObjectCount + i] = edgeLength;
            }
        }
        // Shortest routes between waypoints (Dijkstra from each source)
        for (int j = 0; j < endpointCount; ++j) {
            final int levelObjectCount = GameCanvas.levelObjectCount;
            final int[] array17 = edgeWeights;
            final int n31 = j;
            int[] array18 = null;
            shortestPaths: {
                // Routes are computed only when computeKey(stringTable[17]) minus keyOffset equals
                // checkSeedB2.
                if (checkSeedB2 == computeKey(stringTable[17]) - keyOffset) {
                    // Arrays for distance, predecessor and an unvisited flag, one entry per
                    // waypoint.
                    final int[] array19 = new int[levelObjectCount];
                    final int[] array20 = new int[levelObjectCount];
                    final int[] array21 = new int[levelObjectCount];
                    for (int k = 0; k < levelObjectCount; ++k) {
                        // A node with no direct edge from the source starts at 1073741824, which
                        // acts as unreachable and keeps every sum below the int range.
                        if (array17[n31 * levelObjectCount + k] == 0) {
                            array19[k] = 1073741824;
                            array20[k] = -1;
                        }
                        else {
                            array19[k] = array17[n31 * levelObjectCount + k];
                            array20[k] = n31;
                        }
                    }
                    for (int k = 0; k < levelObjectCount; ++k) {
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
                        for (int l = 0; l < levelObjectCount; ++l) {
                            if (array21[l] != 0 && array19[l] < n33) {
                                n33 = array19[l];
                                n32 = l;
                            }
                        }
                        if (-1 == n32) {
                            break;
                        }
                        array21[n32] = 0;
                        for (int l = 0; l < levelObjectCount; ++l) {
                            if (array21[l] != 0 && array17[n32 * levelObjectCount + l] != 0 && array19[l] > array19[n32] + array17[n32 * levelObjectCount + l]) {
                                array19[l] = array19[n32] + array17[n32 * levelObjectCount + l];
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
            final int[] pathNodes = new int[25];
            for (int endpoint = 0; endpoint < endpointCount; ++endpoint) {
                // Only endpoints below routeNodeCount get routes, and only when they are reachable
                // from j.
                if (endpoint != j && array18[endpoint] != -1) {
                    int pathLength = 0;
                    // Walks predecessors from endpoint back to j, so the collected list ends with j. For
                    // the path 0 to 2 to 5 with j = 0 and endpoint = 5, it collects [2, 0] with pathLength = 2.
                    for (int pathNode = endpoint; array18[pathNode] != -1; pathNode = array18[pathNode]) {
                        pathNodes[pathLength++] = array18[pathNode];
                    }
                    pathRoutes[j * endpointCount + endpoint] = new byte[pathLength];
                    pathRoutes[endpoint * endpointCount + j] = new byte[pathLength];
                    // Bytes 1 onward hold the intermediates, excluding j: in order from endpoint's side
                    // for endpoint to j, and reversed for j to endpoint. In the example both become {1, 2}; a
                    // direct edge gives just {1}. A later source j overwrites the pair written
                    // earlier from the other end.
                    for (int step = 0; step < pathLength - 1; ++step) {
                        pathRoutes[endpoint * endpointCount + j][step + 1] = (byte)pathNodes[step];
                        pathRoutes[j * endpointCount + endpoint][step + 1] = (byte)pathNodes[pathLength - step - 1 - 1];
                    }
                    pathRoutes[endpoint * endpointCount + j][0] = 1;
                    pathRoutes[j * endpointCount + endpoint][0] = 1;
                }
            }
        }
        // All ten flags are set to 1, so the buildQueue loop below always stores -1.
        for (int i = 0; i < 10; ++i) {
            resourceDirty[i] = 1;
        }
        popupEntries = new int[75];
        popupCount = 0;
        // Type-5 endpoints drop any earlier assignments and have attribute 27 reset to -1.
        for (int i = 0; i < routeNodeCount; ++i) {
            if (levelObjects[i].type == 5) {
                levelObjects[i].resetWorkers();
                levelObjects[i].attributes[27] = -1;
            }
        }
        dialogQueue = new short[20];
        dialogQueueLength = 0;
        dialogTextBase = -1;
        messageSpeakers = new int[20];
        messageTextIds = new int[20];
        messageFlags = new int[20];
        chatMessageCount = 0;
        dialogStep = 0;
        lastVisibleMessage = 0;
        windowFirstRow = 0;
        windowSpan = 0;
        messageSizes = new int[20];
        messageOffsets = new int[20];
        messageAnimFrames = new int[20];
        messagesAnimating = false;
        messageListChanged = false;
        historyTypes = new int[3];
        hintX = new int[3];
        hintY = new int[3];
        historyIds = new int[3];
        histValue = new int[3];
        hintCount = 0;
        hintTimers = new int[3];
        historyLength = 0;
        stripEntryIndex = -1;
        stripScrollTarget = 0;
        stripScroll = 0;
        questStates = new int[23];
        // A type gets 2 only when columns 5 and 6 of its row are not both 100, levelIndex + 1
        // equals column 7, some type-2 or type-5 node has its upgrade, and isLevelLocked is false.
        // For example, levelIndex 2 with column 7 equal to 3 qualifies. Every other type gets -1.
        for (int i = 0; i < 23; ++i) {
            endpointCount = 1;
            for (int j = 0; j < 2; ++j) {
                if (BattleUnit.unitTypes[i][5 + j] != 100) {
                    endpointCount = 0;
                    break;
                }
            }
            final short requiredLevel = BattleUnit.unitTypes[i][7];
            if (endpointCount == 0 && levelIndex + 1 >= requiredLevel) {
                boolean noNodeEnabled = true;
                for (int nodeIndex = 0; nodeIndex < routeNodeCount; ++nodeIndex) {
                    if ((levelObjects[nodeIndex].type == 2 || levelObjects[nodeIndex].type == 5) && levelObjects[nodeIndex].isEnabled(i)) {
                        noNodeEnabled = false;
                        break;
                    }
                }
                if (!noNodeEnabled) {
                    if (!BattleUnit.isLevelLocked(i) && levelIndex + 1 == requiredLevel) {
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
        // One random value, randomRange(0, 3) + 1, is shared by every type not in state 2; types in
        // state 2 get 0.
        final int randomOffset = randomRange(0, 3) + 1;
        for (int i = 0; i < 23; ++i) {
            if (questStates[i] != 2) {
                rowOffsets[i] = randomOffset;
            }
            else {
                rowOffsets[i] = 0;
            }
        }
        buildQueue = new int[10];
        for (int i = 0; i < 10; ++i) {
            if (resourceDirty[i] != 0) {
                buildQueue[i] = -1;
            }
            else {
                buildQueue[i] = 0;
            }
        }
        buildPending = true;
        showAllUnits = true;
        followTarget = player;
        comboTimer = 1;
        // checkUnlocks runs before unit 10's level is read, so scaling uses the updated state.
        checkUnlocks();
        if (hasPassingGrade(10)) {
            scaleUnitStats(upgradeLevel(10));
        }
        // This local shadows the field of the same name. It counts types 0 to 12 that neither
        // canAdvance nor isAlive, split by isUnlocked, and only their sum is stored in
        // statValues[3].
        int unlockedCount = 0;
        int lockedCount = 0;
        for (int j = 0; j < 13; ++j) {
            if (!isBelowMaxLevel(j) && !hasPassingGrade(j)) {
                if (isUnlocked(j)) {
                    ++unlockedCount;
                }
                else {
                    ++lockedCount;
                }
            }
        }
        statValues[3] = unlockedCount + lockedCount;
        // A pool of ten placeholder effect units, built up front so that nothing needs to be
        // allocated later.
        BattleUnit.effects = new BattleUnit[10];
        for (int i = 0; i < 10; ++i) {
            BattleUnit.effects[i] = new BattleUnit(0, null, -1, -1, -1, 0);
        }
        // A shared type-30 unit set to sequence 8.
        BattleUnit.marker = new BattleUnit(30, 0, 0, -1);
        BattleUnit.marker.setSequence(8);
        difficulty = 0;
    }


	/*
	 * Holds a game's shared static state and the helpers that read and draw it: per-level progress
	 * packed into the levelStars bytes, end-of-level grading gathered in statValues, and routines that
	 * paint framed panels, resource badges, buttons and a scrolling item list at fixed positions on a
	 * 176 by 220 screen. Several getters and setters first compare computeKey of a stringTable entry,
	 * minus keyOffset, with a stored constant, and they return a neutral value or skip their write
	 * when the two differ. stringTable and keyOffset must therefore be set before any of them run. The
	 * list helpers all read currentLayout, whose high bits decide how each row is skipped or drawn.
	 */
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
     * upgradeStates entries when that array exists. levelIndex becomes 12, one past the last of the
     * twelve slots cleared here. If setStars' key check fails, the star bits are left as they
     * were.
     */
    private static void resetProgress() {
        highestUnlockedLevel = 0;
        levelIndex = 12;
        newLevelAnnounced = true;
        for (int idx = 0; idx < 12; idx++) {
            setStars(idx, 2);
            setLevel(idx, 0);
        }
        if (upgradeStates != null) {
            for (int idx = 0; idx < 13; idx++) {
                upgradeStates[idx] = 0;
            }
        }
        bonusCounter = 0;
    }

    /**
     * lineBuf holds four ints per slot, and the slot is menuSelection - 1. Type 3 reads offset 0,
     * type 4 offset 1, type 1 offset 2 and type 2 offset 3; any other type gives -1. For example,
     * menuSelection 2 with type 1 reads lineBuf[6].
     */
    private static int findSlotValue(int type) {
        int slot = menuSelection - 1;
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
        // A stored value counts only if it lies between 0 and highestUnlockedLevel inclusive; anything else,
        // including negatives, yields -1.
        if ((value = lineBuf[index]) >= 0 && value <= highestUnlockedLevel)
            return value;
        return -1;
    }

    /**
     * Fills statValues from the current battle, grades it and may update and save level progress.
     * The changed flag collects every write to levelStars or highestUnlockedLevel so that saveState runs at
     * most once, and only when something moved.
     */
    private static void updateStatistics() {
        boolean changed = false;
        if (levelEnded) {
            // setLevel clamps the incremented value to 7; getLevel returns 0 when its key check
            // fails.
            setLevel(levelIndex, getLevel(levelIndex) + 1);
            changed = true;
        }
        statValues[8] = healthLevel;
        statValues[10] = BattleUnit.baseDamageTaken;
        int sum = 0;
        // Index 11 collects the range bonus of every unit of type 26 among the first
        // battleUnitCount entries.
        for (int idx = 0; idx < battleUnitCount; idx++) {
            BattleUnit unit;
            if ((unit = battleUnits[idx]).type == 26) {
                sum += unit.getDamageLimit();
            }
        }
        statValues[11] = sum;
        statValues[18] = BattleUnit.killCount;
        sum = 0;
        // Only the first routeNodeCount entries of levelObjects are scanned, and only type 5 units that
        // pass canMove with true add their attributes[32].
        for (int idx = 0; idx < routeNodeCount; idx++) {
            BattleUnit unit;
            if ((unit = levelObjects[idx]).type == 5) {
                if (BattleUnit.canUnitMove(unit, true)) {
                    sum += unit.attributes[32];
                }
            }
        }
        statValues[16] = sum;
        int maxDepth = 0;
        // unitTreeNodes is read in groups of six, whose first int is an id; maxDepth is the
        // greatest depth among ids that cannot be upgraded.
        for (int idx = 0; idx < unitTreeNodes.length; idx += 6) {
            int id;
            int depth;
            if (!BattleUnit.isLevelLocked(id = unitTreeNodes[idx])) {
                if ((depth = BattleUnit.getDepth(id)) > maxDepth) {
                    maxDepth = depth;
                }
            }
        }
        // These indices grow with += rather than being assigned, so whatever they held before this
        // call is kept in the sums.
        for (int idx = 0; idx < routeNodeCount; idx++) {
            BattleUnit unit;
            if ((unit = levelObjects[idx]).type == 5) {
                if (BattleUnit.canUnitMove(unit, false)) {
                    int depth = BattleUnit.getDepth(unit.attributes[1]);
                    statValues[13] += depth;
                    statValues[14] += maxDepth;
                }
            }
        }
        // Each ratio is turned into a grade by ratePercent, where 0 is best. Index 12 is the share
        // of index 11 not matched by baseDamageTaken (statValues[10]). For example, 200 and 50 give 75 percent and grade 0. A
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
        int partE = partD + statValues[15];
        int[] stats3 = statValues;
        // The five grades are summed, multiplied by 256, divided by 5, then 128 is added and the
        // result shifted right by 8, which rounds partE/5 to the nearest whole number. partE 7
        // gives 1792/5 = 358, plus 128 is 486, and shifting gives 1. A failed key check stores 0.
        int scaled = (partE << 8) / 5;
        stats3[1] = (((checkSeedF != computeKey(stringTable[16]) - keyOffset) ? 0x0 : (scaled +
				128) >> 8 << 8) >> 8);
        if (levelWon) {
            int level = statValues[1];
            // Lower grades are better, so the stored grade is replaced only when the new one beats
            // it.
            if (getStars(levelIndex) > level) {
                setStars(levelIndex, level);
                changed = true;
            }
            if ((highestUnlockedLevel >= 11) == false) {
                // The map only advances when the level just played is the furthest reached one,
                // and levelIndex then follows it.
                if (levelIndex == highestUnlockedLevel && advanceStage()) {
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
     * highestUnlockedLevel stops at 11; any advance also clears newLevelAnnounced, and the return value tells the
     * caller whether the stage moved.
     */
    private static boolean advanceStage() {
        if (highestUnlockedLevel >= 11)
            return false;
        highestUnlockedLevel++;
        newLevelAnnounced = false;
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
        sprites[64].drawFrame(5 + index, 88, 110, 0);
        drawSlot(index, frame);
        if (index == 8 || index == 9)
            drawSlot(7, frame);
        if (getLevel(index) != 0) {
            int x = 88 + sprites[64].getFrameOffsetX(47 + index);
            int y = 110 + sprites[64].getFrameOffsetY(47 + index);
            sprites[63].drawFrame(getStars(index), x, y, 0);
        }
    }

    private static void drawSlot(int slot, int frame) {
        // Slots more than four beyond highestUnlockedLevel stay undrawn; with frame 2 the palette is reset to
        // 0 first.
        if (slot > highestUnlockedLevel + 4)
            return;
        if (frame == 2)
            sprites[64].setPalette(0);
        sprites[64].drawFrame(21 + slot, 88, 110, 0);
    }

    private static void drawUnitIcon(int unitType, int x, int y) {
        // Columns 10 and 21 of the unit type row give the sprite index and the frame to paint.
        short sprite = BattleUnit.unitTypes[unitType][10];
        short frame = BattleUnit.unitTypes[unitType][21];
        sprites[sprite].drawFrame(frame, x, y, 0);
    }

    /**
     * Draws up to two resource badges centred on x, each with a label of the amount needed against
     * the amount owned. Costs come from BattleUnit.getBuildAmount when unitArg is not -1, otherwise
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
            if ((hasArg != 0 ? BattleUnit.getBuildAmount(unitArg, idx) : costs[3 + idx]) > 0)
                count++;
        }
        // Badges are 25 wide with 6 between them, so two badges span 56. startX is x - 28 + 12 = x
        // - 16, and each badge then moves 31 to the right.
        int startX = x - (count * 25 + (count - 1) * 6 >> 1) + 12;
        for (j = 0; j < 2; j++) {
            if ((cost = hasArg != 0 ? BattleUnit.getBuildAmount(unitArg, j) : costs[3 + j]) > 0) {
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
        if (!shouldPause())
            return false;
        dialogOpen = false;
        enterScene(command);
        if (command == 9)
            SoundPlayer.resetChannels();
        return true;
    }

    private static void returnToMenu() {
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
            sprites[62].drawFrame(4, px, innerY, 0);
            sprites[62].drawFrame(3, px, innerBottom, 0);
        }
        for (int py = innerY; py < innerBottom; py += step) {
            sprites[62].drawFrame(1, innerX, py, 0);
            sprites[62].drawFrame(2, innerRight, py, 0);
        }
        sprites[62].drawFrame(8, innerX, innerY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        sprites[62].drawFrame(7, innerRight, innerY, 0);
        sprites[62].drawFrame(6, innerX, innerBottom, 0);
        sprites[62].drawFrame(5, innerRight, innerBottom, 0);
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
     * Returns the first row index of a window of count visible rows that holds menuSelection near
     * its middle. For count 5 with rows to spare, two visible rows are taken below the cursor,
     * then the backward walk counts the cursor and two rows above, so the window starts two
     * visible rows above it. Near the end of the list, more rows are taken above instead.
     */
    private static int findFirstVisibleIndex(int count) {
        int found = 0;
        for (int idx = menuSelection + 1; found < count >> 1 && idx <= currentLayout.length - 3; idx++) {
            if ((currentLayout[idx] & 0x4000) == 0)
                found++;
        }
        int index = menuSelection;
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
        int border = sprites[62].getFrameHeight(sprites[62].frameIndex(0, 0));
        int gap = (height - (border << 1) - count * 29) / (count + 1);
        int shown = 0;
        int rowY = y + border + 14 + gap;
        int maxCount = sprites[62].getFrameCount(3);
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
                int counterIndex = row - 1;
                int value;
                if ((value = counts[counterIndex]) < maxCount) {
                    sprites[62].drawAnimFrame(3, value, 21, rowY, 0);
                    counts[counterIndex]++;
                    draw = false;
                } else if (value == maxCount) {
                    counts[counterIndex]++;
                    dirtyFlags |= 8;
                }
            }

            // Outside a full repaint, only the cursor row and rows flagged 0x800 are redrawn. The
            // variant is chosen in order: highlighted cursor, 0x1000, 0x8000 (the plain frame 24
            // with no icon), then 0x800.
            if (draw && (row == menuSelection || (currentLayout[row] & 0x800) != 0 || (dirtyFlags & 0x18) != 0)) {
                int frameId = 25;
                int variant = 1;
                if (row == menuSelection && unlocked) {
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
                    sprites[68].drawFrame(layerBase + row - 1, 21, rowY, 0);
            }

            if (row == menuSelection)
                sprites[62].drawFrame(28, 21, rowY, 0);

            shown++;
            row++;
            rowY = rowY + gap + 29;
        }

        // During a full repaint, the slots below the last visible row are filled with the plain
        // frame so no old rows show through.
        if ((dirtyFlags & 0x18) != 0) {
            while (shown < count) {
                sprites[62].drawFrame(24, 21, rowY, 0);
                rowY = rowY + gap + 29;
                shown++;
            }
        }

        int depthRow;
        // An arrow at the top or bottom edge shows only when a free row lies beyond the cursor in
        // that direction; barFlags bit 2 picks its frame.
        if ((depthRow = findFirstFree()) >= 0 && menuSelection > depthRow)
            drawButton(0, barFlags >> 2 & 1, 21, y + border, 0, true);
        int lastRow;
        if ((lastRow = findLastFree()) >= 0 && menuSelection < lastRow)
            drawButton(1, barFlags >> 2 & 1, 21, y + height - border, 2, true);
    }

    private static void drawLabelled(int frameId, int variant, int x, int y) {
        // The palette of sprite 62 is restored after use so the variant does not carry over into
        // later draws.
        sprites[62].drawFrame(26, x, y, 0);
        int saved = sprites[62].palette;
        sprites[62].setPalette(variant);
        sprites[62].drawFrame(frameId, x, y, 0);
        sprites[62].setPalette(saved);
    }

    /**
     * With centered set, the button is centred on x, above y or, when align bit 2 is set, below
     * it. Otherwise it is centred on y, left of x or, when align bit 1 is set, right of it. The
     * background box covers the button plus its 2-pixel gap.
     */
    private static void drawButton(int group, int index, int x, int y, int align, boolean centered) {
        int id = sprites[62].frameIndex(group, index);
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
        drawBuffer(4, textBytes, x + 12 - 2, y + 12 - 2, 40, -1, -1);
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
        drawBuffer(4, textBytes, x, y + 12 - 2, 33, -1, -1);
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
            sprites[62].drawFrame(frame, x, y, 0);
        }
        if (hasIcon)
            sprites[68].drawFrame(24 + iconId, x, y, 0);
        if (framed)
            sprites[62].drawFrame(35, x, y, 0);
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
     * Recomputes the button flags in menuLayouts[12] for the selected unit. Each row is cut back
     * to its low 11 bits first, so no flag survives from an earlier call. 0xA000 sets both 0x8000
     * (plain frame) and 0x2000 (left out of the free-row search).
     */
    private static void updateButtons() {
        BattleUnit unit;
        int unitType = (unit = getObject(BattleUnit.selectedIndex)).attributes[1];
        int state = unit.attributes[0];
        short firstSlot = (BattleUnit.unitTypes[unitType])[12];
        short[] flags = menuLayouts[12];
        boolean moving = BattleUnit.canUnitMove(unit, false);
        boolean special = unitType == 14;

        for (int row = 1; row <= flags.length - 3; row++) {
            flags[row] &= 0x7FF;
            // Buttons 161 and 162 are set off when the unit can move or is in state 3, 6 or 7.
            // Otherwise state 5 shows 162 and every other state shows 161.
            if (flags[row] == 161 || flags[row] == 162) {
                if (BattleUnit.canUnitMove(unit, false))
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
        byte resourceId;
        byte count;
        int active = 0;
        for (int slot = 0; slot < 3; slot++) {
            if ((resourceId = actionBytes[base + slot]) != 100) {
                count = actionBytes[base + 3 + slot];
                if (count > 0)
                    active++;
            }
        }
        if (active == 0)
            return;
        int step;
        // The step is 142/active capped at 31, and the first badge sits right of centre, with
        // later ones moving left. With two active badges the step is 31 and x starts at 88 + 31 -
        // 12 = 107, then 76.
        int x = 88 + ((step = 31 < 142 / active ? 31 : 142 / active) * active >> 1) - 12;
        for (int slot = 0; slot < 3; slot++) {
            if ((resourceId = actionBytes[base + slot]) != 100 &&
                    (count = actionBytes[base + 3 + slot]) > 0) {
                boolean cheap = false;
                if (resourceAmounts[resourceId] < count)
                    cheap = true;
                drawBadge(resourceId, x, y, true, cheap, true);
                drawNumberLabel(resourceAmounts[resourceId], count, x, y);
                x -= step;
            }
        }
    }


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
    public static int[] effectValues;
    /**
     * Pushes the newest event to index 0 and drops the oldest once three are stored. Any id other
     * than 1 also queues a hint timer.
     */
    public static void pushHistory(int id, int type, int x, int y, int value) {
        if (hintCount < 3) {
            hintCount++;
        }
        // Runs after hintCount has grown, so with three entries already stored the shift
        // overwrites the oldest one.
        for (int i = hintCount - 1; i > 0; i--) {
            historyIds[i] = historyIds[i - 1];
            historyTypes[i] = historyTypes[i - 1];
            hintX[i] = hintX[i - 1];
            hintY[i] = hintY[i - 1];
            histValue[i] = histValue[i - 1];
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
        hintX[0] = x;
        hintY[0] = y;
        histValue[0] = value;
        // A new batch of hints starts showing from its first entry when none were pending.
        if (historyLength == 0) {
            stripScrollTarget = 0;
        }
        // stripEntryIndex grows for every push, id 1 included, while fewer than three hints are queued.
        if (historyLength < 3) {
            stripEntryIndex++;
        }
        if (id != 1) {
            if (historyLength < 3) {
                historyLength++;
            }
            for (int i = historyLength - 1; i > 0; i--) {
                hintTimers[i] = hintTimers[i - 1];
            }
            hintTimers[0] = 0;
            // With three hints queued the oldest one starts at 48 instead of 0.
            if (historyLength > 2) {
                hintTimers[2] = 48;
            }
        }
        stripScroll = 0;
    }

    /**
     * Linear search over the live entities; returns -1 when the id is absent.
     */
    static int indexOfEntity(int id) {
        for (int i = 0; i < chatMessageCount; i++) {
            if (messageSpeakers[i] == id) {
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
        if (chatMessageCount == 0) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        focusIndex = findNextSelectable(index, 0);
        int growRight = 1;
        int growLeft = 1;
        // If the new centre is the entry just past the old right edge, the row grows only to the
        // left, so that entry becomes the right edge; the mirror case applies on the left.
        if (focusIndex == findNextSelectable(lastVisibleMessage, 1)) {
            growRight = 0;
        } else if (focusIndex == findNextSelectable(windowFirstRow, -1)) {
            growLeft = 0;
        }
        windowSpan = messageSizes[focusIndex] + messageOffsets[focusIndex];
        lastVisibleMessage = focusIndex;
        windowFirstRow = focusIndex;
        // widen the visible row on both sides while it fits
        while (windowSpan <= 155) {
            int done = 1;
            int next;
            if (growRight != 0 && (next = findNextSelectable(lastVisibleMessage, 1)) != -1 && messageSizes[next] + messageOffsets[next] + 6 + windowSpan <= 155) {
                lastVisibleMessage = next;
                windowSpan += messageSizes[lastVisibleMessage] + messageOffsets[next];
                done = 0;
            }
            int previous;
            if (growLeft != 0 && (previous = findNextSelectable(windowFirstRow, -1)) != -1 && messageSizes[previous] + messageOffsets[previous] + 6 + windowSpan <= 155) {
                windowFirstRow = previous;
                windowSpan += messageSizes[windowFirstRow] + messageOffsets[windowFirstRow];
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
     * 0..chatMessageCount-1. With selectable entries 0, 2 and 5, (2, 1) gives 5 and (0, -1) gives -1.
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
            if ((index += step) < 0 || index > chatMessageCount - 1) {
                return -1;
            }
            if (isSelectable(index)) {
                steps -= step;
            }
        }
        return index;
    }

    private static boolean isMarked(int index) {
        if ((messageFlags[index] & 1) != 0) {
            return true;
        }
        return false;
    }

    static boolean isSelectable(int index) {
        if ((messageFlags[index] & 2) != 0) {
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
                if (BattleUnit.unitTypes[unit][5 + stat] != 100) {
                    maxed = 0;
                    break;
                }
            }
            if (questStates[unit] == 2 && (BattleUnit.requirementsBuilt(unit) && maxed == 0 || BattleUnit.liveCount[unit] > 0)) {
                questStates[unit] = 0;
                hasWarning = true;
            }
        }
        return hasWarning;
    }

    private static void drawMarker(int frame, int x, int y) {
        sprites[63].drawFrame(frame, x, y, 0);
    }

    private static void drawStatusLine(int y, int frame) {
        drawBuffer(4, textBytes, 8, y, 6, -1, -1);
        drawMarker(frame, 168, y);
    }

    /**
     * Appends the text line, a space, the count and a slash; a limit of -1 leaves the slash with
     * nothing after it.
     */
    private static void appendCount(int line, int count, int limit) {
        resetBuffer(textTable[line]);
        appendChar(' ');
        appendInt(count);
        appendChar('/');
        if (limit != -1) {
            appendInt(limit);
        }
    }

    /**
     * The word at slot holds a node index, where negative means none; a node whose flags carry
     * 0x8000 cannot be selected.
     */
    private static void selectNodeOnKey(int key, int slot) {
        int node;
        if (isKeyDown(key) && (node = unitTreeNodes[slot]) >= 0 && (unitTreeNodes[node * 6 + 1] & 0x8000) == 0) {
            focusSlot = node;
            updateNodeAction();
            dirtyFlags |= 0x10;
        }
    }

    /**
     * For a node with flag 0x2000, sets the menu's last entry to 1 and adds 0x800 to item 1.
     * Otherwise it copies item 1's value into the last entry and clears that bit.
     */
    private static void updateNodeAction() {
        int base = focusSlot * 6;
        if ((unitTreeNodes[base + 1] & 0x2000) != 0) {
            currentLayout[currentLayout.length - 1] = 1;
            currentLayout[1] |= 0x800;
        } else {
            currentLayout[currentLayout.length - 1] = (short) (currentLayout[1] & 0x7ff);
            currentLayout[1] &= 0xf7ff;
        }
        dirtyFlags |= 0x10;
    }

    // draws a node and its children recursively, returns the offset of the next sibling
    private static int drawTreeNode(int base, int x, int y, int spacing, int dx, int dy) {
        // On a key mismatch nothing is drawn and 0 is returned in place of the next sibling's
        // offset.
        if (checkSeedD != computeKey(stringTable[9]) - keyOffset) {
            return 0;
        }
        int icon = unitTreeNodes[base];
        int children = unitTreeNodes[base + 1] & 3;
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
        // The selected node blinks on bit 0 of hiddenMask during a transition and on bit 2
        // afterwards; it shows frame 0 only when that bit is set.
        int blinkShift = inputDelay <= 0 ? 2 : 0;
        int hidden = (hiddenMask >> blinkShift & 1) == 0 ? 1 : 0;
        int frameSet = 25;
        int frame = 1;
        int flags = unitTreeNodes[base + 1];
        if (base == focusSlot * 6 && hidden == 0 || (flags & 4) != 0) {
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
        if ((dirtyFlags & 0x18) != 0 || base == focusSlot * 6) {
            drawLabelled(frameSet, frame, x, y);
            if (frameSet != 24) {
                sprites[68].drawFrame(icon, x, y, 0);
            }
            if ((flags & 4) != 0) {
                sprites[62].drawFrame(58, x, y, 0);
            }
            if (base == focusSlot * 6) {
                sprites[62].drawFrame(28, x, y, 0);
            }
            // dx and dy are this node's offset from its parent, so the connector lands halfway
            // between the two.
            if (dx != 0 || dy != 0) {
                sprites[62].drawFrame(59, x - dx / 2, y - dy / 2, 0);
            }
        }
        return next;
    }

    private static void clearTradeChoice() {
        tradeStep = 0;
        tradeTarget = -1;
        tradeSource = -1;
    }

    /**
     * In mode 2 the keys change tradeAmount; otherwise they move tradeSlot around a grid five
     * columns wide. Key 6 clears the choice in both cases.
     */
    private static void updateStoreInput() {
        if (buildPending && inputDelay == 0) {
            if (tradeStep == 2) {
                if (isKeyDown(3)) {
                    if (--tradeAmount < 0) {
                        tradeAmount = 0;
                    }
                    dirtyFlags |= 8;
                }
                if (isKeyDown(4)) {
                    // The amount may grow only while ratio * (amount+1) stays within the target's
                    // stock. With ratio 3 and a stock of 10, the amount stops at 3 because 3*4=12
                    // exceeds 10.
                    if (compareRatio(tradeTarget, tradeSource) * (tradeAmount + 1) <= resourceAmounts[tradeSource]) {
                        tradeAmount++;
                    }
                    dirtyFlags |= 8;
                }
            } else {
                if (isKeyDown(3)) {
                    int position = slotIndex(tradeSlot);
                    // Left is refused in the first column, and right in the last column or on the
                    // last used slot.
                    if (position % 5 > 0) {
                        tradeSlot = stepSlot(tradeSlot, -1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (isKeyDown(4)) {
                    int position = slotIndex(tradeSlot);
                    if (position % 5 < 4 && position < itemTotal - 1) {
                        tradeSlot = stepSlot(tradeSlot, 1, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (isKeyDown(2)) {
                    int position = slotIndex(tradeSlot);
                    if (position / 5 < pageCount - 1) {
                        tradeSlot = stepRow(tradeSlot, position, 1);
                        dirtyFlags |= 8;
                    }
                }
                if (isKeyDown(1)) {
                    int position = slotIndex(tradeSlot);
                    if (position / 5 > 0) {
                        tradeSlot = stepRow(tradeSlot, position, -1);
                        dirtyFlags |= 8;
                    }
                }
            }
            if (isKeyDown(6)) {
                clearTradeChoice();
                dirtyFlags |= 8;
            }
        }
        // Keeps bit 8 dirty while any occupied slot's timer is still within the animation's frame
        // count, so the animation keeps being redrawn.
        int frames = sprites[62].getFrameCount(6);
        for (int slot = 0; slot < 10; slot++) {
            if (resourceDirty[slot] != 0 && buildQueue[slot] >= 0 && buildQueue[slot] <= frames) {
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
            } while (resourceDirty[slot] == 0);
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
        int missing = 5 * pageCount - itemTotal;
        int column = position % 5;
        if (direction < 0) {
            if (row == pageCount - 1 && missing != 0) {
                return stepSlot(slot, direction, 5 - missing + 1);
            }
            return stepSlot(slot, direction, 5);
        }
        if (direction > 0) {
            if (row >= pageCount - 2 && missing != 0) {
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
            if (resourceDirty[i] != 0) {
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
            if (resourceDirty[i] != 0) {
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
        if (checkSeedB != computeKey(stringTable[6]) - keyOffset) {
            return 0;
        }
        short cost = BattleUnit.costTable[item][1];
        short value = BattleUnit.costTable[target][1];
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
        pushState();
        if (menuIndex == 8) {
            setDisplayMode(9);
        }
        setScene(id, 1);
    }

    /**
     * Installs the menu and cursor. Only modes 5 and 9 go on to recompute item flags, recount the
     * items and lay the menu out; other modes keep the stored flags and counts.
     */
    private static void setScene(int id, int cursor) {
        currentLayout = menuLayouts[id];
        sceneId = id;
        menuSelection = cursor;
        if (menuIndex != 5 && menuIndex != 9) {
            return;
        }
        delayedSelect = true;
        switch (id) {
            case 0:
                if (checkSeedA2 == computeKey(stringTable[1]) - keyOffset) {
                    int item;
                    if ((item = indexOfCode(currentLayout, 15)) != -1) {
                        // Item 15 is flagged 0x4000 from chapter 12 on and unflagged before it.
                        // Item 17 is only ever flagged here, never cleared.
                        if (levelIndex >= 12) {
                            currentLayout[item] |= 0x4000;
                        } else {
                            currentLayout[item] &= 0xbfff;
                        }
                    }
                    int extra;
                    if (!Backdrop.enabled && (extra = indexOfCode(currentLayout, 17)) != -1) {
                        currentLayout[extra] |= 0x4000;
                    }
                }
                break;
            case 1:
                // focus uses -1 as "not yet captured", so the menu's original last entry is
                // remembered once and restored on every later visit.
                if (focus == -1) {
                    focus = currentLayout[currentLayout.length - 1];
                }
                menuSelection = 1;
                // The cursor starts on item 1+chapter before chapter 12, and on item 1 from then
                // on.
                if (levelIndex < 12) {
                    menuSelection += levelIndex;
                }
                newLevelBlinkTicks = newLevelAnnounced ? 0 : 32;
                currentLayout[currentLayout.length - 1] = focus;
                currentLayout[currentLayout.length - 2] = 2;
                levelCursorAnim.setFrame(0);
                break;
            case 2:
                if (checkSeedF == computeKey(stringTable[16]) - keyOffset) {
                    scrollLineY = 193;
                    scrollLineIndex = 0;
                    firstLineHeight = 0;
                    itemLimit = sprites[3].lineHeight;
                }
                break;
            case 7:
                {
                    int item;
                    if ((item = indexOfCode(currentLayout, 16)) != -1) {
                        if (menuIndex == 9) {
                            currentLayout[item] |= 0x4000;
                            break;
                        }
                        currentLayout[item] &= 0xbfff;
                    }
                    break;
                }
            case 10:
                if (checkSeedE == computeKey(stringTable[12]) - keyOffset) {
                    tradeSlot = stepSlot(0, 0, 1);
                    clearTradeChoice();
                    pageCount = rowOf(itemTotal = countUsedSlots());
                }
                break;
            case 11:
                {
                    short[] itemsLocal = menuLayouts[11];
                    // Item i stands for unit i-1. Its state bits are cleared first, then the first
                    // matching rule applies: lost, due next chapter and not in state 1, unknown to
                    // the active unit, or busy gives 0x6000, unrecruited gives 0x1000, and not
                    // ready gives 0x800.
                    for (int i = 1; i <= itemsLocal.length - 3; i++) {
                        itemsLocal[i] &= 0x7ff;
                        int unit = i - 1;
                        if (BattleUnit.isLevelLocked(unit)) {
                            itemsLocal[i] |= 0x6000;
                        } else if (levelIndex + 1 == BattleUnit.unitTypes[unit][7] && questStates[unit] != 1) {
                            itemsLocal[i] |= 0x6000;
                        } else if (!getObject(BattleUnit.selectedIndex).isEnabled(unit)) {
                            itemsLocal[i] |= 0x6000;
                        } else if (BattleUnit.hasParentType(unit)) {
                            itemsLocal[i] |= 0x6000;
                        } else if (!BattleUnit.requirementsBuilt(unit)) {
                            itemsLocal[i] |= 0x1000;
                        } else if (!checkUnlock(unit)) {
                            itemsLocal[i] |= 0x800;
                        }
                    }
                    menuSelection = getObject(BattleUnit.selectedIndex).attributes[18] + 1;
                    break;
                }
            case 12:
                updateButtons();
                break;
            case 13:
                // Uses the stored selection once when messageListChanged is set, otherwise the last
                // entity; the flag is consumed here.
                selectRow(messageListChanged ? focusEntity : chatMessageCount - 1);
                messageListChanged = false;
                messagesAnimating = true;
                if (chatMessageCount != 0) {
                    dialogOpen = true;
                }
                // The last two menu entries become 2 and 3 for an empty list, and 1 and 1
                // otherwise.
                if (chatMessageCount == 0) {
                    currentLayout[currentLayout.length - 2] = 2;
                    currentLayout[currentLayout.length - 1] = 3;
                    break;
                }
                currentLayout[currentLayout.length - 2] = 1;
                currentLayout[currentLayout.length - 1] = 1;
                break;
            case 14:
                {
                    int leaderId = getObject(BattleUnit.selectedIndex).attributes[1];
                    focusSlot = 0;
                    for (int base = 0; base < unitTreeNodes.length; base += 6) {
                        // Clears 0x4, 0x8 and 0x800 to 0x8000 but keeps the child count in the low
                        // bits, so the tree shape survives the rebuild.
                        unitTreeNodes[base + 1] &= ~0xf80c;
                        int unit = unitTreeNodes[base];
                        // Lost units and units in state 2 get 0xe000, including 0x8000, which
                        // blocks selecting them.
                        if (!BattleUnit.isLevelLocked(unit) && questStates[unit] != 2) {
                            if (BattleUnit.derivesFrom(unit, leaderId)) {
                                unitTreeNodes[base + 1] |= 0x2004;
                            } else if (!BattleUnit.derivesFrom(leaderId, unit)) {
                                unitTreeNodes[base + 1] |= 0x2008;
                            } else if (BattleUnit.requirementsBuilt(unit) && BattleUnit.unitTypes[unit][8] == leaderId) {
                                if (!checkUnlock(unit)) {
                                    unitTreeNodes[base + 1] |= 0x2800;
                                }
                            } else {
                                unitTreeNodes[base + 1] |= 0x3000;
                            }
                        } else {
                            unitTreeNodes[base + 1] |= 0xe000;
                        }
                        // The leader's node becomes the selected one, and the menu's action is
                        // updated for it.
                        if (unitTreeNodes[base] == leaderId) {
                            focusSlot = base / 6;
                            updateNodeAction();
                        }
                    }
                    break;
                }
            case 15:
                {
                    short[] itemsLocal = menuLayouts[15];
                    for (int i = 1; i <= itemsLocal.length - 3; i++) {
                        itemsLocal[i] &= 0x7ff;
                        int item = i - 1;
                        // Items valued 160, and owned items whose effect is 0, keep cleared flags.
                        // Others are flagged 0x1000 when locked, or 0x800 when any ingredient is
                        // short.
                        if ((currentLayout[i] & 0x7ff) != 160 && (!isUnlocked(item) || rateRatio(upgradeStates[item] & 0xff) != 0)) {
                            if (isBelowMaxLevel(item)) {
                                itemsLocal[i] |= 0x1000;
                            } else {
                                // checks whether every ingredient of the recipe is in stock
                                int affordable;
                                if (checkSeedC == computeKey(stringTable[7]) - keyOffset) {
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
                                        if ((resource = actionBytes[recipe + part]) != 100 && actionBytes[recipe + 3 + part] > resourceAmounts[resource]) {
                                            affordable = 0;
                                            break;
                                        }
                                        part++;
                                    }
                                } else {
                                    affordable = 0;
                                }
                                if (affordable == 0) {
                                    itemsLocal[i] |= 0x800;
                                }
                            }
                        }
                    }
                    dirtyFlags = -1;
                    int current = sceneId;
                    if (current != -1) {
                        // Tests the bit of the previous savedIndex before savedIndex is set to this
                        // menu. When that bit is shown, the caption step is skipped.
                        if ((bonusCounter & 1 << savedIndex) != 0) {
                            break;
                        }
                        savedIndex = current;
                    }
                    dialogOpen = false;
                    firstItem = 207;
                    lastItem = 209;
                    // enterScene calls setScene for menu 17, so the counting below runs on
                    // menus[17], not on menu 15.
                    enterScene(17);
                    setDisplayMode(9);
                    break;
                }
            case 16:
                hasWarning = false;
                labelIndex = 0;
                // The scan has no bound, so it relies on some unit being in state 0.
                while (questStates[labelIndex] != 0) {
                    labelIndex++;
                }
                delayedSelect = false;
                break;
            case 19:
                openHelpPage(helpPage);
                break;
            default:
                break;
        }
        visibleItemCount = 0;
        enabledItemCount = 0;
        int ready = 0;
        // Counts items without 0x4000 as visible, those also without 0x2000 and 0x8000 as enabled,
        // and those also without 0x1000 and 0x800 as ready.
        for (int i = 1; i <= currentLayout.length - 3; i++) {
            if ((currentLayout[i] & 0x4000) == 0) {
                visibleItemCount++;
                if ((currentLayout[i] & 0x2000) == 0 && (currentLayout[i] & 0x8000) == 0) {
                    enabledItemCount++;
                    if ((currentLayout[i] & 0x1000) == 0 && (currentLayout[i] & 0x800) == 0) {
                        ready++;
                    }
                }
            }
        }
        if (enabledItemCount > 0) {
            // 63488 is 0xF800, covering all five state bits, and 57344 is 0xE000. When ready items
            // exist, or the cursor sits on an item with any of those upper bits, the second search
            // replaces the first.
            menuSelection = stepMenuCursor(0, 63488, true);
        }
        if (ready > 0 || (currentLayout[menuSelection] & 0xe000) != 0) {
            menuSelection = stepMenuCursor(0, 57344, true);
        }
        dirtyFlags |= 8 | 0x3e0;
        dirtyMask |= 8;
        // Scroll and blink are reset here, so every opened menu starts at the top with
        // its blink phase at zero.
        barFlags = 0;
        hiddenMask = 0;
    }


	/*
	 * Handles menu input, command dispatch and menu drawing for a game canvas on a 176x220 screen.
	 * Each tick, checkSelect reads a key mask and moves menuSelection through currentLayout with
	 * stepMenuCursor. It then passes the chosen entry to runCommand, which branches on currentScreen and
	 * eventGroupCount and hands commands it did not handle to handleSystemKey for back, select, toggles and
	 * yes/no answers. Each layout entry packs a command id in its low 11 bits and flag bits above
	 * that. Slot 0 is never navigated, slots 1 to length-3 form the list, and the last two slots are
	 * the soft-key commands. Several paths act only when computeKey of a stringTable entry minus
	 * keyOffset equals a stored constant.
	 */
    /**
     * Each bit of inputMask enables one behaviour: 2 allows up/down movement, 8 lets movement
     * wrap, 1 enables the soft keys and 4 enables the select key. Movement is checked first and
     * sets handled, so a tick that moves the cursor never also fires a soft key or a selection.
     */
    private static void checkSelect(int inputMask) {
        boolean moved = false;
        boolean handled = false;
        // These counters rise on every call. hiddenMask restarts at 0 whenever the cursor
        // really moves.
        barFlags++;
        hiddenMask++;
        // a delayed selection fires once the countdown runs out
        if (inputDelay > 0) {
            // With inputDelay armed at 8, the next seven calls only decrement it and return; the
            // eighth reaches 0 and runs the entry under the cursor at that moment.
            if (--inputDelay == 0) {
                runCommand(currentLayout[menuSelection]);
            }
            return;
        }
        boolean wrap = (inputMask & 8) != 0;
        int previous = menuSelection;
        if ((inputMask & 2) != 0 && enabledItemCount > 0) {
            if (isKeyDown(1)) {
                // 24576 is 0x6000, so entries carrying either bit 0x4000 or bit 0x2000 are stepped
                // over. When stepMenuCursor returns the same slot, nothing counts as a move.
                menuSelection = stepMenuCursor(-1, 24576, wrap);
                if (previous != menuSelection) {
                    dirtyFlags |= 0x10;
                    hiddenMask = 0;
                    moved = true;
                    handled = true;
                }
            } else if (isKeyDown(2)) {
                menuSelection = stepMenuCursor(1, 24576, wrap);
                if (previous != menuSelection) {
                    dirtyFlags |= 0x10;
                    hiddenMask = 0;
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
        if ((inputMask & 4) != 0 && isKeyDown(5) && !handled && (currentLayout[menuSelection] & 0x9800) == 0 && enabledItemCount > 0) {
            if (delayedSelect) {
                inputDelay = 8;
            } else {
                runCommand(currentLayout[menuSelection]);
            }
        }
        // Screen 8 is excluded from the panel refresh, as it is in runCommand.
        if (menuIndex != 8 && moved) {
            playSound(0, -1, 5);
        }
    }

    /**
     * The sceneId switch is consulted only on screens 5, 6 and 9. Each case sets handled when it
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
        if (menuIndex == 5 || menuIndex == 9 || menuIndex == 6) {
            switch (sceneId) {
                case 0:
                    if (command == 20) {
                        enterScene(2);
                        handled = true;
                    } else if (command == 18) {
                        enterScene(7);
                        handled = true;
                    } else if (command == 14) {
                        if (levelIndex >= 12) {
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
                        resumePushedState = true;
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
                        pushState();
                        openBackdropMenu();
                        handled = true;
                    }
                    break;
                case 1:
                    if (command == 46) {
                        runCommand(3);
                        handled = true;
                    } else if (command >= 47 && command < 59) {
                        int level = command - 47;
                        if (level == highestUnlockedLevel && !newLevelAnnounced) {
                            newLevelAnnounced = true;
                        }
                        pushState();
                        lastStartedLevel = -1;
                        levelIndex = level;
                        showScreen();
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
                            chosenMiniGame = 0;
                            enterScene(5);
                            handled = true;
                        } else if (command == 239) {
                            // Command 239 maps to direction 2 and 240 to direction 1, so the order
                            // of commands does not follow the order of values.
                            chosenMiniGame = 2;
                            enterScene(5);
                            handled = true;
                        } else if (command == 240) {
                            chosenMiniGame = 1;
                            enterScene(5);
                            handled = true;
                        }
                    }
                    break;
                case 5:
                    if (command == 22) {
                        startMiniGame(chosenMiniGame, -1, 0);
                        handled = true;
                    } else if (command == 23) {
                        startMiniGame(chosenMiniGame, -1, 1);
                        handled = true;
                    } else if (command == 24) {
                        startMiniGame(chosenMiniGame, -1, 2);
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
                        if (lastStartedLevel == 11) {
                            popState();
                            popState();
                            enterScene(20);
                            playScreenMusic();
                        } else {
                            popState();
                            playScreenMusic();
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
                        playSound(0, levelMusicId(), 1);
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
                        returnToMenu();
                        handled = true;
                    } else if (command == 35 && (lastAction == 33 || lastAction == 34)) {
                        popState();
                        popState();
                        runCommand(24, -1, -1, -1);
                        handled = true;
                    } else if (command == 36 && lastAction == 34) {
                        popState();
                        popState();
                        returnToMenu();
                        handled = true;
                    }
                    break;
                case 10:
                    if (command == 3) {
                        if (buildPending) {
                            // first pick the target, then the source, then confirm the amount
                            if (tradeStep == 0) {
                                tradeTarget = tradeSlot;
                                tradeStep = 1;
                            } else if (tradeStep == 1) {
                                // The source must differ from the target and must hold at least
                                // one unit's price, compareRatio(tradeTarget, source).
                                if (tradeSlot != tradeTarget && resourceAmounts[tradeSlot] >= compareRatio(tradeTarget, tradeSlot)) {
                                    tradeSource = tradeSlot;
                                    tradeStep = 2;
                                    tradeAmount = 0;
                                }
                            } else if (tradeStep == 2) {
                                // Converts tradeAmount units. For example, with a ratio of 3 and
                                // tradeAmount 2, the target gains 2 and the source loses 6.
                                resourceAmounts[tradeTarget] += tradeAmount;
                                resourceAmounts[tradeSource] = (short) (resourceAmounts[tradeSource] - compareRatio(tradeTarget, tradeSource) * tradeAmount);
                                clearTradeChoice();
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
                    if (command == 42 && enabledItemCount > 0) {
                        BattleUnit unit = getObject(BattleUnit.selectedIndex);
                        // Slot 1 maps to unit type 0.
                        int unitType = menuSelection - 1;
                        unit.type = 5;
                        unit.attributes[1] = unitType;
                        short[] stats = BattleUnit.unitTypes[unitType];
                        unit.resetWorkers();
                        unit.attributes[0] = 3;
                        BattleUnit.flashTimer = 8;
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
                            // into cellLevels at the same index. getBuildResource supplies the index
                            // and getBuildAmount supplies the amount.
                            int resource = BattleUnit.getBuildResource(unit.attributes[1], i);
                            int cost = BattleUnit.getBuildAmount(unit.attributes[1], i);
                            resourceAmounts[resource] -= cost;
                            cellLevels[resource] += cost;
                        }
                        // After the unit is set up, its state is popped and the whole screen is
                        // marked dirty.
                        unit.handleCommand(18, stats[11], -1);
                        BattleUnit.dirty = true;
                        playSound(0, -1, 1);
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
                        getObject(BattleUnit.selectedIndex).handleCommand(21, -1, -1);
                        updateButtons();
                        menuSelection = 1;
                        handled = true;
                    } else if (command == 162) {
                        getObject(BattleUnit.selectedIndex).handleCommand(20, -1, -1);
                        updateButtons();
                        menuSelection = 1;
                        handled = true;
                    } else if (command == 160) {
                        menuSelection = 1;
                        // Opens confirmation 178. The answer comes back as command 35 with
                        // lastAction 178, handled just below, which sends command 19 to the
                        // selected object and goes back twice.
                        startGame(178, 0);
                        handled = true;
                    } else if (command == 35 && lastAction == 178) {
                        getObject(BattleUnit.selectedIndex).handleCommand(19, -1, -1);
                        handleSystemKey(2);
                        handleSystemKey(2);
                        handled = true;
                    } else if (command == 159) {
                        // Each use increments timeBarY and starts a level with a random
                        // direction and a fixed second argument of 13.
                        timeBarY++;
                        menuSelection = 1;
                        startMiniGame(randomRange(0, 3), 13, -1);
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
                        BattleUnit unit = getObject(BattleUnit.selectedIndex);
                        // unitTreeNodes holds six ints per slot, and the first of each group is the
                        // type on offer.
                        int newType = unitTreeNodes[focusSlot * 6];
                        for (int i = 0; i < 2; i++) {
                            int resource = BattleUnit.getBuildResource(newType, i);
                            int cost = BattleUnit.getBuildAmount(newType, i);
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
                    if (command == 163 && rateRatio(upgradeStates[menuSelection - 1] & 0xff) != 0) {
                        int recipe = menuSelection - 1;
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
                        startMiniGame(randomRange(0, 3), recipe, -1);
                        handled = true;
                    } else if (command == 160) {
                        menuSelection = 1;
                        startGame(178, 0);
                        handled = true;
                    } else if (command == 35 && lastAction == 178) {
                        getObject(BattleUnit.selectedIndex).handleCommand(19, -1, -1);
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
                        helpPage = command - 242;
                        enterScene(19);
                        handled = true;
                    }
                    break;
                case 19:
                    if (command == 6) {
                        // Advancing stops at the last help page, 5, but the command still counts as
                        // handled.
                        if (helpPage + 1 < 6) {
                            openHelpPage(++helpPage);
                        }
                        handled = true;
                    } else if (command == 2) {
                        handleSystemKey(2);
                        // Puts the cursor back on the page's entry, slot helpPage + 1.
                        menuSelection = helpPage + 1;
                        handled = true;
                    }
                    break;
                case 20:
                    if (command == 4) {
                        popState();
                        if (Backdrop.tutorialActive) {
                            openBackdropMenu();
                        } else {
                            playScreenMusic();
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
        if (handled && menuIndex != 8) {
            playSound(0, -1, 5);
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
            // Both checks read sceneId before popState runs, so they describe the screen being
            // left.
            if (sceneId == 7) {
                saveState();
            }
            if (menuIndex == 5 && sceneId == 1) {
                reopenMenu = true;
            }
            resetKeys();
            popState();
            dirtyFlags = -1;
            dirtyMask = -1;
            if (reopenMenu) {
                playScreenMusic();
            }
        } else if (key == 3) {
            if (enabledItemCount > 0) {
                if (delayedSelect) {
                    inputDelay = 8;
                } else {
                    runCommand(currentLayout[menuSelection]);
                }
            }
        } else if (key == 21) {
            // The second argument is 1 everywhere except screen 9.
            startGame(30, menuIndex != 9 ? 1 : 0);
        } else if (key == 19) {
            enterScene(18);
        } else if (key == 25) {
            musicOn = !musicOn;
            if (musicOn) {
                if (menuIndex == 5) {
                    playScreenMusic();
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
                endMiniGame();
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
        // For example, with music off, index 25 returns textTable[26].
        if (index == 25) {
            int slot = musicOn ? index : index + 1;
            return textTable[slot];
        }
        if (index == 27) {
            int slot = canSelect ? index : index + 1;
            return textTable[slot];
        }
        return textTable[index];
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
    private static int stepMenuCursor(int steps, int skipMask, boolean wrap) {
        int position = menuSelection;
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
                        return menuSelection;
                    }
                    position = last;
                } else if (position > last) {
                    if (!wrap) {
                        return menuSelection;
                    }
                    position = 1;
                }
                // Coming back to the starting slot ends the search, which prevents an endless loop
                // when every other slot is skipped.
                if (position == menuSelection) {
                    return position;
                }
            } while ((currentLayout[position] & skipMask) != 0);
        }
        return position;
    }

    private static void drawMenuRows(int centerY) {
        // Rows are 15 pixels high on screen 5 and 16 elsewhere.
        byte rowHeight = (byte) (menuIndex != 5 ? 16 : 15);
        // Row 1 lands half the list's height above centerY. For example, with 5 rows of 16 and
        // centerY 110, top is 62, rows sit at 78 to 142, and the middle row falls at 110.
        int top = centerY - ((visibleItemCount - 1) * rowHeight >> 1) - rowHeight;
        int last = currentLayout.length - 3;
        int row = 1;
        for (int slot = 1; slot <= last; slot++) {
            short entry = currentLayout[slot];
            // Hidden entries are neither drawn nor counted, so the row numbers stay consecutive.
            if ((entry & 0x4000) == 0) {
                // Entries with command 17 use style 1 unless bit 0x8000 is set. Their right edge
                // is recorded for the blinking hint in drawSelectedRow.
                boolean highlight = (entry & 0x8000) == 0 && (entry & 0x7ff) == 17;
                sprites[3].setPalette(highlight ? 1 : 0);
                drawBuffer(3, getSpriteData(entry & 0x7ff), 88, top + row * rowHeight, 3, -1, -1);
                if ((entry & 0x7ff) == 17) {
                    tutorialHintX = 88 + (Sprite.textWidth >> 1) + 3;
                    tutorialHintY = top + row * rowHeight;
                }
                row++;
            }
        }
    }

    private static void drawSelectedRow(int centerY) {
        if (enabledItemCount <= 0) {
            return;
        }
        int rowHeight = menuIndex != 5 ? 16 : 15;
        // The same layout maths as drawMenuRows, so the cursor lines up with its row.
        int top = centerY - ((visibleItemCount - 1) * rowHeight >> 1) - rowHeight;
        short entry = currentLayout[menuSelection];
        // hidden entries take no row on screen
        int visibleRow = menuSelection;
        for (int slot = 1; slot < menuSelection; slot++) {
            if ((currentLayout[slot] & 0x4000) != 0) {
                visibleRow--;
            }
        }
        int y = top + visibleRow * rowHeight;
        // The arrows alternate between frames 20 and 21 every 8 ticks of animFrame, or every
        // tick while a delayed selection is pending.
        int blinkShift = inputDelay <= 0 ? 3 : 0;
        loadLayerBytes(3, getSpriteData(entry & 0x7ff), 3, 176);
        if (menuIndex == 9) {
            sprites[62].drawFrame(18, 88, y + (Sprite.textHeight >> 1), 0);
        }
        int arrowFrame = 20 + (animFrame >> blinkShift & 1);
        sprites[62].drawFrame(arrowFrame, 88 + (Sprite.textWidth >> 1) + 2, y, 0);
        // The left arrow mirrors the right one around x 88, and its final argument of 1 selects
        // the mirrored drawing.
        sprites[62].drawFrame(arrowFrame, 88 - (Sprite.textWidth >> 1) - 2, y, 1);
        if (Backdrop.tutorialActive && aimState == 0 && sceneId == 0) {
            // Restores the 30x20 area around the recorded command 17 entry from the offscreen
            // buffer, then resets the clip to the full screen before the hint sprite blinks.
            graphics.setClip(tutorialHintX, tutorialHintY - 10, 30, 20);
            drawOffscreen(0, 0);
            graphics.setClip(0, 0, 176, 220);
            if ((animFrame >> 3 & 1) != 0) {
                sprites[67].drawFrame(0, tutorialHintX, tutorialHintY, 0);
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


	/*
	 * Runs the per-tick logic and the drawing for a battle map, with all state held in static fields.
	 * updateFrame advances every unit, moves the player cursor from held keys, selects the nearest
	 * eligible object and snaps the cursor onto it, then ages the floating-number queue, the effect
	 * slots and the wave timer. renderFrame builds depth keys for animSet, has sortByDepth permute
	 * indexMap, and then draws terrain, units, projectiles, floating numbers, the cursor and selection
	 * panels. World coordinates are fixed point: a shift right by 8 gives pixels, and the camera
	 * offset plus 20 pixels turns them into screen positions. The counter methods set dirtyFlags bits
	 * so that the HUD can be repainted.
	 */
	private static byte[] miscData;
// groups of 3: key, x, y
	private static byte[][] dataBlocks;
	private static byte[] angleData;
	private static byte[] sineData;
	private static int layerPhase;
	/**
	 * Sets the layer before the capacity check, so a rejected unit (return -1) still has its layer
	 * changed. The backward scan stops after the last entry whose layer is not greater, so equal
	 * layers keep insertion order. For example, with layers [1,3,3,6] and targetLayer 3, insertAt becomes 3 and
	 * the unit goes in just before the 6. indexMap is reset to identity because the positions have
	 * shifted.
	 */
	private static int addUnit(BattleUnit unit, int targetLayer) {
		unit.layer = targetLayer;
		if (effectCount == 100) return -1;
		int id = addEntity(unit);

		int insertAt;
		for (insertAt = effectCount; insertAt > 0 && animSet[insertAt - 1].layer > targetLayer; insertAt--) {
		}
		for (int i = effectCount; i > insertAt; i--) {
			animSet[i] = animSet[i - 1];
		}
		animSet[insertAt] = unit;
		effectCount++;
		for (int i = 0; i < effectCount; i++) {
			indexMap[i] = i;
		}
		return id;
	}

	private static void updateFrame() {
		BattleUnit obj;
		for (int i = 0; i < effectCount; i++) {
			// The player is skipped here because its animation is advanced by the cursor code
			// below.
			if ((obj = animSet[i]) != player && obj != null) {
				obj.update();
			}
		}

		for (int i = 0; i < gridUnitCount; i++) {
			gridUnits[i].update();
		}

		BattleUnit cursorUnit = player;
		// A finished round clears flag 0x800000 once, which hands control back to the cursor.
		if (BattleUnit.ended) {
			cursorUnit.flags &= ~0x800000;
			BattleUnit.ended = false;
		}
		if ((cursorUnit.flags & 0x800000) == 0 && (cursorUnit.flags & 0x80000) == 0) {
			boolean cursorMoved = false;
			// The previous selection is kept so that a panel is shown only when the selection
			// changes.
			int previousSelection = BattleUnit.selectedIndex;
			int direction = -1;
			// The first held key in this order wins, so the four straight keys take precedence
			// over the four diagonals.
			if (isKeyHeld(1)) {
				direction = 2;
			} else if (isKeyHeld(2)) {
				direction = 6;
			} else if (isKeyHeld(3)) {
				direction = 4;
			} else if (isKeyHeld(4)) {
				direction = 0;
			} else if (isKeyHeld(7)) {
				direction = 3;
			} else if (isKeyHeld(9)) {
				direction = 1;
			} else if (isKeyHeld(13)) {
				direction = 5;
			} else if (isKeyHeld(15)) {
				direction = 7;
			}
			if (direction != -1) {
				int dirIndex = direction;
				cursorUnit = player;
				int x = cursorUnit.x, y = cursorUnit.y;
				boolean moved = false;
				// With a selection, the cursor keeps stepping until it leaves that object's range
				// box, so a single press always jumps clear of it. Type 20 uses a 4096 square;
				// other types use 12288 by 6144.
				if (BattleUnit.selectedIndex != -1) {
					BattleUnit selected = getObject(BattleUnit.selectedIndex);
					int rangeX, rangeY;
					if (selected.type == 20) {
						rangeX = rangeY = 4096;
					} else {
						rangeX = 12288;
						rangeY = 6144;
					}
					while (withinRange(x, y, selected.x, selected.y, rangeX, rangeY)) {
						x += (BattleUnit.dirX[dirIndex] << 13);
						y += (BattleUnit.dirY[dirIndex] << 13);
					}
				} else {
					x += (BattleUnit.dirX[dirIndex] << 13);
					y += (BattleUnit.dirY[dirIndex] << 13);
				}
				// Clamps x to [4096, (mapWidth<<13)-4096] and y to [10240, (mapHeight<<12)-2048].
				// For mapWidth 10, x tops out at 81920-4096=77824. The maximum is applied last, so
				// it wins on a map too small for both limits.
				if (x < 0 + 4096) {
					x = 0 + 4096;
				}
				if (x >= (mapWidth << 13) - 4096) {
					x = (mapWidth << 13) - 4096;
				}
				if (y < 10240) {
					y = 10240;
				}
				if (y >= (mapHeight << 12) - 2048) {
					y = (mapHeight << 12) - 2048;
				}
				if (cursorUnit.x != x) {
					moved = true;
					cursorUnit.x = x;
				}
				if (cursorUnit.y != y) {
					moved = true;
					cursorUnit.y = y;
				}
				// Pushing against a clamped edge leaves cursorMoved false, so no reselection happens.
				cursorMoved = moved;
			}
			// Picks the closest in-range object not flagged 0x800000, starting from a best
			// distance of 1e9. The previous selection is reconsidered only when dirty forces it
			// and it is not type 20. Squared distances are summed as long so that large
			// coordinates cannot overflow int.
			if (cursorMoved || BattleUnit.dirty) {
				int currentSel = BattleUnit.selectedIndex;
				boolean recheck = BattleUnit.dirty;
				int best = -1;
				int bestDistance = 1000000000;
				for (int slot = 0; slot < activeCount; slot++) {
					BattleUnit j;
					if (((j = getObject(slot)).flags & 0x800000) != 0) {
						continue;
					}
					int isType20 = j.type == 20 ? 1 : 0;
					if (isType20 == 0 && recheck || slot != currentSel) {
						int m, n;
						if (isType20 == 0) {
							m = 12288;
							n = 6144;
						} else {
							m = 4096;
							n = 4096;
						}
						// If checkSeedA does not equal computeKey(stringTable[0]) - keyOffset, no
						// object counts as in range and the selection becomes -1.
						boolean k = checkSeedA != computeKey(stringTable[0]) - keyOffset ? false
								: withinRange(player.x, player.y, j.x, j.y, (int) (m), (int) (n));
						int distance;
						if (k && (distance = sqrt((long) (player.x - j.x) * (player.x - j.x)
								+ (long) (player.y - j.y) * (player.y - j.y))) < bestDistance) {
							bestDistance = distance;
							best = slot;
						}
					}
				}
				if (best != -1) {
					resetKeys();
				}
				BattleUnit.selectedIndex = best;
			}
			// Chooses the cursor animation from getCursorKind. With no selection and the default
			// kind, the cursor is snapped to the grid before sequence 0 is set.
			if (cursorMoved || BattleUnit.dirty) {
				if (BattleUnit.getCursorKind() == 11) {
					cursorUnit.setSequence(2);
				} else if (BattleUnit.getCursorKind() == 15 || BattleUnit.getCursorKind() == 10) {
					cursorUnit.setSequence(3);
				} else if (BattleUnit.getCursorKind() == 12) {
					BattleUnit sel = getObject(BattleUnit.selectedIndex);
					if (sel.attributes[0] == 4 || sel.attributes[0] == 5) {
						cursorUnit.setSequence(3);
					} else {
						cursorUnit.setSequence(2);
					}
				} else if (BattleUnit.getCursorKind() == -2) {
					cursorUnit.setSequence(6);
				} else {
					if (BattleUnit.selectedIndex < 0) {
						cursorUnit.snapToGrid();
					}
					cursorUnit.setSequence(0);
				}

				BattleUnit.dirty = false;
			}
			// While something is selected the cursor sits on it. blink moves by blinkStep each time
			// flashTimer is 0 and reverses at the ends; for example, 6 with blinkStep 1 becomes 7 and
			// flips blinkStep to -1. flashTimer counts down but never drops below 0.
			if (BattleUnit.selectedIndex >= 0) {
				obj = getObject(BattleUnit.selectedIndex);
				cursorUnit.x = obj.x;
				cursorUnit.y = obj.y;
				if (BattleUnit.flashTimer == 0) {
					BattleUnit.blink += BattleUnit.blinkStep;
					if (BattleUnit.blink >= 7 || BattleUnit.blink <= 0) {
						BattleUnit.blinkStep = -BattleUnit.blinkStep;
					}
				}
				if (BattleUnit.flashTimer > 0) {
					BattleUnit.flashTimer = BattleUnit.flashTimer - 1 >= 0 ? BattleUnit.flashTimer - 1 : 0;
				}
				if (previousSelection != BattleUnit.selectedIndex) {
					// Finds attributes[1] among the key bytes of objectSounds. When keyCheckD
					// does not match, the first group is used; when no key matches, no panel is
					// shown. Kinds 3, 6 and 7 always use (-1, 1).
					if (obj.type == 5) {
						int p;
						int g = obj.attributes[1];
						int h;
						if (keyCheckD == computeKey(stringTable[18]) - keyOffset) {
							h = -1;
							for (int i = 0; i < objectSounds.length; i += 3) {
								if (objectSounds[i] == g) {
									h = i;
									break;
								}
							}
						} else {
							h = 0;
						}
						if ((p = h) != -1) {
							byte soundId = objectSounds[p + 1];
							byte loops = objectSounds[p + 2];
							p = obj.attributes[0];
							switch (p) {
							case 3:
							case 6:
							case 7:
								soundId = -1;
								loops = 1;
								break;
							}
							playSound(0, soundId, loops);
						}
					}
				}
			}
			cursorUnit.advanceFrame();
		}
		for (int i = 0; i < battleUnitCount; i++) {
			battleUnits[i].update();
		}

		int[] events = popupEntries;
		// The queue is walked backwards so that the arraycopy only shifts entries already handled
		// this pass. For example, with 3 entries, if entry 0 expires, 10 ints move down from
		// offset 5 and popupCount becomes 2.
		for (int i = popupCount - 1; i >= 0; i--) {
			int base = i * 5;
			events[base + 2]--;
			if (events[base + 2] < 0) {
				if (popupCount - 1 > i) {
					System.arraycopy(events, base + 5, events, base, (popupCount - 1 - i) * 5);
				}
				popupCount--;
			}
		}
		statValues[0] += timeStep;
		if (pendingTicks > 0) {
			pendingTicks--;
		}
		// Ten effect slots; type 32 marks a slot in use. A finished effect is reset to type 0 with
		// sequence -1, which frees the slot.
		for (int i = 0; i < 10; i++) {
			int slot;
			if ((slot = i) < 0) {
				continue;
			}
			if (slot >= 10) {
				continue;
			}
			BattleUnit effect;
			if ((effect = BattleUnit.effects[slot]).type == 32) {
				if (effect.isAnimationDone()) {
					effect.type = 0;
					effect.setSequence(-1);
				} else {
					effect.advanceFrame();
				}
			}
		}
		// For example, 6144 + 768 = 6912, which wraps to 359.
		waveTimer += 768;
		while (waveTimer >= 6553) {
			waveTimer -= 6553;
		}
		BattleUnit.marker.advanceFrame();
	}

	// Draws the frame (everything that must be drawn goes here)
	private static void renderFrame() {
		// Only indexMap is sorted; animSet itself stays in layer order.
		for (int i = 0; i < effectCount; i++) {
			indexMap[i] = i;
		}
		for (int i = 0; i < effectCount; i++) {
			BattleUnit unit;
			// The key packs layer from bit 28, pixel y from bit 14 and pixel x in the low bits,
			// giving layer, then y, then x ordering. For example, layer 1, y 2560, x 1280 gives
			// (1<<28)+(10<<14)+5.
			ids[i] = ((unit = animSet[i]).layer << 28) + (unit.y >> 8 << 14) + (unit.x >> 8);
		}
		sortByDepth(0, effectCount - 1);
		int cx = 0 + camera.x >> 8;
		int cy = (0 + camera.y >> 8) + 20;

		BattleUnit drawUnit;

		for (int slot = 0; slot < activeObjectCount; slot++) {
			int objectIndex = activeObjects[slot];
			BattleUnit object = objects[objectIndex];
			if ((object.flags & 0x800000) == 0) {
				if (BattleUnit.selectedIndex < 0 || getObject(BattleUnit.selectedIndex) != object) {
					int spriteNo = object.attributes[4];
					int itemX = pieceX[spriteNo];
					int itemY = pieceY[spriteNo];
					drawCursorText(cx + itemX, cy + itemY);
					drawCursorText(cx + itemX, cy + itemY);
				}
			}
		}

		// Level objects on layers 0 to 2 are drawn first so that they sit underneath everything
		// else.
		for (int i = 0; i < gridUnitCount; i++) {
			if (gridUnits[i].layer <= 2) {
				gridUnits[i].render();
			}
		}

		short[] pieces = boardPieces[0];
		int pieceCount = layerCounts[0];
		int pieceIdx = 0;

		for (int i = 0; i < effectCount; i++) {
			int orderIdx = indexMap[i];
			BattleUnit unit = animSet[orderIdx];

			// Before each layer-6 unit, terrain pieces whose row (pieceY<<8) is at or above the
			// unit's y are drawn behind it. This needs list 0 ordered by pieceY, because the
			// loop stops at the first piece that is lower.
			while (pieceIdx < pieceCount
					&& pieceY[pieces[pieceIdx]] << 8 <= unit.y
					&& unit.layer == 6) {
				drawSprite(pieces[pieceIdx], 0 + camera.x >> 8, (0 + camera.y >> 8) + 20);
				pieceIdx++;
			}

			boolean visible = (unit.visibility & 1) != 0;

			// Only units with visibility bit 0 set are drawn; unless showAllUnits is set, they must
			// also be of type 11, 4, 15 or 20.
			if (visible && (showAllUnits
					|| unit.type == 11
					|| unit.type == 4
					|| unit.type == 15
					|| unit.type == 20)) {
				unit.render();
			}
		}

		while (pieceIdx < pieceCount) {
			drawSprite(pieces[pieceIdx], 0 + camera.x >> 8, (0 + camera.y >> 8) + 20);
			pieceIdx++;
		}
		int count = layerCounts[1];
		for (int i = 0; i < count; i++) {
			drawSprite(boardPieces[1][i], 0 + camera.x >> 8, (0 + camera.y >> 8) + 20);
		}

		for (int i = 0; i < battleUnitCount; i++) {
			battleUnits[i].render();
		}
		{
			int g = pendingTicks;
			int i = 0;
			int h = scaledValue(2,
					(i = 24576),
					1)
					+ 64;
			i = scaledValue(2, 16384, 1) + 32;
			// While pendingTicks g is positive, both radii are scaled by (4-g)²/16 and then
			// shifted to pixels, so the circle grows as g falls. For example, g=3 gives 1/16 and
			// g=1 gives 9/16. The arc is centred by subtracting half of its width and height.
			if (checkSumB == computeKey(stringTable[13]) - keyOffset) {
				if (g > 0) {
					int o = h * (4 - g) * (4 - g) / 16 >> 8;
					int p = i * (4 - g) * (4 - g) / 16 >> 8;
					h = o >> 1;
					i = p >> 1;
					graphics.setColor(16711680);
					graphics.drawArc((aimX + camera.x >> 8) - h, (aimY + camera.y >> 8) + 20 - i, o, p, 0, 360);
				}
			}
		}
		for (int i = 0; i < levelObjectCount; i++) {
			BattleUnit bullet;
			// Each live type-5 projectile is drawn as a segment from (attr33, attr34) to that
			// point plus (attr37, attr38).
			if ((bullet = levelObjects[i]).type == 5 && BattleUnit.canMoveType(bullet.attributes[1], true)
					&& !bullet.isStopped()) {
				int tailX = bullet.attributes[33];
				int tailY = bullet.attributes[34];
				int headX = tailX + bullet.attributes[37];
				int headY = tailY + bullet.attributes[38];
				int liftStat;
				// When level stat 10 is non-zero, each endpoint's y is lifted by a sine. Its angle
				// runs from 0 towards -180 as the endpoint's distance from (attr35, attr36) grows
				// relative to the unit's own distance unitDistance. The amplitude is unitDistance>>5 times the stat.
				if ((liftStat = BattleUnit.getUpgradeValue(bullet.attributes[1], 10)) != 0) {
					int unitDistance;
					int amplitude = (unitDistance = sqrt((long) (bullet.x - bullet.attributes[35]) * (bullet.x - bullet.attributes[35])
							+ (long) (bullet.y - bullet.attributes[36]) * (bullet.y - bullet.attributes[36]))) >> 5;
					amplitude *= liftStat;
					int tailAngle = sqrt(
							(long) (tailX - bullet.attributes[35])
									* (tailX - bullet.attributes[35])
									+ (long) (tailY - bullet.attributes[36])
											* (tailY - bullet.attributes[36]))
							* -180 / Math.max(unitDistance, 1);
					tailY += (sinLookup(degreesToFixed(tailAngle)) * amplitude) >> 8;
					int headAngle = sqrt(
							(long) (headX - bullet.attributes[35])
									* (headX - bullet.attributes[35])
									+ (long) (headY - bullet.attributes[36])
											* (headY - bullet.attributes[36]))
							* -180 / Math.max(unitDistance, 1);
					headY += (sinLookup(degreesToFixed(headAngle)) * amplitude) >> 8;
				}
				// (midWorldX, midWorldY) lies seven eighths of the way from tail to tip; for example, tailX=0 and
				// headX=800 give midWorldX=700.
				int midWorldX = headX - ((headX - tailX) >> 3);
				int midWorldY = headY - ((headY - tailY) >> 3);
				int tipX = headX + BattleUnit.camera.x >> 8;
				int tipY = (headY + BattleUnit.camera.y >> 8) + 20;
				int midX = midWorldX + BattleUnit.camera.x >> 8;
				int midY = (midWorldY + BattleUnit.camera.y >> 8) + 20;
				// Stat 6 draws only a direction-facing sprite at the tip. Otherwise a line is
				// drawn in one colour up to (midWorldX, midWorldY) and white for the last eighth, with an arrow
				// frame added when stat 7 is set.
				if (BattleUnit.getUpgradeValue(bullet.attributes[1], 6) != 0) {
					int direction = BattleUnit.getDirection(midX, midY, tipX, tipY);
					BattleUnit.spriteSheets[48].drawFrameAt(BattleUnit.getFacingSequence(7, direction), getResult(), tipX, tipY);
				} else {
					BattleUnit.graphics.setColor(14919193);
					drawLine(tailX + BattleUnit.camera.x >> 8, (tailY + BattleUnit.camera.y >> 8) + 20, midX, midY);
					BattleUnit.graphics.setColor(16777215);
					drawLine(midX, midY, tipX, tipY);
					if (BattleUnit.getUpgradeValue(bullet.attributes[1], 7) != 0) {
						int direction = BattleUnit.getDirection(midX, midY, tipX, tipY);
						BattleUnit.spriteSheets[48].drawFrameAt(BattleUnit.getFacingSequence(0, direction), getResult(), tipX, tipY);
					}
				}
			}
		}
		for (int slot = 0; slot < 10; slot++) {
			if ((drawUnit = BattleUnit.effects[slot]).type == 32) {
				drawUnit.draw();
			}
		}
		// Maps the player into rotated grid cells: column (x+4098048-2(y-2049024))/8192 and row
		// (x+4098048+2(y-2049024))/8192. For example, x=0 and y=2049024 give cell (500, 500). An
		// 11-pixel magenta cross is also drawn.
		if (paused) {
			int px = player.x;
			int py = player.y;
			markArea(
					((px - -4098048) - (py - 2049024 << 1)) / 8192,
					((px - -4098048) + (py - 2049024 << 1)) / 8192,
					2);
			graphics.setColor(16711935);
			drawLine((px + camera.x >> 8) - 5, (py + camera.y >> 8) + 20, (px + camera.x >> 8) + 5, (py + camera.y >> 8) + 20);
			drawLine(px + camera.x >> 8, (py + camera.y >> 8) + 20 - 5, px + camera.x >> 8, (py + camera.y >> 8) + 20 + 5);
			if (px != lastPlayerX || py != lastPlayerY) {
				lastPlayerX = px;
				lastPlayerY = py;
			}
		}
		if (showAllUnits) {
			int[] events = popupEntries;
			int base = 0;
			for (int entry = 0; entry < popupCount; entry++) {
				// The text rises 2.5 pixels for each tick its timer is below 20; for example, a
				// timer of 12 gives a rise of 20 pixels.
				int rise = (20 - events[base + 2]) * 640 >> 8;
				int ex = events[base];
				int ey = events[base + 1];
				int icon = events[base + 3];
				int amount = events[base + 4];
				int sx = ex + camera.x >> 8;
				int sy = (ey + camera.y >> 8) + 20 - rise - 30;
				resetBuffer(null);
				// Positive amounts get an explicit '+'. The icon is then drawn half its frame
				// width to the right.
				if (amount > 0) {
					appendChar('+');
				}
				appendInt(amount);
				appendChar(' ');
				sprites[3].setPalette(0);
				drawBuffer(3, textBytes, sx, sy, 10, -1, -1);
				drawIcon(icon, sx + (sprites[68].getFrameWidth(24 + icon) >> 1), sy, false);
				base += 5;
			}
		}
		// The cursor is drawn 10 pixels up (offsetY 2560). selType5 marks a type-5 selection and selType18 marks
		// a type-18 selection.
		if (((drawUnit = player).flags & 0x800000) == 0) {
			boolean selType5 = false, selType18 = false;
			int screenX = drawUnit.x + BattleUnit.camera.x >> 8;
			int screenY = (drawUnit.y + BattleUnit.camera.y >> 8) + 20;
			BattleUnit sel = null;
			if (BattleUnit.selectedIndex >= 0) {
				sel = getObject(BattleUnit.selectedIndex);
			}
			if (BattleUnit.selectedIndex >= 0) {
				if (sel.type == 5) {
					selType5 = true;
				} else {
					if (sel.type == 18) {
						selType18 = true;
					}
				}
			}
			drawUnit.offsetY = 2560;
			drawUnit.draw();
			// Uses the same grid cell formula as the paused overlay. Frame 5 is drawn on an
			// unblocked cell; on a blocked cell, frames 6 onward are drawn, one per bomb, when
			// bombs remain.
			if ((!selType18) && drawUnit.sequence == 0) {
				if (!isEdgeOpen((drawUnit.x - -4098048 - (drawUnit.y - 2049024 << 1)) / 8192,
						(drawUnit.x - -4098048 + (drawUnit.y - 2049024 << 1)) / 8192)) {
					BattleUnit.spriteSheets[69].drawFrame(5, screenX, screenY - 10, 0);
				} else if (bombCount > 0) {
					BattleUnit.spriteSheets[69].drawFrame(6 + bombCount - 1, screenX, screenY - 10, 0);
				}
			}
			if (selType5) {
				int panelX = screenX;
				int panelY = screenY - 43;
				BattleUnit target;
				if (BattleUnit.selectedIndex != -1
						&& (target = getObject(BattleUnit.selectedIndex)).type == 5) {
					int unitType = target.attributes[1];
					short[] typeRow = BattleUnit.unitTypes[unitType];
					int nodeKind = target.attributes[0];
					if (nodeKind == 3) {
						// The bar is 50 pixels wide and filled by (max - attr24)*50/max; for
						// example, a max of 200 and attr24 of 50 give 37.
						BattleUnit.drawHealthBar(panelX - 25, panelY - 2, 50, 4, 0, 65280,
								(typeRow[0] - target.attributes[24]) * 50 / typeRow[0]);
						int shortCount = 0;
						for (int resource = 0; resource < 2; resource++) {
							if (BattleUnit.getBuildAmount(unitType, resource) - target.attributes[2 + resource] > 0) {
								shortCount++;
							}
						}
						int iconCount = shortCount;
						if (shortCount > 0) {
							// Up to two resources still short of their target are listed, each 25
							// pixels wide with 6-pixel gaps, centred on the cursor. For example, 2
							// icons span 56 pixels. Each shows "current/target" above it.
							int iconX = panelX - (((iconCount * 25) + ((iconCount - 1) * 6)) >> 1) + 12;
							int iconY = panelY - 12;
							for (int resource = 0; resource < 2; resource++) {
								if (BattleUnit.getBuildAmount(unitType, resource) - target.attributes[2 + resource] > 0) {
									drawIcon(BattleUnit.getBuildResource(unitType, resource), iconX, iconY, false);
									resetBuffer(null);
									appendInt(target.attributes[2 + resource]);
									appendChar('/');
									appendInt(BattleUnit.getBuildAmount(unitType, resource));
									sprites[4].setPalette(1);
									drawBuffer(4, textBytes, iconX, iconY - 12, 3, -1, -1);
									iconX += 25 + 6;
								}
							}
						}
					} else {
						BattleUnit linkedEnemy;
						// For kind 4, when the linked enemy (attr26) is also kind 4, its icon is
						// shown with a cyan bar filled by (barMax - attr41)*50/barMax, where barMax is
						// computeSpeed times attr44.
						if (nodeKind == 4 && target.attributes[26] != -1
								&& (linkedEnemy = enemies[target.attributes[26]]).attributes[0] == 4) {
							int frame, frameWidth, frameHeight;
							frame = 24 + linkedEnemy.attributes[42];
							frameWidth = BattleUnit.spriteSheets[68].getFrameWidth(frame);
							frameHeight = BattleUnit.spriteSheets[68].getFrameHeight(frame);
							BattleUnit.spriteSheets[68].drawFrame(frame, panelX - 25 + (frameWidth >> 1), panelY - 2 - (frameHeight >> 1) - 1, 0);
							int barMax = BattleUnit.computeSpeed(target.attributes[1]) * linkedEnemy.attributes[44];
							BattleUnit.drawHealthBar(panelX - 25, panelY - 2, 50, 4, 0, 65535, (barMax - linkedEnemy.attributes[41])
									* 50 / barMax);
						}
					}
				}
			}
			if (selType18) {
				drawIcon(sel.attributes[1], screenX, screenY - 28, true);
				drawTitle(sel.attributes[3], screenX, screenY - 28);
			}
		}
	}

	/**
	 * Sorts indexMap in place by ids in the range [l, r] using a middle pivot; the sort is not
	 * stable. When keyCheckB2 does not match, it returns at once and indexMap stays in layer order.
	 */
	private static void sortByDepth(int l, int r) {
		if (keyCheckB2 != computeKey(stringTable[11]) - keyOffset) {
			return;
		}
		int i = l, j = r;
		int key = ids[indexMap[(l + r) / 2]];
		do {
			while (i < r && ids[indexMap[i]] < key) {
				i++;
			}
			while (j > l && key < ids[indexMap[j]]) {
				j--;
			}
			if (i <= j) {
				int tmp = indexMap[i];
				indexMap[i] = indexMap[j];
				indexMap[j] = tmp;
				i++;
				j--;
			}
		} while (i <= j);
		if (l < j) {
			sortByDepth(l, j);
		}
		if (i < r) {
			sortByDepth(i, r);
		}
	}

	public static void incrementPending() {
		battleTimer++;
		dirtyFlags |= 256;
	}

	public static void decrementPending() {
		// Unlike incrementPending, the change is skipped when keyCheckD does not match.
		if (keyCheckD != computeKey(stringTable[18]) - keyOffset) {
			return;
		}
		battleTimer--;
		dirtyFlags |= 256;
	}

	public static void incrementKills() {
		battleRound++;
		dirtyFlags |= 128;
	}

	private static void drawSlot(int frame, int x, int y, int h, boolean marked, int skillSlot) {
		
		// The 29x29 background at y 189 is repainted unless all four bits of 960 are set.
		if ((dirtyFlags & 960) != 960) {
			fillBackground(x - 14, 189, 29, 29);
		}
		
		if (marked) {
			sprites[62].drawFrame(49, x + 14 + (h >> 1), 189 + 14, 0);
		}
		
		// cooldownBytes 0 shows frame 24; a running timer shows a progress frame; otherwise the
		// slot is ready and its item frame is drawn over two base frames.
		if (cooldownBytes[skillSlot] == 0) {
			sprites[62].drawFrame(24, x, 189 + 14, 0);
		} else if (cooldownTimers[skillSlot] > 0) {
			// timer still running: draw the frame matching its progress
			int remaining = 8 - cooldownTimers[skillSlot];
			Sprite clock = sprites[62];
			int clockFrames = clock.getFrameCount(3);
			// For example, 12 frames with the timer at 2 gives 12*6/8 = frame 9.
			int clockFrame = clockFrames * remaining / 8;
			if (clockFrame > clockFrames - 1) {
				clockFrame = clockFrames - 1;
			}
			clock.drawAnimFrame(3, clockFrame, x, 189 + 14, 0);
		} else {
			sprites[62].drawFrame(26, x, 189 + 14, 0);
			sprites[62].drawFrame(25, x, 189 + 14, 0);
			sprites[68].drawFrame(frame, x, 189 + 14, 0);
		}
	}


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
    /**
     * Draws "value" or "value/limit" at the given x, y 215, only when the given slot has its cooldownBytes entry
     * set and a cooldownTimers entry that is not positive; a negative limit leaves out the slash and limit, so
     * (3, 5, x, 1) draws "3/5" and (3, -1, x, 1) draws "3".
     */
    private static void drawSkillTime(int value, int limit, int x, int slot) {
        if (cooldownBytes[slot] == 0) {
            return;
        }
        if (cooldownTimers[slot] > 0) {
            return;
        }
        resetBuffer(null);
        appendInt(value);
        if (limit >= 0) {
            appendChar('/');
            appendInt(limit);
        }
        sprites[4].setPalette(1);
        drawBuffer(4, textBytes, x, 215, 33, -1, -1);
    }

    private static void drawBuffFade() {
        // The clip must be reset here because the message strip further down narrows it to the top
        // band.
        graphics.setClip(0, 0, 176, 220);
        // Bit 32 redraws the menu bar: a background fill plus a two-line border at its top and
        // bottom.
        if ((dirtyFlags & 32) != 0) {
            // Menu bar
            fillBackground(0, 2, 176, 16);
            graphics.setColor(16711400);
            drawLine(0, 0, 176, 0);
            drawLine(0, 19, 176, 19);
            graphics.setColor(4264195);
            drawLine(0, 1, 176, 1);
            drawLine(0, 18, 176, 18);
        }
        // Bits 64, 128, 256 and 512 (together 960) each stand for one skill slot; this block runs
        // only when the key check matches.
        if ((dirtyFlags & 960) != 0 && timeCheckB == computeKey(stringTable[8]) - keyOffset) {
            // Skill bar
            if ((dirtyFlags & 960) == 960) {
                fillBackground(0, 189, 176, 29);
                graphics.setColor(16711400);
                drawLine(0, 187, 176, 187);
                drawLine(0, 219, 176, 219);
                graphics.setColor(4264195);
                drawLine(0, 188, 176, 188);
                drawLine(0, 218, 176, 218);
            }
            int iconSize = sprites[62].getFrameWidth(49);
            // The row height is the larger of the icon size and 20, so an icon size of 24 gives 24
            // and one of 12 gives 20.
            int rowH = 20 <= iconSize ? iconSize : 20;
            if ((dirtyFlags & 64) != 0) {
                drawSlot(26, 14, 203, rowH, true, 0);
                if (cooldownBytes[0] != 0 && cooldownTimers[0] <= 0) {
                    resetBuffer(null);
                    appendInt(resourceAmounts[2]);
                    sprites[4].setPalette(1);
                    drawBuffer(4, textBytes, 14, 215, 33, -1, -1);
                }
            }
            // Slots sit 29 plus rowH apart starting at x 14; with rowH 20 the slots fall at x 14,
            // 63, 112 and 161.
            int y = 14 + (29 + rowH);
            if ((dirtyFlags & 128) != 0) {
                drawSlot(44, y, 203, rowH, true, 1);
                drawSkillTime(battleRound, battleTurn, y, 1);
            }
            int B = y + (29 + rowH);
            if ((dirtyFlags & 256) != 0) {
                drawSlot(45, B, 203, rowH, true, 2);
                drawSkillTime(battleTimer, battleEvent, B, 2);
            }
            int w = B + (29 + rowH);
            if ((dirtyFlags & 512) != 0) {
                drawSlot(15, w, 203, rowH, false, 3);
                int liveTotal = 0;
                // The last slot shows the sum of liveList over the 23 unit types whose liveUnits
                // check passes.
                for (int type = 0; type < 23; type++) {
                    if (BattleUnit.canMoveType(type, false)) {
                        liveTotal += BattleUnit.liveCount[type];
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
        if (menuIndex != 9 && gameState == 0) {
            int leftX = 1 - sprites[62].getFrameOffsetX(46);
            int rightX = 175 - (sprites[62].getFrameOffsetX(48) + sprites[62].getFrameWidth(48));
            sprites[62].drawFrame(46, leftX, 187, 0);
            boolean showRightFrame = true;
            if (isExtendedControls() && (keysReleased >> 2 & 1) != 0) {
                showRightFrame = false;
            }
            if (showRightFrame) {
                sprites[62].drawFrame(48, rightX, 187, 0);
            }
        }
        // With panelOffset reset to 176, the width passed to loadLayerBytes below works out to 163.
        panelOffset = 176;
        // Goal and counter icons stack down the right edge at x 159 from y 52, one 40-pixel step
        // per item shown.
        int height = 52;
        for (int k = 0; k < chatMessageCount; k++) {
            BattleUnit unit;
            // An unmarked type 9 goal shows its resource count over its target (state[4] is the
            // resource index, state[5] the target) and is only shown while the count has not
            // passed the target.
            if (!isMarked(k) && (unit = battleUnits[messageSpeakers[k]]).type == 9) {
                int remaining = unit.attributes[5] - resourceAmounts[unit.attributes[4]];
                if (remaining >= 0) {
                    drawIcon(unit.attributes[4], 159, height, true);
                    resetBuffer(null);
                    appendInt(resourceAmounts[unit.attributes[4]]);
                    appendChar('/');
                    appendInt(unit.attributes[5]);
                    sprites[4].setPalette(1);
                    drawBuffer(4, textBytes, 159, height + 12 + 2, 33, -1, -1);
                    height += 40;
                }
            }
        }
        // Enabled type 26 units among the first battleUnitCount show getDamageLimit minus baseDamageTaken.
        for (int k = 0; k < battleUnitCount; k++) {
            BattleUnit unit;
            if ((unit = battleUnits[k]).isTriggerEnabled() && unit.type == 26) {
                sprites[62].drawFrame(37, 159, height, 0);
                sprites[68].drawFrame(46, 159, height, 0);
                sprites[62].drawFrame(36, 159, height, 0);
                resetBuffer(null);
                appendInt(unit.getDamageLimit() - BattleUnit.baseDamageTaken);
                sprites[4].setPalette(1);
                drawBuffer(4, textBytes, 159, height + 12 + 2, 33, -1, -1);
                height += 40;
            }
        }
        BattleUnit unit;
        // disabled holds the objects index whose timer is shown at the top right; it returns
        // to -1 once the unit is expired or disabled, or its timer reaches zero.
        if (lastCommand >= 0 && (unit = objects[lastCommand]) != null) {
            if (!unit.isTriggered() && unit.isTriggerEnabled()) {
                if (unit.attributes[4] > 0) {
                    resetBuffer(null);
                    // The timer counts eight ticks per second, so 40 ticks are passed on as 5000.
                    appendTime((unit.attributes[4] * 1000) / 8, false);
                    sprites[3].setPalette(0);
                    drawBuffer(3, textBytes, 175, 21, 24, -1, -1);
                } else {
                    lastCommand = -1;
                }
            } else {
                lastCommand = -1;
            }
        }
        // The strip is clipped to y 2 to 18 and draws the current entry stripEntryIndex and the one before
        // it, starting at x 7 plus the scroll offset.
        if (historyLength != 0) {
            graphics.setClip(0, 2, 176, 16);
            sprites[4].setPalette(1);
            int textX = 7 + stripScroll;
            int messageIndex = historyLength - 1;
            int lowest = stripEntryIndex - 1;
            for (int idx = stripEntryIndex; idx >= lowest; idx--) {
                // Type 1 entries are skipped; types 2, 4 and 5 insert the message text into
                // templates 140 to 142, types 4, 5 and 3 also replace '^' with a number from
                // histValue, type 8 puts template 228 and a space before the text, and other
                // types draw the text as it is.
                if (historyIds[idx] != 1) {
                    byte[] img = textBytes;
                    if (historyIds[idx] == 2) {
                        resetBuffer(null);
                        appendReplaced(textTable[140], textTable[historyTypes[idx]], '^');
                    } else if (historyIds[idx] == 4) {
                        resetBuffer(null);
                        appendReplaced(textTable[141], textTable[historyTypes[idx]], '#');
                        replacePlaceholder('^', histValue[idx]);
                    } else if (historyIds[idx] == 5) {
                        resetBuffer(null);
                        appendReplaced(textTable[142], textTable[historyTypes[idx]], '#');
                        replacePlaceholder('^', histValue[idx]);
                    } else if (historyIds[idx] == 3) {
                        resetBuffer(textTable[historyTypes[idx]]);
                        replacePlaceholder('^', histValue[idx]);
                    } else if (historyIds[idx] == 8) {
                        resetBuffer(textTable[228]);
                        appendChar(' ');
                        appendBytes(textTable[historyTypes[idx]]);
                    } else {
                        img = textTable[historyTypes[idx]];
                    }
                    loadLayerBytes(4, img, 20, 163 - (176 - panelOffset));
                    // Sprite.textWidth after loadLayerBytes is the laid-out text width, used here for
                    // spacing with an 8-pixel gap.
                    int messageWidth = Sprite.textWidth;
                    // Once the oldest shown message has been drawn for more than 48 frames and no
                    // scroll is under way, the scroll target becomes minus its width plus the gap.
                    if (hintTimers[messageIndex] > 48 && stripScroll == 0 && stripScrollTarget == 0) {
                        stripScrollTarget = -(messageWidth + 8);
                    }
                    drawLayer(4, textX, 3);
                    textX += messageWidth + 8;
                    hintTimers[messageIndex]++;
                    if (--messageIndex < 0) {
                        break;
                    }
                }
            }
            if (stripScroll > stripScrollTarget) {
                stripScroll--;
            } else {
                stripScroll = stripScrollTarget;
            }
            // When the scroll reaches its target, one message is dropped, stripEntryIndex moves past any
            // type 1 entries and then one more, and the scroll state is reset to zero.
            if (stripScrollTarget != 0 && stripScroll == stripScrollTarget) {
                historyLength--;
                while (historyIds[stripEntryIndex] == 1) {
                    stripEntryIndex--;
                }
                stripEntryIndex--;
                stripScroll = 0;
                stripScrollTarget = 0;
            }
            graphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Appends the unit and records its slot; once 57 units are held further units are ignored
     * without notice.
     */
    private static void addBattleObj(BattleUnit battleUnit) {
        if (enemyCount == 57) {
            return;
        }
        enemies[enemyCount] = battleUnit;
        battleUnit.slot = enemyCount;
        enemyCount++;
    }

    /**
     * Returns the first registry index whose unit has type wantedType, state[0] zero and state[1] equal to
     * matchValue, where matchValue of -1 matches any value; -1 if none match.
     */
    public static int findEntity(int wantedType, int matchValue) {
        for (int index = 0; index < enemyCount; index++) {
            if (enemies[index].type == wantedType && enemies[index].attributes[0] == 0 && (matchValue == -1 || enemies[index].attributes[1] == matchValue)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Saves the game.
     */
    private static void saveState() {
        // Layout: byte 0 is the constant 11, 1 canSelect, 2 currentStage, 3 savedIndex, 8 the map, 9 the map
        // index, 10 newLevelAnnounced, 11 to 22 levelStars, an int at 23, and thirteen shorts from 27
        // ending at byte 52; byte values are cut to their low eight bits.
        byte[] saveData = new byte[53];
        writeByte(saveData, 0, (byte) 11);
        writeByte(saveData, 2, (byte) currentStage);
        writeByte(saveData, 1, (byte) (canSelect ? 1 : 0));
        writeInt(saveData, 23, bonusCounter);
        writeByte(saveData, 8, (byte) highestUnlockedLevel);
        writeByte(saveData, 9, (byte) levelIndex);
        for (int i = 0; i < 12; i++) {
            writeByte(saveData, 11 + i, levelStars[i]);
        }
        writeByte(saveData, 10, (byte) (newLevelAnnounced ? 1 : 0));
        if (upgradeStates != null) {
            for (int i2 = 0; i2 < 13; i2++) {
                writeShort(saveData, 27 + (i2 << 1), upgradeStates[i2]);
            }
        }
        writeByte(saveData, 3, (byte) savedIndex);
        String name = "Settlers";
        try {
            try {
                openRecordStore(name);
                // Record 1 is overwritten when it exists, otherwise it is added, so the store
                // keeps a single save record.
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, saveData, 0, saveData.length);
                } else {
                    recordStore.addRecord(saveData, 0, saveData.length);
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
     * Checks whether the resources meet the requirement.
     */
    private static boolean checkUnlock(int unitType) {
        // Returns true only when, for both cost slots 0 and 1, the required stat is not above the
        // resourceAmounts count at that slot's sprite index; a key mismatch gives false.
        if (checkSeedC2 != computeKey(stringTable[19]) - keyOffset) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            int requiredAmount = BattleUnit.getBuildAmount(unitType, i);
            if (requiredAmount > resourceAmounts[BattleUnit.getBuildResource(unitType, i)]) {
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
    public static void handleTap(int x, int y, int unusedRangeX, int unusedRangeY) {
        for (int k = 0; k < activeObjectCount; k++) {
            BattleUnit battleUnit = objects[activeObjects[k]];
            if (battleUnit.attributes[4] != -1 && battleUnit.attributes[0] == 2 && withinRange(x, y, battleUnit.attributes[5], battleUnit.attributes[6], 160, 80)) {
                battleUnit.attributes[0] = 0;
                sendObjectEvent(pieceRecordIds[battleUnit.attributes[4]], 13, -1, -1);
                battleUnit.handleCommand(13, -1, -1);
                pieceFlags[battleUnit.attributes[4]] = (byte) (pieceFlags[battleUnit.attributes[4]] | 1);
                incrementKills();
            }
        }
    }

    /**
     * Maps the active index through activeObjects and sets that unit's state[0] to 0, only when the
     * key check matches.
     */
    public static final void setActive(int activeIndex) {
        if (keyA != computeKey(stringTable[2]) - keyOffset) {
            return;
        }
        objects[activeObjects[activeIndex]].attributes[0] = 0;
    }

    /**
     * True when the unit at active index activeIndex is in state 1.
     */
    public static boolean isMoving(int activeIndex) {
        if (objects[activeObjects[activeIndex]].attributes[0] == 1) {
            return true;
        }
        return false;
    }

    /**
     * True when the unit at active index activeIndex is in state 3.
     */
    public static boolean isIdle(int activeIndex) {
        if (objects[activeObjects[activeIndex]].attributes[0] == 3) {
            return true;
        }
        return false;
    }

    private static void drawCursorText(int x, int y) {
        sprites[69].drawFrame(19, x, y - 10, 0);
    }

    /**
     * Scales state[3] of active units whose state[1] is 1, 5, 6 or 7 by (100 + percent) percent,
     * rounding down: a value of 50 with percent 20 becomes 60.
     */
    private static void scaleUnitStats(int percent) {
        for (int k = 0; k < activeObjectCount; k++) {
            BattleUnit battleUnit = objects[activeObjects[k]];
            int unitType = battleUnit.attributes[1];
            if (unitType == 1 || unitType == 5 || unitType == 6 || unitType == 7) {
                battleUnit.attributes[3] = (battleUnit.attributes[3] * (percent + 100)) / 100;
            }
        }
    }

    /**
     * Row-major lookup: sector (from, to) is entry from times routeNodeCount plus to.
     */
    public static final byte[] getSector(int from, int to) {
        return pathRoutes[(from * routeNodeCount) + to];
    }

    /**
     * Searches from byte 1, skipping the state byte, and returns the first position holding node, or
     * -1.
     */
    public static final int findFlagIndex(int from, int to, int node) {
        byte[] route = getSector(from, to);
        for (int k = 1; k < route.length; k++) {
            if (route[k] == node) {
                return k;
            }
        }
        return -1;
    }

    public static final int getSectorFlag(int from, int to) {
        return pathRoutes[(from * routeNodeCount) + to][1];
    }

    static int getSectorState(int from, int to) {
        return pathRoutes[(from * routeNodeCount) + to][0];
    }

    static void setSectorState(int from, int to, int state) {
        pathRoutes[(from * routeNodeCount) + to][0] = (byte) state;
    }

    /**
     * Code 0 never matches and always gives -1.
     */
    private static int findNodeIndex(int nodeCode) {
        if (nodeCode == 0) {
            return -1;
        }
        for (int k = 0; k < levelObjectCount; k++) {
            if (levelObjects[k].code == nodeCode) {
                return k;
            }
        }
        return -1;
    }

    /**
     * For each cell with a nonzero buildingLayout, finds the first entry in the given table whose first byte
     * equals the cell's AIstate, replaces AIstate from that entry at offset buildingLayout, and stores the
     * entry number in buildingLayout's bits from 3 upward.
     */
    private static void clearRouteCells(int table) {
        for (int cell = 0; cell < cellCount; cell++) {
            if (buildingLayout[cell] != 0) {
                for (int entry = 0; entry < roadTableRowCount; entry++) {
                    int base = entry * roadTableRowLength;
                    if (routeTables[table][base] == cellTiles[cell]) {
                        cellTiles[cell] = routeTables[table][base + buildingLayout[cell]];
                        buildingLayout[cell] |= (entry << 3) & 65528;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Looks at the row neighbour (col times dirY) and the column neighbour (dirX) of the given cell in
     * direction dir; a neighbour counts as blocked when it is off the grid or its level is above 1.
     * With both blocked, directions 3 and 7 give 0 and 1 and 5 give 1; otherwise 3 gives 3, 7
     * gives 4, 1 gives 2 and 5 gives 5. Other directions and an out-of-range cell give -1.
     */
    private static int checkNeighbour(int cell, int dir) {
        if (cell < 0 || cell >= cellCount) {
            return -1;
        }
        int vertical = cell + (mapWidth * BattleUnit.dirY[dir]);
        int horizontal = cell + BattleUnit.dirX[dir];
        boolean verticalBlocked = false;
        boolean horizontalBlocked = false;
        if (vertical < 0 || vertical >= cellCount || (buildingLayout[vertical] & 7) > 1) {
            verticalBlocked = true;
        }
        if (horizontal < 0 || horizontal >= cellCount || (buildingLayout[horizontal] & 7) > 1) {
            horizontalBlocked = true;
        }
        if (verticalBlocked && horizontalBlocked) {
            if (dir == 3 || dir == 7) {
                return 0;
            }
            if (dir == 1 || dir == 5) {
                return 1;
            }
        } else {
            if (dir == 3) {
                return 3;
            }
            if (dir == 7) {
                return 4;
            }
            if (dir == 1) {
                return 2;
            }
            if (dir == 5) {
                return 5;
            }
        }
        return -1;
    }

    // Coordinates are fixed point with 8 fraction bits; a cell is 32 wide and 16 high
    private static int cellIndexOf(BattleUnit battleUnit) {
        // The result is the top-left cell of the four around the nearest cell corner: with col 10,
        // a point at (40, 20) pixels gives cellX 1 and cellYLocal 1, and both offsets fall below half a
        // cell, so 11 becomes 10 and then 0.
        int cellX = battleUnit.x / 32 >> 8;
        int cellYLocal = battleUnit.y / 16 >> 8;
        int cellIndex = cellX + cellYLocal * mapWidth;
        if ((battleUnit.x >> 8) - (cellX << 5) < 16) {
            cellIndex--;
        }
        if ((battleUnit.y >> 8) - (cellYLocal << 4) < 8) {
            cellIndex -= mapWidth;
        }
        return cellIndex;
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
            markCell(entry - mapWidth, mark, -1);
            markCell(entry + step, mark, -1);
            entry = entry - mapWidth + step;
        }
        if (entry == to) {
            markCell(entry, mark, -1);
        }
    }

    /**
     * Returns true when the cell is left unchanged: off the grid, level 0, or already at level newLevel
     * or higher with AIstate matching the table. Otherwise it sets the level to newLevel, reloads
     * AIstate from the map's table, and redraws the cell. A key mismatch gives false without a
     * change.
     */
    private static boolean markCell(int cell, int newLevel, int shapeEntry) {
        if (keyCheckB2 != computeKey(stringTable[11]) - keyOffset) {
            return false;
        }
        if (cell < 0 || cell > cellCount) {
            return true;
        }
        int level = buildingLayout[cell] & 7;
        int storedEntry = (buildingLayout[cell] & 65528) >> 3;
        if (level == 0) {
            return true;
        }
        // The table is chosen by the current map's overlaySpriteSlots value minus 61.
        int table = overlaySpriteSlots[levelIndex] - 61;
        if (level >= newLevel && routeTables[table][(storedEntry * roadTableRowLength) + level] == cellTiles[cell]) {
            return true;
        }
        buildingLayout[cell] &= 65528;
        buildingLayout[cell] |= newLevel & 7;
        if (shapeEntry != -1) {
            // Moves shapeEntry into the same block of six as the stored entry: a stored entry of 8 and a
            // shapeEntry of 2 give entry 8.
            while (storedEntry >= 6) {
                storedEntry -= 6;
                shapeEntry += 6;
            }
            cellTiles[cell] = routeTables[table][(shapeEntry * roadTableRowLength) + newLevel];
        } else {
            cellTiles[cell] = routeTables[table][(storedEntry * roadTableRowLength) + newLevel];
        }
        drawArea(cell % mapWidth, cell / mapWidth, 1, 1);
        return false;
    }

    /**
     * The level is capped at 3 and written to both (from, to) and (to, from) as a whole byte, so any
     * bits above the low three are cleared. First, each consecutive pair of nodes gets a diagonal
     * marked for directions 1, 3, 5 and 7, and other directions are skipped. Then the four cells
     * around each node are marked, with corner shapes taken from checkNeighbour.
     */
    public static void updateBorder(int from, int to) {
        int level = getSectorState(from, to) & 7;
        if (level == 3) {
            return;
        }
        byte[] route = getSector(from, to);
        level++;
        setSectorState(from, to, level);
        setSectorState(to, from, level);
        for (int k = 1; k < route.length - 1; k++) {
            byte fromNode = route[k];
            byte toNode = route[k + 1];
            BattleUnit fromUnit = levelObjects[fromNode];
            BattleUnit toUnit = levelObjects[toNode];
            int fromCell = cellIndexOf(fromUnit);
            int toCell = cellIndexOf(toUnit);
            int dir = BattleUnit.getDirection(fromUnit.x, fromUnit.y, toUnit.x, toUnit.y);
            if (dir == 5) {
                markRange(toCell + 1, fromCell + mapWidth, 1, level);
            } else if (dir == 7) {
                markRange(toCell, fromCell + mapWidth + 1, -1, level);
            } else if (dir == 3) {
                markRange(fromCell, toCell + mapWidth + 1, -1, level);
            } else if (dir == 1) {
                markRange(fromCell + 1, toCell + mapWidth, 1, level);
            }
        }
        for (int k = 1; k < route.length; k++) {
            byte node = route[k];
            int cell = cellIndexOf(levelObjects[node]);
            markCell(cell, level, checkNeighbour(cell, 3));
            markCell(cell + 1, level, checkNeighbour(cell + 1, 1));
            markCell(cell + mapWidth, level, checkNeighbour(cell + mapWidth, 5));
            markCell(cell + mapWidth + 1, level, checkNeighbour(cell + mapWidth + 1, 7));
        }
    }

    /**
     * Records are stored back to back, each starting with a short length and then a short id;
     * returns the offset of the first of count records with the given id, or the offset just past them. With
     * lengths 10 and 6, the id of the second gives 10.
     */
    static int findRecordOffset(int id, byte[] records, int count) {
        int offset = 0;
        for (int k = 0; k < count; k++) {
            short length = getShort(records, offset);
            if (id == getShort(records, offset + 2)) {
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
    private static void drawIcons(int right, int left, int unusedY) {
        sprites[4].setPalette(1);
        if ((left & 63488) == 0 && left != 1) {
            drawBuffer(4, textTable[left], 2, 217, 36, -1, -1);
        }
        if ((right & 63488) == 0 && right != 1) {
            drawBuffer(4, textTable[right], 173, 217, 40, -1, -1);
        }
    }

    private static void clearSoundFlags() {
        for (int k = 0; k < 28; k++) {
            soundFlags[k] = 0;
        }
    }

    private static void setFlag(int soundId) {
        // Negative indices are ignored; other indices must be below 28.
        if (soundId < 0) {
            return;
        }
        soundFlags[soundId] = 1;
    }

    /**
     * A call with 0 must come first, since it creates two playback channels and 28 sound slots. A
     * flagged sound is read from resource "/8" into the first free slot, its id is mapped to that
     * slot, and its format and its duration from soundLengths are stored. Any exception, including
     * one from running past the last slot, leaves the sound unloaded. A call with 27 closes the
     * stream; every other call lowers animTimer by one.
     */
    private static void loadSound(int soundId) {
        if (soundId == 0) {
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
            deferredSoundTime = -1L;
            resumePending = false;
        }
        if (soundFlags[soundId] != 0) {
            try {
                if (SoundPlayer.enabled && soundId >= 0) {
                    loadResource("/8");
                    byte[] data = readBytes(soundId);
                    int format = recordPosition;
                    if (SoundPlayer.enabled) {
                        int slot = 0;
                        while (SoundPlayer.soundData[slot] != null) {
                            slot++;
                        }
                        SoundPlayer.soundData[slot] = data;
                        SoundPlayer.soundFormats[slot] = format;
                        SoundPlayer.indexMap.put(new Integer(soundId), new Integer(slot));
                    }
                }
                int duration = soundLengths[soundId];
                if (SoundPlayer.enabled && soundId >= 0) {
                    int index = SoundPlayer.lookupIndex(soundId);
                    if (index >= 0) {
                        SoundPlayer.soundDurations[index] = duration;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (soundId == 27) {
            closeStream();
        } else {
            animTimer--;
        }
    }


	/*
	 * Runs the game's canvas: a splash loop and then a repaint loop in run, pause and resume through
	 * the show and hide callbacks, sound playback by priority, and three timed mini-games whose
	 * percentage score feeds a packed per-upgrade state word. Mode 0 places sprite frame ids in pairs
	 * on a grid four cells wide, mode 1 builds arithmetic problems, and mode 2 fills a column buffer
	 * and a grid of flags. startMiniGame sets the shared phase, difficulty and per-mode arrays, pushes a
	 * state and switches the display. The countdown and timer then move phase from 1 to 2 to 3, and
	 * the finish methods compute progressPct and call confirmSelection once, which grants the reward.
	 * endMiniGame pops the state, frees the arrays and restarts music. Several methods quietly skip
	 * their work when a key computed from stringTable, minus elapsedTicks, does not match a stored
	 * seed.
	 */
	private static boolean saveDirty;
	public static BattleUnit[] entities;
	/**
	 * Drops the players of sound ids 0 to 27 from the loaded map one id at a time; each id has its
	 * own try so one failure does not stop the rest, and refresh runs once at the end.
	 */
	static void releaseSounds() {
		for (int soundId = 0; soundId < 28; soundId++) {
			try {
				if (SoundPlayer.enabled && soundId >= 0) {
					Integer key = new Integer(soundId);
					int slot;
					if ((slot = SoundPlayer.lookupIndex(soundId)) >= 0) {
						SoundPlayer.indexMap.remove(key);
						SoundPlayer.soundData[slot] = null;
						System.gc();
					}
				}
			} catch (Exception e) {}
		}
		SoundPlayer.processQueue();
	}

	/**
	 * channel is not used. The priority comes from the first matching pair in soundPriorities, or
	 * 1 when none matches. resumePending is cleared by the first request that arrives once resumed is
	 * false.
	 */
	public static void playSound(int channel, int soundId, int loops) {
		if (!musicOn) {
			return;
		}
		// Right after resuming, the sound is queued instead of played
		if (sceneChanged && resumePending) {
			deferredSoundTime = getMillis();
			deferredSoundId = soundId;
			deferredSoundLoops = loops;
			return;
		}
		if (resumePending) {
			resumePending = false;
		}
		byte priority = 1;
		for (int i = 0; i < soundPriorities.length; i += 2) {
			if (soundPriorities[i] == soundId) {
				priority = soundPriorities[i + 1];
				break;
			}
		}
		// Negative ids, such as the -1 from playScreenMusic, end here and play nothing.
		if (soundId < 0) {
			return;
		}
		SoundPlayer.enqueueCommand(0, 2, SoundPlayer.lookupIndex(soundId), loops, 100, priority);
	}

	/**
	 * Location 58 gives id 6, except that level 1 gives 7; location 59 gives 7; any other location
	 * gives 8.
	 */
	private static int levelMusicId() {
		if (overlaySpriteSlots[levelIndex] == 58) {
			if (levelIndex != 1) {
				return 6;
			}
			return 7;
		}
		if (overlaySpriteSlots[levelIndex] != 59) {
			return 8;
		}
		return 7;
	}

	private static void playScreenMusic() {
		int soundId = 0;
		if (levelWon && menuIndex == 5 && panelOffset == 8) {
			if (statValues[1] == 0) {
				soundId = 3;
			} else {
				soundId = 3;
			}
		} else if (menuIndex == 5 && panelOffset == 1) {
			soundId = -1;
		}
		playSound(0, soundId, 1);
	}

	/**
	 * True for every control mode except 1.
	 */
	private static boolean isExtendedControls() {
		if (comboTimer != 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns bits 8 to 14 of the state, so 0x8305 gives level 3; it returns 0 when the key check
	 * fails.
	 */
	public static final int upgradeLevel(int item) {
		// Integrity check against the string table
		if (checkSeedB2 != computeKey(stringTable[17]) - keyOffset) {
			return 0;
		}
		return (upgradeStates[item] & 0x7f00) >> 8;
	}

	/**
	 * Byte 6 of the item's eight-byte entry holds a level count; the result is true while
	 * levelIndex is below that count minus one.
	 */
	private static boolean isBelowMaxLevel(int item) {
		if (levelIndex < actionBytes[(item << 3) + 6] - 1) {
			return true;
		}
		return false;
	}

	private static boolean isUnlocked(int item) {
		if ((upgradeStates[item] & 0x8000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Grade 2 is the failing grade; any other grade of the best score counts as passing.
	 */
	private static boolean hasPassingGrade(int item) {
		if (rateRatio(upgradeStates[item] & 0xff) != 2) {
			return true;
		}
		return false;
	}

	/**
	 * Adds percentPerLevel for each upgrade level, with integer division: value 200, level 3 and
	 * 10 percent give 200 * 130 / 100 = 260.
	 */
	public static int scaledValue(int item, int value, int percentPerLevel) {
		if (hasPassingGrade(item)) {
			return value * (100 + upgradeLevel(item) * percentPerLevel) / 100;
		}
		return value;
	}

	/**
	 * A levels value of -1 derives the difficulty from highestUnlockedLevel: 0 to 3 give 0, 4 to 7 give 1, and
	 * anything else gives 2. An unknown mode returns false before any state is pushed, but
	 * difficultyIndex and rewardGains have already changed.
	 */
	private static boolean startMiniGame(int newGameState, int levelIdx, int levels) {
		isBonusMode = menuIndex == 5;
		difficultyIndex = levels;
		if (levels == -1) {
			if (highestUnlockedLevel < 4) {
				difficultyIndex = 0;
			} else if (highestUnlockedLevel >= 4 && highestUnlockedLevel < 8) {
				difficultyIndex = 1;
			} else {
				difficultyIndex = 2;
			}
		}
		rewardGains = new int[3];
		if (newGameState == 0) {
			phase = 1;
			int rows;
			// Four cards per row: 3 rows give cardCount 12, and resultCounter starts at 6, the pair
			// count.
			cardCount = (rows = levelParams[0][difficultyIndex]) << 2;
			int fontHeight = Sprite.getFontHeight();
			// Centres the rows of 25-pixel cards with 4-pixel gaps below the header: with
			// fontHeight 10 and 3 rows, (207 - 35 - 83 + 25) / 2 + 28 = 85.
			cardOriginY = (207 - (18 + fontHeight + 7) - ((rows - 1 << 2) + rows * 25) + 25) / 2 + (18 + fontHeight);
			resultCounter = cardCount >> 1;
			cardFlags = new int[cardCount];
			cardSlots = new int[2];
			openCards = new int[2];
			loaded = false;
			initTrack();
		} else if (newGameState == 1) {
			phase = 1;
			divisors = new int[4];
			loaded = false;
			initModeOne();
		} else {
			if (newGameState != 2) {
				return false;
			}
			phase = 1;
			boardWidth = 13 + Sprite.getFontHeight() + 5 + 12;
			boardHeight = 124;
			recallSequence = new int[8];
			recallChoices = new int[12];
			loaded = true;
			gridSize = gridSizeByDifficulty[difficultyIndex];
			initModeTwo();
			// Same start-up marking that updateCountdown applies when it re-initialises mode 2.
			gridState = 1;
			recallSequence[0] |= 0x40;
		}
		// The state is pushed before the display mode switch so that endMiniGame can pop back to
		// it. Clearing menuDirty allows confirmSelection to grant exactly one reward for
		// this run.
		SoundPlayer.resetChannels();
		pushState();
		setDisplayMode(10);
		gameMode = newGameState;
		selectedItem = levelIdx;
		menuDirty = false;
		return true;
	}

	/**
	 * Pops once, frees the arrays of the finished mode and clears rewardGains. On screen 5 it
	 * replays the screen music and pops a second time; otherwise it restarts the level music.
	 */
	private static void endMiniGame() {
		popState();
		dirtyFlags = -1;
		if (gameMode == 0) {
			cardFlags = null;
			cardSlots = null;
			openCards = null;
		} else if (gameMode == 1) {
			divisors = null;
		} else if (gameMode == 2) {
			recallSequence = null;
			recallChoices = null;
		}
		rewardGains = null;
		if (menuIndex == 5) {
			playScreenMusic();
			popState();
			return;
		}
		playSound(0, levelMusicId(), 1);
	}

	private static void resetPhase() {
		phase = 1;
		timerRunning = true;
		if (gameMode == 1) {
			slideOffset = 0;
			answerFeedbackTicks = -1;
			chosenOp = -1;
		}
	}

	// Moves a cursor over a grid that is four cells wide
	private static int moveCursor(int cursor, int count) {
		if (isKeyDown(3)) {
			if (cursor % 4 == 0) {
				cursor += 3;
			} else {
				cursor--;
			}
		}
		if (isKeyDown(4)) {
			if (cursor % 4 == 3) {
				cursor -= 3;
			} else {
				cursor++;
			}
		}
		if (isKeyDown(1)) {
			if (cursor % count / 4 > 0) {
				cursor -= 4;
			} else {
				cursor += count - 4;
			}
		}
		if (isKeyDown(2)) {
			if (cursor % count / 4 < count / 4 - 1) {
				cursor += 4;
			} else {
				cursor -= count - 4;
			}
		}
		return cursor;
	}

	// Fills the array with frame ids mirrored from both ends
	private static void fillMirroredSymbols(int[] values, int count) {
		int available = 17;
		for (int frame = 0; frame < available; frame++) {
			if (sprites[68].getFrameWidth(frame) == 0) {
				available--;
			}
		}
		int start;
		// Starts the run of frames at a random point, then skips zero-width frames while writing
		// each id at position k and at its mirror position length-1-k.
		int i = start = randomRange(0, available - count + 1);
		int frame = start;
		while (i < start + count) {
			if (sprites[68].getFrameWidth(frame) != 0) {
				values[i - start] = frame | 0x20;
				values[values.length - 1 - (i - start)] = frame | 0x20;
				i++;
			}
			frame++;
		}
	}

	/**
	 * Swaps each position with a random one. When the key check fails the array keeps its order.
	 */
	private static void shuffle2(int[] values) {
		if (checkSeedB2 != computeKey(stringTable[17]) - keyOffset) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			int other = randomRange(0, values.length - 1);
			int swap = values[i];
			values[i] = values[other];
			values[other] = swap;
		}
	}

	/**
	 * The countdown drops on the frames where timeElapsed passes a multiple of 1000. Once it
	 * goes below zero, the mode is re-initialised, which restarts the timer and the countdown, and
	 * play moves to phase 2.
	 */
	private static void updateCountdown() {
		drawFrame(1, 70, 174, 66);
		if (timeElapsed % 1000 < timeStep) {
			countdown--;
		}
		resetBuffer(null);
		appendInt(countdown);
		if (countdown < 0) {
			resetBuffer(textTable[234]);
			loaded = true;
			if (gameMode == 0) {
				initTrack();
				phase = 2;
				// Clearing animating lets updateTimer start adding time, because the init methods
				// set it through setTimer.
				timerRunning = false;
			} else if (gameMode == 1) {
				initModeOne();
				phase = 2;
				isMoving = true;
				timerRunning = false;
			} else if (gameMode == 2) {
				initModeTwo();
				phase = 2;
				gridState = 1;
				recallSequence[0] |= 0x40;
			}
		} else if (countdown == 0) {
			resetBuffer(textTable[234]);
		}
		sprites[3].setPalette(0);
		drawBuffer(3, textBytes, 88, 103, 3, -1, -1);
	}

	/**
	 * Wraps the text at width 146, sizes the box to the wrapped height plus 42 and centres it on y
	 * 103, with text 12 drawn at the bottom. The second parameter is not read.
	 */
	private static void drawMessageBox(int textId, int unused) {
		sprites[4].setPalette(0);
		loadLayerBytes(4, textTable[textId], 3, 146);
		int boxHeight = Sprite.textHeight + 14 + 28;
		int boxY = 103 - (boxHeight >> 1);
		drawFrame(1, boxY, 174, boxHeight);
		drawLayer(4, 88, boxY + (boxHeight >> 1) - 7);
		sprites[4].setPalette(0);
		drawBuffer(4, textTable[12], 88, boxY + boxHeight - 7, 33, -1, -1);
	}

	private static void drawResult() {
		drawFrame(0, 66, 176, 88);
		int grade = rateRatio(progressPct);
		int passed;
		// Bonus mode passes only at grade 0; other runs pass at any grade but 2.
		if (isBonusMode) {
			passed = grade == 0 ? 1 : 0;
		} else {
			passed = grade != 2 ? 1 : 0;
		}
		if (passed != 0) {
			sprites[3].setPalette(0);
			drawBuffer(3, textTable[211], 88, selectedItem == -1 ? 110 : 87, 3, 162, -1);
			if (selectedItem != -1) {
				sprites[4].setPalette(0);
				drawBuffer(4, textTable[212], 88, 101, 3, 162, -1);
				if (selectedItem == 13) {
					BattleUnit player = getEntity(activeIndices[BattleUnit.selectedIndex]);
					short[] template = BattleUnit.unitTypes[player.attributes[1]];
					int shown = 0;
					for (int slot = 0; slot < 3; slot++) {
						if (rewardGains[slot] != -1) {
							shown++;
						}
					}
					// Centres the icons, 25 wide with 6-pixel gaps: two shown icons span 56, so
					// the first centre is at 88 - 28 + 12 = 72.
					int x = 88 - (shown * 25 + (shown - 1) * 6 >> 1) + 12;
					for (int slot = 0; slot < 3; slot++) {
						short icon = template[12 + slot];
						if (rewardGains[slot] != -1) {
							drawIcon(icon, x, 120, true);
							drawTitle(rewardGains[slot], x, 120);
							x = x + 25 + 6;
						}
					}
				} else {
					int textId = 213 + selectedItem;
					resetBuffer(textTable[textId]);
					replacePlaceholder('^', upgradeLevel(selectedItem));
					drawBuffer(4, textBytes, 88, 120, 3, 162, -1);
				}
			}
		} else {
			sprites[3].setPalette(0);
			drawBuffer(3, textTable[210], 88, 110, 3, 162, -1);
		}
		sprites[4].setPalette(0);
		drawBuffer(4, textTable[12], 88, 142, 3, -1, -1);
	}

	/**
	 * The flag makes later calls do nothing until startMiniGame clears it again; a selectedItem of -1
	 * marks a run with no reward.
	 */
	private static void confirmSelection() {
		if (menuDirty) {
			return;
		}
		menuDirty = true;
		if (selectedItem == -1) {
			return;
		}
		grantReward(selectedItem, progressPct);
	}

	/**
	 * For item 13, a non-failing score grants each stat 5 * score / 100, capped at 5: score 80
	 * gives 4, so a stat at 3 gains 2. Template entries -1, -2 and 100 take no gain. Other items
	 * keep their best score in the low byte, and the first reward sets the unlock bit and takes
	 * the score as it is.
	 */
	private static void grantReward(int item, int scorePct) {
		if (item == 13) {
			BattleUnit player = getEntity(activeIndices[BattleUnit.selectedIndex]);
			if (rateRatio(scorePct) != 2) {
				int gain = 5 * scorePct / 100;
				short[] template = BattleUnit.unitTypes[player.attributes[1]];
				for (int slot = 0; slot < 3; slot++) {
					rewardGains[slot] = -1;
					short stat;
					if ((stat = template[12 + slot]) != -1 && stat != -2 && stat != 100) {
						// Raise the stat by the gain, capped at 5
						int added = (player.attributes[6 + slot] + gain >= 5 ? 5 : player.attributes[6 + slot] + gain) - player.attributes[6 + slot] >= 0
								? (player.attributes[6 + slot] + gain >= 5 ? 5 : player.attributes[6 + slot] + gain) - player.attributes[6 + slot] : 0;
						rewardGains[slot] = added;
						player.attributes[6 + slot] += added;
					}
				}
				return;
			}
			return;
		}
		int bonus = 0;
		int bestScore;
		if (!isUnlocked(item)) {
			upgradeStates[item] |= 0x8000;
			bestScore = scorePct;
		} else if ((bestScore = upgradeStates[item] & 0xff) < scorePct) {
			bestScore = scorePct;
		}
		int wasFailing = 0;
		if (!hasPassingGrade(item)) {
			wasFailing = 1;
		}
		upgradeStates[item] = (short) (upgradeStates[item] & ~0xff | bestScore & 0xff);
		if (hasPassingGrade(item)) {
			if (wasFailing != 0) {
				// stats[2] counts items that move from failing to passing.
				statValues[2]++;
			}
			int level;
			// Byte 7 of the entry gives the level; grade 1 halves it, except for item 0. The level
			// is masked to seven bits when stored.
			if (rateRatio(upgradeStates[item] & 0xff) == 1 && item != 0) {
				level = actionBytes[(item << 3) + 7] / 2;
			} else {
				level = actionBytes[(item << 3) + 7];
			}
			upgradeStates[item] = (short) (upgradeStates[item] & ~0x7f00 | level << 8 & 0x7f00);
			if (item == 0) {
				int newLevel = 1 + upgradeLevel(item);
				// Item 0 adds newLevel - 1 to bombCount only when its level rises above the best
				// recorded level.
				if (partyLimit < newLevel) {
					bombCount += newLevel - 1;
					partyLimit = newLevel;
					return;
				}
			} else if (item == 10) {
				scaleUnitStats(upgradeLevel(item));
			}
		}
	}

	private static void initTrack() {
		cardCursor = 0;
		progressPct = 0;
		countdown = 3;
		compareDelay = -1;
		cardSlots[0] = cardSlots[1] = -1;
		openCards[0] = openCards[1] = -1;
		fillMirroredSymbols(cardFlags, cardFlags.length >> 1);
		shuffle2(cardFlags);
		setTimer(levelParams[1][difficultyIndex], 18);
	}

	private static void finishTrack() {
		timerRunning = true;
		phase = 3;
		// With 6 pairs and resultCounter at 2, the score is 100 * 4 / 6 = 66.
		progressPct = 100 * ((cardCount >> 1) - resultCounter) / (cardCount >> 1);
		confirmSelection();
	}

	/**
	 * The answer is targetValue, and each type ties the operands to it: type 0 gives left * operand
	 * = answer, 1 gives left / operand, 2 gives left + operand, and 3 gives left - operand. For
	 * example, answer 6, type 1 and operand 4 give left 24. When the key check fails, the previous
	 * problem stays.
	 */
	private static void generateProblem() {
		if (checkSeedA != computeKey(stringTable[0]) - keyOffset) {
			return;
		}
		targetValue = randomRange(1, 9);
		if ((opType = (byte) randomRange(0, 4)) == 0) {
			operandValue = countDivisors(targetValue);
			leftValue = targetValue / operandValue;
			return;
		}
		if (opType == 1) {
			operandValue = randomRange(2, 100 / targetValue + 1);
			leftValue = targetValue * operandValue;
			return;
		}
		if (opType == 2) {
			operandValue = randomRange(1, targetValue);
			leftValue = targetValue - operandValue;
			return;
		}
		if (opType == 3) {
			operandValue = randomRange(targetValue + 1, 100);
			leftValue = targetValue + operandValue;
		}
	}

	// Collects the divisors of the answer and returns a random one
	private static int countDivisors(int number) {
		int found = 0;
		int sqrtNumber = 1;
		try {
			int x = number;
			// Integer square root through a lookup table
			sqrtNumber = number >= 65536
					? x >= 16777216
					? x >= 268435456 ? x >= 1073741824 ? shiftTable[x >> 24] << 8 : shiftTable[x >> 22] << 7
					: x >= 67108864 ? shiftTable[x >> 20] << 6 : shiftTable[x >> 18] << 5
					: x >= 1048576 ? x >= 4194304 ? shiftTable[x >> 16] << 4 : shiftTable[x >> 14] << 3
					: x >= 262144 ? shiftTable[x >> 12] << 2 : shiftTable[x >> 10] << 1
					: x >= 256
					? x >= 4096 ? x >= 16384 ? shiftTable[x >> 8] : shiftTable[x >> 6] >> 1
					: x >= 1024 ? shiftTable[x >> 4] >> 2 : shiftTable[x >> 2] >> 3 : x >= 0 ? shiftTable[x] >> 4 : 0;
		} catch (Exception e) {}
		// Stores each divisor up to the root together with its quotient, so 6 gives 6, 1, 3 and 2.
		// This fills the four slots of divisors, the most that an answer from 1 to 9 can produce.
		for (int i = 1; i <= sqrtNumber; i++) {
			int quotient = targetValue / i;
			if (targetValue % i == 0) {
				divisors[found++] = quotient;
				if (quotient != i) {
					divisors[found++] = i;
				}
			}
		}
		return divisors[randomRange(0, found)];
	}

	private static void stopMoving() {
		speedLevel--;
		isMoving = false;
		answerFeedbackTicks = 7;
	}

	/**
	 * Sets a 90-second limit with the timer text at y 18.
	 */
	private static void initModeOne() {
		slideOffset = 0;
		progressPct = 0;
		isMoving = false;
		chosenOp = -1;
		countdown = 3;
		speedLevel = quizParams[0][difficultyIndex];
		quizCorrectCount = 0;
		generateProblem();
		setTimer(90000, 18);
	}

	private static void initModeTwo() {
		fillMirroredSymbols(recallChoices, recallChoices.length);
		shuffle2(recallChoices);
		if (checkSeedB2 == computeKey(stringTable[17]) - keyOffset) {
			// Each flag takes a random entry of recallChoices, which already carries 0x20. When the
			// key check fails, the flags keep their old values.
			for (int i = 0; i < recallSequence.length; i++) {
				int pick = randomRange(0, recallChoices.length);
				recallSequence[i] = recallChoices[pick] | 0x20;
			}
		}
		progressPct = 0;
		gridCursor = 0;
		choiceCursor = 0;
		gridIndex = 0;
		colStep = 0;
		resultCounter = 0;
		countdown = 3;
		setTimer(90000, 13);
	}

	private static void finishModeTwo() {
		timerRunning = true;
		phase = 3;
		// For example, 9 with gridSize 12 gives 100 * 9 / 12 = 75.
		progressPct = 100 * resultCounter / gridSize;
		confirmSelection();
	}

	/**
	 * animating is set so that no time accumulates until the countdown clears it.
	 */
	private static void setTimer(int limit, int textY) {
		timeLimit = limit;
		timeBarY = textY;
		timeElapsed = 0;
		timerRunning = true;
	}

	/**
	 * Once the limit is passed it sets animating, which freezes timeElapsed, and keeps returning
	 * true.
	 */
	private static boolean updateTimer() {
		if (!timerRunning) {
			timeElapsed += timeStep;
		}
		if (timeElapsed > timeLimit) {
			timerRunning = true;
			return true;
		}
		return false;
	}

	private static void drawTimer() {
		int remaining;
		int time = (remaining = timeLimit - timeElapsed) >= 0 ? remaining : 0;
		int hidden = 0;
		// Blink during the last ten seconds
		if (time <= 10000 && (animFrame >> 2 & 1) == 0) {
			hidden = 1;
		}
		sprites[3].setPalette(0);
		if (hidden == 0) {
			resetBuffer(null);
			appendTime(time, false);
			int y = timeBarY;
			drawBuffer(3, textBytes, 88, y, 17, -1, -1);
		}
	}

	/**
	 * Acts only while paused. sceneChanged makes the next frame redraw in full, reset the keys and
	 * bring back the screen's music or state; playSound defers that music by 500 ms.
	 */
	public final void resume() {
		if (isSuspended) {
			isSuspended = false;
			setFullScreen();
			sceneChanged = true;
			repaint();
		}
	}

	/**
	 * The first hide at stage 1 only advances the stage and does not pause.
	 */
	public final void hideNotify() {
		if (index == 1) {
			index++;
			return;
		}
		suspendGame();
	}

	public final void showNotify() {
		resume();
	}

	public final void sizeChanged(int width, int height) {}

	/**
	 * Skips everything when the key check fails. While the splash runs, the current screen counts
	 * as null, so this canvas is always made current.
	 */
	private void setFullScreen() {
		if (checkSeedC2 != computeKey(stringTable[19]) - keyOffset) {
			return;
		}
		if ((Display.getDisplay(mainMidlet).getCurrent() == null ? null
				: index < 1 ? null : Display.getDisplay(mainMidlet).getCurrent()) != this) {
			display.setCurrent(this);
		}
		setFullScreenMode(true);
	}

	/**
	 * The splash loop adds frameMillis to keyOffset for every shown frame, after sleeping out
	 * the rest of that frame. When the splash ends, the main MIDlet starts the game and this
	 * thread returns.
	 */
	public final void run() {
		if (index < 1) {
			// Splash screen loop
			while (keyOffset < endTime) {
				if (isShown()) {
					long frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					int frameElapsed;
					if ((frameElapsed = (int) (System.currentTimeMillis() - frameStart)) < frameMillis) {
						try {
							Thread.sleep(frameMillis - frameElapsed);
						} catch (Exception e) {}
						keyOffset += frameMillis;
						continue;
					}
					keyOffset += frameMillis;
				} else {
					// Sleeping a frame lets the loop see the canvas become current.
					try {
						Thread.sleep(frameMillis);
					} catch (Exception e) {}
				}
			}
			index++;
			try {
				GloftSETT.instance = (GloftSETT) mainMidlet;
				((GloftSETT) mainMidlet).resumeGame();
				return;
			} catch (Exception e) {
				return;
			}
		}
		try {
			setFullScreen();
			painting = false;
			prevFrameStart = System.currentTimeMillis();
			lastFrameTime = prevFrameStart;
			// Loops until menuIndex goes negative, sleeping the rest of frameInterval but at
			// least 1 ms. Any exception ends the loop, and the MIDlet is then destroyed after
			// resources are released.
			while (menuIndex >= 0) {
				if (!isSuspended) {
					repaint();
					serviceRepaints();
				}
				try {
					Thread.sleep(Math.max(1L, frameInterval - (System.currentTimeMillis() - lastFrameTime)));
				} catch (Exception e) {}
				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			menuIndex = -1;
		}
		resources = null;
		System.gc();
		midlet.notifyDestroyed();
	}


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
    /**
     * Runs one frame: boot image, input latch, timing, scene-change reset, per-screen update,
     * per-screen draw, FPS overlay, sound queue and deferred panel. The update and draw steps each
     * sit in their own try block, so an exception in the update still lets the frame draw; an
     * exception outside them sets menuIndex to -1, which no screen branch here matches.
     */
    public final void paint(Graphics gfx) {
        // Until index reaches 1 only a black screen with image centred is shown (anchor 3 is
        // HCENTER | VCENTER). Each such call also passes one more of the first 20 checkValues
        // entries through decodeCheck, so that work is spread over 20 frames.
        if (index < 1) {
            if (scrollX2 < 20) {
                stringTable[scrollX2] = decodeString(stringTable[scrollX2]);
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
        if (isSuspended || painting) {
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
        if ((timeStep = (int) ((frameStartTime = getMillis()) - prevFrameStart)) > 1000) {
            timeStep = 1000;
        }
        prevFrameStart = frameStartTime;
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
                fullRedrawFrames = 4;
                inputDelay = 0;
                if (resumePending && (menuIndex == 5 || menuIndex == 6 && selectedTab == 1 && lastAction != 241)) {
                    playScreenMusic();
                }
                resetKeys();
            }

            // Counts down the forced full-repaint frames; each one sets both flag words to -1
            // before the update step runs.
            if (fullRedrawFrames > 0) {
                fullRedrawFrames--;
                dirtyFlags = -1;
                dirtyMask = -1;
            }

            try {
                // Per-screen update step
                if (menuIndex == 0) {
                    // Tick 1 binds the paint Graphics for Sprite and allocates the 71 sprite
                    // slots, their flags and 28 resource flags before anything is loaded.
                    if (animTimer == 1) {
                        screenGraphics = graphics;
                        Sprite.graphics = graphics;
                        BattleUnit.spriteSheets = sprites = new Sprite[71];
                        flagArr = new short[71];
                        soundFlags = new byte[28];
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

                        sprites[3].codeTable = readBytes(6);
                        sprites[4].codeTable = sprites[3].codeTable;
                        sprites[3].codeTable = sprites[3].codeTable;
                        sprites[3].priority = 1;
                        sprites[4].priority = 1;
                        sprites[3].priority = 1;

                        // Entries 7 to 17 of /2 are data tables cast to their array types; a cast
                        // that does not fit throws, and the update try block then drops the rest
                        // of this tick.
                        loadResource("/2");
                        sinTable = (int[]) readObject(7);
                        shiftTable = (int[]) readObject(8);
                        closeStream();
                        menuLayouts = (short[][]) readObject(9);
                        BattleUnit.animTable = (short[][]) readObject(10);
                        BattleUnit.unitTypes = (short[][]) readObject(11);
                        BattleUnit.costTable = (short[][]) readObject(12);
                        BattleUnit.stats = (short[]) readObject(13);
                        BattleUnit.upgradeValues = (short[]) readObject(14);
                        BattleUnit.waveTable = (short[]) readObject(15);
                        BattleUnit.spriteIndex = (short[]) readObject(16);

                        // Adjusts the loaded unit table after loading: type 14 gets 10 in column
                        // 15, and each of the other 22 types whose column 22 is nonzero gets 10 in
                        // column 12.
                        BattleUnit.unitTypes[14][15] = 10;
                        for (int type = 0; type < 23; type++) {
                            if (type != 14 && BattleUnit.unitTypes[type][22] != 0) {
                                BattleUnit.unitTypes[type][12] = 10;
                            }
                        }

                        actionBytes = (byte[]) readObject(17);

                        // A single road table is read: loadGridSize(18) sets mapWidth and
                        // mapHeight, which are copied to roadTableRowLength and roadTableRowCount (row length,
                        // row count) before entry 19 supplies the table bytes.
                        routeTables = new byte[1][];
                        for (int grid = 0; grid < 1; grid++) {
                            loadGridSize(18);
                            roadTableRowLength = mapWidth;
                            roadTableRowCount = mapHeight;
                            routeTables[0] = readBytes(19);
                        }
                        closeStream();
                    } else if (animTimer == 4) {
                        // Restores progress from the saved record, accepted only if byte 0 is 11
                        // and it is exactly 53 bytes long. Byte 1 is the sound flag, 2 the volume,
                        // 3 the saved slot, 8 the unlocked level, 9 the current level, bit 0 of 10
                        // the new-level-shown flag, 11 to 22 one byte per level, an int at 23 and
                        // 13 shorts from 27 (27 + 13 * 2 = 53).
                        upgradeStates = new short[13];
                        byte[] data;
                        if ((data = loadRecord("Settlers")) != null) {
                            if (data[0] != 11) {
                                data = null;
                            } else if (data.length == 53) {
                                currentStage = data[2];
                                canSelect = data[1] == 1;
                                bonusCounter = getInt(data, 23);
                                highestUnlockedLevel = data[8];
                                levelIndex = data[9];
                                newLevelAnnounced = (data[10] & 1) != 0;
                                for (int level = 0; level < 12; level++) {
                                    levelStars[level] = data[11 + level];
                                }
                                if (upgradeStates != null) {
                                    for (int level = 0; level < 13; level++) {
                                        upgradeStates[level] = getShort(data, 27 + (level << 1));
                                    }
                                }
                                savedIndex = data[3];
                            } else {
                                data = null;
                            }
                        }

                        // A missing, wrong-version or wrong-length record all end here: progress
                        // is reset and sound is on at volume 100.
                        if (data == null) {
                            resetProgress();
                            currentStage = 100;
                            canSelect = true;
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
                        textBytes = new byte[360];
                        resetBuffer((byte[]) null);
                        textBuffer = new StringBuffer(15);
                        objects = new BattleUnit[200];
                        initSequences();
                        BattleUnit.camera = camera = new BattleUnit();
                        player = new BattleUnit(1, new int[1], 69, 0, 0, -1);
                        statValues = new int[39];
                        resourceAmounts = new short[23];
                        cellLevels = new byte[23];
                        resourceDirty = new byte[10];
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
                        // After tick 160 the splash ends: the backdrop is set up, the 20 menuKeyCodes
                        // entries are filled, and introPlayed makes loading screen 3 open the
                        // first scene before startGame(29, 1) is called.
                        musicOn = false;
                        Backdrop.init(GloftSETT.instance);
                        (menuKeyCodes = new int[20])[0] = 0;
                        menuKeyCodes[1] = 21;
                        menuKeyCodes[2] = 32;
                        menuKeyCodes[3] = 23;
                        menuKeyCodes[4] = 24;
                        menuKeyCodes[5] = 25;
                        menuKeyCodes[6] = 1;
                        menuKeyCodes[7] = 2;
                        menuKeyCodes[8] = 3;
                        menuKeyCodes[9] = 4;
                        menuKeyCodes[10] = 5;
                        menuKeyCodes[11] = 6;
                        menuKeyCodes[12] = 7;
                        menuKeyCodes[13] = 8;
                        menuKeyCodes[14] = 9;
                        menuKeyCodes[15] = 10;
                        menuKeyCodes[16] = 0;
                        menuKeyCodes[17] = 11;
                        menuKeyCodes[18] = 25;
                        menuKeyCodes[19] = 26;
                        introPlayed = true;
                        startGame(29, 1);
                    }

                    // The splash changes phase at ticks 40, 64 and 88 (see the draw step). The
                    // first 40 ticks repaint every frame for the animation and the first logo
                    // frame, ticks 64 and 88 repaint once for the next still image, and the text
                    // phase drawn at 88 stays until tick 160.
                    if (animTimer <= 40 || animTimer == 64 || animTimer == 88) {
                        dirtyFlags = -1;
                    }
                } else if (menuIndex == 4) {
                    if (animTimer == 0) {
                        SoundPlayer.resetChannels();
                    }

                    switch (animTimer) {
                        case 1:
                            // Tick 1 saves the state and releases the menu assets before the level
                            // data is read.
                            saveState();
                            resetCaches();
                            break;
                        case 2:
                            // Each level uses seven consecutive entries of /6 from levelIndex *
                            // 7: grid size, terrain, objects, overlay, paths, triggers and extras,
                            // so level 2 reads entries 14 to 20. setLevel receives
                            // overlaySpriteSlots[levelIndex] - 61.
                            loadResource("/6");
                            loadGridSize(levelIndex * 7);
                            cellTiles = readBytes(levelIndex * 7 + 1);
                            cellOverlays = readBytes(levelIndex * 7 + 2);
                            buildingLayout = toShortArray(readBytes(levelIndex * 7 + 4));
                            mapData = readBytes(levelIndex * 7 + 3);
                            levelRecords = readBytes(levelIndex * 7 + 5);
                            levelScriptData = readBytes(levelIndex * 7 + 6);
                            clearRouteCells(overlaySpriteSlots[levelIndex] - 61);
                            closeStream();
                            break;
                        case 3:
                            markRequiredSprites();
                            queueDefaults();
                            break;
                        case 4:
                            unloadUnused();
                            releaseSounds();
                            System.gc();
                            loadStage(currentStage, levelIndex);
                            break;
                        case 5:
                            ensureBackBuffer(224, 192);
                            break;
                        case 6:
                            loadChunk("/4", 4, 58, frameSteps - animTimer, 1);
                            break;
                        case 7:
                            loadChunk("/5", 8, 62, frameSteps - animTimer, 2);
                            break;
                        case 8:
                            loadChunk("/3", 52, 6, frameSteps - animTimer - 1, 10);
                            break;
                        case 10:
                            releaseSlots(frameSteps - animTimer - 1 - 9, 70);
                            break;
                        case 11:
                            loadSound(frameSteps - animTimer - 1 - 9 - 69);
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
                            // start play, the camera is placed from followTarget when the levelCheck
                            // comparison holds, and the first free panel is shown.
                            if (isKeyDown(5)) {
                                resetKeys();
                                setDisplayMode(8);
                                gameState = 0;
                                if (keyCheckB2 == computeKey(stringTable[11]) - keyOffset) {
                                    camera.x = -followTarget.x + 22528;
                                    camera.y = -followTarget.y + 21248;
                                }
                                if (levelIndex != lastStartedLevel) {
                                    lastStartedLevel = levelIndex;
                                }
                                playSound(0, levelMusicId(), 1);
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
                    // frameSteps advances every frame of this screen, including the waiting
                    // frames of tick 13.
                    frameSteps++;
                } else if (menuIndex == 3) {
                    // Loading screen for returning to the menu; it also runs once after the splash
                    // with introPlayed set.
                    if (animTimer == 0) {
                        SoundPlayer.resetChannels();
                    }

                    if (animTimer == 1) {
                        // updateStatistics runs only when coming back from play, not on the first
                        // launch and not when resuming after the menu sequence.
                        if (!introPlayed && !resumePushedState) {
                            updateStatistics();
                        }
                    } else if (animTimer == 2) {
                        clearSpriteFlags();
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
                        clearSoundFlags();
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
                        releaseSounds();
                        resetCaches();
                        System.gc();
                        loadStage(currentStage, 12);
                    } else if (animTimer == 4) {
                        ensureBackBuffer(176, 220);
                    } else if (animTimer == 5) {
                        loadChunk("/5", 8, 62, frameSteps - animTimer, 8);
                    } else if (animTimer == 6) {
                        loadChunk("/3", 52, 6, frameSteps - animTimer - 7, 2);
                    } else if (animTimer == 7) {
                        releaseSlots(frameSteps - animTimer - 7 - 1, 70);
                    } else if (animTimer == 8) {
                        loadSound(frameSteps - animTimer - 7 - 1 - 69);
                    } else if (animTimer == 9) {
                        // Tick 9 chooses where to go: on first launch scene 3 opens in display
                        // mode 5; otherwise the saved state is popped and, unless resuming, either
                        // map scene 8 is entered (levelEnded) or a second state is popped. Either
                        // way the menu reopens with a full repaint.
                        if (introPlayed) {
                            setScene(3, 1);
                            setDisplayMode(5);
                            introPlayed = false;
                        } else {
                            popState();
                            if (!resumePushedState) {
                                if (levelEnded) {
                                    enterScene(8);
                                } else {
                                    popState();
                                }
                            }
                        }
                        playScreenMusic();
                        dirtyMask = -1;
                        dirtyFlags = -1;
                        resumePushedState = false;
                        System.gc();
                    }
                    frameSteps++;
                } else if (menuIndex == 5) {
                    if (advanceSequences() == 1) {
                        finishSequence();
                        resumePushedState = true;
                        pushState();
                        setDisplayMode(3);
                        sprites[64] = null;
                        dirtyFlags = -1;
                        dirtyMask = -1;
                    }

                    switch (sceneId) {
                        // Level map: each direction key asks findSlotValue for the level linked in
                        // that direction, where -1 means none. A move is taken only when no flash
                        // is running; selection becomes level + 1 and hiddenMask restarts so
                        // the cursor is lit at once.
                        case 1: {
                            levelCursorAnim.advanceFrame();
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

                            if (picked != -1 && inputDelay == 0) {
                                menuSelection = picked + 1;
                                hiddenMask = 0;
                                dirtyFlags = -1;
                                break;
                            }
                            checkSelect(13);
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

                            scrollLineY += step;
                            // Moving up: when the first line's bottom (scrollLineY + firstLineHeight)
                            // passes y 27 that line is dropped, scrollLineIndex advances (128 wraps to
                            // 0) and its height is added back. For example offset 5 with firstLineHeight
                            // 20 gives 25, which is below 27, so the offset becomes 25.
                            if (step < 0) {
                                if (scrollLineY + firstLineHeight < 27) {
                                    if (scrollLineIndex == 128) {
                                        scrollLineIndex = 0;
                                    } else {
                                        scrollLineIndex++;
                                    }
                                    scrollLineY += firstLineHeight;
                                }
                            } else if (scrollLineY > 27) {
                                if (scrollLineIndex == 0) {
                                    scrollLineIndex = 128;
                                } else {
                                    scrollLineIndex--;
                                }
                                loadLayerBytes(3, auxTables[scrollLineIndex], 17, 158);
                                scrollLineY = scrollLineY - Sprite.textHeight - itemLimit;
                            }
                            checkSelect(1);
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
                            scrollHelpPage();
                            break;
                        default:
                            checkSelect(15);
                            break;
                    }
                } else if (menuIndex == 6) {
                    // Keys 19 and 18 run commands 36 and 35, the same ids this screen's draw step
                    // shows as soft-key labels.
                    if (isKeyDown(19)) {
                        runCommand(36);
                    } else if (isKeyDown(18)) {
                        runCommand(35);
                    }
                } else if (menuIndex == 8) {
                    tick();
                } else if (menuIndex == 9) {
                    // On entering a menu page, page 9 selects its first item, and every page other
                    // than 7, 18 and 19 shows the first free panel.
                    if (sceneChanged) {
                        if (sceneId == 9) {
                            menuSelection = 1;
                        } else if (sceneId != 7 && sceneId != 18 && sceneId != 19) {
                            playSound(0, levelMusicId(), 1);
                        }
                    }

                    // Generic menu input uses mode 15 on page 9 and 7 elsewhere; it is skipped
                    // while a dialog is open and on page 19, which moves its own cursor.
                    if (!dialogOpen && sceneId != 19) {
                        int inputMode = 7;
                        if (sceneId == 9) {
                            inputMode = 15;
                        }
                        checkSelect(inputMode);
                    }

                    if (sceneId == 13) {
                        if (!dialogOpen) {
                            // Message page: keys 5 and 6 confirm with the left soft-key entry;
                            // keys 2 and 1 move to the previous or next selectable message through
                            // findNextSelectable with -1 or 1, where -1 means none left in that
                            // direction.
                            if (isKeyDown(5) || isKeyDown(6)) {
                                runCommand(currentLayout[currentLayout.length - 2]);
                            }
                            if (chatMessageCount != 0) {
                                int next = -1;
                                if (isKeyDown(2)) {
                                    next = findNextSelectable(focusIndex, -1);
                                }
                                if (isKeyDown(1)) {
                                    next = findNextSelectable(focusIndex, 1);
                                }
                                if (next != -1) {
                                    selectRow(next);
                                }
                            }
                        }
                    } else if (sceneId == 12) {
                        // On full-redraw frames the right soft key becomes the selected item's
                        // action, or 1 when the item carries 0x1000.
                        int action = currentLayout[menuSelection] & 0x7ff;
                        if ((dirtyFlags & 0x18) != 0) {
                            if ((currentLayout[menuSelection] & 0x1000) != 0) {
                                currentLayout[currentLayout.length - 1] = 1;
                            } else {
                                currentLayout[currentLayout.length - 1] = (short) action;
                            }
                        }
                    } else if (sceneId == 15) {
                        // Runs only when the itemCheck comparison holds. Same soft-key rule with
                        // mask 0x1800; in addition, action 163 on a level with no stars falls back
                        // to 1, with selection - 1 as the level index.
                        if (checkSeedA == computeKey(stringTable[0]) - keyOffset) {
                            int action = currentLayout[menuSelection] & 0x7ff;
                            if ((dirtyFlags & 0x18) != 0) {
                                if ((currentLayout[menuSelection] & 0x1800) != 0) {
                                    currentLayout[currentLayout.length - 1] = 1;
                                } else {
                                    currentLayout[currentLayout.length - 1] = (short) action;
                                }
                                if (action == 163 && currentLayout[currentLayout.length - 1] == action) {
                                    int level = menuSelection - 1;
                                    if (rateRatio(upgradeStates[level] & 0xff) == 0) {
                                        currentLayout[currentLayout.length - 1] = 1;
                                    }
                                }
                            }
                        }
                    } else if (sceneId == 10) {
                        updateStoreInput();
                    } else if (sceneId == 14) {
                        // Offers are stored as six ints each, so offer 2 starts at 12; selectItem
                        // is called for indices 1 to 4 with entries start + 2 to start + 5.
                        int offer = focusSlot * 6;
                        selectNodeOnKey(1, offer + 2);
                        selectNodeOnKey(2, offer + 3);
                        selectNodeOnKey(3, offer + 4);
                        selectNodeOnKey(4, offer + 5);
                    } else if (sceneId == 19) {
                        scrollHelpPage();
                    }
                } else if (menuIndex == 10) {
                    // Minigames; see gameMode and phase. Entering this screen already in phase 2
                    // calls advanceTurn first.
                    if (sceneChanged && phase == 2) {
                        resetPhase();
                    }

                    if (gameMode == 0) {
                        if (phase == 1) {
                            // Key 5 on the instructions returns to the intro if the game has not
                            // started, or goes on to play; animating is cleared in both cases.
                            if (isKeyDown(5)) {
                                if (!loaded) {
                                    phase = 0;
                                } else {
                                    phase = 2;
                                }
                                timerRunning = false;
                            }
                        } else if (phase == 2) {
                            if (isKeyDown(18)) {
                                resetPhase();
                            }

                            // A card can be turned only when it is neither flipping nor face up
                            // (bits 0x40 and 0x80 both clear) and no comparison is pending. It
                            // takes the first free flip slot, whose number is stored in bits 12 to
                            // 15; with both slots busy the press does nothing.
                            if (isKeyDown(5) && (cardFlags[cardCursor] & 0xc0) == 0 && compareDelay == -1) {
                                int slot = -1;
                                if (cardSlots[0] == -1) {
                                    slot = 0;
                                } else if (cardSlots[1] == -1) {
                                    slot = 1;
                                }
                                boolean flipped;
                                if (slot != -1) {
                                    cardSlots[slot] = 0;
                                    cardFlags[cardCursor] = cardFlags[cardCursor] & ~0xf000 | slot << 12;
                                    flipped = true;
                                } else {
                                    flipped = false;
                                }
                                if (flipped) {
                                    cardFlags[cardCursor] |= 0x40;
                                }
                            }

                            // Arrow keys move the cursor over the cardCount cards through
                            // moveGridCursor.
                            cardCursor = moveCursor(cardCursor, cardCount);
                        } else if (phase == 3 && isKeyDown(5)) {
                            endMiniGame();
                        }
                    } else if (gameMode == 1) {
                        // The quiz runs only while the stageCheck comparison holds.
                        if (keyCheckD == computeKey(stringTable[18]) - keyOffset) {
                            if (phase == 1) {
                                if (isKeyDown(5)) {
                                    if (!loaded) {
                                        phase = 0;
                                    } else {
                                        phase = 2;
                                        // Starting play draws the first question and opens
                                        // answering.
                                        generateProblem();
                                        isMoving = true;
                                    }
                                    timerRunning = false;
                                }
                            } else if (phase == 2) {
                                if (isKeyDown(18)) {
                                    resetPhase();
                                } else if (isMoving && lowestKeyPressed() != -1 && answerFeedbackTicks < 0 && speedLevel > 0) {
                                    if (isKeyDown(7)) {
                                        chosenOp = 1;
                                    } else if (isKeyDown(1)) {
                                        chosenOp = 2;
                                    } else if (isKeyDown(9)) {
                                        chosenOp = 3;
                                    } else if (isKeyDown(3)) {
                                        chosenOp = 4;
                                    } else if (isKeyDown(5)) {
                                        chosenOp = 5;
                                    } else if (isKeyDown(4)) {
                                        chosenOp = 6;
                                    } else if (isKeyDown(13)) {
                                        chosenOp = 7;
                                    } else if (isKeyDown(2)) {
                                        chosenOp = 8;
                                    } else if (isKeyDown(15)) {
                                        chosenOp = 9;
                                    } else if (isKeyDown(6)) {
                                        chosenOp = 0;
                                    }

                                    // answer stays -1 if the pressed key maps to no digit, so
                                    // nothing is submitted; a correct digit raises quizCorrectCount
                                    // before submitAnswer.
                                    if (chosenOp != -1) {
                                        if (targetValue == chosenOp) {
                                            quizCorrectCount++;
                                        }
                                        stopMoving();
                                    }
                                }
                            } else if (phase == 3 && isKeyDown(5)) {
                                endMiniGame();
                            }
                        }
                    } else if (gameMode == 2) {
                        if (phase == 1) {
                            if (isKeyDown(5)) {
                                if (!loaded) {
                                    phase = 0;
                                    timerRunning = false;
                                } else {
                                    phase = 2;
                                    // Play resumes with animating cleared only if recall has
                                    // already begun; during the reveal it keeps its value.
                                    if (gridState == 3) {
                                        timerRunning = false;
                                    }
                                }
                            }
                        } else if (phase == 2) {
                            if (isKeyDown(18)) {
                                resetPhase();
                            }

                            // Recall: key 5 compares the picked symbol with the next sequence
                            // card, shows that card (0x80), counts a match or marks it wrong with
                            // 0x200, and finishes after the last card. For a sequence of 4, the
                            // fourth pick sets gridCursor to 4 and calls finishRecall.
                            if (gridState == 3) {
                                if (isKeyDown(5)) {
                                    int expected = recallSequence[gridCursor] & 0x1f;
                                    int chosen = recallChoices[choiceCursor] & 0x1f;
                                    recallSequence[gridCursor] |= 0x80;
                                    if (expected == chosen) {
                                        resultCounter++;
                                    } else {
                                        recallSequence[gridCursor] |= 0x200;
                                    }
                                    if (++gridCursor == gridSize) {
                                        finishModeTwo();
                                    }
                                }
                                // The choice cursor moves over the 12 choices through
                                // moveGridCursor.
                                choiceCursor = moveCursor(choiceCursor, 12);
                            }
                        } else if (phase == 3 && isKeyDown(5)) {
                            endMiniGame();
                        }
                    }

                    // Key 19 restarts through startGame(241, 1); the quiz also resets the fall,
                    // feedback and answer and draws a new question.
                    if (isKeyDown(19)) {
                        startGame(241, 1);
                        if (gameMode == 1) {
                            slideOffset = 0;
                            answerFeedbackTicks = -1;
                            chosenOp = -1;
                            generateProblem();
                        }
                    }
                } else if (menuIndex == 11) {
                    updateMenu();
                }
            } catch (Exception ignored) {
            }

            // Drawing is skipped while animTimer is negative; Sprite and BattleUnit draw to this
            // frame's Graphics.
            if (animTimer >= 0) {
                Sprite.graphics = graphics;
                BattleUnit.graphics = graphics;
                try {
                    switch (menuIndex) {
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
                                        int frame = sprites[0].getFrameCount(0) - 1 >= animTimer ? animTimer : sprites[0].getFrameCount(0) - 1;
                                        sprites[0].drawAnimFrame(0, frame, 88, 110, 0);
                                    }
                                } else if (animTimer < 64) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    if (sprites[1] != null) {
                                        loadLayerBytes(3, auxTables[129], 3, 176);
                                        int logoHeight = sprites[1].getFrameHeight(0);
                                        // The logo, a 20-pixel gap and the text are centred as one
                                        // block around y 110. With logo height 40 and text height
                                        // 12: logoY = 110 - 36 + 20 = 94, and textY = 94 + 20 + 20
                                        // + 6 = 140.
                                        int logoY = 110 - (Sprite.textHeight + 20 + logoHeight >> 1) + (logoHeight >> 1);
                                        sprites[1].drawFrame(0, 88, logoY, 0);
                                        int textY = logoY + ((logoHeight >> 1) + 20 + (Sprite.textHeight >> 1));
                                        sprites[3].setPalette(0);
                                        drawLayer(3, 88, textY);
                                    }
                                } else if (animTimer < 88) {
                                    graphics.setColor(-2570064);
                                    graphics.fillRect(0, 0, 176, 220);
                                    if (sprites[2] != null) {
                                        sprites[2].drawFrame(0, 88, 110, 0);
                                    }
                                } else if (animTimer < 160) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    sprites[3].setPalette(0);
                                    drawBuffer(3, auxTables[7], 88, 110, 3, 176, -1);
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
                                int titleIndex = 73 + levelIndex % 11;
                                sprites[4].setPalette(0);
                                drawBuffer(4, textTable[titleIndex], 88, 105, 3, 126, -1);
                                dirtyFlags = 0;
                            }

                            // Before tick 12 a loading bar is drawn; afterwards the prompt area,
                            // its text width plus one pixel, is cleared every frame and the prompt
                            // drawn only while blinkOn, which makes it blink.
                            if (animTimer < 12) {
                                drawProgress(195, 118);
                            } else {
                                loadLayerBytes(4, textTable[9], 3, -1);
                                int promptWidth = Sprite.textWidth + 1;
                                fillBackground(88 - (promptWidth >> 1), 187, promptWidth, 16);
                                if (blinkOn) {
                                    drawLayer(4, 88, 195);
                                }
                            }
                            break;
                        case 3:
                            // The first launch gets a plain background; later returns get the
                            // framed one with sprite 62's icon 61 at the top. The loading bar is
                            // redrawn every frame either way.
                            if (dirtyFlags != 0) {
                                graphics.setClip(0, 0, 176, 220);
                                if (!introPlayed) {
                                    drawFrame(0, 0, 176, 220);
                                } else {
                                    fillBackground(0, 0, 176, 220);
                                }
                                if (!introPlayed) {
                                    sprites[62].drawFrame(61, 88, 20, 0);
                                }
                                dirtyFlags = 0;
                            }
                            drawProgress(195, 113);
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

                            switch (sceneId) {
                                case 7:
                                case 9:
                                    // Pages 7 and 9 redraw the frame, title and list only on full
                                    // redraws; the selection highlight is redrawn every frame on
                                    // top.
                                    if ((dirtyFlags & 8) != 0 || (dirtyFlags & 0x10) != 0) {
                                        drawFrame(25, 25, 126, 157);
                                        drawCursor(88, 41);
                                        drawMenuRows(117);
                                    }
                                    drawSelectedRow(117);
                                    break;
                                case 10:
                                    // Trade page, drawn only while the tradeCheck comparison
                                    // holds.
                                    if (checkSeedB == computeKey(stringTable[6]) - keyOffset) {
                                        drawFrame(0, 0, 176, 207);
                                        drawCursor(88, 17);

                                        // Owned items are laid out five per row, 30 pixels apart,
                                        // each row rowHeight tall (lineSpacing + 27, room for a
                                        // badge and its count). The block is centred on y 74, and
                                        // every row starts at columnX of the items still to place,
                                        // so a short last row is centred by itself.
                                        int rowHeight = Sprite.getFontHeight() + 25 + 2;
                                        int remaining;
                                        int rows = rowOf(remaining = countUsedSlots());
                                        int badgeX = columnX(remaining);
                                        int badgeY = 74 - (rows * rowHeight >> 1) + 12;
                                        int column = 0;
                                        int flipFrameCount = sprites[62].getFrameCount(6);
                                        for (int slot = 0; slot < 10; slot++) {
                                            if (resourceDirty[slot] != 0) {
                                                // An item whose flip animation is running (buildQueue
                                                // between 0 and the frame count) plays one frame per
                                                // paint; otherwise the static badge is drawn,
                                                // highlighted when it is the selection.
                                                if (buildQueue[slot] >= 0 && buildQueue[slot] < flipFrameCount) {
                                                    sprites[62].drawAnimFrame(6, buildQueue[slot], badgeX, badgeY, 0);
                                                    buildQueue[slot]++;
                                                } else {
                                                    drawBadge(slot, badgeX, badgeY, true, slot == tradeSlot, true);
                                                }
                                                sprites[3].setPalette(0);
                                                drawPanel(3, resourceAmounts[slot], badgeX, badgeY + 12 + 2, 17);
                                                if (slot == tradeSlot) {
                                                    sprites[62].drawFrame(28, badgeX, badgeY, 0);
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
                                        if (buildPending) {
                                            int giveSlot = -1;
                                            int getSlot = -1;
                                            if (tradeStep == 0) {
                                                getSlot = tradeSlot;
                                            } else if (tradeStep == 1) {
                                                getSlot = tradeTarget;
                                                if (tradeSlot != getSlot) {
                                                    giveSlot = tradeSlot;
                                                }
                                            } else if (tradeStep == 2) {
                                                getSlot = tradeTarget;
                                                giveSlot = tradeSource;
                                            }
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[153], 63, 122, 17, -1, -1);
                                            drawBuffer(4, textTable[154], 113, 122, 17, -1, -1);
                                            int tradeY = 122 + (Sprite.textHeight + 12 + 2);
                                            drawBadge(giveSlot, 63, tradeY, true, false, giveSlot != -1);
                                            drawBadge(getSlot, 113, tradeY, true, false, getSlot != -1);
                                            sprites[55].drawFrame(0, 88, tradeY, 0);
                                            if ((tradeStep == 1 || tradeStep == 2) && giveSlot != -1) {
                                                // Rate labels read "rate for 1": the give side shows
                                                // exchangeRate(get, give) and the get side shows 1.
                                                drawTitle(compareRatio(getSlot, giveSlot), 63, tradeY);
                                                drawTitle(1, 113, tradeY);
                                            }
                                            if (tradeStep == 2) {
                                                sprites[3].setPalette(0);
                                                drawPanel(3, compareRatio(tradeTarget, tradeSource) * tradeAmount, 49, tradeY, 10);
                                                drawPanel(3, tradeAmount, 129, tradeY, 6);
                                            }
                                            // Hint text: step 1 uses texts[157], step 2 texts[155]
                                            // and step 0 texts[156].
                                            int hintIndex = tradeStep == 1 ? 157 : tradeStep != 2 ? 156 : 155;
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[hintIndex], 88, 188, 3, 160, -1);
                                        }

                                        if (buildPending && tradeStep == 2) {
                                            // The bar shows how much of the largest tradeable
                                            // multiple is being given. With rate 3, amount 2 and
                                            // 10 held: filled = 80 * 6 = 480, divided by 10 / 3 *
                                            // 3 = 9, gives 53 of the 80 pixels.
                                            int filled = 80 * (compareRatio(tradeTarget, tradeSource) * tradeAmount);
                                            int rate = compareRatio(tradeTarget, tradeSource);
                                            BattleUnit.drawHealthBar(48, 170, 80, 9, 0, 16777215, filled / (resourceAmounts[tradeSource] / rate * rate));
                                            drawButton(9, animFrame >> 2 & 1, 48, 174, 0, false);
                                            drawButton(8, animFrame >> 2 & 1, 128, 174, 1, false);
                                        }
                                    }
                                    break;
                                case 11: {
                                    // Building page: selection - 1 is the building type, and
                                    // textHeight centres the two-line label and cost block around
                                    // y 59.
                                    int building = menuSelection - 1;
                                    int textHeight = getMenuHeight() - 2;
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawCursor(103, 16);
                                        if (enabledItemCount == 0) {
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[152], 103, 126, 3, 131, -1);
                                        } else if ((currentLayout[menuSelection] & 0x1000) != 0) {
                                            // For a locked building all 23 entries of
                                            // BattleUnit.alreadyListed are cleared and only this
                                            // building is revealed before its text is drawn.
                                            resetBuffer((byte[]) null);
                                            appendBytes(textTable[151]);
                                            for (int type = 0; type < 23; type++) {
                                                BattleUnit.alreadyListed[type] = 0;
                                            }
                                            BattleUnit.listMissingRequirements(building);
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textBytes, 103, 126, 3, 131, -1);
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[84 + building], 103, 39, 3, 131, -1);
                                        } else {
                                            int offset = readValue();
                                            sprites[4].setPalette(1);
                                            drawBuffer(4, textTable[84 + building], 103, 32 + offset, 3, -1, -1);
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[107 + building], 103, 169, 3, 131, -1);
                                            drawUnitIcon(building, 103, 110);
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[150], 103, 59 - (textHeight >> 1), 17, -1, -1);
                                        }
                                    }
                                    // The cost row is redrawn every frame when the building is not
                                    // locked and enabledItemCount is above 0.
                                    if ((currentLayout[menuSelection] & 0x1000) == 0 && enabledItemCount > 0) {
                                        drawBonusRow(103, 59 + (textHeight >> 1) - 12, BattleUnit.unitTypes[building], 2, 3, null, BattleUnit.unitTypes[building], 1, building);
                                    }
                                    drawItemList(7, 10, 29, 187, 5, 0, rowOffsets);
                                    // The right soft key is 42 only when none of 0x8000, 0x1000 or
                                    // 0x800 is set and enabledItemCount is above 0; otherwise 1.
                                    currentLayout[currentLayout.length - 1] = (short) ((currentLayout[menuSelection] & 0x9800) == 0 && enabledItemCount > 0 ? 42 : 1);
                                    break;
                                }
                                case 12: {
                                    BattleUnit unit;
                                    // Unit panel for the unit at BattleUnit.selectedIndex:
                                    // attributes[1] is its type and attributes[0] its state. When canUnitMove is
                                    // false the state text is appended to the name and the needs
                                    // and products rows are drawn.
                                    int type = (unit = getObject(BattleUnit.selectedIndex)).attributes[1];
                                    int state = unit.attributes[0];
                                    boolean ready = BattleUnit.canUnitMove(unit, false);
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawCursor(103, 21);
                                        resetBuffer(textTable[84 + type]);
                                        if (!ready) {
                                            appendChar(':');
                                            appendChar(' ');
                                            appendBytes(textTable[166 + state - 3]);
                                        }
                                        sprites[4].setPalette(0);
                                        drawBuffer(4, textBytes, 103, 43, 3, 131, -1);
                                        if (!ready) {
                                            int needHeight = getMenuHeight() - 2;
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[164], 103, 79 - (needHeight >> 1), 3, -1, -1);
                                            int needY = 79 + (needHeight >> 1) - 12;
                                            short[] needs = BattleUnit.unitTypes[unit.attributes[1]];
                                            int needSlots = BattleUnit.countSlots(unit.attributes[1]);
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
                                                drawTitle(unit.attributes[9], needX, needY);
                                                needX = needX - 25 - 2;
                                            }
                                            for (int slot = 0; slot < 3; slot++) {
                                                short need;
                                                // Slot values -1 and -2 are skipped and 100 ends the
                                                // list; each remaining need shows its icon and the
                                                // current count from attributes[6 + slot].
                                                if ((need = needs[12 + slot]) != -1 && need != -2) {
                                                    if (need == 100) {
                                                        break;
                                                    }
                                                    drawIcon(need, needX, needY, true);
                                                    drawTitle(unit.attributes[6 + slot], needX, needY);
                                                    needX = needX - 25 - 2;
                                                }
                                            }
                                            int makeHeight = getMenuHeight() - 2;
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[165], 103, 124 - (makeHeight >> 1), 3, -1, -1);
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
                                                drawTitle(BattleUnit.getCarryLoad(type), makeX, makeY);
                                            }
                                            if (makeSlots > 0) {
                                                int arrowX = makeX - 12 - 6 - 2;
                                                sprites[55].drawFrame(0, arrowX, makeY, 0);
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
                                            drawLabelled(25, 0, 103, 79);
                                            sprites[68].drawFrame(type, 103, 79, 0);
                                            int levelHeight = getMenuHeight() - 2;
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[179], 103, 124 - (levelHeight >> 1), 3, -1, -1);
                                            int maxLevel = BattleUnit.getUpgradeValue(type, 0);
                                            int reachedLevel = unit.attributes[32];
                                            int starY = 124 + (levelHeight >> 1) - 12;
                                            int starX = 103 - (25 * maxLevel + 2 * (maxLevel - 1) >> 1) + 12;
                                            for (int star = 0; star < maxLevel; star++) {
                                                drawBadge(10, starX, starY, true, false, star < reachedLevel);
                                                starX += 27;
                                            }
                                        }
                                        sprites[4].setPalette(0);
                                        int action;
                                        // Footer text: actions 161 and 162 use texts[172], or
                                        // texts[175] when the unit's state is 5; action 160 uses
                                        // 174, action 163 uses 176, and anything else 171 +
                                        // selection - 1.
                                        drawBuffer(4, textTable[(action = currentLayout[menuSelection] & 0x7ff) != 162 && action != 161
                                                ? action == 160 ? 174 : action == 163 ? 176 : 171 + menuSelection - 1
                                                : getObject(BattleUnit.selectedIndex).attributes[0] != 5 ? 172 : 175], 103, 169, 3, 131, -1);
                                    }
                                    drawItemList(7, 27, 29, 153, 4, state != 5 ? 36 : 40, null);
                                    break;
                                }
                                case 13:
                                    // Message page: the list is redrawn every frame because rows
                                    // animate.
                                    drawFrame(0, 0, 176, 207);
                                    messagesAnimating = false;
                                    if (chatMessageCount <= 0) {
                                        drawCursor(87, 12);
                                        sprites[4].setPalette(0);
                                        drawBuffer(4, textTable[148], 87, 116, 3, 130, -1);
                                    } else {
                                        drawCursor(87, 12);
                                        graphics.setClip(7, 12, 161, 183);
                                        int top = 39;
                                        // Rows are drawn from lastVisibleMessage down, stopping before a
                                        // row would pass y 194; each row advances top by its
                                        // height plus 6.
                                        for (int msg = lastVisibleMessage; msg >= 0 && top + messageSizes[msg] + 6 + messageOffsets[msg] <= 194; msg--) {
                                            int height = messageSizes[msg];
                                            int slide = 0;
                                            int icon = -1;
                                            int centerY = top + (height >> 1);
                                            if (isSelectable(msg)) {
                                                if (messageAnimFrames[msg] > 0) {
                                                    if (isMarked(msg)) {
                                                        int frames = sprites[62].getFrameCount(2);
                                                        sprites[62].drawAnimFrame(2, frames - messageAnimFrames[msg], 21, centerY, 0);
                                                    } else {
                                                        // A flashing unmarked row slides in from the right
                                                        // with a quadratic ease: flash 3 gives 130 pixels, 2
                                                        // gives 57, 1 gives 14 and 0 none. A marked row
                                                        // instead plays sprite 62's animation backwards as
                                                        // the count falls.
                                                        slide = 130 * messageAnimFrames[msg] * messageAnimFrames[msg] / 9;
                                                        icon = 22;
                                                    }
                                                    messagesAnimating = true;
                                                } else if (isMarked(msg)) {
                                                    icon = 23;
                                                } else {
                                                    icon = 22;
                                                }
                                            } else if (messageAnimFrames[msg] > 0) {
                                                int frames = sprites[62].getFrameCount(7);
                                                if (isMarked(msg)) {
                                                    sprites[62].drawAnimFrame(7, frames - messageAnimFrames[msg], 21, centerY, 0);
                                                } else {
                                                    slide = 130 * messageAnimFrames[msg] * messageAnimFrames[msg] / 9;
                                                    icon = 56;
                                                }
                                                messagesAnimating = true;
                                            } else if (isMarked(msg)) {
                                                icon = 42;
                                            } else {
                                                icon = 56;
                                            }
                                            // The flash count falls by one each drawn frame, so a
                                            // row's entry animation lasts as many frames as its
                                            // starting count.
                                            if (messageAnimFrames[msg] > 0) {
                                                messageAnimFrames[msg]--;
                                            }
                                            if (icon != -1) {
                                                sprites[62].drawFrame(icon, 21, centerY, 0);
                                            }
                                            int font;
                                            // Selectable rows use font 3 and the others font 4.
                                            if (isSelectable(msg)) {
                                                font = 3;
                                            } else {
                                                font = 4;
                                            }
                                            sprites[font].setPalette(0);
                                            drawBuffer(font, auxTables[messageTextIds[msg]], slide + 38, centerY, 6, 130, -1);
                                            top += height + 6;
                                            if (msg == focusIndex) {
                                                sprites[62].drawFrame(29, 21, centerY, 0);
                                            }
                                        }
                                        graphics.setClip(0, 0, 176, 220);
                                        // Scroll arrows appear only when findNextSelectable finds
                                        // another selectable row in that direction; they blink
                                        // with bit 2 of barFlags.
                                        int arrowHeight = sprites[62].getFrameHeight(sprites[62].frameIndex(0, 0));
                                        if (findNextSelectable(focusIndex, 1) != -1) {
                                            drawButton(0, barFlags >> 2 & 1, 21, 12 + arrowHeight, 0, true);
                                        }
                                        if (findNextSelectable(focusIndex, -1) != -1) {
                                            drawButton(1, barFlags >> 2 & 1, 21, 195 - arrowHeight, 2, true);
                                        }
                                        graphics.setClip(0, 0, 176, 220);
                                    }
                                    // Once nothing animates and the left soft key is 1, the soft
                                    // keys become 2 and 3, the dialog closes and the next frame
                                    // repaints fully.
                                    if (!messagesAnimating && currentLayout[currentLayout.length - 2] == 1) {
                                        currentLayout[currentLayout.length - 2] = 2;
                                        currentLayout[currentLayout.length - 1] = 3;
                                        dialogOpen = false;
                                        dirtyFlags = -1;
                                    }
                                    break;
                                case 14: {
                                    // Offer page: the first int of the offer is the unit type, and
                                    // the cost row is drawn only when bits 0x4 and 0x8 of its
                                    // second int are clear.
                                    int type = unitTreeNodes[6 * focusSlot];
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawPanel(10, 65, BattleUnit.getUpgradeValue(type, 0));
                                        sprites[4].setPalette(0);
                                        drawBuffer(4, textTable[107 + type], 88, 145, 3, 162, -1);
                                    }
                                    drawTreeNode(0, 88, 23, 44, 0, 0);
                                    if ((unitTreeNodes[6 * focusSlot + 1] & 0xc) == 0) {
                                        drawBonusRow(88, 183, BattleUnit.unitTypes[type], 2, 3, null, BattleUnit.unitTypes[type], 1, type);
                                    }
                                    break;
                                }
                                case 15: {
                                    // Level selection: selection - 1 is the level, locked comes
                                    // from 0x1000 and playable from action 163; the box at the
                                    // bottom holds the level goal while it has no stars, or its
                                    // stars once it has some.
                                    int level = menuSelection - 1;
                                    int locked = (currentLayout[menuSelection] & 0x1000) != 0 ? 1 : 0;
                                    int playable = (currentLayout[menuSelection] & 0x7ff) == 163 ? 1 : 0;
                                    int textHeight = getMenuHeight();
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(0, 0, 176, 207);
                                        drawCursor(88, 18);
                                        graphics.setColor(-663123);
                                        graphics.drawRect(17, 155, 142, 41);
                                        if (playable != 0) {
                                            if (hasPassingGrade(level)) {
                                                if (rateRatio(upgradeStates[level] & 0xff) == 0) {
                                                    sprites[4].setPalette(0);
                                                    resetBuffer(textTable[213 + level]);
                                                    replacePlaceholder('^', upgradeLevel(level));
                                                    drawBuffer(4, textBytes, 88, 175, 3, 140, -1);
                                                } else {
                                                    sprites[4].setPalette(0);
                                                    drawBuffer(4, textTable[226], 88, 175 - (textHeight >> 1), 17, -1, -1);
                                                }
                                            } else if (locked == 0) {
                                                sprites[4].setPalette(0);
                                                drawBuffer(4, textTable[226], 88, 175 - (textHeight >> 1), 17, -1, -1);
                                            }
                                        }
                                    }
                                    if (playable != 0) {
                                        if (hasPassingGrade(level)) {
                                            if (rateRatio(upgradeStates[level] & 0xff) != 0) {
                                                drawStatsBar(level, 17, 142, 175 + (textHeight >> 1) - 12, 6);
                                            }
                                        } else if (locked == 0) {
                                            drawStatsBar(level, 17, 142, 175 + (textHeight >> 1) - 12, 6);
                                        } else {
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[227], 88, 175, 17, 142, -1);
                                        }
                                    }
                                    int arrowHeight = sprites[62].getFrameHeight(sprites[62].frameIndex(0, 0)) + 2;
                                    // Three 29-pixel rows (87) and two arrows share 124 pixels,
                                    // and what is left is split into four gaps; an arrow height of
                                    // 10 gives (124 - 20 - 87) / 4 = 4.
                                    int gap = (124 - (arrowHeight << 1) - 87) / 4;
                                    int shown = 0;
                                    int rowY = 28 + arrowHeight + 14 + gap;
                                    // The highlight toggles every 4 ticks normally and every tick
                                    // while inputDelay is positive.
                                    int blinkShift = inputDelay <= 0 ? 2 : 0;
                                    int highlight = (hiddenMask >> blinkShift & 1) == 0 ? 1 : 0;
                                    int item = findFirstVisibleIndex(3);
                                    // At most three items are shown, starting at
                                    // findFirstVisibleIndex(3) and stopping before the two
                                    // soft-key entries at the end of currentLayout.
                                    while (item <= currentLayout.length - 3 && shown < 3) {
                                        // Hidden entries take no row
                                        if ((currentLayout[item] & 0x4000) != 0) {
                                            item++;
                                            continue;
                                        }
                                        int action = currentLayout[item] & 0x7ff;
                                        int label = -1;
                                        if (action == 160) {
                                            int cardFrame = 1;
                                            if (item == menuSelection && highlight != 0) {
                                                cardFrame = 0;
                                            }
                                            drawLabelled(25, cardFrame, 21, rowY);
                                            sprites[68].drawFrame(39, 21, rowY, 0);
                                            label = 174;
                                        } else {
                                            // Card look by priority: lit selection, then locked
                                            // (frame 2), then 0x8000 (card 24), then no stars,
                                            // then 0x800 (frame 3). Unselected rows are drawn only
                                            // on full redraws so the backdrop is not repainted
                                            // every frame.
                                            int stars = rateRatio(upgradeStates[item - 1] & 0xff);
                                            boolean unlocked = isUnlocked(item - 1);
                                            if (item == menuSelection || (dirtyFlags & 0x18) != 0) {
                                                int cardType = 25;
                                                int cardFrame = 1;
                                                if (item == menuSelection && highlight != 0) {
                                                    cardType = 25;
                                                    cardFrame = 0;
                                                } else if ((currentLayout[item] & 0x1000) != 0) {
                                                    cardType = 25;
                                                    cardFrame = 2;
                                                } else if ((currentLayout[item] & 0x8000) != 0) {
                                                    cardType = 24;
                                                    cardFrame = 0;
                                                } else if (stars == 0) {
                                                    cardType = 25;
                                                    cardFrame = 0;
                                                } else if ((currentLayout[item] & 0x800) != 0) {
                                                    cardType = 25;
                                                    cardFrame = 3;
                                                }
                                                drawLabelled(cardType, cardFrame, 21, rowY);
                                                if (unlocked) {
                                                    int starWidth = sprites[63].getFrameWidth(stars);
                                                    sprites[63].drawFrame(stars, 7 + (starWidth >> 1) + 14, rowY, 0);
                                                }
                                                if ((dirtyFlags & 0x18) != 0) {
                                                    // Labels come from texts[194 + level] for locked
                                                    // levels and texts[181 + level] otherwise, using
                                                    // item - 1 as the level.
                                                    label = ((currentLayout[item] & 0x1000) != 0 ? 194 : 181) + item - 1;
                                                }
                                            }
                                        }
                                        if (label != -1) {
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[label], 36, rowY, 6, 133, -1);
                                        }
                                        if (item == menuSelection) {
                                            sprites[62].drawFrame(28, 21, rowY, 0);
                                        }
                                        shown++;
                                        item++;
                                        rowY = rowY + gap + 29;
                                    }
                                    // Unused row positions are filled with sprite 62's icon 24 on
                                    // full redraws, so the list always shows three rows.
                                    if ((dirtyFlags & 0x18) != 0) {
                                        for (int empty = shown; empty < 3; empty++) {
                                            sprites[62].drawFrame(24, 21, rowY, 0);
                                            rowY = rowY + gap + 29;
                                        }
                                    }
                                    int first;
                                    // Up and down arrows appear while the selection is after the
                                    // first or before the last visible item; -1 from either lookup
                                    // hides its arrow.
                                    if ((first = findFirstFree()) >= 0 && menuSelection > first) {
                                        drawButton(0, barFlags >> 2 & 1, 21, 28 + arrowHeight, 0, true);
                                    }
                                    int last;
                                    if ((last = findLastFree()) >= 0 && menuSelection < last) {
                                        drawButton(1, barFlags >> 2 & 1, 21, 152 - arrowHeight, 2, true);
                                    }
                                    break;
                                }
                                case 16:
                                    // Building detail page: the heading text, two line breaks and
                                    // the building name between '~' marks go into the shared
                                    // buffer before drawing.
                                    if ((dirtyFlags & 0x18) != 0) {
                                        drawFrame(6, 8, 164, 196);
                                        resetBuffer(textTable[180]);
                                        appendChar('\n');
                                        appendChar('\n');
                                        appendChar('~');
                                        appendBytes(textTable[84 + labelIndex]);
                                        appendChar('~');
                                        sprites[4].setPalette(0);
                                        drawBuffer(4, textBytes, 88, 45, 3, 148, -1);
                                        sprites[4].setPalette(0);
                                        drawBuffer(4, textTable[107 + labelIndex], 88, 170, 3, 148, -1);
                                        drawUnitIcon(labelIndex, 88, 118);
                                    }
                                    break;
                                case 17:
                                    // Runs only when the infoCheck comparison holds and on a full
                                    // redraw. The lines from firstItem to lastItem are measured
                                    // first, each adding textHeight plus the font's priority, so
                                    // the frame is sized and centred around them before they are
                                    // drawn.
                                    if (checksum == computeKey(stringTable[5]) - keyOffset && (dirtyFlags & 8) != 0) {
                                        int totalHeight = 0;
                                        for (int line = firstItem; line <= lastItem; line++) {
                                            loadLayerBytes(4, textTable[line], 17, 140);
                                            totalHeight += Sprite.textHeight + sprites[4].priority;
                                        }
                                        drawFrame(8, 98 - (totalHeight >> 1), 160, 24 + totalHeight);
                                        int lineY = 110 - (totalHeight >> 1);
                                        for (int line = firstItem; line <= lastItem; line++) {
                                            sprites[4].setPalette(0);
                                            drawBuffer(4, textTable[line], 88, lineY, 17, 140, -1);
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

                            if (menuIndex != 6) {
                                drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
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
                            if (sceneId == 3) {
                                if (dirtyMask != 0) {
                                    redrawScreen(true);
                                }
                                if (getTimeChecked() - blinkTimer > 700L) {
                                    blinkOn = !blinkOn;
                                    blinkTimer = getTimeChecked();
                                    dirtyFlags = -1;
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                    if (blinkOn) {
                                        sprites[3].setPalette(0);
                                        drawBuffer(3, textTable[8], 88, 140, 3, -1, -1);
                                    }
                                    sprites[3].setPalette(0);
                                    drawBuffer(3, auxTables[130], 88, 217, 33, -1, -1);
                                }
                            } else if (sceneId == 1) {
                                // Level map backdrop: all level icons are drawn offscreen from 11
                                // down to 0, unlocked ones in style 0, then the map overlay and
                                // soft keys, so that later frames only copy it.
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 176, 220);
                                    for (int level = 11; level >= 0; level--) {
                                        drawStarIcon(level, level <= highestUnlockedLevel ? 0 : 1);
                                    }
                                    sprites[64].setPalette(0);
                                    sprites[64].drawFrame(0, 88, 110, 0);
                                    drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                graphics.setClip(0, 0, 176, 220);
                                int level = menuSelection - 1;
                                int lit = 0;
                                // Blink the newly unlocked level until it has been shown
                                if (!newLevelAnnounced && inputDelay <= 0) {
                                    lit = (newLevelBlinkTicks >> 2 & 1) != 0 ? 1 : 0;
                                    if (level != highestUnlockedLevel) {
                                        drawStarIcon(highestUnlockedLevel, lit != 0 ? 1 : 0);
                                    }
                                    if (--newLevelBlinkTicks <= 0) {
                                        newLevelAnnounced = true;
                                    }
                                }
                                // During a flash the cursor alternates every frame; otherwise it
                                // blinks with bit 3 of hiddenMask.
                                if (inputDelay > 0) {
                                    lit = (inputDelay & 1) == 0 ? 1 : 0;
                                } else if (newLevelAnnounced || level != highestUnlockedLevel) {
                                    lit = (hiddenMask >> 3 & 1) == 0 ? 1 : 0;
                                }
                                drawStarIcon(level, 0);
                                if (inputDelay <= 0 || lit != 0) {
                                    // The cursor is placed on the level's icon through sprite 64's
                                    // frame offsets for frame 35 + level, relative to the map
                                    // centre at 88, 110.
                                    int levelCursorX = 88 + sprites[64].getFrameOffsetX(35 + level);
                                    int levelCursorY = 110 + sprites[64].getFrameOffsetY(35 + level);
                                    int cursorFrame = 0;
                                    if (lit != 0) {
                                        cursorFrame = 1;
                                    }
                                    sprites[65].drawFrame(cursorFrame, levelCursorX, levelCursorY, 0);
                                    // A direction animation is drawn for each neighbouring level
                                    // that findSlotValue finds.
                                    if (findSlotValue(3) != -1) {
                                        sprites[65].drawAnimFrame(0, levelCursorAnim.frame, levelCursorX, levelCursorY, 0);
                                    }
                                    if (findSlotValue(4) != -1) {
                                        sprites[65].drawAnimFrame(1, levelCursorAnim.frame, levelCursorX, levelCursorY, 0);
                                    }
                                    if (findSlotValue(1) != -1) {
                                        sprites[65].drawAnimFrame(2, levelCursorAnim.frame, levelCursorX, levelCursorY, 0);
                                    }
                                    if (findSlotValue(2) != -1) {
                                        sprites[65].drawAnimFrame(3, levelCursorAnim.frame, levelCursorX, levelCursorY, 0);
                                    }
                                }
                                sprites[64].setPalette(0);
                                sprites[64].setPalette(0);
                                sprites[64].drawFrame(3, 88, 110, 0);
                                sprites[4].setPalette(0);
                                drawBuffer(4, textTable[47 + level], 88, 17, 3, -1, -1);
                            } else if (sceneId == 8) {
                                // Statistics page, built offscreen once: each label-and-number
                                // line comes from statValues, and the rank line at the bottom is
                                // centred as a whole.
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    drawFrame(0, 0, 176, 220);
                                    sprites[3].setPalette(0);
                                    drawBuffer(3, textTable[59], 88, 26, 3, -1, -1);
                                    sprites[4].setPalette(1);
                                    resetBuffer(textTable[60]);
                                    appendChar(' ');
                                    appendTime(statValues[0], false);
                                    drawBuffer(4, textBytes, 8, 49, 6, -1, -1);
                                    sprites[4].setPalette(0);
                                    appendCount(61, statValues[10], statValues[11]);
                                    drawStatusLine(66, statValues[12]);
                                    appendCount(62, statValues[2], statValues[3]);
                                    drawStatusLine(83, statValues[4]);
                                    appendCount(63, statValues[5], statValues[6]);
                                    drawStatusLine(100, statValues[7]);
                                    resetBuffer(textTable[64]);
                                    appendChar(' ');
                                    drawStatusLine(117, statValues[9]);
                                    sprites[34].drawFrame(3 + statValues[8], 8 + Sprite.textWidth, 117, 0);
                                    appendCount(65, statValues[13], statValues[14]);
                                    drawStatusLine(134, statValues[15]);
                                    resetBuffer(textTable[66]);
                                    appendChar(' ');
                                    appendInt(statValues[16]);
                                    drawBuffer(4, textBytes, 8, 151, 6, -1, -1);
                                    resetBuffer(textTable[67]);
                                    appendChar(' ');
                                    appendInt(statValues[18]);
                                    drawBuffer(4, textBytes, 8, 168, 6, -1, -1);
                                    sprites[62].drawFrame(18, 88, 178, 0);
                                    sprites[4].setPalette(0);
                                    // The rank line is centred as one block: labelWidth covers
                                    // texts[68] plus 19 pixels for the icon, the rank name ends at
                                    // rankX, the icon sits just left of the name and the label
                                    // starts at the block's left edge.
                                    int rank = statValues[1];
                                    loadLayerBytes(4, textTable[68], 6, -1);
                                    int labelWidth = 19 + Sprite.textWidth;
                                    loadLayerBytes(4, textTable[69 + rank], 10, -1);
                                    int totalWidth = labelWidth + Sprite.textWidth;
                                    int rankX = 88 + (totalWidth >> 1);
                                    drawLayer(4, rankX, 196);
                                    drawMarker(rank, rankX - (Sprite.textWidth + 3), 196);
                                    drawBuffer(4, textTable[68], 88 - (totalWidth >> 1), 196, 6, -1, -1);
                                    drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                            } else if (sceneId == 2) {
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    drawFrame(0, 0, 176, 220);
                                    drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                // The scroll lines are clipped to the window from y 27 to 193 and
                                // the window is cleared each frame.
                                graphics.setClip(9, 27, 159, 166);
                                fillBackground(9, 27, 159, 166);
                                sprites[3].setPalette(0);
                                int lineY = scrollLineY;
                                int line = scrollLineIndex;
                                // The 129 scrolling lines wrap around
                                while (lineY < 193) {
                                    loadLayerBytes(3, auxTables[line], 17, 158);
                                    drawLayer(3, 88, lineY);
                                    if (line == scrollLineIndex) {
                                        firstLineHeight = Sprite.textHeight + itemLimit;
                                    }
                                    lineY += Sprite.textHeight + itemLimit;
                                    if (line == 128) {
                                        line = 0;
                                    } else {
                                        line++;
                                    }
                                }
                                graphics.setClip(0, 0, 176, 220);
                            } else if (sceneId == 18) {
                                drawMainMenu();
                            } else if (sceneId == 19) {
                                drawOptionsMenu();
                            } else if (sceneId == 20) {
                                if (dirtyMask != 0) {
                                    bindOffscreen();
                                    drawFrame(0, 0, 176, 220);
                                    drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                sprites[3].setPalette(0);
                                drawBuffer(3, textTable[273], 88, 110, 3, 156, -1);
                            } else {
                                // Other menu pages: the full backdrop and the list are rebuilt
                                // offscreen, and only the selection is redrawn each frame.
                                if (dirtyMask != 0) {
                                    redrawScreen(menuIndex != 6);
                                    bindOffscreen();
                                    drawMenuRows(140);
                                    bindScreen();
                                }
                                if (dirtyFlags != 0) {
                                    drawOffscreen(0, 0);
                                }
                                drawSelectedRow(140);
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
                                loadLayerBytes(3, textTable[lastAction], 3, 139);
                                if (lastAction == 29) {
                                    drawBackground();
                                } else {
                                    clearScreen();
                                    int boxHeight = Sprite.textHeight + 37;
                                    drawFrame(0, 110 - (boxHeight >> 1), 176, boxHeight);
                                }
                                sprites[3].setPalette(0);
                                drawLayer(3, 88, 110);
                                drawIcons(36, 35, 217);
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
                                dirty = true;
                            }

                            if (gameState == 0) {
                                drawMap();
                                renderFrame();
                                drawBuffFade();
                            } else if (gameState == 1) {
                                if (checkSumB == computeKey(stringTable[13]) - keyOffset) {
                                    // Dialog over the map, drawn only while the dialogCheck
                                    // comparison holds. Bit 1 redraws the map and bit 2 the box;
                                    // the text is laid out at width 146 and the lines from
                                    // dialogFirstLine are drawn, clamped to the lines that exist, with
                                    // the text shifted up by dialogFirstLine * dialogLineHeight.
                                    if (dialogTextBase != -1) {
                                        if ((dirtyFlags & 1) != 0) {
                                            drawMap();
                                            renderFrame();
                                        }
                                        if (((dirtyFlags &= ~1) & 2) != 0) {
                                            dirtyFlags &= ~2;
                                            drawFrame(dialogSlideX + 1, 106, 174, 80);
                                            if (dialogSlideX == 0) {
                                                sprites[4].setPalette(0);
                                                drawBuffer(4, textTable[12], dialogSlideX + 15 + 73, 179, 33, -1, -1);
                                            }
                                            int lines = linesToAdvance(dialogFirstLine, dialogLinesPerBox, dialogLineCount);
                                            sprites[4].setPalette(0);
                                            byte[] text = auxTables[dialogTextBase + dialogPage];
                                            int textX = dialogSlideX + 15;
                                            int textY = 122 - dialogFirstLine * dialogLineHeight;
                                            int lastShown = dialogFirstLine + lines - 1;
                                            int length = text != textBytes ? text.length : cursor;
                                            sprites[4].layout(text, 0, length, 20, 146, -1);
                                            if (lastShown > Sprite.lineCount - 1) {
                                                lastShown = Sprite.lineCount - 1;
                                            }
                                            sprites[4].render(textX, textY, Sprite.lineStarts[dialogFirstLine], Sprite.lineStarts[lastShown + 1]);
                                            graphics.setClip(0, 0, 176, 220);
                                        }
                                        // The dialog box slides in, halving its offset each frame
                                        if (dialogSlideX != 0) {
                                            dirtyFlags |= 3;
                                        }
                                        dialogSlideX /= 2;
                                    } else {
                                        drawMap();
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
                                if (checkSeedC2 == computeKey(stringTable[19]) - keyOffset) {
                                    drawMap();
                                    renderFrame();
                                }
                                drawBuffFade();
                            } else if (gameState == 4) {
                                drawMap();
                                renderFrame();
                                drawBuffFade();
                                // The full-screen message and its blinking prompt are drawn only
                                // while the stageCheck comparison holds.
                                if (keyCheckD == computeKey(stringTable[18]) - keyOffset) {
                                    graphics.setColor(14207152);
                                    graphics.fillRect(0, 0, 176, 220);
                                    sprites[3].setPalette(0);
                                    drawBuffer(3, textTable[72], 88, 103, 3, -1, -1);
                                    if (blinkOn) {
                                        sprites[3].setPalette(0);
                                        drawBuffer(3, textTable[9], 88, 157, 3, -1, -1);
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
                                    finishTrack();
                                }
                                if (phase != 0) {
                                    drawTimer();
                                }
                                int lastFlipFrame = sprites[62].getFrameCount(3) - 1;
                                // compareDelay counts down to 0 and then on to -1; the comparison
                                // below runs on the frame it reaches 0, seven frames after the
                                // second card finishes turning.
                                compareDelay = compareDelay < 0 ? -1 : --compareDelay;
                                // Two cards are open: keep them if they match, else turn them back
                                if (openCards[0] != -1 && openCards[1] != -1 && compareDelay == 0) {
                                    if ((cardFlags[openCards[0]] & 0x1f) != (cardFlags[openCards[1]] & 0x1f)) {
                                        cardFlags[openCards[0]] |= 0x20;
                                        cardFlags[openCards[1]] |= 0x20;
                                        cardFlags[openCards[0]] &= ~0x80;
                                        cardFlags[openCards[1]] &= ~0x80;
                                    } else if (--resultCounter == 0) {
                                        finishTrack();
                                    }
                                    cardFlags[openCards[0]] &= ~0x100;
                                    cardFlags[openCards[1]] &= ~0x100;
                                    openCards[1] = -1;
                                    openCards[0] = -1;
                                    cardSlots[1] = -1;
                                    cardSlots[0] = -1;
                                }
                                for (int card = 0; card < cardCount; card++) {
                                    // Cards sit on a 4-column grid with 29-pixel spacing from x 44
                                    // and y cardOriginY; card 5 is at x 73, y cardOriginY + 29.
                                    int x = 44 + card % 4 * 29;
                                    int y = cardOriginY + card / 4 * 29;
                                    if ((cardFlags[card] & 0x40) != 0 && phase != 3) {
                                        int slot = (cardFlags[card] & 0xf000) >> 12;
                                        // The flip animation is held during the instructions. On
                                        // its last frame the card becomes face up and open
                                        // (0x180), takes the first free openCards place, and the
                                        // comparison countdown starts once both places are taken.
                                        cardSlots[slot] += phase == 1 ? 0 : 1;
                                        sprites[62].drawAnimFrame(3, cardSlots[slot], x, y, 0);
                                        if (cardSlots[slot] == lastFlipFrame) {
                                            cardFlags[card] |= 0x180;
                                            cardFlags[card] &= ~0x40;
                                            if (openCards[0] == -1) {
                                                openCards[0] = card;
                                            } else if (openCards[1] == -1) {
                                                openCards[1] = card;
                                            }
                                            if (openCards[0] != -1 && openCards[1] != -1) {
                                                compareDelay = 7;
                                            }
                                        }
                                    } else if ((cardFlags[card] & 0x100) != 0) {
                                        drawLabelled(25, 0, x, y);
                                        int symbol = cardFlags[card] & 0x1f;
                                        sprites[68].drawFrame(symbol, x, y, 0);
                                    } else if ((cardFlags[card] & 0x80) != 0) {
                                        int symbol = cardFlags[card] & 0x1f;
                                        drawLabelled(25, 1, x, y);
                                        sprites[68].drawFrame(symbol, x, y, 0);
                                    } else {
                                        drawLabelled(24, 0, x, y);
                                    }
                                    if (card == cardCursor) {
                                        sprites[62].drawFrame(28, x, y, 0);
                                    }
                                }
                                if (phase == 0) {
                                    updateCountdown();
                                } else if (phase == 1) {
                                    drawMessageBox(231, -1);
                                } else if (phase == 3) {
                                    drawResult();
                                }
                            } else if (gameMode == 1) {
                                // Quiz: the question falls by quizParams[1][difficultyIndex]
                                // pixels per frame while answering; once its y would reach the
                                // line at 149 the current answer is submitted.
                                updateTimer();
                                if (isMoving && phase == 2) {
                                    if (21 + slideOffset < 149) {
                                        slideOffset += quizParams[1][difficultyIndex];
                                    } else {
                                        stopMoving();
                                    }
                                }
                                // After the last question and its feedback the results appear,
                                // scored against quizParams[0][difficultyIndex] questions.
                                if (speedLevel == 0 && answerFeedbackTicks <= 0) {
                                    phase = 3;
                                    progressPct = 100 * quizCorrectCount / quizParams[0][difficultyIndex];
                                    confirmSelection();
                                }
                                int questionY = 21 + slideOffset;
                                graphics.setClip(0, 0, 176, 149);
                                // The question is three cards 33 pixels apart from x 54: left
                                // operand, operator and right operand. Operator 0 shows texts[13];
                                // 1 to 3 show '/', '+' and '-' from the string.
                                for (int part = 0; part < 3; part++) {
                                    int x = 54 + part % 3 * 33;
                                    drawLabelled(25, part != 1 ? 0 : 2, x, questionY);
                                    if (phase == 2) {
                                        resetBuffer((byte[]) null);
                                        if (part == 0) {
                                            appendInt(leftValue);
                                        } else if (part == 2) {
                                            appendInt(operandValue);
                                        } else if (opType == 0) {
                                            appendBytes(textTable[13]);
                                        } else {
                                            appendChar("*/+-".charAt(opType));
                                        }
                                        sprites[4].setPalette(0);
                                        drawBuffer(4, textBytes, x, questionY, 3, -1, -1);
                                    }
                                }
                                graphics.setClip(0, 0, 176, 220);
                                drawLine(12, 149, 164, 149);
                                // answerFeedbackTicks counts down to 0 and then to -1. While positive
                                // the answer card shows frame 1 for right or 3 for wrong; at 0 the
                                // next question starts and answering reopens.
                                answerFeedbackTicks = answerFeedbackTicks < 0 ? -1 : --answerFeedbackTicks;
                                int answerFrame = 2;
                                if (answerFeedbackTicks > 0) {
                                    answerFrame = targetValue != chosenOp ? 3 : 1;
                                } else if (answerFeedbackTicks == 0) {
                                    isMoving = true;
                                    slideOffset = 0;
                                    chosenOp = -1;
                                    generateProblem();
                                }
                                drawLabelled(25, answerFrame, 88, 167);
                                sprites[62].drawFrame(28, 88, 167, 0);
                                if (chosenOp != -1) {
                                    resetBuffer((byte[]) null);
                                    appendInt(chosenOp);
                                    sprites[4].setPalette(0);
                                    drawBuffer(4, textBytes, 88, 167, 3, -1, -1);
                                }
                                resetBuffer(textTable[236]);
                                appendInt(speedLevel);
                                sprites[3].setPalette(0);
                                drawBuffer(3, textBytes, 88, 200, 33, -1, -1);
                                if (phase == 0) {
                                    updateCountdown();
                                } else if (phase == 1) {
                                    drawMessageBox(233, -1);
                                } else if (phase == 3) {
                                    drawResult();
                                }
                            } else if (gameMode == 2) {
                                if (updateTimer()) {
                                    finishModeTwo();
                                }
                                if (phase != 0) {
                                    drawTimer();
                                }
                                // The reveal timer adds the frame's milliseconds, except during
                                // the instructions.
                                colStep += phase == 1 ? 0 : timeStep;
                                int lastFlipFrame = sprites[62].getFrameCount(3) - 1;
                                for (int card = 0; card < 8; card++) {
                                    int x = 44 + card % 4 * 29;
                                    int y = boardWidth + card / 4 * 29;
                                    int cardType = 24;
                                    int cardFrame = 0;
                                    int symbol = -1;
                                    // Reveal: the card with 0x40 plays the flip animation, and its
                                    // static card is skipped by continue until the last frame. It
                                    // is then marked shown and the next card starts; after the
                                    // last card gridState becomes 2.
                                    if (gridState == 1) {
                                        if ((recallSequence[card] & 0x40) != 0 && phase != 3) {
                                            gridIndex += phase == 1 ? 0 : 1;
                                            sprites[62].drawAnimFrame(3, gridIndex, x, y, 0);
                                            if (gridIndex != lastFlipFrame) {
                                                continue;
                                            }
                                            recallSequence[card] |= 0x80;
                                            recallSequence[card] &= ~0x40;
                                            if (card + 1 < gridSize) {
                                                recallSequence[card + 1] |= 0x40;
                                                gridIndex = 0;
                                                colStep = 0;
                                            } else {
                                                gridState = 2;
                                            }
                                        }
                                    } else if (gridState == 2 && colStep >= 3000) {
                                        timerRunning = false;
                                        for (int pos = 0; pos < recallSequence.length; pos++) {
                                            recallSequence[pos] &= ~0x80;
                                            recallSequence[pos] |= 0x20;
                                        }
                                        gridState = 3;
                                    }
                                    // A card shows its symbol when it is marked shown and either
                                    // recall is running or the instructions are not on screen; a
                                    // wrong pick uses frame 3.
                                    if ((recallSequence[card] & 0x80) != 0 && gridState == 3 || (recallSequence[card] & 0x80) != 0 && phase != 1) {
                                        symbol = recallSequence[card] & 0x1f;
                                        cardType = 25;
                                        cardFrame = 1;
                                        if ((recallSequence[card] & 0x200) != 0) {
                                            cardFrame = 3;
                                        }
                                    }
                                    drawLabelled(cardType, cardFrame, x, y);
                                    if (symbol != -1) {
                                        sprites[68].drawFrame(symbol, x, y, 0);
                                    }
                                    if (card == gridCursor && gridState == 3) {
                                        sprites[62].drawFrame(28, x, y, 0);
                                    }
                                }
                                // The 12 choices are drawn face up on a 4-column grid from y
                                // boardHeight.
                                for (int choice = 0; choice < 12; choice++) {
                                    int x = 44 + choice % 4 * 29;
                                    int y = boardHeight + choice / 4 * 29;
                                    int symbol = recallChoices[choice] & 0x1f;
                                    drawLabelled(25, 0, x, y);
                                    sprites[68].drawFrame(symbol, x, y, 0);
                                    if (choice == choiceCursor) {
                                        sprites[62].drawFrame(28, x, y, 0);
                                    }
                                }
                                if (phase == 0) {
                                    updateCountdown();
                                } else if (phase == 1) {
                                    drawMessageBox(232, -1);
                                } else if (phase == 3) {
                                    drawResult();
                                }
                            }
                            // The right soft key is 1 on the intro, instructions and results, and
                            // 5 during play; the left one is always 2.
                            int rightKey = 5;
                            if (phase == 0 || phase == 1 || phase == 3) {
                                rightKey = 1;
                            }
                            drawIcons(2, rightKey, 217);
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
                if (showFps && graphics != null) {
                    Font font = Font.getFont(0, 1, 8);
                    if (showFps) {
                        fpsFrameCount++;
                        long now;
                        if ((now = getMillis()) - lastFpsTime > 1000L) {
                            fps = fpsFrameCount * 10000 / (int) (now - lastFpsTime) + 10;
                            lastFpsTime = now;
                            fpsFrameCount = 0;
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
            // 500 ms have passed since deferredSoundTime.
            SoundPlayer.processQueue();
            if (getMillis() - deferredSoundTime > 500L && deferredSoundTime > 0L) {
                playSound(0, deferredSoundId, deferredSoundLoops);
                deferredSoundTime = -1L;
            }
        } catch (Exception ignored) {
            menuIndex = -1;
        }

        // Reset at the end of every frame, including after a failure, so a scene switch is handled
        // once and the next paint is not blocked.
        sceneChanged = false;
        painting = false;
    }


	/*
	 * Game core that keeps its state in shared statics: key bitmasks fed by keyPressed and
	 * keyReleased, fixed-point trig and integer root helpers, a chunked resource archive reader, a
	 * tagged binary value decoder, RecordStore loading, and per-instance RC4 and SHA-1 routines.
	 * Archive reads go loadResource, which reads the header and the first offset table, then
	 * seekToOffset, which picks the chunk file and moves the stream, then readBytes or readObject for
	 * the payload. Every byte consumed must be counted in streamPos, because seeking decides between
	 * skipping forward and reopening from that count. A digest needs resetDigest, then any number of
	 * updateDigest calls, then finishDigest.
	 */
   private static int attackStep;
   public final void keyPressed(int keyCode) {
      int bit = 1 << keyToAction(keyCode);
      keysPressed |= bit;
      keysActive |= bit;
   }

   public final void keyReleased(int keyCode) {
      int bit = 1 << keyToAction(keyCode);
      keysReleased |= bit;
      keysActive &= ~bit;
   }

   /**
    * Looks in soundCache first and then in gameKeyMap; an unmapped code gives action 0, so it sets bit
    * 0 in the callers' masks.
    */
   private static byte keyToAction(int keyCode) {
      Integer key = new Integer(keyCode);
      Integer action;
      if ((action = (Integer)soundCache.get(key)) != null) {
         return action.byteValue();
      } else if ((action = (Integer)gameKeyMap.get(key)) != null) {
         return action.byteValue();
      } else {
         return 0;
      }
   }

   private static void resetKeys() {
      keysDown = 0;
      keyLatch = 0;
      keysActive = 0;
      keysPressed = 0;
      keysReleased = 0;
   }

   /**
    * Clears every key mask, not only the given key, but only when that key's bit is set in
    * keyLatch.
    */
   private static void releaseKeyIfSet(int key) {
      if ((keyLatch & 1 << key) != 0) {
         keysDown = 0;
         keyLatch = 0;
         keysActive = 0;
         keysPressed = 0;
         keysReleased = 0;
      }
   }

   private static boolean isKeyHeld(int key) {
      if ((keyLatch & 1 << key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans bits 0 to 19 from the lowest up, so with bits 3 and 7 set it returns 3; it returns -1
    * when nothing is down or only bits 20 and higher are set.
    */
   private static int lowestKeyPressed() {
      if (keysDown == 0) {
         return -1;
      } else {
         for(int key = 0; key < 20; ++key) {
            if ((keysDown & 1 << key) != 0) {
               return key;
            }
         }

         return -1;
      }
   }

   public static boolean isKeyDown(int key) {
      if ((keysDown & 1 << key) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The result lies in [min, max) when max exceeds min. For min 3, max 7 and a draw of 10 it
    * returns 3 + 10 % 4 = 5; equal bounds return max without drawing.
    */
   public static int randomRange(int min, int max) {
      if (max == min) {
         return max;
      } else {
         int value;
         if ((value = random.nextInt()) < 0) {
            value = -value;
         }

         return min + value % (max - min);
      }
   }

   /**
    * Maps degrees onto a 256-step circle: 90 gives 23040 / 360 = 64 and 360 gives 256.
    */
   private static int degreesToFixed(int degrees) {
      return (degrees << 8) / 360;
   }

   /**
    * The angle is reflected about quarterTurn and wrapped with the mask, then one of four quadrant
    * cases reads only table entries 0 to quarterTurn. With quarterTurn 64, halfTurn 128, threeQuarterTurn
    * 192 and fullTurn 256, angle 200 gives offset 136, which lands in the third case and returns
    * -sinTable[8].
    */
   private static int sinLookup(int angle) {
      int offset;
      if ((offset = quarterTurn - angle) < 0) {
         offset = -offset;
      }

      int pos = offset & fullTurn - 1;
      if (pos <= quarterTurn) {
         return sinTable[pos];
      } else if (pos < halfTurn) {
         return -sinTable[halfTurn - pos];
      } else if (pos <= threeQuarterTurn) {
         return -sinTable[pos - halfTurn];
      } else {
         return sinTable[fullTurn - pos];
      }
   }

   // Bitwise integer square root; returns 0 unless the key check passes
   public static int sqrt(long value) {
      if (checksum != computeKey(stringTable[5]) - keyOffset) {
         return 0;
      } else {
         // Digit-by-digit method: while bit equals 2 to the power shift, trial is (2 * root + bit)
         // * bit, which is exactly (root + bit) squared minus root squared. The 16 result bits
         // give the floor root for inputs below 2 to the 32; 100 yields 10.
         long root = 0L;
         long bit = 32768L;
         long shift = 15L;

         do {
            long trial = (root << 1) + bit << (int)shift;
            --shift;
            if (value >= trial) {
               root += bit;
               value -= trial;
            }
         } while ((bit >>= 1) > 0L);

         return (int)root;
      }
   }

   /**
    * Header layout is total entry count, chunk count, then the first entry of each chunk, all
    * 16-bit little endian, followed by chunk 0's offset table. A repeat call with the loaded name
    * does nothing.
    */
   private static void loadResource(String name) {
      if (currentResource == null || name.compareTo(currentResource) != 0) {
         closeStream();
         currentResource = name;
         resourceStream = openResourceStream(name);
         totalSize = (short)readShort();
         chunkStarts = new short[chunkCount = (short)readShort()];

         for(int i = 0; i < chunkCount; ++i) {
            chunkStarts[i] = (short)readShort();
         }

         currentChunk = 0;
         loadChunkIndex();
      }
   }

   private static InputStream openResourceStream(String name) {
      // Lookup goes through the String class's getResourceAsStream; a missing resource leaves the
      // stream null.
      Class type = name.getClass();
      String path = name;
      if (index >= 1) {
         if (type != null) {
            return type.getResourceAsStream(path);
         } else {
            if (!path.startsWith("/")) {
               path = new StringBuffer().append("/").append(path).toString();
            }

            return "".getClass().getResourceAsStream(path);
         }
      } else {
         return null;
      }
   }

   /**
    * The last chunk runs up to totalSize. With chunkStarts {0, 40} and totalSize 100, chunk 1
    * holds 60 entries, so 61 offsets are read.
    */
   private static void loadChunkIndex() {
      int entries;
      if (currentChunk == chunkCount - 1) {
         entries = totalSize - chunkStarts[currentChunk];
      } else {
         entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }

      chunkOffsets = new int[entries + 1];

      for(int i = 0; i < entries + 1; ++i) {
         chunkOffsets[i] = readByte() & 255 | (readByte() & 255) << 8 | (readByte() & 255) << 16 | (readByte() & 255) << 24;
      }
   }

   private static void closeStream() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = null;
      }

      // Reset because the next opened stream starts again at byte 0.
      streamPos = 0;
      System.gc();
   }

   // Positions the stream at the given entry (switching chunk files as needed) and returns its remaining length
   private static int seekToOffset(int entry) {
      int chunk;
      // Walks down to the last chunk whose first entry is not past the requested one; entry 45
      // with starts {0, 40} selects chunk 1.
      for(chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > entry; --chunk) {
      }

      if (currentChunk != chunk) {
         currentChunk = chunk;
         closeStream();
         // Chunk 0 is reopened through loadResource, with currentResource cleared to get past its
         // same-name check, because that file begins with the archive header; other chunks are
         // named "<name>.<n>" and begin straight with their offset table.
         if (currentChunk == 0) {
            String name = currentResource;
            currentResource = null;
            loadResource(name);
         } else {
            resourceStream = openResourceStream(new StringBuffer(String.valueOf(currentResource)).append(".").append(currentChunk).toString());
            loadChunkIndex();
         }
      } else if (resourceStream == null) {
         if (currentChunk == 0) {
            String name = currentResource;
            currentResource = null;
            loadResource(name);
         } else {
            resourceStream = openResourceStream(new StringBuffer(String.valueOf(currentResource)).append(".").append(currentChunk).toString());
         }
      }

      int localIndex = entry - chunkStarts[currentChunk];
      int offset = chunkOffsets[localIndex];
      int length = chunkOffsets[localIndex + 1] - chunkOffsets[localIndex];
      // An InputStream cannot rewind, so a backward seek reopens the file and skips from 0, while
      // a forward seek skips only the gap.
      if (streamPos != offset) {
         if (streamPos > offset) {
            closeStream();
            if (currentChunk == 0) {
               resourceStream = openResourceStream(currentResource);
            } else {
               resourceStream = openResourceStream(new StringBuffer(String.valueOf(currentResource)).append(".").append(currentChunk).toString());
            }
         } else {
            offset -= streamPos;
         }

         skipBytes(offset);
      }

      // For an entry spanning offsets 120 to 130 this reads one byte into recordPosition and
      // returns 9.
      if (length > 0) {
         recordPosition = readByte();
         --length;
      }

      return length;
   }

   private static byte[] readBytes(int entry) {
      byte[] data;
      readInto(data = new byte[seekToOffset(entry)], 0, data.length);
      return data;
   }

   /**
    * Skips by reading into a shared 256-byte scratch buffer, so readInto advances streamPos along
    * with the stream.
    */
   private static void skipBytes(int count) {
      if (count == 0) {
         return;
      } else {
         if (skipBuffer == null) {
            skipBuffer = new byte[256];
         }

         while(count > 256) {
            readInto(skipBuffer, 0, 256);
            count -= 256;
         }

         if (count > 0) {
            readInto(skipBuffer, 0, count);
         }

      }
   }

   /**
    * A read failure yields 0 and end of stream yields -1, and streamPos advances either way.
    */
   private static int readByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception e) {
      }

      ++streamPos;
      return value;
   }

   private static int readShort() {
      return readByte() & 255 | (readByte() & 255) << 8;
   }

   private static int readInto(byte[] buffer, int offset, int length) {
      int pos = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = resourceStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception e) {
      }

      // streamPos advances by the requested length, not by what the loop counted.
      streamPos += length;
      return length;
   }

   private static Object readObject(int entry) {
      seekToOffset(entry);
      counter = 0;
      Object value = readValue(resourceStream);
      // readValue bypasses readByte, so its byte count is added here to keep streamPos in step.
      streamPos += counter;
      return value;
   }

   /**
    * Runs only once. The format is a count byte, then for each string a length byte and its bytes,
    * so both limits are 255. The archive's stream and its position are saved and put back
    * afterwards.
    */
   private static void loadStringTable(String name) {
      if (resources == null) {
         InputStream previous = resourceStream;
         int previousPos = streamPos;
         resourceStream = openResourceStream(name);
         int count;
         resources = new byte[count = readByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readByte();
            resources[i] = new byte[length];
            readInto(resources[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
         }

         resourceStream = previous;
         streamPos = previousPos;
      }
   }

   /**
    * An id past the table or a failed UTF-8 decode gives an empty string.
    */
   public static String getString(int id) {
      if (id >= resources.length) {
         return "";
      } else {
         try {
            return new String(resources[id], "UTF-8");
         } catch (Exception e) {
            return "";
         }
      }
   }

   private static long getTimeChecked() {
      if (checkSeedD != computeKey(stringTable[9]) - keyOffset) {
         return 0L;
      } else {
         return frameStartTime;
      }
   }

   public static final void drawLine(int x1, int y1, int x2, int y2) {
      // Endpoints are swapped so the line is always drawn from its upper end.
      if (y1 > y2) {
         int swapX = x1;
         x1 = x2;
         x2 = swapX;
         int swapY = y1;
         y1 = y2;
         y2 = swapY;
      }

      graphics.drawLine(x1, y1, x2, y2);
   }

   private static void vibrate() {
      try {
         // frameStartTime is the clock here, and the next vibration is allowed 200 ms later even
         // though each one is asked to last 500 ms; any failure is ignored.
         if (vibrateUntil < frameStartTime) {
            display.vibrate(500);
            vibrateUntil = frameStartTime + 200L;
         }
      } catch (Exception e) {
      }

   }

   private static int writeByte(byte[] buffer, int pos, byte value) {
      buffer[pos++] = value;
      return pos;
   }

   /**
    * Little endian with the returned next position, so calls chain: value 0x1234 writes 0x34 then
    * 0x12 and returns pos + 2.
    */
   static int writeShort(byte[] buffer, int pos, short value) {
      buffer[pos++] = (byte)value;
      buffer[pos++] = (byte)(value >>> 8);
      return pos;
   }

   static int writeInt(byte[] buffer, int pos, int value) {
      buffer[pos++] = (byte)value;
      buffer[pos++] = (byte)(value >>> 8);
      buffer[pos++] = (byte)(value >>> 16);
      buffer[pos++] = (byte)(value >> 24);
      return pos;
   }

   /**
    * getShort and getInt read back the little-endian layout of writeShort and writeInt.
    */
   static short getShort(byte[] buffer, int pos) {
      return (short)(buffer[pos++] & 255 | (buffer[pos] & 255) << 8);
   }

   static int getInt(byte[] buffer, int pos) {
      return buffer[pos++] & 255 | (buffer[pos++] & 255) << 8 | (buffer[pos++] & 255) << 16 | (buffer[pos] & 255) << 24;
   }

   // Header byte: high nibble is the element width, bit 3 selects a 16-bit count, low bits the element type
   private static Object readValue(InputStream stream) {
      Object value = null;

      try {
         int header = readUnsignedByte(stream);
         int width = header >> 4;
         int kind = header & 7;
         int count;
         // For example, header 0x1A gives width 1, a 16-bit count and kind 2, so it holds that
         // many 16-bit values sign-extended into an int array.
         if ((header & 8) != 0) {
            count = readUnsignedShort(stream);
         } else {
            count = readUnsignedByte(stream);
         }

         switch(kind) {
         case 0: {
            byte[] bytes = new byte[count];

            for(int i = 0; i < count; ++i) {
               bytes[i] = (byte)readUnsignedByte(stream);
            }

            value = bytes;
            break;
         }
         case 1: {
            short[] shorts = new short[count];
            // Width 0 stores each element as one byte, sign-extended through the byte cast.
            if (width == 0) {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (byte)readUnsignedByte(stream);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (short)readUnsignedShort(stream);
               }
            }

            value = shorts;
            break;
         }
         case 2: {
            int[] ints = new int[count];
            if (width == 0) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (byte)readUnsignedByte(stream);
               }
            } else if (width == 1) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (short)readUnsignedShort(stream);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  ints[i] = readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8 | (readUnsignedByte(stream) & 255) << 16 | (readUnsignedByte(stream) & 255) << 24;
               }
            }

            value = ints;
            break;
         }
         // Kinds 3 to 7 are arrays of nested values: kind & 3 picks byte, short or int, where 3
         // counts as int. Width 2 makes each element a plain array, and any other width makes it
         // an array of arrays; every element is decoded recursively.
         default: {
            Object[] elements;
            switch(kind & 3) {
            case 0:
               if (width == 2) {
                  elements = new byte[count][];
               } else {
                  elements = new byte[count][][];
               }
               break;
            case 1:
               if (width == 2) {
                  elements = new short[count][];
               } else {
                  elements = new short[count][][];
               }
               break;
            default:
               if (width == 2) {
                  elements = new int[count][];
               } else {
                  elements = new int[count][][];
               }
            }

            for(int i = 0; i < count; ++i) {
               elements[i] = readValue(stream);
            }

            value = elements;
         }
         }
      } catch (Exception e) {
      }

      return value;
   }

   private static int readUnsignedByte(InputStream stream) throws IOException {
      int read;
      // Only bytes actually read are counted; end of stream returns -1 uncounted.
      if ((read = stream.read()) >= 0) {
         ++counter;
      }

      return read;
   }

   private static int readUnsignedShort(InputStream stream) throws IOException {
      return readUnsignedByte(stream) & 255 | (readUnsignedByte(stream) & 255) << 8;
   }

   private static void closeRecordStore() {
      if (recordStore == null) {
         return;
      } else {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         recordStore = null;
      }
   }

   private static void openRecordStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Opens the store, creating it if absent, and returns record 1 when there is one; the store is
    * closed again on every path, and an empty store or any store error gives null.
    */
   private static byte[] loadRecord(String name) {
      byte[] data = null;

      try {
         openRecordStore(name);
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      closeRecordStore();
      return data;
   }

   // RC4 key schedule
   private void initCipher(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.keyBuffer[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // keyBuffer holds signed bytes, but the final mask keeps j in 0 to 255 anyway. An empty
         // key would divide by zero here.
         j = j + this.keyBuffer[i] + key[i % key.length] & 255;
         byte swap = this.keyBuffer[i];
         this.keyBuffer[i] = this.keyBuffer[j];
         this.keyBuffer[j] = swap;
      }

      // The cursors are reset so that decrypt starts at the beginning of the keystream.
      this.cursorX6 = 0;
      this.cursorY4 = 0;
   }

   /**
    * Walks the bytes from last to first with hash = hash * 147 ^ byte, starting from 147; "A"
    * gives 21609 ^ 65 = 21544 and an empty string returns 147.
    */
   static final int computeKey(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int pos = bytes.length;

         while(pos > 0) {
            --pos;
            hash = hash * 147 ^ bytes[pos];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   public static long getMillis() {
      if (index >= 1) {
         return System.currentTimeMillis();
      } else {
         return 0L;
      }
   }

   private static String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int i = 0; i < chars.length; ++i) {
         // Each char becomes (c - 1) XOR its position: 'b' at position 0 gives 'a', and 'c' at
         // position 1 gives 98 ^ 1 = 99.
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   // RC4 keystream applied to input from offset 8, written to output from offset 0
   private void decrypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
      // The i and j cursors are carried over between calls, so consecutive calls continue one
      // keystream.
      int i = this.cursorX6;
      int j = this.cursorY4;

      for(int n = 0; n < length; ++n) {
         i = i + 1 & 255;
         j = j + this.keyBuffer[i] & 255;
         byte swap = this.keyBuffer[i];
         this.keyBuffer[i] = this.keyBuffer[j];
         this.keyBuffer[j] = swap;
         output[0 + n] = (byte)(input[8 + n] ^ this.keyBuffer[this.keyBuffer[i] + this.keyBuffer[j] & 255]);
      }

      this.cursorX6 = i;
      this.cursorY4 = j;
   }

   // SHA-1 initial state
   private final void resetDigest() {
      this.digestA = 1732584193;
      this.digestB = -271733879;
      this.digestC = -1732584194;
      this.digestD = 271733878;
      this.digestE = 0;
      // elapsedTime counts message bits already compressed and bufferLen counts bytes waiting in
      // blockBuffer.
      this.elapsedTime = 0L;
      this.bufferLen = 0;
      this.digestE = -1009589776;
      this.blockBuffer = new byte[64];
      this.frameInts = new int[80];
   }

   private static void putIntBE(byte[] buffer, int pos, int value) {
      buffer[pos] = (byte)(value >> 24);
      buffer[pos + 1] = (byte)(value >>> 16);
      buffer[pos + 2] = (byte)(value >>> 8);
      buffer[pos + 3] = (byte)value;
   }

   // SHA-1 compression of one 64-byte block
   private void processBlock(byte[] block, int pos) {
      int[] words = this.frameInts;

      for(int i = 0; i < 16; pos += 4) {
         words[i] = block[pos] << 24 | (block[pos + 1] & 255) << 16 | (block[pos + 2] & 255) << 8 | block[pos + 3] & 255;
         ++i;
      }

      // The 16 big-endian words are expanded to 80, each the XOR of four earlier words rotated
      // left by one.
      for(int i = 16; i < 80; ++i) {
         int mixed = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
         words[i] = mixed << 1 | mixed >>> 31;
      }

      int stateA = this.digestA;
      int stateB = this.digestB;
      int stateC = this.digestC;
      int stateD = this.digestD;
      int stateE = this.digestE;

      int round;
      for(round = 0; round < 20; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB & stateC | ~stateB & stateD) + stateE + words[round] + 1518500249;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      for(; round < 40; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB ^ stateC ^ stateD) + stateE + words[round] + 1859775393;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      for(; round < 60; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB & stateC | stateB & stateD | stateC & stateD) + stateE + words[round] - 1894007588;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      for(; round < 80; ++round) {
         int temp = (stateA << 5 | stateA >>> 27) + (stateB ^ stateC ^ stateD) + stateE + words[round] - 899497514;
         stateE = stateD;
         stateD = stateC;
         stateC = stateB << 30 | stateB >>> 2;
         stateB = stateA;
         stateA = temp;
      }

      this.digestA += stateA;
      this.digestB += stateB;
      this.digestC += stateC;
      this.digestD += stateD;
      this.digestE += stateE;
      // Each compressed block adds 512 bits to the message length used for padding.
      this.elapsedTime += 512L;
   }

   private final byte[] finishDigest() {
      byte[] digest = new byte[20];
      byte[] block;
      if ((block = this.blockBuffer) != null) {
         int length = this.bufferLen;
         // The total length in bits covers compressed blocks plus buffered bytes.
         long bits = this.elapsedTime + (length << 3);
         block[length++] = -128;
         // The 0x80 marker plus the 8-byte length must fit in one block. With 60 bytes buffered,
         // length becomes 61, so an extra zero-padded block is flushed first; with 55 buffered,
         // everything fits in one block.
         if (length > 56) {
            while(length < 64) {
               block[length++] = 0;
            }

            this.processBlock(block, 0);
            length = 0;
         }

         while(length < 56) {
            block[length++] = 0;
         }

         putIntBE(block, 56, (int)(bits >> 32));
         putIntBE(block, 60, (int)bits);
         this.processBlock(block, 0);
         // The buffers are dropped, so a second call returns the same digest without padding
         // again; updateDigest cannot be used after this until resetDigest runs.
         this.blockBuffer = null;
         this.frameInts = null;
      }

      putIntBE(digest, 0, this.digestA);
      putIntBE(digest, 4, this.digestB);
      putIntBE(digest, 8, this.digestC);
      putIntBE(digest, 12, this.digestD);
      putIntBE(digest, 16, this.digestE);
      return digest;
   }

   private final void updateDigest(byte[] data, int offset, int length) {
      // A partly filled block is completed first. With 50 bytes buffered and 100 incoming, 14
      // finish that block, one 64-byte block is compressed straight from data, and 22 are
      // buffered.
      if (this.bufferLen > 0) {
         int free = 64 - this.bufferLen;
         if (length >= free) {
            System.arraycopy(data, offset, this.blockBuffer, this.bufferLen, free);
            this.processBlock(this.blockBuffer, 0);
            this.bufferLen = 0;
            offset += free;
            length -= free;
         }
      }

      for(; length >= 64; length -= 64) {
         this.processBlock(data, offset);
         offset += 64;
      }

      // Leftover bytes, or all of a short input that cannot fill the block, wait in blockBuffer
      // for the next update or for finishDigest.
      System.arraycopy(data, offset, this.blockBuffer, this.bufferLen, length);
      this.bufferLen += length;
   }

   /**
    * Big-endian read, the counterpart of putIntBE.
    */
   private static int getIntBE(byte[] buffer, int pos) {
      return (buffer[pos] & 255) << 24 | (buffer[pos + 1] & 255) << 16 | (buffer[pos + 2] & 255) << 8 | buffer[pos + 3] & 255;
   }


	/*
	 * Builds a full-screen MIDlet canvas whose resources come from an embedded encrypted byte table.
	 * The constructor stores the MIDlet. Then loadResources calls decodeResource to decrypt and check
	 * dataTable, reads a run of big-endian ints into stringTable as decimal strings, and builds the
	 * image from offset 80. Any failure ends the MIDlet through notifyDestroyed. The static check
	 * methods later compare stored constants with computeKey results for stringTable entries, minus
	 * keyOffset.
	 */
    /**
     * Returns the checked payload, or null on any failure: a table under 36 bytes, a wrong first
     * byte, a digest mismatch, a second header int other than -1, or a bad size. Bytes 1 to 7 of
     * the table and the 16-byte key are hashed to key the stream cipher, which then decrypts
     * everything after byte 8.
     */
    private final byte[] decodeResource() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("1f88a1@g").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("32462aff").getBytes(), 0, key, 8, 8);

            byte[] data = dataTable;
            int dataLen = dataTable.length;

            if (dataLen >= 36 && data[0] == this.expectedHeader) {
                this.resetDigest();
                this.updateDigest(data, 1, 7);
                this.updateDigest(key, 0, key.length);
                this.initCipher(this.finishDigest());

                byte[] seg = new byte[dataLen - 8];
                this.decrypt(data, 8, seg, 0, dataLen - 8);

                this.resetDigest();
                this.updateDigest(data, 0, 8);
                // For a 100-byte table, seg holds 92 bytes, this digest covers seg[0..72), and the
                // loop compares it with seg[72..92).
                this.updateDigest(seg, 0, dataLen - 28);

                // The last 20 bytes of the decrypted block hold the digest of the rest
                byte[] checkHash = this.finishDigest();
                for (int i = 0; i < 20; i++) {
                    if (checkHash[i] != seg[dataLen - 28 + i]) {
                        throw new IllegalArgumentException();
                    }
                }

                int a = getIntBE(seg, 0);
                int b = getIntBE(seg, 4);

                // If a is below dataLen - 36 the copy below throws and null is returned; if a is
                // larger, the tail of result stays zero.
                byte[] result = new byte[a];

                if (b != -1) {
                    throw new IllegalArgumentException();
                }

                System.arraycopy(seg, 8, result, 0, dataLen - 36);
                return result;
            }
            throw new IllegalArgumentException();
        } catch (Exception e) {
            return null;
        }
    }

    private final void loadResources() {
        try {
            // Decrypt the embedded data
            dataTable = decodeResource();

            // Parse integer keys from the start of the data buffer
            int bufferOffset = 0;
            // Each entry takes four bytes, so stringTable must already be sized. A null dataTable
            // throws here and lands in the catch.
            for (int i = 0; i < stringTable.length; i++) {
                int b0 = dataTable[bufferOffset] & 0xFF;
                int b1 = dataTable[bufferOffset + 1] & 0xFF;
                int b2 = dataTable[bufferOffset + 2] & 0xFF;
                int b3 = dataTable[bufferOffset + 3] & 0xFF;
                stringTable[i] = (new StringBuffer()).append("").append((b0 << 24) | (b1 << 16) | (b2 << 8) | b3).toString();
                bufferOffset += 4;
            }

            // Load the image stored after offset 80.
            image = Image.createImage(dataTable, 80, dataTable.length - 80);

            // Release decoded data buffer memory.
            dataTable = null;

            if (image == null) {
                mainMidlet.notifyDestroyed();
            }
        } catch (Exception ioe) {
            dataTable = null;
            mainMidlet.notifyDestroyed();
        }
    }

    public GameCanvas(MIDlet midlet) {
        keyOffset = 0L;
        // Set before loadResources because its failure paths call notifyDestroyed on this MIDlet.
        mainMidlet = midlet;
        this.loadResources();
        ((Canvas)this).setFullScreenMode(true);
        Display.getDisplay(mainMidlet).setCurrent(this);
    }

    public static boolean isHashBInvalid() {
        // True on mismatch. keyOffset is reset to zero by the constructor, so right after
        // construction the result depends on computeKey alone.
        return keyCheckB != computeKey(stringTable[3]) - keyOffset;
    }

    public static boolean isHashAInvalid() {
        return checkSeedA != computeKey(stringTable[0]) - keyOffset;
    }

}
