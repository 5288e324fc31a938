/*
 * Runs the game's canvas: a splash loop and then a repaint loop in run, pause and resume through
 * the show and hide callbacks, sound playback by priority, and three timed mini-games whose
 * percentage score feeds a packed per-upgrade state word. Mode 0 places sprite frame ids in pairs
 * on a grid four cells wide, mode 1 builds arithmetic problems, and mode 2 fills a column buffer
 * and a grid of flags. startLevel sets the shared phase, difficulty and per-mode arrays, pushes a
 * state and switches the display. The countdown and timer then move phase from 1 to 2 to 3, and
 * the finish methods compute progressPct and call confirmSelection once, which grants the reward.
 * endMiniGame pops the state, frees the arrays and restarts music. Several methods quietly skip
 * their work when a key computed from stringTable, minus elapsedTicks, does not match a stored
 * seed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Text byte arrays indexed by text id, loaded into textBuffer through resetBuffer or passed
	 * straight to drawBuffer.
	 */
	public static byte[][] texts;
	private static byte[] textBuffer;
	private static byte[] workBuffer;
	// Pairs of (sound id, priority)
	private static byte[] soundPriorities;
	/**
	 * Indexed by currentLevel; the values 58 and 59 select the level music in levelMusicId.
	 */
	private static int[] levelLocations;
	private static int[][] layoutTable;
	/**
	 * Row 0 gives the mode 0 row count per difficulty and row 1 gives its time limit per
	 * difficulty.
	 */
	private static int[][] levelParams;
	/**
	 * Per difficulty, the gridSize that is the divisor for the mode 2 score.
	 */
	private static int[] targetCounts;
	/**
	 * tileRows[0] gives the starting speedLevel per difficulty for mode 1.
	 */
	private static byte[][] tileRows;
	private static int[] offsets;
	public static int pendingAction;
	public static Sprite[] sprites;
	public static int menuSelection;
	public static int menuCount;
	public static int[] scoreTable;
	public static int itemCursor;
	private static int[] paletteData;
	private static int scrollX;
	private static int scrollY;
	private static int scrollTarget;
	private static byte[] levelFlags;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int cursorX;
	private static int cursorY;
	private static int[] animTimers;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int itemOffset;
	private static int itemSpacing;
	private static int visibleItems;
	private static int firstVisible;
	public static int menuIndex;
	public static int currentLevel;
	public static boolean isNewGame;
	private static int[] keyCodes;
	private static int[] keyStates;
	public static byte[] saveData;
	private static boolean saveDirty;
	public static int[] scores;
	public static byte[] options;
	private static int mapIndex;
	public static int[] itemCounts;
	public static int[] itemPrices;
	private static boolean bonusFlag;
	public static int[] stats;
	private static short[][] animData;
	private static int subState;
	public static Entity[] entities;
	public static int bonusPoints;
	private static int bonusLevel;
	public static byte[] dialogData;
	public static byte[] menuData;
	private static boolean soundEnabled;
	/**
	 * queuedSoundTime, queuedSound and queuedSoundLoops record a request that playSound received
	 * while deferring after a resume.
	 */
	private static long queuedSoundTime;
	private static int queuedSound;
	private static int queuedSoundLoops;
	private static boolean deferSound;
	public static int controlMode;
	// Eight bytes per upgrade entry
	private static byte[] upgradeData;
	// Per upgrade: bit 15 unlocked, bits 8-14 level, bits 0-7 best score
	private static short[] upgradeStates;
	private static int gameMode;
	private static int selectedItem;
	private static int phase;
	private static int countdown;
	private static int mistakes;
	private static int difficultyIndex;
	private static int progressPct;
	private static boolean loaded;
	/**
	 * Per stat slot, the gain granted by the last item 13 reward, or -1 when the slot took no
	 * gain; drawResult reads it.
	 */
	private static int[] bonusSlots;
	private static boolean isBonusMode;
	private static boolean startedFromMenu;
	/**
	 * Mode 0 cells, each a sprite frame id with bit 0x20 set, every id placed twice.
	 */
	private static int[] cardFlags;
	private static int[] cardSlots;
	private static int[] centerTrack;
	private static int cardCount;
	private static int cardCursor;
	private static int cardOriginY;
	private static byte colorCode;
	private static int[] divisors;
	private static int leftValue;
	private static int operandValue;
	/**
	 * Answer of the current mode 1 problem, from which leftValue and operandValue are built.
	 */
	private static int levelLock;
	private static byte opType;
	private static int slideOffset;
	private static int chosenOp;
	private static byte moveDir2;
	private static boolean isMoving;
	private static byte speedLevel;
	private static byte comboCount2;
	private static int[] gridFlags;
	private static int[] colBuffer;
	private static int widthCounter;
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
	private static boolean animating;
	private static boolean isPaused;
	public static int currentScreen;
	private static boolean resumed;
	private static Display display;
	private static boolean exitRequested;
	private static MIDlet midlet;
	private static int frameInterval;
	private long lastFrameTime;
	private static int timeStep;
	private static long startTime;
	private static int animFrame;
	/**
	 * Lookup table for the integer square root in countDivisors.
	 */
	private static int[] shiftTable;
	private static byte[][] resources;
	static String[] stringTable;
	private int frameMillis;
	private long splashEndTime;
	static long elapsedTicks;
	private static MIDlet mainMidlet;
	/**
	 * 0 while the splash runs; run raises it after the splash, and the first hideNotify at stage 1
	 * raises it again.
	 */
	private static int splashStage;
	private static int checkSeedA = -106482985;
	private static long checkSeedB2 = -624049017;
	private static long checkSeedC2 = 466737406;

	/**
	 * Drops the players of sound ids 0 to 27 from the loaded map one id at a time; each id has its
	 * own try so one failure does not stop the rest, and refresh runs once at the end.
	 */
	private static void releaseSounds() {
		for (int soundId = 0; soundId < 28; soundId++) {
			try {
				if (SoundManager.enabled && soundId >= 0) {
					Integer key = new Integer(soundId);
					int index;
					if ((index = SoundManager.indexOf(soundId)) >= 0) {
						SoundManager.loaded.remove(key);
						SoundManager.players[index] = null;
						System.gc();
					}
				}
			} catch (Exception e) {}
		}
		SoundManager.refresh();
	}

	/**
	 * channel is not used. The priority comes from the first matching pair in soundPriorities, or
	 * 1 when none matches. deferSound is cleared by the first request that arrives once resumed is
	 * false.
	 */
	public static void playSound(int channel, int soundId, int loops) {
		if (!soundEnabled) {
			return;
		}
		// Right after resuming, the sound is queued instead of played
		if (resumed && deferSound) {
			queuedSoundTime = getMillis();
			queuedSound = soundId;
			queuedSoundLoops = loops;
			return;
		}
		if (deferSound) {
			deferSound = false;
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
		SoundManager.play(0, 2, SoundManager.indexOf(soundId), loops, 100, priority);
	}

	/**
	 * Location 58 gives id 6, except that level 1 gives 7; location 59 gives 7; any other location
	 * gives 8.
	 */
	private static int levelMusicId() {
		if (levelLocations[currentLevel] == 58) {
			if (currentLevel != 1) {
				return 6;
			}
			return 7;
		}
		if (levelLocations[currentLevel] != 59) {
			return 8;
		}
		return 7;
	}

	private static void playScreenMusic() {
		int soundId = 0;
		if (bonusFlag && currentScreen == 5 && subState == 8) {
			if (stats[1] == 0) {
				soundId = 3;
			} else {
				soundId = 3;
			}
		} else if (currentScreen == 5 && subState == 1) {
			soundId = -1;
		}
		playSound(0, soundId, 1);
	}

	/**
	 * True for every control mode except 1.
	 */
	private static boolean isExtendedControls() {
		if (controlMode != 1) {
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
		if (checkSeedB2 != computeKey(stringTable[17]) - elapsedTicks) {
			return 0;
		}
		return (upgradeStates[item] & 0x7f00) >> 8;
	}

	/**
	 * Byte 6 of the item's eight-byte entry holds a level count; the result is true while
	 * currentLevel is below that count minus one.
	 */
	private static boolean isBelowMaxLevel(int item) {
		if (currentLevel < upgradeData[(item << 3) + 6] - 1) {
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
		if (gradeOf(upgradeStates[item] & 0xff) != 2) {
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
	 * A levels value of -1 derives the difficulty from mapIndex: 0 to 3 give 0, 4 to 7 give 1, and
	 * anything else gives 2. An unknown mode returns false before any state is pushed, but
	 * difficultyIndex and bonusSlots have already changed.
	 */
	private static boolean startLevel(int newGameState, int levelIdx, int levels) {
		isBonusMode = currentScreen == 5;
		difficultyIndex = levels;
		if (levels == -1) {
			if (mapIndex < 4) {
				difficultyIndex = 0;
			} else if (mapIndex >= 4 && mapIndex < 8) {
				difficultyIndex = 1;
			} else {
				difficultyIndex = 2;
			}
		}
		bonusSlots = new int[3];
		if (newGameState == 0) {
			phase = 1;
			int rows;
			// Four cards per row: 3 rows give cardCount 12, and mistakes starts at 6, the pair
			// count.
			cardCount = (rows = levelParams[0][difficultyIndex]) << 2;
			int fontHeight = Sprite.getFontHeight();
			// Centres the rows of 25-pixel cards with 4-pixel gaps below the header: with
			// fontHeight 10 and 3 rows, (207 - 35 - 83 + 25) / 2 + 28 = 85.
			cardOriginY = (207 - (18 + fontHeight + 7) - ((rows - 1 << 2) + rows * 25) + 25) / 2 + (18 + fontHeight);
			mistakes = cardCount >> 1;
			cardFlags = new int[cardCount];
			cardSlots = new int[2];
			centerTrack = new int[2];
			loaded = true;
			initTrack();
		} else if (newGameState == 1) {
			phase = 1;
			divisors = new int[4];
			loaded = true;
			initModeOne();
		} else {
			if (newGameState != 2) {
				return false;
			}
			phase = 1;
			boardWidth = 13 + Sprite.getFontHeight() + 5 + 12;
			boardHeight = 124;
			gridFlags = new int[8];
			colBuffer = new int[12];
			loaded = true;
			gridSize = targetCounts[difficultyIndex];
			initModeTwo();
			// Same start-up marking that updateCountdown applies when it re-initialises mode 2.
			widthCounter = 1;
			gridFlags[0] |= 0x40;
		}
		// The state is pushed before the display mode switch so that endMiniGame can pop back to
		// it. Clearing startedFromMenu allows confirmSelection to grant exactly one reward for
		// this run.
		SoundManager.stopAll();
		pushState();
		setDisplayMode(10);
		gameMode = newGameState;
		selectedItem = levelIdx;
		startedFromMenu = false;
		return true;
	}

	/**
	 * Pops once, frees the arrays of the finished mode and clears bonusSlots. On screen 5 it
	 * replays the screen music and pops a second time; otherwise it restarts the level music.
	 */
	private static void endMiniGame() {
		popState();
		pendingAction = -1;
		if (gameMode == 0) {
			cardFlags = null;
			cardSlots = null;
			centerTrack = null;
		} else if (gameMode == 1) {
			divisors = null;
		} else if (gameMode == 2) {
			gridFlags = null;
			colBuffer = null;
		}
		bonusSlots = null;
		if (currentScreen == 5) {
			playScreenMusic();
			popState();
			return;
		}
		playSound(0, levelMusicId(), 1);
	}

	private static void resetPhase() {
		phase = 1;
		animating = true;
		if (gameMode == 1) {
			slideOffset = 0;
			moveDir2 = -1;
			chosenOp = -1;
		}
	}

	// Moves a cursor over a grid that is four cells wide
	private static int moveCursor(int cursor, int count) {
		if (isKeyPressed(3)) {
			if (cursor % 4 == 0) {
				cursor += 3;
			} else {
				cursor--;
			}
		}
		if (isKeyPressed(4)) {
			if (cursor % 4 == 3) {
				cursor -= 3;
			} else {
				cursor++;
			}
		}
		if (isKeyPressed(1)) {
			if (cursor % count / 4 > 0) {
				cursor -= 4;
			} else {
				cursor += count - 4;
			}
		}
		if (isKeyPressed(2)) {
			if (cursor % count / 4 < count / 4 - 1) {
				cursor += 4;
			} else {
				cursor -= count - 4;
			}
		}
		return cursor;
	}

	// Fills the array with frame ids mirrored from both ends
	private static void fillSymmetric2(int[] values, int count) {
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
		if (checkSeedB2 != computeKey(stringTable[17]) - elapsedTicks) {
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
	 * The countdown drops only on frames where timeElapsed is an exact multiple of 1000. Once it
	 * goes below zero, the mode is re-initialised, which restarts the timer and the countdown, and
	 * play moves to phase 2.
	 */
	private static void updateCountdown() {
		drawFrame(1, 70, 174, 66);
		if (timeElapsed % 1000 == 0) {
			countdown--;
		}
		resetBuffer(null);
		appendNumber(countdown);
		if (countdown < 0) {
			resetBuffer(texts[234]);
			loaded = true;
			if (gameMode == 0) {
				initTrack();
				phase = 2;
				// Clearing animating lets updateTimer start adding time, because the init methods
				// set it through setTimer.
				animating = false;
			} else if (gameMode == 1) {
				initModeOne();
				phase = 2;
				isMoving = true;
				animating = false;
			} else if (gameMode == 2) {
				initModeTwo();
				phase = 2;
				widthCounter = 1;
				gridFlags[0] |= 0x40;
			}
		} else if (countdown == 0) {
			resetBuffer(texts[234]);
		}
		sprites[3].setFrame(0);
		drawBuffer(3, textBuffer, 88, 103, 3, -1, -1);
	}

	/**
	 * Wraps the text at width 146, sizes the box to the wrapped height plus 42 and centres it on y
	 * 103, with text 12 drawn at the bottom. The second parameter is not read.
	 */
	private static void drawMessageBox(int textId, int unused) {
		sprites[4].setFrame(0);
		wrapText(4, texts[textId], 3, 146);
		int boxHeight = Sprite.height + 14 + 28;
		int boxY = 103 - (boxHeight >> 1);
		drawFrame(1, boxY, 174, boxHeight);
		drawWrapped(4, 88, boxY + (boxHeight >> 1) - 7);
		sprites[4].setFrame(0);
		drawBuffer(4, texts[12], 88, boxY + boxHeight - 7, 33, -1, -1);
	}

	private static void drawResult() {
		drawFrame(0, 66, 176, 88);
		int offset = 0;
		int grade = gradeOf(progressPct);
		int passed;
		// Bonus mode passes only at grade 0; other runs pass at any grade but 2.
		if (isBonusMode) {
			passed = grade == 0 ? 1 : 0;
		} else {
			passed = grade != 2 ? 1 : 0;
		}
		if (passed != 0) {
			sprites[3].setFrame(0);
			drawBuffer(3, texts[211], 88, selectedItem == -1 ? 110 : 87, 3, 162, -1);
			if (selectedItem != -1) {
				sprites[4].setFrame(0);
				drawBuffer(4, texts[212], 88, 101, 3, 162, -1);
				if (selectedItem == 13) {
					Entity player = getEntity(Entity.playerIndex);
					int index = 0;
					short[] template = Entity.templates[player.values[1]];
					int shown = 0;
					for (int slot = 0; slot < 3; slot++) {
						if (bonusSlots[slot] != -1) {
							shown++;
						}
					}
					// Centres the icons, 25 wide with 6-pixel gaps: two shown icons span 56, so
					// the first centre is at 88 - 28 + 12 = 72.
					int x = 88 - (shown * 25 + (shown - 1) * 6 >> 1) + 12;
					for (int slot = 0; slot < 3; slot++) {
						short icon = template[12 + slot];
						if (bonusSlots[slot] != -1) {
							drawStatIcon(icon, x, 120, true);
							drawGain(bonusSlots[slot], x, 120);
							x = x + 25 + 6;
						}
					}
				} else {
					int textId = 213 + selectedItem;
					resetBuffer(texts[textId]);
					appendValue('^', upgradeLevel(selectedItem));
					drawBuffer(4, textBuffer, 88, 120, 3, 162, -1);
				}
			}
		} else {
			sprites[3].setFrame(0);
			drawBuffer(3, texts[210], 88, 110, 3, 162, -1);
		}
		sprites[4].setFrame(0);
		drawBuffer(4, texts[12], 88, 142, 3, -1, -1);
	}

	/**
	 * The flag makes later calls do nothing until startLevel clears it again; a selectedItem of -1
	 * marks a run with no reward.
	 */
	private static void confirmSelection() {
		if (startedFromMenu) {
			return;
		}
		startedFromMenu = true;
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
	private static void grantReward(int item, int score) {
		if (item == 13) {
			Entity player = getEntity(Entity.playerIndex);
			if (gradeOf(score) != 2) {
				int gain = 5 * score / 100;
				short[] template = Entity.templates[player.values[1]];
				for (int slot = 0; slot < 3; slot++) {
					bonusSlots[slot] = -1;
					short stat;
					if ((stat = template[12 + slot]) != -1 && stat != -2 && stat != 100) {
						// Raise the stat by the gain, capped at 5
						int added = (player.values[6 + slot] + gain >= 5 ? 5 : player.values[6 + slot] + gain) - player.values[6 + slot] >= 0
								? (player.values[6 + slot] + gain >= 5 ? 5 : player.values[6 + slot] + gain) - player.values[6 + slot] : 0;
						bonusSlots[slot] = added;
						player.values[6 + slot] += added;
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
			bestScore = score;
		} else if ((bestScore = upgradeStates[item] & 0xff) < score) {
			bestScore = score;
		}
		int wasFailing = 0;
		if (!hasPassingGrade(item)) {
			wasFailing = 1;
		}
		upgradeStates[item] = (short) (upgradeStates[item] & ~0xff | bestScore & 0xff);
		if (hasPassingGrade(item)) {
			if (wasFailing != 0) {
				// stats[2] counts items that move from failing to passing.
				stats[2]++;
			}
			int level;
			// Byte 7 of the entry gives the level; grade 1 halves it, except for item 0. The level
			// is masked to seven bits when stored.
			if (gradeOf(upgradeStates[item] & 0xff) == 1 && item != 0) {
				level = upgradeData[(item << 3) + 7] / 2;
			} else {
				level = upgradeData[(item << 3) + 7];
			}
			upgradeStates[item] = (short) (upgradeStates[item] & ~0x7f00 | level << 8 & 0x7f00);
			if (item == 0) {
				int newLevel = 1 + upgradeLevel(item);
				// Item 0 adds newLevel - 1 to bonusPoints only when its level rises above the best
				// recorded level.
				if (bonusLevel < newLevel) {
					bonusPoints += newLevel - 1;
					bonusLevel = newLevel;
					return;
				}
			} else if (item == 10) {
				applyUpgrade(upgradeLevel(item));
			}
		}
	}

	private static void initTrack() {
		cardCursor = 0;
		progressPct = 0;
		countdown = 3;
		colorCode = -1;
		cardSlots[0] = cardSlots[1] = -1;
		centerTrack[0] = centerTrack[1] = -1;
		fillSymmetric2(cardFlags, cardFlags.length >> 1);
		shuffle2(cardFlags);
		setTimer(levelParams[1][difficultyIndex], 18);
	}

	private static void finishTrack() {
		animating = true;
		phase = 3;
		// With 6 pairs and mistakes at 2, the score is 100 * 4 / 6 = 66.
		progressPct = 100 * ((cardCount >> 1) - mistakes) / (cardCount >> 1);
		confirmSelection();
	}

	/**
	 * The answer is levelLock, and each type ties the operands to it: type 0 gives left * operand
	 * = answer, 1 gives left / operand, 2 gives left + operand, and 3 gives left - operand. For
	 * example, answer 6, type 1 and operand 4 give left 24. When the key check fails, the previous
	 * problem stays.
	 */
	private static void generateProblem() {
		if (checkSeedA != computeKey(stringTable[0]) - elapsedTicks) {
			return;
		}
		levelLock = randomRange(1, 9);
		if ((opType = (byte) randomRange(0, 4)) == 0) {
			operandValue = countDivisors(levelLock);
			leftValue = levelLock / operandValue;
			return;
		}
		if (opType == 1) {
			operandValue = randomRange(2, 100 / levelLock + 1);
			leftValue = levelLock * operandValue;
			return;
		}
		if (opType == 2) {
			operandValue = randomRange(1, levelLock);
			leftValue = levelLock - operandValue;
			return;
		}
		if (opType == 3) {
			operandValue = randomRange(levelLock + 1, 100);
			leftValue = levelLock + operandValue;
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
			int quotient = levelLock / i;
			if (levelLock % i == 0) {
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
		moveDir2 = 7;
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
		speedLevel = tileRows[0][difficultyIndex];
		comboCount2 = 0;
		generateProblem();
		setTimer(90000, 18);
	}

	private static void initModeTwo() {
		fillSymmetric2(colBuffer, colBuffer.length);
		shuffle2(colBuffer);
		if (checkSeedB2 == computeKey(stringTable[17]) - elapsedTicks) {
			// Each flag takes a random entry of colBuffer, which already carries 0x20. When the
			// key check fails, the flags keep their old values.
			for (int i = 0; i < gridFlags.length; i++) {
				int pick = randomRange(0, colBuffer.length);
				gridFlags[i] = colBuffer[pick] | 0x20;
			}
		}
		progressPct = 0;
		gridCursor = 0;
		comboCount = 0;
		gridIndex = 0;
		colStep = 0;
		mistakes = 0;
		countdown = 3;
		setTimer(90000, 13);
	}

	private static void finishModeTwo() {
		animating = true;
		phase = 3;
		// For example, 9 with gridSize 12 gives 100 * 9 / 12 = 75.
		progressPct = 100 * mistakes / gridSize;
		confirmSelection();
	}

	/**
	 * animating is set so that no time accumulates until the countdown clears it.
	 */
	private static void setTimer(int limit, int textY) {
		timeLimit = limit;
		timeBarY = textY;
		timeElapsed = 0;
		animating = true;
	}

	/**
	 * Once the limit is passed it sets animating, which freezes timeElapsed, and keeps returning
	 * true.
	 */
	private static boolean updateTimer() {
		if (!animating) {
			timeElapsed += timeStep;
		}
		if (timeElapsed > timeLimit) {
			animating = true;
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
		sprites[3].setFrame(0);
		if (hidden == 0) {
			resetBuffer(null);
			appendTime(time, false);
			int y = timeBarY;
			drawBuffer(3, textBuffer, 88, y, 17, -1, -1);
		}
	}

	/**
	 * Acts only while paused. The resumed flag makes playSound queue requests while deferSound is
	 * set.
	 */
	public final void resume() {
		if (isPaused) {
			isPaused = false;
			setFullScreen();
			resumed = true;
			repaint();
			onResume();
		}
	}

	/**
	 * The first hide at stage 1 only advances the stage and does not pause.
	 */
	public final void hideNotify() {
		if (splashStage == 1) {
			splashStage++;
			return;
		}
		pause();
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
		if (checkSeedC2 != computeKey(stringTable[19]) - elapsedTicks) {
			return;
		}
		if ((Display.getDisplay(mainMidlet).getCurrent() == null ? null
				: splashStage < 1 ? null : Display.getDisplay(mainMidlet).getCurrent()) != this) {
			display.setCurrent(this);
		}
		setFullScreenMode(true);
	}

	/**
	 * The splash loop adds frameMillis to elapsedTicks for every shown frame, after sleeping out
	 * the rest of that frame. When the splash ends, the main MIDlet starts the game and this
	 * thread returns.
	 */
	public final void run() {
		if (splashStage < 1) {
			// Splash screen loop
			while (elapsedTicks < splashEndTime) {
				if (isShown()) {
					long frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					int elapsed;
					if ((elapsed = (int) (System.currentTimeMillis() - frameStart)) < frameMillis) {
						try {
							Thread.sleep(frameMillis - elapsed);
						} catch (Exception e) {}
						elapsedTicks += frameMillis;
						continue;
					}
					elapsedTicks += frameMillis;
				}
			}
			splashStage++;
			try {
				GloftSETT.activeInstance = (GloftSETT) mainMidlet;
				((GloftSETT) mainMidlet).startGame();
				return;
			} catch (Exception e) {
				return;
			}
		}
		try {
			setFullScreen();
			exitRequested = false;
			startTime = System.currentTimeMillis();
			lastFrameTime = startTime;
			// Loops until currentScreen goes negative, sleeping the rest of frameInterval but at
			// least 1 ms. Any exception ends the loop, and the MIDlet is then destroyed after
			// resources are released.
			while (currentScreen >= 0) {
				if (!isPaused) {
					repaint();
					serviceRepaints();
				}
				try {
					Thread.sleep(Math.max(1L, frameInterval - (System.currentTimeMillis() - lastFrameTime)));
				} catch (Exception e) {}
				lastFrameTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			currentScreen = -1;
		}
		resources = null;
		System.gc();
		midlet.notifyDestroyed();
	}
}
