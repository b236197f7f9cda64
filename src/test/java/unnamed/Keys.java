package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/** Drives a running Game by its keys, as the phone's keypad would. */
final class Keys {
	/**
	 * Key codes the tests send for select and the two soft keys.
	 */
	static final int SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;
	final Game game;

	Keys(Game game) {
		this.game = game;
	}

	private Field field(String name) throws Exception {
		Field field = Game.class.getDeclaredField(name);
		// Game's fields are read by reflection, since it does not expose them.
		field.setAccessible(true);
		return field;
	}

	int state() throws Exception {
		return field("gameState").getInt(game);
	}

	void waitState(int state) throws Exception {
		Phone.waitFor("game state " + state, () -> state() == state);
	}

	/** Ends the game's loop, as its Exit entries do. */
	void quit() throws Exception {
		field("exitRequested").setBoolean(game, true);
		// Gives the loop time to see the flag.
		Thread.sleep(200);
	}

	/** A key pressed until the game has taken it (or for a second), then released. */
	void press(int key) throws Exception {
		int before = Game.keyFlags;
		game.keyPressed(key);
		// Only the bit this press set. A key already held sets none, and the wait ends at once.
		int bit = Game.keyFlags & ~before;
		// Waits until the game clears the bit, at most 20 x 50 ms.
		for (int i = 0; i < 20 && (Game.keyFlags & bit) != 0; i++) {
			Thread.sleep(50);
		}
		game.keyReleased(key);
		Thread.sleep(100);
	}

	void hold(int key, Callable<Boolean> until) throws Exception {
		game.keyPressed(key);
		try {
			Phone.waitFor("a walk", until);
		} catch (AssertionError e) {
			throw new AssertionError("walk stopped at " + game.playerX + "," + game.playerY + " in state " + state());
		} finally {
			game.keyReleased(key);
		}
		Thread.sleep(100);
	}

	/** Moves a menu's selection to the entry. */
	void select(int entry) throws Exception {
		// The in-game menu (47) moves with DOWN, the title menu with RIGHT.
		int key = game.getKeyCode(state() == 47 ? Canvas.DOWN : Canvas.RIGHT);
		for (int i = 0; i < 6 && game.menuSelection != entry; i++) {
			press(key);
		}
		assertEquals(entry, game.menuSelection);
	}

	/** Pauses play, so that fields can be set between frames. */
	void pause() throws Exception {
		// The right soft key toggles between pause (55) and play (34).
		press(RIGHT_SOFT);
		waitState(55);
	}

	void resume() throws Exception {
		press(RIGHT_SOFT);
		waitState(34);
	}

	/** Pages through the dialogs until play goes on. */
	void readDialogs() throws Exception {
		// At most 200 presses of 0.
		for (int i = 0; i < 200 && !(game.dialogReady && state() == 34); i++) {
			press('0');
		}
		assertTrue(game.dialogReady);
	}

	/** From the title: New Game, the story and the intro skipped, at the start of map 0. */
	void newGame() throws Exception {
		waitState(46);
		select(0);
		press(SELECT);
		waitState(10);
		// The right soft key skips the story (10), then the intro (58).
		press(RIGHT_SOFT);
		waitState(58);
		press(RIGHT_SOFT);
		waitState(34);
	}
}
