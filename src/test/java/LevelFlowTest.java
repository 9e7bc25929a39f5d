/*
 * Drives a game level by level with its thread halted, calling update directly so each step is
 * exact. Helpers place the player by writing its state array, run ticks, and pass through an exit.
 * After an exit the loading screen (type 12) and then the next level's message (gameState 4) must
 * appear. The tests cover the exit rides, the water level, the rock thrower, lost lives and the
 * last level's credits.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A game's course past level 0: the game thread is stopped in each level and the test runs the ticks. */
public class LevelFlowTest {
	/**
	 * Player positions are in these units per tile, so column c starts at c * 1024.
	 */
	static final int TILE = 1024;
	IBP2 midlet;
	ConfigStore game;
	int[] penguin;

	void start() {
		midlet = Phone.mainMenu();
		game = Phone.play(midlet, "Easy");
		stop();
	}

	void stop() {
		// hideNotify halts the game thread, and the pause lets it finish its tick before the test
		// reads and drives the state.
		game.hideNotify();
		Phone.pause(200);
		penguin = ((SpriteNode)Phone.get(game, "player")).state;
	}

	int level() {
		return (Integer)Phone.get(game, "levelNumber");
	}

	void place(int x, int y, int vx) {
		penguin[0] = x;
		penguin[1] = y;
		penguin[2] = vx;
		// Index 2 is the horizontal speed and index 3 the vertical one, which starts at zero.
		penguin[3] = 0;
	}

	/** Runs ticks until the game leaves play (an exit loads the next level, the game ends) */
	void untilPlayEnds() {
		// The 2000-tick cap keeps a stuck game from hanging the test.
		for (int i = 0; i < 2000 && game.screenType == 2; i++) {
			game.update();
		}
	}

	/** Waits for the next level's message and then for play, and stops the game thread there */
	void nextLevel(int number) {
		Phone.waitFor("level " + number, () -> game.screenType == 2 && level() == number, 10000);
		assertEquals("the level's message shows", 4, (int)(Integer)Phone.get(game, "gameState"));
		Phone.waitFor("play on level " + number, () -> game.isReady(), 10000);
		stop();
	}

	int gameState() {
		return (Integer)Phone.get(game, "gameState");
	}

	/** Walks or swims into the exit, sees "level complete" and the ride, and runs on until the next level loads */
	void exit(int col, int row, int ride) {
		// Speed 300 carries the player into the exit, and the loop stops once play is no longer
		// ready.
		place(col * TILE, row * TILE, 300);
		for (int i = 0; i < 100 && game.isReady(); i++) {
			game.update();
		}
		assertEquals("level complete", 3, gameState());
		assertEquals(ride, (int)(Integer)Phone.get(game, "exitRide"));
		untilPlayEnds();
		assertEquals("the next level loads", 12, game.screenType);
	}

	@Test
	public void exitsWalkDiveAndRiseIntoTheNextLevel() {
		start();
		exit(59, 15, 0);
		nextLevel(1);
		exit(42, 15, 0);
		nextLevel(2);
		exit(33, 15, 1);
		nextLevel(3);
		assertTrue((Boolean)Phone.get(game, "waterLevel"));
		exit(34, 7, 2);
		nextLevel(4);
		assertEquals(false, Phone.get(game, "waterLevel"));
	}

