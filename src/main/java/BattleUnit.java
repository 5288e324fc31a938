/*
 * Runs one kind of game object whose integer type picks its behavior: sites and the type 5 objects
 * built on them, the base, script triggers, timed group spawners, hit-point objects, pooled
 * workers and an effect pool all share this class and a per-type attributes array. The constructor
 * fills attributes from level data, update advances one tick, render and draw put the object on
 * screen, and handleCommand applies script commands, including save and load of a record.
 * Positions are fixed point with 8 fractional bits. Objects move along route nodes through
 * startRoute, followRoute, setLeg, headTo, advanceMove and onArrive, or over map cells through
 * stepPath. Tables, counters, the camera, base and selection are static, so each object's tick
 * reads and changes other objects through the GameCanvas arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit
{
	/**
	 * Behavior selector read by the constructor, update and render. It can change at runtime: a
	 * dismantled type 5 becomes type 2, a pooled type 29 entry becomes type 20 when reused, and a
	 * type 20 whose kind is not a building goes back to type 29 in setState(1).
	 */
	public int type;
	/**
	 * Bit field. In this class 0x1 and 0x2 mirror frame offsets, 0x1000 enables a trigger, 0x2000
	 * clears 0x1000 once the trigger fires, 0x4000 marks it fired, 0x20000 lets frame offsets move
	 * the position, 0x80000 and 0x800000 stop update (0x800000 also stops render), 0x100000 forces
	 * visibility, 0x200000 marks cached bounds stale and 0x400000 halts a spawner. Bit 0x10000 is
	 * masked off before every sprite call.
	 */
	public int flags;
	/**
	 * Per-type state whose length and layout depend on type: 39 entries for types 2 and 5, 46 for
	 * types 20, 29 and 30, 8 for trigger types, fewer for others, and null when the constructor
	 * sets none. Save and load in handleCommand copy the whole array, so its length must be the
	 * same when a record is written and read.
	 */
	public int[] attributes;
	/**
	 * Identifier matched by findTriggerIndex and by the record lookup in handleCommand. The
	 * positioned constructors truncate it to a signed 16-bit value.
	 */
	public int code;
	
	/**
	 * Route-node index of this object: it is passed to getSector, getSectorFlag and updateBorder
	 * and stored by other objects as the from or to node of a trip.
	 */
	public int slot;
	/**
	 * World position in fixed point, pixels shifted left by 8, so 2560 means 10 px. While flag
	 * 0x20000 is set it includes the current frame offset.
	 */
	public int x, y;
	/**
	 * Frame offset already added into x, kept so updateOffsets can remove it before adding the
	 * next one. draw and getBounds subtract it again so the sprite anchor stays put.
	 */
	private int offsetX;
	public int offsetY;

	/**
	 * Index into spriteSheets. The value -1 turns off draw, advanceFrame and setProgress.
	 */
	public int spriteSet;
	/**
	 * Current sequence; setSequence truncates it to 16 bits. When frameTimer is negative, draw
	 * shows this value as one static frame, or frame when this is negative.
	 */
	public int sequence;
	/**
	 * Frame within the sequence, reset to 0 when the sequence wraps in advanceFrame.
	 */
	public int frame;
	/**
	 * Ticks spent on the current frame, compared with the sheet's frame delay in advanceFrame. A
	 * negative value makes the object static for both draw and advanceFrame.
	 */
	private int frameTimer;
	/**
	 * Cached bounding box minX, minY, maxX, maxY in fixed point, rebuilt by getBounds only while
	 * flag 0x200000 is set. The no-argument constructor leaves it null.
	 */
	private int[] bounds;
	/**
	 * While positive, update only counts it down by one per call and render draws nothing.
	 */
	public int cooldown;
	/**
	 * Set by command 18; the type 5 constructor takes it from unitTypes column 11. It is written
	 * and read with the saved record.
	 */
	public int layer;

	/**
	 * Sheets indexed by spriteSet; frame counts, delays and per-frame offsets for every object
	 * come from here.
	 */
	public static Sprite[] spriteSheets;
	/**
	 * Its x and y are added to world positions before the shift to screen pixels; render and draw
	 * then add 20 px downward.
	 */
	public static BattleUnit camera;
	/**
	 * Number of six-short rows in actionTable that findEntry searches.
	 */
	public static int actionCount;
	/**
	 * Rows of six shorts: column 0 is the key findEntry matches and columns 1 to 4 are the
	 * arguments runAction passes to GameCanvas.runCommand.
	 */
	public static short[] actionTable;
	/**
	 * When true, render draws the goal, planned cell steps and current leg of moving type 20
	 * objects.
	 */
	public static boolean showPaths = false;
	/**
	 * Rows of nine shorts per kind, read through getStat and statValue by type 20 objects.
	 */
	public static short[] stats;
	/**
	 * The type 5 object of unit type 14 that last ran activate; it is cleared when that object is
	 * dismantled. Mode 3 runners from other objects go to it, and handleStance adds delivered
	 * runners to its stock.
	 */
	public static BattleUnit keepUnit;
	/**
	 * Total of stat 8 over type 20 objects that reached their target and were not tower, gate or
	 * kind 10; type 26 triggers compare it with getDamageLimit.
	 */
	public static int baseDamageTaken;
	/**
	 * Counts state 2 transitions of type 20 objects whose first resetCombatStats argument was 1.
	 * While positive, spawners reuse objects lying in state 6 before taking pool entries.
	 */
	public static int killCount;
	/**
	 * One row per unit type. Columns read here: 0 build time, 1 and 2 build resources, 3 and 4
	 * build amounts, 5 and 6 required types, 7 required level, 8 parent, 9 site kind, 11 layer, 12
	 * to 14 input slots, 15 output resource, 16 carry load, 17 worker count, 18 base speed, 19 and
	 * 20 sequences, 22 tier. The value 100 means none.
	 */
	public static short[][] unitTypes;
	/**
	 * One row per resource; column 0, passed through GameCanvas.scaledValue, caps a single worker
	 * trip in costFor.
	 */
	public static short[][] costTable;
	/**
	 * One row per site kind: column 0 sprite set, 1 first sequence, 2 and 3 the tile spans used
	 * for the selection outline.
	 */
	public static short[][] animTable;
	/**
	 * Live count per unit type, raised by the type 5 constructor and by activate and lowered on
	 * dismantling. requirementsBuilt and type 14 triggers read it.
	 */
	public static byte[] liveCount;
	/**
	 * Per-type marks set by listMissingRequirements so each type is named once; the caller has to
	 * clear them before a listing.
	 */
	public static byte[] alreadyListed;
	/**
	 * Raised by spawnUnit by the carry load when the owner's output resource is 2.
	 */
	public static int supplyUsed;
	/**
	 * Raised by spawnUnit by one for every other carrier.
	 */
	public static int workers;
	/**
	 * base is the most recently constructed type 6 object and the start and end of worker routes.
	 * marker is drawn over type 5 objects in state 3.
	 */
	public static BattleUnit base, marker;
	/**
	 * Rows of 11 shorts chosen by a unit type's tier (unitTypes column 22) in getUpgradeValue.
	 */
	public static short[] upgradeValues;
	/**
	 * Incremented by placeUnit; tryRecruit does nothing while it is 1 or less.
	 */
	public static int spawnCount;
	/**
	 * Scratch reference set by findTarget from attributes[31]. It is shared by all objects, so it
	 * is valid only right after findTarget runs.
	 */
	public static BattleUnit target;
	/**
	 * Rows of ten shorts per wave: 0 the start delay, then for each of three groups a kind, a base
	 * size and a growth per wave.
	 */
	public static short[] waveTable;
	/**
	 * Object index handed to GameCanvas.getObject, or -1 for no selection.
	 */
	public static int selectedIndex;
	/**
	 * Grows the pulsing selection outline in drawIsoTile; initialize resets it to 0.
	 */
	public static int blink;
	public static int blinkStep;
	/**
	 * drawIsoTile draws the selection outline only while its low bit is clear.
	 */
	public static int flashTimer;
	/**
	 * Set when objects are activated, dismantled, depleted, or the selection is reset.
	 */
	public static boolean dirty;
	public static boolean ended;
	/**
	 * Unit steps for eight directions: index 0 is +x and each next index turns one eighth
	 * counter-clockwise on a screen whose y grows downward.
	 */
	public static final int[] dirX = { 1, 1, 0, -1, -1, -1, 0, 1 };
	public static final int[] dirY = { 0, -1, -1, -1, 0, 1, 1, 1 };
	/**
	 * Target of the color and rectangle calls in drawOutline and drawHealthBar.
	 */
	public static Graphics graphics;
	public static int regionCount;
	/**
	 * Rows of five shorts: id, left, top, right and bottom in pixels; regionCount rows are
	 * searched.
	 */
	public static short[] regions;
	/**
	 * Last cell step decoded by stepPath, each component -1, 0 or 1; stepPath reads it again when
	 * it aims the object with headTo.
	 */
	private static int stepX, stepY;
	/**
	 * 15 when on screen or forced by flag 0x100000, else 0; written by updateVisibility.
	 */
	public int visibility;
	/**
	 * Rows of three per kind used by type 29 objects: sprite set, palette and first sequence.
	 * Entry 0 is also the sprite set given to fresh pool entries.
	 */
	public static short[] spriteIndex;
	/**
	 * Pool scanned by spawnEffect: it reads ten entries, and a type of 32 marks an entry in use.
	 */
	public static BattleUnit[] effects;
	/**
	 * Leaves spriteSet at -1 so draw and advanceFrame do nothing; attributes and bounds stay null,
	 * so this object can only take types that never touch them.
	 */
	public BattleUnit()
	{
		spriteSet = -1;
	}
	
	/**
	 * col and row are pixel values shifted into fixed point: col 10 gives x 2560. The bounds array
	 * is allocated here for getBounds.
	 */
	public BattleUnit( int spriteSetId, int col, int row, int unitCode )
	{
		this.x = col << 8;
		this.y = row << 8;
		spriteSet = spriteSetId;
		bounds = new int[ 4 ];
		code = ( short ) unitCode;
	}
	
	/**
	 * Builds an object from level data. fields has a layout that depends on kind, and each case
	 * copies it into attributes. Flag 0x200000 makes getBounds measure on first use.
	 */
	public BattleUnit( int kind, int[] fields, int spriteSetId, int col, int row, int mapCode )
	{
		this( spriteSetId, col, row, mapCode );
		type = kind;
		flags |= 0x200000;
		switch ( type )
		{
		case 1: 
			initialize();
			return;
			
		case 2: 
			// Packs fields[0] into the low 16 bits and fields[1] into the high 16 bits. isEnabled
			// reads each bit as a unit type that may not be built here, so fields[0] of 3 blocks
			// types 0 and 1.
			attributes = new int[ 39 ];
			attributes[ 16 ] = ( fields[ 1 ] & 0xFFFF ) << 16 | fields[ 0 ] & 0xFFFF;
			attributes[ 0 ] = fields[ 2 ];
			attributes[ 17 ] = fields[ 3 ];
			attributes[ 1 ] = fields[ 4 ];
			attributes[ 18 ] = fields[ 5 ];
			// The sprite set comes from animTable for the site kind in attributes[1], because type
			// is already 2 when getAnimRowValue runs.
			spriteSet = getAnimRowValue( 0 );
			GameCanvas.battleEvent += 1;
			// A site in state 0 or 1 is hidden with flag 0x800000. Any other state counts as
			// pending and shows the site's sequence shifted by its orientation in attributes[17].
			if ( !isIdle() && !isSearching() )
			{
				GameCanvas.incrementPending();
				int baseFrame = getAnimRowValue( 1 );
				setSequence( baseFrame + attributes[ 17 ] );
				return;
			}
			flags |= 0x800000;
			return;
			
		case 4: 
			// Setting -1 first makes the next call reset frame and timer even when fields[0]
			// equals the default sequence 0.
			setSequence( -1 );
			setSequence( fields[ 0 ] );
			attributes = new int[ 1 ];
			attributes[ 0 ] = fields[ 1 ];
			return;
			
		case 5: 
		{
			attributes = new int[ 39 ];
			attributes[ 16 ] = ( fields[ 1 ] & 0xFFFF ) << 16 | fields[ 0 ] & 0xFFFF;
			attributes[ 0 ] = fields[ 2 ];
			attributes[ 17 ] = fields[ 3 ];
			attributes[ 1 ] = fields[ 4 ];
			// attributes[18] starts as the unit type. Types that move, not counting type 14, use
			// 15 instead.
			attributes[ 18 ] = attributes[ 1 ];
			boolean isMobile = canMoveType( attributes[ 1 ], false );
			if ( isMobile )
			{
				attributes[ 18 ] = 15;
			}
			// Only objects that do not move pick a sequence by their orientation in
			// attributes[17].
			int extraFrames = ( isMobile ? 0 : attributes[ 17 ] );
			setSequence( unitTypes[ attributes[ 1 ] ][ 19 ] + extraFrames );
			// Command 18 copies unitTypes column 11 into layer.
			handleCommand( 18, unitTypes[ attributes[ 1 ] ][ 11 ], -1 );
			// Objects loaded already built count towards liveCount at once, without going through
			// activate.
			liveCount[ attributes[ 1 ] ] += 1;
			flags |= 0x200000;
			GameCanvas.battleEvent += 1;
			GameCanvas.incrementPending();
			return;
		}
			
		case 6: 
		{
			setSequence( 0 );
			// Loads ten starting resource amounts and clears their cellLevels, then clears
			// resources 10 to 22. The newest type 6 object becomes base.
			for ( int i = 0; i < 10; i++ )
			{
				GameCanvas.resourceAmounts[ i ] = ( ( short ) fields[ i ] );
				GameCanvas.cellLevels[ i ] = 0;
			}
			for ( int i = 0; i < 13; i++ )
			{
				GameCanvas.resourceAmounts[ ( 10 + i ) ] = 0;
			}
			base = this;
			return;
		}
			
		case 7: 
			attributes = new int[ 4 ];
			System.arraycopy( fields, 0, attributes, 0, 4 );
			return;
			
		case 8: 
		case 9: 
		case 10: 
		case 13: 
		case 14: 
		case 15: 
		case 21: 
		case 24: 
		case 25: 
		case 26: 
		case 27: 
			// Trigger layout: fields[0] shifted by 12 replaces flags, so its bit 0 becomes 0x1000
			// (enabled), bit 1 0x2000 (fires once) and bit 2 0x4000 (already fired). attributes 0
			// to 2 are action keys for fireTrigger, 3 a count of passing ticks, and 4 to 6 the
			// condition parameters.
			attributes = new int[ 8 ];
			flags = fields[ 0 ] << 12;
			System.arraycopy( fields, 1, attributes, 0, 7 );
			return;
			
		case 11: 
			attributes = new int[ 6 ];
			attributes[ 0 ] = 0;
			// Picks an even direction from randomRange(0, 3) doubled; the sequence 4 plus half of
			// it matches that direction.
			attributes[ 2 ] = ( GameCanvas.randomRange( 0, 3 ) << 1 );
			attributes[ 1 ] = fields[ 0 ];
			// Region ids are stored as row indexes; -1 means the id is not in regions.
			attributes[ 3 ] = findRegionIndex( fields[ 2 ] );
			attributes[ 5 ] = fields[ 3 ];
			setSequence( 4 + ( attributes[ 2 ] >> 1 ) );
			// With 0x20000 set, frame offsets move the position, and snapToGrid centers the object
			// on its 32 by 16 px tile.
			flags |= 0x20000;
			snapToGrid();
			return;
			
		case 18: 
			attributes = new int[ 7 ];
			System.arraycopy( fields, 0, attributes, 0, 7 );
			// A state of 2 hides the object; any other state calls GameCanvas.incrementKills.
			GameCanvas.battleTurn += 1;
			if ( attributes[ 0 ] == 2 )
			{
				flags |= 0x800000;
				return;
			}
			GameCanvas.incrementKills();
			return;
			
		case 19: 
			// Spawner layout: 5 target node, 6 and 7 extra parameters, 0 timer, 1 wave counter, 2
			// wave row, 3 group and 4 count within the group; resetWave clears the counters.
			attributes = new int[ 8 ];
			attributes[ 5 ] = fields[ 2 ];
			attributes[ 6 ] = fields[ 5 ];
			attributes[ 7 ] = fields[ 6 ];
			resetWave( fields[ 3 ] );
			// The start delay is fields[4] * 8 ticks; the multiply and divide by 1000 cancel when
			// nothing overflows. Example: fields[4] 3 gives 24000 / 1000 = 24, so the timer starts
			// at -24 plus the wave's own delay and the first wave starts 24 ticks after it would
			// otherwise.
			attributes[ 0 ] = -( ( fields[ 4 ] * 1000 << 3 ) / 1000 );
			if ( fields[ 3 ] >= 0 )
			{
				attributes[ 0 ] += getWaveValue( 0 );
			}
			setSequence( fields[ 1 ] );
			return;
			
		case 20: 
			// attributes[35] is the kind used by getStat, pickSequence and the building tests.
			attributes = new int[ 46 ];
			attributes[ 0 ] = 0;
			attributes[ 35 ] = fields[ 0 ];
			return;
			
		case 23: 
			attributes = new int[ 3 ];
			System.arraycopy( fields, 0, attributes, 0, 3 );
			// State 0 hides the object and sets 0x40000; a type 30 object within reach clears both
			// bits and moves it to state 1.
			if ( attributes[ 0 ] == 0 )
			{
				flags |= 0x800000;
				flags |= 0x40000;
			}
			break;
			
		case 29: 
			// attributes[4] 512 is the speed used by getMaxSpeed, and attributes[1] 0 marks a free
			// pool entry for findEntity(29, 0).
			attributes = new int[ 46 ];
			attributes[ 0 ] = 0;
			attributes[ 1 ] = 0;
			attributes[ 35 ] = fields[ 0 ];
			attributes[ 4 ] = 512;
			return;
			
		case 30: 
			attributes = new int[ 46 ];
			attributes[ 0 ] = 0;
			attributes[ 1 ] = 0;
			attributes[ 35 ] = fields[ 0 ];
			attributes[ 4 ] = 512;
			return;
			
		case 31: 
			// Hidden from the start with sequence 4; only a command clearing 0x800000 shows it.
			setSequence( 4 );
			flags |= 0x800000;
			return;
			
		default: 
			break;
		}
	}
	/**
	 * Advances this object by one tick. Timers subtract GameCanvas.comboTimer, so one call can
	 * cover several time units.
	 */
	public final void update()
	{
	
		// Early exits
		if ( GameCanvas.isHashAInvalid() )
		{
			return;
		}
		// While cooling down nothing else runs, not even animation.
		if ( cooldown > 0 )
		{
			cooldown -= 1;
			return;
		}
		// Hidden (0x800000) and paused (0x80000) objects do not update.
		if ( ( flags & 0x800000 ) != 0 )
		{
			return;
		}
		if ( ( flags & 0x80000 ) != 0 )
		{
			return;
		}
	
		switch ( type )
		{
		case 2: 
			advanceFrame();
			return;
			
		case 4: 
			advanceFrame();
			return;
			
		case 5: 
		{
			// Type 5 tick: scan its workers, act on its state (4 active, 5 waiting, 6 dismantling,
			// 3 under construction), then run its combat mode when it can move.
			short[] typeStats = unitTypes[ attributes[ 1 ] ];
			boolean canMove = canMoveType( attributes[ 1 ], true );
			// true while one of the unit's workers is idle
			boolean workerIdle = false;
			if ( !GameCanvas.isHashAInvalid() )
			{
				short workerCount = unitTypes[ attributes[ 1 ] ][ 17 ];
				for ( int i = 0; i < workerCount; i++ )
				{
					// Workers sit in attributes[19] onward, one per unitTypes column 17, as
					// indexes into GameCanvas.enemies, or -1 for none. A worker in state 0 is
					// free.
					if ( ( attributes[ 19 + i ] != -1 ) && ( GameCanvas.enemies[ attributes[ 19 + i ] ].attributes[ 0 ] == 0 ) )
					{
						workerIdle = true;
						break;
					}
				}
			}
			
			if ( !workerIdle )
			{
				// With no free worker the three dispatch timers drop to 0, so the first worker
				// that frees up is sent at once instead of waiting for a stale countdown.
				attributes[ 25 ] = 0;
				attributes[ 11 ] = 0;
				attributes[ 10 ] = 0;
			}
			if ( attributes[ 0 ] == 4 )
			{
				// The labeled block lets each failed precondition leave the carrier dispatch and
				// still reach orderInputs and advanceFrame.
				dispatchCarrier:
				{
					short searchType;
					// Column 15 is the output resource; 100 means this type produces nothing and
					// sends no carrier.
					if ( !GameCanvas.isHashAInvalid() && ( searchType = typeStats[ 15 ] ) != 100 )
					{
						// The carrier index lives in attributes[26]; when it is -1, a pool entry
						// is claimed with role 2, and a full pool skips dispatch this tick.
						if ( attributes[ 26 ] == -1 )
						{
							if ( !spawnUnit( 26, 2 ) )
							{
								break dispatchCarrier;
							}
						}
						BattleUnit carrierUnit = GameCanvas.enemies[ attributes[ 26 ] ];
						// Only an idle carrier with no cargo (attributes[42] 100) is sent again.
						if ( ( carrierUnit.attributes[ 0 ] == 0 ) && ( carrierUnit.attributes[ 42 ] == 100 ) )
						{
							// Determine whether the carrier can leave and how much it loads
							boolean needsSite = false;
							boolean canSpawn = true;
							int workerMode = 1;
							// Walks input slots 12 to 14: -1 means a supply site is needed, -2
							// cancels that, 100 ends the list (in the first slot there is nothing
							// to carry), a stocked slot passes, an empty type 2 slot switches to
							// workerMode 2, and any other empty slot blocks. Example: slots {3, 2,
							// 100} with stock {1, 0} pass in mode 2.
							for ( int i = 0; i < 3; i++ )
							{
								short slotType = typeStats[ 12 + i ];
								if ( slotType == -1 )
								{
									needsSite = true;
									continue;
								}
								if ( slotType == -2 )
								{
									needsSite = false;
									continue;
								}
								if ( slotType == 100 )
								{
									if ( i == 0 )
									{
										canSpawn = false;
									}
									break;
								}
								if ( attributes[ 6 + i ] >= 1 )
								{
									continue;
								}
								if ( slotType == 2 )
								{
									workerMode = 2;
									continue;
								}
								canSpawn = false;
								break;
							}
	
							// Check supply capacity
							if ( canMoveType( attributes[ 1 ], true ) && ( attributes[ 9 ] >= getLevelValue( 0 ) ) )
							{
								// Objects that move, type 14 included, stop producing once stock
								// in attributes[9] reaches capacity, getLevelValue(0).
								canSpawn = false;
							}
	
							// Execute spawn
							if ( canSpawn )
							{
								if ( needsSite )
								{
									// attributes[27] holds the chosen site as a position in
									// GameCanvas.activeObjects. A new site is searched when there
									// is none or GameCanvas reports the old one as moving or idle.
									if ( ( attributes[ 27 ] < 0 ) || ( GameCanvas.isMoving( attributes[ 27 ] ) ) || ( GameCanvas.isIdle( attributes[ 27 ] ) ) )
									{
										// Search for the nearest free site of the supply type
										int centerX = x >> 8;
										int centerY = y >> 8;
										int bestIndex = -1;
										int bestDist = 0;
										// Considers active objects whose attributes[1] equals the
										// output resource, within 160 by 80 px of this object, and
										// keeps the one at the smallest Euclidean distance in
										// pixels. The first match sets the starting distance.
										for ( int i = 0; i < GameCanvas.activeObjectCount; i++ )
										{
											int index = GameCanvas.activeObjects[ i ];
											BattleUnit candidate = GameCanvas.objects[ index ];
											if ( ( candidate.attributes[ 1 ] == searchType ) && ( !GameCanvas.isMoving( i ) ) && ( !GameCanvas.isIdle( i ) ) )
											{
												int ux = candidate.attributes[ 5 ], uy = candidate.attributes[ 6 ];
												if ( GameCanvas.withinRange( centerX, centerY, ux, uy, 160, 80 ) )
												{
													if ( bestIndex == -1 )
													{
														bestIndex = i;
														bestDist = GameCanvas.sqrt( ( long ) ( centerX - ux ) * ( centerX - ux ) + ( long ) ( centerY - uy ) * ( centerY - uy ) );
													}
													else
													{
														int d = GameCanvas.sqrt( ( long ) ( centerX - ux ) * ( centerX - ux ) + ( long ) ( centerY - uy ) * ( centerY - uy ) );
														if ( d < bestDist )
														{
															bestIndex = i;
															bestDist = d;
														}
													}
												}
											}
										}
										// Stays -1 when no site qualifies, and the check below
										// then skips dispatch.
										attributes[ 27 ] = bestIndex;
									}
									if ( attributes[ 27 ] < 0 )
									{
										break dispatchCarrier;
									}
								}
								
								int fromSlot = attributes[ 27 ];
								// Takes one unit from each real input slot. A type 2 slot is taken
								// only in workerMode 1, because mode 2 means it was empty.
								for ( int i = 0; i < 3; i++ )
								{
									short curType = typeStats[ 12 + i ];
									if ( ( curType != 100 ) && ( curType != -1 ) && ( curType != -2 ) )
									{
										if ( ( curType != 2 ) || ( workerMode == 1 ) )
										{
											adjustSlot( i, -1 );
										}
									}
								}
								// attributes[42] cargo resource, 41 production time (speed times
								// workerMode, so mode 2 doubles it), 43 owner slot, 44 mode.
								carrierUnit.attributes[ 42 ] = searchType;
								carrierUnit.attributes[ 41 ] = ( computeSpeed( attributes[ 1 ] ) * workerMode );
								carrierUnit.attributes[ 43 ] = slot;
								carrierUnit.attributes[ 44 ] = workerMode;
								// With a site, the carrier starts at the route node between this
								// object and base, walks to the site and marks it taken with state
								// 1. Without one, it goes straight to state 4, where type 29
								// counts attributes[41] down and then refunds the cargo to this
								// object.
								if ( needsSite )
								{
									carrierUnit.attributes[ 45 ] = 1;
									carrierUnit.attributes[ 2 ] = 7;
									carrierUnit.attributes[ 36 ] = 100;
									BattleUnit basePos = GameCanvas.levelObjects[ GameCanvas.getSectorFlag( slot, base.slot ) ];
									carrierUnit.x = basePos.x;
									carrierUnit.y = basePos.y;
									BattleUnit site = GameCanvas.objects[ GameCanvas.activeObjects[ fromSlot ] ];
									carrierUnit.moveToPoint( site.attributes[ 5 ] << 8, site.attributes[ 6 ] << 8, true );
									GameCanvas.objects[ GameCanvas.activeObjects[ fromSlot ] ].attributes[ 0 ] = 1;
								}
								else
								{
									carrierUnit.attributes[ 45 ] = 0;
									carrierUnit.attributes[ 0 ] = 4;
								}
							}
						}
					}
				}
				// A free worker may also fetch inputs, at most once every 24 ticks unless
				// orderInputs is called with a worker.
				if ( workerIdle )
				{
					orderInputs( null );
				}
				advanceFrame();
			}
			else if ( attributes[ 0 ] == 5 )
			{
				// Of the state 5 objects, only unit type 17 animates.
				if ( attributes[ 1 ] == 17 )
				{
					advanceFrame();
				}
			}
			else if ( attributes[ 0 ] == 6 )
			{
				boolean deathProcessed;
				// attributes[22] counts down from 80 minus build progress. setProgress without
				// ascending maps it straight to a frame, so the dismantle animation runs
				// backwards. Example: 8 frames and 40 left gives frame 4.
				if ( attributes[ 22 ] > 0 )
				{
					attributes[ 22 ] = attributes[ 22 ] - GameCanvas.comboTimer >= 0 ? attributes[ 22 ] - GameCanvas.comboTimer : 0;
					deathProcessed = false;
				}
				else
				{
					// Dismantling waits while any worker is out in state 0, 3, 4 or 5, so no trip
					// ends on an object that has changed type.
					boolean workerBusy = false;
					if ( !GameCanvas.isHashAInvalid() )
					{
						short workerSlots = unitTypes[ attributes[ 1 ] ][ 17 ];
						for ( int idx = 0; idx < workerSlots; idx++ )
						{
							BattleUnit enemy;
							int state;
							if ( ( attributes[ 19 + idx ] != -1 ) && ( ( enemy = GameCanvas.enemies[ attributes[ 19 + idx ] ] ).attributes[ 0 ] != 0 )
									&& ( ( ( state = enemy.attributes[ 2 ] ) == 0 ) || ( state == 3 ) || ( state == 5 ) || ( state == 4 ) ) )
							{
								workerBusy = true;
								break;
							}
						}
					}
					if ( !workerBusy )
					{
						short workerSlots = unitTypes[ attributes[ 1 ] ][ 17 ];
						for ( int idx = 0; idx < workerSlots; idx++ )
						{
							BattleUnit worker;
							// Workers still at home are freed, which also releases their pool
							// entries.
							if ( ( attributes[ 19 + idx ] != -1 ) && ( ( worker = GameCanvas.enemies[ attributes[ 19 + idx ] ] ).attributes[ 0 ] == 0 ) )
							{
								worker.makeIdle();
							}
						}
						// Objects that do not move return every stocked input to resourceAmounts.
						// The loop stops at the first 100 slot.
						if ( !canMoveType( attributes[ 1 ], false ) )
						{
							for ( int idx = 0; idx < 3; idx++ )
							{
								short stockType = typeStats[ ( 12 + idx ) ];
								if ( ( stockType != -1 ) && ( stockType != -2 ) )
								{
									if ( stockType == 100 )
									{
										break;
									}
									GameCanvas.resourceAmounts[ stockType ] += attributes[ ( 6 + idx ) ];
									attributes[ ( 6 + idx ) ] = 0;
								}
							}
						}
						// Output stock is credited back only for objects that do not move, but
						// adjustStock empties it either way, which also lowers attributes[32] for
						// type 14.
						if ( typeStats[ 15 ] != 100 )
						{
							if ( !canMoveType( attributes[ 1 ], true ) )
							{
								GameCanvas.resourceAmounts[ typeStats[ 15 ] ] += attributes[ 9 ];
							}
							adjustStock( -attributes[ 9 ] );
						}
						int unitType = attributes[ 1 ];
						for ( int idx = 0; idx < 2; idx++ )
						{
							// The full build amount of each build resource is credited back. The
							// undelivered part is also taken from cellLevels when cellLevels holds
							// that much. Example: amount 10 with 6 delivered credits 10 and takes
							// 4 from cellLevels.
							int buildResource = getBuildResource( unitType, idx );
							int limit = getBuildAmount( unitType, idx );
							GameCanvas.resourceAmounts[ buildResource ] += limit;
							int over = limit - attributes[ ( 2 + idx ) ];
							attributes[ 2 + idx ] = 0;
							if ( ( over > 0 ) && ( over <= GameCanvas.cellLevels[ buildResource ] ) )
							{
								GameCanvas.cellLevels[ buildResource ] -= over;
							}
						}
						// attributes[23] holds the state before dismantling. Objects dismantled
						// from state 3 do not lower liveCount.
						if ( attributes[ 23 ] != 3 )
						{
							liveCount[ attributes[ 1 ] ] -= 1;
						}
						if ( this == keepUnit )
						{
							keepUnit = null;
						}
						// The unit turns back into a type 2 site of its base type and is redrawn.
						type = 2;
						attributes[ 0 ] = 2;
						// The object becomes a site of its unitTypes column 9 kind, in state 2,
						// with that site's sprite and orientation.
						attributes[ 1 ] = unitTypes[ attributes[ 1 ] ][ 9 ];
						spriteSet = getAnimRowValue( 0 );
						int extraFrames = canMoveType( attributes[ 1 ], false ) ? 0 : attributes[ 17 ];
						setSequence( getAnimRowValue( 1 ) + extraFrames );
						dirty = true;
						deathProcessed = true;
					}
					else
					{
						deathProcessed = false;
					}
				}
				if ( !deathProcessed )
				{
					// Dismantling not finished this tick: keep the frame in step with the time
					// left.
					setProgress( attributes[ 22 ], 80, false );
				}
			}
			else if ( attributes[ 0 ] == 3 )
			{
				// Construction: buildTotal is what both build resources need, deliveredTotal what
				// has arrived in attributes[2] and [3]; attributes[4] and [5] hold amounts on the
				// way.
				int buildTotal = 0;
				for ( int h = 0; h < 2; h++ )
				{
					buildTotal += getBuildAmount( attributes[ 1 ], h );
				}
				int deliveredTotal = 0;
				for ( int h = 0; h < 2; h++ )
				{
					deliveredTotal += attributes[ ( 2 + h ) ];
				}
				if ( buildTotal - deliveredTotal > 0 && workerIdle )
				{
					// A free worker is sent at most every 24 ticks, carrying what is still missing
					// for the first resource that needs some, capped by costFor. Example: need 10,
					// delivered 4, 2 on the way leaves 4; with costFor 3 the trip carries 3.
					attributes[ 10 ] = attributes[ 10 ] - GameCanvas.comboTimer >= 0 ? attributes[ 10 ] - GameCanvas.comboTimer : 0;
					if ( attributes[ 10 ] <= 0 )
					{
						attributes[ 10 ] = 24;
						for ( int h = 0; h < 2; h++ )
						{
							int roomLeft = getBuildAmount( attributes[ 1 ], h ) - ( attributes[ ( 2 + h ) ] + attributes[ ( 4 + h ) ] );
							int neededResource = getBuildResource( attributes[ 1 ], h );
							if ( roomLeft > 0 )
							{
								int amount = roomLeft >= costFor( neededResource ) ? costFor( neededResource ) : roomLeft;
								// Only a successful send reserves the amount in transit and takes
								// it from cellLevels, and the break limits this to one trip per
								// turn.
								if ( sendWorker( base.slot, slot, neededResource, amount, 100, 0, 5 ) )
								{
									attributes[ ( 4 + h ) ] += amount;
									GameCanvas.cellLevels[ neededResource ] -= amount;
									break;
								}
							}
						}
					}
				}
				// Time left counts down but may not fall below buildTime - buildTime * (delivered
				// + 1) / (total + 1), so work cannot outrun deliveries. Example: build time 100,
				// total 10, delivered 4 gives 100 - 500 / 11 = 55, and only full delivery brings
				// it to 0.
				attributes[ 24 ] = attributes[ 24 ] - GameCanvas.comboTimer >= 0 ? attributes[ 24 ] - GameCanvas.comboTimer : 0;
				attributes[ 24 ] = attributes[ 24 ] <= typeStats[ 0 ] - typeStats[ 0 ] * ( deliveredTotal + 1 ) / ( buildTotal + 1 )
						? typeStats[ 0 ] - typeStats[ 0 ] * ( deliveredTotal + 1 ) / ( buildTotal + 1 ) : attributes[ 24 ];
				if ( attributes[ 24 ] == 0 )
				{
					// Zero time left finishes the build.
					activate( false );
				}
				// Elapsed time drives the frame upward one step per tick at most.
				setProgress( typeStats[ 0 ] - attributes[ 24 ], typeStats[ 0 ], true );
			}
			if ( canMove )
			{
				// attributes[28] is the combat mode and attributes[32] the crew count; without
				// crew the mode does nothing.
				if ( ( attributes[ 28 ] != 0 ) && ( attributes[ 32 ] > 0 ) )
				{
					if ( attributes[ 1 ] == 14 )
					{
						tryRecruit();
					}
					// An object being dismantled switches to mode 3, which sends its crew away
					// through tryRecruit.
					if ( ( attributes[ 0 ] == 6 ) && ( attributes[ 28 ] != 3 ) )
					{
						setMode( 3 );
						clearMove();
					}
					// attributes[29] is the shared scan and reload timer.
					attributes[ 29 ] -= GameCanvas.comboTimer;
					// Mode 1 scans every 4 ticks for the nearest type 20 target it may hit, within
					// getLevelValue(2) * 16 px. Example: level value 5 gives 80 px, which is 20480
					// in fixed point.
					if ( attributes[ 28 ] == 1 )
					{
						findTarget();
						if ( attributes[ 29 ] <= 0 )
						{
							attributes[ 29 ] = 4;
							int bestDist = getLevelValue( 2 ) << 4 << 8;
							int cx = x, cy = y;
							int bestIndex = -1;
							for ( int i = 0; i < GameCanvas.enemyCount; i++ )
							{
								BattleUnit e;
								int dist;
								if ( ( ( e = GameCanvas.enemies[ i ] ).type == 20 ) && ( e.canBeTargetedBy( this ) )
										&& ( ( dist = GameCanvas.sqrt( ( long ) ( cx - e.x ) * ( cx - e.x ) + ( long ) ( cy - e.y ) * ( cy - e.y ) ) ) < bestDist ) )
								{
									bestIndex = i;
									bestDist = dist;
								}
							}
							if ( bestIndex != -1 )
							{
								// A found target is stored, loaded into target, and the object
								// switches to attack mode 2.
								attributes[ 31 ] = bestIndex;
								findTarget();
								setMode( 2 );
							}
						}
					}
					else if ( attributes[ 28 ] == 2 )
					{
						// Mode 2 attacks only in state 4; the target is dropped and mode 1 resumes
						// when it becomes untargetable or moves out of range.
						findTarget();
						if ( !GameCanvas.isHashBInvalid() && attributes[ 0 ] == 4 )
						{
							boolean retarget;
							lostTarget:
							{
								if ( ( attributes[ 31 ] != -1 ) && ( target.canBeTargetedBy( this ) ) )
								{
									boolean outOfRange = false;
									if ( !GameCanvas.isHashBInvalid() )
									{
										int rangePixels = getLevelValue( 2 ) << 4 << 8;
										if ( GameCanvas.sqrt( ( long ) ( x - target.x ) * ( x - target.x ) + ( long ) ( y - target.y ) * ( y - target.y ) ) > rangePixels )
										{
											outOfRange = true;
										}
									}
									if ( !outOfRange )
									{
										retarget = false;
										break lostTarget;
									}
								}
								clearMove();
								attributes[ 31 ] = -1;
								setMode( 1 );
								retarget = true;
							}
							if ( !retarget )
							{
								// A shot in flight sits at attributes[33] and [34], moves by the
								// per-unit velocity in [37] and [38], and hits once it is within
								// one step of the aim point in [35] and [36].
								if ( !isStopped() )
								{
									int moveX = attributes[ 37 ] * GameCanvas.comboTimer;
									int moveY = attributes[ 38 ] * GameCanvas.comboTimer;
									attributes[ 33 ] += moveX;
									attributes[ 34 ] += moveY;
									if ( GameCanvas.withinRange( attributes[ 35 ], attributes[ 36 ], attributes[ 33 ], attributes[ 34 ], moveX < 0 ? -moveX : moveX, moveY < 0 ? -moveY : moveY ) )
									{
										// Targets in state 5 or 6 take no damage, yet effects and
										// sound still play.
										boolean targetHittable = !target.isEngaged();
										// Damage per hit comes from getLevelValue(1).
										int baseDamage = getLevelValue( 1 );
										// Targets whose attributes[38] is 1 get effect 6 on top of
										// the hit.
										if ( ( targetHittable ) && ( target.attributes[ 38 ] == 1 ) )
										{
											spawnEffect( 48, 6, target.x, target.y );
										}
										// A nonzero getLevelValue(6) hits every targetable type 20
										// object around the target instead of the target alone.
										if ( getLevelValue( 6 ) != 0 )
										{
											if ( targetHittable )
											{
												BattleUnit tgt = target;
												int splashSize = getLevelValue( 5 );
												for ( int i = 0; i < GameCanvas.enemyCount; i++ )
												{
													// Splash reaches every targetable enemy in a box of
													// splashSize * 32 by splashSize * 16 px around the target.
													BattleUnit u;
													if ( ( ( u = GameCanvas.enemies[ i ] ).type == 20 ) && ( u.canBeTargetedBy( this ) )
															&& ( GameCanvas.withinRange( tgt.x, tgt.y, u.x, u.y, splashSize << 5 << 8, splashSize << 4 << 8 ) ) )
													{
														u.takeDamage( baseDamage, this );
													}
												}
											}
											spawnEffect( 48, 4, target.x, target.y );
											GameCanvas.playSound( 0, -1, 5 );
										}
										else if ( targetHittable )
										{
											// Single-target hit.
											target.takeDamage( baseDamage, this );
										}
										int slowPercent;
										// Slowing scales speed and both velocity parts by 100
										// minus the percentage, and clears the target so a new one
										// is chosen.
										if ( ( slowPercent = getLevelValue( 8 ) ) != 0 )
										{
											int speed;
											if ( ( targetHittable ) && ( ( speed = target.statValue( 5 ) ) == target.getMaxSpeed() ) )
											{
												// The slow applies only while the target is at full
												// speed, so repeated hits do not stack. slowPercent 30
												// leaves 70 % of speed and of both velocity
												// components.
												target.attributes[ 4 ] = ( speed * ( 100 - slowPercent ) / 100 );
												target.attributes[ 26 ] = ( target.attributes[ 26 ] * ( 100 - slowPercent ) / 100 );
												target.attributes[ 27 ] = ( target.attributes[ 27 ] * ( 100 - slowPercent ) / 100 );
											}
											attributes[ 31 ] = -1;
											spawnEffect( 48, 5, target.x, target.y );
										}
										// Clearing velocity ends the shot and lets the reload
										// below start.
										clearMove();
									}
								}
								// With the timer run out and no shot in flight, a new shot is
								// fired and the reload set.
								if ( attributes[ 29 ] <= 0 && isStopped() )
								{
									attributes[ 29 ] = ( getLevelValue( 3 ) + GameCanvas.randomRange( 0, 3 ) - 1 );
									// More crew shortens reload: each crew member past the first
									// adds 40 %. Example: 3 crew give a rate of 180, so a reload
									// of 9 becomes 900 / 180 = 5.
									int rate = 100 + ( attributes[ 32 ] - 1 ) * 40;
									attributes[ 29 ] = 100 * attributes[ 29 ] / rate;
									// The shot starts 60 px above this object (15360) and aims 13
									// px above the target (3328), both in fixed point.
									attributes[ 33 ] = x;
									attributes[ 34 ] = ( y - 15360 );
									attributes[ 35 ] = target.x;
									attributes[ 36 ] = target.y - 3328;
									int dx = attributes[ 35 ] - attributes[ 33 ];
									int dy = attributes[ 36 ] - attributes[ 34 ];
									int dist = GameCanvas.sqrt( ( long ) dx * dx + ( long ) dy * dy );
									int speed = getLevelValue( 4 );
									if ( dist > 0 )
									{
										// Velocity is the unit direction times getLevelValue(4),
										// scaled by 256 so small speeds keep precision.
										attributes[ 37 ] = ( dx * speed << 8 ) / dist;
										attributes[ 38 ] = ( dy * speed << 8 ) / dist;
									}
									else
									{
										attributes[ 37 ] = 0;
										attributes[ 38 ] = 0;
									}
									// Tier 4 fires silently.
									if ( unitTypes[ attributes[ 1 ] ][ 22 ] != 4 )
									{
										GameCanvas.playSound( 0, -1, 5 );
									}
								}
							}
						}
					}
					else if ( attributes[ 28 ] == 3 )
					{
						// Mode 3 sends crew away through tryRecruit.
						tryRecruit();
					}
				}
			}
			// A free worker also carries output away, throttled like orderInputs.
			if ( workerIdle )
			{
				requestSupply( null );
			}
			return;
		}
		case 6: 
			advanceFrame();
			return;
		case 8: 
		case 9: 
		case 10: 
		case 13: 
		case 14: 
		case 15: 
		case 21: 
		case 24: 
		case 25: 
		case 26: 
		case 27: 
			// Trigger types: each branch below tests its own condition, any failure clears
			// behaviorActive, and fireTrigger runs only when all tests for this type pass.
			// Disabled triggers (no 0x1000) are skipped.
			if ( ( flags & 0x1000 ) != 0 )
			{
				boolean behaviorActive = true;
				if ( type == 14 )
				{
					// Type 14 passes once liveCount of unit type attributes[4] reaches
					// attributes[5].
					if ( liveCount[ attributes[ 4 ] ] < attributes[ 5 ] )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 8 ) && behaviorActive )
				{
					BattleUnit watchedUnit = GameCanvas.levelObjects[ attributes[ 4 ] ];
					// Type 8 passes when level object attributes[4] is in state attributes[6] and,
					// unless attributes[5] is -1, of unit type attributes[5].
					if ( ( watchedUnit.attributes[ 0 ] != attributes[ 6 ] ) || ( ( attributes[ 5 ] != -1 ) && ( watchedUnit.attributes[ 1 ] != attributes[ 5 ] ) ) )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 9 ) && behaviorActive )
				{
					int resIndex = attributes[ 4 ];
					int trigger = attributes[ 5 ];
					// A positive threshold passes at or above it; zero or a negative one passes
					// while the amount is below its negation. Example: -5 passes while the
					// resource is below 5.
					if ( !( trigger > 0 ? GameCanvas.resourceAmounts[ resIndex ] >= trigger : GameCanvas.resourceAmounts[ resIndex ] < -trigger ) )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 10 ) && behaviorActive )
				{
					boolean inside;
					// Type 10 passes while entity attributes[4] stands inside region
					// attributes[5]; -1 never passes.
					if ( attributes[ 4 ] == -1 )
					{
						inside = false;
					}
					else
					{
						BattleUnit entity = GameCanvas.getEntity( attributes[ 4 ] );
						inside = isInRegion( attributes[ 5 ], entity.x, entity.y );
					}
					if ( !inside )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 13 ) && behaviorActive )
				{
					// Type 13 is a delay: it blocks while attributes[4] is positive, including the
					// tick it reaches 0, so it passes from the next tick.
					if ( attributes[ 4 ] > 0 )
					{
						attributes[ 4 ] = attributes[ 4 ] - GameCanvas.comboTimer >= 0 ? attributes[ 4 ] - GameCanvas.comboTimer : 0;
						behaviorActive = false;
					}
				}
				if ( ( type == 15 ) && behaviorActive )
				{
					// Type 15 shows sprite set 53 while waiting. It passes and hides the sprite
					// when entity attributes[4] is shown, or when key 5 is pressed in game state 0
					// with the player inside region attributes[6].
					spriteSet = 53;
					setSequence( attributes[ 5 ] );
					advanceFrame();
					if ( ( GameCanvas.getEntity( attributes[ 4 ] ).flags & 0x800000 ) == 0 )
					{
						spriteSet = -1;
					}
					else if ( GameCanvas.gameState == 0 && GameCanvas.isKeyDown( 5 ) && isInRegion( attributes[ 6 ], GameCanvas.player.x, GameCanvas.player.y ) )
					{
						spriteSet = -1;
					}
					else
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 21 ) && behaviorActive )
				{
					// Type 21 passes once active object attributes[4] has attributes[3] at or
					// below attributes[5].
					int objectIndex = GameCanvas.activeObjects[ attributes[ 4 ] ];
					if ( GameCanvas.objects[ objectIndex ].attributes[ 3 ] > attributes[ 5 ] )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 24 ) && behaviorActive )
				{
					// Type 24 passes while object attributes[4] in GameCanvas.enemies is in state
					// 5 or 6.
					if ( !GameCanvas.enemies[ attributes[ 4 ] ].isEngaged() )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 25 ) && behaviorActive )
				{
					// Type 25 passes when entity attributes[4] has flag bit attributes[5] set.
					if ( ( GameCanvas.getEntity( attributes[ 4 ] ).flags & 1 << attributes[ 5 ] ) == 0 )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 26 ) && behaviorActive )
				{
					// Type 26 passes once baseDamageTaken reaches getDamageLimit.
					if ( baseDamageTaken < getDamageLimit() )
					{
						behaviorActive = false;
					}
				}
				if ( ( type == 27 ) && behaviorActive )
				{
					// Type 27 passes when entity attributes[4] has attributes[1] equal to
					// attributes[5].
					if ( GameCanvas.getEntity( attributes[ 4 ] ).attributes[ 1 ] != attributes[ 5 ] )
					{
						behaviorActive = false;
					}
				}
				if ( behaviorActive )
				{
					fireTrigger();
				}
			}
			return;
		case 19: 
			// Flag 0x400000 halts the spawner and rewinds its groups and timer; command 50 sets it
			// and 49 clears it.
			if ( ( flags & 0x400000 ) != 0 )
			{
				resetGroupProgress();
				attributes[ 0 ] = 0;
				return;
			}
			// Runs only with a nonzero target node in attributes[5] and a wave row in
			// attributes[2].
			if ( ( attributes[ 5 ] != 0 ) && ( attributes[ 2 ] >= 0 ) )
			{
				int previous = attributes[ 0 ];
				attributes[ 0 ] += GameCanvas.comboTimer;
				int waveTime;
				// waveTime is ticks since the current wave's start delay ran out.
				if ( ( waveTime = attributes[ 0 ] - getWaveValue( 0 ) ) >= 0 )
				{
					// Crossing the delay starts a new wave: groups restart, the wave counter
					// rises, and a sound and history entry mark it.
					if ( previous < getWaveValue( 0 ) )
					{
						resetGroupProgress();
						attributes[ 1 ] += 1;
						GameCanvas.playSound( 0, -1, 2 );
						GameCanvas.pushHistory( 7, 147, x, y, -1 );
					}
					// One object is spawned each time waveTime crosses a multiple of 24. Example:
					// comboTimer 2 at waveTime 22 spans 22 to 24, so 22 / 24 and 24 / 24 differ
					// and one spawns.
					if ( waveTime / 24 != ( waveTime + GameCanvas.comboTimer ) / 24 )
					{
						// Empty groups are skipped; after three groups the wave is over.
						while ( attributes[ 3 ] < 3 && getGroupSize() == 0 )
						{
							attributes[ 3 ] += 1;
						}
						boolean waveOver;
						if ( attributes[ 3 ] >= 3 )
						{
							waveOver = true;
						}
						else
						{
							int waveType = GameCanvas.isHashBInvalid() ? 0 : getWaveValue( 1 + attributes[ 3 ] * 3 );
							BattleUnit spawnedUnit;
							if ( GameCanvas.isHashAInvalid() )
							{
								spawnedUnit = null;
							}
							else if ( isBuildingType( waveType ) )
							{
								// Building kinds do not take pool entries: the spawner shows the
								// entity whose id is in attributes[7], or spawns nothing when it
								// is 0 or less.
								BattleUnit existing = attributes[ 7 ] <= 0 ? null : GameCanvas.getEntity( attributes[ 7 ] );
								if ( existing != null )
								{
									existing.flags &= ~0x800000;
								}
								spawnedUnit = existing;
							}
							else
							{
								int poolIdx = -1;
								// When killCount is positive, enemies in state 6 that are not
								// buildings are reused first. Otherwise a free type 29 pool entry
								// is taken.
								if ( killCount > 0 )
								{
									for ( int e = 0; e < GameCanvas.enemyCount; e++ )
									{
										if ( GameCanvas.enemies[ e ].type == 20 && GameCanvas.enemies[ e ].attributes[ 0 ] == 6
												&& !isBuildingType( GameCanvas.enemies[ e ].attributes[ 35 ] ) )
										{
											poolIdx = e;
											break;
										}
									}
								}
								// With no reusable object, a free type 29 pool entry is taken;
								// none left ends the wave.
								if ( poolIdx == -1 && ( poolIdx = GameCanvas.findEntity( 29, 0 ) ) == -1 )
								{
									spawnedUnit = null;
								}
								else
								{
									// The reused object becomes type 20 of the group's kind with
									// stats reset; the 1 makes its defeat count in killCount.
									BattleUnit reuse = GameCanvas.enemies[ poolIdx ];
									reuse.attributes[ 35 ] = waveType;
									reuse.attributes[ 2 ] = 0;
									reuse.spriteSet = reuse.statValue( 0 );
									reuse.type = 20;
									reuse.resetCombatStats( 1, 0, -1 );
									spawnedUnit = reuse;
								}
							}
							if ( spawnedUnit == null )
							{
								waveOver = true;
							}
							else
							{
								// The spawned object routes from this spawner's node to
								// attributes[5], and attributes[42] remembers the spawner's node.
								spawnedUnit.attributes[ 5 ] = slot;
								spawnedUnit.attributes[ 6 ] = attributes[ 5 ];
								spawnedUnit.attributes[ 42 ] = slot;
								if ( isBuildingType( spawnedUnit.attributes[ 35 ] ) )
								{
									// For building kinds, command 50 sets flag 0x400000 on the
									// level object at the spawner's node.
									GameCanvas.levelObjects[ spawnedUnit.attributes[ 42 ] ].handleCommand( 50, -1, -1 );
								}
								// State 5 starts the route to the target.
								spawnedUnit.setState( 5 );
								// Counts spawns in the group; getGroupSize is base size plus
								// growth times waves. Example: base 2, growth 1, wave counter 3
								// gives 5.
								attributes[ 4 ] += 1;
								// Group size comes from getGroupSize. When it is reached, the next
								// group starts.
								if ( attributes[ 4 ] >= getGroupSize() )
								{
									attributes[ 4 ] = 0;
									attributes[ 3 ] += 1;
								}
								waveOver = false;
							}
						}
						if ( waveOver )
						{
							// Resetting the timer to 0 puts waveTime back to minus the start
							// delay, so the next wave begins that many ticks later.
							attributes[ 0 ] = 0;
						}
					}
					advanceFrame();
				}
			}
			return;
		case 20: 
			if ( attributes[ 0 ] != 0 )
			{
				// Heading to a target (state 5) whose level object is paused, the object turns
				// back along its route in state 8.
				if ( ( attributes[ 2 ] == 5 ) && ( ( GameCanvas.levelObjects[ attributes[ 5 ] ].flags & 0x80000 ) != 0 ) )
				{
					setState( 8 );
				}
				// advanceMove returns false once the object has stopped, so the state handling
				// below runs only while standing.
				if ( !advanceMove() )
				{
					if ( attributes[ 0 ] == 4 )
					{
						// State 4 waits: 16 ticks by default, none for gate kinds. Tower kinds
						// wait until the target node's attributes[3] reaches 3, since the timer is
						// forced to 80 or 0 each tick.
						attributes[ 41 ] += GameCanvas.comboTimer;
						int delay = 16;
						if ( isTowerType( attributes[ 35 ] ) )
						{
							delay = 80;
							if ( GameCanvas.levelObjects[ attributes[ 6 ] ].attributes[ 3 ] >= 3 )
							{
								attributes[ 41 ] = 80;
							}
							else
							{
								attributes[ 41 ] = 0;
							}
						}
						else if ( isGateType( attributes[ 35 ] ) )
						{
							delay = 0;
						}
						if ( attributes[ 41 ] >= delay )
						{
							// With a nonzero owner, towers and gates go to state 11 and head back;
							// other kinds leave and, for buildings, send command 49 to clear the
							// spawner's halt.
							int owner = getTargetOwner();
							int state = 1;
							if ( owner != 0 )
							{
								if ( !isTowerType( attributes[ 35 ] ) && !isGateType( attributes[ 35 ] ) )
								{
									if ( isBuildingType( attributes[ 35 ] ) )
									{
										GameCanvas.levelObjects[ attributes[ 42 ] ].handleCommand( 49, -1, -1 );
									}
								}
								else
								{
									state = 11;
								}
							}
							else if ( isBuildingType( attributes[ 35 ] ) )
							{
								GameCanvas.levelObjects[ attributes[ 42 ] ].handleCommand( 49, -1, -1 );
							}
							setState( state );
						}
					}
					else if ( attributes[ 0 ] == 5 )
					{
						// State 5 plays its animation to the end, then switches to state 6 with a
						// new sequence.
						attributes[ 41 ] += GameCanvas.comboTimer;
						if ( isAnimationDone() )
						{
							attributes[ 41 ] = 0;
							attributes[ 0 ] = 6;
							setSequence( pickSequence() );
						}
					}
					else if ( attributes[ 0 ] == 6 )
					{
						attributes[ 41 ] += GameCanvas.comboTimer;
						// Non-building objects in state 6 rejoin the pool after 80 ticks through
						// setState(1); buildings stay.
						if ( !isBuildingType( attributes[ 35 ] ) && attributes[ 41 ] >= 80 )
						{
							setState( 1 );
						}
					}
				}
				advanceFrame();
			}
			return;
		case 23: 
			// State 1 waits for key 5 with the player inside region attributes[1] and a free tile
			// under this object, then runs action attributes[2] once and moves to state 2.
			if ( attributes[ 0 ] == 1 )
			{
				if ( GameCanvas.isKeyDown( 5 ) && isInRegion( attributes[ 1 ], GameCanvas.player.x, GameCanvas.player.y ) )
				{
					if ( GameCanvas.isFree( x / 32 >> 8, y / 16 >> 8 ) )
					{
						// The action runs with GameCanvas.actionPending set and nodeY[5] raised;
						// buildRequested is cleared after it.
						GameCanvas.actionPending = true;
						GameCanvas.nodeY[ 5 ] += 1;
						runAction( findEntry( attributes[ 2 ] ) );
						attributes[ 0 ] = 2;
						GameCanvas.buildRequested = false;
						setSequence( 1 );
					}
				}
				else
				{
					setSequence( 1 );
				}
			}
			else if ( attributes[ 0 ] == 2 )
			{
				setSequence( 2 );
			}
			advanceFrame();
			break;
		case 29: 
			// Type 29 pool entries: attributes[1] is the role (0 free, 1 worker, 2 carrier) and
			// attributes[0] the state.
			if ( !GameCanvas.isHashAInvalid() )
			{
				if ( ( attributes[ 1 ] == 0 ) || ( attributes[ 0 ] == 0 ) )
				{
					return;
				}
				// While moving, workers animate and tick their pointer blink and nothing else
				// runs.
				if ( advanceMove() )
				{
					advanceFrame();
					tickCooldown();
					return;
				}
				if ( attributes[ 0 ] == 4 )
				{
					// A carrier at a site plays a working sequence chosen by cargo: 18 for 0, 20
					// for 2, else 8, plus 1 when the site's attributes[2] is below 2 or 6 and
					// above.
					if ( attributes[ 45 ] == 1 )
					{
						int cargo = attributes[ 42 ];
						int sequenceId;
						if ( cargo == 0 )
						{
							sequenceId = 18;
						}
						else if ( cargo == 2 )
						{
							sequenceId = 20;
						}
						else
						{
							sequenceId = 8;
						}
						int siteIndex = GameCanvas.levelObjects[ attributes[ 43 ] ].attributes[ 27 ];
						int workerSlot;
						if ( ( workerSlot = GameCanvas.objects[ GameCanvas.activeObjects[ siteIndex ] ].attributes[ 2 ] ) < 2 || workerSlot >= 6 )
						{
							sequenceId++;
						}
						setSequence( sequenceId );
						advanceFrame();
						tickCooldown();
					}
					// Production time from the dispatch counts down before any cargo moves.
					if ( attributes[ 41 ] > 0 )
					{
						attributes[ 41 ] = attributes[ 41 ] - GameCanvas.comboTimer >= 0 ? attributes[ 41 ] - GameCanvas.comboTimer : 0;
						return;
					}
					// Cargo 100 means nothing to deliver.
					if ( attributes[ 42 ] != 100 )
					{
						attributes[ 41 ] = 0;
						BattleUnit owner = GameCanvas.levelObjects[ attributes[ 43 ] ];
						// The amount comes from the owner's carry load, capped below by what the
						// site holds.
						int cost = getCarryLoad( owner.attributes[ 1 ] );
						if ( attributes[ 45 ] == 1 )
						{
							GameCanvas.setActive( owner.attributes[ 27 ] );
							int activeSlot = GameCanvas.activeObjects[ owner.attributes[ 27 ] ];
							BattleUnit supplySite = GameCanvas.objects[ activeSlot ];
							int takenAmount = cost;
							// A site with attributes[3] of -1 is never drained. Otherwise the take
							// is capped at what is left, and a site reaching 0 is hidden, set to
							// state 3, removed from the piece flags and the battle counters.
							if ( supplySite.attributes[ 3 ] != -1 )
							{
								if ( supplySite.attributes[ 3 ] - takenAmount <= 0 )
								{
									takenAmount = supplySite.attributes[ 3 ];
								}
								supplySite.attributes[ 3 ] -= takenAmount;
								if ( supplySite.attributes[ 3 ] == 0 )
								{
									GameCanvas.pushHistory( 6, 143, supplySite.x, supplySite.y, -1 );
									supplySite.attributes[ 0 ] = 3;
									GameCanvas.sendObjectEvent( GameCanvas.pieceRecordIds[ supplySite.attributes[ 4 ] ], 14, -1, -1 );
									supplySite.handleCommand( 14, -1, -1 );
									GameCanvas.pieceFlags[ supplySite.attributes[ 4 ] ] &= 0xFE;
									GameCanvas.battleRound -= 1;
									GameCanvas.dirtyFlags |= 128;
									GameCanvas.battleTurn -= 1;
									dirty = true;
								}
							}
							cost = takenAmount;
							// Task 8 carries the load to the route node between the owner and
							// base; onArrive then refunds it to the owner.
							attributes[ 2 ] = 8;
							attributes[ 36 ] = attributes[ 42 ];
							attributes[ 37 ] = cost;
							BattleUnit basePos = GameCanvas.levelObjects[ GameCanvas.getSectorFlag( owner.slot, base.slot ) ];
							moveToPoint( basePos.x, basePos.y, true );
							return;
						}
						// Without a site the cargo is credited to the owner at once.
						refund( attributes[ 43 ], attributes[ 42 ], cost, false );
					}
				}
			}
			return;
		case 30: 
			if ( attributes[ 0 ] != 0 )
			{
				// Type 30 acts only after stopping in state 4; attributes[38] is a wait before it
				// scans again.
				if ( !advanceMove() && attributes[ 0 ] == 4 )
				{
					boolean trigger;
					if ( attributes[ 38 ] <= 0 )
					{
						trigger = true;
						// Reach is a box scaled by GameCanvas.scaledValue: 96 by 64 px before
						// scaling.
						int reachX = GameCanvas.scaledValue( 2, 24576, 1 );
						int reachY = GameCanvas.scaledValue( 2, 16384, 1 );
						boolean capturedOne = false;
						int capturedIndex = -1;
						for ( int i = 0; i < GameCanvas.routeNodeCount; i++ )
						{
							BattleUnit e;
							// Captures one site in reach that is in state 0 and not 1. A second
							// match undoes nothing but sets a 32-tick wait and skips leaving this
							// tick, so sites are captured one per scan.
							if ( ( ( e = GameCanvas.levelObjects[ i ] ).type == 2 ) && ( e.isIdle() ) && ( !e.isSearching() )
									&& ( GameCanvas.withinRange( x, y, e.x, e.y, reachX, reachY ) ) )
							{
								if ( capturedOne )
								{
									attributes[ 38 ] = 32;
									trigger = false;
									break;
								}
								// Command 43 moves the site to state 2, shows it and counts it
								// pending.
								e.handleCommand( 43, -1, -1 );
								attributes[ 39 ] += 1;
								capturedIndex = i;
								capturedOne = true;
								GameCanvas.handleTap( e.x >> 8, e.y >> 8, 160, 80 );
							}
						}
						// The history entry reports the total captured, shown at the last captured
						// site.
						if ( ( trigger ) && ( attributes[ 39 ] > 0 ) && ( capturedIndex >= 0 ) )
						{
							GameCanvas.pushHistory( 3, 146, GameCanvas.levelObjects[ capturedIndex ].x, GameCanvas.levelObjects[ capturedIndex ].y, attributes[ 39 ] );
						}
						if ( trigger )
						{
							// When leaving, hidden animSet entries carrying 0x40000 within reach
							// are shown; type 23 ones become ready in state 1.
							for ( int i = 0; i < GameCanvas.effectCount; i++ )
							{
								BattleUnit fx;
								if ( ( fx = GameCanvas.animSet[ i ] ) != null && ( fx.flags & 0x40000 ) != 0
										&& ( fx.flags & 0x800000 ) != 0
										&& GameCanvas.withinRange( x, y, fx.x, fx.y, reachX, reachY ) )
								{
									fx.flags &= ~0x840000;
									if ( fx.type == 23 )
									{
										fx.attributes[ 0 ] = 1;
										fx.setSequence( 1 );
									}
								}
							}
						}
					}
					else
					{
						attributes[ 38 ] = attributes[ 38 ] - GameCanvas.comboTimer >= 0 ? attributes[ 38 ] - GameCanvas.comboTimer : 0;
						trigger = false;
					}
					if ( trigger )
					{
						// changeState(2) sends the object back to its home node.
						changeState( 2 );
					}
				}
				advanceFrame();
			}
			return;
		default: 
			break;
		}
	}
	public static void runAction( int idx )
	{
		// A negative index means no entry and runs nothing.
		if ( idx < 0 )
		{
			return;
		}
		// actionTable rows hold 6 shorts. Column 0 is the key matched by findEntry, and columns 1-4
		// go to runCommand.
		int base = idx * 6;
		GameCanvas.runCommand( actionTable[ base + 1 ], actionTable[ base + 2 ], actionTable[ base + 3 ], actionTable[ base + 4 ] );
	}
	/**
	 * Returns the row number, not the array offset, of the first row whose column 0 equals
	 * actionId, or -1.
	 */
	public static final int findEntry( int actionId )
	{
		return indexOf( actionTable, actionCount, 6, 0, actionId );
	}
	/**
	 * Linear search through count rows of step values starting at offset; returns the row number.
	 * Example: step 6, offset 0, match at array index 12 returns 2.
	 */
	private static int indexOf( short[] arr, int count, int step, int offset, int match )
	{
		int idx = offset;
		for ( int i = 0; i < count; i++ )
		{
			if ( arr[ idx ] == match )
			{
				return i;
			}
			idx += step;
		}
		return -1;
	}
	/**
	 * Nothing is drawn with spriteSet -1.
	 */
	final void draw()
	{
		if ( spriteSet == -1 )
		{
			return;
		}
		// Screen position is world position minus frame offset plus camera, shifted out of fixed
		// point, then moved down 20 px.
		int cx = x - offsetX + camera.x >> 8;
		int cy = y - offsetY + camera.y >> 8;
		cy += 20;
		int sx = cx;
		int sy = cy;
		// Three modes: animated while frameTimer is 0 or more, otherwise a static frame numbered
		// by sequence, or by frame when sequence is negative.
		if ( frameTimer >= 0 )
		{
			spriteSheets[ spriteSet ].drawAnimFrame( sequence, frame, sx, sy, flags & 0xFFFEFFFF );
		}
		else
		{
			if ( sequence >= 0 )
			{
				spriteSheets[ spriteSet ].drawFrame( sequence, sx, sy, flags & 0xFFFEFFFF );
			}
			else
			{
				if ( frame >= 0 )
				{
					spriteSheets[ spriteSet ].drawFrame( frame, sx, sy, flags & 0xFFFEFFFF );
				}
			}
		}
	}
	/**
	 * Calling with the current sequence keeps frame and timer, so callers may call it every tick
	 * without restarting the animation.
	 */
	public final void setSequence( int newSequence )
	{
		if ( newSequence == sequence )
		{
			return;
		}
		// Stored offsets drop to 0 here, so the new offset from updateOffsets is added on top of
		// the position as it stands.
		sequence = ( ( short ) newSequence );
		frame = 0;
		frameTimer = 0;
		offsetX = 0;
		offsetY = 0;
		// Bounds have to be measured again for the new frame.
		flags |= 0x200000;
		if ( ( flags & 0x20000 ) != 0 )
		{
			updateOffsets();
		}
	}
	/**
	 * Restarts the running sequence at the given frame.
	 */
	public final void setFrame( int value )
	{
		frame = value;
		frameTimer = 0;
	}
	/**
	 * Removes the previous frame offset from the position, reads the new frame's offset from the
	 * sheet, mirrors it for flags 0x1 and 0x2, and adds it back. Example: an offset of 3 px adds
	 * 768.
	 */
	private void updateOffsets()
	{
		x -= offsetX;
		y -= offsetY;
		int frameIndex = spriteSheets[ spriteSet ].sequenceStart[ sequence ] + frame;
		offsetX = ( spriteSheets[ spriteSet ].offsetsX[ frameIndex ] << 8 );
		if ( ( flags & 0x1 ) != 0 )
		{
			offsetX = -offsetX;
		}
		offsetY = ( spriteSheets[ spriteSet ].offsetsY[ frameIndex ] << 8 );
		if ( ( flags & 0x2 ) != 0 )
		{
			offsetY = -offsetY;
		}
		x += offsetX;
		y += offsetY;
	}
	final boolean isAnimationDone()
	{
		if ( GameCanvas.isHashBInvalid() )
		{
			return false;
		}
		// Done only on the last frame, and, when that frame has a delay, on its final tick. A
		// zero-delay last frame counts as done on arrival.
		if ( frame != spriteSheets[ spriteSet ].getFrameCount( sequence ) - 1 )
		{
			return false;
		}
		int frameDelay;
		if ( ( frameDelay = spriteSheets[ spriteSet ].getFrameDelay( sequence, frame ) ) != 0 )
		{
			if ( frameTimer != frameDelay - 1 )
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Steps the animation one tick.
	 */
	public final void advanceFrame()
	{
		if ( GameCanvas.isHashAInvalid() )
		{
			return;
		}
		if ( spriteSet == -1 )
		{
			return;
		}
		if ( frameTimer < 0 )
		{
			return;
		}
		int frameDelay;
		// A frame delay of 0 holds the current frame forever.
		if ( ( frameDelay = spriteSheets[ spriteSet ].getFrameDelay( sequence, frame ) ) == 0 )
		{
			return;
		}
		// With delay 3 the timer goes 1, 2 and then 3 moves to the next frame with the timer back
		// at 0.
		frameTimer += 1;
		if ( frameDelay > frameTimer )
		{
			return;
		}
		frameTimer = 0;
		frame += 1;
		flags |= 0x200000;
		// Wrapping to frame 0 also zeroes the stored offsets.
		if ( frame >= spriteSheets[ spriteSet ].getFrameCount( sequence ) )
		{
			frame = 0;
			offsetX = 0;
			offsetY = 0;
		}
		if ( ( flags & 0x20000 ) != 0 )
		{
			updateOffsets();
		}
	}
	/**
	 * Keeps the frame in proportion num / den of the sequence. Ascending advances at most one
	 * frame per call while behind; otherwise the frame is set directly.
	 */
	private void setProgress( int num, int den, boolean ascending )
	{
		if ( spriteSet == -1 )
		{
			return;
		}
		int total = spriteSheets[ spriteSet ].getFrameCount( sequence );
		if ( ascending )
		{
			// Example: 5 frames, num 30, den 100: it advances while frame * 100 < 4 * 30, so it
			// stops at frame 2.
			if ( frame * den < ( total - 1 ) * num )
			{
				advanceFrame();
			}
		}
		else
		{
			// Example: 8 frames, num 40, den 80 gives frame 4.
			frame = ( total * num / den );
			flags |= 0x200000;
		}
	}
	/**
	 * hostile in attributes[36] makes defeats count in killCount and shows the health bar;
	 * friendly goes to attributes[37]. Hit points (39), flash (40), the attributes[38] counter and
	 * speed (4) restart from stats 3, 6 and 5.
	 */
	public final void resetCombatStats( int hostile, int friendly, int state )
	{
		attributes[ 36 ] = hostile;
		attributes[ 37 ] = friendly;
		attributes[ 39 ] = statValue( 3 );
		attributes[ 40 ] = 0;
		attributes[ 38 ] = statValue( 6 );
		attributes[ 4 ] = statValue( 5 );
		if ( state != -1 )
		{
			setState( state );
		}
	}
	/**
	 * Arrival action for a type 20 object by state. With doCommit false it only reports whether
	 * the state has an arrival action.
	 */
	private boolean handleStance( boolean doCommit )
	{
		if ( attributes[ 2 ] == 5 )
		{
			if ( doCommit )
			{
				// Tower kinds release the target node with command 49 and set its state to 0.
				if ( isTowerType( attributes[ 35 ] ) )
				{
					BattleUnit destination;
					( destination = GameCanvas.levelObjects[ attributes[ 6 ] ] ).handleCommand( 49, -1, -1 );
					destination.attributes[ 0 ] = 0;
				}
				else if ( attributes[ 35 ] == 10 )
				{
					// Kind 10 sends command 19, which dismantles a type 5 target, and command 51
					// for an effect.
					BattleUnit destination;
					( destination = GameCanvas.levelObjects[ attributes[ 6 ] ] ).handleCommand( 19, -1, -1 );
					destination.handleCommand( 51, 0, 0 );
				}
				else if ( isGateType( attributes[ 35 ] ) )
				{
					// Gate kinds reset their own stats at the target.
					attributes[ 39 ] = statValue( 3 );
					attributes[ 40 ] = 0;
					attributes[ 38 ] = statValue( 6 );
					attributes[ 4 ] = statValue( 5 );
				}
				else
				{
					// Other kinds add stat 8 to baseDamageTaken.
					baseDamageTaken += statValue( 8 );
				}
				// Every kind then lies in state 6.
				setState( 6 );
			}
			return true;
		}
		else if ( attributes[ 2 ] == 11 )
		{
			// State 11 arrives back at its owner and clears the spawner's halt.
			if ( doCommit )
			{
				GameCanvas.levelObjects[ attributes[ 42 ] ].handleCommand( 49, -1, -1 );
				setState( 1 );
			}
			return true;
		}
		else if ( attributes[ 2 ] == 8 )
		{
			if ( doCommit )
			{
				setState( 1 );
			}
			return true;
		}
		else if ( attributes[ 2 ] == 4 )
		{
			// State 4 is a runner from tryRecruit: base gains one resource 10, the keep one stock,
			// and any other destination one crew in slot 0 with its in-transit count lowered to
			// match.
			if ( doCommit )
			{
				BattleUnit destination;
				if ( ( destination = GameCanvas.levelObjects[ attributes[ 6 ] ] ) == base )
				{
					GameCanvas.resourceAmounts[ 10 ] += 1;
				}
				else if ( destination == keepUnit )
				{
					destination.adjustStock( 1 );
				}
				else
				{
					destination.adjustSlot( 0, 1 );
					destination.attributes[ 12 ] -= 1;
				}
				setState( 1 );
			}
			return true;
		}
		return false;
	}
	/**
	 * Sets the state field and its side effects, resets the shared timer attributes[41], and
	 * returns false for states without a case; the new value is stored even then.
	 */
	private boolean setState( int newState )
	{
		int prevState = attributes[ 2 ];
		attributes[ 2 ] = newState;
		attributes[ 41 ] = 0;
		switch ( newState )
		{
		case 0: 
			// State 0 sets attributes[0] 7 and picks a sequence.
			attributes[ 0 ] = 7;
			setSequence( pickSequence() );
			break;
		case 1: 
			// State 1 retires the object: building kinds are hidden; others become a free type 29
			// pool entry with the default sprite.
			spriteSet = statValue( 0 );
			setSequence( pickSequence() );
			if ( isBuildingType( attributes[ 35 ] ) )
			{
				flags |= 0x800000;
				break;
			}
			type = 29;
			attributes[ 0 ] = 0;
			attributes[ 1 ] = 0;
			attributes[ 35 ] = 0;
			attributes[ 4 ] = 512;
			spriteSet = spriteIndex[ 0 ];
			setSequence( 0 );
			break;
		// State 2 starts the defeat animation. Coming from state 10 it stays in 10, without a
		// sound and without counting a kill.
		case 2: 
			attributes[ 0 ] = 5;
			attributes[ 39 ] = 0;
			setSequence( pickSequence() );
			if ( prevState == 10 )
			{
				attributes[ 2 ] = 10;
				break;
			}
			if ( attributes[ 36 ] == 1 )
			{
				// resetCombatStats's first argument decides whether this defeat counts towards
				// killCount.
				killCount += 1;
			}
			GameCanvas.playSound( 0, -1, 3 );
			break;
		// State 3 heals to full by passing minus the maximum to takeDamage.
		case 3: 
			takeDamage( -statValue( 3 ), this );
			attributes[ 40 ] = 0;
			attributes[ 0 ] = 7;
			setSequence( pickSequence() );
			break;
		// State 4 commits the arrival action immediately.
		case 4: 
			handleStance( true );
			break;
		case 5: 
			// State 5 routes from attributes[5] to attributes[6].
			startRoute( attributes[ 5 ], attributes[ 6 ], false );
			break;
		// State 6 sets attributes[0] to 4 and picks a sequence.
		case 6: 
			attributes[ 0 ] = 4;
			setSequence( pickSequence() );
			break;
		case 8: 
			attributes[ 0 ] = 1;
			// State 8 turns around, from the target back to the origin, starting at the node index
			// GameCanvas.findFlagIndex gives for the current leg.
			followRoute( attributes[ 6 ], attributes[ 5 ], GameCanvas.findFlagIndex( attributes[ 6 ], attributes[ 5 ], attributes[ 9 ] ), false );
			break;
		// State 10 sets attributes[0] to 7 like state 0.
		case 10: 
			attributes[ 0 ] = 7;
			setSequence( pickSequence() );
			break;
		case 11: 
			int owner = getTargetOwner();
			// State 11 halts the target node and routes back to its owner at full speed.
			GameCanvas.levelObjects[ attributes[ 6 ] ].handleCommand( 50, -1, -1 );
			attributes[ 4 ] = statValue( 5 );
			startRoute( attributes[ 6 ], owner, false );
			break;
		default: 
			return false;
		}
		return true;
	}
	/**
	 * Positive amounts are damage and negative amounts heal.
	 */
	private void takeDamage( int amount, BattleUnit source )
	{
		// States 5 and 6 ignore damage. Healing (negative amount) always applies.
		if ( ( amount >= 0 ) && ( isEngaged() ) )
		{
			return;
		}
		int change = amount;
		if ( amount >= 0 )
		{
			// Each point of stat 4 cuts damage by 5 %. Example: 20 with stat 2 gives 18.
			change = amount * ( 100 - statValue( 4 ) * 5 ) / 100;
			// While the attributes[38] counter is positive, damage is divided by 8 and the counter
			// drops by 4 when the attacker's getLevelValue(7) is nonzero, else by 1. Example: 18
			// becomes 2.
			if ( attributes[ 38 ] > 0 )
			{
				change >>= 3;
				if ( source.getLevelValue( 7 ) != 0 )
				{
					attributes[ 38 ] -= 4;
				}
				else
				{
					attributes[ 38 ] -= 1;
				}
				// When the counter runs out, speed becomes twice the current maximum and both
				// velocity parts double.
				if ( attributes[ 38 ] <= 0 )
				{
					setSequence( pickSequence() );
					attributes[ 38 ] = 0;
					attributes[ 4 ] = ( getMaxSpeed() << 1 );
					attributes[ 26 ] <<= 1;
					attributes[ 27 ] <<= 1;
				}
			}
			// Damage never exceeds the hit points left.
			if ( change > attributes[ 39 ] )
			{
				change = attributes[ 39 ];
			}
		}
		else
		{
			// Healing never exceeds the hit points missing. Example: max 30, current 25, heal 10
			// gives 5.
			int missing = statValue( 3 ) - attributes[ 39 ];
			if ( -change > missing )
			{
				change = -missing;
			}
		}
		attributes[ 39 ] -= change;
		// attributes[40] makes the health bar flash for the next ticks.
		attributes[ 40 ] = 6;
		// Zero hit points starts the defeat in state 2.
		if ( attributes[ 39 ] <= 0 )
		{
			setState( 2 );
		}
	}
	/**
	 * States 5 and 6 count as engaged; these objects cannot be hit and stop other attackers'
	 * damage.
	 */
	private boolean isEngaged()
	{
		if ( ( attributes[ 0 ] == 5 ) || ( attributes[ 0 ] == 6 ) )
		{
			return true;
		}
		return false;
	}
	private int statValue( int slot )
	{
		int value = getStat( attributes[ 35 ], slot );
		// Speed (stat 5) is halved while the attributes[38] counter is positive.
		if ( ( slot == 5 ) && ( attributes[ 38 ] > 0 ) )
		{
			value >>= 1;
		}
		return value;
	}
	public static int getStat( int kind, int index )
	{
		if ( ( ( index == 0 ) || ( index == 1 ) || ( index == 2 ) ) && ( ( !isTowerType( kind ) ) && ( !isGateType( kind ) ) ) )
		{
			// Stats 0-2 of non-tower, non-gate levels share row 3 (27 = 3 * 9). Every other stat
			// comes from the kind's own row of 9.
			return stats[ 27 + index ];
		}
		// Otherwise the kind's own row of nine.
		return stats[ kind * 9 + index ];
	}
	/**
	 * Kinds 7, 8 (tower), 11 (gate) and 12 count as buildings.
	 */
	public static final boolean isBuildingType( int kind )
	{
		boolean matches = kind == 7;
		if ( matches )
		{
			return true;
		}
		matches = isTowerType( kind );
		if ( matches )
		{
			return true;
		}
		matches = isGateType( kind );
		if ( matches )
		{
			return true;
		}
		if ( kind == 12 )
		{
			return true;
		}
		return false;
	}
	private static boolean isTowerType( int kind )
	{
		if ( kind == 8 )
		{
			return true;
		}
		return false;
	}
	private static boolean isGateType( int kind )
	{
		if ( kind == 11 )
		{
			return true;
		}
		return false;
	}
	/**
	 * Stat 7 is a bitmask of attacker tiers that may hit this object. The object also has to be in
	 * state 5, or in state 10 with hit points left.
	 */
	private boolean canBeTargetedBy( BattleUnit attackerUnit )
	{
		if ( ( statValue( 7 ) & 1 << unitTypes[ attackerUnit.attributes[ 1 ] ][ 22 ] ) == 0 )
		{
			return false;
		}
		if ( ( attributes[ 2 ] != 5 ) && ( ( attributes[ 2 ] != 10 ) || ( attributes[ 39 ] <= 0 ) ) )
		{
			return false;
		}
		return true;
	}
	private int pickSequence()
	{
		int offset;
		// Tower and gate kinds use only the facing.
		if ( ( isTowerType( attributes[ 35 ] ) ) || ( isGateType( attributes[ 35 ] ) ) )
		{
			offset = 0;
			return getFacingSequence( offset + statValue( 2 ), attributes[ 3 ] );
		}
		offset = 0;
		// Others add 4 while the attributes[38] counter is positive, 8 in attributes[0] state 5
		// and 12 in state 6, on top of stat 2, then the facing. Example: stat 2 of 20, state 5,
		// facing 7 gives 29.
		if ( attributes[ 38 ] > 0 )
		{
			offset = 4;
		}
		if ( attributes[ 0 ] == 5 )
		{
			offset = 8;
		}
		else if ( attributes[ 0 ] == 6 )
		{
			offset = 12;
		}
		return getFacingSequence( offset + statValue( 2 ), attributes[ 3 ] );
	}
	/**
	 * Column 8 names the parent type; 100 means none.
	 */
	public static final boolean hasParentType( int unitType )
	{
		if ( unitTypes[ unitType ][ 8 ] != 100 )
		{
			return true;
		}
		return false;
	}
	
	
	private static int costFor( int res )
	{
		// Resources 10 and up move one at a time; others are capped per trip by the scaled
		// costTable value.
		if ( res >= 10 )
		{
			return 1;
		}
		int cost = costTable[ res ][ 0 ];
		return GameCanvas.scaledValue( 9, cost, 1 );
	}
	/**
	 * Base speed from column 18, scaled for types 8, 2, 4, 5, 10 and 0 with different scale ids.
	 */
	static int computeSpeed( int unitType )
	{
		int baseSpeed = unitTypes[ unitType ][ 18 ];
		if ( unitType == 8 )
		{
			return GameCanvas.scaledValue( 7, baseSpeed, -1 );
		}
		if ( ( unitType == 2 ) || ( unitType == 4 ) || ( unitType == 5 ) || ( unitType == 10 ) )
		{
			return GameCanvas.scaledValue( 6, baseSpeed, -1 );
		}
		if ( unitType == 0 )
		{
			return GameCanvas.scaledValue( 3, baseSpeed, -1 );
		}
		return baseSpeed;
	}
	/**
	 * Carry load from column 16, scaled for type 7.
	 */
	public static final int getCarryLoad( int unitType )
	{
		int load = unitTypes[ unitType ][ 16 ];
		if ( unitType == 7 )
		{
			return GameCanvas.scaledValue( 5, load, 1 );
		}
		return load;
	}
	/**
	 * Columns 3 and 4 hold the amounts of the two build resources; the scale depends on whether
	 * the type has a parent and can move.
	 */
	public static final int getBuildAmount( int unitType, int idx )
	{
		int amount = unitTypes[ unitType ][ 3 + idx ];
		if ( hasParentType( unitType ) && canMoveType( unitType, false ) )
		{
			return GameCanvas.scaledValue( 11, amount, -1 );
		}
		return GameCanvas.scaledValue( 4, amount, -1 );
	}
	/**
	 * Columns 1 and 2 hold the two build resources.
	 */
	public static final int getBuildResource( int unitType, int idx )
	{
		return unitTypes[ unitType ][ 1 + idx ];
	}
	/**
	 * Follows parents up the chain until it meets ancestorType or reaches a type with parent 100.
	 */
	public static boolean derivesFrom( int ancestorType, int unitType )
	{
		if ( unitType == ancestorType )
		{
			return true;
		}
		int parent = unitTypes[ unitType ][ 8 ];
		if ( parent == 100 )
		{
			return false;
		}
		return derivesFrom( ancestorType, parent );
	}
	/**
	 * Counts ancestors: a type whose parent is a root returns 1, a root returns 0.
	 */
	public static int getDepth( int unitType )
	{
		int chain = 0;
		int current = unitTypes[ unitType ][ 8 ];
		while ( current != 100 )
		{
			current = unitTypes[ current ][ 8 ];
			chain++;
		}
		return chain;
	}
	/**
	 * A type with requirements is locked while the level number (levelIndex + 1) is below column
	 * 7; types without requirements are never locked.
	 */
	public static boolean isLevelLocked( int unitType )
	{
		short[] typeStats = unitTypes[ unitType ];
		boolean hasRequirements = false;
		for ( int i = 0; i < 2; i++ )
		{
			if ( typeStats[ 5 + i ] != 100 )
			{
				hasRequirements = true;
				break;
			}
		}
		if ( !hasRequirements )
		{
			return false;
		}
		int reqLevel = unitTypes[ unitType ][ 7 ];
		if ( GameCanvas.levelIndex + 1 < reqLevel )
		{
			return true;
		}
		return false;
	}
	/**
	 * True when every required type in columns 5 and 6 other than 100 has a live count.
	 */
	public static boolean requirementsBuilt( int unitType )
	{
		short[] reqs = unitTypes[ unitType ];
		for ( int i = 0; i < 2; i++ )
		{
			if ( reqs[ ( 5 + i ) ] == 100 )
			{
				continue;
			}
			if ( liveCount[ reqs[ ( 5 + i ) ] ] == 0 )
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Names each missing required type, with its own missing requirements first, each on a new
	 * line from textTable rows starting at 84.
	 */
	public static void listMissingRequirements( int unitType )
	{
		if ( requirementsBuilt( unitType ) )
		{
			return;
		}
		short[] reqs = unitTypes[ unitType ];
		for ( int i = 0; i < 2; i++ )
		{
			short requiredType = reqs[ ( 5 + i ) ];
			if ( ( requiredType != 100 ) && ( liveCount[ requiredType ] == 0 ) && ( alreadyListed[ requiredType ] == 0 ) )
			{
				// Missing dependencies are listed deepest first. alreadyListed stops a type from
				// being listed twice.
				listMissingRequirements( requiredType );
				GameCanvas.appendChar( '\n' );
				GameCanvas.appendBytes( GameCanvas.textTable[ 84 + requiredType ] );
				alreadyListed[ requiredType ] = 1;
			}
		}
	}
	/**
	 * A unit type may be built here only if it uses the same site kind as this object and its bit
	 * in attributes[16] is clear. For a type 5 object the site kind is that of its current unit
	 * type.
	 */
	public final boolean isEnabled( int unitType )
	{
		int siteKind = type == 2 ? attributes[ 1 ] : unitTypes[ attributes[ 1 ] ][ 9 ];
		if ( siteKind != unitTypes[ unitType ][ 9 ] )
		{
			return false;
		}
		if ( ( attributes[ 16 ] & 1 << unitType ) != 0 )
		{
			return false;
		}
		return true;
	}
	/**
	 * Finishes construction: sets the working sequence, registers the keep, places crew for
	 * objects that move, selects state 4 or 5, adds a history entry and raises liveCount.
	 */
	public final void activate( boolean silent )
	{
		short[] typeStats = unitTypes[ attributes[ 1 ] ];
		boolean isMobile = canMoveType( attributes[ 1 ], true );
		short outputResource = unitTypes[ attributes[ 1 ] ][ 15 ];
		// Marks the output resource for GameCanvas to refresh.
		if ( outputResource != 100 )
		{
			GameCanvas.resourceDirty[ outputResource ] = 1;
		}
		int offset;
		offset = canMoveType( attributes[ 1 ], false ) ? 0 : attributes[ 17 ];
		setSequence( typeStats[ 19 ] + offset );
		if ( attributes[ 1 ] == 14 )
		{
			keepUnit = this;
		}
		// silent skips crew placement.
		if ( ( isMobile ) && ( !silent ) )
		{
			placeUnit();
			GameCanvas.dirtyFlags |= 512;
		}
		// Objects that neither produce nor move wait in state 5; all others work in state 4.
		if ( ( typeStats[ 15 ] == 100 ) && ( !isMobile ) )
		{
			attributes[ 0 ] = 5;
		}
		else
		{
			attributes[ 0 ] = 4;
		}
		GameCanvas.pushHistory( 2, 84 + attributes[ 1 ], x, y, -1 );
		liveCount[ attributes[ 1 ] ] += 1;
		// Unlocks are rechecked because liveCount changed.
		GameCanvas.checkUnlocks();
		
		dirty = true;
	}
	/**
	 * Sends the first free worker on a trip and returns whether one was free.
	 */
	private boolean sendWorker( int from, int to, int resource, int amount, int returnResource, int returnAmount, int task )
	{
		int count = unitTypes[ attributes[ 1 ] ][ 17 ];
		for ( int i = 0; i < count; i++ )
		{
			if ( attributes[ 19 + i ] == -1 )
			{
				continue;
			}
			BattleUnit worker = GameCanvas.enemies[ attributes[ 19 + i ] ];
			if ( worker.attributes[ 0 ] != 0 )
			{
				continue;
			}
			worker.startTransfer( from, to, resource, amount, returnResource, returnAmount, task );
			return true;
		}
		return false;
	}
	/**
	 * Sends a worker from base with input for one slot. Only objects that do not move, of type 5,
	 * in state 4 take part.
	 */
	private void orderInputs( BattleUnit me )
	{
		if ( canMoveType( attributes[ 1 ], false ) )
		{
			return;
		}
		if ( type != 5 )
		{
			return;
		}
		if ( attributes[ 0 ] != 4 )
		{
			return;
		}
		// Without a worker given, this runs at most every 24 ticks; a worker given by onArrive
		// skips the wait.
		if ( ( attributes[ 11 ] > 0 ) && ( me == null ) )
		{
			attributes[ 11 ] = attributes[ 11 ] - GameCanvas.comboTimer >= 0 ? attributes[ 11 ] - GameCanvas.comboTimer : 0;
			return;
		}
		attributes[ 11 ] = 24;
		short[] typeStats = unitTypes[ attributes[ 1 ] ];
		int bestValue = 0;
		int bestIndex = 0;
		for ( int i = 0; i < 3; i++ )
		{
			short resource = typeStats[ ( 12 + i ) ];
			if ( ( resource != -1 ) && ( resource != -2 ) && ( resource != 100 ) )
			{
				// Each slot holds 5 at most, counting stock and amounts on the way. The slot
				// chosen is the one allowing the biggest trip, with ties keeping the earlier slot.
				int slotRoom = 5 - attributes[ ( 6 + i ) ] - attributes[ ( 12 + i ) ];
				short available = GameCanvas.resourceAmounts[ resource ];
				if ( ( slotRoom > 0 ) && ( available > 0 ) )
				{
					int slotLoad = slotRoom >= available ? available : slotRoom;
					int tripLoad = slotLoad >= costFor( resource ) ? costFor( resource ) : slotLoad;
					if ( tripLoad > bestValue )
					{
						bestValue = tripLoad;
						bestIndex = i;
					}
				}
			}
		}
		// No slot with room and stock: no trip.
		int chosen = bestValue > 0 ? bestIndex : -1;
		if ( chosen < 0 )
		{
			return;
		}
		short chosenResource = typeStats[ 12 + chosen ];
		int remainingRoom = 5 - attributes[ 6 + chosen ] - attributes[ 12 + chosen ];
		int amount = remainingRoom >= GameCanvas.resourceAmounts[ chosenResource ] ? GameCanvas.resourceAmounts[ chosenResource ] : remainingRoom;
		int tripAmount = amount >= costFor( chosenResource ) ? costFor( chosenResource ) : amount;
		BattleUnit source = base;
		boolean succeeded;
		if ( me == null )
		{
			// The worker leaves with task 0 and nothing to bring back.
			succeeded = sendWorker( source.slot, slot, chosenResource, tripAmount, 100, 0, 0 );
		}
		else
		{
			succeeded = true;
			me.startTransfer( source.slot, slot, chosenResource, tripAmount, 100, 0, 0 );
		}
		// The trip is booked in transit and taken from base resources only when it really started.
		if ( succeeded )
		{
			attributes[ ( 12 + chosen ) ] += tripAmount;
			if ( source == base )
			{
				GameCanvas.resourceAmounts[ chosenResource ] -= tripAmount;
			}
		}
	}
	/**
	 * Sends output away. Objects that move, type 14 included, never do.
	 */
	private void requestSupply( BattleUnit me )
	{
		if ( canMoveType( attributes[ 1 ], true ) )
		{
			return;
		}
		// Without a worker given, this runs at most every 24 ticks.
		if ( ( attributes[ 25 ] > 0 ) && ( me == null ) )
		{
			attributes[ 25 ] = attributes[ 25 ] - GameCanvas.comboTimer >= 0 ? attributes[ 25 ] - GameCanvas.comboTimer : 0;
			return;
		}
		attributes[ 25 ] = 24;
		short outputResource = unitTypes[ attributes[ 1 ] ][ 15 ];
		if ( outputResource == 100 )
		{
			return;
		}
		// Output not yet claimed: stock in attributes[9] minus what is booked in attributes[15].
		int amount = attributes[ 9 ] - attributes[ 15 ];
		if ( amount <= 0 )
		{
			return;
		}
		amount = amount >= costFor( outputResource ) ? costFor( outputResource ) : amount;
		// Without a worker, one is fetched from base with task 3 and the amount is booked.
		if ( me == null )
		{
			if ( sendWorker( base.slot, slot, 100, 0, outputResource, amount, 3 ) )
			{
				attributes[ 15 ] += amount;
				return;
			}
		}
		else
		{
			// With a worker at hand, the output goes straight to the nearest receiver with task 4
			// and leaves stock now.
			BattleUnit best = findNearest( outputResource, this );
			me.startTransfer( slot, best.slot, outputResource, amount, 100, 0, 4 );
			if ( best != base )
			{
				int slotIndex = indexOfSlot( outputResource, unitTypes[ best.attributes[ 1 ] ] );
				best.attributes[ ( 12 + slotIndex ) ] += amount;
			}
			adjustStock( -amount );
		}
	}
	/**
	 * Chooses where a resource goes. base is the default and sets the distance limit; for resource
	 * 10 there is no default, so it may return null.
	 */
	private BattleUnit findNearest( int resource, BattleUnit me )
	{
		BattleUnit best = ( resource == 10 ? null : base );
		int bestDist = best == null ? 1000000000
				: GameCanvas.sqrt( ( long ) ( ( best.x >> 8 ) - ( me.x >> 8 ) ) * ( ( best.x >> 8 ) - ( me.x >> 8 ) )
				+ ( long ) ( ( best.y >> 8 ) - ( me.y >> 8 ) ) * ( ( best.y >> 8 ) - ( me.y >> 8 ) ) );
		for ( int i = 0; i < GameCanvas.routeNodeCount; i++ )
		{
			BattleUnit candidate = GameCanvas.levelObjects[ i ];
			// Only type 5 objects other than me are considered, and only while this object is in
			// state 4.
			if ( ( candidate.type != 5 ) || ( me == candidate ) || ( attributes[ 0 ] != 4 ) )
			{
				continue;
			}
			int dist = GameCanvas.sqrt( ( long ) ( ( candidate.x >> 8 ) - ( me.x >> 8 ) ) * ( ( candidate.x >> 8 ) - ( me.x >> 8 ) )
					+ ( long ) ( ( candidate.y >> 8 ) - ( me.y >> 8 ) ) * ( ( candidate.y >> 8 ) - ( me.y >> 8 ) ) );
			// Each candidate nearer than the base with a slot for the resource and room replaces
			// the current pick, so among those the last in levelObjects order wins.
			if ( dist >= bestDist )
			{
				continue;
			}
			int slotIndex = indexOfSlot( resource, unitTypes[ candidate.attributes[ 1 ] ] );
			if ( slotIndex == -1 )
			{
				continue;
			}
			int capacity;
			int minRoom;
			// Objects that move take any room below their getLevelValue(0) capacity in state 4;
			// others need more than 2 free of 5.
			if ( canMoveType( candidate.attributes[ 1 ], true ) )
			{
				if ( candidate.attributes[ 0 ] != 4 )
				{
					continue;
				}
				capacity = candidate.getLevelValue( 0 );
				minRoom = 0;
			}
			else
			{
				capacity = 5;
				minRoom = 2;
			}
			if ( capacity - candidate.attributes[ ( 6 + slotIndex ) ] - candidate.attributes[ ( 12 + slotIndex ) ] > minRoom )
			{
				best = candidate;
			}
		}
		return best;
	}
	/**
	 * Claims a free pool entry for this object and stores its index in attributes[workerSlot];
	 * returns false when the pool is empty.
	 */
	private boolean spawnUnit( int workerSlot, int role )
	{
		int poolIndex;
		if ( ( poolIndex = GameCanvas.findEntity( 29, 0 ) ) != -1 )
		{
			BattleUnit worker = GameCanvas.enemies[ poolIndex ];
			attributes[ workerSlot ] = poolIndex;
			worker.attributes[ 1 ] = role;
			// Carriers (roles other than 1) start empty with the default sprite, owned by this
			// object, and count towards supplyUsed or workers.
			if ( role != 1 )
			{
				worker.attributes[ 35 ] = 0;
				worker.spriteSet = spriteIndex[ 0 ];
				worker.attributes[ 42 ] = 100;
				worker.attributes[ 41 ] = 0;
				worker.attributes[ 43 ] = slot;
				worker.attributes[ 44 ] = 1;
				if ( unitTypes[ attributes[ 1 ] ][ 15 ] == 2 )
				{
					supplyUsed += getCarryLoad( attributes[ 1 ] );
				}
				else
				{
					workers += 1;
				}
				GameCanvas.dirtyFlags |= 64;
			}
			return true;
		}
		return false;
	}
	/**
	 * For objects that move, slot changes also change the crew count.
	 */
	private void adjustSlot( int slotIndex, int delta )
	{
		if ( canMoveType( attributes[ 1 ], false ) )
		{
			attributes[ 32 ] += delta;
		}
		attributes[ ( 6 + slotIndex ) ] += delta;
	}
	private void adjustStock( int amount )
	{
		if ( GameCanvas.isHashAInvalid() )
		{
			return;
		}
		// For type 14 the stock is also its crew count.
		if ( attributes[ 1 ] == 14 )
		{
			attributes[ 32 ] += amount;
		}
		attributes[ 9 ] += amount;
	}
	/**
	 * Position 0 to 2 of a resource among input slots 12 to 14, or -1.
	 */
	private static int indexOfSlot( int slot, short[] slots )
	{
		for ( int i = 0; i < 3; i++ )
		{
			if ( slots[ ( 12 + i ) ] == slot )
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * Counts input slots that hold a resource, ignoring -1 and -2 and stopping at 100.
	 */
	public static int countSlots( int unitType )
	{
		int count = 0;
		short[] slots = unitTypes[ unitType ];
		for ( int i = 0; i < 3; i++ )
		{
			if ( ( slots[ ( 12 + i ) ] != -1 ) && ( slots[ ( 12 + i ) ] != -2 ) )
			{
				if ( slots[ ( 12 + i ) ] == 100 )
				{
					break;
				}
				count++;
			}
		}
		return count;
	}
	/**
	 * The two tile spans swap when orientation attributes[17] is nonzero.
	 */
	private int getTileSpanA()
	{
		if ( attributes[ 17 ] == 0 )
		{
			return getAnimRowValue( 2 );
		}
		return getAnimRowValue( 3 );
	}
	private int getTileSpanB()
	{
		if ( attributes[ 17 ] == 0 )
		{
			return getAnimRowValue( 3 );
		}
		return getAnimRowValue( 2 );
	}
	/**
	 * Sites read animTable by their own kind; other objects by their unit type's site kind.
	 */
	private int getAnimRowValue( int column )
	{
		if ( type == 2 )
		{
			return animTable[ attributes[ 1 ] ][ column ];
		}
		return animTable[ unitTypes[ attributes[ 1 ] ][ 9 ] ][ column ];
	}
	private boolean isIdle()
	{
		if ( GameCanvas.isHashBInvalid() )
		{
			return false;
		}
		if ( attributes[ 0 ] == 0 )
		{
			return true;
		}
		return false;
	}
	private boolean isSearching()
	{
		if ( GameCanvas.isHashAInvalid() )
		{
			return false;
		}
		if ( attributes[ 0 ] == 1 )
		{
			return true;
		}
		return false;
	}
	/**
	 * Rebuilds the workers after loading or building: clears the carrier, claims one pool entry
	 * per worker slot, resets the link to base and frees the chosen site.
	 */
	public final void resetWorkers()
	{
		short[] typeStats = unitTypes[ attributes[ 1 ] ];
		attributes[ 26 ] = -1;
		short workerCount = typeStats[ 17 ];
		for ( int i = 0; i < workerCount; i++ )
		{
			spawnUnit( 19 + i, 1 );
		}
		GameCanvas.updateBorder( base.slot, slot );
		// A site still marked taken is handed back with setActive.
		if ( attributes[ 27 ] != -1 && GameCanvas.isMoving( attributes[ 27 ] ) )
		{
			GameCanvas.setActive( attributes[ 27 ] );
		}
		attributes[ 27 ] = -1;
		// Type 2 slots start stocked with one; all in-transit counts and the booked output clear.
		for ( int i = 0; i < 3; i++ )
		{
			if ( typeStats[ 12 + i ] == 2 )
			{
				attributes[ 6 + i ] = 1;
			}
			attributes[ 12 + i ] = 0;
		}
		attributes[ 15 ] = 0;
	}
	final void announceResource( int resource, int amount )
	{
		GameCanvas.addPopup( x, y, 20, resource, amount );
	}
	/**
	 * Prepares an object that moves for combat with no target and a clear timer. The keep takes
	 * all of resource 10 as crew and stock; others start with one crew in slot 0.
	 */
	final void placeUnit()
	{
		if ( GameCanvas.isHashBInvalid() )
		{
			return;
		}
		spawnCount++;
		attributes[ 31 ] = -1;
		attributes[ 30 ] = 0;
		if ( attributes[ 1 ] == 14 )
		{
			attributes[ 32 ] = GameCanvas.resourceAmounts[ 10 ];
			attributes[ 9 ] = GameCanvas.resourceAmounts[ 10 ];
			GameCanvas.resourceAmounts[ 10 ] = 0;
		}
		else
		{
			attributes[ 32 ] = 1;
			attributes[ 6 ] = 1;
		}
		setMode( 1 );
	}
	/**
	 * Mode 1 scans, 2 attacks from rest, 3 sends crew away; returns false for other modes after
	 * storing them.
	 */
	private boolean setMode( int newMode )
	{
		attributes[ 28 ] = newMode;
		attributes[ 29 ] = 0;
		if ( newMode != 1 )
		{
			if ( newMode == 2 )
			{
				clearMove();
				attributes[ 29 ] = 0;
			}
			else if ( newMode != 0 )
			{
				if ( newMode != 3 )
				{
					return false;
				}
				// Entering mode 3 takes one crew from slot 0 unless this is the keep.
				if ( attributes[ 1 ] != 14 )
				{
					adjustSlot( 0, -1 );
				}
			}
		}
		return true;
	}
	/**
	 * Sends one crew member out as a runner every 8 ticks.
	 */
	private void tryRecruit()
	{
		if ( attributes[ 32 ] == 0 )
		{
			return;
		}
		if ( spawnCount <= 1 )
		{
			return;
		}
		boolean isKeep = attributes[ 1 ] == 14;
		attributes[ 30 ] -= GameCanvas.comboTimer;
		if ( attributes[ 30 ] > 0 )
		{
			return;
		}
		attributes[ 30 ] = 8;
		BattleUnit destination;
		// In mode 3 the keep sends to base and others to the keep when there is one; in other
		// modes runners go to findNearest for resource 10.
		if ( attributes[ 28 ] == 3 )
		{
			if ( !isKeep && keepUnit != null )
			{
				destination = keepUnit;
			}
			else
			{
				destination = base;
			}
		}
		else
		{
			destination = findNearest( 10, this );
		}
		if ( destination == null )
		{
			return;
		}
		int poolIndex;
		BattleUnit runner;
		// A runner is a pool entry turned into type 20 kind 0, friendly, at speed 512.
		if ( ( poolIndex = GameCanvas.findEntity( 29, 0 ) ) == -1 )
		{
			return;
		}
		else
		{
			BattleUnit unit = GameCanvas.enemies[ poolIndex ];
			unit.attributes[ 35 ] = 0;
			unit.attributes[ 2 ] = 0;
			unit.spriteSet = unit.statValue( 0 );
			unit.type = 20;
			unit.resetCombatStats( 0, 1, -1 );
			unit.attributes[ 4 ] = 512;
			runner = unit;
		}
		// The runner leaves the keep's stock or the crew in slot 0; the destination books it as on
		// the way unless it is base.
		if ( isKeep )
		{
			adjustStock( -1 );
		}
		else
		{
			adjustSlot( 0, -1 );
		}
		if ( destination != base )
		{
			destination.attributes[ 12 ]++;
		}
		runner.attributes[ 5 ] = slot;
		runner.attributes[ 6 ] = destination.slot;
		// State 4 commits the arrival action at once through handleStance.
		runner.setState( 4 );
		// With no crew left the object stops and scans again.
		if ( attributes[ 32 ] <= 0 )
		{
			clearMove();
			setMode( 1 );
		}
	}
	private void clearMove()
	{
		attributes[ 37 ] = 0;
		attributes[ 38 ] = 0;
	}
	/**
	 * Zero velocity on both axes means no shot in flight.
	 */
	final boolean isStopped()
	{
		if ( attributes[ 37 ] == 0 && attributes[ 38 ] == 0 )
		{
			return true;
		}
		return false;
	}
	private void findTarget()
	{
		if ( attributes[ 31 ] != -1 )
		{
			target = GameCanvas.enemies[ attributes[ 31 ] ];
			return;
		}
		target = null;
	}
	private int getLevelValue( int index )
	{
		return getUpgradeValue( attributes[ 1 ], index );
	}
	/**
	 * Reads row tier * 11 + index; the tier is unitTypes column 22.
	 */
	public static int getUpgradeValue( int unitType, int index )
	{
		short tier = unitTypes[ unitType ][ 22 ];
		// Rows of 11 values, selected by the tier in unitTypes[unitType][22].
		return upgradeValues[ tier * 11 + index ];
	}
	public static final boolean canUnitMove( BattleUnit unit, boolean includeKeep )
	{
		return canMoveType( unit.attributes[ 1 ], includeKeep );
	}
	/**
	 * A nonzero tier means the type can move; includeKeep false leaves out type 14.
	 */
	public static final boolean canMoveType( int unitType, boolean includeKeep )
	{
		if ( unitTypes[ unitType ][ 22 ] != 0 && ( includeKeep || unitType != 14 ) )
		{
			return true;
		}
		return false;
	}
	/**
	 * Restarts the spawner on the given wave row with wave and group counters at 0.
	 */
	private void resetWave( int wave )
	{
		attributes[ 1 ] = 0;
		attributes[ 3 ] = 0;
		attributes[ 4 ] = 0;
		attributes[ 2 ] = wave;
		attributes[ 0 ] = 0;
	}
	private void resetGroupProgress()
	{
		attributes[ 4 ] = 0;
		attributes[ 3 ] = 0;
	}
	/**
	 * Owner is attributes[6] of the spawner's level object.
	 */
	private int getTargetOwner()
	{
		return GameCanvas.levelObjects[ attributes[ 42 ] ].attributes[ 6 ];
	}
	private int getGroupSize()
	{
		return getWaveValue( 2 + attributes[ 3 ] * 3 ) + getWaveValue( 3 + attributes[ 3 ] * 3 ) * attributes[ 1 ];
	}
	/**
	 * Reads waveTable row attributes[2] of ten shorts.
	 */
	private int getWaveValue( int index )
	{
		int wave = attributes[ 2 ];
		return waveTable[ wave * 10 + index ];
	}
	public final void initialize()
	{
		// Clears 0x800000 and 0x80000 so the object is shown and updates again.
		flags &= 0xFF77FFFF;
		setSequence( 0 );
		blink = 0;
		blinkStep = 2;
		resetSelection();
	}
	public static void resetSelection()
	{
		selectedIndex = -1;
		dirty = true;
	}
	/**
	 * Cursor kind for the selection: 11 sites, 12 for type 5 objects, 15 for type 17 in state 4 or
	 * 5, -1 for type 16 or no selection, 10 for type 6, -2 for type 18.
	 */
	public static int getCursorKind()
	{
		if ( selectedIndex < 0 )
		{
			return -1;
		}
		BattleUnit obj = GameCanvas.getObject( selectedIndex );
		if ( obj.type == 2 )
		{
			return 11;
		}
		if ( obj.type == 5 )
		{
			int unitType = obj.attributes[ 1 ];
			if ( unitType == 17 )
			{
				if ( obj.attributes[ 0 ] == 4 || obj.attributes[ 0 ] == 5 )
				{
					return 15;
				}
				return 12;
			}
			if ( unitType == 16 )
			{
				return -1;
			}
			return 12;
		}
		if ( obj.type == 6 )
		{
			return 10;
		}
		if ( obj.type != 18 )
		{
			return -1;
		}
		return -2;
	}
	/**
	 * Outlines a diamond of upper by lower tiles around a screen point. Half sizes are in 1/256
	 * px: size 36 gives 36 * 228 / 2 = 4104, about 16 px per tile step.
	 */
	private static void drawIsoTile( int startX, int startY, int upper, int lower, int size, int edgeMode )
	{
		int halfWidth = size * 228 >> 1;
		int halfHeight = size * 116 >> 1;
		int originX = startX << 8;
		int originY = startY << 8;
		int leftX = ( originX - ( upper + lower + 2 ) * halfWidth ) >> 8;
		int leftY = ( originY + ( upper - lower ) * halfHeight ) >> 8;
		int topX = ( originX + ( upper - lower ) * halfWidth ) >> 8;
		int topY = ( originY - ( upper + lower + 2 ) * halfHeight ) >> 8;
		int rightX = ( originX + ( upper + lower + 2 ) * halfWidth ) >> 8;
		int rightY = ( originY + ( -upper + lower ) * halfHeight ) >> 8;
		int bottomX = ( originX + ( -upper + lower ) * halfWidth ) >> 8;
		int bottomY = ( originY + ( upper + lower + 2 ) * halfHeight ) >> 8;
		// edgeMode 0 draws all four edges once. Modes 1 and 2 split the pulsing outline so render
		// can draw one half before the sprite and the other after it.
		if ( edgeMode == 0 )
		{
			drawOutline( 16696594, leftX, leftY, topX, topY, rightX, rightY, bottomX, bottomY, edgeMode, 0 );
		}
		else
		{
			// pulsing selection outline, drawn on even frames only
			int growX = blink * 219 >> 8;
			// The outline grows with blink, vertically at half the horizontal rate, and is drawn
			// six times one pixel apart in three colors.
			int growY = growX >> 1;
			if ( ( flashTimer & 0x1 ) == 0 )
			{
				drawOutline( 16696594, leftX - growX, leftY, topX, topY - growY, rightX + growX, rightY, bottomX, bottomY + growY, edgeMode, 0 );
				drawOutline( 16696594, leftX - ( growX + 1 ), leftY, topX, topY - ( growY + 1 ), rightX + ( growX + 1 ), rightY, bottomX, bottomY + ( growY + 1 ), edgeMode, 0 );
				drawOutline( 16748304, leftX - ( growX + 2 ), leftY, topX, topY - ( growY + 2 ), rightX + ( growX + 2 ), rightY, bottomX, bottomY + ( growY + 2 ), edgeMode, 0 );
				drawOutline( 16748304, leftX - ( growX + 3 ), leftY, topX, topY - ( growY + 3 ), rightX + ( growX + 3 ), rightY, bottomX, bottomY + ( growY + 3 ), edgeMode, 0 );
				drawOutline( 13916180, leftX - ( growX + 4 ), leftY, topX, topY - ( growY + 4 ), rightX + ( growX + 4 ), rightY, bottomX, bottomY + ( growY + 4 ), edgeMode, 1 );
				drawOutline( 13916180, leftX - ( growX + 5 ), leftY, topX, topY - ( growY + 5 ), rightX + ( growX + 5 ), rightY, bottomX, bottomY + ( growY + 5 ), edgeMode, 2 );
			}
		}
	}
	private static void drawOutline( int rgb, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int edgeMode, int offset )
	{
		graphics.setColor( rgb );
		// Mode 1 draws the edges from the first to the third point, mode 2 those from the third
		// back to the first; mode 0 both.
		if ( ( edgeMode == 1 ? true : edgeMode == 0 ) )
		{
			GameCanvas.drawLine( x1 + offset, y1 - offset, x2 - offset, y2 + offset );
			GameCanvas.drawLine( x2 + offset, y2 + offset, x3 - offset, y3 - offset );
		}
		if ( ( edgeMode == 2 ? true : edgeMode == 0 ) )
		{
			GameCanvas.drawLine( x3 - offset, y3 + offset, x4 + offset, y4 - offset );
			GameCanvas.drawLine( x4 - offset, y4 - offset, x1 + offset, y1 + offset );
		}
	}
	/**
	 * Background fill, one-pixel border, then a fill filled pixels wide, both fills inset by one
	 * pixel.
	 */
	public static void drawHealthBar( int x, int y, int total, int height, int damageColor, int fillColor, int filled )
	{
		graphics.setColor( damageColor );
		graphics.fillRect( x + 1, y + 1, total - 2, height - 2 );
		graphics.setColor( 0 );
		graphics.drawRect( x, y, total - 1, height - 1 );
		graphics.setColor( fillColor );
		graphics.fillRect( x + 1, y + 1, filled - 2, height - 2 );
	}
	/**
	 * Quadrant from source to target: 5, 7, 3 or 1, tested in that order, so equal positions give
	 * 5. Example: a target right of and below the source gives 7.
	 */
	public static int getDirection( int srcX, int srcY, int tgtX, int tgtY )
	{
		int diffX = srcX - tgtX;
		int diffY = srcY - tgtY;
		if ( diffX >= 0 ? diffY <= 0 : false )
		{
			return 5;
		}
		if ( diffX <= 0 ? diffY <= 0 : false )
		{
			return 7;
		}
		if ( diffX >= 0 ? diffY >= 0 : false )
		{
			return 3;
		}
		if ( diffX <= 0 ? diffY >= 0 : false )
		{
			return 1;
		}
		return 0;
	}
	/**
	 * Inclusive pixel test against region row regionId; callers pass the row index from
	 * findRegionIndex.
	 */
	private static boolean isInRegion( int regionId, int x, int y )
	{
		if ( regionId == -1 )
		{
			return false;
		}
		regionId *= 5;
		if ( ( x >> 8 ) < regions[ regionId + 1 ] )
		{
			return false;
		}
		if ( ( x >> 8 ) > regions[ regionId + 3 ] )
		{
			return false;
		}
		if ( ( y >> 8 ) < regions[ regionId + 2 ] )
		{
			return false;
		}
		if ( ( y >> 8 ) <= regions[ regionId + 4 ] )
		{
			return true;
		}
		return false;
	}
	static int findRegionIndex( int regionId )
	{
		return indexOf( regions, regionCount, 5, 0, regionId );
	}
	/**
	 * Writes type into the high nibble of mapData for each 32 by 16 px tile the region covers,
	 * clamped to the map. Example: x from 64 to 128 px covers tile columns 2 to 4.
	 */
	public static void applyRegion( int regionId, int type )
	{
		int index = findRegionIndex( regionId );
		int x = regions[ index * 5 + 1 ] << 8;
		int y = regions[ index * 5 + 2 ] << 8;
		int w = ( regions[ index * 5 + 3 ] - regions[ index * 5 + 1 ] ) << 8;
		int h = ( regions[ index * 5 + 4 ] - regions[ index * 5 + 2 ] ) << 8;
		int right = x + w;
		int bottom = y + h;
		int left = x / 32 >> 8;
		int top = y / 16 >> 8;
		int last = right / 32 >> 8;
		int lowest = bottom / 16 >> 8;
		if ( left < 0 )
		{
			left = 0;
		}
		if ( top < 0 )
		{
			top = 0;
		}
		if ( last >= GameCanvas.mapWidth )
		{
			last = GameCanvas.mapWidth - 1;
		}
		if ( lowest >= GameCanvas.mapHeight )
		{
			lowest = GameCanvas.mapHeight - 1;
		}
		for ( int i = left; i <= last; i++ )
		{
			for ( int j = top; j <= lowest; j++ )
			{
				int idx = i + j * GameCanvas.mapWidth;
				GameCanvas.mapData[ idx ] = ( ( byte ) ( GameCanvas.mapData[ idx ] & 0xF | ( type & 0xF ) << 4 ) );
			}
		}
	}
	/**
	 * Draws by type; cooling-down and hidden objects draw nothing.
	 */
	public final void render()
	{
		if ( cooldown > 0 )
		{
			return;
		}
		if ( ( flags & 0x800000 ) != 0 )
		{
			return;
		}
		switch ( type )
		{
		case 2: 
		case 5: 
		{
			int cx = x + camera.x >> 8;
			int cy = ( y + camera.y >> 8 ) + 20;
			int curState = attributes[ 0 ];
			int unitType = attributes[ 1 ];
			boolean isSelected = false;
			// The selected object gets the outline's back half before the sprite and the front
			// half after it.
			if ( selectedIndex != -1 && GameCanvas.getObject( selectedIndex ) == this )
			{
				isSelected = true;
			}
			if ( isSelected )
			{
				drawIsoTile( cx, cy, getTileSpanA() - 1, getTileSpanB() - 1, 36, 1 );
			}
			// Sites with sprite set 6 also get a plain outline.
			if ( type == 2 && spriteSet == 6 )
			{
				drawIsoTile( cx, cy, getTileSpanA() - 1, getTileSpanB() - 1, 26, 0 );
			}
			draw();
			// Crew count shown as a frame of sheet 47 starting at 5.
			if ( type != 2 && canMoveType( attributes[ 1 ], false ) && attributes[ 32 ] > 0 )
			{
				spriteSheets[ 47 ].drawFrame( 5 + attributes[ 32 ] - 1, cx, cy, 0 );
			}
			// State 3 shows marker at 20 px right and 10 px down.
			if ( curState == 3 )
			{
				spriteSheets[ 30 ].setPalette( 0 );
				marker.x = x + 5120;
				marker.y = y + 2560;
				marker.draw();
			}
			// State 5 shows an animated frame of sheet 69 above the object, except for types 16
			// and 17.
			if ( curState == 5 && unitType != 16 && unitType != 17 )
			{
				spriteSheets[ 69 ].drawFrameAt( 5, GameCanvas.getResult() >> 1, cx, cy - 40 );
			}
			if ( curState == 4 )
			{
				// icons for the resources the unit is still missing
				int iconY = cy - 40;
				int iconX = cx;
				// In state 4, objects that do not move stack a crossed-out icon for each empty
				// input slot, 25 px apart upward; a -1 slot shows the output resource until a site
				// is chosen.
				if ( !canMoveType( attributes[ 1 ], false ) )
				{
					short[] slotTypes = unitTypes[ attributes[ 1 ] ];
					for ( int i = 0; i < 3; i++ )
					{
						short resource;
						if ( ( resource = slotTypes[ 12 + i ] ) != -2 && resource != 100 )
						{
							if ( resource == -1 )
							{
								if ( attributes[ 27 ] >= 0 )
								{
									continue;
								}
								resource = slotTypes[ 15 ];
							}
							if ( attributes[ 6 + i ] < 1 )
							{
								GameCanvas.drawIcon( resource, iconX, iconY, true );
								graphics.setColor( 16711680 );
								GameCanvas.drawLine( iconX - 8 + 1, iconY + 8 - 1, iconX + 8 - 1, iconY - 8 + 1 );
								GameCanvas.drawLine( iconX - 8 + 1, iconY + 8 - 2, iconX + 8 - 1, iconY - 8 );
								GameCanvas.drawLine( iconX - 8 + 1, iconY + 8, iconX + 8 - 1, iconY - 8 + 2 );
								iconY -= 25;
							}
						}
					}
				}
			}
			if ( isSelected )
			{
				drawIsoTile( cx, cy, getTileSpanA() - 1, getTileSpanB() - 1, 36, 2 );
			}
			return;
		}
			
		// Type 4 uses attributes[0] as the palette.
		case 4: 
			if ( spriteSet != -1 )
			{
				spriteSheets[ spriteSet ].setPalette( attributes[ 0 ] );
				draw();
			}
			return;
			
		case 6: 
		{
			int cx = x + camera.x >> 8;
			int cy = ( y + camera.y >> 8 ) + 20;
			if ( selectedIndex != -1 && GameCanvas.getObject( selectedIndex ) == this )
			{
				drawIsoTile( cx, cy, 0, 0, 36, 1 );
			}
			draw();
			if ( selectedIndex != -1 && GameCanvas.getObject( selectedIndex ) == this )
			{
				drawIsoTile( cx, cy, 0, 0, 36, 2 );
			}
			return;
		}
			
		case 15: 
		case 19: 
			draw();
			return;
			
		case 20: 
			// Type 20 draws unless free, or resting in state 4 when not a tower or gate kind;
			// state 10 hides the sprite but keeps the health bar.
			if ( attributes[ 0 ] != 0 && ( attributes[ 0 ] != 4 || isTowerType( attributes[ 35 ] ) || isGateType( attributes[ 35 ] ) ) )
			{
				if ( attributes[ 2 ] != 10 )
				{
					if ( showPaths && !isEngaged() && attributes[ 0 ] == 2 )
					{
						GameCanvas.markArea( attributes[ 24 ], attributes[ 25 ], 2 );
					}
					if ( showPaths && !isEngaged() && attributes[ 0 ] == 2 )
					{
						GameCanvas.drawDiamond( attributes[ 24 ], attributes[ 25 ], 16711935, 3, 2 );
					}
					if ( showPaths && !isEngaged() && attributes[ 0 ] == 2 )
					{
						// planned path steps
						int lastX = -1;
						int lastY = 0;
						graphics.setColor( 255 );
						for ( int step = attributes[ 10 ]; step < attributes[ 23 ]; step++ )
						{
							// Each step packs dx + 1 in the low nibble and dy + 1 in the next; the
							// cell to screen factors match moveToCell.
							int packed = attributes[ 11 + step ];
							int dx = ( packed & 0xF ) - 1;
							int dy = ( ( packed & 0xF0 ) >> 4 ) - 1;
							if ( lastX == -1 )
							{
								lastX = attributes[ 32 ] - ( dx + dy << 12 );
								lastY = attributes[ 33 ] - ( dy - dx << 11 );
							}
							int nextX = lastX + ( dx + dy << 12 );
							int nextY = lastY + ( dy - dx << 11 );
							GameCanvas.drawLine( lastX + camera.x >> 8, ( lastY + camera.y >> 8 ) + 20, nextX + camera.x >> 8, ( nextY + camera.y >> 8 ) + 20 );
							graphics.drawRect( ( nextX + camera.x >> 8 ) - 2, ( nextY + camera.y >> 8 ) + 20 - 2, 5, 5 );
							lastX = nextX;
							lastY = nextY;
						}
					}
					// While moving, a line to the current leg end and on to the goal.
					if ( showPaths && !isEngaged() && isMoving() )
					{
						graphics.setColor( 16711935 );
						GameCanvas.drawLine( x + camera.x >> 8, ( y + camera.y >> 8 ) + 20, attributes[ 32 ] + camera.x >> 8, ( attributes[ 33 ] + camera.y >> 8 ) + 20 );
						graphics.setColor( 7340144 );
						GameCanvas.drawLine( attributes[ 32 ] + camera.x >> 8, ( attributes[ 33 ] + camera.y >> 8 ) + 20, attributes[ 28 ] + camera.x >> 8, ( attributes[ 29 ] + camera.y >> 8 ) + 20 );
						GameCanvas.drawDiamond( attributes[ 30 ], attributes[ 31 ], 7340144, 0, 0 );
					}
					// Stat 1 picks the palette.
					spriteSheets[ spriteSet ].setPalette( statValue( 1 ) );
					draw();
				}
				// Only hostile objects show a health bar, and not while dead or in state 0.
				if ( attributes[ 36 ] != 0 )
				{
					if ( attributes[ 0 ] == 6 || attributes[ 2 ] == 0 )
					{
						return;
					}
					boolean flash = false;
					// The flash counter drops each frame and alternates the bar color.
					if ( attributes[ 40 ] > 0 )
					{
						attributes[ 40 ]--;
						flash = ( attributes[ 40 ] & 1 ) == 0;
					}
					// Bar fill is hit points scaled to 16 px.
					int filled = ( attributes[ 39 ] << 4 ) / statValue( 3 );
					int color = 65280;
					if ( flash )
					{
						color = 12632256;
					}
					else if ( attributes[ 36 ] != 0 )
					{
						if ( isBuildingType( attributes[ 35 ] ) )
						{
							color = 15311670;
						}
						else
						{
							color = 16711680;
						}
					}
					drawHealthBar( ( x + camera.x >> 8 ) - 8, ( y + camera.y >> 8 ) + 20 - 44, 16, 3, 2105376, color, filled );
				}
			}
			return;
			
		case 23: 
			draw();
			break;
			
		case 29: 
			// Workers are drawn while moving or working at a site, with kind-specific sprite and
			// palette.
			if ( isMoving() || ( attributes[ 0 ] == 4 && attributes[ 45 ] != 0 ) )
			{
				int entry = attributes[ 35 ] * 3;
				spriteSheets[ spriteIndex[ entry ] ].setPalette( spriteIndex[ entry + 1 ] );
				draw();
				drawPointer();
			}
			return;
			
		case 30: 
			if ( attributes[ 0 ] != 0 )
			{
				draw();
				drawPointer();
			}
			return;
			
		case 31: 
			draw();
			return;
			
		default: 
			break;
		}
	}
	/**
	 * Starts a trip along the route from node from to node to, beginning at route index 1.
	 * keepPath false clears the goal cell.
	 */
	private void startRoute( int from, int to, boolean keepPath )
	{
		if ( GameCanvas.isHashAInvalid() )
		{
			return;
		}
		if ( !keepPath )
		{
			attributes[ 30 ] = -1;
			attributes[ 31 ] = -1;
		}
		attributes[ 0 ] = 1;
		attributes[ 34 ] = 0;
		followRoute( from, to, 1, true );
	}
	/**
	 * Heads to a point in state 2 and records the cell containing it as the goal, using the
	 * inverse of the cell formula in moveToCell.
	 */
	private void moveToPoint( int targetX, int targetY, boolean updateCell )
	{
		attributes[ 0 ] = 2;
		attributes[ 34 ] = 0;
		attributes[ 28 ] = targetX;
		attributes[ 29 ] = targetY;
		// The added 4096 (4098048 minus 4093952) rounds to the cell that contains the point.
		attributes[ 30 ] = ( targetX + 4098048 - ( targetY - 2049024 << 1 ) ) / 8192;
		attributes[ 31 ] = ( targetX + 4098048 + ( targetY - 2049024 << 1 ) ) / 8192;
		beginPath();
		if ( updateCell )
		{
			updateCell();
		}
		// onArrive right away checks for a finished path or takes the first step.
		onArrive();
	}
	private void moveToCell( int col, int row, boolean unused )
	{
		attributes[ 0 ] = 2;
		attributes[ 34 ] = 0;
		// Cell to fixed-point position. Each column step adds 16 px to x and takes 8 px off y.
		// Each row step adds 16 px to x and 8 px to y. Cell (0,0) lands at x = -4093952, y =
		// 2049024. updateCell, moveToPoint and stepPath all rely on these same factors.
		attributes[ 28 ] = ( col + row << 12 ) - 4093952;
		attributes[ 29 ] = ( row - col << 11 ) + 2049024;
		attributes[ 30 ] = col;
		attributes[ 31 ] = row;
		beginPath();
		updateCell();
		onArrive();
	}
	/**
	 * 12 as the step index makes the next stepPath run past the stored steps and search again.
	 */
	private void beginPath()
	{
		attributes[ 32 ] = x;
		attributes[ 33 ] = y;
		attributes[ 26 ] = 0;
		attributes[ 27 ] = 0;
		attributes[ 10 ] = 12;
	}
	/**
	 * Moves one tick and returns whether the object was moving.
	 */
	private boolean advanceMove()
	{
		if ( !isMoving() )
		{
			return false;
		}
		int moveX = attributes[ 26 ] * GameCanvas.comboTimer;
		int moveY = attributes[ 27 ] * GameCanvas.comboTimer;
		x += moveX;
		y += moveY;
		// Arrival tolerance is twice this tick's move on each axis; an axis under a sixteenth of
		// the other is doubled again. Example: moves 400 and 10 give 800 and 20, and 20 < 50 makes
		// it 40.
		int rangeX = moveX << 1 < 0 ? -( moveX << 1 ) : moveX << 1;
		int rangeY = moveY << 1 < 0 ? -( moveY << 1 ) : moveY << 1;
		if ( rangeX < rangeY >> 4 )
		{
			rangeX <<= 1;
		}
		else if ( rangeY < rangeX >> 4 )
		{
			rangeY <<= 1;
		}
		// On arrival the position snaps to the leg end and onArrive plans the next leg.
		if ( GameCanvas.withinRange( x, y, attributes[ 32 ], attributes[ 33 ], rangeX, rangeY ) )
		{
			x = attributes[ 32 ];
			y = attributes[ 33 ];
			onArrive();
		}
		return true;
	}
	/**
	 * Called when a leg ends; decides the next leg or finishes the trip.
	 */
	private void onArrive()
	{
		// Workers count trips on their link in bits 3 to 10 of the sector state for both
		// directions; reaching 31 calls updateBorder and restarts the count.
		if ( type == 29 && attributes[ 1 ] == 1 )
		{
			// count traffic on the link; reset it once it saturates
			int fromSlot = GameCanvas.levelObjects[ attributes[ 5 ] ].slot;
			int toSlot = GameCanvas.levelObjects[ attributes[ 6 ] ].slot;
			int linkFlags;
			int traffic;
			if ( ( traffic = ( ( ( linkFlags = GameCanvas.getSectorState( fromSlot, toSlot ) ) & 0x7f8 ) >> 3 ) + 1 ) >= 31 )
			{
				GameCanvas.updateBorder( fromSlot, toSlot );
				traffic = 0;
			}
			int updated = linkFlags & ~0x7f8 | traffic << 3;
			GameCanvas.setSectorState( fromSlot, toSlot, updated );
			GameCanvas.setSectorState( toSlot, fromSlot, updated );
		}
		// The leg end equals the final goal, so the trip is over.
		if ( attributes[ 32 ] == attributes[ 28 ] && attributes[ 33 ] == attributes[ 29 ] )
		{
			// attributes[34] marks a route trip to a waypoint before walking cells. In state 1
			// walking starts; otherwise the cell is released and the object routes back from node
			// 6 to node 5.
			if ( attributes[ 34 ] != 0 )
			{
				attributes[ 34 ] = 0;
				if ( attributes[ 0 ] == 1 )
				{
					moveToCell( attributes[ 30 ], attributes[ 31 ], true );
					return;
				}
				markOccupancy( false );
				attributes[ 0 ] = 1;
				followRoute( attributes[ 6 ], attributes[ 5 ], GameCanvas.findFlagIndex( attributes[ 6 ], attributes[ 5 ], attributes[ 7 ] ), true );
				return;
			}
			// Worker arrival, by task in attributes[2].
			if ( type == 29 )
			{
				if ( attributes[ 1 ] != 3 )
				{
					int task = attributes[ 2 ];
					BattleUnit destination = GameCanvas.levelObjects[ attributes[ 6 ] ];
					BattleUnit origin = GameCanvas.levelObjects[ attributes[ 5 ] ];
					// Task 0: inputs arrive, move from in transit to stock, and the worker offers
					// itself for output; if nothing is assigned it goes home with task 1.
					if ( task == 0 )
					{
						int index = indexOfSlot( attributes[ 36 ], unitTypes[ destination.attributes[ 1 ] ] );
						destination.attributes[ 12 + index ] -= attributes[ 37 ];
						destination.adjustSlot( index, attributes[ 37 ] );
						destination.announceResource( attributes[ 36 ], -attributes[ 37 ] );
						attributes[ 0 ] = 0;
						destination.requestSupply( this );
						if ( attributes[ 0 ] == 0 )
						{
							startTransfer( attributes[ 6 ], attributes[ 5 ], attributes[ 38 ], attributes[ 39 ], 100, 0, 1 );
							return;
						}
					}
					else if ( task == 1 )
					{
						// Task 1: home again. A role 1 worker whose origin is a site is freed;
						// otherwise the origin may hand it more inputs.
						attributes[ 0 ] = 0;
						if ( attributes[ 1 ] == 1 )
						{
							if ( origin.type == 2 )
							{
								makeIdle();
								return;
							}
							origin.orderInputs( this );
							return;
						}
					}
					else if ( task == 2 )
					{
						// Task 2: at the producer, offers itself for output; else it returns to
						// base with task 1.
						attributes[ 0 ] = 0;
						destination.requestSupply( this );
						if ( attributes[ 0 ] == 0 )
						{
							startTransfer( destination.slot, base.slot, 100, 0, 100, 0, 1 );
							return;
						}
					}
					else if ( task == 3 )
					{
						// Task 3: picks up output at the producer and heads to the nearest
						// receiver with task 4; a receiver other than base is booked up to its
						// room of 5.
						int resource = attributes[ 38 ];
						int amount = attributes[ 39 ];
						int targetSlot = attributes[ 5 ];
						BattleUnit receiver;
						if ( ( receiver = findNearest( resource, this ) ) != base )
						{
							int index = indexOfSlot( resource, unitTypes[ receiver.attributes[ 1 ] ] );
							int room = 5 - receiver.attributes[ 6 + index ] - receiver.attributes[ 12 + index ];
							amount = amount >= room ? room : amount;
							receiver.attributes[ 12 + index ] += amount;
							targetSlot = receiver.slot;
						}
						destination.adjustStock( -amount );
						destination.attributes[ 15 ] -= amount;
						startTransfer( attributes[ 6 ], targetSlot, resource, amount, 100, 0, 4 );
						return;
					}
					else if ( task == 4 )
					{
						// Task 4: base credits the resource and asks the producer for a new input
						// trip; a receiver with a slot stocks it, one without credits global
						// resources, and the worker returns with task 2.
						attributes[ 0 ] = 0;
						if ( destination == base )
						{
							destination.announceResource( attributes[ 36 ], attributes[ 37 ] );
							GameCanvas.resourceAmounts[ attributes[ 36 ] ] += attributes[ 37 ];
							origin.orderInputs( this );
						}
						else
						{
							int index;
							if ( ( index = indexOfSlot( attributes[ 36 ], unitTypes[ destination.attributes[ 1 ] ] ) ) != -1 )
							{
								destination.announceResource( attributes[ 36 ], -attributes[ 37 ] );
								destination.attributes[ 12 + index ] -= attributes[ 37 ];
								destination.adjustSlot( index, attributes[ 37 ] );
							}
							else
							{
								GameCanvas.resourceAmounts[ attributes[ 36 ] ] += attributes[ 37 ];
							}
							startTransfer( attributes[ 6 ], attributes[ 5 ], attributes[ 38 ], attributes[ 39 ], 100, 0, 2 );
						}
						// Deliveries of resource 2 set dirty flag 0x40.
						if ( attributes[ 36 ] == 2 )
						{
							GameCanvas.dirtyFlags |= 0x40;
							return;
						}
					}
					else if ( task == 5 )
					{
						// Task 5: building material arrives, moves from in transit to delivered,
						// and the worker returns with task 1.
						int index = 0;
						for ( int i = 0; i < 2; i++ )
						{
							if ( getBuildResource( destination.attributes[ 1 ], i ) == attributes[ 36 ] )
							{
								index = i;
								break;
							}
						}
						destination.attributes[ 2 + index ] += attributes[ 37 ];
						destination.attributes[ 4 + index ] -= attributes[ 37 ];
						destination.announceResource( attributes[ 36 ], -attributes[ 37 ] );
						startTransfer( attributes[ 6 ], attributes[ 5 ], attributes[ 38 ], attributes[ 39 ], 100, 0, 1 );
						return;
					}
					else if ( task == 6 )
					{
						attributes[ 0 ] = 0;
						return;
					}
					else if ( task == 7 )
					{
						// Task 7: a carrier at its site works in state 4.
						attributes[ 0 ] = 4;
						return;
					}
					else if ( task == 8 )
					{
						// Task 8: carried cargo goes to the owner's stock.
						refund( attributes[ 43 ], attributes[ 36 ], attributes[ 37 ], true );
					}
					return;
				}
				// Any role 3 worker is freed on arrival.
				makeIdle();
				return;
			}
			if ( type == 30 )
			{
				// Type 30 reaching home in state 1 goes to state 3.
				if ( attributes[ 0 ] == 1 )
				{
					changeState( 3 );
					return;
				}
				// restarted is true when the path was just begun, so a trip that has not stepped
				// yet does not end.
				boolean restarted = attributes[ 10 ] == 12;
				if ( stepPath( true, true ) == -3 && !restarted )
				{
					changeState( 1 );
				}
				return;
			}
			if ( type == 20 )
			{
				handleStance( true );
				return;
			}
		}
		else
		{
			// Route trips advance to the next node of the route.
			if ( attributes[ 0 ] == 1 )
			{
				int from = attributes[ 5 ];
				int to = attributes[ 6 ];
				attributes[ 10 ]++;
				byte[] route = GameCanvas.getSector( from, to );
				setLeg( attributes[ 9 ], route[ attributes[ 10 ] ], true );
				return;
			}
			if ( type == 20 )
			{
				handleStance( false );
				return;
			}
			// Cell walkers take the next cell.
			stepPath( false, true );
		}
	}
	private boolean isMoving()
	{
		if ( attributes[ 0 ] != 1 && attributes[ 0 ] != 2 )
		{
			return false;
		}
		return true;
	}
	/**
	 * Type 20 uses attributes[4] as is; others scale it.
	 */
	private int getMaxSpeed()
	{
		if ( type == 20 )
		{
			return attributes[ 4 ];
		}
		return GameCanvas.scaledValue( 1, attributes[ 4 ], 1 );
	}
	/**
	 * Aims at a point: sets facing, per-tick velocity of length getMaxSpeed, the leg end and a
	 * matching sequence.
	 */
	private void headTo( int targetX, int targetY, boolean unused )
	{
		attributes[ 3 ] = getDirection( x, y, targetX, targetY );
		int dx = targetX - x;
		int dy = targetY - y;
		int dist;
		if ( ( dist = GameCanvas.sqrt( ( long ) dx * dx + ( long ) dy * dy ) ) > 0 )
		{
			attributes[ 26 ] = dx * getMaxSpeed() / dist;
			attributes[ 27 ] = dy * getMaxSpeed() / dist;
		}
		else
		{
			attributes[ 26 ] = 0;
			attributes[ 27 ] = 0;
		}
		attributes[ 32 ] = targetX;
		attributes[ 33 ] = targetY;
		int animation;
		if ( type == 29 )
		{
			int offset = 0;
			// Workers carrying something use sequences 4 further on.
			if ( attributes[ 36 ] != 100 )
			{
				offset = 4;
			}
			animation = getFacingSequence( offset + spriteIndex[ attributes[ 35 ] * 3 + 2 ], attributes[ 3 ] );
		}
		else
		{
			animation = type == 30 ? pickWorkerSequence() : type == 20 ? pickSequence() : -1;
		}
		setSequence( animation );
	}
	/**
	 * Advances one cell along the path, searching a new stretch when the stored steps run out.
	 * Returns -1 after a step, -2 when no path was found, -3 at the goal and -4 when the next cell
	 * is taken.
	 */
	private int stepPath( boolean occupy, boolean unused )
	{
		attributes[ 10 ]++;
		if ( attributes[ 10 ] >= attributes[ 23 ] )
		{
			attributes[ 10 ] = 0;
			attributes[ 23 ] = 0;
			if ( attributes[ 24 ] != attributes[ 30 ] || attributes[ 25 ] != attributes[ 31 ] )
			{
				// search the next stretch of the path towards the goal cell
				int startCol = attributes[ 24 ];
				int startRow = attributes[ 25 ];
				GameCanvas.targetCellX = attributes[ 30 ];
				GameCanvas.targetCellY = attributes[ 31 ];
				// Search state lives in shared GameCanvas arrays, so only one search runs at a
				// time.
				GameCanvas.refusedNeighbours = 0;
				GameCanvas.avoidBlockedEdges = true;
				GameCanvas.nodeCount = 0;
				GameCanvas.currentNode = 0;
				GameCanvas.openNodeCount = 0;
				GameCanvas.addNode( startCol, startRow, 0, 0 );
				// Best-first search. A node is expanded only while its cost is below 12. The loop
				// ends when any relaxNode returns true, when no open node is left, or when
				// refusedNeighbours has every bit of 0x1ef (495) set. Only 12 steps are kept, so a
				// longer way is searched again from the new cell once these run out.
				while ( GameCanvas.nodeCost[ GameCanvas.currentNode ] < 12 )
				{
					GameCanvas.nodeClosed[ GameCanvas.currentNode ] = 1;
					GameCanvas.openNodeCount--;
					int cost = GameCanvas.nodeCost[ GameCanvas.currentNode ] + 1;
					if ( GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ] - 1, GameCanvas.nodeY[ GameCanvas.currentNode ], cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ] + 1, GameCanvas.nodeY[ GameCanvas.currentNode ], cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ], GameCanvas.nodeY[ GameCanvas.currentNode ] - 1, cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ], GameCanvas.nodeY[ GameCanvas.currentNode ] + 1, cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ] - 1, GameCanvas.nodeY[ GameCanvas.currentNode ] - 1, cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ] + 1, GameCanvas.nodeY[ GameCanvas.currentNode ] - 1, cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ] - 1, GameCanvas.nodeY[ GameCanvas.currentNode ] + 1, cost, GameCanvas.currentNode )
							|| GameCanvas.relaxNode( GameCanvas.nodeX[ GameCanvas.currentNode ] + 1, GameCanvas.nodeY[ GameCanvas.currentNode ] + 1, cost, GameCanvas.currentNode )
							|| GameCanvas.openNodeCount == 0 )
					{
						break;
					}
					GameCanvas.bestNodeScore = 100000;
					for ( int node = 0; node < GameCanvas.nodeCount; node++ )
					{
						if ( GameCanvas.nodeClosed[ node ] == 0 )
						{
							int goalY = GameCanvas.targetCellY;
							int goalX = GameCanvas.targetCellX;
							int dx = GameCanvas.nodeX[ node ] - goalX;
							int dy = GameCanvas.nodeY[ node ] - goalY;
							int absDx = dx < 0 ? -dx : dx;
							int absDy = dy < 0 ? -dy : dy;
							int score = GameCanvas.nodeCost[ node ] + ( absDx > absDy ? absDx : absDy );
							if ( score < GameCanvas.bestNodeScore )
							{
								GameCanvas.bestNodeScore = score;
								GameCanvas.currentNode = node;
							}
						}
					}
					if ( ( GameCanvas.refusedNeighbours & 0x1ef ) == 495 )
					{
						break;
					}
				}
				// The path is rebuilt backwards from the best node through parents and packed into
				// pathSteps.
				GameCanvas.pathStepCount = GameCanvas.nodeCost[ GameCanvas.currentNode ];
				GameCanvas.pathEndX = startCol;
				GameCanvas.pathEndY = startRow;
				int node = GameCanvas.currentNode;
				for ( int step = GameCanvas.pathStepCount - 1; step >= 0; step-- )
				{
					int parent = GameCanvas.nodeParent[ node ];
					int dx = GameCanvas.nodeX[ node ] - GameCanvas.nodeX[ parent ];
					int dy = GameCanvas.nodeY[ node ] - GameCanvas.nodeY[ parent ];
					GameCanvas.pathEndX += dx;
					GameCanvas.pathEndY += dy;
					// Example: dx -1, dy 1 packs to 0 | 2 << 4 = 32.
					GameCanvas.pathSteps[ step ] = 1 + dx;
					GameCanvas.pathSteps[ step ] = GameCanvas.pathSteps[ step ] | 1 + dy << 4;
					node = parent;
				}
				if ( GameCanvas.pathStepCount == 0 )
				{
					return -2;
				}
				// At most 12 steps fit in attributes 11 to 22.
				attributes[ 23 ] = GameCanvas.pathStepCount >= 12 ? 12 : GameCanvas.pathStepCount;
				System.arraycopy( GameCanvas.pathSteps, 0, attributes, 11, attributes[ 23 ] );
			}
			else if ( x == attributes[ 28 ] && y == attributes[ 29 ] || attributes[ 28 ] == -1 )
			{
				return -3;
			}
		}
		if ( attributes[ 23 ] != 0 )
		{
			int packed;
			stepX = ( ( packed = attributes[ 11 + attributes[ 10 ] ] ) & 0xF ) - 1;
			stepY = ( ( packed & 0xF0 ) >> 4 ) - 1;
			int nextCol = attributes[ 24 ] + stepX;
			int nextRow = attributes[ 25 ] + stepY;
			// A nonzero-cost cell is taken; the step is undone and tried again later.
			if ( GameCanvas.getCost( nextCol, nextRow ) != -1 )
			{
				attributes[ 10 ]--;
				return -4;
			}
			// Occupancy moves from the old cell to the new one.
			if ( occupy )
			{
				markOccupancy( false );
			}
			attributes[ 24 ] = nextCol;
			attributes[ 25 ] = nextRow;
			if ( occupy )
			{
				markOccupancy( true );
			}
		}
		if ( attributes[ 10 ] == 0 && attributes[ 23 ] > 1 )
		{
			// The first step heads to the current cell's center.
			headTo( ( attributes[ 24 ] + attributes[ 25 ] << 12 ) - 4093952, ( attributes[ 25 ] - attributes[ 24 ] << 11 ) + 2049024, true );
		}
		else if ( attributes[ 24 ] == attributes[ 30 ] && attributes[ 25 ] == attributes[ 31 ] )
		{
			// In the goal cell it heads to the exact goal point.
			headTo( attributes[ 28 ], attributes[ 29 ], true );
		}
		else
		{
			// Otherwise one cell on: 16 px right per column plus row step, 8 px per row minus
			// column step.
			headTo( x + ( stepX + stepY << 12 ), y + ( stepY - stepX << 11 ), true );
		}
		return -1;
	}
	/**
	 * Sets a leg between two level objects; jump places the object on the first one.
	 */
	private void setLeg( int fromIndex, int toIndex, boolean jump )
	{
		BattleUnit from = GameCanvas.levelObjects[ fromIndex ];
		BattleUnit to = GameCanvas.levelObjects[ toIndex ];
		if ( jump )
		{
			x = from.x;
			y = from.y;
		}
		attributes[ 8 ] = fromIndex;
		attributes[ 9 ] = toIndex;
		headTo( to.x, to.y, true );
	}
	private void followRoute( int from, int to, int index, boolean jump )
	{
		attributes[ 5 ] = from;
		attributes[ 6 ] = to;
		// The route's last entry becomes the destination.
		setDestination( GameCanvas.pathRoutes[ from * GameCanvas.routeNodeCount + to ][ GameCanvas.pathRoutes[ from * GameCanvas.routeNodeCount + to ].length - 1 ] );
		// attributes[10] holds the next route position.
		attributes[ 10 ] = index + 1;
		byte[] route = GameCanvas.getSector( from, to );
		byte current = route[ index ];
		byte next;
		// At the route's end the leg stays on the last node.
		if ( index + 1 >= route.length )
		{
			next = current;
		}
		else
		{
			next = route[ index + 1 ];
		}
		setLeg( current, next, jump );
	}
	private void updateCell()
	{
		// Inverse of the moveToCell formula; the +4096 rounds to the containing cell.
		attributes[ 24 ] = ( x + 4098048 - ( y - 2049024 << 1 ) ) / 8192;
		attributes[ 25 ] = ( x + 4098048 + ( y - 2049024 << 1 ) ) / 8192;
	}
	private void setDestination( int index )
	{
		attributes[ 7 ] = index;
		attributes[ 28 ] = GameCanvas.levelObjects[ index ].x;
		attributes[ 29 ] = GameCanvas.levelObjects[ index ].y;
	}
	private void markOccupancy( boolean occupy )
	{
		// Occupancy bits 4 and 5 of mapData hold the two half rows; an object moving to a point in
		// state 2 records its owner but does not set the bit.
		boolean occupied = occupy && attributes[ 0 ] != 2;
		int col = attributes[ 24 ];
		int row = attributes[ 25 ];
		int owner = occupy ? slot : -1;
		// Cells map to tiles by halving and shifting 500.
		int tileX = ( col + row >> 1 ) - 500;
		int tileY = ( row - col >> 1 ) + 500;
		int cell = tileX + tileY * GameCanvas.mapWidth;
		int half = row & 1;
		if ( !GameCanvas.isOutOfBounds( tileX, tileY ) )
		{
			int mask = 1 << 4 + half;
			GameCanvas.mapData[ cell ] = ( byte ) ( GameCanvas.mapData[ cell ] & ~mask | ( occupied ? mask : 0 ) );
			if ( cell < 0 || cell >= GameCanvas.edgeCosts.length )
			{
				return;
			}
			// each cell holds two 15-bit owner slots, one per half-row
			int fieldMask = 32767;
			// Two 15-bit owner fields per cell; 32767 fills a field when there is no owner. The
			// upper mask is 32767 shifted by 15.
			int value = owner == -1 ? 32767 : owner;
			if ( half != 0 )
			{
				fieldMask = 1073709056;
				value <<= 15;
			}
			GameCanvas.edgeCosts[ cell ] = GameCanvas.edgeCosts[ cell ] & ~fieldMask | value;
		}
	}
	/**
	 * Facing 5, 7, 3 and 1 select first + 0 to 3; others give first.
	 */
	static int getFacingSequence( int first, int direction )
	{
		if ( direction == 5 )
		{
			return first;
		}
		if ( direction == 7 )
		{
			return first + 1;
		}
		if ( direction == 3 )
		{
			return first + 2;
		}
		if ( direction == 1 )
		{
			return first + 3;
		}
		return first;
	}
	/**
	 * State changes for type 30.
	 */
	final void changeState( int newState )
	{
		attributes[ 2 ] = newState;
		attributes[ 41 ] = 0;
		// State 0 walks to goal cell attributes[30], [31]: it finds the nearest route node that is
		// not type 6 and, if that is not base, routes there first through a waypoint.
		if ( newState == 0 )
		{
			int homeSlot = base.slot;
			int col = attributes[ 30 ];
			int row = attributes[ 31 ];
			attributes[ 30 ] = col;
			attributes[ 31 ] = row;
			int targetX = ( col + row << 12 ) - 4093952;
			int targetY = ( row - col << 11 ) + 2049024;
			int nearest = 0;
			int nearestDist = 100000000;
			for ( int i = 0; i < GameCanvas.routeNodeCount; i++ )
			{
				int dist;
				if ( GameCanvas.levelObjects[ i ].type != 6 && ( dist = GameCanvas.sqrt( ( long ) ( ( targetX >> 8 ) - ( GameCanvas.levelObjects[ i ].x >> 8 ) )
						* ( ( targetX >> 8 ) - ( GameCanvas.levelObjects[ i ].x >> 8 ) )
						+ ( long ) ( ( targetY >> 8 ) - ( GameCanvas.levelObjects[ i ].y >> 8 ) ) * ( ( targetY >> 8 ) - ( GameCanvas.levelObjects[ i ].y >> 8 ) ) ) ) < nearestDist )
				{
					nearest = i;
					nearestDist = dist;
				}
			}
			if ( homeSlot != nearest )
			{
				// pick the passable waypoint giving the shortest detour to the target
				byte[] route = GameCanvas.getSector( homeSlot, nearest );
				byte waypoint = -1;
				int bestLength = -1;
				// Among free route nodes from the end back to index 2, keeps the one with the
				// shortest two-part path to the target through a midpoint on lines of slope one
				// half; ties favor the earlier node.
				for ( int i = route.length - 1; i > 1; i-- )
				{
					int wx = GameCanvas.levelObjects[ route[ i ] ].x;
					int wy = GameCanvas.levelObjects[ route[ i ] ].y;
					if ( GameCanvas.isFree( wx / 32 >> 8, wy / 16 >> 8 ) )
					{
						int length;
						int offset = targetY - ( wy - ( 128 * ( wx - targetX ) >> 8 ) );
						if ( ( offset < 0 ? -offset : offset ) != 0 )
						{
							int midX = wx + targetX + ( targetY - wy << 8 ) / 128 >> 1;
							int midY = wy + targetY + ( 128 * ( targetX - wx ) >> 8 ) >> 1;
							length = GameCanvas.sqrt( ( long ) ( targetX - midX ) * ( targetX - midX ) + ( long ) ( targetY - midY ) * ( targetY - midY ) )
									+ GameCanvas.sqrt( ( long ) ( midX - wx ) * ( midX - wx ) + ( long ) ( midY - wy ) * ( midY - wy ) );
						}
						else
						{
							length = GameCanvas.sqrt( ( long ) ( targetX - wx ) * ( targetX - wx ) + ( long ) ( targetY - wy ) * ( targetY - wy ) );
						}
						if ( bestLength == -1 || length <= bestLength )
						{
							bestLength = length;
							waypoint = route[ i ];
						}
					}
				}
				// Routes from base to the nearest node but ends at the chosen waypoint;
				// attributes[34] makes onArrive start walking cells there.
				startRoute( homeSlot, nearest, true );
				setDestination( waypoint );
				attributes[ 34 ] = 1;
				return;
			}
			// Already at base's node: walks the cells directly.
			attributes[ 34 ] = 0;
			attributes[ 5 ] = homeSlot;
			attributes[ 6 ] = nearest;
			moveToCell( attributes[ 30 ], attributes[ 31 ], true );
			return;
		}
		if ( newState == 1 )
		{
			attributes[ 0 ] = 4;
			setSequence( pickWorkerSequence() );
			// State 1 works in state 4 and waits 32 ticks before capturing; an object event with
			// code plus 4000 is sent.
			attributes[ 38 ] = 32;
			attributes[ 39 ] = 0;
			GameCanvas.sendObjectEvent( code + 4000, 14, -1, -1 );
			return;
		}
		// State 2 heads home to attributes[7], then cell-walks back.
		if ( newState == 2 )
		{
			if ( !GameCanvas.isHashAInvalid() )
			{
				BattleUnit home = GameCanvas.levelObjects[ attributes[ 7 ] ];
				moveToPoint( home.x, home.y, false );
				attributes[ 34 ] = 1;
			}
			return;
		}
		// State 3 stops and raises bombCount.
		if ( newState == 3 )
		{
			attributes[ 0 ] = 0;
			GameCanvas.bombCount++;
		}
	}
	/**
	 * Working workers use sequence 12; others face their direction.
	 */
	private int pickWorkerSequence()
	{
		if ( attributes[ 0 ] == 4 )
		{
			return 12;
		}
		return getFacingSequence( 0, attributes[ 3 ] );
	}
	public final boolean isTriggerEnabled()
	{
		if ( ( flags & 0x1000 ) != 0 )
		{
			return true;
		}
		return false;
	}
	public final boolean isTriggered()
	{
		if ( ( flags & 0x4000 ) != 0 )
		{
			return true;
		}
		return false;
	}
	/**
	 * Counts down attributes[3] and fires only when it reaches 0 or less. Flag 0x4000 keeps a
	 * fired trigger from firing again until commands 5 or 11 clear it.
	 */
	private void fireTrigger()
	{
		if ( isTriggered() )
		{
			return;
		}
		attributes[ 3 ]--;
		if ( attributes[ 3 ] > 0 )
		{
			return;
		}
		flags |= 0x4000;
		// With 0x2000 the trigger disables itself after firing.
		if ( ( flags & 0x2000 ) != 0 )
		{
			flags &= ~0x1000;
		}
		int triggerCode = code;
		int hint;
		// A linked message in the chat list gets marked, animated and focused the first time.
		if ( GameCanvas.chatMessageCount != 0 && ( hint = GameCanvas.indexOfEntity( findTriggerIndex( triggerCode ) ) ) != -1 && ( GameCanvas.messageFlags[ hint ] & 1 ) == 0 )
		{
			GameCanvas.messageFlags[ hint ] |= 1;
			if ( GameCanvas.isSelectable( hint ) )
			{
				GameCanvas.messageAnimFrames[ hint ] = GameCanvas.sprites[ 62 ].getFrameCount( 2 );
			}
			else
			{
				GameCanvas.messageAnimFrames[ hint ] = GameCanvas.sprites[ 62 ].getFrameCount( 7 );
			}
			GameCanvas.messageListChanged = true;
			GameCanvas.focusEntity = hint;
		}
		for ( int i = 0; i < 3; i++ )
		{
			// An entry that is not found gives -1, which runAction ignores.
			runAction( findEntry( attributes[ 0 + i ] ) );
		}
	}
	/**
	 * attributes[4] plus two GameCanvas upgrade levels.
	 */
	public final int getDamageLimit()
	{
		return attributes[ 4 ] + GameCanvas.upgradeLevel( 8 ) + GameCanvas.upgradeLevel( 12 );
	}
	/**
	 * Position of the first battle unit with this code, or -1.
	 */
	public static int findTriggerIndex( int triggerCode )
	{
		for ( int i = 0; i < GameCanvas.battleUnitCount; i++ )
		{
			if ( GameCanvas.battleUnits[ i ].code == triggerCode )
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * Returns cached bounds unless 0x200000 marks them stale.
	 */
	public final int[] getBounds()
	{
		if ( GameCanvas.isHashAInvalid() )
		{
			return null;
		}
		if ( ( flags & 0x200000 ) == 0 )
		{
			return bounds;
		}
		if ( spriteSet != -1 )
		{
			if ( frameTimer >= 0 )
			{
				Sprite sheet = spriteSheets[ spriteSet ];
				// Bounds are measured by a draw in measure-only mode, starting from sentinels of
				// ±102400 that the draw narrows.
				Sprite.boundsMinX = 102400;
				Sprite.boundsMinY = 102400;
				Sprite.boundsMaxX = -102400;
				Sprite.boundsMaxY = -102400;
				Sprite.measureOnly = 1;
				sheet.drawAnimFrame( sequence, frame, x >> 8, y >> 8, flags & ~0x10000 );
				Sprite.measureOnly = 0;
				bounds[ 0 ] = Sprite.boundsMinX;
				bounds[ 1 ] = Sprite.boundsMinY;
				bounds[ 2 ] = Sprite.boundsMaxX;
				bounds[ 3 ] = Sprite.boundsMaxY;
			}
			else if ( sequence >= 0 )
			{
				Sprite sheet = spriteSheets[ spriteSet ];
				Sprite.boundsMinX = 102400;
				Sprite.boundsMinY = 102400;
				Sprite.boundsMaxX = -102400;
				Sprite.boundsMaxY = -102400;
				Sprite.measureOnly = 1;
				sheet.drawFrame( sequence, x >> 8, y >> 8, flags & ~0x10000 );
				Sprite.measureOnly = 0;
				bounds[ 0 ] = Sprite.boundsMinX;
				bounds[ 1 ] = Sprite.boundsMinY;
				bounds[ 2 ] = Sprite.boundsMaxX;
				bounds[ 3 ] = Sprite.boundsMaxY;
			}
			else if ( frame >= 0 )
			{
				spriteSheets[ spriteSet ].computeBounds( bounds, frame, x >> 8, y >> 8, flags & ~0x10000 );
			}
			// Pixels go back to fixed point and the frame offset is removed, matching draw.
			bounds[ 0 ] = ( bounds[ 0 ] << 8 ) - offsetX;
			bounds[ 1 ] = ( bounds[ 1 ] << 8 ) - offsetY;
			bounds[ 2 ] = ( bounds[ 2 ] << 8 ) - offsetX;
			bounds[ 3 ] = ( bounds[ 3 ] << 8 ) - offsetY;
			flags &= ~0x200000;
		}
		return bounds;
	}
	/**
	 * Visible when the box overlaps 0 to 176 px wide and 0 to 167 px high after the camera offset.
	 */
	public final void updateVisibility()
	{
		if ( ( flags & 0x100000 ) != 0 )
		{
			visibility = 15;
			return;
		}
		int viewX = camera.x;
		int viewY = camera.y;
		int[] box = getBounds();
		visibility = 0;
		if ( box[ 0 ] + viewX - 45056 < 0 && box[ 2 ] + viewX >= 0 && box[ 1 ] + viewY - 42752 < 0 && box[ 3 ] + viewY >= 0 )
		{
			visibility = 15;
		}
	}
	/**
	 * Script commands: trigger control (5, 11, 12), show and hide (13, 14), pause (15, 16), layer,
	 * dismantle, state changes, save and load, position, sequence, flags, spawner control and
	 * effects.
	 */
	public final void handleCommand( int command, int value, int extra )
	{
		switch ( command )
		{
		// Command 5 fires now, ignoring whether it fired before.
		case 5: 
			flags &= ~0x4000;
			fireTrigger();
			return;
		case 11: 
			flags |= 0x1000;
			flags &= ~0x4000;
			return;
		case 12: 
			flags &= ~0x1000;
			return;
		case 13: 
			flags &= ~0x800000;
			return;
		case 14: 
			flags |= 0x800000;
			return;
		case 15: 
			flags |= 0x80000;
			return;
		case 16: 
			flags &= ~0x80000;
			return;
		case 18: 
			layer = value;
			return;
		// Command 19 dismantles: sets the dismantle sequence and a countdown based on build
		// progress, remembers the previous state, frees the carrier and releases the site.
		case 19: 
			if ( !GameCanvas.isHashAInvalid() && type != 2 && ( type != 5 || attributes[ 0 ] != 6 ) )
			{
				short[] typeStats = unitTypes[ attributes[ 1 ] ];
				setSequence( typeStats[ 20 ] + attributes[ 17 ] );
				int progress = 0;
				// Under construction, the countdown starts lower by the share already built.
				// Example: 40 of 100 left gives 32, so 48 remain.
				if ( attributes[ 0 ] == 3 )
				{
					progress = attributes[ 24 ] * 80 / typeStats[ 0 ];
				}
				attributes[ 22 ] = 80 - progress;
				attributes[ 23 ] = attributes[ 0 ];
				attributes[ 0 ] = 6;
				if ( attributes[ 26 ] != -1 )
				{
					BattleUnit carrier;
					if ( ( carrier = GameCanvas.enemies[ attributes[ 26 ] ] ).attributes[ 0 ] == 4 )
					{
						carrier.attributes[ 41 ] = 0;
					}
					carrier.makeIdle();
					attributes[ 26 ] = -1;
				}
				if ( attributes[ 27 ] != -1 && GameCanvas.isMoving( attributes[ 27 ] ) )
				{
					GameCanvas.setActive( attributes[ 27 ] );
				}
				GameCanvas.playSound( 0, -1, 1 );
			}
			return;
		case 20: 
			attributes[ 0 ] = 4;
			return;
		case 21: 
			attributes[ 0 ] = 5;
			return;
		case 28: 
		{
			// save this unit into its record
			int offset = GameCanvas.findRecordOffset( code, GameCanvas.mapFlags, GameCanvas.spawnTimer );
			// A zero length means a new record, so the record count rises.
			if ( GameCanvas.getShort( GameCanvas.mapFlags, offset ) == 0 )
			{
				GameCanvas.spawnTimer++;
			}
			byte[] data = GameCanvas.mapFlags;
			int start = offset;
			// Record layout: length, code, type byte, flags, seven shorts, spriteSet, then every
			// attribute as an int; load reads the same order.
			offset += 2;
			int pos = GameCanvas.writeShort( data, offset, ( short ) code );
			data[ pos++ ] = ( byte ) type;
			pos = GameCanvas.writeInt( data, pos, flags );
			pos = GameCanvas.writeShort( data, pos, ( short ) ( x >> 8 ) );
			pos = GameCanvas.writeShort( data, pos, ( short ) ( y >> 8 ) );
			pos = GameCanvas.writeShort( data, pos, ( short ) sequence );
			pos = GameCanvas.writeShort( data, pos, ( short ) frame );
			pos = GameCanvas.writeShort( data, pos, ( short ) frameTimer );
			pos = GameCanvas.writeShort( data, pos, ( short ) cooldown );
			pos = GameCanvas.writeShort( data, pos, ( short ) layer );
			pos = GameCanvas.writeShort( data, pos, ( short ) spriteSet );
			if ( attributes != null )
			{
				for ( int i = 0; i < attributes.length; i++ )
				{
					pos = GameCanvas.writeInt( data, pos, attributes[ i ] );
				}
			}
			// The length is written last, counted from the start of the record.
			GameCanvas.writeShort( data, start, ( short ) ( pos - start ) );
			return;
		}
		case 29: 
		{
			// load this unit from its record
			int offset = GameCanvas.findRecordOffset( code, GameCanvas.mapFlags, GameCanvas.spawnTimer );
			if ( GameCanvas.getShort( GameCanvas.mapFlags, offset ) > 0 )
			{
				byte[] data = GameCanvas.mapFlags;
				// Skips length and code.
				offset += 4;
				type = data[ offset++ ];
				flags = GameCanvas.getInt( data, offset );
				offset += 4;
				x = GameCanvas.getShort( data, offset ) << 8;
				offset += 2;
				y = GameCanvas.getShort( data, offset ) << 8;
				offset += 2;
				sequence = GameCanvas.getShort( data, offset );
				offset += 2;
				frame = GameCanvas.getShort( data, offset );
				offset += 2;
				frameTimer = GameCanvas.getShort( data, offset );
				offset += 2;
				cooldown = GameCanvas.getShort( data, offset );
				offset += 2;
				layer = GameCanvas.getShort( data, offset );
				offset += 2;
				spriteSet = GameCanvas.getShort( data, offset );
				offset += 2;
				// Attributes load only into an existing array of the same length as when saved.
				if ( attributes != null )
				{
					for ( int i = 0; i < attributes.length; i++ )
					{
						attributes[ i ] = GameCanvas.getInt( data, offset );
						offset += 4;
					}
					return;
				}
			}
			return;
		}
		// Command 32 moves to pixel coordinates.
		case 32: 
			x = value << 8;
			y = extra << 8;
			flags |= 0x200000;
			return;
		case 33: 
			setSequence( value );
			return;
		// Commands 34 and 35 set and clear flag bits.
		case 34: 
			flags |= value;
			return;
		case 35: 
			flags &= ~value;
			return;
		case 39: 
			attributes[ 0 ] = 7;
			return;
		case 40: 
			attributes[ 0 ] = 3;
			return;
		case 41: 
			// Commands 41, 42 and 43 set site state 1, 0 or 2; leaving or entering state 2 keeps
			// the pending count right. States 0 and 1 hide the site.
			if ( attributes[ 0 ] != 1 )
			{
				if ( attributes[ 0 ] == 2 )
				{
					GameCanvas.decrementPending();
				}
				attributes[ 0 ] = 1;
				flags |= 0x800000;
				return;
			}
			break;
		case 42: 
			if ( attributes[ 0 ] != 0 )
			{
				if ( attributes[ 0 ] == 2 )
				{
					GameCanvas.decrementPending();
				}
				attributes[ 0 ] = 0;
				flags |= 0x800000;
				return;
			}
			break;
		case 43: 
			if ( attributes[ 0 ] != 2 )
			{
				attributes[ 0 ] = 2;
				GameCanvas.incrementPending();
				flags &= ~0x800000;
				setSequence( getAnimRowValue( 1 ) + attributes[ 17 ] );
				return;
			}
			break;
		case 46: 
			setState( value );
			return;
		case 47: 
			resetWave( value );
			return;
		// Commands 49 and 50 clear and set the spawner halt.
		case 49: 
			flags &= ~0x400000;
			return;
		case 50: 
			flags |= 0x400000;
			return;
		// Commands 51 and 52 play effects 4 and 6 at a pixel offset; 51 adds a sound.
		case 51: 
			spawnEffect( 48, 4, x + ( value << 8 ), y + ( extra << 8 ) );
			GameCanvas.playSound( 0, -1, 5 );
			break;
		case 52: 
			spawnEffect( 48, 6, x + ( value << 8 ), y + ( extra << 8 ) );
			return;
		default: 
			return;
		}
	}
	/**
	 * Centers on the 32 by 16 px tile. Example: x 70 px becomes 80.
	 */
	public final void snapToGrid()
	{
		x = ( ( x >> 8 ) / 32 << 5 ) + 16 << 8;
		if ( !GameCanvas.isHashAInvalid() )
		{
			y = ( ( y >> 8 ) / 16 << 4 ) + 8 << 8;
		}
	}
	/**
	 * Stores the task, the resource and amount to carry, and what to bring back, then routes from
	 * to to.
	 */
	private void startTransfer( int from, int to, int resource, int amount, int returnResource, int returnAmount, int task )
	{
		attributes[ 2 ] = task;
		attributes[ 36 ] = resource;
		attributes[ 37 ] = amount;
		attributes[ 38 ] = returnResource;
		attributes[ 39 ] = returnAmount;
		startRoute( from, to, false );
	}
	/**
	 * Marks the worker free (state 0, role 0) so findEntity can give it out again.
	 */
	private void makeIdle()
	{
		if ( GameCanvas.isHashBInvalid() )
		{
			return;
		}
		attributes[ 0 ] = 0;
		attributes[ 1 ] = 0;
	}
	/**
	 * Credits cargo to the owner and empties the worker; nothing happens with cargo 100 or no
	 * amount.
	 */
	private void refund( int ownerIndex, int resource, int amount, boolean announce )
	{
		if ( resource != 100 && amount > 0 )
		{
			BattleUnit owner;
			( owner = GameCanvas.levelObjects[ ownerIndex ] ).adjustStock( amount );
			if ( owner.attributes[ 1 ] != 14 && announce )
			{
				owner.announceResource( attributes[ 42 ], amount );
			}
			attributes[ 42 ] = 100;
			attributes[ 44 ] = 1;
			attributes[ 0 ] = 0;
		}
	}
	/**
	 * Role 1 workers flip attributes[42] between 0 and -1 every 40 ticks, which makes drawPointer
	 * blink.
	 */
	private void tickCooldown()
	{
		if ( attributes[ 1 ] == 1 )
		{
			if ( attributes[ 41 ] > 0 )
			{
				attributes[ 41 ] = attributes[ 41 ] - 1 >= 0 ? attributes[ 41 ] - 1 : 0;
				return;
			}
			attributes[ 42 ] = ~attributes[ 42 ];
			attributes[ 41 ] = 40;
		}
	}
	private void drawPointer()
	{
		// The pointer shows only while attributes[42] is 0.
		if ( attributes[ 42 ] != 0 )
		{
			return;
		}
		int px = x + camera.x >> 8;
		int py = ( y + camera.y >> 8 ) + 20;
		// Role 3 always uses frame 0; others use GameCanvas.healthLevel.
		int frameOffset = attributes[ 1 ] == 3 ? 0 : GameCanvas.healthLevel;
		spriteSheets[ 34 ].drawFrame( 0 + frameOffset, px, py, 0 );
	}
	/**
	 * Starts an effect in the first of ten pool entries not of type 32; when all are in use
	 * nothing plays.
	 */
	private static void spawnEffect( int spriteId, int sequenceId, int posX, int posY )
	{
		int freeIndex = -1;
		for ( int i = 0; i < 10; i++ )
		{
			if ( effects[ i ].type != 32 )
			{
				freeIndex = i;
				break;
			}
		}
		if ( freeIndex != -1 )
		{
			BattleUnit effect = effects[ freeIndex ];
			effect.type = 32;
			effect.spriteSet = 48;
			effect.x = posX;
			effect.y = posY;
			effect.setSequence( sequenceId );
		}
	}
}
