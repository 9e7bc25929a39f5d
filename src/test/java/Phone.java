import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real IBP2 in MicroEmulator's Headless runner and gives it keys as a user does. */
public class Phone {
	/**
	 * Raw key codes, handed unchanged to keyPressed and keyReleased. PlayTest also gives them
	 * straight to the canvas.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Waits up to 5 s for IBP2 to become the current MIDlet.
	 */
	public static IBP2 start() {
		// An earlier test's MIDlet ends without its exit, which would save settings into the new run.
		if (MIDletBridge.getCurrentMIDlet() != null) {
			MIDletBridge.getCurrentMIDlet().notifyDestroyed();
		}
		// The system class loader gives the MIDlet the test's own classes, so the casts to IBP2
		// and ConfigStore hold. The 240 x 320 screen is the size PlayTest paints into.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "IBP2"});
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof IBP2, 5000);
		return (IBP2)MIDletBridge.getCurrentMIDlet();
	}

	/** Starts IBP2 and takes the first launch's language choice (the first language) to the main menu. */
	public static IBP2 mainMenu() {
		IBP2 midlet = start();
		// A first start loads the game and shows the intro before the language list, hence the
		// longer wait.
		waitFor("the language choice", () -> items(midlet).contains("Deutsch"), 20000);
		key(midlet, FIRE);
		waitFor("the main menu", () -> items(midlet).contains("New game"), 5000);
		return midlet;
	}

	/** The items of the list on screen, or "" on another screen */
	public static String items(GameMidlet midlet) {
		Object[] data = (Object[])midlet.canvas.screenData;
		// The casts hold only on screen type 9, where screenData[1] holds the labels and [2][0]
		// the highlight. The result reads like "[Easy, Normal, Hard]", so callers use equals,
		// contains or startsWith.
		return midlet.canvas.screenType == 9 && data != null ? Arrays.asList((String[])data[1]).toString() : "";
	}

	public static int selected(GameMidlet midlet) {
		return ((int[])((Object[])midlet.canvas.screenData)[2])[0];
	}

	/** Moves the highlight to the item and chooses it with the left soft key. */
	public static void choose(GameMidlet midlet, String item) {
		// Steps only down, so an item above the highlight is reached by DOWN wrapping from the
		// last item to the first. The labels are read once.
		waitFor(item, () -> items(midlet).contains(item), 10000);
		String[] items = (String[])((Object[])midlet.canvas.screenData)[1];
		while (!items[selected(midlet)].equals(item)) {
			key(midlet, DOWN);
		}
		key(midlet, LEFT_SOFT);
	}

	/** From the main menu: New game, the difficulty, and play once the level's message has gone. */
	public static ConfigStore play(GameMidlet midlet, String difficulty) {
		choose(midlet, "New game");
		choose(midlet, difficulty);
		ConfigStore game = (ConfigStore)midlet.canvas;
		// Screen type 2 already shows during the level's message; isReady marks play itself.
		waitFor("play", () -> game.screenType == 2 && game.isReady(), 10000);
		return game;
	}

	/** A private field of the game, read or written by reflection */
	public static Object get(Object owner, String name) {
		// getDeclaredField sees only fields declared in the owner's own class, never inherited
		// ones.
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void key(GameMidlet midlet, int keyCode) {
		press(midlet, keyCode);
		release(midlet, keyCode);
	}

	public static void press(GameMidlet midlet, int keyCode) {
		display(midlet).keyPressed(keyCode);
		// Holds the key down for 120 ms before the release.
		pause(120);
	}

	public static void release(GameMidlet midlet, int keyCode) {
		// A key that ends the MIDlet, such as Exit, leaves it without a context. The release is
		// then skipped and only the pause remains.
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			display(midlet).keyReleased(keyCode);
		}
		pause(60);
	}

	static DisplayAccess display(GameMidlet midlet) {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition, long ms) {
		// Polls every 20 ms. It fails only once the time is over with the condition still false,
		// so the condition is always checked at least once.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			pause(20);
		}
	}
}
