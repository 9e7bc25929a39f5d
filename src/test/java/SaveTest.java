/*
 * Runs with the game thread live, so every check waits on the screen or on the state instead of
 * stepping ticks. snapshot turns the game into one string: the level number, the penguin's array,
 * every node of creature lists 1 to 5, each cell's kind and the platform actors. That string lets
 * the test compare a whole game before Quit with the same game after Continue in a new IBP2.
 */
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The in-game menu, Quit with its save and Continue, with the game thread running as on the phone. */
public class SaveTest {
	static int[] penguin(ConfigStore game) {
		return ((SpriteNode)Phone.get(game, "player")).state;
	}

	/** The level, the penguin, the creatures, the cells and the platforms, as a save holds them */
	static String snapshot(ConfigStore game) {
		StringBuilder state = new StringBuilder("level " + Phone.get(game, "levelNumber") + Arrays.toString(penguin(game)));
		SpriteNode[] lists = (SpriteNode[])Phone.get(game, "entityLists");
		// Only lists 1 to 5 are walked, node by node through next.
		for (int i = 1; i < 6; i++) {
			for (SpriteNode node = lists[i]; node != null; node = node.next) {
				state.append(" list ").append(i).append(Arrays.toString(node.state));
			}
		}
		byte[] cells = (byte[])Phone.get(game, "tileGrid");
		// Only byte 0 of each four-byte cell, the kind, is taken, so a collected pickup shows up
		// as a changed kind.
		for (int i = 0; i < cells.length; i += 4) {
			state.append(cells[i]);
		}
		return state.append(Arrays.deepToString((int[][])Phone.get(game, "actors"))).toString();
	}

	@Test
	public void theInGameMenuPausesShowsHelpAndGoesBack() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "New game");
		Phone.choose(midlet, "Easy");
		ConfigStore game = (ConfigStore)midlet.canvas;
		// The level's message uses screen type 2 before isReady turns true, and a LEFT_SOFT during
		// it must open no menu.
		Phone.waitFor("the level's message", () -> game.screenType == 2, 10000);
		Phone.key(midlet, Phone.LEFT_SOFT);
		assertEquals("no menu while the message shows", 2, game.screenType);
		Phone.waitFor("play", () -> game.isReady(), 10000);
		Phone.key(midlet, Phone.LEFT_SOFT);
		assertEquals("[Pause, Music: on, Sound: on, Help, Quit]", Phone.items(midlet));
		int[] walker = ((SpriteNode[])Phone.get(game, "entityLists"))[1].state;
		Phone.choose(midlet, "Pause");
		Phone.waitFor("the paused game", () -> game.screenType == 2, 2000);
		assertTrue(game.paused);
		int x = walker[0];
		Phone.pause(500);
		assertEquals("nothing moves", x, walker[0]);

		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.choose(midlet, "Help");
		Phone.waitFor("the help pages", () -> game.screenType == 10, 2000);
		// Each LEFT_SOFT turns a help page; the loop ends once the last page leads back to the
		// menu.
		while (game.screenType == 10) {
			Phone.key(midlet, Phone.LEFT_SOFT);
		}
		assertEquals("back in the settings menu", "[Resume, Music: on, Sound: on, Help, Quit]", Phone.items(midlet));
		Phone.choose(midlet, "Resume");
		Phone.waitFor("the game running", () -> walker[0] != x, 2000);
		assertFalse(game.paused);
		// LEFT_SOFT opens the in-game menu and RIGHT_SOFT, Back, closes it again.
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.key(midlet, Phone.RIGHT_SOFT);
		assertEquals("Back returns to the game", 2, game.screenType);
	}

	@Test
	public void quitSavesTheGameThatContinueRestoresAtTheNextStart() {
		IBP2 midlet = Phone.mainMenu();
		ConfigStore game = Phone.play(midlet, "Normal");
		Phone.press(midlet, Phone.RIGHT);
		Phone.waitFor("the snow pile", () -> penguin(game)[11] == 5, 3000);
		Phone.release(midlet, Phone.RIGHT);
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.choose(midlet, "Quit");
		Phone.waitFor("the main menu with Continue", () -> Phone.items(midlet).startsWith("[Continue, New game"), 10000);
		assertNotNull(midlet.loadRecord("s"));
		// Taken from the old canvas after Quit, so it is the state the save was written from.
		String saved = snapshot(game);
		Phone.choose(midlet, "Exit");
		Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);

		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		// initMIDlet(true) starts IBP2 anew, and Continue in its menu shows that the save outlived
		// the Exit.
		Phone.waitFor("a new IBP2", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		IBP2 again = (IBP2)MIDletBridge.getCurrentMIDlet();
		Phone.waitFor("Continue at the next start", () -> Phone.items(again).startsWith("[Continue, New game"), 20000);
		Phone.choose(again, "Continue");
		ConfigStore restored = (ConfigStore)again.canvas;
		Phone.waitFor("play", () -> restored.screenType == 2, 10000);
		assertEquals(saved, snapshot(restored));
		assertEquals("the snow pile stays collected", 0, ((byte[])Phone.get(restored, "tileGrid"))[(16 * 64 + 5) * 4]);
		Phone.pause(500);
		// Half a second without keys must leave the restored state unchanged although the game
		// thread runs.
		assertEquals("waits for the first key", saved, snapshot(restored));
		int x = penguin(restored)[0];
		Phone.press(again, Phone.LEFT);
		Phone.waitFor("play goes on", () -> penguin(restored)[0] < x, 2000);
	}
}
