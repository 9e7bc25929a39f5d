/*
 * Checks that keypad codes typed during an Easy game change the lives, harmlessness, snowballs and
 * level, and that a stray digit in the middle spoils a code.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Codes typed on the keypad during play, each letter on its digit key. */
public class CheatTest {
	IBP2 midlet;
	ConfigStore game;
	int[] penguin;

	void play() {
		midlet = Phone.mainMenu();
		game = Phone.play(midlet, "Easy");
		// The player's state array: the assertions read lives at index 5 and snowballs at index
		// 11.
		penguin = ((SpriteNode)Phone.get(game, "player")).state;
	}

	void type(String digits) {
		for (int i = 0; i < digits.length(); i++) {
			Phone.key(midlet, digits.charAt(i));
		}
	}

	int level() {
		return (Integer)Phone.get(game, "levelNumber");
	}

	void nextLevel(int number) {
		Phone.waitFor("level " + number, () -> game.screenType == 2 && level() == number && game.isReady(), 15000);
	}

	@Test
	public void livesLastingHarmlessnessAndDeath() {
		play();
		// Each digit is the KEYPAD key of one letter of the code named in the assertion message,
		// so 667354837 spells morelives.
		type("667354837");
		assertEquals("morelives gives ten lives", 10, penguin[5]);
		type("548373837");
		Phone.key(midlet, Phone.LEFT);
		Phone.pause(3000);
		assertTrue("livesever outlasts other keys", (Boolean)Phone.get(game, "invulnerable"));
		type("332845697");
		// The death code ends the game as gameState 2, leaving one life in index 5.
		Phone.waitFor("deathjoys: game over", () -> (Integer)Phone.get(game, "gameState") == 2, 3000);
		assertEquals(1, penguin[5]);
	}

	@Test
	public void levelSkippingCodes() {
		play();
		type("538357547");
		Phone.waitFor("levelskip: level complete", () -> (Integer)Phone.get(game, "gameState") == 3, 3000);
		nextLevel(1);
		type("667376697");
		assertEquals("moresnows fills the snowballs to the nine the HUD shows", 9, penguin[11]);
		nextLevel(6);
		type("278423637");
		Phone.waitFor("articends: the credits", () -> (Integer)Phone.get(game, "gameState") == 5, 10000);
	}

	@Test
	public void aWrongDigitInTheMiddleCompletesNoCode() {
		play();
		// matchCode fires only when the typed keys end with a whole code, so the 1 leaves lives at
		// the starting three.
		type("6673" + "1" + "54837");
		Phone.pause(500);
		assertEquals("morelives broken by a 1", 3, penguin[5]);
	}
}
