/*
 * Ends a game at will by writing a score, one life and no health into the player's state and
 * leaving the loss to the game. The tests then drive the name screen (type 11) and the score table
 * (type 3) with keys, reading screenData for the name and the left soft key's label.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The end of a game: a score that makes the table asks for a name, which the table then shows. */
public class ScoreTest {
	IBP2 midlet;

	/** Plays a game and loses its last life with the score */
	void gameOver(int score) {
		ConfigStore game = Phone.play(midlet, "Easy");
		int[] penguin = ((SpriteNode)Phone.get(game, "player")).state;
		// One life and zero health make the running game lose its last life on its next step,
		// which ends the game.
		penguin[6] = score;
		penguin[5] = 1;
		penguin[4] = 0;
	}

	String name() {
		return (String)((Object[])midlet.canvas.screenData)[2];
	}

	String leftButton() {
		return (String)((Object[][])((Object[])midlet.canvas.screenData)[3])[0][0];
	}

	@Test
	public void aNameEnteredAfterTheGameStandsWithItsScoreInTheTable() {
		midlet = Phone.mainMenu();
		// Rows of 5000 and 200 put a score of 1000 between them, so it must take row 1 and push
		// LOW down.
		midlet.scores[0] = 5000;
		midlet.scoreNames[0] = "TOP";
		midlet.scores[1] = 200;
		midlet.scoreNames[1] = "LOW";
		gameOver(1000);
		Phone.waitFor("the name screen", () -> midlet.canvas.screenType == 11, 10000);
		// LEFT_SOFT adds the current letter, which stays after adding: UP from A gives 9, DOWN
		// from 9 gives A, DOWN again B; after Delete the letter is still B, so the two LEFT_SOFT
		// presses below add B and then save with OK.
		Phone.key(midlet, Phone.UP);
		Phone.key(midlet, Phone.LEFT_SOFT);
		assertEquals("up from A wraps to 9", "9", name());
		Phone.key(midlet, Phone.DOWN);
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.key(midlet, Phone.DOWN);
		Phone.key(midlet, Phone.LEFT_SOFT);
		assertEquals("9AB", name());
		assertEquals("three characters make Save", "OK", leftButton());
		Phone.key(midlet, Phone.RIGHT_SOFT);
		assertEquals("9A", name());
		assertEquals("Select", leftButton());
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.waitFor("the table", () -> midlet.canvas.screenType == 3, 2000);
		assertArrayEquals(new String[] {"TOP", "9AB", "LOW"}, java.util.Arrays.copyOf(midlet.scoreNames, 3));
		assertArrayEquals(new int[] {5000, 1000, 200}, java.util.Arrays.copyOf(midlet.scores, 3));
		assertEquals("the new row blinks", 1, midlet.newScoreRow);
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.items(midlet).startsWith("[New game"), 5000);
	}

	@Test
	public void aScoreBelowTheTableGoesStraightToTheMainMenu() {
		midlet = Phone.mainMenu();
		java.util.Arrays.fill(midlet.scores, 900);
		gameOver(100);
		Phone.waitFor("the main menu", () -> Phone.items(midlet).startsWith("[New game"), 10000);
		assertEquals(900, midlet.scores[midlet.scores.length - 1]);
	}
}
