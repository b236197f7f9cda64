package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game alone (GameMidlet), driven by its keys while its own loop runs. */
public class GameTest {
	GameMidlet midlet;
	Game game;
	Keys keys;

	@Before
	public void start() throws Exception {
		Phone.stores.deleteStores();
		midlet = (GameMidlet) Phone.start("unnamed.GameMidlet");
		game = midlet.loop;
		keys = new Keys(game);
		// 46 is the title screen, which Keys.newGame starts from.
		keys.waitState(46);
	}

	@After
	public void stop() throws Exception {
		// The game's loop runs on after the test unless it is told to exit.
		keys.quit();
	}

	/** Keys held on the title screen when a game starts. */
	void holdOnTitle(String digits) {
		for (char key : digits.toCharArray()) {
			game.keyPressed(key);
		}
	}

	@Test
	public void newGameMeetsTheFigureAndGoesOnToTheNextMapWhichContinueLoads() throws Exception {
		keys.press(game.getKeyCode(Canvas.RIGHT));
		// RIGHT and LEFT move the title menu's selection by one.
		assertEquals(1, game.menuSelection);
		keys.press(game.getKeyCode(Canvas.LEFT));
		assertEquals(0, game.menuSelection);
		keys.newGame();
		// Map 0 starts at the left edge, at y 336.
		assertTrue(game.playerX < 16 && game.playerY == 336);
		assertFalse(game.levelOpen[0]);

		// Walks right until a dialog has started and dialogReady has dropped.
		keys.hold('6', () -> !game.dialogReady);
		assertEquals(Entity.dialogues[0][0], game.currentPage);
		// Trigger 1 of map 0 fires within the dialogs and opens the map's exit.
		while (!game.triggerFired[0][1]) {
			keys.readDialogs();
		}
		keys.readDialogs();
		assertEquals(1, game.dialogIndex);
		assertTrue(game.levelOpen[0]);

		// Around the figure, which blocks the way, and up into the exit.
		keys.hold('8', () -> game.playerY >= 368);
		keys.hold('6', () -> game.playerX >= 376);
		keys.hold('2', () -> keys.state() != 34);
		// State 8 shows the map's name before play goes on.
		Phone.waitFor("the map's name", () -> keys.state() == 8);
		keys.waitState(34);
		assertEquals(1, game.levelIndex);
		assertEquals(1, Game.levelId);

		keys.press(Keys.LEFT_SOFT);
		keys.waitState(47);
		// Entry 4 of the in-game menu (47) goes back to the title.
		keys.select(4);
		keys.press(Keys.SELECT);
		keys.waitState(46);
		// This change is in memory only, so Continue has to load the map saved on entering map 1.
		game.levelIndex = 5;
		keys.select(1);
		keys.press(Keys.SELECT);
		keys.waitState(34);
		assertEquals("the saved map", 1, game.levelIndex);
	}

	@Test
	public void pauseResumeHideNotifyAndTheInGameMenu() throws Exception {
		keys.newGame();
		keys.pause();
		keys.resume();
		game.hideNotify();
		// hideNotify pauses a running game (55). showNotify alone does not resume it.
		assertEquals(55, keys.state());
		game.showNotify();
		keys.resume();
		keys.press(Keys.LEFT_SOFT);
		keys.waitState(47);
		// Entry 1 of the in-game menu returns to play on the same map.
		keys.select(1);
		keys.press(Keys.SELECT);
		keys.waitState(34);
		assertEquals(0, game.levelIndex);
	}

	/** A strike kills the enemy in front; the kill gives its score. */
	@Test
	public void strikeKillsAnEnemyForItsScore() throws Exception {
		keys.newGame();
		Enemy enemy = null;
		for (int i = 0; enemy == null; i++) {
			// Types below 7 are enemies; type 7 is a map's boss.
			if (game.mapObjects[i] != null && game.mapObjects[i].type < 7) enemy = game.mapObjects[i];
		}
		int scoreValue = enemy.scoreValue;
		// Each try is set up while paused, so the loop cannot move the player between setting up
		// and striking. There are at most 20 tries.
		for (int i = 0; i < 20 && enemy.phase == 0; i++) {
			keys.readDialogs();
			keys.pause();
			game.playerX = enemy.x - 14;
			game.playerY = enemy.y;
			Game.playerFrame = 7;
			keys.resume();
			keys.press('5');
		}
		// The kill leaves the enemy in phase 3 and adds one to skillCounter.
		assertEquals(3, enemy.phase);
		Phone.waitFor("the kill's score", () -> game.score >= scoreValue);
		assertEquals(1, game.skillCounter);
	}

