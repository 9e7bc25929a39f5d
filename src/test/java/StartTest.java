/*
 * Follows a first launch from the intro (screen type 1) through the language choice to the main
 * menu and its wrapping highlight.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
	@Test
	public void firstStartLoadsShowsTheIntroAsksTheLanguageAndOpensTheMainMenu() {
		IBP2 midlet = Phone.start();
		Phone.waitFor("the intro", () -> midlet.canvas.screenType == 1, 10000);
		Phone.waitFor("the language choice", () -> Phone.items(midlet).equals("[English, Deutsch]"), 10000);
		assertEquals("a first launch's language choice has no Back", 1, ((Object[][])((Object[])midlet.canvas.screenData)[3]).length);
		Phone.key(midlet, Phone.FIRE);
		Phone.waitFor("the main menu", () -> Phone.items(midlet).contains("New game"), 5000);
		assertEquals("[New game, Music: on, Sound: on, Top scores, Help, About, Language, Exit]", Phone.items(midlet));
		// With eight items, UP from item 0 wraps to 7 and two DOWN presses go 7, 0, 1.
		Phone.key(midlet, Phone.UP);
		assertEquals(7, Phone.selected(midlet));
		Phone.key(midlet, Phone.DOWN);
		Phone.key(midlet, Phone.DOWN);
		assertEquals(1, Phone.selected(midlet));
	}
}
