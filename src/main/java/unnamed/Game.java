/*
 * Runs a tile-based action game on a MIDP Canvas. run() loops about every 50 ms through
 * handleKeys, updateGameState and paint, and the integer gameState picks what each of them does
 * (for example 46 title, 34 play, 36 game over). Key presses are latched as bits in the static
 * keyFlags and cleared by the handler that consumes them or by keyReleased. Most images load from
 * packed resources one step per frame and are freed by nulling static fields. The visible map sits
 * in a 9x9 tile ring buffer patched one row or column at a time, and progress is kept in one
 * RecordStore record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run() holds the game loop, while keyPressed, keyReleased, hideNotify and showNotify arrive as
 * Canvas callbacks; both sides read and write the same keyFlags and visible fields.
 */
public final class Game extends Canvas implements Entity, Runnable {
	/**
	 * Top-left corner of the view in map pixels. The view is 128x116, since updateCamera clamps
	 * cameraX to mapCols*16-128 and cameraY to mapRows*16-116. It is static so inView and the tile
	 * redraw methods read it directly.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Assumed pixels per character for the typewriter's line-break test and for charsPerLine; real
	 * glyph widths from textFont are used only to position characters.
	 */
	public int charStep;
	public int boostSpeed;
	/**
	 * Pixels per movePlayer step. It starts at baseSpeed 4 and becomes boostSpeed 6 during
	 * power-up 1. During a knockback recoil it grows by 2 per frame, and updateHitRecoil then sets
	 * it back to 4.
	 */
	public int speed;
	public int baseSpeed;
	/**
	 * Player's top-left in map pixels. computeMove keeps it within 0..mapCols*16-16 and
	 * 0..mapRows*16-32, so the sprite counts as 16 wide and 32 tall, with its collision box in the
	 * lower half.
	 */
	public int playerX;
	public int playerY;
	/**
	 * Frames a power-up lasts: 100 for the speed boost and 1000 for the energy bonus, counted
	 * against powerUpTimer in checkLevelUp.
	 */
	public int boostTimeLimit;
	/**
	 * Map size in tiles, copied from mapHeights and mapWidths by loadLevel; every tile index in
	 * the class is x + y * mapCols.
	 */
	public int mapRows;
	public int mapCols;
	/**
	 * Energy added to maxEnergy while power-up 2 runs and taken back when it ends.
	 */
	public int hpBonus;
	/**
	 * Sixteen {height, pose} pairs indexed by skillFrame for the opening of the burst skill.
	 * drawBurstSkill lifts the caster by the height, which rises from 0 to 112 and falls back to
	 * 0. drawBurstCaster picks the trail by pose: 2 while rising, 3 while falling.
	 */
	public int[][] frameTable;
	/**
	 * Number shown by drawHealPopup; collectMapObject sets it to the 30 percent of maxHealth that
	 * updateHealState restores when the popup ends.
	 */
	public int popupValue;
	/**
	 * Source rectangles in trapImage for a kind 0 projectile, indexed by its direction. Entries 0
	 * and 3 are upright (6 and 8 px wide, 21 tall) for down and up; entries 1 and 2 lie flat for
	 * left and right.
	 */
	private static final int[][] arrowFrames;
	/**
	 * Fifty projectile slots, where a null slot is free. updateEnemyBullets moves and expires them
	 * and drawEnemyBullets draws them.
	 */
	public int[][] projectiles;
	/**
	 * One counter shared by every kind 1 projectile, set to 0 when a bullet deals damage. Each
	 * live kind 1 projectile adds 1 per frame, so two alive at once push it up by 2 per frame.
	 */
	public int animTick;
	public int skillCounter;
	public int maxEnergy;
	/**
	 * Kind of the last hit taken. A kind 3 wide shot gives 71 and other projectiles give 0.
	 * updateHitRecoil gives 42 and 71 a longer recoil with knockback and an extra 8 health loss.
	 */
	public int hitKind;
	/**
	 * Direction of the knockback, copied from the projectile's direction; -1 when no recoil is
	 * running.
	 */
	public int hitDirection;
	/**
	 * Frames a lingering projectile has spent on the player. Damage applies only while it is 0,
	 * and after the seventh overlapping frame the projectile is removed and the count reset. It is
	 * a single counter for all projectiles, and it also shifts the sword frame in
	 * drawEnemyBullets.
	 */
	public int monsterHitCount;
	/**
	 * Energy limit per player level, indexed by playerLevel - 1: 30 entries for levels 1 to 30.
	 */
	public int[] levelEnergyLimits;
	/**
	 * Chooses which end of the next map enterLevel places the player at: the start rectangle after
	 * moving forward (true), or the exit rectangle after moving back (false).
	 */
	public boolean atStart;
	public boolean musicOn;
	/**
	 * Top of the story text in state 10. It starts at 80 and drops 1 px per frame while any line
	 * is still below the top.
	 */
	public int textY;
	/**
	 * Off-screen 144x144 image holding 9x9 tiles, one tile more each way than the 128x116 view
	 * needs, so a view offset inside a tile is still covered. bufferGraphics draws into it.
	 */
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	/**
	 * Max health added on leaving each level, indexed by the level being left. This class never
	 * reads index 0, because levels start at 1.
	 */
	public int[] levelHpGain;
	/**
	 * Per-map flag: false stops spawnMapObjects from creating that map's type 7 object. It is
	 * saved with progress, and resetForLevel sets it back to true.
	 */
	public boolean[] bossSpawns;
	/**
	 * Hit points given to the type 7 object of each map, indexed by levelId.
	 */
	public int[] bossMaxHealth;
	/**
	 * Per-map flag that lets the exit rectangle lead on to the next map. resetForLevel copies it
	 * from Entity.initialLevelOpen, checkExitDialogs sets it for maps 3 to 5, and it is saved with
	 * progress.
	 */
	public boolean[] levelOpen;
	public boolean bossActive;
	/**
	 * Movement permissions read by updatePlayerInput. initLevel sets all four to true during
	 * updateGameState, after that frame's input has been handled, so a flag cleared later in the
	 * same update limits the next frame's input.
	 */
	public static boolean canMoveDown;
	public static boolean canMoveLeft;
	public static boolean canMoveRight;
	public static boolean canMoveUp;
	/**
	 * Horizontal bounds of dialog text in pixels (15 and 92, set by initTextLayout); the
	 * typewriter wraps once its estimated line end passes textRight.
	 */
	public int textRight;
	public int textLeft;
	public int attackCounter;
	/**
	 * Current health. It may go below zero, and checkGameOver ends the run when it does;
	 * checkLevelUp first clamps it to 0 when comboTwoArmed is set.
	 */
	public int health;
	/**
	 * Index into Entity.dialogues of the dialog to show next; saved with progress.
	 */
	public int dialogIndex;
	public int score;
	/**
	 * Map the player is on (0 to 7), which indexes exitRects, startRects and the map names;
	 * levelId is the map actually loaded.
	 */
	public int levelIndex;
	/**
	 * Chunk of the current page being typed out, cut from currentPage by showNextTextLine.
	 */
	public String visibleText;
	public int charIndex;
	/**
	 * Charge counters per skill slot, one tick per play frame. A slot becomes ready when count /
	 * 50 reaches 16, that is after 800 frames. drawSkillSlots draws a bar count / 50 pixels wide,
	 * from 0 to 15.
	 */
	public long[] pickupTimers;
	public int textCursorX;
	/**
	 * Ring-buffer origin in tiles (0 to 8): buffer column tileOffsetX and buffer row tileOffsetY
	 * hold the top-left visible tile.
	 */
	public int tileOffsetX;
	public int tileOffsetY;
	public int menuIndex;
	/**
	 * Number of type 3 drops collected. collectMapObject turns counts 0, 1, 2, 3 into skills 0, 1,
	 * 3, 2; after playing once, these unlock slots 0 to 3 in that order.
	 */
	public int itemCount;
	/**
	 * Level, score and slot states captured by checkGameOver, so that saveGame can write them in
	 * state 36 after loadSavedGame has replaced the live values.
	 */
	public int savedLevel;
	public int savedScore;
	public int pendingAction;
	public boolean[] savedItemReady;
	public boolean[] savedItemCharging;
	/**
	 * Map-change counter. In state 7 it counts up while bars close. In state 8 it counts from 20
	 * down past 0, and the new map is loaded at 18.
	 */
	public int transitionFrame;
	/**
	 * True during normal play. False while a dialog is open, which stops the play update in
	 * updateGameState and sends keys to handleTextInput.
	 */
	public boolean dialogReady;
	/**
	 * Appearance index 0 to 3 handed to each new Enemy, advanced through variantCounter in
	 * spawnMapObjects.
	 */
	public int variantIndex;
	/**
	 * Number of chunks the current dialog page splits into, computed by prepareTextPage.
	 */
	public int pageCount;
	/**
	 * Characters per dialog line by the charStep estimate: (92 - 15) / 5 + 1 = 16.
	 */
	public int charsPerLine;
	/**
	 * Walk cycle for playerFrame, one group of three frames per facing, played as stand, step,
	 * stand, other step.
	 */
	public int[] walkFramesDown;
	/**
	 * Skill slot whose icon is flying to the HUD in state 2; the slot is set ready when the flight
	 * ends.
	 */
	public int flyingSlot;
	/**
	 * Frame counter for the icon flight (10 frames) and the heal popup (15 frames).
	 */
	public int attackTimer;
	/**
	 * Player action: 0 idle or walking, 1 shot skill, 2 icon flight, 3 aura skill, 4 heal popup, 5
	 * sword strike, 6 hit recoil, 7 burst skill, 9 column skill. Non-zero states advance in
	 * updatePlayerState and take the place of walking input.
	 */
	public int playerState;
	/**
	 * Per-frame screen movement of the flying icon, one tenth of the distance to its HUD slot.
	 */
	public int velocityX;
	public int velocityY;
	/**
	 * Screen position of the flying icon or of the heal popup.
	 */
	public int effectX;
	public int effectY;
	/**
	 * Grows by one for each enemy cell loadLevel reads and drops as objects die; killCount counts
	 * deaths since the last spawnMapObjects.
	 */
	public int enemiesLeft;
	public int killCount;
	/**
	 * Per-map {x, y, w, h} rectangle at the map's entrance; standing in it sends the player back
	 * one map. Map 0's rectangle has zero size, so rectOverlaps never matches it. enterLevel also
	 * uses its corner as the arrival point.
	 */
	public int[][] startRects;
	/**
	 * playerFrame to face on arrival, indexed by the new levelIndex: nextLevel after going
	 * forward, prevLevel after going back. Values 1, 4 and 7 are down, left and right.
	 */
	public int[] nextLevel;
	/**
	 * Per-map exit rectangle, in the same form as startRects. The last map's rectangle is
	 * zero-sized, so that map has no exit. enterLevel places the player at its corner when coming
	 * back.
	 */
	public int[][] exitRects;
	public int[] prevLevel;
	/**
	 * Set when a new dialog chunk starts. The next paint redraws the scene and dialog box once.
	 * Later paints add only the selector and one character each, on top of what earlier frames
	 * drew.
	 */
	public boolean textDirty;
	/**
	 * Frame counter of the current player state, which is also the phase of every skill animation.
	 */
	public int skillFrame;
	/**
	 * Source rectangles in skillImage for the shot skill: 0 points up, 1 down, 2 left, 3 right.
	 * drawShotSkill maps facings 3, 0, 1, 2 onto them.
	 */
	public int[][] projectileRects;
	public static final Font textFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public int[][] burstRects;
	/**
	 * Cycles from 0 to 19, and /10 picks one of two rows for ready slot icons. checkLevelUp steps
	 * it once per ready slot per frame.
	 */
	public int itemSpin;
	public boolean[] figureSpawns;
	public int playerLevel;
	/**
	 * Speaker prefix of the current page, up to and including its ':'.
	 */
	public String speakerName;
	public int speakerNameLength;
	/**
	 * First visible line and total line count of a scrolling text page. Four lines show at once,
	 * so scrolling stops at menuItemCount - 4.
	 */
	public int menuScroll;
	public int menuItemCount;
	/**
	 * Three cast poses in castPoseImage; the aura and column skills alternate entries 1 and 2.
	 */
	public int[][] playerRects;
	public int[][] effectRects;
	/**
	 * Shared counter. It serves as the start-up and ending delay. In the menus it cycles 0 to 19,
	 * and its /10 * 2 pushes the side arrows out by 0 or 2 px.
	 */
	public static int transitionTimer;
	/**
	 * The constructor loads arrowImage and cursorImage from tile.bin. splashImage comes from there
	 * too and is replaced by cp.png when that loads. The other images load through loadMenuAssets,
	 * loadRunAssets and loadSkillImages and are freed by setting them to null.
	 */
	public static Image arrowImage;
	public static Image cursorImage;
	public static Image introImage;
	public static Image dialogImage;
	public static Image hitEffectImage;
	public static Image trapImage;
	public static Image enemy1AttackImage;
	public static Image enemy2AttackImage;
	public static Image enemy3AttackImage;
	public static Image bossImage;
	public static Image swordImage;
	public static Image monsterImage;
	public static Image enemy1Image;
	public static Image enemy2Image;
	public static Image enemy3Image;
	public static Image figureImage;
	public static Image enemy4Image;
	public static Image enemy5Image;
	public static Image enemy6Image;
	public static Image menuBackground;
	public static Image selectorImage;
	public static Image gameMenuImage;
	public static Image hudBarImage;
	public static Image helpMenuImage;
	public static Image playerStrikeImage;
	public static Image playerRecoilImage;
	public static Image playerStandImage;
	public static Image goldIconImage;
	public static Image titleImage;
	public static Image titleMenuImage;
	public static Image digitsImage;
	public static Image optionsMenuImage;
	public static Image itemIconsImage;
	public static Image skillImage;
	public static Image skillEffectImage;
	public static Image skillIconImage;
	public static Image burstImage;
	public static Image castPoseImage;
	public static Image specialEffectImage;
	public static Image splashImage;
	/**
	 * When set, updateMapObjects removes type 7 objects instead of updating them; spawnMapObjects
	 * clears it.
	 */
	public boolean enemiesFrozen;
	/**
	 * True while the current chunk is still being typed; advanceTextPage ignores keys until it
	 * turns false.
	 */
	public boolean textPending;
	/**
	 * Per-map event flags, 22 in all, saved with progress. checkExitDialogs uses some of them to
	 * run a dialog once, and triggerFired[1][3] and [7][2] keep the type 7 object from spawning
	 * again.
	 */
	public boolean[][] triggerFired;
	/**
	 * Skill slot flags indexed 0 to 3. Ready lets the slot's key start its skill and animates its
	 * icon. Charging makes checkLevelUp count pickupTimers toward ready.
	 */
	public boolean[] itemReady;
	public boolean comboTriggered;
	public boolean[] itemCharging;
	/**
	 * False between hideNotify and showNotify; during that time run() skips input and updates but
	 * still repaints.
	 */
	public boolean visible;
	public boolean pickupArmed;
	/**
	 * Set by checkComboKeys; it makes checkLevelUp clamp negative health to 0.
	 */
	public boolean comboTwoArmed;
	/**
	 * When false, updateMapObjects removes type 8 objects.
	 */
	public boolean enemySpawnEnabled;
	/**
	 * Ends the run loop, after which the midlet's forceQuit is called.
	 */
	private boolean exitRequested;
	// Bit set of pressed keys: digits 0-9 use 0x1..0x200, soft keys 0x400/0x800,
	// directions 0x1000 (left), 0x2000 (up), 0x4000 (right), 0x8000 (down), select 0x10000.
	public static int keyFlags;
	public int[] walkFramesLeft;
	/**
	 * Terrain table per map: 0 uses terrainTypeA, 1 B, 2 C. Maps 0-2, then 3 and 5, then 4, 6 and
	 * 7 share a table, the same grouping loadTileImages uses for tilesets.
	 */
	public int[] levelTerrain;
	/**
	 * Step counter for the stepwise loaders, advanced once per frame by updateGameState.
	 */
	public int loadStep;
	/**
	 * Active power-up: 0 none, 1 speed boost, 2 energy bonus. drawBonusIcon shows it and
	 * checkLevelUp ends it.
	 */
	public int powerUpType;
	public long powerUpTimer;
	/**
	 * Pages of the current dialog, each in the form speaker, ':', text.
	 */
	public String[] textPages;
	public int pageIndex;
	/**
	 * Value per overlay tile id: 1 blocks movement in hitsTerrain, 2 is redrawn above actors by
	 * drawWorld, 0 is neither. Ids past the end of the table count as 0.
	 */
	public int[] terrainTypeA;
	public int[] terrainTypeB;
	public int[] terrainTypeC;
	/**
	 * How the play images were requested: 0 new game, 1 load saved game, 2 resume from the in-game
	 * menu. States 56 and 8 branch on it.
	 */
	public int menuResult;
	public int menuSelection;
	public int[][] menuSourceRects;
	private GameMidlet midlet;
	public int hitEnemyId;
	public int hitEffectFrame;
	/**
	 * Menu (46 title or 47 in-game) that the options and help screens return to.
	 */
	private int previousMenu;
	/**
	 * Set on arrival in a map so that the exit or start zone the player lands in does not fire.
	 * checkDoorTriggers clears each flag once the player leaves that zone.
	 */
	public boolean touchingNext;
	public boolean touchingPrev;
	/**
	 * MIDI player. playMusic creates it once, and it is kept across stops unless stopMusic(0)
	 * closes it.
	 */
	private Player musicPlayer;
	public int[] pngHeader;
	/**
	 * Offset in currentPage where the next chunk starts.
	 */
	public int pageOffset;
	/**
	 * Ten burst positions {x, y, wave}, built by layoutBurstSlots when the burst skill starts and
	 * dropped when it ends.
	 */
	public int[][] burstSlots;
	/**
	 * Camera position at the last ring-buffer update. Comparing /16 against the new camera shows
	 * when a new tile row or column has come into view.
	 */
	public int lastCameraX;
	public int lastCameraY;
	public int[] walkFramesRight;
	/**
	 * 1-based player frame, 1 to 12. (playerFrame - 1) / 3 is the facing: 0 down, 1 left, 2 right,
	 * 3 up, the same codes movePlayer and projectiles use.
	 */
	public static int playerFrame;
	/**
	 * Player position in view coordinates (playerX - cameraX, playerY - cameraY), kept up to date
	 * by movePlayer, scrollCamera and resetPosition.
	 */
	public int screenX;
	public int screenY;
	/**
	 * Four slash frames in skillIconImage, each 175 px tall, for the column skill.
	 */
	public int[][] slashRects;
	// Each cell packs the base tile (value % 100), the overlay tile (value / 100 % 100)
	// and the enemy type (value / 10000).
	public static int[] mapTiles;
	/**
	 * Frame counter for the win and game-over screens and for the opening scene.
	 */
	public int stateTimer;
	public static int[] mapHeights;
	/**
	 * Map currently loaded, set by loadLevel; it indexes the terrain, boss and enemy level tables.
	 */
	public static int levelId;
	public static int[] mapWidths;
	/**
	 * Tileset of the loaded map, a sheet of 16x16 tiles that drawTileClipped addresses 1-based.
	 */
	public static Image tilesetImage;
	public int[][] playerBodyRects;
	/**
	 * Options entry: 0 turns music on, 1 turns it off.
	 */
	public int optionIndex;
	/**
	 * Map objects by slot; each Enemy is given its slot index when spawned.
	 */
	public Enemy[] mapObjects;
	public int mapObjectCount;
	private int gameState = 1;
	/**
	 * Number of lines produced by the last wrapText call.
	 */
	public int lineCount;
	/**
	 * Typewriter progress: lineCharCount counts characters on the current line, speaker name
	 * included; lineIndex is the line within the chunk, 0 or 1.
	 */
	public int lineCharCount;
	public int lineIndex;
	public String currentPage;
	/**
	 * Number of chunks of the current page shown so far.
	 */
	public int pageLineIndex;
	/**
	 * Characters per chunk: two lines of charsPerLine, minus the speaker name that occupies the
	 * start of the first line.
	 */
	public int pageStep;
	/**
	 * Cycles from 0 to 4; see spawnMapObjects.
	 */
	public int variantCounter;
	/**
	 * Line buffer of 100 entries filled by wrapText and read by the help pages and the story
	 * scroll.
	 */
	public String[] textLines;
	private long frameStartMillis;
	private long frameEndMillis;
	/**
	 * Stream kept open between a loader's step 0 and its closing step.
	 */
	public InputStream resourceStream;
	public int maxHealth;
	/**
	 * Score that must be exceeded for the next level; it grows by 1000 + 100 * level at each
	 * level-up.
	 */
	public int nextLevelScore;
	public int pageCounter;
	public int[] walkFramesUp;
	/**
	 * Position 0 to 3 in the current walk cycle.
	 */
	public int frameIndex;
	/**
	 * Origin that drawTileClipped restores the clip to, with a 176x208 size, after each tile.
	 */
	public static int clipOriginX;
	public static int clipOriginY;