	/** A skill casts only once learnt, then recharges. */
	@Test
	public void skillsCastOnceLearntThenRecharge() throws Exception {
		keys.newGame();
		// Before the skill is learnt, key 3 leaves playerState at 0.
		keys.press('3');
		assertEquals(0, game.playerState);
		keys.pause();
		// itemReady[1] is the skill on key 3.
		game.itemReady[1] = true;
		keys.resume();
		keys.press('3');
		assertEquals(3, game.playerState);
		Phone.waitFor("the skill's end", () -> game.playerState == 0);
		assertFalse(game.itemReady[1]);
		assertTrue(game.itemCharging[1]);
	}

	@Test
	public void comboTwoFourSixEightCastsSkillsWithoutCharge() throws Exception {
		// Held before New Game, 2468 makes skills free from the start.
		holdOnTitle("2468");
		keys.newGame();
		keys.press('3');
		assertEquals(3, game.playerState);
	}

	@Test
	public void comboOneThreeSevenNineKeepsHealthAtZero() throws Exception {
		holdOnTitle("1379");
		keys.newGame();
		keys.pause();
		// With 1379, health below zero is held at 0 and play goes on.
		game.health = -5;
		keys.resume();
		Thread.sleep(500);
		assertEquals(34, keys.state());
		assertEquals(0, game.health);
	}

	/** Game over goes back to the save but keeps the level and score gained. */
	@Test
	public void gameOverGoesBackToTheSaveKeepingLevelAndScore() throws Exception {
		keys.newGame();
		keys.pause();
		game.score = 1500;
		// Health below zero ends the game. The fired trigger checks that the save's triggers are
		// restored.
		game.health = -1;
		game.triggerFired[0][0] = true;
		keys.press(Keys.RIGHT_SOFT);
		// 36 is game over. The title follows with Continue (entry 1) selected.
		keys.waitState(36);
		keys.waitState(46);
		assertEquals(1, game.menuSelection);
		keys.press(Keys.SELECT);
		keys.waitState(34);
		// A score of 1500 gives level 2 and 500 health, both kept past the reload.
		assertEquals(2, game.playerLevel);
		assertEquals(1500, game.score);
		assertEquals(500, game.health);
		assertFalse(game.triggerFired[0][0]);
	}

	/** With skills free (2468), through the exit of the map before into the map, to its boss. */
	Enemy bossOfMap(int map) throws Exception {
		holdOnTitle("2468");
		keys.newGame();
		keys.pause();
		game.levelIndex = map - 1;
		game.levelOpen[map - 1] = true;
		// The player is placed on the exit of the map before, 16 above its y, with that exit
		// opened.
		game.playerX = game.exitRects[map - 1][0];
		game.playerY = game.exitRects[map - 1][1] - 16;
		keys.press(Keys.RIGHT_SOFT);
		Phone.waitFor("map " + map, () -> Game.levelId == map && keys.state() == 34);
		keys.readDialogs();
		for (Enemy enemy : game.mapObjects) {
			if (enemy != null && enemy.type == 7) return enemy;
		}
		throw new AssertionError("no boss on map " + map);
	}

