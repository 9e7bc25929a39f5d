import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
	@Test
	public void startsThroughLoadingAndIntroToTheMainMenu() {
		IBP2 midlet = Phone.mainMenu();
		assertEquals("[New game, Music: on, Sound: on, Top scores, Help, About, Language, Exit]", Phone.items(midlet));
		Phone.key(midlet, Phone.UP);
		assertEquals(7, Phone.selected(midlet));
		Phone.key(midlet, Phone.DOWN);
		Phone.key(midlet, Phone.DOWN);
		assertEquals(1, Phone.selected(midlet));
	}
}