	static {
		bufferImage = null;
		bufferGraphics = null;
		// Frame 1 is the standing frame facing down.
		playerFrame = 1;
		arrowFrames = new int[][]{{0, 0, 6, 21}, {6, 0, 22, 8}, {6, 12, 22, 9}, {27, 0, 8, 21}};
		canMoveLeft = true;
		canMoveRight = true;
		canMoveUp = true;
		canMoveDown = true;
	}

	/**
	 * Sets starting stats and tables, builds the 144x144 tile buffer and loads the splash, arrow
	 * and cursor images. mapTiles and the tileset are loaded later by startIntroLevel or
	 * enterLevel.
	 */
	public Game(GameMidlet midlet) {
		this.previousMenu = 1;
		this.projectiles = null;
		this.animTick = 0;
		this.mapObjects = new Enemy[80];
		this.dialogReady = true;
		this.exitRequested = false;
		this.loadStep = 0;
		this.stateTimer = 0;
		this.optionIndex = 0;
		this.musicOn = true;
		this.pngHeader = new int[]{137, 80, 78, 71, 13, 10, 26, 10};
		this.resourceStream = null;
		this.transitionFrame = 0;
		this.textDirty = false;
		this.textY = 80;
		this.textLines = null;
		this.maxHealth = 500;
		this.health = 500;
		this.playerLevel = 1;
		this.nextLevelScore = 1000;
		this.score = 0;
		this.pickupTimers = new long[]{0L, 0L, 0L, 0L};
		this.itemReady = new boolean[]{false, false, false, false};
		this.itemCharging = new boolean[]{false, false, false, false};
		this.itemSpin = 0;
		this.levelEnergyLimits = new int[]{100, 105, 110, 115, 120, 130, 140, 150, 160, 170, 185, 200, 215, 230, 245,
				265, 285, 305, 325, 345, 370, 395, 420, 445, 470, 500, 530, 560, 590, 620};
		this.hpBonus = 50;
		this.baseSpeed = 4;
		this.boostSpeed = 6;
		this.speed = 4;
		this.boostTimeLimit = 0;
		this.maxEnergy = 100;
		this.levelHpGain = new int[]{0, 25, 25, 25, 25, 40, 40, 40, 40, 40, 55, 55, 55, 55, 55, 70, 70, 70, 70, 70,
				85, 85, 85, 85, 85, 90, 90, 90, 90, 90};
		this.attackTimer = 0;
		this.flyingSlot = 0;
		this.playerState = 0;
		this.popupValue = 20;
		this.powerUpType = 0;
		this.powerUpTimer = 0L;
		this.menuSourceRects = new int[][]{{0, 11}, {12, 14}, {26, 13}, {39, 16}, {55, 13}, {68, 15}};
		this.menuScroll = 0;
		this.menuItemCount = 0;
		this.menuIndex = 0;
		this.charIndex = 0;
		this.lineCharCount = 0;
		this.lineIndex = 0;
		this.dialogIndex = 0;
		this.textCursorX = 0;
		this.textPending = true;
		this.charsPerLine = 0;
		this.textLeft = 0;
		this.textRight = 0;
		this.charStep = 5;
		this.pageStep = 0;
		this.bossActive = false;
		this.enemiesFrozen = false;
		this.bossMaxHealth = new int[]{0, 1500, 0, 0, 1500, 2625, 0, 3000};
		this.hitDirection = -1;
		this.monsterHitCount = 0;
		this.savedLevel = 0;
		this.savedScore = 0;
		this.savedItemReady = new boolean[]{false, false, false, false};
		this.savedItemCharging = new boolean[]{false, false, false, false};
		this.exitRects = new int[][]{{384, 336, 16, 16}, {336, 16, 16, 16}, {384, 32, 16, 16}, {464, 112, 16, 16},
				{464, 384, 16, 16}, {192, 64, 16, 16}, {256, 464, 16, 16}, {0, 0, 0, 0}};
		this.startRects = new int[][]{{0, 352, 0, 0}, {0, 288, 16, 16}, {48, 16, 16, 16}, {64, 48, 16, 16},
				{0, 80, 16, 16}, {384, 416, 16, 16}, {16, 80, 16, 16}, {400, 496, 16, 16}};
		this.nextLevel = new int[]{7, 7, 1, 1, 7, 4, 7, 4};
		this.prevLevel = new int[]{4, 1, 4, 4, 4, 1, 4, 0};
		this.atStart = true;
		this.levelIndex = 0;
		this.touchingNext = true;
		this.touchingPrev = true;
		this.figureSpawns = new boolean[]{true, true, true, true, true, true, true, true};
		this.bossSpawns = new boolean[]{true, true, true, true, true, true, true, true};
		this.levelOpen = new boolean[8];
		this.hitKind = 0;
		this.enemySpawnEnabled = true;
		this.killCount = 0;
		this.pendingAction = 0;
		this.itemCount = 0;
		this.attackCounter = 0;
		this.hitEffectFrame = 0;
		this.hitEnemyId = -1;
		this.pickupArmed = false;
		this.lastCameraX = 0;
		this.lastCameraY = 0;
		this.walkFramesUp = new int[]{10, 11, 10, 12};
		this.walkFramesDown = new int[]{1, 2, 1, 3};
		this.walkFramesLeft = new int[]{4, 5, 4, 6};
		this.walkFramesRight = new int[]{7, 8, 7, 9};
		this.frameIndex = 0;
		this.menuResult = 0;
		this.pageCounter = 0;
		this.textPages = null;
		this.currentPage = null;
		this.visibleText = null;
		this.speakerName = null;
		this.pageIndex = 0;
		this.pageLineIndex = 0;
		this.speakerNameLength = 0;
		this.pageCount = 0;
		this.pageOffset = 0;
		this.comboTriggered = false;
		this.comboTwoArmed = false;
		this.projectileRects = new int[][]{{0, 0, 16, 34}, {16, 0, 16, 34}, {32, 0, 34, 16}, {32, 16, 34, 17}};
		this.slashRects = new int[][]{{0, 0, 22, 175}, {22, 0, 26, 175}, {48, 0, 28, 175}, {78, 0, 25, 175}};
		this.burstRects = new int[][]{{0, 0, 52, 43}, {54, 0, 45, 43}, {0, 46, 53, 43}, {54, 46, 43, 43}};
		this.playerBodyRects = new int[][]{{0, 0, 54, 55}, {54, 0, 56, 55}, {0, 55, 54, 55}, {54, 55, 55, 55}};
		this.playerRects = new int[][]{{0, 0, 17, 41}, {18, 0, 19, 41}, {37, 0, 20, 41}};
		this.effectRects = new int[][]{{0, 0, 19, 30}, {25, 0, 21, 38}, {49, 0, 20, 39}, {0, 34, 22, 41},
				{22, 39, 23, 33}, {45, 38, 24, 34}, {0, 47, 22, 33}, {23, 77, 23, 30}};
		this.frameTable = new int[][]{{0, 0}, {8, 1}, {32, 2}, {48, 2}, {64, 2}, {80, 2}, {96, 2}, {112, 3},
				{112, 3}, {96, 3}, {80, 3}, {64, 3}, {48, 3}, {32, 3}, {8, 4}, {0, 5}};
		this.triggerFired = new boolean[][]{{false, false}, {false, false, false, false}, {false, false},
				{false, false, false}, {false, false, false}, {false, false, false, false}, {false},
				{false, false, false}};
		this.levelTerrain = new int[]{0, 0, 0, 1, 2, 1, 2, 2};
		this.terrainTypeA = new int[]{0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0, 0,
				0, 1, 0, 1, 1, 1, 1, 0, 2, 2, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0};
		this.terrainTypeB = new int[]{0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1,
				1, 1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1};
		this.terrainTypeC = new int[]{0, 1, 1, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1,
				1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 2, 2, 2, 1, 2, 0, 0, 0, 1, 1, 1, 2, 1, 0, 0, 0,
				1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1};
		this.burstSlots = null;
		this.visible = true;
		this.midlet = midlet;
		setFullScreenMode(true);
		keyFlags = 0;
		bufferImage = Image.createImage(144, 144);
		bufferGraphics = bufferImage.getGraphics();
		this.gameState = 1;
		mapWidths = new int[]{25, 30, 25, 30, 30, 25, 30, 32};
		mapHeights = new int[]{25, 25, 25, 30, 30, 30, 30, 32};
		initTextLayout();
		cameraX = 0;
		cameraY = 0;
		// Index 8 is the start-up entry of loadTileImages' mode table: it loads the splash, arrow
		// and cursor images rather than a tileset.
		loadTileImages(8);
		transitionTimer = 0;
		this.textLines = new String[100];
		// Fixed at 50 slots. updateEnemyBullets and drawEnemyBullets visit every slot, so the
		// array must exist before play starts.
		this.projectiles = new int[50][];
	}

