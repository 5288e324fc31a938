/*
 * Sets up the shared state of a Canvas-based game class that can also run as a thread: every field
 * is static, so all instances and threads see one copy. A static initializer fills lookup tables
 * with fixed literals, allocates fixed-size arrays for units, bullets, scores and flags, and
 * creates one BattleUnit. It then derives four angle constants through degreesToFixed and copies a
 * 519-byte literal into dataTable. All of this runs once, when the class is loaded, before any
 * instance exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  private static byte[] buffer;
  /**
   * Holds a separate copy of buffer's length, taken in the initializer; it is 0 there because
   * buffer starts as an empty array, and it does not change by itself if buffer is later
   * reassigned.
   */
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
  private static boolean active;
  private static boolean pendingInput;
  private static byte[] animData;
  private static short[] cityFlags;
  public static int levelIndex;
  private static int frameDelay;
  private static int cooldownTimer;
  private static boolean dirty;
  private static int[] hpArr;
  private static int[] counters;
  private static int[] flagValues;
  private static int lastKey;
  private static int[] itemBuf;
  private static int[] scores;
  private static int[] highScores;
  private static int currentStage;
  private static int[] lineBuf;
  private static byte[] levelStars;
  private static short focus;
  private static BattleUnit activeLevel;
  private static int[] buttonStates;
  private static int[] ids;
  public static BattleUnit[] animSet;
  public static BattleUnit[] battleUnits;
  private static int[] indexMap;
  public static BattleUnit[] bullets;
  private static int level;
  private static int selectedIndex;
  private static boolean loaded;
  private static Graphics graphics;
  private static int frameDelay2;
  private static int ANGLE_90;
  private static int ANGLE_180;
  private static int ANGLE_270;
  private static int ANGLE_360;
  private static int idleTimer;
  static String[] stringTable;
  private static byte[] dataTable;
  private static int index;

  static {
    stringTable = new String[20];
    dataTable = new byte[519];
    index = 0;
    cellData = new byte[] { 3, 4, 3, 62 };
    // Laid out as 12 triples: each has a rising first value (0 to 8, then 10, 11, 14), followed by
    // -1 and 1.
    directionTable = new byte[] { 0, -1, 1, 1, -1, 1, 2, -1, 1, 3, -1, 1, 4, -1, 1, 5, -1, 1, 6, -1, 1, 7, -1, 1, 8,
        -1, 1, 10, -1, 1, 11, -1, 1, 14, -1, 1 };
    labelBytes = new byte[] { 0, 3, -1, 5, -1, 3, -1, 4, -1, 2, 6, 0, 7, 0, 8, 0 };
    cellFlags2 = new int[] { 43000, 4000, 0, 19000, 0, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        12000, 12000, 13000 };
    // The last two of the 14 entries are -1, unlike the others, which lie between 58 and 60.
    levelIds = new int[] { 58, 58, 58, 58, 59, 59, 59, 60, 60, 60, 60, 59, -1, -1 };
    cellY = new int[] { 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61, 61 };
    // Seven rows of six values each.
    cellTable = new int[][] { { 7, 7, 7, 9, 9, 7 }, { 7, 7, 7, 13, 13, 1 }, { 7, 7, 7, 9, 13, 9 },
        { 7, 9, 7, 9, 13, 15 }, { 7, 7, 7, 13, 13, 15 }, { 7, 7, 7, 13, 13, 9 }, { 7, 7, 7, 7, 7, 7 } };
    // Two rows of three columns, the same width as frameIds and each row of tileRows.
    levelParams = new int[][] { { 3, 4, 4 }, { 40000, 60000, 50000 } };
    frameIds = new int[] { 4, 6, 8 };
    tileRows = new byte[][] { { 5, 7, 7 }, { 2, 2, 3 } };
    cellSizes2 = new int[] { 1, 0, 0, 2 };
    active = false;
    pendingInput = false;
    // The 128 entries start at zero, since new Java arrays are zero-filled.
    cityFlags = new short[128];
    levelIndex = 12;
    frameDelay = 12;
    cooldownTimer = -1;
    dirty = false;
    // hpArr, counters and flagValues all have 8 slots and start at zero.
    hpArr = new int[8];
    counters = new int[8];
    flagValues = new int[8];
    lastKey = -1;
    itemBuf = new int[] { 5, 6, 5, 4, 5, 4 };
    scores = new int[10];
    // Starts as null, unlike scores, which is allocated with 10 slots.
    highScores = null;
    currentStage = 100;
    // Holds 48 values, mostly small indexes or -1.
    lineBuf = new int[] { 1, -1, 4, -1, -1, 0, 2, -1, -1, 4, 3, 1, -1, 4, 6, 2, 3, 5, 6, 0, 4, -1, 6, 0, 7, -1, 11, 5,
        8, 6, 10, -1, -1, 7, 9, 3, -1, 10, -1, 8, 9, 11, -1, 7, 10, -1, -1, 6 };
    // 12 entries, all zero at load.
    levelStars = new byte[12];
    // Starts at -1, as do selectedIndex, lastKey and cooldownTimer, which lies outside any valid
    // array index.
    focus = -1;
    // Built at class load, so it exists before any canvas is created or any thread runs.
    activeLevel = new BattleUnit(65, 0, 0, -1);
    // Thirty values in five groups of six; each group begins with one of 15, 19, 20, 21 or 22.
    buttonStates = new int[] { 15, 2, -1, 1, -1, -1, 19, 1, 0, 2, -1, 3, 20, 0, 1, -1, -1, 4, 21, 1, 0, 4, 1, -1, 22, 0,
        3, -1, 2, -1 };
    // ids, animSet and indexMap share a capacity of 100; battleUnits holds 64 and bullets 90, and
    // all object slots start null.
    ids = new int[100];
    animSet = new BattleUnit[100];
    battleUnits = new BattleUnit[64];
    indexMap = new int[100];
    bullets = new BattleUnit[90];
    level = 3;
    selectedIndex = -1;
    loaded = false;
    graphics = null;
    frameDelay2 = 125;
    // degreesToFixed is called here during class initialization, after every assignment above it,
    // so it sees those fields already set.
    ANGLE_90 = degreesToFixed(90);
    ANGLE_180 = degreesToFixed(180);
    ANGLE_270 = degreesToFixed(270);
    ANGLE_360 = degreesToFixed(360);
    idleTimer = 0;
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
}
