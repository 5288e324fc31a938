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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Two lists of sprite numbers with lengths in layerCounts; list 0 is interleaved with layer-6
	 * units by depth and list 1 is drawn over all units.
	 */
	private static short[][] boardPieces;
	private static short[] cellCodes;	// sprite number -> X offset
	private static short[] cellFlags;	// sprite number -> Y offset

	/**
	 * When true, every visible unit is drawn regardless of type, and the floating numbers in
	 * eventQueue are shown.
	 */
	private static boolean autoRepeat;
	
	private static byte[] panelImage;
	private static byte[] animData;
	private static byte[] miscData;
	private static byte[] directionTable;	// groups of 3: key, x, y
	private static byte[][] dataBlocks;
	private static byte[] angleData;
	private static byte[] sineData;
	public static byte[] mapData;
	public static byte[] buildingFlags;
	private static byte[] cooldownBytes;
	private static short[] depthKeys;	
	private static int[] ids;		// depth sort keys
	private static int[] indexMap;	
	private static int[] eventQueue;	// 5 ints per entry: x, y, timer, icon, amount
	
	/**
	 * Indices into objects; each unselected entry without flag 0x800000 gets a marker drawn at its
	 * sprite offsets.
	 */
	public static int[] activeObjects;
	public static int activeObjectCount;
	public static int[] statValues;
	
	public static BattleUnit[] enemies;
	public static BattleUnit[] bullets;
	public static int bulletCount;
	public static BattleUnit[] objects;
	public static BattleUnit[] battleUnits;
	/**
	 * Holds up to 100 units and is kept in ascending layer order by addUnit; draw order comes from
	 * indexMap, not from this array.
	 */
	public static BattleUnit[] animSet;
	
	private static BattleUnit[] availableLevels;
	private static int levelCount;
	private static BattleUnit activeLevel;
	public static BattleUnit player;
	private static BattleUnit camera;
	
	public static Sprite[] sprites;
	
	/**
	 * Bits 128 and 256 are set by the counter methods; drawSlot skips its background fill only
	 * when all four bits of 960 are set.
	 */
	public static int dirtyFlags;
	
	private static int[] layerCounts;
	private static int[] animTimers;
	private static int[] cooldownTimers;
	
	private static int timeStep;
	
	private static Graphics graphics;
	public static int effectCount;
	private static int activeCount;
	
	public static int battleUnitCount;
	public static int battleRound;
	private static int battleTimer;
	/**
	 * Counts down by one per update; while it is positive, renderFrame draws the growing red aim
	 * circle.
	 */
	private static int pendingTicks;
	private static int layerPhase;
	
	private static int lastCursorX;	// last player x seen by the debug overlay
	private static int lastCursorY;	// last player y seen by the debug overlay
	private static int cursorX;		// number of entries in eventQueue
	public static int dialogState;
	/**
	 * Advances by 768 per update and wraps below 6553.
	 */
	private static int waveTimer;
	private static boolean paused;

	public static int mapWidth;
	public static int mapHeight;
	public static int bombCount;
	
	/**
	 * Centre of the red aim circle, in world units before the camera offset.
	 */
	private static int aimX, aimY;
	
	private static int cacheSlot, cacheIndex;

	static String[] stringTable;
	static long keyOffset;
	private static int checkSeedA = -106482985;
	private static long checkSumC = -270746416;
	private static long checkSumB = -1867857405;
	private static int keyCheckD = -285784458;
	
	
	/**
	 * Sets the layer before the capacity check, so a rejected unit (return -1) still has its layer
	 * changed. The backward scan stops after the last entry whose layer is not greater, so equal
	 * layers keep insertion order. For example, with layers [1,3,3,6] and ord 3, p becomes 3 and
	 * the unit goes in just before the 6. indexMap is reset to identity because the positions have
	 * shifted.
	 */
	private static int addUnit(BattleUnit e, int ord) {
		e.layer = ord;
		if (effectCount == 100) return -1;
		int id = addEntity(e);

		int p;
		for (p = effectCount; p > 0 && animSet[p - 1].layer > ord; p--) {
		}
		for (int i = effectCount; i > p; i--) {
			animSet[i] = animSet[i - 1];
		}
		animSet[p] = e;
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

		for (int i = 0; i < levelCount; i++) {
			availableLevels[i].update();
		}

		BattleUnit c = player;
		// A finished round clears flag 0x800000 once, which hands control back to the cursor.
		if (BattleUnit.ended) {
			c.flags &= ~0x800000;
			BattleUnit.ended = false;
		}
		if ((c.flags & 0x800000) == 0 && (c.flags & 0x80000) == 0) {
			boolean d = false;
			// The previous selection is kept so that a panel is shown only when the selection
			// changes.
			int i2 = BattleUnit.selectedIndex;
			int e = -1;
			// The first held key in this order wins, so the four straight keys take precedence
			// over the four diagonals.
			if (isKeyHeld(1)) {
				e = 2;
			} else if (isKeyHeld(2)) {
				e = 6;
			} else if (isKeyHeld(3)) {
				e = 4;
			} else if (isKeyHeld(4)) {
				e = 0;
			} else if (isKeyHeld(7)) {
				e = 3;
			} else if (isKeyHeld(9)) {
				e = 1;
			} else if (isKeyHeld(13)) {
				e = 5;
			} else if (isKeyHeld(15)) {
				e = 7;
			}
			if (e != -1) {
				int i = e;
				c = player;
				int x = c.x, y = c.y;
				boolean f = false;
				// With a selection, the cursor keeps stepping until it leaves that object's range
				// box, so a single press always jumps clear of it. Type 20 uses a 4096 square;
				// other types use 12288 by 6144.
				if (BattleUnit.selectedIndex != -1) {
					BattleUnit p = getObjectAt(BattleUnit.selectedIndex);
					int r, s;
					if (p.type == 20) {
						r = s = 4096;
					} else {
						r = 12288;
						s = 6144;
					}
					while (withinRange(x, y, p.x, p.y, (int) (r), (int) (s))) {
						x += (BattleUnit.dirX[i] << 13);
						y += (BattleUnit.dirY[i] << 13);
					}
				} else {
					x += (BattleUnit.dirX[i] << 13);
					y += (BattleUnit.dirY[i] << 13);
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
				if (c.x != x) {
					f = true;
					c.x = x;
				}
				if (c.y != y) {
					f = true;
					c.y = y;
				}
				// Pushing against a clamped edge leaves d false, so no reselection happens.
				d = f;
			}
			// Picks the closest in-range object not flagged 0x800000, starting from a best
			// distance of 1e9. The previous selection is reconsidered only when dirty forces it
			// and it is not type 20. Squared distances are summed as long so that large
			// coordinates cannot overflow int.
			if (d || BattleUnit.dirty) {
				int i = BattleUnit.selectedIndex;
				boolean f = BattleUnit.dirty;
				int g = -1;
				int h = 1000000000;
				for (int i6 = 0; i6 < activeCount; i6++) {
					BattleUnit j;
					if (((j = getObjectAt(i6)).flags & 0x800000) != 0) {
						continue;
					}
					int ex = j.type == 20 ? 1 : 0;
					if (ex == 0 && f || i6 != i) {
						int m, n;
						if (ex == 0) {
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
						int t;
						if (k && (t = sqrt((long) (player.x - j.x) * (player.x - j.x)
								+ (long) (player.y - j.y) * (player.y - j.y))) < h) {
							h = t;
							g = i6;
						}
					}
				}
				if (g != -1) {
					resetKeys();
				}
				BattleUnit.selectedIndex = g;
			}
			// Chooses the cursor animation from getCursorKind. With no selection and the default
			// kind, the cursor is snapped to the grid before sequence 0 is set.
			if (d || BattleUnit.dirty) {
				if (BattleUnit.getCursorKind() == 11) {
					c.setSequence(2);
				} else if (BattleUnit.getCursorKind() == 15 || BattleUnit.getCursorKind() == 10) {
					c.setSequence(3);
				} else if (BattleUnit.getCursorKind() == 12) {
					BattleUnit sel = getObjectAt(BattleUnit.selectedIndex);
					if (sel.attributes[0] == 4 || sel.attributes[0] == 5) {
						c.setSequence(3);
					} else {
						c.setSequence(2);
					}
				} else if (BattleUnit.getCursorKind() == -2) {
					c.setSequence(6);
				} else {
					if (BattleUnit.selectedIndex < 0) {
						c.snapToGrid();
					}
					c.setSequence(0);
				}

				BattleUnit.dirty = false;
			}
			// While something is selected the cursor sits on it. blink moves by mode each time
			// frameCounter is 0 and reverses at the ends; for example, 6 with mode 1 becomes 7 and
			// flips mode to -1. frameCounter counts down but never drops below 0.
			if (BattleUnit.selectedIndex >= 0) {
				obj = getObjectAt(BattleUnit.selectedIndex);
				c.x = obj.x;
				c.y = obj.y;
				if (BattleUnit.frameCounter == 0) {
					BattleUnit.blink += BattleUnit.mode;
					if (BattleUnit.blink >= 7 || BattleUnit.blink <= 0) {
						BattleUnit.mode = -BattleUnit.mode;
					}
				}
				if (BattleUnit.frameCounter > 0) {
					BattleUnit.frameCounter = BattleUnit.frameCounter - 1 >= 0 ? BattleUnit.frameCounter - 1 : 0;
				}
				if (i2 != BattleUnit.selectedIndex) {
					// Finds attributes[1] among the key bytes of directionTable. When keyCheckD
					// does not match, the first group is used; when no key matches, no panel is
					// shown. Kinds 3, 6 and 7 always use (-1, 1).
					if (obj.type == 5) {
						int p;
						int g = obj.attributes[1];
						int h;
						if (keyCheckD == computeKey(stringTable[18]) - keyOffset) {
							h = -1;
							for (int i = 0; i < directionTable.length; i += 3) {
								if (directionTable[i] == g) {
									h = i;
									break;
								}
							}
						} else {
							h = 0;
						}
						if ((p = h) != -1) {
							byte o = directionTable[p + 1];
							byte q = directionTable[p + 2];
							p = obj.attributes[0];
							switch (p) {
							case 3:
							case 6:
							case 7:
								o = -1;
								q = 1;
								break;
							}
							showPanel(0, o, q);
						}
					}
				}
			}
			c.advanceFrame();
		}
		for (int i = 0; i < battleUnitCount; i++) {
			battleUnits[i].update();
		}

		int[] eq = eventQueue;
		// The queue is walked backwards so that the arraycopy only shifts entries already handled
		// this pass. For example, with 3 entries, if entry 0 expires, 10 ints move down from
		// offset 5 and cursorX becomes 2.
		for (int i = cursorX - 1; i >= 0; i--) {
			int base = i * 5;
			eq[base + 2]--;
			if (eq[base + 2] < 0) {
				if (cursorX - 1 > i) {
					System.arraycopy(eq, base + 5, eq, base, (cursorX - 1 - i) * 5);
				}
				cursorX--;
			}
		}
		statValues[0] += timeStep;
		if (pendingTicks > 0) {
			pendingTicks--;
		}
		// Ten effect slots; type 32 marks a slot in use. A finished effect is reset to type 0 with
		// sequence -1, which frees the slot.
		for (int i = 0; i < 10; i++) {
			int s;
			if ((s = i) < 0) {
				continue;
			}
			if (s >= 10) {
				continue;
			}
			BattleUnit effect;
			if ((effect = BattleUnit.effects[s]).type == 32) {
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

	// 繪製畫面(需要畫的都放這裡)
	private static void renderFrame() {
		// Only indexMap is sorted; animSet itself stays in layer order.
		for (int i = 0; i < effectCount; i++) {
			indexMap[i] = i;
		}
		for (int i = 0; i < effectCount; i++) {
			BattleUnit o;
			// The key packs layer from bit 28, pixel y from bit 14 and pixel x in the low bits,
			// giving layer, then y, then x ordering. For example, layer 1, y 2560, x 1280 gives
			// (1<<28)+(10<<14)+5.
			ids[i] = ((o = animSet[i]).layer << 28) + (o.y >> 8 << 14) + (o.x >> 8);
		}
		sortByDepth(0, effectCount - 1);
		int cx = 0 + camera.x >> 8;
		int cy = (0 + camera.y >> 8) + 20;

		BattleUnit c;

		for (int l = 0; l < activeObjectCount; l++) {
			int m = activeObjects[l];
			BattleUnit a = objects[m];
			if ((a.flags & 0x800000) == 0) {
				if (BattleUnit.selectedIndex < 0 || getObjectAt(BattleUnit.selectedIndex) != a) {
					int spriteNo = a.attributes[4];
					int itemX = cellCodes[spriteNo];
					int itemY = cellFlags[spriteNo];
					drawCursorText(cx + itemX, cy + itemY);
					drawCursorText(cx + itemX, cy + itemY);
				}
			}
		}

		// Level objects on layers 0 to 2 are drawn first so that they sit underneath everything
		// else.
		for (int i = 0; i < levelCount; i++) {
			if (availableLevels[i].layer <= 2) {
				availableLevels[i].render();
			}
		}

		short[] pieces = boardPieces[0];
		int pieceCount = layerCounts[0];
		int pieceIdx = 0;

		for (int i = 0; i < effectCount; i++) {
			int orderIdx = indexMap[i];
			BattleUnit unit = animSet[orderIdx];

			// Before each layer-6 unit, terrain pieces whose row (cellFlags<<8) is at or above the
			// unit's y are drawn behind it. This needs list 0 ordered by cellFlags, because the
			// loop stops at the first piece that is lower.
			while (pieceIdx < pieceCount
					&& cellFlags[pieces[pieceIdx]] << 8 <= unit.y
					&& unit.layer == 6) {
				drawSprite(pieces[pieceIdx], 0 + camera.x >> 8, (0 + camera.y >> 8) + 20);
				pieceIdx++;
			}

			BattleUnit p = null;
			boolean visible = (unit.visibility & 1) != 0;

			// Only units with visibility bit 0 set are drawn; unless autoRepeat is set, they must
			// also be of type 11, 4, 15 or 20.
			if (visible && (autoRepeat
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
			int h = applyBonus(2,
					(i = 24576),
					1)
					+ 64;
			i = applyBonus(2, 16384, 1) + 32;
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
		for (int i = 0; i < bulletCount; i++) {
			BattleUnit m;
			// Each live type-5 projectile is drawn as a segment from (attr33, attr34) to that
			// point plus (attr37, attr38).
			if ((m = bullets[i]).type == 5 && BattleUnit.canMoveType(m.attributes[1], true)
					&& !m.isStopped()) {
				int s = m.attributes[33];
				int t = m.attributes[34];
				int u = s + m.attributes[37];
				int v = t + m.attributes[38];
				int y;
				// When level stat 10 is non-zero, each endpoint's y is lifted by a sine. Its angle
				// runs from 0 towards -180 as the endpoint's distance from (attr35, attr36) grows
				// relative to the unit's own distance z. The amplitude is z>>5 times the stat.
				if ((y = BattleUnit.getLevelStat(m.attributes[1], 10)) != 0) {
					int z;
					int A = (z = sqrt((long) (m.x - m.attributes[35]) * (m.x - m.attributes[35])
							+ (long) (m.y - m.attributes[36]) * (m.y - m.attributes[36]))) >> 5;
					A *= y;
					int B = sqrt(
							(long) (s - m.attributes[35])
									* (s - m.attributes[35])
									+ (long) (t - m.attributes[36])
											* (t - m.attributes[36]))
							* -180 / z;
					t += (sinLookup(degreesToFixed(B)) * A) >> 8;
					int D = sqrt(
							(long) (u - m.attributes[35])
									* (u - m.attributes[35])
									+ (long) (v - m.attributes[36])
											* (v - m.attributes[36]))
							* -180 / z;
					v += (sinLookup(degreesToFixed(D)) * A) >> 8;
				}
				// (E, F) lies seven eighths of the way from tail to tip; for example, s=0 and
				// u=800 give E=700.
				int E = u - ((u - s) >> 3);
				int F = v - ((v - t) >> 3);
				int tipX = u + BattleUnit.camera.x >> 8;
				int tipY = (v + BattleUnit.camera.y >> 8) + 20;
				int midX = E + BattleUnit.camera.x >> 8;
				int midY = (F + BattleUnit.camera.y >> 8) + 20;
				// Stat 6 draws only a direction-facing sprite at the tip. Otherwise a line is
				// drawn in one colour up to (E, F) and white for the last eighth, with an arrow
				// frame added when stat 7 is set.
				if (BattleUnit.getLevelStat(m.attributes[1], 6) != 0) {
					int K = BattleUnit.getDirection(midX, midY, tipX, tipY);
					BattleUnit.spriteSheets[48].drawFrameMode(BattleUnit.getOffsetFrame(7, K), drawMode(), tipX, tipY);
				} else {
					BattleUnit.graphics.setColor(14919193);
					drawLine(s + BattleUnit.camera.x >> 8, (t + BattleUnit.camera.y >> 8) + 20, midX, midY);
					BattleUnit.graphics.setColor(16777215);
					drawLine(midX, midY, tipX, tipY);
					if (BattleUnit.getLevelStat(m.attributes[1], 7) != 0) {
						int K = BattleUnit.getDirection(midX, midY, tipX, tipY);
						BattleUnit.spriteSheets[48].drawFrameMode(BattleUnit.getOffsetFrame(0, K), drawMode(), tipX, tipY);
					}
				}
			}
		}
		for (int l = 0; l < 10; l++) {
			if ((c = BattleUnit.effects[l]).type == 32) {
				c.draw();
			}
		}
		// Maps the player into rotated grid cells: column (x+4098048-2(y-2049024))/8192 and row
		// (x+4098048+2(y-2049024))/8192. For example, x=0 and y=2049024 give cell (500, 500). An
		// 11-pixel magenta cross is also drawn.
		if (paused) {
			int i = player.x;
			int g = player.y;
			markArea(
					((i - -4098048) - (g - 2049024 << 1)) / 8192,
					((i - -4098048) + (g - 2049024 << 1)) / 8192,
					2);
			graphics.setColor(16711935);
			drawLine((i + camera.x >> 8) - 5, (g + camera.y >> 8) + 20, (i + camera.x >> 8) + 5, (g + camera.y >> 8) + 20);
			drawLine(i + camera.x >> 8, (g + camera.y >> 8) + 20 - 5, i + camera.x >> 8, (g + camera.y >> 8) + 20 + 5);
			if (i != lastCursorX || g != lastCursorY) {
				lastCursorX = i;
				lastCursorY = g;
			}
		}
		if (autoRepeat) {
			int[] eq = eventQueue;
			int base = 0;
			for (int h = 0; h < cursorX; h++) {
				// The text rises 2.5 pixels for each tick its timer is below 20; for example, a
				// timer of 12 gives a rise of 20 pixels.
				int rise = (20 - eq[base + 2]) * 640 >> 8;
				int ex = eq[base];
				int ey = eq[base + 1];
				int icon = eq[base + 3];
				int amount = eq[base + 4];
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
				drawBuffer(3, panelImage, sx, sy, 10, -1, -1);
				drawIcon(icon, sx + (sprites[68].getFrameWidth(24 + icon) >> 1), sy, false);
				base += 5;
			}
		}
		// The cursor is drawn 10 pixels up (offsetY 2560). m marks a type-5 selection and s marks
		// a type-18 selection.
		if (((c = player).flags & 0x800000) == 0) {
			boolean m = false, s = false;
			int n = c.x + BattleUnit.camera.x >> 8;
			int z = (c.y + BattleUnit.camera.y >> 8) + 20;
			BattleUnit sel = null;
			if (BattleUnit.selectedIndex >= 0) {
				sel = getObjectAt(BattleUnit.selectedIndex);
			}
			if (BattleUnit.selectedIndex >= 0) {
				if (sel.type == 5) {
					m = true;
				} else {
					if (sel.type == 18) {
						s = true;
					}
				}
			}
			c.offsetY = 2560;
			c.draw();
			// Uses the same grid cell formula as the paused overlay. Frame 5 is drawn on an
			// unblocked cell; on a blocked cell, frames 6 onward are drawn, one per bomb, when
			// bombs remain.
			if ((!s) && c.sequence == 0) {
				if (!isBlockedEdge((c.x - -4098048 - (c.y - 2049024 << 1)) / 8192,
						(c.x - -4098048 + (c.y - 2049024 << 1)) / 8192)) {
					BattleUnit.spriteSheets[69].drawFrame(5, n, z - 10, 0);
				} else if (bombCount > 0) {
					BattleUnit.spriteSheets[69].drawFrame(6 + bombCount - 1, n, z - 10, 0);
				}
			}
			if (m) {
				int i = n;
				int g = z - 43;
				BattleUnit target;
				if (BattleUnit.selectedIndex != -1
						&& (target = getObjectAt(BattleUnit.selectedIndex)).type == 5) {
					int h = target.attributes[1];
					short[] o = BattleUnit.unitTypes[h];
					int p = target.attributes[0];
					if (p == 3) {
						// The bar is 50 pixels wide and filled by (max - attr24)*50/max; for
						// example, a max of 200 and attr24 of 50 give 37.
						BattleUnit.drawHealthBar(i - 25, g - 2, 50, 4, 0, 65280,
								(o[0] - target.attributes[24]) * 50 / o[0]);
						int p2 = 0;
						for (int q = 0; q < 2; q++) {
							if (BattleUnit.getDamage(h, q) - target.attributes[2 + q] > 0) {
								p2++;
							}
						}
						int t = p2;
						if (p2 > 0) {
							// Up to two resources still short of their target are listed, each 25
							// pixels wide with 6-pixel gaps, centred on the cursor. For example, 2
							// icons span 56 pixels. Each shows "current/target" above it.
							int o3 = i - (((t * 25) + ((t - 1) * 6)) >> 1) + 12;
							int y3 = g - 12;
							for (int q = 0; q < 2; q++) {
								if (BattleUnit.getDamage(h, q) - target.attributes[2 + q] > 0) {
									drawIcon(BattleUnit.getSpriteIndex(h, q), o3, y3, false);
									resetBuffer(null);
									appendInt(target.attributes[2 + q]);
									appendChar('/');
									appendInt(BattleUnit.getDamage(h, q));
									sprites[4].setPalette(1);
									drawBuffer(4, panelImage, o3, y3 - 12, 3, -1, -1);
									o3 += 25 + 6;
								}
							}
						}
					} else {
						BattleUnit p3;
						// For kind 4, when the linked enemy (attr26) is also kind 4, its icon is
						// shown with a cyan bar filled by (p5 - attr41)*50/p5, where p5 is
						// computeSpeed times attr44.
						if (p == 4 && target.attributes[26] != -1
								&& (p3 = enemies[target.attributes[26]]).attributes[0] == 4) {
							int r, s2, u;
							r = 24 + p3.attributes[42];
							s2 = BattleUnit.spriteSheets[68].getFrameWidth(r);
							u = BattleUnit.spriteSheets[68].getFrameHeight(r);
							BattleUnit.spriteSheets[68].drawFrame(r, i - 25 + (s2 >> 1), g - 2 - (u >> 1) - 1, 0);
							int p5 = BattleUnit.computeSpeed(target.attributes[1]) * p3.attributes[44];
							BattleUnit.drawHealthBar(i - 25, g - 2, 50, 4, 0, 65535, (p5 - p3.attributes[41])
									* 50 / p5);
						}
					}
				}
			}
			if (s) {
				drawIcon(sel.attributes[1], n, z - 28, true);
				drawTitle(sel.attributes[3], n, z - 28);
			}
		}
	}

	/**
	 * Sorts indexMap in place by ids in the range [l, r] using a middle pivot; the sort is not
	 * stable. When checkSumC does not match, it returns at once and indexMap stays in layer order.
	 */
	private static void sortByDepth(int l, int r) {
		if (checkSumC != computeKey(stringTable[11]) - keyOffset) {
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
	
	private static void drawSlot(int frame, int x, int y, int h, boolean marked, int i) {
		
		// The 29x29 background at y 189 is repainted unless all four bits of 960 are set.
		if ((dirtyFlags & 960) != 960) {
			fillBackground(x - 14, 189, 29, 29);
		}
		
		if (marked) {
			sprites[62].drawFrame(49, x + 14 + (h >> 1), 189 + 14, 0);
		}
		
		// cooldownBytes 0 shows frame 24; a running timer shows a progress frame; otherwise the
		// slot is ready and its item frame is drawn over two base frames.
		if (cooldownBytes[i] == 0) {
			sprites[62].drawFrame(24, x, 189 + 14, 0);
		} else if (cooldownTimers[i] > 0) {
			// timer still running: draw the frame matching its progress
			int remaining = 8 - cooldownTimers[i];
			Sprite clock = sprites[62];
			int clockWidth = clock.getFrameCount(3);
			// For example, 12 frames with the timer at 2 gives 12*6/8 = frame 9.
			int clockHeight = clockWidth * remaining / 8;
			if (clockHeight > clockWidth - 1) {
				clockHeight = clockWidth - 1;
			}
			clock.drawAnimFrame(3, clockHeight, x, 189 + 14, 0);
		} else {
			sprites[62].drawFrame(26, x, 189 + 14, 0);
			sprites[62].drawFrame(25, x, 189 + 14, 0);
			sprites[68].drawFrame(frame, x, 189 + 14, 0);
		}
	}

}
