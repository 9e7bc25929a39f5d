/*
 * Checks level 0's movement, collisions, pickups, creatures, platforms and drawing through the
 * game's own update, key and paint methods. The first test drives the running game through Phone
 * with real key timing. The others call startStopped, move the penguin by writing its live state
 * array and step update one tick at a time, so each assertion sees an exact number of ticks.
 * Positions are world units of 1024 per tile, and a penguin whose y is 15 tiles stands on level
 * 0's floor in map row 17.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Play on level 0. After the start through the menu the game thread is stopped and the test runs the ticks. */
public class PlayTest {
	static final int TILE = 1024;
	ConfigStore game;
	/**
	 * This is the player's state array itself, so writes move the penguin at once; the tests read
	 * 0 to 3 as x, y and the two speeds, 4 as health, 5 as lives, 6 as score and 11 as snowballs.
	 */
	int[] penguin;

	void startStopped(String difficulty) {
		game = Phone.play(Phone.mainMenu(), difficulty);
		// The pause lets the stopping game thread finish its last tick before the test starts
		// calling update by hand.
		game.hideNotify();
		Phone.pause(200);
		penguin = ((SpriteNode)Phone.get(game, "player")).state;
	}

	void place(int x, int y, int vx, int vy) {
		penguin[0] = x;
		penguin[1] = y;
		penguin[2] = vx;
		penguin[3] = vy;
		Phone.set(game, "invulnerable", false);
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++) {
			game.update();
		}
	}

	/**
	 * Reads byte 0, the kind, of a four-byte cell; on the 64-column level 0 the cell (5, 16)
	 * starts at (16 * 64 + 5) * 4 = 4116.
	 */
	byte cellKind(int col, int row) {
		byte[] cells = (byte[])Phone.get(game, "tileGrid");
		return cells[(row * (Integer)Phone.get(game, "mapWidth") + col) * 4];
	}

	@Test
	public void newGameFromTheMenuPlaysTheFirstLevel() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "New game");
		Phone.waitFor("the difficulties", () -> Phone.items(midlet).equals("[Easy, Normal, Hard]"), 2000);
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu after Back", () -> Phone.items(midlet).contains("New game"), 2000);
		ConfigStore game = Phone.play(midlet, "Normal");
		int[] penguin = ((SpriteNode)Phone.get(game, "player")).state;
		assertEquals("Normal gives 5 health", 5, penguin[4]);
		assertEquals(3, penguin[5]);
		Phone.waitFor("the fall onto the floor", () -> penguin[1] == 15 * TILE, 3000);
		int x = penguin[0];
		Phone.press(midlet, Phone.RIGHT);
		Phone.pause(600);
		Phone.release(midlet, Phone.RIGHT);
		assertTrue("walks right while the key is held", penguin[0] > x + TILE);
		Phone.key(midlet, Phone.UP);
		Phone.waitFor("a jump", () -> penguin[1] < 14 * TILE, 2000);
	}

	@Test
	public void floorsWallsCeilingsSlopesAndTheOneWayFloorHoldThePenguin() {
		startStopped("Easy");
		place(2 * TILE, 10 * TILE, 0, 0);
		ticks(30);
		assertEquals("lands on the floor", 15 * TILE, penguin[1]);
		// Starting 100 units right of column 1 and moving left by 600 would take the penguin into
		// the solid B of column 0, so it is held at x = 1024.
		place(TILE + 100, 15 * TILE, -600, 0);
		ticks(1);
		assertEquals("the wall on the left stops it", TILE, penguin[0]);
		place(21 * TILE, 14 * TILE, 0, -870);
		int top = penguin[1];
		for (int i = 0; i < 8; i++, top = Math.min(top, penguin[1])) {
			ticks(1);
		}
		assertEquals("the ceiling stops the jump", 13 * TILE, top);
		place(16 * TILE, 15 * TILE, 300, 0);
		game.keyPressed(Phone.RIGHT);
		ticks(4);
		assertTrue("climbs the slope", penguin[1] < 15 * TILE);
		for (int i = 0; i < 40 && penguin[0] < 20 * TILE; i++) {
			ticks(1);
		}
		game.keyReleased(Phone.RIGHT);
		assertEquals("stands on the raised floor", 14 * TILE, penguin[1]);
		// The = cells of row 13 link only the feet and the water-bottom points to trigger 4, so
		// the rising head passes through and the falling feet land, leaving y at 11 tiles.
		place(29 * TILE, 15 * TILE, 0, -870);
		ticks(30);
		assertEquals("jumps up through the one-way floor and stands on it", 11 * TILE, penguin[1]);
	}

	@Test
	public void pickupsChangeTheirCountAndVanish() {
		startStopped("Normal");
		place(5 * TILE, 15 * TILE, 0, 0);
		ticks(1);
		assertEquals("a snow pile gives five snowballs", 5, penguin[11]);
		assertEquals("and is gone", 0, cellKind(5, 16));
		// Eight snowballs plus a restored pile (the cell write below) show the cap: 8 + 5 is held
		// at 9.
		penguin[11] = 8;
		((byte[])Phone.get(game, "tileGrid"))[(16 * 64 + 5) * 4] = 4;
		place(5 * TILE, 15 * TILE, 0, 0);
		ticks(1);
		assertEquals("nine at most", 9, penguin[11]);
		place(7 * TILE, 15 * TILE, 0, 0);
		ticks(1);
		// Normal counts as 2 here, so 5 * 2 = 10.
		assertEquals("a coin scores 5 times the difficulty", 10, penguin[6]);
		assertEquals(10, game.score);
		penguin[4] = 3;
		place(30 * TILE, 11 * TILE, 0, 0);
		ticks(1);
		assertEquals("a fish gives health", 4, penguin[4]);
		place(58 * TILE, 13 * TILE, 0, 0);
		ticks(1);
		assertEquals("a little penguin gives a life", 4, penguin[5]);
		assertEquals(0, cellKind(58, 13));
	}

	@Test
	public void spikesHurtAndSpringsPush() {
		startStopped("Easy");
		place(33 * TILE, 15 * TILE, 0, 0);
		ticks(3);
		assertEquals("spikes take health on every tick", 7, penguin[4]);
		assertEquals("and hold the penguin like a floor", 15 * TILE, penguin[1]);
		// The < cell links the right-hand points to bounce left, which sets both speeds and makes
		// the penguin invulnerable.
		place(36 * TILE, 15 * TILE, 300, 0);
		ticks(1);
		assertEquals("the spring throws it back", -500, penguin[2]);
		assertEquals(-350, penguin[3]);
		assertTrue(game.isReady() && (Boolean)Phone.get(game, "invulnerable"));
		place(42 * TILE, 15 * TILE, 0, 0);
		ticks(1);
		assertEquals("the floor spring throws it on", 500, penguin[2]);
	}

	@Test
	public void creaturesHurtOnContactAndFallToSnowballs() {
		startStopped("Easy");
		SpriteNode[] lists = (SpriteNode[])Phone.get(game, "entityLists");
		int[] walker = lists[1].state;
		ticks(1);
		assertEquals("the walker near the penguin wakes", 1, walker[10]);
		place(walker[0], 15 * TILE, 0, 0);
		ticks(1);
		assertEquals("the walker hurts", 9, penguin[4]);
		assertTrue((Boolean)Phone.get(game, "invulnerable"));

		place(walker[0] - 2 * TILE, 15 * TILE, 0, 0);
		Phone.set(game, "facingRight", true);
		penguin[11] = 2;
		game.keyPressed(Phone.FIRE);
		ticks(1);
		assertEquals("a snowball flies", 1, penguin[11]);
		assertTrue(lists[6] != null);
		ticks(8);
		assertEquals("it hits the walker", 1, walker[6]);
		game.keyPressed(Phone.FIRE);
		ticks(9);
		assertEquals("the walker falls", 9, walker[8]);
		assertEquals(100, penguin[6]);

		int[] dropper = lists[2].state;
		place(dropper[0], 15 * TILE, 0, 0);
		Phone.set(game, "invulnerable", true);
		int height = dropper[1];
		ticks(3);
		assertTrue("the dropper drops on the penguin below", dropper[1] > height);
		// The dropper is moved onto the floor at column 30, three tiles right of the penguin,
		// which still faces right, so one snowball reaches it within six ticks; 9 in dropper[7]
		// marks it down.
		dropper[0] = 30 * TILE;
		dropper[1] = 15 * TILE;
		dropper[7] = 2;
		place(27 * TILE, 15 * TILE, 0, 0);
		penguin[11] = 1;
		game.keyPressed(Phone.FIRE);
		ticks(6);
		assertEquals("one snowball brings it down", 9, dropper[7]);
		assertEquals(100 + 1000, penguin[6]);
	}

	@Test
	public void thePlatformCarriesThePenguin() {
		startStopped("Easy");
		int[][] actors = (int[][])Phone.get(game, "actors");
		place(actors[0][0] + 100, actors[0][1] - 2 * TILE, 0, 0);
		ticks(1);
		assertEquals("stands on the platform", actors[0][1] - 2 * TILE, penguin[1]);
		int offset = penguin[0] - actors[0][0];
		ticks(5);
		assertEquals("and moves with it", offset, penguin[0] - actors[0][0]);
		assertTrue(actors[0][0] != 51 * TILE);
	}

	@Test
	public void thePenguinIsDrawnOnACellOfTileImage20() {
		startStopped("Easy");
		place(2 * TILE, 15 * TILE, 0, 0);
		ticks(30);
		Image[][] tiles = (Image[][])Phone.get(game, "tileImages");
		// There are only 20 tile images, so the array is lengthened and slot 20 reuses image 0
		// before cell (2, 15), at the penguin's head, gets tile image 20 in its byte 1.
		Image[][] more = java.util.Arrays.copyOf(tiles, 21);
		more[20] = tiles[0];
		Phone.set(game, "tileImages", more);
		((byte[])Phone.get(game, "tileGrid"))[(15 * 64 + 2) * 4 + 1] = 20;
		Image screen = Image.createImage(240, 320);
		game.paint(screen.getGraphics());
		// Only the top 300 of the 320 rows are read; 0x223366 is the flat colour of walk.bsw, the
		// penguin's walking frames.
		int[] pixels = new int[240 * 300];
		screen.getRGB(pixels, 0, 240, 0, 0, 240, 300);
		int penguinPixels = 0;
		for (int pixel : pixels) {
			penguinPixels += (pixel & 0xffffff) == 0x223366 ? 1 : 0;
		}
		assertTrue("the penguin's body is on screen", penguinPixels > 0);
	}
}
