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
	public static byte[][] spriteData;
	private static byte[][] auxTables;
	/**
	 * Declared as raw bytes rather than an Image, so any drawing needs a conversion step first.
	 */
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
	private static int[][] levelParams;
	private static int[] frameIds;
	private static byte[][] tileRows;
	private static int[] cellSizes2;
	public static int dirtyFlags;
	private static int dirtyMask;
	private static int keyHoldFrames;
	/**
	 * Allocating the array creates no Sprite objects; each slot is null until filled.
	 */
	public static Sprite[] sprites;
	private static boolean paused;
	public static int[] pixelDelta;
	public static int cursorX5;
	public static int commandIndex;
	public static int visibleRows;
	public static int cameraX;
	public static int cameraY;
	public static int totalItems;
	public static int scrollY;
	public static int selectedRow;
	/**
	 * Public and separate from the private paused flag above, so other classes can change this one
	 * while paused stays untouched.
	 */
	public static boolean isPaused;
	public static int[] animFrames;
	public static int[] animTimes;
	public static int[] animDelays;
	public static int[] animStates;
	public static byte[] objectFlags;
	public static int lastInput;
	public static int lastKey2;
	private static int lastCursorX;
	private static int lastCursorY;
	private static int fps;
	private static int cacheSlot;
	private static long lastFpsTime;
	private static boolean needsRedraw;
	private static int[] entityIds;
	private static int cacheIndex;
	private static int cursorY;
	private static int scrollX;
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
	private static Graphics screenGraphics;
	private static BattleUnit currentLevel;
	private static int indexMap2;
	private static byte[] levelMapData;
	private static int subState;
	private static short[] depthKeys;
	private static byte[] mapBytes;
	private static int entityCount;
	private static short[] entityCodes;
	private static byte[] nameBuffer;
	private static short[] scriptOffsets;
	private static byte[] animData;
	private static byte[] cosTable;
	private static short[] scriptTargets;
	private static int[] animFrames3;
	private static int[] animTimers;
	/**
	 * The array exists apart from any count field; its length alone does not say how many entries
	 * hold BattleUnit objects.
	 */
	private static BattleUnit[] items;
	private static int bonusTimer;
	private static int bonusStep;
	private static boolean pathFound;
	private static int cursorCol;
	private static short[] cityFlags;
	private static BattleUnit pendingEntity;
	private static int[] eventQueue;
	private static int cursorX;
	private static int delayCounter;
	private static int activeCount;
	private static int[] activeIndices;
	private static short[] buildingFlags2;
	private static int stepCounter;
	private static int itemIndex;
	private static int lastAction2;
	private static int sequenceIndex;
	private static int elapsed;
	private static int mouseY;
	private static int score;
	private static int attackHold;
	private static int scaleFactor;
	private static int activeTimer;
	public static int gameState;
	private static int animTicks;
	public static int levelIndex;
	private static int frameDelay;
	public static BattleUnit player;
	private static BattleUnit camera;
	private static int cooldownTimer;
	public static boolean gameOver;
	public static boolean actionPending;
	private static int scrollAnchorX;
	private static int scrollAnchorY;
	private static int viewTileX;
	private static int viewTileY;
	private static int viewOffsetX;
	private static int viewOffsetY;
	private static boolean dirty;
	private static int animTimer;
	private static int[] hpArr;
	private static int[] counters;
	private static int[] flagValues;
	private static int lastKey;
	private static int spriteCount;
	private static int groupCount;
	private static byte[] iconData;
	private static byte[] fontData;
	private static byte[] itemLevels;
	private static short[] cellCodes;
	private static short[] cellFlags;
	public static short[] colorTable;
	public static byte[] buildingFlags;
	private static byte[] itemFlags;
	private static BattleUnit[] availableLevels;
	private static int gridCols;
	private static int gridHeight;
	private static short[] attackTable;
	private static short[] cellSpriteStart;
	private static int[] layerCounts;
	private static short[][] boardPieces;
	private static int cursorX4;
	private static int cursorY2;
	private static int[] itemBuf;
	private static int currentTrack;
	private static int cursorX2;
	private static int cursorSlot;
	private static int cursorEndX;
	private static int cursorEndSlot;
	private static int[] scores;
	private static int[] highScores;
	private static int aimState;
	private static int cursorX3;
	private static int cursorY3;
	private static int currentStage;
	private static short[] flagArr;
	private static int frameSteps;
	private static boolean introPlayed;
	/**
	 * A separate flag from the public gameOver, so setting one leaves the other as it was.
	 */
	private static boolean gameOver2;
	private static byte[] cellTiles;
	private static byte[] cellOverlays;
	public static int[] hpTable;
	public static byte[] mapData;
	private static byte[] aiData;
	public static int mapWidth;
	public static int mapHeight;
	private static int cellCount;
	private static short[] buildingLayout;
	private static byte[][] routeTables;
	private static int lastCameraX;
	private static int lastCameraY;
	private static boolean autoRepeat;
	private static int[] lineBuf;
	private static int mapIndex;
	private static boolean autoPlay;
	private static byte[] levelStars;
	private static int autoPlayTicks;
	/**
	 * A short holds -32768 to 32767, so adding 1 to 32767 here gives -32768.
	 */
	private static short focus;
	private static BattleUnit activeLevel;
	private static int[] rowOffsets;
	private static int lastAction;
	private static int selectedTab;
	private static int moveDir;
	private static boolean dialogOpen;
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
	private static int eventCount;
	private static int[] bossIds;
	private static int[] bossHp;
	public static int[] cellMasks;
	public static int entityCount2;
	private static int dialogStep;
	private static int focusIndex;
	private static int dialogIndex2;
	private static int dialogTimer;
	private static int dialogLimit;
	private static int[] dialogIds;
	public static int[] ammo;
	private static int[] dialogFlags;
	private static boolean hasItems;
	public static boolean isMuted;
	public static int focusEntity;
	private static int[] questStates;
	private static int labelIndex;
	private static boolean hasWarning;
	private static int firstItem;
	private static int lastItem;
	private static int bonusCounter;
	private static int savedIndex;
	private static boolean blinkOn;
	private static long blinkTimer;
	private static boolean assistOn;
	private static boolean autoAdvance;
	public static int[] statValues;
	private static int[] buttonStates;
	private static int focusSlot;
	private static int[] buildQueue;
	private static int cursorSlot2;
	private static int buildMode;
	private static int anchorA;
	private static int anchorB;
	private static int buildAmount;
	private static boolean buildPending;
	private static int itemTotal;
	private static int pageCount;
	private static short[][] animFrames2;
	private static short[] currentLayout;
	private static int cursorSlot3;
	private static int difficulty2;
	private static int routeLength;
	private static int activeCount2;
	private static int barFlags;
	private static int hiddenMask;
	private static int inputDelay;
	private static boolean autoRepeat2;
	public static BattleUnit[] objects;
	private static int[] ids;
	public static BattleUnit[] animSet;
	public static int effectCount;
	/**
	 * battleUnitCount is a separate int starting at zero, whatever length battleUnits is later
	 * given.
	 */
	public static BattleUnit[] battleUnits;
	public static int battleUnitCount;
	private static int[] indexMap;
	public static int battleTurn;
	public static int battleRound;
	public static int battleEvent;
	private static int battleTimer;
	private static int lastGold;
	public static int healthLevel;
	private static byte[] cooldownBytes;
	private static int[] cooldownTimers;
	private static int panelOffset;
	public static int enemyCount;
	public static BattleUnit[] enemies;
	public static int bombCount;
	private static int partyLimit;
	public static short[] resourceAmounts;
	public static byte[] resourceDirty;
	public static byte[] cellLevels;
	public static int[] activeObjects;
	public static int activeObjectCount;
	private static int waveTimer;
	public static byte[][] pathRoutes;
	public static int dialogState;
	private static int dialogIndex;
	public static BattleUnit[] bullets;
	public static byte[] mapFlags;
	public static int spawnTimer;
	private static int pendingTicks;
	private static int aimX;
	private static int aimY;
	private static byte[] inventory;
	private static boolean musicOn;
	private static boolean canSelect;
	private static long lastSaveTime;
	private static int pendingX;
	private static int pendingY;
	private static boolean bombsAvailable;
	public static int comboTimer;
	private static int level;
	private static int lastCommand;
	private static byte[] actionBytes;
	private static short[] unitHp;
	private static int gameMode;
	private static int selectedItem;
	private static int phase;
	private static int countdown;
	private static int mistakes;
	private static int difficultyIndex;
	private static int progressPct;
	private static boolean loaded;
	private static int difficulty;
	private static int[] unitCosts;
	private static boolean isBonusMode;
	private static boolean menuDirty;
	private static int[] cardFlags;
	private static int[] cardSlots;
	private static int[] centerTrack;
	private static int cardCount;
	private static int cardCursor;
	private static int cardOriginY;
	/**
	 * Like the other byte fields below, this holds only -128 to 127; incrementing 127 wraps to
	 * -128, and a value such as 200 stored with a cast reads back as -56.
	 */
	private static byte colorCode;
	private static int[] divisors;
	private static int leftValue;
	private static int operandValue;
	private static int targetValue;
	private static byte opType;
	private static int slideOffset;
	private static int chosenOp;
	private static byte moveDir2;
	private static boolean isMoving;
	private static byte speedLevel;
	private static byte comboCount2;
	private static int[] gridFlags;
	private static int[] colBuffer;
	private static int gridState;
	private static int colStep;
	private static int gridIndex;
	private static int gridCursor;
	private static int comboCount;
	private static int gridSize;
	private static int boardWidth;
	private static int boardHeight;
	private static int timeLimit;
	private static int timeElapsed;
	private static int timeBarY;
	private static boolean timerRunning;
	private static Graphics graphics;
	private static boolean wasPressed;
	public static int menuIndex;
	private static long frameStartTime;
	private static boolean sceneChanged;
	/**
	 * The Display and MIDlet references are static, so one pair serves every instance of the
	 * canvas.
	 */
	private static Display display;
	private static boolean painting;
	private static MIDlet midlet;
	private static int frameDelay2;
	/**
	 * The first instance field; an initializer on fields like this runs on every construction, not
	 * once when the class loads.
	 */
	private long lastFrameTime;
	private static int timeStep;
	private static long lastFrameTime2;
	private static int totalTime;
	private static int animFrame;
	private static int keysDown;
	private static int keyLatch;
	private static int keysActive;
	private static int keysPressed;
	private static int keysReleased;
	/**
	 * A Hashtable is synchronized but rejects null: put with a null key or value throws
	 * NullPointerException, so absent entries must be skipped rather than stored.
	 */
	private static Hashtable soundCache;
	/**
	 * Has the same no-null rule as soundCache, so a key with no mapping must be left out rather
	 * than mapped to null.
	 */
	private static Hashtable gameKeyMap;
	/**
	 * Public and static, so every caller draws from one shared sequence; a call made in one place
	 * changes what every later call returns.
	 */
	public static Random random;
	private static int[] sinTable;
	private static int[] shiftTable;
	private static int rotation1;
	private static int rotation2;
	private static int rotation3;
	private static int rotation4;
	private static String currentResource;
	/**
	 * Only one stream can be held here. Assigning a new one does not close the old one; it stays
	 * open unless closed first.
	 */
	private static InputStream resourceStream;
	private static int streamPos;
	/**
	 * A short, so sizes past 32767 wrap: 40000 stored here reads back as 40000 - 65536 = -25536.
	 */
	private static short totalSize;
	private static int[] chunkOffsets;
	/**
	 * chunkCount and the chunkStarts entries have the same 32767 ceiling, while chunkOffsets uses
	 * int and holds far larger values.
	 */
	private static short chunkCount;
	private static short[] chunkStarts;
	private static int currentChunk;
	private static int recordPosition;
	private static byte[] skipBuffer;
	private static byte[][] resources;
	private static long vibrateUntil;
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
	private int frameMillis;
	private long endTime;
	static long keyOffset;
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
	private static int index;
	/**
	 * None of these fields is final, so any can be reassigned at run time. The long fields take
	 * int literals widened with their sign, so keyCheckB starts at -1597112596, not a large
	 * positive value.
	 */
	private static int checkSeedA = -106482985;
	private static long checkSeedA2 = 3172692;
	private static int keyA = -1312988850;
	private static long keyCheckB = -1597112596;
	private static long checksum = -108681091;
	private static int checkSeedB = -2053446855;
	private static long checkSeedC = 456141970;
	private static int timeCheckB = 1402502940;
	private static long checkSeedD = -1256792633;
	private static int checkSumA = -1249893607;
	private static long keyCheckB2 = -270746416;
	/**
	 * Package-private and starting at the same value as keyA. The two are separate fields, though,
	 * so changing one leaves the other as it was.
	 */
	static int checkSeedE = -1312988850;
	private static long checkSumB = -1867857405;
	private static long keyD = -531976851;
	private static int checkSeedF = -136150828;
	private static long checkSeedB2 = -624049017;
	private static int keyCheckD = -285784458;
	/**
	 * Also a long given an int literal. Because it is a non-final static, its value is set once
	 * when the class initializes and then shared by all instances.
	 */
	private static long checkSeedC2 = 466737406;
}
