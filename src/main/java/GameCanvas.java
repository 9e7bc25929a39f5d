import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The canvas of the game. Outside play it runs the menu thread and paints the screens that
 * GameMidlet describes in screenType and screenData; in play (screen type 2) the game subclass
 * paints and runs. It also holds the text, image and sound helpers both use.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
	public static GameMidlet owner;
	public GameMidlet midlet;
	public int screenType;
	public Object screenData;
	public int score;
	public int scrollX;
	public int scrollY;
	public boolean musicOn;
	public boolean soundOn;
	public boolean rtl;
	public boolean screenShown;
	public boolean paused;
	public String[] messages;
	public Command nextLevelCmd = new Command("", Command.SCREEN, 0);
	public Command gameEndCmd = new Command("", Command.SCREEN, 0);
	// The soft key that opens the in-game menu: -21 is the left one, -22 the right one.
	public int menuKey = -21;

	// One pass of the menu thread
	private static final int TICK = 50;
	// The keypad digit of each letter a to z
	private static final String KEYPAD = "22233344455566677778889999";

	private boolean menuRunning;
	private Object music;
	private Vector codes = new Vector();
	private String typed = "";
	private int heldKey;
	private long heldSince;
	private long lastRepeat;
	private int repeatRate;
	private int repeatDelay;
	private boolean repeatOn;

	public abstract void initResources(Gauge gauge);

	public abstract void startLevel(int difficulty, Gauge gauge);

	public abstract void advanceLevel(Gauge gauge);

	public abstract byte[] saveState(Gauge gauge);

	public abstract void restoreState(byte[] data, Gauge gauge);

	public abstract void clearEntities();

	public abstract void releaseImages();

	public abstract boolean isReady();

	public abstract void hideNotify();

	/**
	 * The lock shared with menuGoesOn lets a new menu thread start only once the old one has left
	 * its loop, so two menu threads never run at once.
	 */
	public void showNotify() {
		synchronized (this) {
			// The score table slides in from the bottom right corner each time it is shown.
			if (this.screenType == 3 && GameMidlet.layoutMode == 3) {
				this.scrollX = this.getWidth();
				this.scrollY = this.getHeight();
			}

			if (!this.menuRunning) {
				this.menuRunning = true;
				new Thread(this).start();
			}
		}
	}

	// The menu thread ends when play starts; the game's own thread takes over.
	private synchronized boolean menuGoesOn() {
		// Cleared under the lock before the loop ends, so a showNotify racing with play's start
		// sees the thread as gone and starts a new one.
		this.menuRunning = this.screenType != 2;
		return this.menuRunning;
	}

	public void run() {
		while (this.menuGoesOn()) {
			if (this.midlet.pendingAction != 0) {
				this.midlet.runPendingAction();
			}

			if (!this.screenShown) {
				this.screenShown = true;
				this.midlet.showCurrentScreen();
			}

			if (this.screenType == 12) {
				this.load();
			}

			if (this.screenType == 1) {
				this.advanceIntro();
			}

			long now = System.currentTimeMillis();
			// The first repeat waits delay ms from the press, then one comes every rate ms, in
			// steps of TICK. With delay 400 and rate 100, repeats come at about 400, 500 and 600
			// ms.
			if (this.repeatOn && this.heldKey != 0 && now - this.heldSince >= this.repeatDelay && now - this.lastRepeat >= this.repeatRate) {
				this.lastRepeat = now;
				this.scroll(this.heldKey);
			}

			// The high-score melody stops when its screen goes.
			if (this.music != null && this.screenType != 3) {
				try {
					((Player)this.music).stop();
				} catch (Exception ignored) {
				}

				this.music = null;
			}

			// Each pass takes a tenth of the screen off the offset, so a full-screen slide ends in
			// 10 passes, about 500 ms. On a 240-wide screen that is 24 pixels a pass.
			this.scrollX = Math.max(0, this.scrollX - this.getWidth() / 10);
			this.scrollY = Math.max(0, this.scrollY - this.getHeight() / 10);
			this.repaint();

			try {
				Thread.sleep(TICK);
			} catch (InterruptedException ignored) {
			}
		}
	}

	// Runs the loading step in screenData[1][0], then shows the screen state in screenData[1][1].
	private void load() {
		Gauge gauge = (Gauge)((Object[])this.screenData)[0];
		int[] steps = (int[])((Object[])this.screenData)[1];
		// The load runs on this thread, so the screen stays on type 12 and the bar keeps painting
		// until it returns.
		switch (steps[0]) {
			case 8:
				this.midlet.loadResources(gauge);
				break;
			case 4:
				this.startLevel(this.midlet.difficulty, gauge);
				break;
			case 6:
				this.restoreState(this.midlet.loadRecord("s"), gauge);
				break;
			case 5:
				this.advanceLevel(gauge);
				break;
			case 7:
				this.midlet.saveRecord("s", this.saveState(gauge));
				// The menus are made again, so the main menu offers the saved game.
			case 13:
				this.midlet.loadLanguage(gauge);
				break;
		}

		this.midlet.screenState = steps[1];
		this.midlet.showCurrentScreen();
	}

	// screenData is {Image[][] layers, int[] colours, int[]{layer, duration, frame, elapsed}}.
	private void advanceIntro() {
		Image[][] layers = (Image[][])((Object[])this.screenData)[0];
		int[] state = (int[])((Object[])this.screenData)[2];
		// Elapsed time counts passes, not the clock, so a slow device plays the intro slower.
		state[3] += TICK;
		if (state[3] >= state[1]) {
			++state[0];
			state[3] = 0;
		}

		// This is checked before layers[state[0]] is read, which would be past the end here.
		if (state[0] == layers.length) {
			// A first launch, with no saved settings, asks for the language when there is a choice.
			this.midlet.screenState = this.midlet.localeCodes != null && this.midlet.loadRecord("d") == null ? 11 : 1;
			this.midlet.showCurrentScreen();
			return;
		}

		Image[] frames = layers[state[0]];
		// elapsed stays below duration after the reset above, so the frame index stays below
		// frames.length. With 3 frames, duration 1500 and elapsed 1000, this gives frame 2.
		state[2] = state[3] * frames.length / state[1];
		try {
			if (frames[state[2]] == null) {
				// Frames load the first time they are needed, as base.png, base_1.png and so on. A
				// failed load leaves null, which paint skips and the next pass tries again.
				frames[state[2]] = Image.createImage(this.midlet.imageBases[state[0]] + (state[2] > 0 ? "_" + state[2] : "") + ".png");
			}
		} catch (IOException ignored) {
		}
	}

	public void paint(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		Object[] data = (Object[])this.screenData;
		if (this.screenType == 12) {
			this.midlet.paintProgress(g, ((Gauge)data[0]).getValue());
			// The load runs on the menu thread, so the bar keeps repainting itself until it ends.
			this.repaint();
			return;
		}

		if (this.screenType == 1) {
			int[] state = (int[])data[2];
			g.setColor(((int[])data[1])[state[0]]);
			g.fillRect(0, 0, width, height);
			Image frame = ((Image[][])data[0])[state[0]][state[2]];
			if (frame != null) {
				g.drawImage(frame, width / 2 + this.scrollX, height / 2 + this.scrollY, 3);
			}

			return;
		}

		if (this.screenType == 3) {
			this.midlet.paintScores(g);
		} else {
			g.setColor(this.midlet.baseColor);
			g.fillRect(0, 0, width, height);
			if (data[0] != null) {
				g.drawImage((Image)data[0], width / 2, height / 2, 3);
			}
		}

		int pitch = this.midlet.fontHeight + this.midlet.rowGap;
		if (this.screenType == 9) {
			// {bg, items, {selected}, buttons, bounds {offset, width, x, flag}}: the rows between
			// listY and the buttons show a window of the list that follows the highlight.
			String[] items = (String[])data[1];
			int selected = ((int[])data[2])[0];
			int[][] bounds = (int[][])data[4];
			int rows = (height - this.midlet.fontHeight - this.midlet.listY) / pitch;
			// Once the highlight passes the window, it stays on the last row. With 5 rows and item
			// 7 selected, rows 3 to 7 show.
			int first = Math.max(0, selected - rows + 1);
			for (int i = first; i < items.length && i < first + rows; ++i) {
				int y = this.midlet.listY + (i - first) * pitch;
				if (i == selected && this.midlet.fontMode == 2) {
					g.setColor(this.midlet.darkColor);
					g.fillRect(0, y, width, this.midlet.fontHeight);
				}

				if (i == selected && this.midlet.fontMode == 1) {
					g.drawImage(this.midlet.cursorImages[0], 0, y, 20);
					g.drawImage(this.midlet.cursorImages[1], width, y, 24);
				}

				// Flag -1 spans the width between equal margins of bounds[i][2].
				this.drawLabel(g, items[i], bounds[i][2] + bounds[i][0], y, bounds[i][3] == -1 ? width - 2 * bounds[i][2] : bounds[i][1]);
			}
		}

		if (this.screenType == 10) {
			// {bg, title, text, buttons, {firstLine, lineCount, titleOffset, titleWidth, titleX, flag}}
			int[] info = (int[])data[4];
			this.drawLabel(g, (String)data[1], info[4] + info[2], 0, info[5] == -1 ? width : info[3]);
			// The body is clipped to the rows between title and buttons; first line n moves the
			// text up by n rows.
			g.setClip(0, pitch, width, this.textRows() * pitch);
			this.drawText(g, (String)data[2], this.midlet.fontGlyphs, width / 2, pitch - info[0] * pitch, 17);
			g.setClip(0, 0, width, height);
		}

		if (this.screenType == 11) {
			// {bg, title, name, buttons, {titleOffset, titleWidth, titleX, flag}}: the name so far and,
			// while it can grow, the character the up and down keys choose.
			int[] info = (int[])data[4];
			this.drawLabel(g, (String)data[1], info[2] + info[0], 0, info[3] == -1 ? width : info[1]);
			// With the fallback font, charIndex indexes charTable; otherwise it is itself the
			// glyph index.
			String next = this.midlet.useFallbackFont ? "" + this.midlet.charTable[this.midlet.charIndex] : "" + (char)this.midlet.charIndex;
			String name = (String)data[2];
			this.drawText(g, name.length() < this.midlet.maxNameLength ? name + next : name, this.midlet.fontGlyphs, width / 2, height / 2, 17);
		}

		// Soft key buttons {label, {id, offset, width, x, flag}, command} sit in the bottom corners.
		Object[][] buttons = (Object[][])data[3];
		for (int i = 0; i < buttons.length; ++i) {
			int[] place = (int[])buttons[i][1];
			// Flag -1 gives the button 3/7 of the screen width.
			this.drawLabel(g, (String)buttons[i][0], place[3] + place[1], height - this.midlet.fontHeight, place[4] == -1 ? width / 7 * 3 : place[2]);
		}
	}

	// Draws one line of text clipped to its place, so a text wider than its place is cut there.
	private void drawLabel(Graphics g, String text, int x, int y, int width) {
		g.setClip(x, y, width, this.midlet.fontHeight);
		this.drawText(g, text, this.midlet.fontGlyphs, x, y, 20);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	// The lines of a text page between the title and the buttons
	private int textRows() {
		// With height 320, fontHeight 14 and rowGap 2, this is (320 - 32) / 16 = 18 rows.
		return (this.getHeight() - 2 * (this.midlet.fontHeight + this.midlet.rowGap)) / (this.midlet.fontHeight + this.midlet.rowGap);
	}

	public void keyPressed(int keyCode) {
		// The device's soft keys (-6 and -7 here, -21 and -22 on other phones) press the buttons
		// with the ids -21 and -22.
		int softKey = keyCode == -6 || keyCode == -21 ? -21 : (keyCode == -7 || keyCode == -22 ? -22 : 0);
		if (this.screenType == 2) {
			// The menu opens only when the game says it is ready.
			if (softKey == this.menuKey && this.isReady()) {
				this.midlet.screenState = 2;
				this.midlet.showCurrentScreen();
			}

			return;
		}

		if (this.screenType == 1 || this.screenType == 12) {
			return;
		}

		// FIRE and 5 press the button with id -21.
		if (this.getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
			softKey = -21;
		}

		Object[][] buttons = (Object[][])((Object[])this.screenData)[3];
		// A key that is no button, or a soft key with no button on this screen, goes on to
		// scrolling and starts a hold.
		for (int i = 0; i < buttons.length && softKey != 0; ++i) {
			if (((int[])buttons[i][1])[0] == softKey) {
				this.midlet.commandAction((Command)buttons[i][2], this);
				return;
			}
		}

		this.heldKey = keyCode;
		// Both are reset so the first repeat waits the full delay.
		this.heldSince = this.lastRepeat = System.currentTimeMillis();
		this.scroll(keyCode);
	}

	public void keyReleased(int keyCode) {
		this.heldKey = 0;
	}

	// Up and down (or 2 and 8) move a list's highlight, scroll a text page or change the character
	// of the name screen.
	private void scroll(int keyCode) {
		int action = this.getGameAction(keyCode);
		int step = action == UP || keyCode == KEY_NUM2 ? -1 : (action == DOWN || keyCode == KEY_NUM8 ? 1 : 0);
		if (step == 0) {
			return;
		}

		Object[] data = (Object[])this.screenData;
		if (this.screenType == 9) {
			int count = ((String[])data[1]).length;
			((int[])data[2])[0] = (((int[])data[2])[0] + step + count) % count;
		}

		if (this.screenType == 10) {
			int[] info = (int[])data[4];
			// A text page stops at its ends and does not wrap; the last first line leaves the
			// final textRows lines showing.
			if (info[0] + step >= 0 && info[0] + step <= info[1] - this.textRows()) {
				info[0] += step;
			}
		}

		if (this.screenType == 11) {
			int count = this.midlet.useFallbackFont ? this.midlet.charTable.length : this.midlet.glyphCount;
			this.midlet.charIndex = (this.midlet.charIndex + step + count) % count;
		}

		this.repaint();
	}

	// A held key repeats every rate ms once it has been held delay ms.
	public void setupScroll(int rate, int delay, boolean on) {
		this.repeatRate = rate;
		this.repeatDelay = delay;
		this.repeatOn = on;
	}

	// A code is typed on the keypad: each letter on its digit key.
	public void registerCode(String word) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < word.length(); ++i) {
			// Only lowercase a to z index KEYPAD. For example, "more" becomes "6673".
			digits.append(KEYPAD.charAt(word.charAt(i) - 'a'));
		}

		this.codes.addElement(digits.toString());
	}

	// Sees every key; returns the index of the code this key completes, else -1.
	public int matchCode(int keyCode) {
		// The digit key codes are the characters '0' to '9', so typed compares directly with the
		// stored digits. Only the last 32 keys are kept, so a longer code never matches.
		this.typed += (char)keyCode;
		if (this.typed.length() > 32) {
			this.typed = this.typed.substring(this.typed.length() - 32);
		}

		for (int i = 0; i < this.codes.size(); ++i) {
			// Matching is by suffix, so a wrong key in the middle breaks a code. The first
			// registered code that matches wins, and clearing typed stops one key from completing
			// two codes in a row.
			if (this.typed.endsWith((String)this.codes.elementAt(i))) {
				this.typed = "";
				return i;
			}
		}

		return -1;
	}

	public void playSound(Object player) {
		if (this.soundOn) {
			try {
				((Player)player).stop();
				((Player)player).setMediaTime(0);
				((Player)player).start();
			} catch (Exception ignored) {
			}
		}
	}

	public void setPlayer(Object player) {
		// The player is kept even with music off, so the run loop can still stop it when the score
		// screen goes.
		this.music = player;
		if (this.musicOn) {
			this.playSound(player);
		}
	}

	public void pulseFeedback(int strength, int duration) {
		this.midlet.display.vibrate(duration);
	}

	// After a game its images go and the menu's images come back on the screen on show.
	public void rebuildImages() {
		this.releaseImages();
		this.midlet.loadBackgroundImages();
		((Object[])this.screenData)[0] = this.screenType == 9 ? this.midlet.titleImage : this.midlet.fadedImage;
	}

	// Text to font glyph indices: a space becomes separatorChar and a newline newlineChar.
	public String localize(String text, String[] chars) {
		// Null means the system font, which takes the text as it is.
		if (chars == null) {
			return text;
		}

		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			String c = text.substring(i, i + 1);
			if (c.equals(" ")) {
				out.append(this.midlet.separatorChar);
			} else if (c.equals("\n")) {
				out.append(this.midlet.newlineChar);
			} else {
				// A character that is not in chars is dropped.
				for (int glyph = 0; glyph < chars.length; ++glyph) {
					if (chars[glyph].equals(c)) {
						out.append((char)glyph);
						break;
					}
				}
			}
		}

		return out.toString();
	}

	// Puts newlineChar between words so that each line fits in width.
	public String wrapText(String text, int width) {
		StringBuffer out = new StringBuffer();
		String line = "";
		int start = 0;
		// Going one past the last separator takes the final word. A word wider than width still
		// gets a line of its own.
		while (start <= text.length()) {
			int end = start;
			while (end < text.length() && text.charAt(end) != this.midlet.separatorChar && text.charAt(end) != this.midlet.newlineChar) {
				++end;
			}

			String word = text.substring(start, end);
			if (line.length() > 0 && this.stringWidth(line + this.midlet.separatorChar + word) > width) {
				out.append(line).append(this.midlet.newlineChar);
				line = word;
			} else {
				line = line.length() > 0 ? line + this.midlet.separatorChar + word : word;
			}

			// A newline in the text always breaks the line, even if more would fit.
			if (end < text.length() && text.charAt(end) == this.midlet.newlineChar) {
				out.append(line).append(this.midlet.newlineChar);
				line = "";
			}

			start = end + 1;
		}

		return out.append(line).toString();
	}

	// The width of one line
	public int stringWidth(String text) {
		if (this.midlet.useFallbackFont) {
			return this.midlet.font.stringWidth(text);
		}

		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			// Without the fallback font, each character is a glyph index into fontGlyphs.
			width += text.charAt(i) == this.midlet.separatorChar ? this.midlet.spaceWidth : this.midlet.fontGlyphs[text.charAt(i)].getWidth() + this.midlet.letterSpacing;
		}

		return width;
	}

	// The width of the widest line
	public int textWidth(String text) {
		int width = 0;
		// Text that ends with newlineChar has an empty last line, and empty text counts as one
		// line.
		for (int start = 0; start <= text.length(); start = this.lineEnd(text, start) + 1) {
			width = Math.max(width, this.stringWidth(text.substring(start, this.lineEnd(text, start))));
		}

		return width;
	}

	public int textHeight(String text) {
		// There is no gap after the last line. With 3 lines, fontHeight 14 and rowGap 2, this is
		// 46.
		return this.lineCount(text) * (this.midlet.fontHeight + this.midlet.rowGap) - this.midlet.rowGap;
	}

	public int lineCount(String text) {
		int lines = 0;
		for (int start = 0; start <= text.length(); start = this.lineEnd(text, start) + 1) {
			++lines;
		}

		return lines;
	}

	private int lineEnd(String text, int start) {
		int end = text.indexOf(this.midlet.newlineChar, start);
		return end == -1 ? text.length() : end;
	}

	// Draws each line of text at anchor 20 (TOP|LEFT) or 17 (TOP|HCENTER), with the font glyphs or
	// the system font in a colour that reads on the screen's colour and on the grey dialog box.
	public void drawText(Graphics g, String text, Image[] glyphs, int x, int y, int anchor) {
		// The colour is the RGB complement of the background; 0x000080 gives 0xffff7f.
		g.setColor(~(this.screenType == 3 ? this.midlet.backColor : this.midlet.baseColor) & 0xffffff);
		g.setFont(this.midlet.font);
		for (int start = 0; start <= text.length(); start = this.lineEnd(text, start) + 1) {
			String line = text.substring(start, this.lineEnd(text, start));
			// Centring is worked out here, and every line is then drawn TOP|LEFT.
			int lineX = anchor == 17 ? x - this.stringWidth(line) / 2 : x;
			if (glyphs == null || this.midlet.useFallbackFont) {
				g.drawString(line, lineX, y, 20);
			} else {
				for (int i = 0; i < line.length(); ++i) {
					if (line.charAt(i) == this.midlet.separatorChar) {
						lineX += this.midlet.spaceWidth;
					} else {
						g.drawImage(glyphs[line.charAt(i)], lineX, y, 20);
						lineX += glyphs[line.charAt(i)].getWidth() + this.midlet.letterSpacing;
					}
				}
			}

			y += this.midlet.fontHeight + this.midlet.rowGap;
		}
	}

	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// read returns -1 at the end, which ends the loop. The stream is closed here.
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}

		in.close();
		return out.toByteArray();
	}

	// An indexed image buffer: [2..3] width, [4..5] height, [6] flags (0x80: palette index 0 is
	// transparent), [7] palette size n, 3n RGB bytes, then one palette index a pixel.
	public static Image toImage(byte[] data) {
		// Width and height are big-endian 16-bit values.
		int width = (data[2] & 255) << 8 | data[3] & 255;
		int height = (data[4] & 255) << 8 | data[5] & 255;
		// With a palette of 4 colours, the palette holds bytes 8 to 19 and the pixels start at 20.
		int pixels = 8 + (data[7] & 255) * 3;
		int[] rgb = new int[width * height];
		for (int i = 0; i < rgb.length; ++i) {
			int colour = 8 + (data[pixels + i] & 255) * 3;
			// colour > 8 means the index is not 0. A transparent index 0 stays 0, which is alpha 0
			// in the RGB image.
			if (colour > 8 || (data[6] & 128) == 0) {
				rgb[i] = 0xff000000 | (data[colour] & 255) << 16 | (data[colour + 1] & 255) << 8 | data[colour + 2] & 255;
			}
		}

		return Image.createRGBImage(rgb, width, height, true);
	}

	// A copy of an indexed image buffer with each palette value moved by delta, kept in 0 to 255.
	public static byte[] recolor(byte[] data, int delta) {
		byte[] out = new byte[data.length];
		System.arraycopy(data, 0, out, 0, data.length);
		// Only the palette bytes change; the header and pixel indices are copied as they are.
		for (int i = 8; i < 8 + (data[7] & 255) * 3; ++i) {
			out[i] = (byte)Math.max(0, Math.min(255, (data[i] & 255) + delta));
		}

		return out;
	}
}
