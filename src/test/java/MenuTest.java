/*
 * Walks the main menu on the emulator: the About and Help text pages, the sliding score table, the
 * music and sound switches, saving settings on exit and reading them on the next start, and the
 * language list. Screens are told apart by canvas.screenType (10 a text page, 3 the scores) and
 * read through screenData. The right soft key goes back and the left one goes on.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest {
	static Object[] data(GameMidlet midlet) {
		return (Object[])midlet.canvas.screenData;
	}

	/**
	 * The left soft key's label is the last entry of the screen's button array.
	 */
	static String leftButton(GameMidlet midlet) {
		Object[][] buttons = (Object[][])data(midlet)[3];
		return (String)buttons[buttons.length - 1][0];
	}

	@Test
	public void aboutShowsItsTextUntilBack() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "About");
		Phone.waitFor("the About page", () -> midlet.canvas.screenType == 10, 2000);
		assertEquals("About", data(midlet)[1]);
		assertTrue(((String)data(midlet)[2]).startsWith("Penguin platformer\n"));
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.items(midlet).contains("About"), 2000);
	}

	@Test
	public void helpPagesGoForwardBackAndScroll() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "Help");
		Phone.waitFor("help page 1", () -> midlet.canvas.screenType == 10, 2000);
		assertEquals("Next", leftButton(midlet));
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.waitFor("help page 2", () -> midlet.pageIndex == 1 && data(midlet)[2] == midlet.helpPages[1], 2000);
		// The text page's info array: index 0 is the first line shown, and scroll changes it
		// inside keyPressed, so the checks below need no wait.
		int[] lines = (int[])data(midlet)[4];
		Phone.key(midlet, Phone.DOWN);
		Phone.key(midlet, Phone.DOWN);
		// scroll keeps the first line within 0 to lineCount minus textRows, so two presses reach 2
		// only on a page that long.
		assertEquals("the long page scrolls down", 2, lines[0]);
		Phone.key(midlet, Phone.UP);
		assertEquals(1, lines[0]);
		Phone.key(midlet, Phone.LEFT_SOFT);
		Phone.waitFor("the last page", () -> midlet.pageIndex == 2 && midlet.canvas.screenType == 10, 2000);
		assertEquals("Done", leftButton(midlet));
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("page 2 again", () -> midlet.pageIndex == 1 && data(midlet)[2] == midlet.helpPages[1], 2000);
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("page 1 again", () -> data(midlet)[2] == midlet.helpPages[0], 2000);
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu from the first page", () -> Phone.items(midlet).contains("Help"), 2000);
	}

	@Test
	public void topScoresSlideInWithTheDefaultRows() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "Top scores");
		Phone.waitFor("the score table", () -> midlet.canvas.screenType == 3, 5000);
		// In layout mode 3, showNotify starts the table at the canvas width and height, and each
		// 50 ms pass of the menu thread cuts both by a tenth of the screen, so the slide ends
		// within about ten passes.
		assertTrue("it starts off screen", midlet.canvas.scrollX > 0 && midlet.canvas.scrollY > 0);
		Phone.waitFor("the slide", () -> midlet.canvas.scrollX == 0 && midlet.canvas.scrollY == 0, 2000);
		// One row per line between title and buttons on a 320-pixel-high screen, counted as
		// textRows counts them.
		assertEquals((320 - 2 * midlet.fontHeight) / (midlet.fontHeight + midlet.rowGap), midlet.scores.length);
		for (int i = 0; i < midlet.scores.length; i++) {
			assertEquals(0, midlet.scores[i]);
			assertEquals("AAA", midlet.scoreNames[i]);
		}
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> Phone.items(midlet).contains("Top scores"), 2000);
	}

	@Test
	public void musicAndSoundItemsFlipTheirSetting() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "Music: on");
		assertFalse(midlet.canvas.musicOn);
		assertTrue(Phone.items(midlet).contains("Music: off"));
		Phone.choose(midlet, "Sound: on");
		assertFalse(midlet.canvas.soundOn);
		Phone.choose(midlet, "Music: off");
		assertTrue(midlet.canvas.musicOn);
		// Only the labels change: Music is on again and Sound stays off.
		assertEquals("[New game, Music: on, Sound: off, Top scores, Help, About, Language, Exit]", Phone.items(midlet));
	}

	@Test
	public void exitSavesTheSettingsThatTheNextStartReads() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "Music: on");
		Phone.choose(midlet, "Sound: on");
		midlet.scores[0] = 4200;
		midlet.scoreNames[0] = "ZED";
		Phone.choose(midlet, "Exit");
		Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		// Record d holds the settings and scores written on exit.
		assertNotNull(midlet.loadRecord("d"));

		((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitFor("a new IBP2", () -> MIDletBridge.getCurrentMIDlet() instanceof IBP2 && MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		IBP2 again = (IBP2)MIDletBridge.getCurrentMIDlet();
		// With record d present the intro goes straight to the main menu, not the language list,
		// and the long wait covers the intro's run.
		Phone.waitFor("the main menu, with no language choice", () -> Phone.items(again).contains("New game"), 20000);
		assertEquals("[New game, Music: off, Sound: off, Top scores, Help, About, Language, Exit]", Phone.items(again));
		assertFalse(again.canvas.musicOn);
		assertFalse(again.canvas.soundOn);
		assertEquals(4200, again.scores[0]);
		assertEquals("ZED", again.scoreNames[0]);
	}

	@Test
	public void languageChoiceReloadsTheMenus() {
		IBP2 midlet = Phone.mainMenu();
		Phone.choose(midlet, "Language");
		Phone.waitFor("the language list", () -> Phone.items(midlet).contains("Deutsch"), 2000);
		// The second button, Back, is on the right soft key.
		assertEquals("Back", ((Object[][])data(midlet)[3])[1][0]);
		Phone.key(midlet, Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu after Back", () -> Phone.items(midlet).contains("Language"), 2000);
		Phone.choose(midlet, "Language");
		Phone.choose(midlet, "English");
		Phone.waitFor("the main menu after the same language", () -> Phone.items(midlet).contains("Language"), 2000);
		Phone.choose(midlet, "Language");
		Phone.choose(midlet, "Deutsch");
		// Choosing another language reloads the text and rebuilds the menus.
		Phone.waitFor("the German menu", () -> Phone.items(midlet).contains("Neues Spiel"), 5000);
		assertEquals(1, midlet.localeIndex);
		assertEquals("Pause", midlet.canvas.messages[1]);
	}
}
