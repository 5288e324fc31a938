/*
 * Loads a stage's packed resources into chunk tables, works out which of the 71 sprite slots the
 * current level needs, and then loads and trims those slots over several calls. It also runs a
 * paged menu driven by key input and paints a gradient loading bar. flagArr is the shared per-slot
 * record: bit 0 means the slot is needed and bit j+1 asks for palette j. markRequiredSprites fills
 * flagArr before loadChunk and releaseSlots read it. Reads use the stream opened by loadResource,
 * which closeStream ends once the last entry has been read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
  /**
   * Replaced as a whole by loadStage; entry 10 supplies the text for both the loading bar and the
   * Backdrop title.
   */
  public static byte[][] spriteData;
  /**
   * Second chunk table built by loadStage from the pair chosen by videoQuality; entry 1 receives
   * the version text when videoQuality is 12.
   */
  private static byte[][] auxTables;
  private static byte[] packedData;
  private static StringBuffer textBuffer;
  /**
   * releaseSlots treats the first bufferLength entries as slot numbers it must leave untouched; a
   * bufferLength of -1 makes it skip every slot.
   */
  private static byte[] buffer;
  private static int bufferLength;
  /**
   * unloadUnused keeps only the sprite slots whose numbers appear somewhere in this array.
   */
  private static byte[] cellData;
  private static byte[] directionTable;
  private static int[] levelIds;
  private static int[] levelSpriteIds;
  private static int[] levelParams;
  private static byte[][] chunkTable;
  public static int dirtyFlags;
  private static int dirtyMask;
  /**
   * Indexed by slot number 0 to 70, the same indices as flagArr; a null entry with bit 0 set in
   * flagArr is what loadChunk loads.
   */
  public static Sprite[] sprites;
  public static int currentFrame;
  public static boolean activeFlag;
  private static boolean pauseFlag;
  private static int stateIndex;
  private static int stateCount;
  private static Image backBufferImage;
  private static Graphics bufferGraphics;
  private static byte[] mapBytes;
  private static byte[] animData;
  private static byte[] nameBuffer;
  private static short[] mapShorts;
  private static byte[] scriptOffsets;
  private static byte[] scriptTargets;
  private static short[] mapData;
  private static int[] levelMapData;
  private static int[] panelImage;
  private static int[] eventQueue;
  private static int cursorX;
  private static int tileListSize;
  private static int[] tileList;
  private static short[] buildingFlags2;
  private static int stepCounter;
  private static int itemIndex;
  private static int streamOffset;
  public static int levelIndex;
  private static boolean dirty;
  /**
   * loadChunk and releaseSlots lower this by one while a chunked step still has slots left.
   */
  private static int loadingStep;
  private static int[] workBuffer;
  private static int[] scratchBuffer;
  private static int[] tempBuffer;
  private static int spriteCount;
  private static int groupCount;
  private static byte[] flagValues;
  private static byte[] flagBytes;
  private static byte[] cellBytes;
  private static short[] iconOffsets;
  private static short[] iconData;
  public static short[] fontData;
  public static byte[] itemBytes;
  private static byte[] cellCodes;
  private static BattleUnit[] availableLevels;
  private static short[] hpArr;
  private static short[] lineBuf;
  private static int[] layerCounts;
  private static short[][] attackTable;
  private static int[] rowBuffer;
  private static int[] columnBuffer;
  /**
   * updateMenu scans this by key index; the value stored at a held key's index becomes the menu
   * key code.
   */
  private static int[] itemLevels;
  private static int aimState;
  private static int currentStage;
  /**
   * setFullFlags sets bits 0 to 14, and setFlagBit sets bit 0 plus one palette bit; clearFlags2
   * zeroes all 71 entries.
   */
  private static short[] flagArr;
  /**
   * A negative value hides the bar; otherwise it is scaled against the total passed to
   * drawProgress.
   */
  private static int loadProgress;
  private static boolean needsRedraw;
  private static byte[] cellTiles;
  public static int[] animFrames3;
  public static byte[] cosTable;
  private static byte[] aiData;
  public static int mapWidth;
  public static int mapHeight;
  private static int cellCount;
  private static short[] buildingLayout;
  private static int[] blockTable;
  private static int mapIndex;
  private static boolean autoPlay;
  private static int[] rowOffsets;
  private static int[] cellSizes;
  private static int[] hintX;
  private static int[] hintY;
  private static int[] hintState;
  private static int[] histValue;
  private static int hintCount;
  private static int[] eventIds;
  private static int eventCount;
  private static int[] bossIds;
  private static int[] bossHp;
  public static int[] cellMasks;
  public static int entityCount2;
  private static int[] dialogIds;
  public static int[] ammo;
  private static int[] dialogFlags;
  private static int[] buildQueue;
  public static BattleUnit[] objects;
  public static BattleUnit[] animSet;
  public static int animSetCount;
  public static BattleUnit[] battleUnits;
  public static int battleUnitCount;
  private static int[] indexMap;
  private static byte[] cooldownBytes;
  private static int[] cooldownTimers;
  public static int extraUnitCount;
  public static BattleUnit[] extraUnits;
  public static int[] activeObjects;
  public static int activeObjectCount;
  public static byte[][] unitData;
  public static int effectCount;
  private static int effectCursor;
  public static BattleUnit[] effectUnits;
  public static byte[] mapFlags;
  public static int mapLoadState;
  private static Graphics graphics;
  static String[] stringTable;
  static long keyOffset;
  /**
   * resetCaches clears extraUnits and the building step state only when this equals
   * computeKey(stringTable[10]) minus keyOffset.
   */
  private static int checkSumA = -1249893607;
  /**
   * Compared in resetCaches against computeKey(stringTable[13]) minus keyOffset; the boss, dialog
   * and ammo tables are cleared only on a match.
   */
  private static long checkSumB = -1867857405;

  /**
   * Gets the width of frame frameSlot of sprite 69 and centres the frame vertically by adding half
   * that width to label. For example, width 20 and label 100 draw it at y 110 with x fixed at 88.
   * The width is returned so a caller can advance past the slot.
   */
  private static int layoutSlot(boolean cond, int label, int baseX, int frameSlot)
  {
    int w = GameCanvas.sprites[69].getFrameWidth(frameSlot);
    int y = label + (w >> 1);
    if (cond) {
      GameCanvas.sprites[69].drawFrame(frameSlot, 88, y);
    }
    return w;
  }
  private static void updateMenu()
  {
    int keycode = 0;
    int i = 0;
    // Each held key overwrites keycode, so when several are held the one with the highest index
    // wins; each matched key is released so it fires once.
    for (; i != itemLevels.length; i++) {
      if (isKeyHeld(i)) {
        keycode = itemLevels[i];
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
	boolean flag = false;
	// With Backdrop disabled, the menu closes on the first call.
	if (!Backdrop.enabled) {
	  flag = true;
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
          String c = Backdrop.links[Backdrop.currentIndex];
          if (Backdrop.listMode) c = Backdrop.listLinks[Backdrop.listIndex][Backdrop.selectedRow];
          if ((c != null) && (c.length() > 0)) Backdrop.selectedLink = c;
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
      flag = true;
    }

	  // Leaving the menu switches to display mode 3 and marks every region dirty so the whole
	  // screen is repainted.
	  if (flag) {
      GameCanvas.setDisplayMode(3);
      GameCanvas.dirtyFlags = -1;
      GameCanvas.dirtyMask = -1;
      GameCanvas.needsRedraw = true;
    }
  }

  /**
   * Prepares the paged menu. It stops sound, drops sprites whose slots are not in cellData and
   * collects garbage before freeing other resources. It then switches to display mode 11 and
   * resets Backdrop to loading state 0 on the first page index, so updateMenu loads it part by
   * part.
   */
  private static void initGame2()
  {
    SoundPlayer.stop();

    clearFlags2();
    unloadUnused();
    System.gc();
    freeResources();

    GameCanvas.setDisplayMode(11);

    GameCanvas.dirtyFlags = -1;
    GameCanvas.dirtyMask = -1;
    GameCanvas.aimState = 1;
    GameCanvas.saveState();
    Backdrop.title = decodeLatin1(spriteData[10]);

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
    clearChunks(spriteData);
    clearChunks(auxTables);

    loadResource("/7");

    // 读取 stageIdx*... 字节数据
    byte[] dataA1 = readBytes(stageOffset);
    byte[] dataB1 = readBytes(stageOffset + 1);

    int audioOffset = stageOffset + ((videoQuality + 1) << 1);
    byte[] audioData1 = readBytes(audioOffset);
    byte[] audioData2 = readBytes(audioOffset + 1);

    // The stream is closed before splitting; splitChunks works on the byte arrays already read.
    closeStream();

    spriteData = splitChunks(dataA1, dataB1);
    auxTables = splitChunks(audioData1, audioData2);

	if(videoQuality == 12) {
      // copy the MIDlet version over the text from the '^' marker on
      byte[] modifyArray = auxTables[1];
      String ms  = ((MIDlet)GloftSETT.instance).getAppProperty("MIDlet-Version");
      byte[] md2 = ms.getBytes();
      int idx = 0;
      // If no marker byte is found, idx stays 0 and the copy starts at the beginning of the array.
      // The copy length runs from idx to the end, so the version bytes must cover that whole tail.
      for (int i = 0; i < modifyArray.length; i++) if ((modifyArray[i] & 0xFF) == 94) {
        idx = i;

        break;
      }
      System.arraycopy(md2, 0, modifyArray, idx, modifyArray.length - idx);
    }

  }

  private static void clearFlags2()
  {
    // Clears slots 0 to 70, one more than the 70 slots releaseSlots walks.
    for (int i = 0; i < 71; i++)
      GameCanvas.flagArr[i] = 0;
  }

  /**
   * 将指定索引位置的标志位（Flag Bit）的低 15 位全部置为 1。
   */
  private static void setFullFlags(int flagBit)
  {
    // Bit 15 is left as it was, so this call never changes releaseSlots' decision to keep frame
    // data.
    GameCanvas.flagArr[flagBit] |= 0x7fff;
  }

  /** 
   * 将指定索引位置的标志位（Flag Bit）的第 0 位和第 (bitIndex + 1) 位置为 1。
   */
  private static void setFlagBit(int flagBit, int bitIndex)
  {
    // For example, bitIndex 2 ORs in 1 | 8 = 9, marking the slot needed and palette 2 requested.
    GameCanvas.flagArr[flagBit] |= ((0x00000001) | (0x00000001 << (bitIndex + 1)));
  }

  /**
   * 检查指定索引位置的标志位是否被设置,且在 GameCanvas.sprites中对应索引位置为 null。
   */
  private static boolean isPendingLoad(int flagBit)
  {
    return (GameCanvas.flagArr[flagBit] & 0x00000001) != 0 && GameCanvas.sprites[flagBit] == null;
  }
  /** 
   * 加载指定部分的资源数据到 GameCanvas.sprites 数组中。
   */
  private static void loadChunk(String path, int baseIdx, int startIdx, int chunkIdx, int totalChunks)
  {
    // Splits baseIdx slots starting at startIdx into totalChunks ranges [m1, m2) by integer
    // division. For example, 10 slots in 3 chunks gives ranges 0-3, 3-6 and 6-10. Only chunk 0
    // opens the resource, and only if some slot in the whole span is pending. readBytes is indexed
    // from 0 within the resource, independent of startIdx.
    int m1 = chunkIdx * baseIdx / totalChunks;
    int m2 = (chunkIdx + 1) * baseIdx / totalChunks;
    if (chunkIdx == 0)
    {
      boolean bl = false;
      int n = startIdx;
      int z = baseIdx;
      for (int i = 0; i < z; i++)
      {
        if (isPendingLoad(n + i))
        {
          bl = true;
          break;
        }
      }
      if (bl)
        loadResource(path);
    }

    int n = m1;
    while (n < baseIdx && n < m2)
    {
      if (isPendingLoad(startIdx + n))
      {
        int a2 = n;
        GameCanvas.sprites[(startIdx + n)] = new Sprite();
        GameCanvas.sprites[(startIdx + n)].load(readBytes(a2), 0);
      }
      n++;
    }

    // The last chunk leaves n at baseIdx and closes the stream; earlier chunks lower loadingStep
    // instead.
    if (n < baseIdx)
      GameCanvas.loadingStep -= 1;
    else
      closeStream();
  }

  /**
   * A linear search of cellData for each slot 0 to 70; a slot that is never found loses its Sprite
   * so it can be collected.
   */
  private static void unloadUnused()
  {
    for (int i = 0; i < 71; i++)
    {
      boolean bl = false;
      int n = 0;
      int i2 = i;
      while ((n < GameCanvas.cellData.length) && (!bl))
      {
        if (i2 == GameCanvas.cellData[n])
          bl = true;
        n += 1;
      }

      if (!bl)
        GameCanvas.sprites[i] = null;
    }
  }

  /**
   * For each slot in the range that still holds frame data, is not listed in buffer and has flags,
   * it builds images for every flagged palette. Unless bit 15 is set, it then drops the raw data.
   * loadingStep is lowered until endIdx reaches 70.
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
        boolean bl1 = false;
        int i3 = i;

        if (GameCanvas.bufferLength == -1)
        {
          bl1 = false;
        }
        else
        {
          bl1 = true;
          int n = 0;
          while (n < GameCanvas.bufferLength)
          {
            if (i3 == GameCanvas.buffer[n])
            {
              bl1 = false;
              break;
            }
            n += 1;
          }
        }

        // A slot listed in buffer, or with no flags set, keeps its raw data and builds nothing.
        if (bl1 && GameCanvas.flagArr[i] != 0)
        {
          for (int j = 0; j < GameCanvas.sprites[i].paletteCount; j++)
          {
            if ((GameCanvas.flagArr[i] & 1 << (j + 1)) != 0)
            {
              int n2 = j;
              int i5 = i3;

              // For slot 62, palette 0 builds every image while other palettes fill only layer 25.
              if (i3 == 62)
              {
                if (j != 0)
                  GameCanvas.fillLayer(GameCanvas.sprites[i5], 25, n2);
                else
                  GameCanvas.sprites[i5].buildImages(n2, 0, -1, -1);
              }
              else if (i5 == 64)
              {
                // For slot 64, palette 0 fills layers 0 and 3 plus range 0 to mapIndex. Palette 1
                // covers mapIndex (plus 1 under autoPlay) to 11. Palette 2's range is empty
                // because n4 is -1. Each range value n fills layer 5+n and, except for palette 2,
                // layer 21+n. For example, mapIndex 3 on palette 0 gives layers 0, 3, 5-8 and
                // 21-24.
                int n3 = 0;
                int n4 = 11;
                if (n2 == 0)
                {
                  GameCanvas.fillLayer(GameCanvas.sprites[i5], 0, n2);
                  GameCanvas.fillLayer(GameCanvas.sprites[i5], 3, n2);
                  n4 = GameCanvas.mapIndex;
                }
                else if (n2 == 1)
                {
                  n3 = GameCanvas.mapIndex + (GameCanvas.autoPlay ? 1 : 0);
                }
                else if (n2 == 2)
                {
                  n4 = -1;
                }
                while (n3 <= n4)
                {
                  GameCanvas.fillLayer(GameCanvas.sprites[i5], 5 + n3, n2);
                  if (n2 != 2)
                    GameCanvas.fillLayer(GameCanvas.sprites[i5], 21 + n3, n2);
                  n3++;
                }
              }
              else if (i5 == GameCanvas.levelIds[GameCanvas.levelIndex])
              {
                // For the level's own slot, only the layers named in the first cellCount entries
                // of cellTiles are filled; a repeated tile fills its layer again.
                int n3 = 0;
                while (n3 < GameCanvas.cellCount)
                {
                  int i6 = GameCanvas.cellTiles[n3] & 0xFF;
                  GameCanvas.fillLayer(GameCanvas.sprites[i5], i6, n2);
                  n3++;
                }
              }
              else
              {
                GameCanvas.sprites[i5].buildImages(n2, 0, -1, -1);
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
      GameCanvas.loadingStep -= 1;
    else
      System.gc();
  }

  /**
   * Draws a 108-pixel bar inside a framed box, filled to loadProgress out of n2 and clamped at
   * full width. For example, 5 of 10 gives 54 pixels. n2 must be nonzero. The top 6 rows and
   * bottom 8 rows use different gradients, with spriteData[10] drawn over them in sprite 4,
   * palette 1.
   */
  private static void drawProgress(int n, int n2)
  {
    if (GameCanvas.loadProgress < 0)
      return;

    // 绘制背景条
    GameCanvas.graphics.setColor(-11197683);
    GameCanvas.graphics.fillRect(33, 188, 109, 14);

    GameCanvas.graphics.setColor(-13756925);
    GameCanvas.graphics.drawRect(32, 187, 110, 15);

    int barWidth = 108 * GameCanvas.loadProgress / n2;
    if (barWidth > 108)
      barWidth = 108;

    // 绘制进度条
    GameCanvas.drawGradientBar(-363966, -568036, 33, 188, barWidth, 6);
    GameCanvas.drawGradientBar(-4649728, -1297920, 33, 194, barWidth, 8);

    // 绘制文字
    GameCanvas.sprites[4].selectPalette(1);
    GameCanvas.drawBuffer(4, spriteData[10], 87, 196, 3, -1, -1);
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
        int r = (targetColor >> 16) & 0xFF;
        int g_ = (targetColor >> 8) & 0xFF;
        int b = targetColor & 0xFF;

        int r2 = (sourceColor >> 16) & 0xFF;
        int g2 = (sourceColor >> 8) & 0xFF;
        int b2 = sourceColor & 0xFF;

        r = (r * progress + r2 * (256 - progress)) >> 8;
        g_ = (g_ * progress + g2 * (256 - progress)) >> 8;
        b = (b * progress + b2 * (256 - progress)) >> 8;

        // Alpha is taken from sourceColor, and each channel is a weighted average shifted back
        // down by 8.
        color = (sourceColor & 0xFF000000) | (r << 16) | (g_ << 8) | b;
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
    BattleUnit.pathCache = null;
    GameCanvas.tileList = null;
    GameCanvas.tileListSize = 0;

    for (int i = 0; i < GameCanvas.effectUnits.length; i++) {
      GameCanvas.effectUnits[i] = null;
    }

    GameCanvas.effectCursor = 0;
    GameCanvas.effectCount = 0;

    if (GameCanvas.checkSumA == computeKey(stringTable[10]) - keyOffset) {
      if (GameCanvas.extraUnits != null) {
        for (int i = 0; i < GameCanvas.extraUnits.length; i++) {
          GameCanvas.extraUnits[i] = null;
        }
      }
      GameCanvas.extraUnits = null;
      GameCanvas.extraUnitCount = 0;
    }

    BattleUnit.unitTable = null;
    BattleUnit.unitStats = null;
    GameCanvas.unitData = null;
    BattleUnit.unitNames = null;
    BattleUnit.unitFrames = null;
    BattleUnit.unitFlags = null;

    for (int i = 0; i < GameCanvas.animSetCount; i++) {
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

    if (GameCanvas.availableLevels != null) {
      for (int i = 0; i < GameCanvas.groupCount; i++) {
        GameCanvas.availableLevels[i] = null;
      }
    }
    GameCanvas.animSetCount = 0;
    GameCanvas.battleUnitCount = 0;
    GameCanvas.spriteCount = 0;
    GameCanvas.groupCount = 0;
    if (GameCanvas.layerCounts != null) {
      for (int i = 0; i < 3; i++) {
        GameCanvas.layerCounts[i] = 0;
      }
    }

    if (GameCanvas.checkSumA == computeKey(stringTable[10]) - keyOffset) {
      GameCanvas.buildingFlags2 = null;
      GameCanvas.stepCounter = 0;
      GameCanvas.itemIndex = -1;
    }

    if (GameCanvas.checkSumB == computeKey(stringTable[13]) - keyOffset) {
      GameCanvas.bossIds = null;
      GameCanvas.bossHp = null;
      GameCanvas.cellMasks = null;
      GameCanvas.entityCount2 = 0;
      GameCanvas.dialogIds = null;
      GameCanvas.dialogFlags = null;
      GameCanvas.ammo = null;
    }

    GameCanvas.cellSizes = null;
    GameCanvas.hintX = null;
    GameCanvas.hintY = null;
    GameCanvas.hintState = null;
    GameCanvas.histValue = null;
    GameCanvas.hintCount = 0;
    GameCanvas.eventIds = null;
    GameCanvas.eventCount = 0;
    GameCanvas.rowOffsets = null;
    GameCanvas.buildQueue = null;
    GameCanvas.eventQueue = null;
    GameCanvas.cursorX = 0;
    BattleUnit.activeCount = 0;
    BattleUnit.activeList = null;
    BattleUnit.targetCount = 0;
    BattleUnit.targetList = null;
    GameCanvas.activeObjects = null;
    GameCanvas.activeObjectCount = 0;
    GameCanvas.mapFlags = null;
    GameCanvas.mapLoadState = 0;
    GameCanvas.scriptOffsets = null;
    GameCanvas.scriptTargets = null;
    GameCanvas.nameBuffer = null;

    GameCanvas.mapShorts = null;

    GameCanvas.levelMapData = null;
    GameCanvas.panelImage = null;
    GameCanvas.mapData = null;

    GameCanvas.mapBytes = null;

    GameCanvas.animData = null;
    GameCanvas.cosTable = null;
    GameCanvas.animFrames3 = null;
    GameCanvas.cellTiles = null;
    // -1 marks the grid as unloaded until loadGridSize reads a header.
    GameCanvas.mapWidth = -1;
    GameCanvas.mapHeight = -1;
    GameCanvas.cellCount = -1;
    GameCanvas.buildingLayout = null;
    GameCanvas.lineBuf = null;
    GameCanvas.hpArr = null;
    GameCanvas.flagValues = null;
    GameCanvas.flagBytes = null;
    GameCanvas.cellBytes = null;
    GameCanvas.iconOffsets = null;
    GameCanvas.iconData = null;
    GameCanvas.fontData = null;
    GameCanvas.itemBytes = null;
    GameCanvas.cellCodes = null;
    GameCanvas.availableLevels = null;
    GameCanvas.layerCounts = null;
    GameCanvas.attackTable = null;

    // Portrait slots are nulled one by one before the array itself is dropped.
    if (BattleUnit.portraits != null) {
      for (int i = 0; i < 10; i++) {
        BattleUnit.portraits[i] = null;
      }
    }
    BattleUnit.portraits = null;
    GameCanvas.cooldownBytes = null;
    GameCanvas.cooldownTimers = null;
  }

  /**
   * Rebuilds flagArr for the current level. It fully marks fixed slots, the level's two slots and
   * slot 6, plus one palette each for the player sprite and stat 0. It then scans aiData and marks
   * the slot each record needs.
   */
  private static void markRequiredSprites()
  {
    int[] temp = new int[20];
    int i;
    int i2, i3, i4;
    short s;

    clearFlags2();

    setFullFlags(55);
    setFullFlags(62);
    setFullFlags(68);
    setFullFlags(69);
    setFullFlags(63);
    setFullFlags(48);
    setFullFlags(53);

    for (int n = 0; n < 1; n++)
      setFlagBit(BattleUnit.playerSpriteInfo[0], BattleUnit.playerSpriteInfo[1]);

    setFullFlags(34);

    setFullFlags(levelIds[levelIndex]);
    setFullFlags(levelSpriteIds[levelIndex]);

    setFullFlags(6);

    setFlagBit(BattleUnit.getStat(0, 0), BattleUnit.getStat(0, 1));

    i = 0;
    while (i < aiData.length)
    {
      // Each record is a type byte, 6 skipped bytes, a count byte, and count little-endian 16-bit
      // values. For example, bytes 0x34 0x12 give 0x1234. The count must not exceed 20, the size
      // of temp.
      i2 = aiData[i++] & 0xFF;
      i += 6;
      // number of "elements" which will be read and stored as shorts in the next
      // array
      i3 = aiData[i++] & 0xFF;
      for (i4 = 0; i4 < i3; i4++)
      {
        // The short cast sign-extends values from 0x8000 upward into negatives.
        s = (short)((aiData[i++] & 0xFF) + ((aiData[i++] & 0xFF) << 8)); // little-endian
        temp[i4] = s;
      }
      // Unused entries are zeroed so no value carries over from the previous record.
      for (; i4 < 20; i4++)
        temp[i4] = 0;

      if (i2 == 0x02)
      {
        setSpriteFlags(temp[4], temp);
      }
      else if (i2 == 0x05)
      {
        int s2 = temp[4];

        // Type 5 fully marks the monster's slot from column 10, then treats column 9 as the
        // animation index for setSpriteFlags.
        setFullFlags(BattleUnit.monsterTable[s2][10]);

        setSpriteFlags(BattleUnit.monsterTable[temp[4]][9], temp);
      }
      else if (i2 == 0x06)
      {
        setFullFlags(7);
      }
      else if (i2 == 0x03)
      {
        // Types 3, 4 and 0x13 address slots counted from 6.
        setFullFlags(6 + temp[1]);
      }
      else if (i2 == 0x04)
      {
        setFlagBit(6 + temp[1], temp[5]);
      }
      else if (i2 == 0x13)
      {
        setFullFlags(6 + temp[0]);
      }
      else if (i2 == 0x14 || i2 == 0x16)
      {
        int flagBit = BattleUnit.getStat(temp[0], 0);
        int index = BattleUnit.getStat(temp[0], 1);
        // Only stat-derived slots 0 to 69 are marked.
        if (flagBit >= 0 && flagBit < 70)
          setFlagBit(flagBit, index);
      }
            
    }

  }

  /**
   * Fully marks the animation's base slot, then fully marks every monster 0 to 22 that uses this
   * animation and whose bit is clear in the record. temp[0] supplies bits 0 to 15 and temp[1] bits
   * 16 to 31 after inversion. For example, temp[0] = 1 clears bit 0, so monster 0 is skipped.
   */
  private static void setSpriteFlags(int animIndex, int[] monsters0123)
  {
    setFullFlags(BattleUnit.animTable[animIndex][0]);

    for (int i2 = 0; i2 < 23; i2++)
    {
      int flag = BattleUnit.monsterTable[i2][10]; // 用来 setFullFlags
      int sprite = BattleUnit.monsterTable[i2][9]; // animTable 的 row
      int mask = (((~monsters0123[1]) & 0xFFFF) << 16) | (((~monsters0123[0]) & 0xFFFF));

      if (((mask & (1 << i2)) != 0) && (animIndex == sprite))
      {
        setFullFlags(flag);
      }
    }
  }

  /**
   * Clears the flag queue and appends a fixed sequence of -1 placeholders, the menu type, and 1
   * and 5 at the end. For each three-byte group of directionTable, only the middle byte is queued.
   */
  private static void queueDefaults()
  {
    clearFlags();
    setFlag(-1);
    setFlag(-1);

    for (int n10 = 0; n10 < directionTable.length; n10 += 3)
      setFlag(GameCanvas.directionTable[n10 + 1]);

    setFlag(-1);
    setFlag(-1);
    setFlag(-1);
    setFlag(getMenuType());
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
   * Reads entry n of the open stream and treats its first two bytes as the unsigned width and
   * height. For example, 20 by 15 gives cellCount 300.
   */
  private static void loadGridSize(int n)
  {
    byte[] byteheader;
    mapWidth = ((byteheader = readBytes(n))[0] & 0xFF);
    mapHeight = (byteheader[1] & 0xFF);
    cellCount = (mapWidth * mapHeight);

    System.gc();
  }

}
