/*
 * Draws the tile-map view and the scrolling text pages of a MIDP canvas game. The map lives in a
 * wrapping 224x192 offscreen buffer of 7 columns by 12 rows of 32x16 tiles. drawMap compares the
 * camera with the buffered window and has drawArea repaint only the strips that scrolled in:
 * drawTile for each cell, then drawSprites for the sorted layer-2 pieces. It then copies the
 * buffer to the 176x167 viewport at screen y 20, in up to four pieces where the copy crosses the
 * buffer's wrap seam. gatherSprites rebuilds the per-layer piece lists whenever the camera enters
 * a new 64-pixel grid cell, and a small stack saves the screen and scene across nested screens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static byte[][] spriteData;
   private static byte[] tileBuffer;
   private static byte[] overlayBuffer;
   private static int loadStep;
   private static byte[] paletteData;
   private static int[] tileSetIds;
   private static int[] overlaySetIds;
   private static int[][] paletteSets;
   private static int[] animOffsets;
   private static byte[][] mapBlocks;
   private static int[] layerOffsets;
   /**
    * Redraw bits: loadLevel sets the value 8 and scrollHelpPage sets 16, and drawOptionsMenu
    * repaints the page only when one of them is set.
    */
   public static int dirtyFlags;
   private static int dirtyMask;
   public static Sprite[] sprites;
   public static int[] spriteIds;
   public static int gameState;
   public static int frameCount;
   public static boolean paused;
   private static int keyState;
   private static int[] keyCodes;
   private static int[] keyStates;
   private static int[] keyTimes;
   private static int[] keyRepeat;
   private static int[] keyActions;
   public static int currentTileSet;
   /**
    * Its posX and posY are read as fixed point with 8 fraction bits, and the map scroll is their
    * negation.
    */
   private static BattleUnit camera;
   private static int scrollX;
   private static int scrollY;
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
   private static boolean forceRedraw;
   private static int animTimer;
   private static int[] screenStack;
   private static int[] sceneStack;
   private static int[] sceneArgStack;
   /**
    * Top index of the three parallel state stacks; -1 means empty.
    */
   private static int stackTop;
   private static byte[] iconData;
   private static byte[] fontData;
   private static byte[] pieceLayers;
   /**
    * Per-piece map pixel x (cellCodes) and y (cellFlags); both sorting and drawing add them to a
    * translation.
    */
   private static short[] cellCodes;
   private static short[] cellFlags;
   /**
    * Per-piece bits: bit 1 makes drawSprite call drawCursorText around the piece, and bit 2 hides
    * the piece's sprite.
    */
   public static byte[] buildingFlags;
   /**
    * Per-piece scratch mark that gatherSprites uses so a piece lying in several cells enters a
    * list only once.
    */
   private static byte[] itemFlags;
   private static BattleUnit[] availableLevels;
   private static int gridCols;
   private static int gridHeight;
   /**
    * Piece indices grouped by grid cell: cell t owns the entries from cellSpriteStart[t] up to,
    * but not including, cellSpriteStart[t + 1].
    */
   private static short[] attackTable;
   private static short[] cellSpriteStart;
   /**
    * Number of valid entries in each boardPieces layer list, refilled by gatherSprites.
    */
   private static int[] layerCounts;
   private static short[][] boardPieces;
   /**
    * Grid cell of the camera at the last gather, so the lists are rebuilt only when it changes.
    */
   private static int lastCellX;
   private static int lastCellY;
   private static int[] pageItemCounts;
   private static int currentTrack;
   /**
    * Screen y of the first visible page item (cursorSlot); 47 is the top of the scroll area.
    */
   private static int cursorSlot3;
   private static int cursorSlot;
   /**
    * Set by updateSlotRange: the y just past the last visible item and its 10-pixel gap, and that
    * item's index.
    */
   private static int cursorEndX;
   private static int cursorEndSlot;
   /**
    * Measured pixel height of each item on the current page, not counting the gap.
    */
   private static int[] itemLevels;
   private static int frameSteps;
   private static byte[] tileLayer;
   private static byte[] overlayLayer;
   public static byte[] tileFlags;
   public static int mapWidth;
   public static int mapHeight;
   private static int tileCount;
   private static short[] currentLayout;
   private static int sceneArg;
   private static int sceneId;
   public static BattleUnit[] activeObjects;
   public static int activeObjectCount;
   private static Graphics graphics;
   public static int currentScreen;
   private static int animFrame;
   static String[] stringTable;
   static long keyOffset;
   private static long checksum = -108681091;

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
         if ((buildingFlags[piece] & 2) == 0) {
            sprites[iconData[piece]].drawFrame(fontData[piece], translateX + cellCodes[piece], translateY + cellFlags[piece], 0);
         }
      }
   }

   private static void drawTile(int index, int x, int y) {
      // Indices outside the map draw nothing, and tile 255 is filled black.
      if (index >= 0 && index < tileCount) {
         int tile;
         if ((tile = tileLayer[index] & 0xff) == 255) {
            graphics.setColor(0);
            graphics.fillRect(x, y, 32, 16);
            return;
         }
         int baseX = x;
         int baseY = y;
         int flags;
         // flipped tiles are anchored at the opposite edge
         if (((flags = tileFlags[index] & 0xf) & 1) != 0) {
            x += 32;
         }
         if ((flags & 2) != 0) {
            y += 16;
         }
         sprites[tileSetIds[currentTileSet]].drawFrame(tile, x, y, flags);
         // The overlay (255 means none) is drawn unflipped at the tile's own corner.
         if ((overlayLayer[index] & 0xff) != 255) {
            sprites[overlaySetIds[currentTileSet]].drawFrame(overlayLayer[index], baseX, baseY, 0);
         }
      }
   }

   // Scrolls the tile buffer to follow the camera and blits it to the screen.
   private static void drawMap() {
      // Camera position in map pixels; the grid cells used by gatherSprites are 64 px square.
      int cameraX = -(camera.posX >> 8);
      int cameraY = -(camera.posY >> 8);
      int cellX = cameraX / 64;
      int cellY = cameraY / 64;
      if (cellX != lastCellX || cellY != lastCellY) {
         lastCellX = cellX;
         lastCellY = cellY;
         // w and h of 3 cover a 4x4 block of cells, starting at the camera's cell.
         gatherSprites(0, cellX, cellY, 3, 3);
         gatherSprites(1, cellX, cellY, 3, 3);
         gatherSprites(2, cellX, cellY, 3, 3);
      }
      for (int i = 0; i < activeObjectCount; i++) {
         activeObjects[i].updatePosition();
      }
      try {
         boolean redraw;
         if (!(redraw = forceRedraw)) {
            int dx;
            // A negative dx means the view starts left of the buffer: ceil(-dx / 32) columns are
            // added on the left, and 7 or more columns mean a full repaint.
            if ((dx = cameraX - (viewTileX << 5)) < 0) {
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
            if ((dy = cameraY - (viewTileY << 4)) < 0) {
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
            viewTileX = cameraX / 32;
            viewTileY = cameraY / 16;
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
         forceRedraw = false;
         scrollX = cameraX;
         scrollY = cameraY;
         int bufferLeft = viewOffsetX << 5;
         int bufferTop = viewOffsetY << 4;
         // Where scrollX falls in the buffer, wrapped to 224; for example, viewOffsetX 2,
         // viewTileX 10 and scrollX 330 give 64 - 320 + 330 = 74.
         int srcX = (viewOffsetX - viewTileX << 5) + scrollX;
         int srcY = (viewOffsetY - viewTileY << 4) + scrollY;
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
      currentScreen = mode;
      // Setting animTimer to -1 and frameSteps to 0 restarts the new screen's animation.
      animTimer = -1;
      frameSteps = 0;
   }

   /**
    * Saves the screen, scene and scene argument, then sets sceneArg to 1 for the screen that
    * follows; popState restores all three through setScene.
    */
   private static void pushState() {
      stackTop++;
      screenStack[stackTop] = currentScreen;
      sceneStack[stackTop] = sceneId;
      sceneArgStack[stackTop] = sceneArg;
      sceneArg = 1;
      animTimer = -1;
   }

   private static void popState() {
      currentScreen = screenStack[stackTop];
      setScene(sceneStack[stackTop], sceneArgStack[stackTop]);
      stackTop--;
      animTimer = -1;
   }

   private static void resetStack() {
      stackTop = -1;
      animTimer = -1;
   }

   // Quicksort of indices by (parallelA << 16) + parallelB.
   private static void sortByKey(int start, int end, short[] order, short[] parallelA, short[] parallelB) {
      // Sorts the inclusive range start..end of order, Hoare style. B is masked to 16 unsigned
      // bits, so it never borrows from A: A 3 with B -1 gives 0x3FFFF, which sorts after A 3 with
      // B 0.
      int lo = start;
      int hi = end;
      do {
         int pivot = (parallelA[order[(start + end) / 2]] << 16) + (parallelB[order[(start + end) / 2]] & 0xffff);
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
         itemFlags[pieces[cnt]] = 0;
      }

      cnt = 0;

      for (int dy = 0; dy <= h; dy++) {
         tile = x + (y + dy) * gridCols;

         for (int dx = 0; dx <= w; dx++) {
            int idx = cellSpriteStart[tile];
            short to = cellSpriteStart[tile + 1];

            while (idx < to) {
               short piece = attackTable[idx];
               // Keep pieces of this layer not yet marked; a piece stored under several cells is
               // added only once.
               if (pieceLayers[piece] == type && itemFlags[piece] == 0) {
                  itemFlags[piece] = 1;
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
      sortByKey(0, layerCounts[type] - 1, pieces, cellFlags, cellCodes);
   }

   private static void drawSprite(int i, int x, int y) {
      int drawX = x + cellCodes[i];
      int drawY = y + cellFlags[i];
      boolean isTerrain = (buildingFlags[i] & 1) != 0;
      boolean isSelected = false;
      BattleUnit la;
      // A piece counts as selected when the selected object's attributes[4] names it; selected
      // pieces skip drawCursorText.
      if (BattleUnit.selectedIndex >= 0 && (la = getObjectAt(BattleUnit.selectedIndex)) != null && la.attributes != null && la.attributes[4] == i) {
         isSelected = true;
      }

      if (isTerrain && !isSelected) {
         drawCursorText(drawX, drawY);
      }

      if ((buildingFlags[i] & 2) == 0) {
         byte spriteId = iconData[i];
         byte spriteAnimId = fontData[i];
         // A negative sprite id means the piece stands for availableLevels[fontData[i]], which is
         // rendered only when its layer is above 2.
         if (spriteId >= 0) {
            sprites[spriteId].drawFrame(spriteAnimId, drawX, drawY, 0);
         } else {
            BattleUnit unit;
            if ((unit = availableLevels[spriteAnimId]).layer > 2) {
               unit.render();
            }
         }
      }

      if (isTerrain && !isSelected) {
         drawCursorText(drawX, drawY);
      }
   }

   private static void loadLevel(int level) {
      currentTrack = level;
      // Measure before drawing: drawMenuPage(false, ...) writes each item's height into
      // itemLevels, and scrolling and updateSlotRange rely on these heights.
      for (int i = 0; i < pageItemCounts[currentTrack]; i++) {
         itemLevels[i] = 0;
      }

      drawMenuPage(false, 0, 0, pageItemCounts[currentTrack]);
      cursorSlot3 = 47;
      cursorSlot = 0;
      updateSlotRange();
      // The last layout entry passes 1 to drawIcons on the last page (track 5) and 6 on the
      // others.
      currentLayout[currentLayout.length - 1] = (short) (currentTrack + 1 >= 6 ? 1 : 6);
      dirtyFlags |= 8;
      dirtyMask |= 8;
   }

   private static void scrollHelpPage() {
      pollKeys(1);
      int step = 0;
      // Key 1 moves the content down 6 px unless the first item already sits at 47; key 2 moves it
      // up unless the final item is visible and ends above 180.
      if (isKeyPressed(1) && (cursorSlot3 < 47 || cursorSlot != 0)) {
         step = 6;
      } else if (isKeyPressed(2) && (cursorEndX >= 180 || cursorEndSlot != pageItemCounts[currentTrack] - 1)) {
         step = -6;
      }

      if (step == 0) {
         return;
      }

      cursorSlot3 += step;
      cursorEndX += step;
      dirtyFlags |= 16;
      if (step < 0) {
         // Once the first item has scrolled fully above 47, the next item becomes first. For
         // example, height 30 at y 17 moves to y 57 as item 1.
         if (cursorSlot3 + itemLevels[cursorSlot] <= 47) {
            cursorSlot3 += itemLevels[cursorSlot] + 10;
            cursorSlot++;
         }
      } else if (cursorSlot3 > 47) {
         cursorSlot--;
         cursorSlot3 -= itemLevels[cursorSlot] + 10;
      }

      updateSlotRange();
   }

   // Finds the last item that still starts within the visible area.
   private static void updateSlotRange() {
      cursorEndX = cursorSlot3;
      cursorEndSlot = cursorSlot;
      do {
         // Adds each item's height and 10-px gap until the list ends or y passes 180. For example,
         // start 47 and heights 60, 50, 40 give 117, 177, then 227, and the last visible item is
         // index 2, since it starts at 177.
         cursorEndX += itemLevels[cursorEndSlot] + 10;
      } while (++cursorEndSlot < pageItemCounts[currentTrack] && cursorEndX <= 180);

      cursorEndSlot--;
   }

   private static void drawMainMenu() {
      if (dirtyFlags != 0) {
         drawBackground();
         clearScreen();
         drawFrame(0, 0, 176, 207);
         sprites[3].setPalette(0);
         drawText(3, spriteData[currentLayout[0]], 88, 20, 17, -1, -1);
         drawRouteCells(103);
         drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
      }

      // The selected cell is drawn every frame, even when nothing else is redrawn.
      drawSelectedCell(103);
   }

   private static void drawOptionsMenu() {
      if ((dirtyFlags & 24) != 0) {
         drawBackground();
         clearScreen();
         drawFrame(0, 0, 176, 207);
         sprites[3].setPalette(0);
         drawText(3, spriteData[242 + currentTrack], 88, 20, 17, -1, -1);
         drawIcons(currentLayout[currentLayout.length - 2], currentLayout[currentLayout.length - 1], 217);
      }

      // The clip top moves up by readValue(); the up arrow is drawn only when not at the top and
      // the down arrow only when more content lies below.
      int y = readValue();
      graphics.setClip(12, 47 - y, 152, 133 + y);
      if ((dirtyFlags & 24) != 0) {
         drawMenuPage(true, cursorSlot3, cursorSlot, cursorEndSlot);
      }

      graphics.setClip(0, 0, 176, 220);
      if (cursorSlot3 < 47 || cursorSlot != 0) {
         // animFrame >> 2 & 1 switches the arrow frame every 4 frames.
         drawArrow(10, animFrame >> 2 & 1, 88, 45 - y, 0, true);
      }

      if (cursorEndX < 180 && cursorEndSlot == pageItemCounts[currentTrack] - 1) {
         return;
      }

      drawArrow(11, animFrame >> 2 & 1, 88, 182, 2, true);
   }

   // Draws the items of the current page, or only stores their heights when draw is false.
   private static void drawMenuPage(boolean draw, int y, int origSlot, int slot) {
      // currentTrack selects the page (242 + currentTrack is its title string). Each item adds its
      // own height and then a 10-px gap, and when draw is false only the heights are stored.
      if (242 + currentTrack == 242) {
         for (int i = origSlot; i <= slot; i++) {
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
               itemLevels[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + currentTrack == 243) {
         for (int i = origSlot; i <= slot; i++) {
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
               itemLevels[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + currentTrack == 244) {
         // When this comparison fails, nothing on the page is laid out, and the heights stay as
         // loadLevel zeroed them.
         if (checksum == computeKey(stringTable[5]) - keyOffset) {
            for (int i = origSlot; i <= slot; i++) {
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
                  itemLevels[i] = y - origY;
               }

               y += 10;
            }
         }
      } else if (242 + currentTrack == 246) {
         for (int i = origSlot; i <= slot; i++) {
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
               itemLevels[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + currentTrack == 245) {
         for (int i = origSlot; i <= slot; i++) {
            int origY = y;
            if (i == 0) {
               y += drawEntry(draw, y, 266);
            } else if (i == 1) {
               y += drawEntry(draw, y, 267);
            } else if (i == 2) {
               // A fixed 50-px panel, with the animation 30 px and the text 40 px below its top.
               int iy = y;
               int itemY = y;
               if (draw) {
                  int itemTitleY = itemY + 12 + 28;
                  int itemInfoY = itemTitleY - 10;
                  drawCursorText(88, itemTitleY);
                  drawCursorText(88, itemTitleY);
                  drawPanel(1, itemY, 50);
                  sprites[69].drawAnimation(6, 0, 88, itemInfoY, 0);
               }

               y = iy + 50;
            } else if (i == 3) {
               y += drawEntry(draw, y, 268);
            }

            if (!draw) {
               itemLevels[i] = y - origY;
            }

            y += 10;
         }
      } else if (242 + currentTrack == 247) {
         for (int i = origSlot; i <= slot; i++) {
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
               itemLevels[i] = y - origY;
            }

            y += 10;
         }
      }
   }

   private static int drawEntry(boolean draw, int y, int stringIndex) {
      // The text is laid out 152 px wide and drawn centred at x 88; the height is
      // Sprite.containerWidth as left by layoutText.
      layoutText(4, spriteData[stringIndex], 17, 152);
      if (draw) {
         sprites[4].setPalette(0);
         drawLayer(4, 88, y);
      }

      return Sprite.containerWidth;
   }

   private static int drawItemRow(boolean draw, int y, int spriteId, int frameId, int stringIndex) {
      layoutText(4, spriteData[stringIndex], 6, 114);
      // spriteWidth is only a switch (25 or -1): on page 1, sprite 68 items get a backing frame
      // from sprite 62, and that frame's height also counts.
      int spriteWidth = spriteId == 68 && currentTrack == 1 ? 25 : -1;
      int frameWidth = sprites[spriteId].getFrameHeight(frameId);
      if (spriteWidth != -1) {
         frameWidth = frameWidth <= sprites[62].getFrameHeight(25) ? sprites[62].getFrameHeight(25) : frameWidth;
      }

      // The row is as tall as the taller of text and icon; y moves to the row's middle so both are
      // centred on it, and the full height is returned.
      int width = Sprite.containerWidth <= frameWidth ? frameWidth : Sprite.containerWidth;
      y += width >> 1;
      if (draw) {
         if (spriteWidth != -1) {
            sprites[62].drawFrame(26, 31, y, 0);
            sprites[62].drawCenteredFrame(25, 31, y);
         }

         sprites[spriteId].drawCenteredFrame(frameId, 31, y);
         sprites[4].setPalette(0);
         drawLayer(4, 50, y);
      }

      return width;
   }
}