	/** The boss of map 7 beaten: the win screen, then the title with progress reset. */
	@Test
	public void beatingTheBossOfMapSevenWinsAndResetsProgress() throws Exception {
		Enemy boss = bossOfMap(7);
		// Touching the boss starts its fight; its hit points are cut to one hit.
		keys.pause();
		// With health at maxEnergy, the boss dies to one hit.
		boss.health = game.maxEnergy;
		game.playerX = boss.x;
		game.playerY = boss.y + 20;
		keys.resume();
		for (int i = 0; i < 100 && keys.state() != 35; i++) {
			// Key 7 casts a skill once a dialog is done; 0 pages the dialog otherwise.
			keys.press(game.dialogReady ? '7' : '0');
		}
		assertEquals(35, keys.state());
		// Map 7's trigger 2 is the boss's defeat scene; 35 is the win screen.
		assertTrue("its defeat scene", game.triggerFired[7][2]);
		keys.waitState(46);
		assertEquals(0, game.menuSelection);
		assertEquals(0, game.levelIndex);
		// Back at the title, map index, selection and triggers are reset.
		assertFalse(game.triggerFired[7][2]);
	}

	/** The boss of map 5 attacks from its patrol, and gives up at twice the player's attack power. */
	@Test
	public void bossOfMapFiveAttacksFromItsPatrolAndGivesUpAtItsFloor() throws Exception {
		Enemy boss = bossOfMap(5);
		keys.pause();
		game.health = 100000;
		game.playerX = boss.x;
		game.playerY = boss.y + 20;
		keys.resume();
		// Touching the boss sets bossActive.
		Phone.waitFor("the fight", () -> game.bossActive);
		keys.readDialogs();

		// Out of its reach and out of line, it still turns from its patrol to an attack.
		keys.pause();
		// 150 to the right of where the boss spawned.
		game.playerX = boss.spawnX + 150;
		keys.resume();
		Phone.waitFor("the patrol", () -> boss.state == 1);
		Phone.waitFor("an attack from the patrol", () -> boss.state == 2);

		// Hit down to twice the player's attack power, it stops there and gives up.
		keys.pause();
		// No kill can reach the next level during the fight.
		game.nextLevelScore = Integer.MAX_VALUE;
		// Three times maxEnergy leaves one hit before the floor at twice it.
		boss.health = 3 * game.maxEnergy;
		keys.resume();
		for (int i = 0; i < 30 && !game.triggerFired[5][2]; i++) {
			game.playerX = boss.x;
			game.playerY = boss.y + 20;
			keys.press('7');
		}
		assertEquals(2 * game.maxEnergy, boss.health);
		assertTrue(game.triggerFired[5][2]);
	}

	@Test
	public void optionsHelpAndAboutPages() throws Exception {
		keys.select(2);
		keys.press(Keys.SELECT);
		// Entry 2 is the options page (53); its second entry turns music off.
		keys.waitState(53);
		keys.press(game.getKeyCode(Canvas.DOWN));
		keys.press(Keys.SELECT);
		keys.waitState(46);
		assertFalse(game.musicOn);

		keys.select(3);
		keys.press(Keys.SELECT);
		keys.waitState(48);
		keys.press(game.getKeyCode(Canvas.DOWN));
		keys.press(game.getKeyCode(Canvas.DOWN));
		keys.press(Keys.SELECT);
		// The third help entry (48) is the controls page (51), with one line per controlLines
		// entry. DOWN scrolls by one line.
		keys.waitState(51);
		assertEquals(Entity.controlLines.length, game.menuItemCount);
		keys.press(game.getKeyCode(Canvas.DOWN));
		assertEquals(1, game.menuScroll);
		keys.press(Keys.RIGHT_SOFT);
		keys.waitState(48);
		keys.press(Keys.RIGHT_SOFT);
		keys.waitState(46);

		keys.select(4);
		keys.press(Keys.SELECT);
		keys.waitState(54);
		assertEquals(Entity.aboutLines.length, game.menuItemCount);
		keys.press(game.getKeyCode(Canvas.DOWN));
		assertEquals(1, game.menuScroll);
		keys.press(Keys.RIGHT_SOFT);
		keys.waitState(46);
	}

	/** Exit from the title ends the game alone at once. */
	@Test
	public void exitEndsTheGame() throws Exception {
		// Entry 5 is Exit. The MIDlet's context goes null once it ends.
		keys.select(5);
		keys.press(Keys.SELECT);
		Phone.waitFor("the end", () -> org.microemu.MIDletBridge.getMIDletContext(midlet) == null);
	}
}