	SpriteNode[] lists() {
		return (SpriteNode[])Phone.get(game, "entityLists");
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++) {
			game.update();
		}
	}

	/** Goes on to level number through level 0's exit */
	void skipTo(int number) {
		// Level 0's exit at column 59 leads to levelNumber + 1, so lowering levelNumber first
		// lands on the wanted level.
		Phone.set(game, "levelNumber", number - 1);
		exit(59, 15, 0);
		nextLevel(number);
	}

	@Test
	public void theWaterLevelSwimsWithoutSnowballsAmongSwimmers() {
		start();
		skipTo(3);
		int[] pixel = new int[1];
		((Image[][])Phone.get(game, "tileImages"))[0][0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Only the low 24 bits are compared, since getRGB returns the alpha byte too.
		assertEquals("tiles are tinted", 0x224daa, pixel[0] & 0xffffff);
		assertEquals("the water background", 300, ((Image[])Phone.get(game, "backgrounds"))[0].getHeight());
		// Each row is {key, state index, sign of the speed expected there}: up gives a negative
		// vertical speed, right a positive horizontal one.
		int[][] keys = {{Phone.UP, 3, -1}, {Phone.DOWN, 3, 1}, {Phone.LEFT, 2, -1}, {Phone.RIGHT, 2, 1}};
		for (int[] key : keys) {
			place(12 * TILE, 6 * TILE, 0);
			game.keyPressed(key[0]);
			ticks(4);
			game.keyReleased(key[0]);
			assertEquals("swims with key " + key[0], key[2], Integer.signum(penguin[key[1]]));
		}
		penguin[11] = 3;
		game.keyPressed(Phone.FIRE);
		ticks(2);
		assertEquals("no snowballs in the water", 3, penguin[11]);
		// List 6 stays empty, as no snowball is thrown.
		assertNull(lists()[6]);
		int[] swimmer = lists()[3].state;
		assertEquals(4, swimmer[10]);
		assertEquals(6, lists()[3].next.state[10]);
		place(swimmer[0], swimmer[1], 0);
		ticks(1);
		// Health in index 4 falls from 10 to 9 after one tick on the swimmer.
		assertEquals("a swimmer hurts", 9, penguin[4]);
	}

	@Test
	public void theThrowerAttacksAndShakesTheCameraAsItFalls() {
		start();
		skipTo(1);
		int[] thrower = lists()[1].next.state;
		assertEquals(2, thrower[5]);
		place(22 * TILE, 15 * TILE, 0);
		// The x is reset each tick so the player stays in range until a rock appears in list 5.
		for (int i = 0; i < 200 && lists()[5] == null; i++) {
			ticks(1);
			penguin[0] = 22 * TILE;
		}
		int[] rock = lists()[5].state;
		int x = rock[0];
		Phone.set(game, "invulnerable", false);
		// Waits up to 40 ticks for health to fall below 10.
		for (int i = 0; i < 40 && penguin[4] == 10; i++) {
			ticks(1);
		}
		assertTrue("the rock flies left", rock[0] < x);
		assertEquals("and hurts", 9, penguin[4]);
		Phone.set(game, "facingRight", true);
		for (int shot = 0; shot < 10; shot++) {
			place(thrower[0] - 4 * TILE, 15 * TILE, 0);
			Phone.set(game, "invulnerable", true);
			// Each shot starts four tiles left of the thrower, unharmed and with one snowball, and
			// stateTimer is set to 50 before the throw.
			Phone.set(game, "stateTimer", 50);
			penguin[11] = 1;
			game.keyPressed(Phone.FIRE);
			ticks(6);
		}
		assertEquals("ten snowballs bring it down", 9, thrower[8]);
		assertEquals(1000, penguin[6]);
		int shakes = 0;
		for (int i = 0; i < 45; i++) {
			int shift = (Integer)Phone.get(game, "cameraShiftX");
			ticks(1);
			// A shake step is a change of 512, half a tile, in the camera shift between ticks.
			shakes += Math.abs((Integer)Phone.get(game, "cameraShiftX") - shift) == 512 ? 1 : 0;
		}
		assertTrue("the camera shakes", shakes > 10);
		assertEquals("and is still at the end", 0, (int)(Integer)Phone.get(game, "cameraShiftX"));
		assertEquals("the thrower stays", thrower, lists()[1].next.state);
	}

	@Test
	public void aLostLifeRestartsTheLevelAndTheLastOneEndsTheGame() {
		start();
		// A saved game is stored so the test can see game over delete it.
		midlet.saveRecord("s", new byte[] {0});
		place(20 * TILE, 14 * TILE, 0);
		penguin[4] = 0;
		ticks(1);
		assertEquals("a life goes", 1, gameState());
		// After 31 more ticks the level restarts: gameState 0, the start column 2, one life fewer
		// and full health.
		ticks(31);
		assertEquals(0, gameState());
		assertEquals("back at the start", 2 * TILE, penguin[0]);
		assertEquals(2, penguin[5]);
		assertEquals(10, penguin[4]);
		penguin[5] = 1;
		penguin[4] = 0;
		penguin[6] = 500;
		ticks(1);
		assertEquals("game over", 2, gameState());
		untilPlayEnds();
		// A score of 500 leads to the name screen, type 11.
		Phone.waitFor("the name screen", () -> game.screenType == 11, 5000);
		assertNull("the saved game is gone", midlet.loadRecord("s"));
		// rebuildImages puts fadedImage back as the background of any screen that is not a list.
		Phone.waitFor("the menu's images", () -> ((Object[])game.screenData)[0] == midlet.fadedImage && midlet.fadedImage != null, 5000);
		assertNull("the game's images are released", Phone.get(game, "tileImages"));
		assertNull("and its creatures", lists()[1]);
	}

	@Test
	public void theLastLevelsExitRollsTheCreditsAndEndsTheGame() {
		start();
		skipTo(7);
		place(34 * TILE, 15 * TILE, 300);
		for (int i = 0; i < 100 && game.isReady(); i++) {
			ticks(1);
		}
		for (int i = 0; i < 60 && gameState() == 3; i++) {
			ticks(1);
		}
		// gameState 5 shows the credits text kept in endMessage.
		assertEquals("the credits", 5, gameState());
		String credits = (String)Phone.get(game, "endMessage");
		assertTrue(credits.startsWith("Well done!"));
		untilPlayEnds();
		Phone.waitFor("the main menu: no score to enter", () -> Phone.items(midlet).contains("New game"), 5000);
	}
}