	/**
	 * Tests every tile the box from (x, y) to (x + w, y + h) touches, edges included, using the
	 * overlay id (value / 100 % 100) in the chosen terrain table; 1 means solid. Example: x 33, y
	 * 49, w and h 14 covers tile columns 2..2 and rows 3..3, a single cell. On map 7 the base tile
	 * (value % 100) is also checked against table C.
	 */
	private boolean hitsTerrain(int x, int y, int w, int h, int terrainType) {
		int tileX1 = x / 16;
		int tileY1 = y / 16;
		int tileX2 = (x + w) / 16;
		int tileY2 = (y + h) / 16;
		for (int checkX = tileX1; checkX <= tileX2; ++checkX) {
			for (int checkY = tileY1; checkY <= tileY2; ++checkY) {
				int tileIdx;
				// Indexes past the array are skipped, so cells beyond the end of mapTiles count as
				// open.
				if ((tileIdx = checkX + checkY * this.mapCols) < mapTiles.length) {
					if (terrainType == 0) {
						if (mapTiles[tileIdx] / 100 % 100 < this.terrainTypeA.length
								&& this.terrainTypeA[mapTiles[tileIdx] / 100 % 100] == 1) {
							return true;
						}
					} else if (terrainType == 1) {
						if (mapTiles[tileIdx] / 100 % 100 < this.terrainTypeB.length
								&& this.terrainTypeB[mapTiles[tileIdx] / 100 % 100] == 1) {
							return true;
						}
					} else if (terrainType == 2) {
						if (mapTiles[tileIdx] / 100 % 100 < this.terrainTypeC.length
								&& this.terrainTypeC[mapTiles[tileIdx] / 100 % 100] == 1) {
							return true;
						}
						if (levelId == 7 && mapTiles[tileIdx] % 100 < this.terrainTypeC.length
								&& this.terrainTypeC[mapTiles[tileIdx] % 100] == 1) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Scrolls the about page. The right soft key returns to the title, up or 2 moves up a line,
	 * and down or 8 moves down a line, stopping once the last four lines are showing.
	 */
	private void updateAboutScroll() {
		if ((keyFlags & 0x800) != 0) {
			this.menuScroll = 0;
			this.menuItemCount = 0;
			this.gameState = 46;
			keyFlags &= ~0x800;
		}
		if ((keyFlags & 0x2000) != 0 || (keyFlags & 4) != 0) {
			if (this.menuScroll > 0) {
				--this.menuScroll;
			}
			// Clearing every key makes one press scroll exactly one line.
			keyFlags = 0;
		}
		if ((keyFlags & 0x8000) != 0 || (keyFlags & 0x100) != 0) {
			if (this.menuScroll < this.menuItemCount - 4) {
				++this.menuScroll;
			}
			keyFlags = 0;
		}
	}

	/**
	 * Each projectile is {x, y, direction 0-3, speed, kind, age}. Kind 0 hits once and speeds up
	 * by 2 per frame until its speed passes 20. Kind 1 lasts while the shared animTick stays
	 * within 30. Kinds 2 and 3 live 40 frames and move only until age 30. Kind 3 uses the 144x20
	 * box of touchesWideShot, the size of its drawn frame.
	 */
	private void updateEnemyBullets() {
		// Slots are scanned in order. A kind 0 hit returns early, so later slots are not advanced
		// on that frame.
		for (int bulletIdx = 0; bulletIdx < 50; ++bulletIdx) {
			if (this.projectiles[bulletIdx] != null) {
				if (this.projectiles[bulletIdx][4] != 3
						&& touchesShot(this.projectiles[bulletIdx][0], this.projectiles[bulletIdx][1])) {
					// Damage lands only when the player is idle or striking and monsterHitCount is
					// 0. With the loss applied when updateHitRecoil ends, a kind 0 hit costs 6 +
					// 10 = 16 health and a kind 3 hit 12 + 10 + 8 = 30.
					if ((this.playerState == 0 || this.playerState == 5) && this.monsterHitCount == 0) {
						this.playerState = 6;
						this.health -= 6;
						this.hitDirection = this.projectiles[bulletIdx][2];
						this.skillFrame = 0;
						this.animTick = 0;
						this.hitKind = 0;
					}
					if (this.projectiles[bulletIdx][4] == 0) {
						this.projectiles[bulletIdx] = null;
						return;
					}
					// Projectiles other than kind 0 do not move while touching the player, because
					// movement is only in the else branch, so they keep overlapping. Each
					// overlapping frame counts, and the seventh removes this projectile. The
					// counter is shared, so overlaps from different projectiles add together.
					++this.monsterHitCount;
					if (this.monsterHitCount > 6) {
						this.monsterHitCount = 0;
						this.projectiles[bulletIdx] = null;
					}
				} else if (this.projectiles[bulletIdx][4] == 3
						&& touchesWideShot(this.projectiles[bulletIdx][0], this.projectiles[bulletIdx][1])) {
					// A wide shot damages on each frame it finds the player idle or striking. The
					// recoil it starts (state 6) blocks further damage until its 6 recoil frames
					// end.
					if ((this.playerState == 0 || this.playerState == 5) && this.playerState != 6) {
						this.playerState = 6;
						this.health -= 12;
						this.hitDirection = this.projectiles[bulletIdx][2];
						this.hitKind = 71;
						this.skillFrame = 0;
					}
				} else {
					// The projectile is not touching the player: its speed or age changes first,
					// and it moves only if it is still alive.
					if (this.projectiles[bulletIdx][4] == 0) {
						this.projectiles[bulletIdx][3] += 2;
						if (this.projectiles[bulletIdx][3] > 20) {
							this.projectiles[bulletIdx] = null;
						}
					} else if (this.projectiles[bulletIdx][4] == 1) {
						this.projectiles[bulletIdx][3] = 3;
						++this.animTick;
						if (this.animTick > 30) {
							this.projectiles[bulletIdx] = null;
							this.animTick = 0;
						}
					} else if (this.projectiles[bulletIdx][4] == 2) {
						this.projectiles[bulletIdx][3] = 3;
						this.projectiles[bulletIdx][5]++;
						if (this.projectiles[bulletIdx][5] > 40) {
							this.projectiles[bulletIdx] = null;
						}
					} else if (this.projectiles[bulletIdx][4] == 3) {
						this.projectiles[bulletIdx][3] = 3;
						this.projectiles[bulletIdx][5]++;
						if (this.projectiles[bulletIdx][5] > 40) {
							this.projectiles[bulletIdx] = null;
						}
					}
					// Kinds 0 and 1 move on every frame they survive. Kinds 2 and 3 stop at age 30
					// and stay still for their last 10 frames.
					if (this.projectiles[bulletIdx] != null
							&& (this.projectiles[bulletIdx][4] <= 1
									|| (this.projectiles[bulletIdx][4] == 2 && this.projectiles[bulletIdx][5] < 30)
									|| (this.projectiles[bulletIdx][4] == 3 && this.projectiles[bulletIdx][5] < 30))) {
						// Direction codes match computeMove: 0 down, 1 left, 2 right, 3 up.
						switch (this.projectiles[bulletIdx][2]) {
							case 0:
								this.projectiles[bulletIdx][1] += this.projectiles[bulletIdx][3];
								break;
							case 1:
								this.projectiles[bulletIdx][0] -= this.projectiles[bulletIdx][3];
								break;
							case 2:
								this.projectiles[bulletIdx][0] += this.projectiles[bulletIdx][3];
								break;
							case 3:
								this.projectiles[bulletIdx][1] -= this.projectiles[bulletIdx][3];
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Strike frames are 30x32 cells numbered facing + 1; the upward frame (4) is drawn 2 px left
	 * and 1 px up.
	 */
	private void drawPlayerStrike(Graphics gfx, int strikeFrame) {
		int dx = this.screenX;
		int dy = this.screenY;
		if (strikeFrame == 4) {
			--dy;
			dx = this.screenX - 2;
		}
		drawTileClipped(gfx, playerStrikeImage, dx, dy, strikeFrame, 30, 32);
	}

	/**
	 * Used by state 8. It redraws the map, then 11 bars of barWidth px at 16 px spacing in the
	 * current colour. As transitionFrame counts from 15 toward 0, the bars thin out and reveal the
	 * new map.
	 */
	private void drawFlashBars(Graphics gfx, int barWidth) {
		drawBackground(gfx);
		for (int i = 0; i < 11; ++i) {
			gfx.fillRect(i * 16, 0, barWidth, 208);
		}
	}

	/**
	 * Used by state 7 with widths rising from 0. The map is drawn only while bars are 1 px or
	 * narrower, so wider bars land on the previous frame and thicken until 16 px bars cover the
	 * 176 px width.
	 */
	private void drawFadeBars(Graphics gfx, int barWidth) {
		if (barWidth <= 1) {
			drawBackground(gfx);
		}
		for (int i = 0; i < 11; ++i) {
			gfx.fillRect(i * 16, 0, barWidth, 208);
		}
	}

	/**
	 * Wraps greedily by pixel width into textLines, breaking between any two characters, even
	 * inside a word; a character that would pass maxWidth starts the next line. Returns the line
	 * count and stores it in lineCount. An empty string returns 0 and leaves lineCount and
	 * textLines unchanged. Example: 6 px glyphs with maxWidth 108 give 18 characters per line.
	 */
	private int wrapText(String text, int maxWidth) {
		int lineChars = 0;
		int lineTotal = 0;
		int lineWidth = 0;
		int lineIdx = 0;
		int lineStart = 0;
		for (int i = 0; i < text.length(); ++i) {
			int cw = textFont.charWidth(text.charAt(i));
			// The last character closes the final line with everything left from lineStart.
			if (i == text.length() - 1) {
				this.textLines[lineIdx] = text.substring(lineStart);
				++lineTotal;
				this.lineCount = lineTotal;
				return lineTotal;
			}
			if (lineWidth >= 0 && lineWidth + cw <= maxWidth) {
				lineWidth += cw;
				++lineChars;
			} else {
				this.textLines[lineIdx] = text.substring(lineStart, lineStart + lineChars);
				lineStart += lineChars;
				lineChars = 1;
				lineWidth = cw;
				++lineIdx;
				++lineTotal;
			}
		}
		return lineTotal;
	}

	// Packed images are stored without the PNG signature; it is prepended before decoding.
	private Image readImage(InputStream is, int size) throws IOException {
		byte data[] = new byte[size + 8];
		for (int k = 0; k < 8; ++k) {
			data[k] = (byte) this.pngHeader[k];
		}
		// readFully blocks until size bytes arrive or throws EOFException, so a short resource
		// fails the load.
		new DataInputStream(is).readFully(data, 8, data.length - 8);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Same as readImage, except the body size comes first in the stream as a 4-byte big-endian
	 * int; menu.bin and run.bin are sequences of such entries.
	 */
	private Image readLengthImage(InputStream is) throws IOException {
		int size = readBigEndianInt(is);
		byte data[] = new byte[size + 8];
		for (int k = 0; k < 8; ++k) {
			data[k] = (byte) this.pngHeader[k];
		}
		new DataInputStream(is).readFully(data, 8, data.length - 8);
		return Image.createImage(data, 0, data.length);
	}

	private void loadMenuAssets() throws IOException {
		// Driven by loadStep, one image per call. Step 0 opens the file, steps 1-7 must read the
		// images in their stored order, and step 8 closes and drops the stream.
		switch (this.loadStep) {
			case 0:
				this.resourceStream = openResource("/images/menu.bin");
				return;
			case 1:
				titleImage = readLengthImage(this.resourceStream);
				return;
			case 2:
				titleMenuImage = readLengthImage(this.resourceStream);
				return;
			case 3:
				menuBackground = readLengthImage(this.resourceStream);
				return;
			case 4:
				gameMenuImage = readLengthImage(this.resourceStream);
				return;
			case 5:
				selectorImage = readLengthImage(this.resourceStream);
				return;
			case 6:
				helpMenuImage = readLengthImage(this.resourceStream);
				return;
			case 7:
				optionsMenuImage = readLengthImage(this.resourceStream);
				return;
			case 8:
				this.resourceStream.close();
				this.resourceStream = null;
				System.gc();
				break;
			default:
				break;
		}
	}

	private void loadRunAssets() throws IOException {
		// Same stepping for the play images, steps 0-22. Step 8 reads nothing, so figureImage shares
		// hitEffectImage and the stream does not move. Steps 23 and 24, which state 56 also runs,
		// do nothing.
		switch (this.loadStep) {
			case 0:
				this.resourceStream = openResource("/images/run.bin");
				return;
			case 1:
				playerStandImage = readLengthImage(this.resourceStream);
				return;
			case 2:
				playerStrikeImage = readLengthImage(this.resourceStream);
				return;
			case 3:
				playerRecoilImage = readLengthImage(this.resourceStream);
				return;
			case 4:
				hitEffectImage = readLengthImage(this.resourceStream);
				return;
			case 5:
				enemy1Image = readLengthImage(this.resourceStream);
				return;
			case 6:
				enemy2Image = readLengthImage(this.resourceStream);
				return;
			case 7:
				enemy3Image = readLengthImage(this.resourceStream);
				return;
			case 8:
				figureImage = hitEffectImage;
				return;
			case 9:
				enemy4Image = readLengthImage(this.resourceStream);
				return;
			case 10:
				enemy5Image = readLengthImage(this.resourceStream);
				return;
			case 11:
				enemy6Image = readLengthImage(this.resourceStream);
				return;
			case 12:
				enemy1AttackImage = readLengthImage(this.resourceStream);
				return;
			case 13:
				enemy2AttackImage = readLengthImage(this.resourceStream);
				// This step has no entry of its own in the file: enemy3AttackImage reuses
				// enemy1AttackImage.
				enemy3AttackImage = enemy1AttackImage;
				return;
			case 14:
				swordImage = readLengthImage(this.resourceStream);
				return;
			case 15:
				monsterImage = readLengthImage(this.resourceStream);
				return;
			case 16:
				trapImage = readLengthImage(this.resourceStream);
				return;
			case 17:
				bossImage = readLengthImage(this.resourceStream);
				return;
			case 18:
				goldIconImage = readLengthImage(this.resourceStream);
				return;
			case 19:
				digitsImage = readLengthImage(this.resourceStream);
				return;
			case 20:
				hudBarImage = readLengthImage(this.resourceStream);
				return;
			case 21:
				itemIconsImage = readLengthImage(this.resourceStream);
				return;
			case 22:
				this.resourceStream.close();
				this.resourceStream = null;
				System.gc();
				break;
			default:
				break;
		}
	}

	private void layoutBurstSlots() {
		// Ten screen positions around the player, fixed at cast time. Column 2 is the wave (0-3)
		// that sets when each burst starts in drawBurstSkill.
		this.burstSlots = new int[10][3];
		// The centre is 20 px up and left of the player's screen position, and slots lie 40 to 70
		// px out from it. Waves go round the ring: wave 0 lower right; wave 1 right and upper
		// right; wave 2 top, upper left and left; wave 3 lower left and bottom.
		int centerX = this.screenX - 20;
		int centerY = this.screenY - 20;
		burstSlots[0][0] = centerX + 50 - 10;
		burstSlots[0][1] = centerY + 50 - 10;
		burstSlots[0][2] = 0;
		burstSlots[8][0] = centerX + 50 + 10 + 10;
		burstSlots[8][1] = centerY + 15;
		burstSlots[8][2] = 0;
		burstSlots[1][0] = centerX + 50 + 10 + 10;
		burstSlots[1][1] = centerY - 15;
		burstSlots[1][2] = 1;
		burstSlots[3][0] = centerX + 50 - 10;
		burstSlots[3][1] = centerY - 50 + 10;
		burstSlots[3][2] = 1;
		burstSlots[6][0] = centerX;
		burstSlots[6][1] = centerY - 50;
		burstSlots[6][2] = 2;
		burstSlots[7][0] = centerX - 50 + 10;
		burstSlots[7][1] = centerY - 50 + 10;
		burstSlots[7][2] = 2;
		burstSlots[5][0] = centerX - 50 - 10 - 10;
		burstSlots[5][1] = centerY - 15;
		burstSlots[5][2] = 2;
		burstSlots[9][0] = centerX - 50 - 10 - 10;
		burstSlots[9][1] = centerY + 15;
		burstSlots[9][2] = 3;
		burstSlots[4][0] = centerX - 50 + 10;
		burstSlots[4][1] = centerY + 50 - 10;
		burstSlots[4][2] = 3;
		burstSlots[2][0] = centerX;
		burstSlots[2][1] = centerY + 50;
		burstSlots[2][2] = 3;
	}

	/**
	 * Any key advances the dialog. Keys are cleared even while a chunk is still typing, when
	 * advanceTextPage does nothing.
	 */
	private void handleTextInput() {
		if (keyFlags != 0) {
			advanceTextPage();
			keyFlags = 0;
		}
	}

	/**
	 * Shows four entries of Entity.aboutLines starting at menuScroll, so the list needs at least
	 * four entries. A triangle at x 50 marks more text below, and one at x 70 marks more above.
	 */
	private void drawAboutPage(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		for (int row = 0; row < 4; ++row) {
			gfx.setFont(textFont);
			gfx.drawString(Entity.aboutLines[row + this.menuScroll], 15, 40 + 18 * row, 20);
		}
		if (this.menuScroll < this.menuItemCount - 4) {
			drawTriangleDown(gfx, 50, 115, 65280);
		}
		if (this.menuScroll > 0) {
			drawTriangleUp(gfx, 70, 115, 65280);
		}
		drawSoftKeys(gfx, 1);
	}

	/**
	 * Positions are map pixels minus the camera. Kinds 1 and 2 cycle three 16x33 sword frames
	 * drawn 20 px above y. Kind 3 picks one of the 144x20 rows of monsterImage by age / 10.
	 */
	private void drawEnemyBullets(Graphics gfx) {
		for (int bulletIdx = 0; bulletIdx < 50; ++bulletIdx) {
			if (this.projectiles[bulletIdx] != null) {
				if (this.projectiles[bulletIdx][4] == 0) {
					drawFrame(gfx, trapImage, this.projectiles[bulletIdx][0] - cameraX,
							this.projectiles[bulletIdx][1] - cameraY, arrowFrames[this.projectiles[bulletIdx][2]]);
				} else if (this.projectiles[bulletIdx][4] == 1) {
					drawImageRegion(gfx, swordImage, this.projectiles[bulletIdx][0] - cameraX,
							this.projectiles[bulletIdx][1] - cameraY - 20,
							(this.animTick + this.monsterHitCount) % 3 * 16, 0, 16, 33, 20);
				} else if (this.projectiles[bulletIdx][4] == 2) {
					drawImageRegion(gfx, swordImage, this.projectiles[bulletIdx][0] - cameraX,
							this.projectiles[bulletIdx][1] - cameraY - 20,
							(this.projectiles[bulletIdx][5] + this.monsterHitCount) % 3 * 16, 0, 16, 33, 20);
				} else if (this.projectiles[bulletIdx][4] == 3) {
					drawImageRegion(gfx, monsterImage, this.projectiles[bulletIdx][0] - cameraX,
							this.projectiles[bulletIdx][1] - cameraY, 0, this.projectiles[bulletIdx][5] / 10 * 20,
							144, 20, 20);
				}
			}
		}
	}

	/**
	 * Shows maxHealth, then the separator glyph at digit-sheet x 70, then health. With maxHealth
	 * 500, dw is 3, so the glyph sits at x 39 and health starts at x 43.
	 */
	private void drawHud(Graphics gfx) {
		drawImageRegion(gfx, hudBarImage, 0, 1, 22, 0, 21, 11, 20);
		int dw = drawNumber(gfx, 18, 2, this.maxHealth);
		drawImageRegion(gfx, digitsImage, 18 + dw * 7, 2, 70, 0, 7, 7, 20);
		drawNumber(gfx, 19 + dw * 8, 2, this.health);
	}

	/**
	 * Draws the 1-based cell frameIndex of a sheet of tw x th cells laid out row by row. Example:
	 * a 63 px wide sheet of 21x32 cells has 3 columns, so frame 5 is column 1, row 1, and the
	 * image is shifted by (-21, -32). The clip is then reset to 176x208 at clipOriginX and
	 * clipOriginY.
	 */
	private static void drawTileClipped(Graphics gfx, Image img, int dx, int dy, int frameIndex, int tw, int th) {
		gfx.setClip(dx, dy, tw, th);
		int cols = img.getWidth() / tw;
		gfx.drawImage(img, dx - (frameIndex - 1) % cols * tw, dy - (frameIndex - 1) / cols * th, 20);
		gfx.setClip(clipOriginX, clipOriginY, 176, 208);
	}

	private void drawFrame(Graphics gfx, Image img, int dx, int dy, int[] r) {
		drawImageRegion(gfx, img, dx, dy, r[0], r[1], r[2], r[3], 20);
	}

	/**
	 * Copies the sw x sh region at (sx, sy) of img to (dx, dy) by clipping to the target and
	 * shifting the whole image; anchor 20 is TOP | LEFT. The clip is then reset to the full
	 * 176x208 area.
	 */
	private static void drawImageRegion(Graphics gfx, Image img, int dx, int dy, int sx, int sy, int sw, int sh,
			int anchor) {
		gfx.setClip(dx, dy, sw, sh);
		gfx.drawImage(img, dx - sx, dy - sy, anchor);
		gfx.setClip(0, 0, 176, 208);
	}

	private void drawSelector(Graphics gfx) {
		drawImageRegion(gfx, arrowImage, 110, 103 + this.menuIndex / 10 * 4, 28, 0, 14, 14, 20);
	}

	/**
	 * Draws one character of visibleText per paint, relying on earlier characters staying on
	 * screen. The wrap test uses the charStep estimate: with textLeft 15 and textRight 92, a line
	 * breaks once lineCharCount reaches 16. drawDialogBox counts the speaker name into
	 * lineCharCount, so the first line breaks sooner. Typing stops after the second line or at the
	 * end of the chunk, which resets the counters and clears textPending.
	 */
	private void drawTypewriterText(Graphics gfx) {
		if (this.textPending) {
			if (this.textLeft + this.charStep * this.lineCharCount > this.textRight) {
				++this.lineIndex;
				this.lineCharCount = 0;
				this.textCursorX = 0;
				if (this.lineIndex == 2) {
					this.textPending = false;
					this.lineIndex = 0;
					this.lineCharCount = 0;
					this.charIndex = 0;
					this.textCursorX = 0;
					return;
				}
			}
			if (this.charIndex == this.visibleText.length()) {
				this.textPending = false;
				this.lineIndex = 0;
				this.lineCharCount = 0;
				this.charIndex = 0;
				this.textCursorX = 0;
				return;
			}
			int cw = textFont.charWidth(this.visibleText.charAt(this.charIndex));
			gfx.setColor(107, 23, 1);
			gfx.setFont(textFont);
			// Lines are 16 px apart, starting from y 79, the y of the speaker name.
			gfx.drawString(String.valueOf(this.visibleText.charAt(this.charIndex)), this.textLeft + this.textCursorX,
					this.lineIndex * 16 + 8 + 83 - 12, 20);
			this.textCursorX += cw;
			this.charIndex++;
			this.lineCharCount++;
		}
	}

	/**
	 * Shows three bolts per cast, visible on frames 0-11, 5-15 and 9-19 of the 20-frame skill.
	 * Each starts 16, 48 or 80 px from the player and slides 0 to 24 px outward in a 4-frame loop.
	 * dir is the facing: 0 down, 3 up, 1 left, 2 right.
	 */
	private void drawShotSkill(Graphics gfx, int dir) {
		if (dir == 0) {
			if (this.skillFrame < 12) {
				drawFrame(gfx, skillImage, this.screenX, this.screenY + 16 + 8 * (this.skillFrame % 4),
						this.projectileRects[1]);
			}
			if (this.skillFrame > 4 && this.skillFrame < 16) {
				drawFrame(gfx, skillImage, this.screenX, this.screenY + 48 + 8 * (this.skillFrame % 4),
						this.projectileRects[1]);
			}
			if (this.skillFrame > 8 && this.skillFrame < 20) {
				drawFrame(gfx, skillImage, this.screenX, this.screenY + 80 + 8 * (this.skillFrame % 4),
						this.projectileRects[1]);
			}
			return;
		}
		if (dir == 3) {
			if (this.skillFrame < 12) {
				drawFrame(gfx, skillImage, this.screenX, this.screenY - 16 - 8 * (this.skillFrame % 4),
						this.projectileRects[0]);
			}
			if (this.skillFrame > 4 && this.skillFrame < 16) {
				drawFrame(gfx, skillImage, this.screenX, this.screenY - 48 - 8 * (this.skillFrame % 4),
						this.projectileRects[0]);
			}
			if (this.skillFrame > 8 && this.skillFrame < 20) {
				drawFrame(gfx, skillImage, this.screenX, this.screenY - 80 - 8 * (this.skillFrame % 4),
						this.projectileRects[0]);
			}
			return;
		}
		if (dir == 1) {
			if (this.skillFrame < 12) {
				drawFrame(gfx, skillImage, this.screenX - 16 - 8 * (this.skillFrame % 4), this.screenY + 8,
						this.projectileRects[2]);
			}
			if (this.skillFrame > 4 && this.skillFrame < 16) {
				drawFrame(gfx, skillImage, this.screenX - 48 - 8 * (this.skillFrame % 4), this.screenY + 8,
						this.projectileRects[2]);
			}
			if (this.skillFrame > 8 && this.skillFrame < 20) {
				drawFrame(gfx, skillImage, this.screenX - 80 - 8 * (this.skillFrame % 4), this.screenY + 8,
						this.projectileRects[2]);
			}
			return;
		}
		if (dir == 2) {
			if (this.skillFrame < 12) {
				drawFrame(gfx, skillImage, this.screenX + 16 + 8 * (this.skillFrame % 4), this.screenY + 8,
						this.projectileRects[3]);
			}
			if (this.skillFrame > 4 && this.skillFrame < 16) {
				drawFrame(gfx, skillImage, this.screenX + 48 + 8 * (this.skillFrame % 4), this.screenY + 8,
						this.projectileRects[3]);
			}
			if (this.skillFrame > 8 && this.skillFrame < 20) {
				drawFrame(gfx, skillImage, this.screenX + 80 + 8 * (this.skillFrame % 4), this.screenY + 8,
						this.projectileRects[3]);
			}
		}
	}

	private void drawItemIcon(Graphics gfx) {
		drawImageRegion(gfx, itemIconsImage, this.effectX, this.effectY, this.flyingSlot * 16, 0, 16, 16, 20);
	}

	/**
	 * Alternates cast poses 1 and 2, drawn 8 px up, with a four-frame aura placed 16 px up and
	 * left of the player.
	 */
	private void drawAuraSkill(Graphics gfx) {
		int si = this.skillFrame % 2 + 1;
		drawFrame(gfx, castPoseImage, this.screenX, this.screenY - 8, this.playerRects[si]);
		drawFrame(gfx, skillEffectImage, this.screenX - 16, this.screenY - 16,
				this.playerBodyRects[this.skillFrame % 4]);
	}

	/**
	 * Draws the health icon, the glyph at digit-sheet x 84, then popupValue; updateHealState lifts
	 * it 4 px per frame.
	 */
	private void drawHealPopup(Graphics gfx) {
		drawImageRegion(gfx, hudBarImage, this.effectX, this.effectY, 21, 0, 21, 11, 20);
		drawImageRegion(gfx, digitsImage, this.effectX + 22, this.effectY, 84, 0, 7, 7, 20);
		drawNumber(gfx, this.effectX + 30, this.effectY, this.popupValue);
	}

	/**
	 * The recoil sheet has one 27x32 frame per facing, stacked vertically.
	 */
	private void drawPlayerRecoil(Graphics gfx) {
		drawImageRegion(gfx, playerRecoilImage, this.screenX, this.screenY, 0, (playerFrame - 1) / 3 * 32, 27, 32,
				20);
	}

	/**
	 * Frames 0-15 play the caster's rise and fall from frameTable. From frame 16 on, each burst
	 * frame lasts two updates: step = (skillFrame - 16) / 2, and a slot of wave w shows
	 * burstRects[step - w] for steps w to w + 3. Example: skillFrame 22 gives step 3, so wave 0
	 * slots show their last frame while wave 3 slots show their first.
	 */
	private void drawBurstSkill(Graphics gfx) {
		if (this.skillFrame < 16) {
			drawBurstCaster(gfx, this.frameTable[this.skillFrame][1], this.screenX,
					this.screenY - this.frameTable[this.skillFrame][0]);
			return;
		}
		drawBurstCaster(gfx, this.frameTable[15][1], this.screenX, this.screenY);
		for (int i = 0; i < burstSlots.length; ++i) {
			int step = (this.skillFrame - 16) / 2;
			int first = burstSlots[i][2];
			int end = first + 4;
			int frame = step - first;
			if (step >= first && step < end) {
				drawFrame(gfx, burstImage, this.burstSlots[i][0], this.burstSlots[i][1], this.burstRects[frame]);
			}
		}
	}

	/**
	 * Draws three slash columns at x 20, 80 and 140, each shifted by screenX % 20 - 10 (-10 to 9).
	 * Each column plays four frames inside an 8-frame loop, two frames after the one before it.
	 * Example: skillFrame 5 gives 5 % 8 = 5, so column one is idle, column two shows frame 3 and
	 * column three shows frame 1.
	 */
	private void drawColumnSkill(Graphics gfx) {
		int si = this.skillFrame % 2 + 1;
		drawFrame(gfx, castPoseImage, this.screenX, this.screenY, this.playerRects[si]);
		int effectOffset = this.screenX % 20 - 10;
		if (this.skillFrame % 8 < 4) {
			drawFrame(gfx, skillIconImage, 20 + effectOffset, 0, this.slashRects[this.skillFrame % 8]);
		}
		if (this.skillFrame % 8 > 1 && this.skillFrame % 8 < 6) {
			drawFrame(gfx, skillIconImage, 80 + effectOffset, 0, this.slashRects[this.skillFrame % 8 - 2]);
		}
		if (this.skillFrame % 8 > 3) {
			drawFrame(gfx, skillIconImage, 140 + effectOffset, 0, this.slashRects[this.skillFrame % 8 - 4]);
		}
	}

	/**
	 * Only objects whose top-left is near the view are drawn, and projectiles are drawn after
	 * them.
	 */
	private void drawMapObjects(Graphics gfx) {
		for (int i = 0; i < this.mapObjects.length; ++i) {
			if (this.mapObjects[i] != null && inView(this.mapObjects[i].x, this.mapObjects[i].y)) {
				this.mapObjects[i].render(gfx);
			}
		}
		drawEnemyBullets(gfx);
	}

	/**
	 * Selector rows are 15 px apart; the side arrows step out by 2 px during the second half of
	 * each 20-tick cycle.
	 */
	private void drawGameMenu(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		gfx.drawImage(selectorImage, 20, 25 + this.menuSelection * 15, 20);
		gfx.drawImage(gameMenuImage, 40, 33, 20);
		drawImageRegion(gfx, arrowImage, 20 - transitionTimer / 10 * 2, 30 + this.menuSelection * 15, 0, 0, 13,
				14, 20);
		drawImageRegion(gfx, arrowImage, 100 + transitionTimer / 10 * 2, 30 + this.menuSelection * 15, 14, 0, 15,
				14, 20);
		drawSoftKeys(gfx, 0);
	}

	/**
	 * Draws the player level at (28, 97); below it come nextLevelScore, the glyph at digit-sheet x
	 * 77, and score.
	 */
	private void drawStatusBar(Graphics gfx) {
		drawImageRegion(gfx, hudBarImage, 2, 94, 0, 0, 21, 11, 20);
		drawNumber(gfx, 28, 97, this.playerLevel);
		int dw = drawNumber(gfx, 3, 108, this.nextLevelScore);
		drawImageRegion(gfx, digitsImage, 4 + dw * 7, 108, 77, 0, 7, 7, 20);
		drawNumber(gfx, 6 + dw * 8, 108, this.score);
	}

	/**
	 * Draws up to four wrapped lines of the text chosen in the help menu, or fewer when the text
	 * is shorter.
	 */
	private void drawStoryPage(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		if (this.menuItemCount >= 4) {
			for (int row = 0; row < 4; ++row) {
				gfx.setFont(textFont);
				gfx.drawString(this.textLines[row + this.menuScroll], 10, 40 + row * 20, 20);
			}
		} else {
			for (int row = 0; row < this.menuItemCount; ++row) {
				gfx.setFont(textFont);
				gfx.drawString(this.textLines[row + this.menuScroll], 10, 40 + row * 20, 20);
			}
		}
		if (this.menuScroll < this.menuItemCount - 4) {
			drawTriangleDown(gfx, 50, 115, 65280);
		}
		if (this.menuScroll > 0) {
			drawTriangleUp(gfx, 70, 115, 65280);
		}
		drawSoftKeys(gfx, 1);
	}

	private void drawInfoPage(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		if (this.menuItemCount >= 4) {
			for (int row = 0; row < 4; ++row) {
				gfx.setFont(textFont);
				gfx.drawString(this.textLines[row + this.menuScroll], 10, 40 + row * 20, 20);
			}
		} else {
			for (int row = 0; row < this.menuItemCount; ++row) {
				gfx.setFont(textFont);
				gfx.drawString(this.textLines[row + this.menuScroll], 10, 40 + row * 20, 20);
			}
		}
		if (this.menuScroll < this.menuItemCount - 4) {
			drawTriangleDown(gfx, 50, 115, 65280);
		}
		if (this.menuScroll > 0) {
			drawTriangleUp(gfx, 70, 115, 65280);
		}
		drawSoftKeys(gfx, 1);
	}

	/**
	 * Reads Entity.controlLines directly, so that list needs at least four entries.
	 */
	private void drawControlsPage(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		for (int row = 0; row < 4; ++row) {
			gfx.setFont(textFont);
			gfx.drawString(Entity.controlLines[row + this.menuScroll], 20, 40 + row * 20, 20);
		}
		if (this.menuScroll < this.menuItemCount - 4) {
			drawTriangleDown(gfx, 50, 115, 65280);
		}
		if (this.menuScroll > 0) {
			drawTriangleUp(gfx, 70, 115, 65280);
		}
		drawSoftKeys(gfx, 1);
	}

	/**
	 * Same as the story page, with rows 18 px apart instead of 20.
	 */
	private void drawSkillsPage(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		if (this.menuItemCount >= 4) {
			for (int row = 0; row < 4; ++row) {
				gfx.setFont(textFont);
				gfx.drawString(this.textLines[row + this.menuScroll], 10, 40 + row * 18, 20);
			}
		} else {
			for (int row = 0; row < this.menuItemCount; ++row) {
				gfx.setFont(textFont);
				gfx.drawString(this.textLines[row + this.menuScroll], 10, 40 + row * 18, 20);
			}
		}
		if (this.menuScroll < this.menuItemCount - 4) {
			drawTriangleDown(gfx, 50, 115, 65280);
		}
		if (this.menuScroll > 0) {
			drawTriangleUp(gfx, 70, 115, 65280);
		}
		drawSoftKeys(gfx, 1);
	}

	private void drawHelpMenu(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		gfx.drawImage(selectorImage, 17, 40 + this.menuSelection * 16, 20);
		gfx.drawImage(helpMenuImage, 14, 45, 20);
		drawImageRegion(gfx, arrowImage, 0 - transitionTimer / 10 * 2, 45 + this.menuSelection * 16, 0, 0, 13, 14,
				20);
		drawImageRegion(gfx, arrowImage, 118 + transitionTimer / 10 * 2, 45 + this.menuSelection * 16, 14, 0, 15,
				14, 20);
		drawSoftKeys(gfx, 3);
	}

	/**
	 * Draws the player body for states that show it; states 3, 7 and 9 draw their cast poses in
	 * drawWorld instead, after the map objects. In state 1 the strike pose shows on frames where
	 * skillFrame % 4 < 2 within the first 12, in step with the three bolts.
	 */
	private void drawPlayerStateSprite(Graphics gfx) {
		if (this.playerState == 0) {
			drawTileClipped(gfx, playerStandImage, this.screenX, this.screenY, playerFrame, 21, 32);
			return;
		}
		if (this.playerState == 1) {
			if (this.skillFrame < 12 && this.skillFrame % 4 < 2) {
				drawTileClipped(gfx, playerStrikeImage, this.screenX, this.screenY, (playerFrame - 1) / 3 + 1, 30, 32);
			} else {
				drawTileClipped(gfx, playerStandImage, this.screenX, this.screenY, playerFrame, 21, 32);
			}
			drawShotSkill(gfx, (playerFrame - 1) / 3);
			return;
		}
		if (this.playerState == 2) {
			drawTileClipped(gfx, playerStandImage, this.screenX, this.screenY, playerFrame, 21, 32);
			return;
		}
		if (this.playerState == 4) {
			drawTileClipped(gfx, playerStandImage, this.screenX, this.screenY, playerFrame, 21, 32);
			return;
		}
		if (this.playerState == 6) {
			drawPlayerRecoil(gfx);
			return;
		}
		if (this.playerState == 5) {
			drawPlayerStrike(gfx, (playerFrame - 1) / 3 + 1);
		}
	}

	/**
	 * Drawn after the player and objects. Cells whose overlay is marked 2 in the map's terrain
	 * table are drawn again on top, so they cover sprites. Skill effects and popups come last so
	 * they sit above everything else.
	 */
	private void drawWorld(Graphics gfx) {
		int mx = cameraX % 16;
		int my = cameraY % 16;
		for (int y = 0; y < 9; ++y) {
			for (int x = 0; x < 9; ++x) {
				// mapTiles has one extra row and column, so this 9x9 read stays inside the array
				// even with the camera at the right or bottom edge.
				int tileIdx = cameraX / 16 + x + (cameraY / 16 + y) * this.mapCols;
				int tileValue = mapTiles[tileIdx] / 100 % 100;
				if (isBlockingTile(levelId, tileValue)) {
					drawTileClipped(gfx, tilesetImage, -mx + x * 16, -my + y * 16, tileValue, 16, 16);
				}
			}
		}
		if (this.playerState == 2) {
			drawItemIcon(gfx);
			return;
		}
		if (this.playerState == 3) {
			drawAuraSkill(gfx);
			return;
		}
		if (this.playerState == 4) {
			drawHealPopup(gfx);
			return;
		}
		if (this.playerState == 7) {
			drawBurstSkill(gfx);
			return;
		}
		if (this.playerState == 9) {
			drawColumnSkill(gfx);
		}
	}

	private void drawBonusIcon(Graphics gfx) {
		if (this.powerUpType != 0) {
			drawImageRegion(gfx, itemIconsImage, 108, 98, 64, (this.powerUpType - 1) * 16, 16, 16, 20);
		}
	}

	private void drawTitleScreen(Graphics gfx) {
		gfx.drawImage(titleImage, 0, -12, 20);
		// menuSourceRects holds the {y, height} of each of the six title entries in titleMenuImage,
		// indexed by menuSelection.
		drawImageRegion(gfx, titleMenuImage, 51, 98, 0, this.menuSourceRects[this.menuSelection][0], 61,
				this.menuSourceRects[this.menuSelection][1], 20);
		drawImageRegion(gfx, arrowImage, 35 - transitionTimer / 10 * 2, 98, 0, 0, 13, 14, 20);
		drawImageRegion(gfx, arrowImage, 115 + transitionTimer / 10 * 2, 98, 14, 0, 15, 14, 20);
	}

	// The 9x9 tile buffer is a ring buffer; it is drawn in four parts around the wrap offsets.
	private void drawBackground(Graphics gfx) {
		int mx = cameraX % 16;
		int my = cameraY % 16;
		// Example: with tileOffsetX 3, buffer columns 3-8 go to the left of the screen and columns
		// 0-2 follow at x 96 - mx; rows split the same way.
		drawImageRegion(gfx, bufferImage, 0 - mx, 0 - my, this.tileOffsetX * 16, this.tileOffsetY * 16,
				(9 - this.tileOffsetX) * 16, (9 - this.tileOffsetY) * 16, 20);
		drawImageRegion(gfx, bufferImage, (9 - this.tileOffsetX) * 16 - mx, 0 - my, 0, this.tileOffsetY * 16,
				this.tileOffsetX * 16, (9 - this.tileOffsetY) * 16, 20);
		drawImageRegion(gfx, bufferImage, 0 - mx, (9 - this.tileOffsetY) * 16 - my, this.tileOffsetX * 16, 0,
				(9 - this.tileOffsetX) * 16, this.tileOffsetY * 16, 20);
		drawImageRegion(gfx, bufferImage, (9 - this.tileOffsetX) * 16 - mx, (9 - this.tileOffsetY) * 16 - my, 0, 0,
				this.tileOffsetX * 16, this.tileOffsetY * 16, 20);
	}

	private void drawOptionsMenu(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		gfx.drawImage(selectorImage, 15, 55 + this.optionIndex * 18, 20);
		gfx.drawImage(optionsMenuImage, 35, 56, 20);
		drawImageRegion(gfx, arrowImage, 15 - transitionTimer / 10 * 2, 60 + this.optionIndex * 18, 0, 0, 13, 14,
				20);
		drawImageRegion(gfx, arrowImage, 95 + transitionTimer / 10 * 2, 60 + this.optionIndex * 18, 14, 0, 15, 14,
				20);
		drawSoftKeys(gfx, 0);
	}

	/**
	 * Lines are 20 px apart starting from textY; the clip at (0, 32) of size 128x80 keeps the
	 * scrolling text in the band from y 32 to 111.
	 */
	private void drawIntroText(Graphics gfx) {
		gfx.drawImage(menuBackground, 0, 0, 20);
		gfx.setFont(textFont);
		gfx.setClip(0, 32, 128, 60);
		for (int i = 0; i < this.lineCount; ++i) {
			gfx.setClip(0, 32, 128, 80);
			gfx.drawString(this.textLines[i], 10, this.textY + 20 * i, 20);
			gfx.setClip(0, 0, 128, 116);
		}
		gfx.setClip(0, 0, 128, 116);
		drawSoftKeys(gfx, 5);
	}

	/**
	 * Type 0 draws the left soft key icon only; types 1 and 5 draw the right one only; types 2 to
	 * 4 draw both; any other value draws nothing.
	 */
	private void drawSoftKeys(Graphics gfx, int keyType) {
		switch (keyType) {
			case 0:
				drawImageRegion(gfx, cursorImage, 0, 104, 0, 0, 12, 12, 20);
				return;
			case 1:
				drawImageRegion(gfx, cursorImage, 116, 104, 12, 0, 12, 12, 20);
				return;
			case 2:
				drawImageRegion(gfx, cursorImage, 0, 104, 0, 0, 12, 12, 20);
				break;
			case 3:
				drawImageRegion(gfx, cursorImage, 0, 104, 0, 0, 12, 12, 20);
				break;
			case 4:
				drawImageRegion(gfx, cursorImage, 0, 104, 0, 0, 12, 12, 20);
				break;
			case 5:
				break;
			default:
				return;
		}
		drawImageRegion(gfx, cursorImage, 116, 104, 12, 0, 12, 12, 20);
	}

	/**
	 * Pose codes come from frameTable. 0 and 1 are single frames. 2 adds a three-frame trail below
	 * the caster while rising, and 3 a trail above it while falling. 4 and 5 are single frames
	 * near the ground.
	 */
	private void drawBurstCaster(Graphics gfx, int effect, int x, int y) {
		switch (effect) {
			case 0:
				drawEffectRect(gfx, x, y, 0);
				return;
			case 1:
				drawEffectRect(gfx, x, y, 1);
				return;
			case 2:
				drawEffectRect(gfx, x, y + 8, 3);
				drawEffectRect(gfx, x, y + 4, 2);
				drawEffectRect(gfx, x, y, 1);
				return;
			case 3:
				drawEffectRect(gfx, x, y - 8, 6);
				drawEffectRect(gfx, x, y - 4, 5);
				drawEffectRect(gfx, x, y, 4);
				return;
			case 4:
				drawEffectRect(gfx, x, y, 4);
				return;
			case 5:
				drawEffectRect(gfx, x, y, 7);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the slot strip, then for each slot either its animated ready icon or a charge bar that
	 * widens 1 px per 50 ticks; other slots keep the strip's background.
	 */
	private void drawSkillSlots(Graphics gfx) {
		drawImageRegion(gfx, itemIconsImage, 64, 0, 0, 32, 64, 16, 20);
		for (int i = 0; i < 4; ++i) {
			if (this.itemReady[i]) {
				drawImageRegion(gfx, itemIconsImage, i * 16 + 64, 0, i * 16, this.itemSpin / 10 * 16, 16, 16, 20);
			} else if (this.itemCharging[i]) {
				drawImageRegion(gfx, itemIconsImage, i * 16 + 64, 0, i * 16, 16, (int) (this.pickupTimers[i] / 50L),
						16, 20);
			}
		}
	}

	private void drawEffectRect(Graphics gfx, int x, int y, int idx) {
		drawImageRegion(gfx, specialEffectImage, x, y, this.effectRects[idx][0], this.effectRects[idx][1],
				this.effectRects[idx][2], this.effectRects[idx][3], 20);
	}

	/**
	 * Draws num using the 7 px digit cells 0-9 at x 0-63 of digitsImage, and returns its length so
	 * callers can place the next glyph.
	 */
	private int drawNumber(Graphics gfx, int dx, int dy, int num) {
		String ns = String.valueOf(num);
		for (int i = 0; i < ns.length(); ++i) {
			int digit = ns.charAt(i) - '0';
			drawImageRegion(gfx, digitsImage, dx + i * 7, dy, digit * 7, 0, 7, 7, 20);
		}
		return ns.length();
	}

	/**
	 * Filled triangle pointing down, 13 px wide and 7 tall, with x as its left edge.
	 */
	private static void drawTriangleDown(Graphics gfx, int x, int y, int color) {
		gfx.setColor(color);
		gfx.drawLine(x, y, x + 12, y);
		gfx.drawLine(x + 1, y + 1, x + 11, y + 1);
		gfx.drawLine(x + 2, y + 2, x + 10, y + 2);
		gfx.drawLine(x + 3, y + 3, x + 9, y + 3);
		gfx.drawLine(x + 4, y + 4, x + 8, y + 4);
		gfx.drawLine(x + 5, y + 5, x + 7, y + 5);
		gfx.drawLine(x + 6, y + 6, x + 6, y + 6);
	}

	/**
	 * Filled triangle pointing up with its apex at (x, y), so x is its centre and it spans x - 6
	 * to x + 6.
	 */
	private static void drawTriangleUp(Graphics gfx, int x, int y, int color) {
		gfx.setColor(color);
		gfx.drawLine(x, y, x, y);
		gfx.drawLine(x - 1, y + 1, x + 1, y + 1);
		gfx.drawLine(x - 2, y + 2, x + 2, y + 2);
		gfx.drawLine(x - 3, y + 3, x + 3, y + 3);
		gfx.drawLine(x - 4, y + 4, x + 4, y + 4);
		gfx.drawLine(x - 5, y + 5, x + 5, y + 5);
		gfx.drawLine(x - 6, y + 6, x + 6, y + 6);
	}

	private void drawHudAll(Graphics gfx) {
		drawHud(gfx);
		drawSkillSlots(gfx);
		drawStatusBar(gfx);
		drawBonusIcon(gfx);
	}

	private static void drawSplash(Graphics gfx) {
		gfx.drawImage(splashImage, 0, 0, 20);
	}

	/**
	 * Runs 20 frames, then useItem(0) either spends slot 0 or, when the skill ran without a ready
	 * slot, flies the slot's icon to the HUD.
	 */
	private void updateShotSkill() {
		++this.skillFrame;
		if (this.skillFrame >= 20) {
			this.skillFrame = 0;
			useItem(0);
		}
	}

	/**
	 * Moves the icon for 10 frames, then the flown slot becomes ready and the player returns to
	 * idle. Integer velocities can leave the icon a few pixels short of its slot.
	 */
	private void updateIconFlight() {
		this.effectX += this.velocityX;
		this.effectY += this.velocityY;
		++this.attackTimer;
		if (this.attackTimer >= 10) {
			this.playerState = 0;
			this.itemReady[this.flyingSlot] = true;
			this.flyingSlot = 0;
			this.attackTimer = 0;
			this.effectX = 0;
			this.effectY = 0;
			this.velocityX = 0;
			this.velocityY = 0;
		}
	}

	/**
	 * Runs thirteen frames, then useItem(1).
	 */
	private void updateAuraSkill() {
		++this.skillFrame;
		if (this.skillFrame > 12) {
			this.skillFrame = 0;
			--this.skillCounter;
			useItem(1);
		}
	}

	/**
	 * Lifts the popup for 15 frames, then heals 30 percent of maxHealth, capped at maxHealth; a
	 * max health of 500 heals 150.
	 */
	private void updateHealState() {
		this.effectY -= 4;
		++this.attackTimer;
		if (this.attackTimer >= 15) {
			this.effectX = 0;
			this.effectY = 0;
			this.attackTimer = 0;
			this.playerState = 0;
			this.health += this.maxHealth * 3 / 10;
			if (this.health > this.maxHealth) {
				this.health = this.maxHealth;
			}
		}
	}

	/**
	 * Runs the four-frame timer of a sword strike.
	 */
	private void updateStrike() {
		++this.skillFrame;
		if (this.skillFrame >= 4) {
			this.skillFrame = 0;
			this.playerState = 0;
		}
	}

	private void updateHitRecoil() {
		++this.skillFrame;
		// Hit recoil. hitKind 42 and 71 last 6 frames and push the player along hitDirection, with
		// speed rising by 2 per frame up to 14; other hits last 4 frames. The health loss here
		// comes on top of the damage taken on impact.
		if ((this.hitKind != 42 && this.hitKind != 71 && this.skillFrame > 3)
				|| ((this.hitKind == 42 || this.hitKind == 71) && this.skillFrame > 5)) {
			this.skillFrame = 0;
			this.playerState = 0;
			this.speed = 4;
			this.health -= 10;
			this.hitDirection = -1;
			if (this.hitKind == 42) {
				this.health -= 8;
				return;
			}
			if (this.hitKind == 71) {
				this.health -= 8;
			}
			return;
		}
		if (this.hitKind == 42 || this.hitKind == 71) {
			this.speed += 2;
			// Knockback goes through computeMove, so walls stop it. From speed 4 the five pushes
			// are 6, 8, 10, 12 and 14 px, 50 px in all.
			movePlayer(this.hitDirection);
		}
	}

	/**
	 * Runs thirty-one frames, then drops the burst layout and calls useItem(2).
	 */
	private void updateBurstSkill() {
		++this.skillFrame;
		if (this.skillFrame > 30) {
			this.skillFrame = 0;
			this.burstSlots = null;
			useItem(2);
		}
	}

	/**
	 * Runs twenty-five frames, then useItem(3).
	 */
	private void updateColumnSkill() {
		++this.skillFrame;
		if (this.skillFrame > 24) {
			this.skillFrame = 0;
			--this.skillCounter;
			useItem(3);
		}
	}

	/**
	 * Steps the active player state by one frame; state 0 is handled by updatePlayerInput instead.
	 */
	private void updatePlayerState(int state) {
		switch (state) {
			case 1:
				updateShotSkill();
				return;
			case 2:
				updateIconFlight();
				return;
			case 3:
				updateAuraSkill();
				return;
			case 4:
				updateHealState();
				return;
			case 5:
				updateStrike();
				return;
			case 6:
				updateHitRecoil();
				return;
			case 7:
				updateBurstSkill();
				return;
			case 9:
				updateColumnSkill();
				break;
			default:
				break;
		}
	}

	/**
	 * Ends a skill. If the slot is ready, it is spent: it starts charging, releaseSkillImages runs
	 * with the slot number, and the player returns to idle. Otherwise the skill came from a combo
	 * or a drop, and the slot's icon flies to the HUD, which makes the slot ready.
	 */
	private void useItem(int slot) {
		if (this.itemReady[slot]) {
			this.itemReady[slot] = false;
			this.itemCharging[slot] = true;
			releaseSkillImages(slot);
			this.playerState = 0;
			return;
		}
		startIconFlight(slot);
	}

	/**
	 * Applies the drop of the object in this slot, adds its score, and empties the slot whether or
	 * not the drop applied. dropType 0 and 1 start a power-up, but only when the player is idle or
	 * striking and no power-up is running. dropType 2 starts the heal popup, and 3 plays a skill
	 * and unlocks its slot if the player is idle.
	 */
	private void collectMapObject(int objectIdx) {
		if (this.mapObjects[objectIdx].dropType < 2) {
			if ((this.playerState == 0 || this.playerState == 5) && this.powerUpType == 0) {
				// Computes 2 - dropType: dropType 0 gives power-up 2, the energy bonus, and
				// dropType 1 gives power-up 1, the speed boost.
				this.powerUpType = 1 - this.mapObjects[objectIdx].dropType + 1;
				if (this.powerUpType == 1) {
					this.speed = this.boostSpeed;
					this.boostTimeLimit = 100;
				} else if (this.powerUpType == 2) {
					this.maxEnergy += this.hpBonus;
					this.boostTimeLimit = 1000;
				}
			}
		} else if (this.mapObjects[objectIdx].dropType == 2) {
			if (this.playerState == 0 || this.playerState == 5) {
				this.effectX = this.playerX - cameraX - 8;
				this.effectY = this.playerY - cameraY;
				this.popupValue = this.maxHealth * 3 / 10;
				this.playerState = 4;
				this.attackTimer = 0;
			}
		} else if (this.mapObjects[objectIdx].dropType == 3) {
			this.pickupArmed = false;
			if (this.playerState == 0) {
				this.effectX = this.mapObjects[objectIdx].x - cameraX + 8;
				this.effectY = this.mapObjects[objectIdx].y - cameraY + 16;
				if (this.itemCount > 1) {
					// Pickups 2 and 3 become skills 3 and 2, so slots 2 and 3 receive burst and
					// column, matching the slots their keys check.
					startSkill(5 - this.itemCount);
				} else {
					startSkill(this.itemCount);
				}
				++this.itemCount;
			}
		}
		this.score += this.mapObjects[objectIdx].scoreValue;
		this.mapObjects[objectIdx] = null;
	}

	/**
	 * For each slot, a live object updates toward the player, and when two in-view objects overlap
	 * the earlier one is set to state 4. An object whose deathTimer has reached 15 is counted and
	 * collected once, since collecting empties its slot.
	 */
	private void updateMapObjects() {
		for (int i = 0; i < this.mapObjects.length; ++i) {
			if (this.mapObjects[i] != null && this.mapObjects[i].deathTimer != 15) {
				if (this.mapObjects[i].type == 7 && this.enemiesFrozen) {
					this.mapObjects[i] = null;
				} else {
					this.mapObjects[i].update(this.playerX, this.playerY);
					if (inView(this.mapObjects[i].x, this.mapObjects[i].y)) {
						for (int j = i + 1; j < this.mapObjects.length; ++j) {
							if (j < this.mapObjects.length && this.mapObjects[j] != null
									&& inView(this.mapObjects[j].x, this.mapObjects[j].y)
									&& this.mapObjects[i].overlaps(this.mapObjects[j].x, this.mapObjects[j].y, 16, 32)) {
								this.mapObjects[i].state = 4;
							}
						}
					}
				}
			}
			if (this.mapObjects[i] != null && this.mapObjects[i].deathTimer == 15) {
				--this.enemiesLeft;
				++this.killCount;
				// Killing the type 7 object on the last map wins at once; the remaining slots and
				// the projectiles are not updated this frame.
				if (this.mapObjects[i].type == 7 && levelId == 7) {
					this.gameState = 35;
					return;
				}
				collectMapObject(i);
			} else if (this.mapObjects[i] != null && this.mapObjects[i].type == 8 && !this.enemySpawnEnabled) {
				this.mapObjects[i] = null;
			}
		}
		updateEnemyBullets();
	}

	private void releaseDialogImage() {
		dialogImage = null;
	}

	/**
	 * Stage numbers follow gameState: 1 drops the splash, 34 the play images, 46 the menu images.
	 */
	private static void releaseStageImages(int stage) {
		switch (stage) {
			case 1:
				splashImage = null;
				break;
			case 34:
				playerStandImage = null;
				playerStrikeImage = null;
				playerRecoilImage = null;
				hitEffectImage = null;
				enemy1Image = null;
				enemy2Image = null;
				enemy3Image = null;
				figureImage = null;
				enemy4Image = null;
				enemy5Image = null;
				enemy6Image = null;
				enemy1AttackImage = null;
				enemy2AttackImage = null;
				swordImage = null;
				monsterImage = null;
				trapImage = null;
				bossImage = null;
				goldIconImage = null;
				digitsImage = null;
				hudBarImage = null;
				itemIconsImage = null;
				break;
			case 46:
				titleImage = null;
				titleMenuImage = null;
				menuBackground = null;
				gameMenuImage = null;
				selectorImage = null;
				helpMenuImage = null;
				optionsMenuImage = null;
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Used by the opening scene. While the player is away from the map edges, camera and player
	 * move together by 2 px, and the tile buffer is patched when a tile boundary is crossed. Near
	 * an edge only the player moves on screen. Moving up requires cameraY > 0, and moving down
	 * requires the view bottom to stay inside the map.
	 */
	private void scrollCamera() {
		if ((keyFlags & 0x2000) != 0) {
			if (this.playerY > 58 && this.playerY <= this.mapRows * 16 - 58 && cameraY > 0) {
				cameraY -= 2;
				this.playerY -= 2;
				if (this.lastCameraY / 16 != cameraY / 16) {
					scrollTilesUp();
				}
				this.lastCameraY = cameraY;
			} else if (this.playerY > 0) {
				this.playerY -= 2;
				this.screenY -= 2;
			}
		}
		if ((keyFlags & 0x8000) != 0) {
			if (this.playerY > 58 && this.playerY <= this.mapRows * 16 - 58 && 116 + cameraY < this.mapRows * 16) {
				cameraY += 2;
				this.playerY += 2;
				if (this.lastCameraY / 16 != cameraY / 16) {
					scrollTilesDown();
				}
				this.lastCameraY = cameraY;
			} else if (this.playerY < this.mapRows * 16 - 32) {
				this.playerY += 2;
				this.screenY += 2;
			}
		}
		if ((keyFlags & 0x1000) != 0) {
			if (this.playerX > 64 && this.playerX <= this.mapCols * 16 - 64 && cameraX > 0) {
				cameraX -= 2;
				this.playerX -= 2;
				if (this.lastCameraX / 16 != cameraX / 16) {
					scrollTilesLeft();
				}
				this.lastCameraX = cameraX;
			} else if (this.playerX > 0) {
				this.playerX -= 2;
				this.screenX -= 2;
			}
		}
		if ((keyFlags & 0x4000) != 0) {
			if (this.playerX >= 64 && this.playerX <= this.mapCols * 16 - 64 && 128 + cameraX < this.mapCols * 16) {
				cameraX += 2;
				this.playerX += 2;
				if (this.lastCameraX / 16 != cameraX / 16) {
					scrollTilesRight();
				}
				this.lastCameraX = cameraX;
				return;
			}
			if (this.playerX < this.mapCols * 16 - 16) {
				this.playerX += 2;
				this.screenX += 2;
			}
		}
	}

	/**
	 * Keyed by skill id: 0 shot, 1 aura, 2 column (cast pose and slashes), 3 burst (bursts and
	 * caster effects).
	 */
	private static void releaseSkillImages(int skillId) {
		switch (skillId) {
			case 0:
				skillImage = null;
				break;
			case 1:
				skillEffectImage = null;
				castPoseImage = null;
				break;
			case 2:
				castPoseImage = null;
				skillIconImage = null;
				break;
			case 3:
				burstImage = null;
				specialEffectImage = null;
				break;
			default:
				break;
		}
		System.gc();
	}

	private void updateGameState() {
		switch (this.gameState) {
			case 1:
				// Start-up: the splash shows for about 10 frames, then menu images load one per
				// frame. After step 8 the splash is dropped and the intro image is shown.
				transitionTimer++;
				if (transitionTimer > 10) {
					transitionTimer++;
					loadStageImages(46);
					this.loadStep++;
					if (this.loadStep > 8) {
						transitionTimer = 0;
						this.loadStep = 0;
						releaseStageImages(1);
						this.gameState = 11;
					}
					return;
				}
				break;
			case 7:
				// The bars close until the count passes 20; then state 8 opens them again,
				// counting down from 20.
				this.transitionFrame++;
				if (this.transitionFrame > 20) {
					this.gameState = 8;
					this.transitionFrame = 20;
					return;
				}
				break;
			case 8:
				this.transitionFrame--;
				// At 18, with the screen black, the map change is saved and the new map loaded,
				// while menuResult 2 (resume) keeps the map already in memory. saveGame runs after
				// levelIndex has changed, so the record points at the new map.
				if (this.transitionFrame == 18) {
					if (this.menuResult != 2) {
						saveGame();
						for (int sid = 0; sid < 4; ++sid) {
							releaseSkillImages(sid);
						}
						tilesetImage = null;
						System.gc();
						enterLevel(this.levelIndex);
					}
					this.menuResult = 0;
					return;
				}
				// Once the count passes 0, play starts with the player idle and the music looping.
				if (this.transitionFrame < 0) {
					this.transitionFrame = 0;
					this.playerState = 0;
					this.attackCounter = 0;
					this.hitEnemyId = -1;
					this.gameState = 34;
					playMusic(1);
					playLoopingMusic(1);
					return;
				}
				break;
			case 10:
				// Story scroll: 1 px per frame while text remains. Once textY falls below -400,
				// the menu images are freed and play images start loading.
				if (this.textY + this.lineCount * 20 > 0) {
					this.textY--;
				}
				if (this.textY < -400) {
					releaseStageImages(46);
					System.gc();
					this.gameState = 56;
					return;
				}
				break;
			case 11:
				// Shows the intro image for 41 frames, then the title.
				transitionTimer++;
				if (transitionTimer > 40) {
					transitionTimer = 0;
					introImage = null;
					this.gameState = 46;
					return;
				}
				break;
			case 34:
				// Play update order: zones, exit dialogs and movement reset; objects and
				// projectiles; level and timers; the death check; then any dialog a trigger just
				// started, so its box appears in that same frame. Nothing here runs while a dialog
				// is open.
				if (this.dialogReady) {
					initLevel();
					updateMapObjects();
					checkLevelUp();
					checkGameOver();
					loadDialogIfNeeded();
				}
				break;
			case 35:
			case 36:
				// Win and game over show the ending for 61 frames. When transitionTimer reaches 10
				// the play and skill images are freed, and after that menu images load one per
				// frame. A win resets progress and saves it; game over preselects the load entry.
				this.stateTimer++;
				if (this.stateTimer > 60) {
					transitionTimer++;
					if (transitionTimer == 10) {
						releaseStageImages(34);
						for (int sid = 0; sid < 4; ++sid) {
							releaseSkillImages(sid);
						}
					}
					if (transitionTimer > 10) {
						transitionTimer++;
						loadStageImages(46);
						this.loadStep++;
						if (this.loadStep > 8) {
							transitionTimer = 0;
							this.loadStep = 0;
							if (this.gameState == 35) {
								this.menuSelection = 0;
								resetForLevel();
								saveGame();
							} else {
								this.menuSelection = 1;
							}
							this.gameState = 46;
							keyFlags = 0;
							this.stateTimer = 0;
						}
					}
					return;
				}
				break;
			case 46:
				// Menu screens cycle the arrow animation from 0 to 19.
				transitionTimer++;
				transitionTimer %= 20;
				return;
			case 47:
				transitionTimer++;
				transitionTimer %= 20;
				return;
			case 48:
				transitionTimer++;
				transitionTimer %= 20;
				return;
			case 53:
				transitionTimer++;
				transitionTimer %= 20;
				return;
			case 56:
				// Loads play images one per frame over 25 frames. After that, a new game starts
				// map 0's opening scene, while load and resume go through the state 8 map change.
				loadStageImages(34);
				this.loadStep++;
				if (this.loadStep > 24) {
					if (this.menuResult == 0) {
						startIntroLevel();
						this.gameState = 58;
						playMusic(1);
						playLoopingMusic(1);
					} else if (this.menuResult == 1) {
						this.gameState = 8;
						this.transitionFrame = 20;
					} else if (this.menuResult == 2) {
						this.gameState = 8;
						this.transitionFrame = 20;
					}
					this.loadStep = 0;
					return;
				}
				break;
			case 57:
				// Back to the in-game menu: loads the menu images (steps 9 to 15 do nothing), then
				// goes to state 47.
				loadStageImages(46);
				this.loadStep++;
				if (this.loadStep > 15) {
					this.loadStep = 0;
					this.gameState = 47;
					return;
				}
				break;
			case 58:
				// Opening scene: holds left and down for 196 frames to walk the view, then starts
				// play facing right.
				keyFlags |= 0x1000;
				keyFlags |= 0x8000;
				this.stateTimer++;
				scrollCamera();
				if (this.stateTimer > 195) {
					this.gameState = 34;
					stopMusic(1);
					playMusic(1);
					playLoopingMusic(1);
					this.stateTimer = 0;
					keyFlags &= ~0x1000;
					keyFlags &= ~0x8000;
					playerFrame = 7;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * In-game menu: up and down wrap over six entries, and select, the left soft key or 5 chooses.
	 * 0 resumes, 1 loads the save if there is one, 2 opens options, 3 help, 4 the title, and 5
	 * quits.
	 */
	private void updateGameMenuInput() {
		if ((keyFlags & 0x2000) != 0) {
			this.menuSelection = this.menuSelection == 0 ? 5 : this.menuSelection - 1;
			keyFlags &= ~0x2000;
			return;
		}
		if ((keyFlags & 0x8000) != 0) {
			this.menuSelection = this.menuSelection == 5 ? 0 : this.menuSelection + 1;
			keyFlags &= ~0x8000;
			return;
		}
		if ((keyFlags & 0x10000) != 0 || (keyFlags & 0x400) != 0 || (keyFlags & 0x20) != 0) {
			switch (this.menuSelection) {
				case 0:
					releaseStageImages(46);
					// Reads held digit combos before the keys are cleared.
					checkComboKeys();
					this.gameState = 56;
					this.menuResult = 2;
					break;
				case 1:
					if (loadSavedGame()) {
						releaseStageImages(46);
						checkComboKeys();
						this.gameState = 56;
						this.menuSelection = 0;
						this.menuResult = 1;
					}
					break;
				case 2:
					this.previousMenu = 47;
					this.gameState = 53;
					break;
				case 3:
					this.menuSelection = 0;
					this.previousMenu = 47;
					this.gameState = 48;
					break;
				case 4:
					this.menuSelection = 0;
					this.gameState = 46;
					break;
				case 5:
					this.exitRequested = true;
					break;
				default:
					break;
			}
			keyFlags &= ~0x10000;
			keyFlags &= ~0x400;
			keyFlags &= ~0x20;
		}
	}

	/**
	 * Returns the index of the first ':' and stores the prefix through it in speakerName. Each
	 * page must contain a ':', or charAt throws at the end of the string.
	 */
	private int findSpeakerSeparator(String text) {
		int pos;
		for (pos = 0; text.charAt(pos) != ':'; ++pos) {}
		this.speakerName = text.substring(0, pos + 1);
		return pos;
	}

	/**
	 * Help menu: four wrapping entries, and the right soft key returns to previousMenu. Choosing
	 * 0, 1 or 3 wraps a text into 108 px lines in textLines; choosing 2 shows Entity.controlLines.
	 * updateTextScroll resets menuScroll when leaving the page.
	 */
	private void updateHelpMenu() {
		if ((keyFlags & 0x2000) != 0) {
			this.menuSelection = this.menuSelection == 0 ? 3 : this.menuSelection - 1;
			keyFlags &= ~0x2000;
			return;
		}
		if ((keyFlags & 0x8000) != 0) {
			this.menuSelection = this.menuSelection == 3 ? 0 : this.menuSelection + 1;
			keyFlags &= ~0x8000;
			return;
		}
		if ((keyFlags & 0x10000) == 0 && (keyFlags & 0x400) == 0) {
			if ((keyFlags & 0x800) != 0) {
				if (this.previousMenu == 46) {
					this.menuSelection = 0;
					this.gameState = 46;
					return;
				}
				this.menuSelection = 0;
				this.gameState = 47;
			}
			return;
		}
		switch (this.menuSelection) {
			case 0:
				this.gameState = 49;
				this.menuItemCount = wrapText(
						"About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
						108);
				break;
			case 1:
				this.menuItemCount = wrapText(
						"This game is a ARPG game. The player controls the role to move, and fights the enemies. If the player\u2019s blood is zero. then the game is over. All enemies have different attributes and the attack power. If you finish the task of this pass or defeat the boss of this pass., you will gain the success. Some toll-gates are different level, and only your level is definite level , so you can pass.",
						108);
				this.gameState = 50;
				break;
			case 2:
				this.menuItemCount = Entity.controlLines.length;
				this.gameState = 51;
				break;
			case 3:
				this.menuItemCount = wrapText(
						"The player has four magic skills: monomer attack\u3001colony attack\u3001closing attack\u3001full screen attack..If the player has killed appointed number of enemies, you can learn magic skills. The goods and items will fall from the dead enemies.",
						108);
				this.gameState = 52;
				break;
			default:
				break;
		}
		keyFlags &= ~0x10000;
		keyFlags &= ~0x400;
	}

	/**
	 * Runs at the start of each play update: exit and start zones, exit dialogs, then all four
	 * movement flags back to true.
	 */
	private void initLevel() {
		checkDoorTriggers();
		checkExitDialogs(this.levelIndex);
		canMoveLeft = true;
		canMoveRight = true;
		canMoveUp = true;
		canMoveDown = true;
	}

	/**
	 * Called when the canvas is hidden: play switches to pause, and since showNotify only restores
	 * visible, play stays paused until the right soft key is pressed.
	 */
	public final void hideNotify() {
		this.visible = false;
		if (this.gameState == 34) {
			if (this.musicOn) {
				stopMusic(1);
			}
			this.gameState = 55;
		}
	}

	/**
	 * True when the point lies in the rectangle, left and top edges included, right and bottom
	 * excluded; a zero width or height never matches.
	 */
	private static boolean rectOverlaps(int pointX, int pointY, int rectX, int rectY, int rectW, int rectH) {
		if (pointX >= rectX && pointY >= rectY) {
			if (pointX < rectX + rectW && pointY < rectY + rectH) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Opens a dialog: prepares its first page and chunk, and marks the box for a full redraw.
	 */
	private void loadStageText(int index) {
		this.textPages = Entity.dialogues[index];
		prepareTextPage();
		showNextTextLine();
		this.textPending = true;
		this.textDirty = true;
	}

	private void initTextLayout() {
		this.textLeft = 15;
		this.textRight = 92;
		this.charsPerLine = (this.textRight - this.textLeft) / this.charStep + 1;
	}

	/**
	 * A load failure is swallowed and leaves dialogImage null.
	 */
	private static void loadDialogImage() {
		try {
			dialogImage = Image.createImage("/images/dialog.png");
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the skill's images and enters its state: skill 0 shot (state 1), 1 aura (3), 2 column
	 * (9), 3 burst (7, with its layout fixed at the current screen position). Any other id changes
	 * only skillFrame.
	 */
	private void startSkill(int skill) {
		loadSkillImages(skill);
		this.skillFrame = 0;
		switch (skill) {
			case 0:
				this.playerState = 1;
				return;
			case 1:
				this.playerState = 3;
				return;
			case 2:
				this.playerState = 9;
				return;
			case 3:
				this.playerState = 7;
				layoutBurstSlots();
				break;
			default:
				break;
		}
	}

	/**
	 * Aims the icon at HUD slot x = 64 + type * 16, y = 0, so it arrives in 10 frames. Example:
	 * from effectX 40 to slot 2 at x 96, velocityX is 5.
	 */
	private void startIconFlight(int type) {
		this.velocityX = (64 + type * 16 - this.effectX) / 10;
		this.velocityY = (0 - this.effectY) / 10;
		this.flyingSlot = type;
		this.playerState = 2;
		this.attackTimer = 0;
	}

	/**
	 * Rebuilds mapObjects from the enemy digit of each cell (value / 10000, 1 to 9). Types 1-6
	 * take stats from the Entity tables, type 7 from bossMaxHealth, and types 8 and 9 get zeros.
	 * Types 7 and 8 can be switched off per map. A spawned cell loses its enemy digit, so a second
	 * scan of the same data creates nothing.
	 */
	private void spawnMapObjects() {
		for (int i = 0; i < 80; ++i) {
			this.mapObjects[i] = null;
		}
		this.enemiesFrozen = false;
		this.mapObjectCount = 0;
		this.killCount = 0;
		for (int y = 0; y < this.mapRows; ++y) {
			for (int x = 0; x < this.mapCols; ++x) {
				int tileIdx = x + y * this.mapCols;
				int mobType = mapTiles[tileIdx] / 10000;
				boolean spawn = true;
				if (mobType != 0 && mobType < 10) {
					// variantIndex runs 0, 1, 2, 3. On the fifth enemy cell the counter resets
					// while the index stays at 3, giving 0, 1, 2, 3, 3, 0 and so on.
					if (this.variantCounter < 4) {
						this.variantIndex = this.variantCounter++ % 4;
					} else {
						this.variantCounter = 0;
					}
					int mobLevelIdx = 0;
					// Types 1-6 take their stat column from the map's level table, clamped at 0.
					// Hit points and attack are a tenth of the table value; the kill's score is used
					// as is.
					if (mobType < 7 && (mobLevelIdx = Entity.enemyLevels[levelId][mobType - 1] - 1) < 0) {
						mobLevelIdx = 0;
					}
					int hitPoints = 0;
					int atk = 0;
					int killScore = 0;
					if (mobType == 1) {
						hitPoints = Entity.enemyStats1[0][mobLevelIdx] / 10;
						atk = Entity.enemyStats1[1][mobLevelIdx] / 10;
						killScore = Entity.enemyStats1[2][mobLevelIdx];
					} else if (mobType == 2) {
						hitPoints = Entity.enemyStats2[0][mobLevelIdx] / 10;
						atk = Entity.enemyStats2[1][mobLevelIdx] / 10;
						killScore = Entity.enemyStats2[2][mobLevelIdx];
					} else if (mobType < 5) {
						hitPoints = Entity.enemyStats34[0][mobLevelIdx] / 10;
						atk = Entity.enemyStats34[1][mobLevelIdx] / 10;
						killScore = Entity.enemyStats34[2][mobLevelIdx];
					} else if (mobType < 7) {
						hitPoints = Entity.enemyStats56[0][mobLevelIdx] / 10;
						atk = Entity.enemyStats56[1][mobLevelIdx] / 10;
						killScore = Entity.enemyStats56[2][mobLevelIdx];
					} else if (mobType == 7) {
						hitPoints = this.bossMaxHealth[levelId];
						atk = 100;
						killScore = 300;
						if ((levelId == 1 && this.triggerFired[1][3]) || (levelId == 7 && this.triggerFired[7][2])) {
							spawn = false;
						}
					}
					if (mobType == 8) {
						if (!this.figureSpawns[levelId]) {
							spawn = false;
						}
					} else if (mobType == 7 && !this.bossSpawns[levelId]) {
						spawn = false;
					}
					if (spawn) {
						// The slot index doubles as the object's id.
						this.mapObjects[this.mapObjectCount] = new Enemy(this, mobType, x * 16, y * 16,
								this.variantIndex, hitPoints, atk, killScore, this.mapObjectCount);
						this.mapObjectCount++;
						mapTiles[tileIdx] -= mobType * 10000;
					}
				}
			}
		}
	}

	/**
	 * New-game state: maps and spawns back to their defaults, events cleared, level 1 with 500
	 * health, the first map and dialog, and empty skill slots. Used for a new game and after a
	 * win.
	 */
	private void resetForLevel() {
		for (int i = 0; i < 8; ++i) {
			this.levelOpen[i] = Entity.initialLevelOpen[i];
			this.bossSpawns[i] = true;
			this.figureSpawns[i] = true;
		}
		for (int i = 0; i < 8; ++i) {
			for (int j = 0; j < this.triggerFired[i].length; ++j) {
				this.triggerFired[i][j] = false;
			}
		}
		this.playerLevel = 1;
		this.maxHealth = 500;
		this.health = 500;
		this.nextLevelScore = 1000;
		this.score = 0;
		this.dialogIndex = 0;
		this.levelIndex = 0;
		for (int i = 0; i < 4; ++i) {
			this.pickupTimers[i] = 0L;
			this.itemReady[i] = false;
			this.itemCharging[i] = false;
		}
		this.maxEnergy = this.levelEnergyLimits[this.playerLevel - 1];
		this.skillFrame = 0;
		this.playerState = 0;
		this.itemCount = 0;
		this.bossActive = false;
		this.atStart = true;
		this.attackCounter = 0;
		this.hitEffectFrame = 0;
		this.hitEnemyId = -1;
	}

	/**
	 * Creates the player for /images/<num>.mid once; a failure is swallowed and leaves it null.
	 */
	private void playMusic(int num) {
		if (this.musicPlayer == null) {
			try {
				this.musicPlayer = Manager.createPlayer(
						getClass().getResourceAsStream("/images/" + num + ".mid"), "audio/midi");
				this.musicPlayer.realize();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * True when [playerX, playerX + 8] meets [x, x + 8] and [playerY, playerY + 32] meets [y, y +
	 * 32], edges included.
	 */
	private boolean touchesShot(int x, int y) {
		if (this.playerX <= x + 8 && this.playerX + 8 >= x && this.playerY <= y + 32 && this.playerY + 32 >= y) {
			return true;
		}
		return false;
	}

	/**
	 * Same test, with the shot spanning 144 px across and 20 px down, the size of its frame.
	 */
	private boolean touchesWideShot(int x, int y) {
		if (this.playerX <= x + 144 && this.playerX + 8 >= x && this.playerY <= y + 20 && this.playerY + 32 >= y) {
			return true;
		}
		return false;
	}

	/**
	 * updateGameState calls this only while dialogReady is true, so the load happens once, in the
	 * update where a trigger cleared it.
	 */
	private void loadDialogIfNeeded() {
		if (!this.dialogReady) {
			loadDialogImage();
			loadStageText(this.dialogIndex);
		}
	}

	/**
	 * Tests the point 8 px right and 24 px down from the top-left, the middle of the player's
	 * lower half, against the start rectangle of map levelIdx.
	 */
	public final boolean inStartZone(int x, int y, int levelIdx) {
		if (rectOverlaps(x + 8, y + 16 + 8, startRects[levelIdx][0], startRects[levelIdx][1],
				startRects[levelIdx][2], startRects[levelIdx][3])) {
			return true;
		}
		return false;
	}

	private boolean inExitZone(int x, int y, int levelIdx) {
		if (rectOverlaps(x + 8, y + 16 + 8, exitRects[levelIdx][0], exitRects[levelIdx][1],
				exitRects[levelIdx][2], exitRects[levelIdx][3])) {
			return true;
		}
		return false;
	}

	private static boolean inView(int x, int y) {
		if (x >= cameraX - 32 && y >= cameraY - 32) {
			if (x < cameraX + 128 && y < cameraY + 116) {
				return true;
			}
			return false;
		}
		return false;
	}

	private void checkDoorTriggers() {
		if (inExitZone(this.playerX, this.playerY, this.levelIndex)) {
			// touchingNext is set when the player arrives at the exit and cleared only once the
			// player steps out of the zone, so arriving inside a zone never bounces straight back.
			// Going on also needs levelOpen for the current map. On maps 3 to 5 checkExitDialogs
			// sets it, and because it runs after this check, the first frame in the exit zone only
			// starts the dialog.
			if (!this.touchingNext && this.levelIndex < 7 && this.levelOpen[this.levelIndex]) {
				++this.levelIndex;
				playerFrame = this.nextLevel[this.levelIndex];
				this.atStart = true;
				this.playerState = 0;
				if (this.musicOn) {
					stopMusic(1);
				}
				System.gc();
				this.gameState = 7;
			}
		} else {
			this.touchingNext = false;
		}
		// The start zone works the same way using touchingPrev, and from map 0 there is no way
		// back.
		if (inStartZone(this.playerX, this.playerY, this.levelIndex)) {
			if (!this.touchingPrev && this.levelIndex > 0) {
				--this.levelIndex;
				playerFrame = this.prevLevel[this.levelIndex];
				this.atStart = false;
				this.playerState = 0;
				System.gc();
				this.gameState = 7;
			}
			return;
		}
		this.touchingPrev = false;
	}

	/**
	 * Returns true when the overlay tile is marked 2 in the map's terrain table; drawWorld uses
	 * this to draw such tiles above the sprites, while blocking uses the 1 marks in hitsTerrain.
	 */
	private boolean isBlockingTile(int levelValue, int tile) {
		int terrain = this.levelTerrain[levelValue];
		if (terrain == 0) {
			if (tile < this.terrainTypeA.length && this.terrainTypeA[tile] == 2) {
				return true;
			}
		} else if (terrain == 1) {
			if (tile < this.terrainTypeB.length && this.terrainTypeB[tile] == 2) {
				return true;
			}
		} else if (terrain == 2 && tile < this.terrainTypeC.length && this.terrainTypeC[tile] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored while a chunk is typing. Otherwise shows the next chunk of the page; after the last
	 * chunk it moves to the next page, and after the last page it closes the dialog and frees its
	 * image.
	 */
	private void advanceTextPage() {
		if (!this.textPending) {
			if (this.pageLineIndex == this.pageCount) {
				++this.pageIndex;
				if (this.pageIndex == this.textPages.length) {
					this.dialogReady = true;
					this.textPending = false;
					this.textPages = null;
					this.currentPage = null;
					this.pageIndex = 0;
					this.pageLineIndex = 0;
					this.pageOffset = 0;
					this.textCursorX = 0;
					releaseDialogImage();
					return;
				}
				this.pageLineIndex = 0;
				this.textCursorX = 0;
				prepareTextPage();
			}
			showNextTextLine();
			this.textPending = true;
			this.textDirty = true;
		}
	}

	/**
	 * Sets the keyFlags bit for a key. -22/22 and -21/21 are taken as the right and left soft
	 * keys, -20 as select, and '0' to '9' are the number keys' codes. Any other key goes through
	 * getGameAction, and FIRE shares key 5's bit.
	 */
	public final void keyPressed(int key) {
		switch (key) {
			case -22:
			case 22:
				keyFlags |= 0x800;
				return;
			case -21:
			case 21:
				keyFlags |= 0x400;
				return;
			case -20:
				keyFlags |= 0x10000;
				return;
			case '0':
				keyFlags |= 0x01;
				return;
			case '1':
				keyFlags |= 0x02;
				return;
			case '2':
				keyFlags |= 0x04;
				return;
			case '3':
				keyFlags |= 0x08;
				return;
			case '4':
				keyFlags |= 0x10;
				return;
			case '5':
				keyFlags |= 0x20;
				return;
			case '6':
				keyFlags |= 0x40;
				return;
			case '7':
				keyFlags |= 0x80;
				return;
			case '8':
				keyFlags |= 0x100;
				return;
			case '9':
				keyFlags |= 0x200;
				return;
			default:
				break;
		}
		switch (getGameAction(key)) {
			case Canvas.UP:
				keyFlags |= 0x2000;
				return;
			case Canvas.LEFT:
				keyFlags |= 0x1000;
				return;
			case Canvas.RIGHT:
				keyFlags |= 0x4000;
				return;
			case Canvas.DOWN:
				keyFlags |= 0x8000;
				return;
			case Canvas.FIRE:
				keyFlags |= 0x20;
				break;
			default:
				break;
		}
	}

	/**
	 * Per-state input. During play, the left soft key opens the in-game menu after freeing the
	 * play images, and the right one pauses. Player actions and skill timers advance here, so they
	 * stop while a dialog is open.
	 */
	private void handleKeys() {
		switch (this.gameState) {
			case 10:
				if ((keyFlags & 0x800) != 0) {
					releaseStageImages(46);
					System.gc();
					this.gameState = 56;
					keyFlags &= ~0x800;
				}
				break;
			case 34:
				if (this.dialogReady) {
					if ((keyFlags & 0x400) != 0) {
						releaseStageImages(34);
						this.gameState = 57;
						keyFlags &= ~0x400;
						if (this.musicOn) {
							stopMusic(1);
						}
					} else if ((keyFlags & 0x800) != 0) {
						this.gameState = 55;
						keyFlags &= ~0x800;
						if (this.musicOn) {
							stopMusic(1);
						}
					} else if (this.playerState == 0) {
						updatePlayerInput();
					} else {
						updatePlayerState(this.playerState);
					}
				} else {
					handleTextInput();
				}
				break;
			case 46:
				updateTitleMenuInput();
				break;
			case 47:
				updateGameMenuInput();
				break;
			case 48:
				updateHelpMenu();
				break;
			case 49:
			case 50:
			case 51:
			case 52:
				updateTextScroll();
				break;
			case 53:
				updateOptionsMenu();
				break;
			case 54:
				updateAboutScroll();
				break;
			case 55:
				if ((keyFlags & 0x800) != 0) {
					this.gameState = 34;
					keyFlags &= ~0x800;
					playMusic(1);
					playLoopingMusic(1);
				}
				break;
			case 58:
				if ((keyFlags & 0x800) != 0) {
					// Skipping the opening scene reloads the current map (map 0 on a new game) at
					// the end given by atStart.
					enterLevel(this.levelIndex);
					this.gameState = 34;
					stopMusic(1);
					playMusic(1);
					playLoopingMusic(1);
					this.stateTimer = 0;
					playerFrame = 7;
					keyFlags = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Any key release clears every key, except on the title, where digits stay latched until a
	 * choice is made; that is how the combos in checkComboKeys can be entered there.
	 */
	public final void keyReleased(int key) {
		if (this.gameState != 46) {
			keyFlags = 0;
		}
	}

	/**
	 * On failure, the img passed in is returned unchanged.
	 */
	private static Image loadNamedImage(Image img, String name) {
		try {
			img = Image.createImage("/images/" + name + ".png");
		} catch (Exception ex) {
			System.err.println("load image error,image::" + name + ".png");
		}
		return img;
	}

	/**
	 * Runs one step of a stage's loader. Exceptions are swallowed, so a failed step leaves its
	 * image null and loading goes on.
	 */
	private void loadStageImages(int stage) {
		try {
			switch (stage) {
				case 34:
					loadRunAssets();
					return;
				case 46:
					loadMenuAssets();
					break;
				default:
					return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * skill.bin holds a 1-byte image count, that many 4-byte sizes, then the PNG bodies without
	 * signatures, and cumulative[k] - sizes[k] is image k's offset after the table. Skill 0 reads
	 * image 0, 1 reads images 1 and 2, 2 reads 2 and 3, 3 reads 4 and 5. Image 2 is the cast pose
	 * shared by aura and column.
	 */
	private void loadSkillImages(int skillId) {
		try {
			InputStream is = openResource("/images/skill.bin");
			int imageCount = is.read();
			int sizes[] = new int[imageCount];
			int cumulative[] = new int[imageCount];
			int total = 0;
			for (int i = 0; i < sizes.length; ++i) {
				sizes[i] = readBigEndianInt(is);
				total += sizes[i];
				cumulative[i] = total;
			}
			switch (skillId) {
				case 0:
					skillImage = readImage(is, sizes[0]);
					break;
				case 1:
					skipBytes(is, cumulative[1] - sizes[1]);
					skillEffectImage = readImage(is, sizes[1]);
					castPoseImage = readImage(is, sizes[2]);
					break;
				case 2:
					skipBytes(is, cumulative[2] - sizes[2]);
					castPoseImage = readImage(is, sizes[2]);
					skillIconImage = readImage(is, sizes[3]);
					break;
				case 3:
					skipBytes(is, cumulative[4] - sizes[4]);
					burstImage = readImage(is, sizes[4]);
					specialEffectImage = readImage(is, sizes[5]);
					break;
				default:
					break;
			}
			is.close();
			System.gc();
		} catch (Exception err) {
		}
	}

	/**
	 * tile.bin has the same layout as skill.bin. The mode table sends maps 0-2 to image 3, maps 3
	 * and 5 to image 4, maps 4, 6 and 7 to image 5, and index 8 to the start-up images 0-2.
	 */
	private void loadTileImages(int levelId) {
		try {
			InputStream is = openResource("/images/tile.bin");
			int imageCount = is.read();
			int sizes[] = new int[imageCount];
			int cumulative[] = new int[imageCount];
			int total = 0;
			for (int i = 0; i < sizes.length; ++i) {
				sizes[i] = readBigEndianInt(is);
				total += sizes[i];
				cumulative[i] = total;
			}
			int mode[] = {1, 1, 1, 2, 3, 2, 3, 3, 0};
			switch (mode[levelId]) {
				case 0:
					splashImage = readImage(is, sizes[0]);
					// cp.png replaces the packed splash when it loads.
					splashImage = loadNamedImage(splashImage, "cp");
					arrowImage = readImage(is, sizes[1]);
					cursorImage = readImage(is, sizes[2]);
					break;
				case 1:
					skipBytes(is, cumulative[3] - sizes[3]);
					tilesetImage = readImage(is, sizes[3]);
					break;
				case 2:
					skipBytes(is, cumulative[4] - sizes[4]);
					tilesetImage = readImage(is, sizes[4]);
					break;
				case 3:
					skipBytes(is, cumulative[5] - sizes[5]);
					tilesetImage = readImage(is, sizes[5]);
					break;
				default:
					break;
			}
			is.close();
			System.gc();
		} catch (Exception e) {
		}
	}

	private void checkExitDialogs(int levelIndex) {
		// The first arrival at the exit of map 3, 4 or 5 starts a dialog (dialogIndex 10, 13 or 17)
		// and opens the way on; the event flag keeps it from repeating.
		if (levelIndex == 3) {
			if (!this.triggerFired[3][2] && inExitZone(this.playerX, this.playerY, 3)) {
				this.triggerFired[3][2] = true;
				this.dialogIndex = 10;
				this.dialogReady = false;
				this.levelOpen[3] = true;
			}
			return;
		}
		if (levelIndex == 4) {
			if (!this.triggerFired[4][2] && inExitZone(this.playerX, this.playerY, 4)) {
				this.triggerFired[4][2] = true;
				this.dialogIndex = 13;
				this.dialogReady = false;
				this.levelOpen[4] = true;
			}
			return;
		}
		if (levelIndex == 5 && !this.triggerFired[5][3] && inExitZone(this.playerX, this.playerY, 5)) {
			this.triggerFired[5][3] = true;
			this.dialogIndex = 17;
			this.dialogReady = false;
			this.levelOpen[5] = true;
		}
	}

	/**
	 * Title menu: left and right wrap over six entries, and select or 5 chooses. 0 starts a new
	 * game (reset, overwrite the save, read combos, wrap the story), 1 loads, 2 opens options, 3
	 * help, 4 about, and 5 quits.
	 */
	private void updateTitleMenuInput() {
		if ((keyFlags & 0x1000) != 0) {
			this.menuSelection = this.menuSelection == 0 ? 5 : this.menuSelection - 1;
			keyFlags &= ~0x1000;
			return;
		}
		if ((keyFlags & 0x4000) != 0) {
			this.menuSelection = this.menuSelection == 5 ? 0 : this.menuSelection + 1;
			keyFlags &= ~0x4000;
			return;
		}
		if ((keyFlags & 0x10000) != 0 || (keyFlags & 0x20) != 0) {
			switch (this.menuSelection) {
				case 0:
					this.gameState = 10;
					this.textY = 80;
					resetForLevel();
					saveGame();
					checkComboKeys();
					wrapText(
							"About 1 thousand years ago, the current political situation varies violently. Bruce Lee was an orphan; he never knew who his parents were. When he was a child, a Taoist brought him up. In Tian Mountain, He is taught swordsmanship. When he grows up, his swordsmanship is more skillful and he came to be interested in the world outside the Mountain. Thus the Taoist approved him to go out as a Knight to learn more skills. What will happen to Bruce Lee? Whether Bruce Lee can survive this uncertain Knights world with evils or not? From then on, the Knights world would never be calm as before\u2026",
							108);
					this.menuResult = 0;
					break;
				case 1:
					if (loadSavedGame()) {
						checkComboKeys();
						this.gameState = 56;
						this.menuSelection = 0;
						this.menuResult = 1;
					}
					break;
				case 2:
					this.previousMenu = 46;
					this.gameState = 53;
					break;
				case 3:
					this.previousMenu = 46;
					this.menuSelection = 0;
					this.gameState = 48;
					break;
				case 4:
					this.menuSelection = 0;
					this.menuScroll = 0;
					this.menuItemCount = Entity.aboutLines.length;
					this.gameState = 54;
					break;
				case 5:
					this.exitRequested = true;
					break;
				default:
					break;
			}
			keyFlags &= ~0x10000;
			keyFlags &= ~0x20;
		}
	}

	/**
	 * Called after the camera moves down a tile row. The buffer row at tileOffsetY, now above the
	 * view, is redrawn with map row tileY + 8: base tile, then any non-zero overlay. It is drawn
	 * in two runs because buffer columns wrap at tileOffsetX, and then the row origin advances.
	 */
	private void scrollTilesDown() {
		int tileX = cameraX / 16;
		int tileY = cameraY / 16;
		for (int i = 0; i < 9 - this.tileOffsetX; ++i) {
			int tileIdx = tileX + i + (tileY + 9 - 1) * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16,
						layerValue, 16, 16);
			}
		}
		for (int i = 9 - this.tileOffsetX; i < 9; ++i) {
			int tileIdx = tileX + i + (tileY + 9 - 1) * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, (i - (9 - this.tileOffsetX)) * 16, this.tileOffsetY * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, (i - (9 - this.tileOffsetX)) * 16,
						this.tileOffsetY * 16, layerValue, 16, 16);
			}
		}
		this.tileOffsetY = (this.tileOffsetY + 1) % 9;
	}

	/**
	 * Moves the column origin back first, then fills that buffer column with map column tileX in
	 * two runs around the row wrap.
	 */
	private void scrollTilesLeft() {
		this.tileOffsetX = (this.tileOffsetX + 9 - 1) % 9;
		int tileX = cameraX / 16;
		int tileY = cameraY / 16;
		for (int i = 0; i < 9 - this.tileOffsetY; ++i) {
			int tileIdx = tileX + (tileY + i) * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16,
						layerValue, 16, 16);
			}
		}
		for (int i = 9 - this.tileOffsetY; i < 9; ++i) {
			int tileIdx = tileX + (tileY + i) * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16, (i - (9 - this.tileOffsetY)) * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16,
						(i - (9 - this.tileOffsetY)) * 16, layerValue, 16, 16);
			}
		}
	}

	/**
	 * Fills the buffer column at the origin, now left of the view, with map column tileX + 8, then
	 * advances the origin.
	 */
	private void scrollTilesRight() {
		int tileX = cameraX / 16;
		int tileY = cameraY / 16;
		for (int i = 0; i < 9 - this.tileOffsetY; ++i) {
			int tileIdx = tileX + 9 - 1 + (tileY + i) * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16, (i + this.tileOffsetY) * 16,
						layerValue, 16, 16);
			}
		}
		for (int i = 9 - this.tileOffsetY; i < 9; ++i) {
			int tileIdx = tileX + 9 - 1 + (tileY + i) * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16, (i - (9 - this.tileOffsetY)) * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, this.tileOffsetX * 16,
						(i - (9 - this.tileOffsetY)) * 16, layerValue, 16, 16);
			}
		}
		this.tileOffsetX = (this.tileOffsetX + 1) % 9;
	}

	/**
	 * One direction per frame, checked in the order up, down, left, right; keys 2, 8, 4 and 6 act
	 * as arrows. With no direction, playerFrame snaps to the standing frame of its facing. Then,
	 * unless select or 5 is down, keys 1, 3, 7 and 9 start skills 0, 1, 3 and 2 when their slot is
	 * ready or the combo is on, clearing the key either way. Select or 5 starts a strike instead.
	 */
	private void updatePlayerInput() {
		if ((keyFlags & 0x2000) == 0 && (keyFlags & 4) == 0) {
			if ((keyFlags & 0x8000) == 0 && (keyFlags & 0x100) == 0) {
				if ((keyFlags & 0x1000) == 0 && (keyFlags & 0x10) == 0) {
					if ((keyFlags & 0x4000) == 0 && (keyFlags & 0x40) == 0) {
						// Example: frame 8 minus (8 - 1) % 3 = 1 gives 7, the right-facing
						// standing frame.
						playerFrame -= (playerFrame - 1) % 3;
					} else {
						if (canMoveRight && this.playerState == 0) {
							movePlayer(2);
						}
						if (this.playerState == 0) {
							this.frameIndex = (this.frameIndex + 1) % 4;
							playerFrame = this.walkFramesRight[this.frameIndex];
						}
					}
				} else {
					if (canMoveLeft && this.playerState == 0) {
						movePlayer(1);
					}
					if (this.playerState == 0) {
						this.frameIndex = (this.frameIndex + 1) % 4;
						playerFrame = this.walkFramesLeft[this.frameIndex];
					}
				}
			} else {
				if (canMoveDown && this.playerState == 0) {
					movePlayer(0);
				}
				if (this.playerState == 0) {
					this.frameIndex = (this.frameIndex + 1) % 4;
					playerFrame = this.walkFramesDown[this.frameIndex];
				}
			}
		} else {
			if (canMoveUp && this.playerState == 0) {
				movePlayer(3);
			}
			if (this.playerState == 0) {
				this.frameIndex = (this.frameIndex + 1) % 4;
				playerFrame = this.walkFramesUp[this.frameIndex];
			}
		}
		if ((keyFlags & 0x10000) == 0 && (keyFlags & 0x20) == 0) {
			if ((keyFlags & 2) != 0) {
				if (this.itemReady[0] || this.comboTriggered) {
					startSkill(0);
				}
				keyFlags &= ~2;
				return;
			}
			if ((keyFlags & 8) != 0) {
				if (this.itemReady[1] || this.comboTriggered) {
					startSkill(1);
				}
				keyFlags &= ~8;
				return;
			}
			if ((keyFlags & 0x80) != 0) {
				if (this.itemReady[2] || this.comboTriggered) {
					startSkill(3);
				}
				keyFlags &= ~0x80;
				return;
			}
			if ((keyFlags & 0x200) != 0) {
				if (this.itemReady[3] || this.comboTriggered) {
					startSkill(2);
				}
				keyFlags &= ~0x200;
			}
			return;
		}
		if (this.playerState == 0) {
			this.playerState = 5;
			keyFlags &= ~0x10000;
			keyFlags &= ~0x20;
		}
	}

	/**
	 * The camera follows before screenX and screenY are recomputed from it.
	 */
	private void movePlayer(int dir) {
		int[] result = computeMove(this.playerX, this.playerY, dir, this.speed);
		this.playerX = result[0];
		this.playerY = result[1];
		updateCamera();
		this.screenX = this.playerX - cameraX;
		this.screenY = this.playerY - cameraY;
	}

	// Returns {x, y, blocked} after moving by step in the given direction, clamped to the map and terrain.
	public final int[] computeMove(int x, int y, int dir, int step) {
		int blocked = 0;
		switch (dir) {
			case 0:
				y += step;
				break;
			case 1:
				x -= step;
				break;
			case 2:
				x += step;
				break;
			case 3:
				y -= step;
				break;
			default:
				break;
		}
		if (y < 0) {
			y = 0;
			blocked = 1;
		} else if (y > this.mapRows * 16 - 32) {
			y = this.mapRows * 16 - 32;
			blocked = 1;
		}
		if (x < 0) {
			x = 0;
			blocked = 1;
		} else if (x > this.mapCols * 16 - 16) {
			x = this.mapCols * 16 - 16;
			blocked = 1;
		}
		int tileX = x / 16;
		int tileY = y / 16;
		// The foot box is 14x14, starting 1 px inside the sprite's lower half. On a hit, the moved
		// coordinate snaps to its tile's edge: moving right to x 34 gives x 32, and moving left to
		// x 29 gives (1 + 1) * 16 = 32.
		if (hitsTerrain(x + 1, y + 16 + 1, 14, 14, this.levelTerrain[levelId])) {
			switch (dir) {
				case 0:
					y = tileY * 16;
					break;
				case 1:
					x = (tileX + 1) * 16;
					break;
				case 2:
					x = tileX * 16;
					break;
				case 3:
					y = (tileY + 1) * 16;
					break;
				default:
					break;
			}
			blocked = 1;
		}
		int[] result = new int[3];
		result[0] = x;
		result[1] = y;
		result[2] = blocked;
		return result;
	}

	/**
	 * Moves the row origin back first, then fills that buffer row with map row tileY in two runs
	 * around the column wrap.
	 */
	private void scrollTilesUp() {
		this.tileOffsetY = (this.tileOffsetY + 9 - 1) % 9;
		int tileX = cameraX / 16;
		int tileY = cameraY / 16;
		for (int i = 0; i < 9 - this.tileOffsetX; ++i) {
			int tileIdx = tileX + i + tileY * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, (this.tileOffsetX + i) * 16, this.tileOffsetY * 16,
						layerValue, 16, 16);
			}
		}
		for (int i = 9 - this.tileOffsetX; i < 9; ++i) {
			int tileIdx = tileX + i + tileY * this.mapCols;
			drawTileClipped(bufferGraphics, tilesetImage, (i - (9 - this.tileOffsetX)) * 16, this.tileOffsetY * 16,
					mapTiles[tileIdx] % 100, 16, 16);
			int layerValue;
			if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
				drawTileClipped(bufferGraphics, tilesetImage, (i - (9 - this.tileOffsetX)) * 16,
						this.tileOffsetY * 16, layerValue, 16, 16);
			}
		}
	}

	// Holding 2, 4, 6 and 8 alone enables skills without charge; holding 1, 3, 7 and 9 alone keeps health from dropping below zero.
	private void checkComboKeys() {
		if ((keyFlags & 4) != 0 && (keyFlags & 0x10) != 0 && (keyFlags & 0x40) != 0 && (keyFlags & 0x100) != 0
				&& (keyFlags & 2) == 0 && (keyFlags & 8) == 0 && (keyFlags & 0x80) == 0 && (keyFlags & 0x200) == 0) {
			this.comboTriggered = true;
		}
		if ((keyFlags & 2) != 0 && (keyFlags & 8) != 0 && (keyFlags & 0x80) != 0 && (keyFlags & 0x200) != 0
				&& (keyFlags & 4) == 0 && (keyFlags & 0x10) == 0 && (keyFlags & 0x40) == 0 && (keyFlags & 0x100) == 0) {
			this.comboTwoArmed = true;
		}
		// All keys are cleared afterwards.
		keyFlags = 0;
	}

	/**
	 * Options: two wrapping entries. Select or the left soft key stores musicOn and returns to
	 * previousMenu; music already playing is not stopped here.
	 */
	private void updateOptionsMenu() {
		if ((keyFlags & 0x2000) != 0) {
			this.optionIndex = this.optionIndex == 0 ? 1 : this.optionIndex - 1;
			keyFlags &= ~0x2000;
			return;
		}
		if ((keyFlags & 0x8000) != 0) {
			this.optionIndex = this.optionIndex == 1 ? 0 : this.optionIndex + 1;
			keyFlags &= ~0x8000;
			return;
		}
		if ((keyFlags & 0x10000) != 0 || (keyFlags & 0x400) != 0) {
			this.musicOn = this.optionIndex == 0;
			if (this.previousMenu == 46) {
				this.menuSelection = 0;
				this.gameState = 46;
			} else {
				this.menuSelection = 0;
				this.gameState = 47;
			}
			keyFlags &= ~0x10000;
			keyFlags &= ~0x400;
		}
	}

	public final void paint(Graphics graphics) {
		switch (this.gameState) {
			case 1:
				drawSplash(graphics);
				return;
			case 7:
				// Bars close until frame 17; later frames leave the screen as it was.
				if (this.transitionFrame < 17) {
					drawFadeBars(graphics, this.transitionFrame);
					return;
				}
				break;
			case 8:
				// Counts 20 to 16 show the map name on black, centred on x 64; counts 15 to 0 open
				// the bars over the new map.
				if (this.transitionFrame >= 16) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, 208);
					graphics.setFont(textFont);
					graphics.setColor(65280);
					int textWidth = textFont.charsWidth(Entity.levelNames[this.levelIndex].toCharArray(), 0,
							Entity.levelNames[this.levelIndex].length());
					graphics.drawString(Entity.levelNames[this.levelIndex], 64 - textWidth / 2, 100, 20);
				}
				if (this.transitionFrame < 16 && this.transitionFrame >= 0) {
					drawFlashBars(graphics, this.transitionFrame);
					return;
				}
				break;
			case 10:
				drawIntroText(graphics);
				return;
			case 11:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 128, 116);
				graphics.drawImage(introImage, 128 - introImage.getWidth() >> 1, 116 - introImage.getHeight() >> 1,
						20);
				return;
			case 34:
				// Dialog mode: a full redraw only when textDirty is set; otherwise just the
				// selector and one typed character per paint.
				if (this.dialogReady) {
					drawBackground(graphics);
					drawPlayerStateSprite(graphics);
					drawMapObjects(graphics);
					drawWorld(graphics);
					drawHudAll(graphics);
					drawSoftKeys(graphics, 2);
					return;
				}
				if (this.textDirty) {
					drawBackground(graphics);
					drawPlayerStateSprite(graphics);
					drawMapObjects(graphics);
					drawWorld(graphics);
					drawHudAll(graphics);
					drawDialogBox(graphics);
					break;
				}
				drawSelector(graphics);
				drawTypewriterText(graphics);
				return;
			case 35:
				// For the first 30 frames, black bars close from top and bottom at 4 px per frame;
				// then the message is shown.
				if (this.stateTimer < 30) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, this.stateTimer * 4);
					graphics.fillRect(0, 208 - this.stateTimer * 4, 176, this.stateTimer * 4);
					return;
				}
				graphics.setFont(textFont);
				graphics.setColor(65280);
				graphics.drawString("Game Win\uff01", 30, 60, 20);
				return;
			case 36:
				if (this.stateTimer < 30) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 176, this.stateTimer * 4);
					graphics.fillRect(0, 208 - this.stateTimer * 4, 176, this.stateTimer * 4);
					return;
				}
				graphics.setFont(textFont);
				graphics.setColor(65280);
				graphics.drawString("Game Over\uff01", 30, 60, 20);
				return;
			case 39:
				this.exitRequested = true;
				break;
			case 46:
				drawTitleScreen(graphics);
				return;
			case 47:
				drawGameMenu(graphics);
				return;
			case 48:
				drawHelpMenu(graphics);
				return;
			case 49:
				drawStoryPage(graphics);
				return;
			case 50:
				drawInfoPage(graphics);
				return;
			case 51:
				drawControlsPage(graphics);
				return;
			case 52:
				drawSkillsPage(graphics);
				return;
			case 53:
				drawOptionsMenu(graphics);
				return;
			case 54:
				drawAboutPage(graphics);
				return;
			case 55:
				drawBackground(graphics);
				drawPlayerStateSprite(graphics);
				drawMapObjects(graphics);
				drawWorld(graphics);
				drawHudAll(graphics);
				drawSoftKeys(graphics, 2);
				graphics.setFont(textFont);
				graphics.setColor(65280);
				graphics.drawString("Pause", 50, 60, 20);
				return;
			case 56:
				// Loading screen: the arrows move right 4 px per step, and from step 15 a new game
				// shows the first map's name.
				if (this.loadStep < 2) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 116);
				}
				if (this.loadStep < 15) {
					graphics.setColor(255);
					graphics.drawString(">>>>", 4 + this.loadStep * 4, 100, 20);
					return;
				}
				if (this.menuResult == 0) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 116);
					graphics.setColor(65280);
					graphics.setFont(textFont);
					int textWidth = textFont.charsWidth(Entity.levelNames[this.levelIndex].toCharArray(), 0,
							Entity.levelNames[this.levelIndex].length());
					graphics.drawString(Entity.levelNames[this.levelIndex], 64 - textWidth / 2, 60, 20);
				}
				return;
			case 57:
				if (this.loadStep < 2) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 116);
				}
				graphics.setColor(255);
				graphics.drawString("<<<<<", 140 - this.loadStep * 5, 100, 20);
				return;
			case 58:
				drawBackground(graphics);
				drawMapObjects(graphics);
				drawWorld(graphics);
				// Opening scene letterbox: the bars open over 17 frames, stay 30 px high, and
				// shrink 2 px per frame from 180, so they are gone at 195 as the scene ends.
				if (this.stateTimer < 17) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 58 - this.stateTimer * 2);
					graphics.fillRect(0, 58 + this.stateTimer * 2, 128, 58 - this.stateTimer);
				} else if (this.stateTimer < 180) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 30);
					graphics.fillRect(0, 98, 128, 30);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 30 - (this.stateTimer * 2 - 360));
					graphics.fillRect(0, 98 + (this.stateTimer * 2 - 360), 128, 30 - (this.stateTimer * 2 - 360));
				}
				drawSoftKeys(graphics, 5);
				return;
			default:
				break;
		}
	}

	/**
	 * When musicOn is set, restarts the music looping from the start; any failure, including a
	 * missing player, is swallowed.
	 */
	private void playLoopingMusic(int num) {
		if (this.musicOn) {
			try {
				if (this.musicPlayer.getState() != Player.REALIZED) {
					playMusic(num);
				}
				this.musicPlayer.prefetch();
				this.musicPlayer.setMediaTime(-1L);
				this.musicPlayer.setLoopCount(-1);
				this.musicPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Splits a page into chunks of pageStep characters after its speaker name. Example: a ':' at
	 * index 4 gives a 5-character name and pageStep 32 - 5 = 27, so a 60-character page gives (60
	 * - 5 - 1) / 27 + 1 = 3 chunks.
	 */
	private void prepareTextPage() {
		++this.pageCounter;
		this.currentPage = this.textPages[this.pageIndex];
		this.speakerNameLength = findSpeakerSeparator(this.currentPage) + 1;
		this.pageStep = this.charsPerLine * 2 - this.speakerNameLength;
		this.pageCount = (this.currentPage.length() - this.speakerNameLength - 1) / this.pageStep + 1;
		this.pageOffset = this.speakerNameLength;
		this.pageLineIndex = 0;
	}

	/**
	 * Reads the record in saveGame's order, then rebuilds what is not saved. Max health and the
	 * next level score are recomputed from playerLevel: level 3 gives 500 + 25 + 25 = 550 and 1000
	 * + 1100 + 1200 = 3300. Slots saved as in use restart charging from zero. Any exception
	 * returns false, with the fields read so far already changed.
	 */
	private boolean loadSavedGame() {
		boolean success = true;
		RecordStore store;
		try {
			store = RecordStore.openRecordStore("dbname", false);
			ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
			store.closeRecordStore();
			DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < 8; ++i) {
				this.levelOpen[i] = dis.readBoolean();
				this.bossSpawns[i] = dis.readBoolean();
				this.figureSpawns[i] = dis.readBoolean();
			}
			for (int i = 0; i < 8; ++i) {
				for (int j = 0; j < this.triggerFired[i].length; ++j) {
					this.triggerFired[i][j] = dis.readBoolean();
				}
			}
			for (int i = 0; i < 4; ++i) {
				this.itemCharging[i] = dis.readBoolean();
			}
			this.playerLevel = dis.readInt();
			this.score = dis.readInt();
			this.health = dis.readInt();
			this.dialogIndex = dis.readInt();
			this.levelIndex = dis.readInt();
			this.itemCount = dis.readInt();
			this.bossActive = dis.readBoolean();
			this.maxHealth = 500;
			this.nextLevelScore = 1000;
			for (int i = 1; i < this.playerLevel; ++i) {
				this.maxHealth += this.levelHpGain[i];
				this.nextLevelScore += 1000 + 100 * i;
			}
			for (int i = 0; i < 4; ++i) {
				this.pickupTimers[i] = 0L;
				this.itemReady[i] = false;
			}
			this.playerState = 0;
			this.skillFrame = 0;
			this.attackTimer = 0;
			this.maxEnergy = this.levelEnergyLimits[this.playerLevel - 1];
			this.atStart = true;
			this.attackCounter = 0;
			this.hitEffectFrame = 0;
			this.hitEnemyId = -1;
		} catch (Exception e) {
			store = null;
		}
		if (store == null) {
			success = false;
		}
		return success;
	}

	/**
	 * Big-endian int from four read() calls; at end of stream each missing byte reads as 0xFF.
	 */
	private static int readBigEndianInt(InputStream is) throws IOException {
		return (is.read() & 0xFF) << 24 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 8 | is.read() & 0xFF;
	}

	/**
	 * map.bin starts with eight 4-byte sizes, followed by each map's cells as 3 bytes: base tile,
	 * overlay, enemy type. Example: bytes 5, 12, 2 give 5 + 1200 + 20000 = 21205. mapTiles gets
	 * one extra row and column so the 9x9 reads can go one past the map edge. enemiesLeft is added
	 * to here, not reset.
	 */
	private void loadLevel(int level) {
		int offset = 0;
		levelId = level;
		this.mapCols = mapWidths[level];
		this.mapRows = mapHeights[level];
		try {
			InputStream is = getClass().getResourceAsStream("/images/map.bin");
			int sizes[] = new int[8];
			for (int i = 0; i < 8; ++i) {
				sizes[i] = readBigEndianInt(is);
				if (i < level) {
					offset += sizes[i];
				}
			}
			skipBytes(is, offset);
			int x = 0;
			int y = 0;
			mapTiles = new int[(this.mapCols + 1) * (this.mapRows + 1)];
			int totalRead = 0;
			while (totalRead < sizes[level]) {
				totalRead += 3;
				int lo = is.read();
				int tileValue = lo + is.read() * 100;
				int mobType;
				if ((mobType = is.read()) != 0) {
					this.enemiesLeft++;
				}
				mapTiles[y * this.mapCols + x++] = tileValue + mobType * 10000;
				if (x == this.mapCols) {
					x = 0;
					++y;
				}
			}
			is.close();
			System.gc();
		} catch (IOException ioe) {
		}
	}

	/**
	 * About 20 frames per second: each frame has a 50 ms budget and sleeps for the remainder.
	 * serviceRepaints waits for paint, so updating and painting do not overlap.
	 */
	public final void run() {
		introImage = loadNamedImage(introImage, "cp");
		while (!this.exitRequested) {
			this.frameStartMillis = System.currentTimeMillis();
			if (this.visible) {
				handleKeys();
				updateGameState();
			}
			repaint();
			serviceRepaints();
			this.frameEndMillis = System.currentTimeMillis();
			if (this.frameEndMillis - this.frameStartMillis < 50L) {
				try {
					Thread.sleep(50L - (this.frameEndMillis - this.frameStartMillis));
				} catch (InterruptedException ex) {
				}
			}
		}
		this.midlet.forceQuit();
	}

	private void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Record layout, read back in the same order by loadSavedGame: 8 x (open, boss spawns,
			// figure spawns) booleans, then 22 event booleans (the row lengths of
			// triggerFired), then 4 item booleans. After those come six ints (level, score,
			// health, dialog, map index, item count) and one boolean, 75 bytes in all. A change
			// here needs the matching change there.
			for (int j = 0; j < 8; ++j) {
				dos.writeBoolean(this.levelOpen[j]);
				dos.writeBoolean(this.bossSpawns[j]);
				dos.writeBoolean(this.figureSpawns[j]);
			}
			for (int j = 0; j < 8; ++j) {
				for (int i = 0; i < this.triggerFired[j].length; ++i) {
					dos.writeBoolean(this.triggerFired[j][i]);
				}
			}
			// In state 36 the values from before death are written, so a game over keeps the
			// level, score and skill slots earned, while everything else comes from the last save.
			for (int j = 0; j < 4; ++j) {
				if (this.gameState == 36) {
					if (!this.savedItemCharging[j] && !this.savedItemReady[j]) {
						dos.writeBoolean(false);
					} else {
						dos.writeBoolean(true);
					}
				} else if (!this.itemCharging[j] && !this.itemReady[j]) {
					dos.writeBoolean(false);
				} else {
					dos.writeBoolean(true);
				}
			}
			if (this.gameState == 36) {
				dos.writeInt(this.savedLevel);
				dos.writeInt(this.savedScore);
			} else {
				dos.writeInt(this.playerLevel);
				dos.writeInt(this.score);
			}
			dos.writeInt(this.health);
			dos.writeInt(this.dialogIndex);
			dos.writeInt(this.levelIndex);
			dos.writeInt(this.itemCount);
			dos.writeBoolean(this.bossActive);
			byte data[] = baos.toByteArray();
			RecordStore store = RecordStore.openRecordStore("dbname", true);
			// The first save adds record 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();
				return;
			}
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps the player's centre at (64, 58) in the view, clamped so the view stays inside the map.
	 * A move under 16 px crosses at most one tile boundary per axis, so one row or column patch
	 * per axis is enough.
	 */
	private void updateCamera() {
		if (this.playerX + 8 < 64) {
			cameraX = 0;
		} else if (this.mapCols * 16 - (this.playerX + 8) < 64) {
			cameraX = this.mapCols * 16 - 128;
			if (this.lastCameraX / 16 != cameraX / 16) {
				this.tileOffsetX = (this.tileOffsetX + 1) % 9;
			}
			this.lastCameraX = cameraX;
		} else {
			cameraX = this.playerX + 8 - 64;
			if (this.lastCameraX / 16 != cameraX / 16) {
				if (this.lastCameraX / 16 > cameraX / 16) {
					scrollTilesLeft();
				} else {
					scrollTilesRight();
				}
			}
			this.lastCameraX = cameraX;
		}
		if (this.playerY + 8 < 58) {
			cameraY = 0;
			return;
		}
		if (this.mapRows * 16 - (this.playerY + 8) < 58) {
			cameraY = this.mapRows * 16 - 116;
			if (this.lastCameraY / 16 != cameraY / 16) {
				this.tileOffsetY = (this.tileOffsetY + 1) % 9;
			}
			this.lastCameraY = cameraY;
			return;
		}
		cameraY = this.playerY + 8 - 58;
		if (this.lastCameraY / 16 != cameraY / 16) {
			if (this.lastCameraY / 16 > cameraY / 16) {
				scrollTilesUp();
			} else {
				scrollTilesDown();
			}
		}
		this.lastCameraY = cameraY;
	}

	/**
	 * Places player and camera by the same rule as updateCamera but resets the ring origin, so the
	 * caller must then redraw the whole buffer with drawTilesFull.
	 */
	private void resetPosition(int px, int py) {
		this.tileOffsetX = 0;
		this.tileOffsetY = 0;
		this.playerX = px;
		this.playerY = py;
		if (this.playerX + 8 < 64) {
			cameraX = 0;
		} else if (this.mapCols * 16 - (this.playerX + 8) < 64) {
			cameraX = this.mapCols * 16 - 128;
		} else {
			cameraX = this.playerX + 8 - 64;
		}
		if (this.playerY + 8 < 58) {
			cameraY = 0;
		} else if (this.mapRows * 16 - (this.playerY + 8) < 58) {
			cameraY = this.mapRows * 16 - 116;
		} else {
			cameraY = this.playerY + 8 - 58;
		}
		this.screenX = this.playerX - cameraX;
		this.screenY = this.playerY - cameraY;
		this.lastCameraX = cameraX;
		this.lastCameraY = cameraY;
	}

	/**
	 * Loads map 0 with the player at x = mapCols * 16 - 3 (397 on a 25-wide map) and y = -2, past
	 * the right and top edges, where the opening scene walks left and down from.
	 */
	private void startIntroLevel() {
		loadLevel(0);
		loadTileImages(levelId);
		resetPosition(this.mapCols * 16 - 64 + 61, -2);
		spawnMapObjects();
		drawTilesFull(bufferGraphics);
	}

	/**
	 * Loads the map and places the player 16 px above the corner of the start or exit rectangle,
	 * so the foot probe lands inside a 16x16 zone. The matching touching flag is set so that zone
	 * does not fire at once.
	 */
	private void enterLevel(int levelIdx) {
		loadLevel(levelIdx);
		loadTileImages(levelId);
		if (this.atStart) {
			resetPosition(this.startRects[levelIdx][0], this.startRects[levelIdx][1] - 16);
			this.touchingPrev = true;
		} else {
			resetPosition(this.exitRects[levelIdx][0], this.exitRects[levelIdx][1] - 16);
			this.touchingNext = true;
		}
		spawnMapObjects();
		drawTilesFull(bufferGraphics);
	}

	public final void showNotify() {
		this.visible = true;
	}

	private static void skipBytes(InputStream is, int skip) throws IOException {
		while (skip != 0) {
			skip = (int) (skip - is.skip(skip));
		}
	}

	/**
	 * num 0 also closes and drops the player; other values keep it for the next start. Failures
	 * are swallowed.
	 */
	private void stopMusic(int num) {
		try {
			this.musicPlayer.stop();
			this.musicPlayer.deallocate();
			if (num == 0) {
				this.musicPlayer.close();
				this.musicPlayer = null;
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Retries until the resource stream is found.
	 */
	private InputStream openResource(String resName) {
		InputStream is = getClass().getResourceAsStream(resName);
		while (is == null) {
			is = getClass().getResourceAsStream(resName);
		}
		return is;
	}

	/**
	 * Same scrolling as updateAboutScroll, except the right soft key returns to the help menu.
	 */
	private void updateTextScroll() {
		if ((keyFlags & 0x800) != 0) {
			this.menuScroll = 0;
			this.menuItemCount = 0;
			this.gameState = 48;
			keyFlags &= ~0x800;
		}
		if ((keyFlags & 0x2000) != 0 || (keyFlags & 4) != 0) {
			if (this.menuScroll > 0) {
				--this.menuScroll;
			}
			keyFlags = 0;
		}
		if ((keyFlags & 0x8000) != 0 || (keyFlags & 0x100) != 0) {
			if (this.menuScroll < this.menuItemCount - 4) {
				++this.menuScroll;
			}
			keyFlags = 0;
		}
	}

	/**
	 * On death: remember level, score and slots, reload the last save, write it back with the
	 * remembered values, then clear them. The ending screen itself runs in state 36.
	 */
	private void checkGameOver() {
		if (this.health < 0) {
			this.gameState = 36;
			this.savedLevel = this.playerLevel;
			this.savedScore = this.score;
			for (int i = 0; i < 4; ++i) {
				this.savedItemReady[i] = this.itemReady[i];
				this.savedItemCharging[i] = this.itemCharging[i];
			}
			loadSavedGame();
			saveGame();
			this.savedLevel = 0;
			this.savedScore = 0;
			for (int i = 0; i < 4; ++i) {
				this.savedItemReady[i] = false;
				this.savedItemCharging[i] = false;
			}
			if (this.musicOn) {
				stopMusic(1);
			}
		}
	}

	/**
	 * Runs every play frame: at most one level-up (the score must pass nextLevelScore), the
	 * comboTwoArmed health floor, slot charging and icon spin, and power-up expiry, which undoes
	 * the speed or energy change.
	 */
	private void checkLevelUp() {
		if (this.score > this.nextLevelScore) {
			this.nextLevelScore += 1000 + 100 * this.playerLevel;
			this.maxHealth += this.levelHpGain[this.playerLevel];
			++this.playerLevel;
			this.maxEnergy = this.levelEnergyLimits[this.playerLevel - 1];
		}
		if (this.health < 0 && this.comboTwoArmed) {
			this.health = 0;
		}
		for (int i = 0; i < 4; ++i) {
			if (this.itemReady[i]) {
				this.itemSpin = this.itemSpin > 18 ? 0 : this.itemSpin + 1;
			} else if (this.itemCharging[i]) {
				this.pickupTimers[i] += 1L;
				// 16 * 50 = 800 ticks to recharge, 40 seconds at 50 ms per frame.
				if (this.pickupTimers[i] / 50L == 16L) {
					this.pickupTimers[i] = 0L;
					this.itemReady[i] = true;
					this.itemCharging[i] = false;
				}
			}
		}
		if (this.powerUpType != 0) {
			this.powerUpTimer += 1L;
			if (this.powerUpTimer > this.boostTimeLimit) {
				this.powerUpTimer = 0L;
				this.boostTimeLimit = 0;
				if (this.powerUpType == 1) {
					this.speed = this.baseSpeed;
					this.powerUpType = 0;
					return;
				}
				if (this.powerUpType == 2) {
					this.maxEnergy -= this.hpBonus;
					this.powerUpType = 0;
				}
			}
		}
	}

	/**
	 * The last chunk takes the rest of the page; earlier chunks take pageStep + 1 characters from
	 * pageOffset.
	 */
	private void showNextTextLine() {
		if (this.pageLineIndex == this.pageCount - 1) {
			this.visibleText = this.currentPage.substring(this.pageOffset);
		} else {
			this.visibleText = this.currentPage.substring(this.pageOffset, this.pageOffset + this.pageStep + 1);
			this.pageOffset += this.pageStep;
		}
		++this.pageLineIndex;
	}

	/**
	 * Draws the box and the speaker name on the first line, counting the name into lineCharCount
	 * and textCursorX so typing continues after it.
	 */
	private void drawDialogBox(Graphics gfx) {
		gfx.drawImage(dialogImage, 0, 71, 20);
		gfx.setFont(textFont);
		this.textCursorX = 0;
		for (int i = 0; i < this.speakerNameLength; ++i) {
			int cw = textFont.charWidth(this.speakerName.charAt(i));
			gfx.setColor(107, 23, 1);
			gfx.drawString(String.valueOf(this.speakerName.charAt(i)), this.textLeft + this.textCursorX, 79, 20);
			this.textCursorX += cw;
			this.lineCharCount++;
		}
		this.textDirty = false;
	}

	/**
	 * Draws the whole 9x9 buffer from the camera's top-left tile with the ring origin at 0: base
	 * tile, then any overlay.
	 */
	private void drawTilesFull(Graphics gfx) {
		for (int y = 0; y < 9; ++y) {
			for (int x = 0; x < 9; ++x) {
				int tileIdx = cameraX / 16 + x + (cameraY / 16 + y) * this.mapCols;
				drawTileClipped(gfx, tilesetImage, x * 16, y * 16, mapTiles[tileIdx] % 100, 16, 16);
				int layerValue;
				if ((layerValue = mapTiles[tileIdx] / 100 % 100) != 0) {
					drawTileClipped(gfx, tilesetImage, x * 16, y * 16, layerValue, 16, 16);
				}
			}
		}
	}
}
