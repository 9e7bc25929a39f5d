/*
 * Runs the application's menus, loading sequence and stored settings around a GameCanvas, and
 * drives that canvas through shared public fields. The constructor puts up a loading screen.
 * loadResources reads the bitmap font, the locale list, the saved settings, the language strings,
 * the score table and the animation images, and reports progress on a Gauge. commandAction answers
 * each Command by changing screenState, pendingAction and the loading-step fields.
 * showCurrentScreen then turns screenState into a canvas screenType and a screenData Object array,
 * whose slot layout the handlers index into directly. destroyApp writes settings and scores to the
 * "d" record store, and loadResources reads them back in the same byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements CommandListener {
	public GameCanvas canvas;
	public Display display;
	/**
	 * Created lazily as a MIDI Player the first time a scores screen is shown. It stays null if
	 * creation fails. It is typed Object and cast where it is used.
	 */
	public Object player;

	// Localization
	public String[] labels;
	/**
	 * Default text separator and line-break markers. loadLanguage replaces them with a space and
	 * '\n' when the system font is used instead of the bitmap font.
	 */
	public char separatorChar;
	public char newlineChar;
	public String[] helpPages;
	public String aboutText;
	public String[] localeNames;
	public String[] localeCodes;

	// Menus
	public String[] mainMenuItems;
	public String[] settingsItems;
	/**
	 * 1 while the main menu list is showing and 2 for the in-game settings list. Closing help,
	 * about or scores sets screenState to this value, which returns to whichever list opened them.
	 */
	public int menuType;
	/**
	 * Kept in descending order, with scoreNames as a parallel array. The length comes from the
	 * saved record, or from how many rows fit on the screen when there is no record.
	 */
	public int[] scores;
	public String[] scoreNames;
	public String[] difficultyNames;
	public int maxNameLength;
	public int scoreDigits;
	public int listY;

	// Font
	public String[] fontChars;
	/**
	 * Built on the first name entry when useFallbackFont is set. Indices 0 to 25 hold A to Z and
	 * 26 to 35 hold 0 to 9, and charIndex selects from it.
	 */
	public char[] charTable;
	public boolean useFallbackFont;
	public Font font;
	public Image[] fontGlyphs;
	public Image[] fontGlyphsAlt;
	public Image bannerImage;
	public Image[] cursorImages;
	/**
	 * Stays 0 until loadResources picks 2 for a portrait screen and 1 otherwise. The value decides
	 * how menu item x positions are clamped and whether a second glyph set is built.
	 */
	public int fontMode;
	public char glyphCount;
	public byte fontHeight;
	public byte charWidthMax;
	public byte spaceWidth;
	public byte letterSpacing;
	public byte rowGap;
	public char minusChar;

	// Resources
	public Image[][] animFrames;
	public int backColor;
	public int baseColor;
	public int darkColor;
	public String[] imageBases;
	public int[] introColors;
	public Image titleImage;
	public Image fadedImage;

	// Commands
	public Command selectCmd;
	public Command saveNameCmd;
	public Command addCharCmd;
	public Command deleteCharCmd;
	public Command backCmd;
	public Command confirmCmd;
	public Command nextPageCmd;
	public Command prevPageCmd;
	public Command finishCmd;
	public Command newGameCmd;
	public Command cancelDifficultyCmd;
	public Command selectSettingCmd;
	public Command backToGameCmd;
	public Command closeCmd;
	public Command selectLanguageCmd;
	public Command cancelLanguageCmd;

	// Game State
	public int screenState;
	/**
	 * Consumed and reset to 0 by runPendingAction. Value 1 drops the background images, 2 returns
	 * the canvas to screen type 2, and 9 clears entities after a game ends.
	 */
	public int pendingAction;
	public int charIndex;
	/**
	 * -1 while no new score is being entered. Otherwise it is the rank where the new score goes,
	 * and it is also the row that paintScores blinks.
	 */
	public int newScoreRow;
	public int pageIndex;
	public int localeIndex;
	public int difficulty;
	public String currentTitle;
	public String currentText;
	/**
	 * loadStep and screenAfterLoad are passed together in the loading screen's screenData. The
	 * handlers set both before requesting screen state 7.
	 */
	public int loadStep;
	public int screenAfterLoad;
	/**
	 * Toggled between 0 and 1 on each paintScores call once scrolling has settled. The new score
	 * row is drawn only on phase 1.
	 */
	public int blinkPhase;

	// Flags
	public boolean preloadFrames;
	public boolean musicEnabled;
	public boolean soundEnabled;

	/**
	 * Only the value 3 is tested: at 3, the canvas scroll offsets are set to the full screen size
	 * before the animation and after a game ends.
	 */
	public static int layoutMode;

	static {
		layoutMode = 3;
	}

	/**
	 * The canvas gets its owner and midlet references before showCurrentScreen runs, because that
	 * method reads and writes canvas fields. The first screen is state 7, the loading gauge, with
	 * step 8 and follow-up state 10. showCurrentScreen maps state 10 to the frame animation, or to
	 * the main menu when no frames were loaded.
	 */
	public GameMidlet(GameCanvas canvas, boolean musicEnabled, boolean soundEnabled, int[] introColors) {
		this.display = Display.getDisplay(this);
		this.imageBases = new String[]{"/bsg", "/title"};
		// Every command has an empty label. The visible text comes from labels through
		// makeLeftButton and makeRightButton, and commandAction tells commands apart only by
		// object identity.
		this.selectCmd = new Command("", Command.SCREEN, 0);
		this.saveNameCmd = new Command("", Command.SCREEN, 0);
		this.addCharCmd = new Command("", Command.SCREEN, 0);
		this.deleteCharCmd = new Command("", Command.SCREEN, 0);
		this.backCmd = new Command("", Command.SCREEN, 0);
		this.confirmCmd = new Command("", Command.SCREEN, 0);
		this.nextPageCmd = new Command("", Command.SCREEN, 0);
		this.prevPageCmd = new Command("", Command.SCREEN, 0);
		this.finishCmd = new Command("", Command.SCREEN, 0);
		this.newGameCmd = new Command("", Command.SCREEN, 0);
		this.cancelDifficultyCmd = new Command("", Command.SCREEN, 0);
		this.selectSettingCmd = new Command("", Command.SCREEN, 0);
		this.backToGameCmd = new Command("", Command.SCREEN, 0);
		this.closeCmd = new Command("", Command.SCREEN, 0);
		this.selectLanguageCmd = new Command("", Command.SCREEN, 0);
		this.cancelLanguageCmd = new Command("", Command.SCREEN, 0);
		this.preloadFrames = false;
		this.maxNameLength = 3;
		this.scoreDigits = 5;
		this.newScoreRow = -1;
		this.separatorChar = 65535;
		this.newlineChar = 65534;
		this.font = Font.getDefaultFont();

		this.canvas = canvas;
		GameCanvas.owner = this;
		this.canvas.setFullScreenMode(true);
		this.canvas.midlet = this;
		this.musicEnabled = musicEnabled;
		this.soundEnabled = soundEnabled;
		this.introColors = introColors;
		this.screenState = 7;
		this.loadStep = 8;
		this.screenAfterLoad = 10;
		this.showCurrentScreen();
	}

	/**
	 * Reads record 1 of the named store, or returns null when the store is missing or unreadable.
	 */
	public final byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;

		try {
			// Passing false makes the open throw when the store does not exist, which lands in the
			// catch below.
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}

			try {
				// Any failure deletes the whole store, so an unreadable store is discarded rather
				// than retried on every launch.
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignored) {
			}
		}

		return data;
	}

	/**
	 * Replaces the named store with a single record holding data. Returns false, and leaves no
	 * store, if writing fails.
	 */
	public final boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;

		try {
			// Deleting first means the new store holds exactly one record, so addRecord yields ID
			// 1, the ID that loadRecord reads.
			RecordStore.deleteRecordStore(name);
		} catch (Exception ignored) {
		}

		try {
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}

			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ignored) {
			}

			return false;
		}
	}

	public final void startApp() {
	}

	public final void pauseApp() {
	}

	/**
	 * Writes the settings and the score table, then always calls notifyDestroyed. The layout is:
	 * locale byte, difficulty byte, music and sound booleans, entry count byte, then that many
	 * pairs of an int score and a UTF name.
	 */
	public final void destroyApp(boolean unconditional) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(this.localeIndex);
			out.writeByte(this.difficulty);
			out.writeBoolean(this.canvas.musicOn);
			out.writeBoolean(this.canvas.soundOn);
			// The count is written as a single byte, and loadResources reads it back with
			// readByte, so the table must stay under 128 entries.
			out.writeByte(this.scores.length);

			for (int i = 0; i < this.scores.length; ++i) {
				out.writeInt(this.scores[i]);
				out.writeUTF(this.scoreNames[i]);
			}

			// The boolean result of saveRecord is ignored. Any exception while serialising is
			// swallowed, so exit continues regardless.
			this.saveRecord("d", bytes.toByteArray());
			out.close();
		} catch (Exception ignored) {
		}

		this.notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.newGameCmd) {
			// In a buildScreen list, screenData slot 2 is a one-element int array holding the
			// selected index. That index becomes the chosen difficulty.
			this.difficulty = ((int[])((Object[])((GameCanvas)displayable).screenData)[2])[0];
			this.screenState = 7;
			this.pendingAction = 1;
			this.loadStep = 4;
			this.screenAfterLoad = 9;
			this.canvas.screenShown = false;
		}

		// The else branch covers the two cancel commands and choosing the language that is already
		// active. Each of these returns straight to the main menu without reloading. A different
		// language sets the load step to 13, and the canvas goes back to the main menu (state 1)
		// after reloading.
		if (command != this.cancelDifficultyCmd && command != this.cancelLanguageCmd
				&& (command != this.selectLanguageCmd || this.localeIndex != ((int[])((Object[])((GameCanvas)displayable).screenData)[2])[0])) {
			if (command == this.selectLanguageCmd) {
				this.localeIndex = ((int[])((Object[])((GameCanvas)displayable).screenData)[2])[0];
				this.screenState = 7;
				this.loadStep = 13;
				this.screenAfterLoad = 1;
				this.canvas.screenShown = false;
			}
		} else {
			// Unlike most branches, this one calls showCurrentScreen at once instead of only
			// clearing canvas.screenShown.
			this.screenState = 1;
			this.showCurrentScreen();
		}

		if (command == this.selectCmd || command == this.selectSettingCmd) {
			// Slot 1 of a buildScreen array holds the item strings, and slot 2 holds the selected
			// index.
			String item = ((String[])((Object[])((GameCanvas)displayable).screenData)[1])[((int[])((Object[])((GameCanvas)displayable).screenData)[2])[0]];
			if (this.menuType == 1) {
				// Entries are matched by their text against labels entries, not by position,
				// because optional items (continue, music, sound, language) shift positions in the
				// list.
				if (item.equals(this.labels[15])) {
					// With difficulty names loaded, the list is swapped in place for a difficulty
					// chooser, opened on the stored difficulty. Its confirm command is newGameCmd,
					// which reads the selection back.
					if (this.difficultyNames.length > 0) {
						this.canvas.screenData = this.buildScreen(this.titleImage, this.difficultyNames, this.difficulty,new Object[][]{this.makeLeftButton(this.labels[38], this.newGameCmd), this.makeRightButton(this.labels[0], this.cancelDifficultyCmd)});
					} else {
						// With no difficulty names, the game starts at once with the same state as
						// the newGameCmd branch, but the difficulty is left unchanged.
						this.screenState = 7;
						this.pendingAction = 1;
						this.loadStep = 4;
						this.screenAfterLoad = 9;
						this.canvas.screenShown = false;
					}
				}

				if (item.equals(this.labels[1])) {
					this.screenState = 7;
					this.pendingAction = 1;
					// labels[1] is only in the menu while the "s" store exists, as loadLanguage
					// inserts it. It uses load step 6 where a new game uses 4.
					this.loadStep = 6;
					this.screenAfterLoad = 9;
					this.canvas.screenShown = false;
				}

				if (item.equals(this.labels[31])) {
					this.screenState = 4;
					this.canvas.screenShown = false;
				}

				if (item.equals(this.labels[2])) {
					this.screenState = 5;
					this.currentTitle = this.labels[2];
					this.currentText = this.aboutText;
					this.canvas.screenShown = false;
				}

				// localeCodes is null when "/mlang" could not be read, and then no language
				// chooser is offered.
				if (this.localeCodes != null && item.equals(this.labels[39])) {
					this.canvas.screenData = this.buildScreen(this.titleImage, this.localeNames, this.localeIndex, new Object[][]{this.makeLeftButton(this.labels[38], this.selectLanguageCmd), this.makeRightButton(this.labels[0], this.cancelLanguageCmd)});
				}

				if (item.equals(this.labels[21])) {
					// Quitting goes through destroyApp, so settings and scores are saved first.
					this.destroyApp(true);
				}
			}

			if (this.menuType == 2) {
				if (item.equals(this.labels[12])) {
					// Pausing also swaps the menu entry from labels[12] to labels[22]. refresh is
					// true because the settings list is the one on screen.
					this.setPaused(true, true);
					this.pendingAction = 2;
					this.canvas.screenShown = false;
				}

				if (item.equals(this.labels[22])) {
					this.setPaused(false, true);
					this.pendingAction = 2;
					this.canvas.screenShown = false;
				}

				// The game is unpaused before leaving it. A load with step 7 then ends on the main
				// menu (state 1).
				if (item.equals(this.labels[20])) {
					if (this.canvas.paused) {
						this.setPaused(false, false);
					}

					this.screenState = 7;
					this.loadStep = 7;
					this.screenAfterLoad = 1;
					this.canvas.screenShown = false;
				}
			}

			// Each toggle updates both menu arrays so they agree. Only the list currently on
			// screen gets refresh set, because screenData holds the layout bounds for that list
			// alone.
			if (item.equals(this.labels[27])) {
				this.canvas.musicOn = true;
				this.replaceItem(this.mainMenuItems, this.labels[27], this.labels[26], this.menuType == 1);
				this.replaceItem(this.settingsItems, this.labels[27], this.labels[26], this.menuType == 2);
			}

			if (item.equals(this.labels[26])) {
				this.canvas.musicOn = false;
				this.replaceItem(this.mainMenuItems, this.labels[26], this.labels[27], this.menuType == 1);
				this.replaceItem(this.settingsItems, this.labels[26], this.labels[27], this.menuType == 2);
			}

			if (item.equals(this.labels[34])) {
				this.canvas.soundOn = true;
				this.replaceItem(this.mainMenuItems, this.labels[34], this.labels[33], this.menuType == 1);
				this.replaceItem(this.settingsItems, this.labels[34], this.labels[33], this.menuType == 2);
			}

			if (item.equals(this.labels[33])) {
				this.canvas.soundOn = false;
				this.replaceItem(this.mainMenuItems, this.labels[33], this.labels[34], this.menuType == 1);
				this.replaceItem(this.settingsItems, this.labels[33], this.labels[34], this.menuType == 2);
			}

			// Help always opens on its first page.
			if (item.equals(this.labels[6])) {
				this.pageIndex = 0;
				this.screenState = 6;
				this.canvas.screenShown = false;
			}
		}

		if (command == this.backToGameCmd) {
			this.pendingAction = 2;
			this.canvas.screenShown = false;
		}

		if (command == this.closeCmd) {
			this.screenState = this.menuType;
			this.canvas.screenShown = false;
		}

		if (command == this.nextPageCmd) {
			++this.pageIndex;
			this.screenState = 6;
			this.canvas.screenShown = false;
		}

		// Going back from the first help page leaves help the same way the finish button does.
		if (command == this.finishCmd || command == this.prevPageCmd && this.pageIndex == 0) {
			this.screenState = this.menuType;
			this.canvas.screenShown = false;
		}

		if (command == this.prevPageCmd && this.pageIndex > 0) {
			--this.pageIndex;
			this.screenState = 6;
			this.canvas.screenShown = false;
		}

		// Leaving the scores screen clears newScoreRow, so later paints of the table do not blink
		// any row.
		if (command == this.backCmd || command == this.confirmCmd) {
			this.newScoreRow = -1;
			this.screenState = 1;
			this.canvas.screenShown = false;
		}

		// Appends the selected character to the name in screenData slot 2. With the bitmap font,
		// charIndex is used directly as a character code; with the fallback font, it indexes
		// charTable.
		if (command == this.addCharCmd) {
			if (!this.useFallbackFont) {
				((Object[])this.canvas.screenData)[2] = ((String)((Object[])this.canvas.screenData)[2]) + (char)this.charIndex;
			} else {
				((Object[])this.canvas.screenData)[2] = ((String)((Object[])this.canvas.screenData)[2]) + this.charTable[this.charIndex];
			}

			// Once the name reaches maxNameLength (3 by default), the left button changes from add
			// to save. No further characters can then be added.
			if (((String)((Object[])this.canvas.screenData)[2]).length() == this.maxNameLength) {
				((Object[][])((Object[])this.canvas.screenData)[3])[0] = this.makeLeftButton(this.labels[41], this.saveNameCmd);
			}
		}

		// The length check keeps substring from being called on an empty name.
		if (command == this.deleteCharCmd && ((String)((Object[])this.canvas.screenData)[2]).length() > 0) {
			((Object[])this.canvas.screenData)[2] = ((String)((Object[])this.canvas.screenData)[2]).substring(0, ((String)((Object[])this.canvas.screenData)[2]).length() - 1);
			// Dropping from full length back to maxNameLength - 1 restores the add button that was
			// replaced at full length.
			if (((String)((Object[])this.canvas.screenData)[2]).length() == this.maxNameLength - 1) {
				((Object[][])((Object[])this.canvas.screenData)[3])[0] = this.makeLeftButton(this.labels[38], this.addCharCmd);
			}
		}

		if (command == this.saveNameCmd) {
			// Shifts the lower entries down one place and drops the last. For example, scores
			// {500,300,100} with newScoreRow 1 become {500,300,300} before slot 1 takes the new
			// score.
			for (int i = this.scores.length - 1; i > this.newScoreRow; --i) {
				this.scores[i] = this.scores[i - 1];
				this.scoreNames[i] = this.scoreNames[i - 1];
			}

			this.scores[this.newScoreRow] = this.canvas.score;
			this.scoreNames[this.newScoreRow] = (String)((Object[])this.canvas.screenData)[2];
			this.screenState = 8;
			this.canvas.screenShown = false;
		}

		// The game view is hidden before the loading screen (step 5) takes over, and the game view
		// (state 9) returns after loading.
		if (command == this.canvas.nextLevelCmd) {
			this.canvas.hideNotify();
			this.screenState = 7;
			this.loadStep = 5;
			this.screenAfterLoad = 9;
			this.showCurrentScreen();
		}

		if (command == this.canvas.gameEndCmd) {
			this.canvas.hideNotify();

			try {
				// The continue entry is removed only when the delete succeeds. If no saved game
				// exists, the delete throws and the menu is left as it is.
				RecordStore.deleteRecordStore("s");
				this.mainMenuItems = this.removeItem(this.mainMenuItems, this.labels[1]);
			} catch (Exception ignored) {
			}

			// The rank is the number of stored scores strictly greater than the new one. For
			// example, score 300 against {500,300,100} gives row 1, placing it above the equal
			// entry. A zero score leaves newScoreRow untouched.
			if (this.canvas.score != 0) {
				this.newScoreRow = 0;

				while (this.newScoreRow < this.scores.length && this.canvas.score < this.scores[this.newScoreRow]) {
					++this.newScoreRow;
				}
			}

			this.pendingAction = 9;
			if (layoutMode == 3) {
				this.canvas.scrollX = this.canvas.getWidth();
				this.canvas.scrollY = this.canvas.getHeight();
			}

			// Name entry (state 3) opens only for a nonzero score that ranks inside the table.
			// Every other case returns to the main menu.
			if (this.canvas.score != 0 && this.newScoreRow < this.scores.length) {
				this.screenState = 3;
				this.showCurrentScreen();
			} else {
				this.screenState = 1;
				this.showCurrentScreen();
			}
		}

	}

	/**
	 * Builds the canvas screen for screenState and then resets screenState to 0, so each request
	 * is shown once. More than one branch can run only when a branch sets screenState itself, as
	 * state 10 does when it falls back to 1.
	 */
	public void showCurrentScreen() {
		if (this.screenState == 1) {
			// After a game ends (pendingAction 9), the main menu is shown without reloading the
			// background images.
			if (this.pendingAction != 9) {
				this.loadBackgroundImages();
			}

			this.menuType = 1;
			this.canvas.screenType = 9;
			this.canvas.screenData = this.buildScreen(this.titleImage, this.mainMenuItems, 0,new Object[][]{this.makeLeftButton(this.labels[38], this.selectCmd)});

			this.canvas.showNotify();
		}

		if (this.screenState == 2) {
			this.menuType = 2;
			this.canvas.hideNotify();
			this.canvas.screenData = this.buildScreen(this.fadedImage, this.settingsItems, 0,new Object[][]{this.makeLeftButton(this.labels[38], this.selectSettingCmd), this.makeRightButton(this.labels[0], this.backToGameCmd)});

			this.canvas.screenType = 9;

			this.canvas.showNotify();
		}

		// State 8 follows saving a name and gets a confirm button plus the melody player. State 4
		// comes from the menu and gets only a back button.
		if (this.screenState == 4 || this.screenState == 8) {
			int titleWidth = this.canvas.stringWidth(this.labels[31]);
			// Centers the title. If the text is wider than the screen, x is clamped to 0 and the
			// offset flag becomes -1. For example, a width of 128 and a title of 140 gives -6, so
			// x is 0 and the flag is -1.
			int titleX = (this.canvas.getWidth() - titleWidth) / 2;
			int titleOffset = 0;
			if (titleX < 0) {
				titleX = 0;
				titleOffset = -1;
			}

			// The melody player is created once and realized ahead of use. Any failure is
			// swallowed and leaves player null.
			if (this.player == null) {
				try {
					this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/TopScoreMelody.mid"), "audio/midi");
					((Player)this.player).realize();
				} catch (Exception ignored) {
				}
			}

			this.canvas.screenType = 3;
			if (this.screenState == 8) {
				this.canvas.setPlayer(this.player);
				this.canvas.screenData = new Object[]{this.fadedImage, this.labels[31], new int[]{0, titleWidth, titleX, titleOffset}, new Object[][]{this.makeLeftButton(this.labels[41], this.confirmCmd)}};
			} else {
				this.canvas.screenData = new Object[]{this.fadedImage, this.labels[31], new int[]{0, titleWidth, titleX, titleOffset}, new Object[][]{this.makeRightButton(this.labels[0], this.backCmd)}};
			}

			this.canvas.showNotify();
		}

		if (this.screenState == 6) {
			int titleWidth = this.canvas.stringWidth(this.labels[6]);
			int titleX = (this.canvas.getWidth() - titleWidth) / 2;
			int titleOffset = 0;
			if (titleX < 0) {
				titleX = 0;
				titleOffset = -1;
			}

			Object[] forwardButton;
			// Every page except the last gets a next button; the last gets a finish button. The
			// right button always goes back.
			if (this.pageIndex < this.helpPages.length - 1) {
				forwardButton = this.makeLeftButton(this.labels[8], this.nextPageCmd);
			} else {
				forwardButton = this.makeLeftButton(this.labels[10], this.finishCmd);
			}

			this.canvas.screenType = 10;
			// Text-screen layout: background, title, text, buttons, and an int array of {0, line
			// count, 0, title width, title x, title offset}. The about screen below uses the same
			// layout.
			this.canvas.screenData = new Object[]{this.fadedImage, this.labels[6], this.helpPages[this.pageIndex], new Object[][]{this.makeRightButton(this.labels[0], this.prevPageCmd), forwardButton}, new int[]{0, this.canvas.lineCount(this.helpPages[this.pageIndex]), 0, titleWidth, titleX, titleOffset}};
			this.canvas.showNotify();
		}

		if (this.screenState == 5) {
			int titleWidth = this.canvas.stringWidth(this.currentTitle);
			int titleX = (this.canvas.getWidth() - titleWidth) / 2;
			int titleOffset = 0;
			if (titleX < 0) {
				titleX = 0;
				titleOffset = -1;
			}

			this.canvas.screenType = 10;
			this.canvas.screenData = new Object[]{this.fadedImage, this.currentTitle, this.currentText, new Object[][]{this.makeRightButton(this.labels[0], this.closeCmd)}, new int[]{0, this.canvas.lineCount(this.currentText), 0, titleWidth, titleX, titleOffset}};
			this.canvas.showNotify();
		}

		if (this.screenState == 3) {
			if (this.useFallbackFont && this.charTable == null) {
				// Letters A-Z followed by digits 0-9
				this.charTable = new char[36];

				for (char code = 'A'; code <= 'Z'; ++code) {
					this.charTable[code - 65] = code;
				}

				for (char code = '0'; code <= '9'; ++code) {
					// Subtracting 22 maps '0' (48) to index 26 and '9' (57) to 35, directly after
					// the 26 letters.
					this.charTable[code - 22] = code;
				}
			}

			int titleWidth = this.canvas.stringWidth(this.labels[31]);
			int titleX = (this.canvas.getWidth() - titleWidth) / 2;
			int titleOffset = 0;
			if (titleX < 0) {
				titleX = 0;
				titleOffset = -1;
			}

			this.canvas.screenType = 11;
			// The character picker starts at index 0 each time name entry opens.
			this.charIndex = 0;
			this.canvas.screenData = new Object[]{this.fadedImage, this.labels[31], "", new Object[][]{this.makeLeftButton(this.labels[38], this.addCharCmd), this.makeRightButton(this.labels[40], this.deleteCharCmd)}, new int[]{0, titleWidth, titleX, titleOffset}};
			this.canvas.showNotify();
		}

		if (this.screenState == 7) {
			this.canvas.screenType = 12;
			this.canvas.screenData = new Object[]{new Gauge("", false, 100, 0), new int[]{this.loadStep, this.screenAfterLoad}};
			// If the canvas is already the current displayable, it is re-notified. Otherwise,
			// setCurrent makes it visible.
			if (this.display.getCurrent() == this.canvas) {
				this.canvas.showNotify();
			} else {
				this.display.setCurrent(this.canvas);
			}
		}

		if (this.screenState == 9) {
			this.canvas.screenType = 2;
			this.canvas.repaint();
			this.canvas.showNotify();
		}

		if (this.screenState == 10) {
			// The frames are handed to the canvas once, then the field is cleared so the images
			// are not kept here. A second request for state 10 goes straight to the main menu.
			if (this.animFrames != null) {
				this.canvas.screenType = 1;
				this.canvas.screenData = new Object[]{this.animFrames, this.introColors, new int[]{0, 2500, 0, 0}};
				if (layoutMode == 3) {
					this.canvas.scrollX = this.canvas.getWidth();
					this.canvas.scrollY = this.canvas.getHeight();
				}

				this.animFrames = null;
				this.canvas.showNotify();
			} else {
				this.screenState = 1;
				this.showCurrentScreen();
			}
		}

		if (this.screenState == 11) {
			this.canvas.screenType = 9;
			this.canvas.screenData = this.buildScreen(this.titleImage, this.localeNames, this.localeIndex,new Object[][]{this.makeLeftButton(this.labels[38], this.selectLanguageCmd)});

			this.canvas.showNotify();
		}

		this.screenState = 0;
	}

	/**
	 * Runs the deferred step set by commandAction and always clears pendingAction afterwards.
	 */
	public final void runPendingAction() {
		if (this.pendingAction == 1) {
			this.titleImage = null;
			this.fadedImage = null;
		}

		if (this.pendingAction == 2) {
			// Switches back to screen type 2, then drops the menu screenData, so a menu does not
			// stay attached after returning.
			this.canvas.screenType = 2;
			this.canvas.repaint();
			this.canvas.showNotify();
			this.canvas.screenData = null;
		}

		if (this.pendingAction == 9) {
			this.canvas.clearEntities();
			this.canvas.rebuildImages();
		}

		this.pendingAction = 0;
	}

	/**
	 * Sets the canvas pause flag and swaps the settings entry between labels[12] and labels[22].
	 * refresh passes through to replaceItem.
	 */
	public final void setPaused(boolean paused, boolean refresh) {
		this.canvas.paused = paused;
		if (paused) {
			this.replaceItem(this.settingsItems, this.labels[12], this.labels[22], refresh);
		} else {
			this.replaceItem(this.settingsItems, this.labels[22], this.labels[12], refresh);
		}

	}

	/**
	 * Replaces oldItem with newItem in place. When refresh is set, it recomputes that row's bounds
	 * in screenData slot 4 using the same rules as buildScreen, so the new text stays centered.
	 */
	public final void replaceItem(String[] items, String oldItem, String newItem, boolean refresh) {
		int index = this.indexOfItem(items, oldItem);
		items[index] = newItem;
		if (refresh) {
			((int[][])((Object[])this.canvas.screenData)[4])[index][0] = 0;
			((int[][])((Object[])this.canvas.screenData)[4])[index][3] = 0;
			((int[][])((Object[])this.canvas.screenData)[4])[index][1] = this.canvas.stringWidth(items[index]);
			((int[][])((Object[])this.canvas.screenData)[4])[index][2] = (this.canvas.getWidth() - ((int[][])((Object[])this.canvas.screenData)[4])[index][1]) / 2;
			// Mode 1 keeps the text x at least the cursor image's width, and mode 2 keeps it at
			// least 0. A clamped row gets -1 in slot 3 and an unclamped one returns with slot 3 at
			// 0. Any other mode leaves slot 3 at 0.
			if (this.fontMode == 1) {
				if (((int[][])((Object[])this.canvas.screenData)[4])[index][2] >= this.cursorImages[0].getWidth()) {
					return;
				}

				((int[][])((Object[])this.canvas.screenData)[4])[index][2] = this.cursorImages[0].getWidth();
			} else if (this.fontMode == 2) {
				if (((int[][])((Object[])this.canvas.screenData)[4])[index][2] >= 0) {
					return;
				}

				((int[][])((Object[])this.canvas.screenData)[4])[index][2] = 0;
			} else {
				((int[][])((Object[])this.canvas.screenData)[4])[index][3] = 0;
				return;
			}

			((int[][])((Object[])this.canvas.screenData)[4])[index][3] = -1;
		}

	}

	/**
	 * Returns the first index whose string equals item, or -1 when there is none.
	 */
	public final int indexOfItem(String[] items, String item) {
		for (int i = 0; i < items.length; ++i) {
			if (items[i].equals(item)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns a new array one longer, with item at position. For example, inserting X at 1 into
	 * [a,b,c] gives [a,X,b,c]. A position equal to the old length appends.
	 */
	public final String[] insertItem(String[] items, String item, int position) {
		String[] result = new String[items.length + 1];
		boolean inserted = false;

		for (int i = 0; i < result.length; ++i) {
			if (i == position) {
				inserted = true;
				result[i] = item;
			} else {
				result[i] = items[inserted ? i - 1 : i];
			}
		}

		return result;
	}

	/**
	 * When the item is absent, the original array is returned unchanged, so callers can remove
	 * without checking first.
	 */
	public final String[] removeItem(String[] items, String item) {
		int index = this.indexOfItem(items, item);
		return index != -1 ? this.removeItemAt(items, index) : items;
	}

	/**
	 * Copies every element except the one at position into an array one shorter.
	 */
	public final String[] removeItemAt(String[] items, int position) {
		String[] result = new String[items.length - 1];
		boolean removed = false;

		for (int i = 0; i < items.length; ++i) {
			if (i == position) {
				removed = true;
			} else {
				result[removed ? i - 1 : i] = items[i];
			}
		}

		return result;
	}

	/**
	 * Reads "/lang" for locale 0 and "/lang<n>" for locale n. It fills labels, difficulty names,
	 * about text, help pages and canvas messages, then builds both menu lists. Any read error is
	 * swallowed, and building the menus then depends on labels already being filled.
	 */
	public final void loadLanguage(Gauge gauge) {
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/lang" + (this.localeIndex > 0 ? "" + this.localeIndex : "")));
			this.canvas.rtl = false;
			byte direction = in.readByte();
			// A leading byte of 10 or 11 marks right-to-left text.
			if (direction == 10 || direction == 11) {
				this.canvas.rtl = true;
			}

			this.labels = new String[in.readUnsignedByte()];

			for (int i = 0; i < this.labels.length; ++i) {
				this.labels[i] = in.readUTF();
				this.canvas.localize(this.labels[i], this.fontChars);
			}

			// These label indexes are replaced with empty strings after loading.
			byte[] unusedLabels = new byte[]{3, 5, 7, 11, 13, 14, 16, 17, 18, 23, 24, 25, 28, 30, 35, 36, 37};

			int i;
			for (i = 0; i < unusedLabels.length; ++i) {
				this.labels[unusedLabels[i]] = "";
			}

			gauge.setValue(20);
			// These fields in the stream are read and discarded to keep the stream position right.
			in.readByte();
			in.readByte();
			in.readUnsignedByte();
			in.readUTF();
			this.difficultyNames = new String[in.readUnsignedByte()];

			for (i = 0; i < this.difficultyNames.length; ++i) {
				this.difficultyNames[i] = in.readUTF();
				this.canvas.localize(this.difficultyNames[i], this.fontChars);
			}

			this.aboutText = in.readUTF();
			this.canvas.localize(this.aboutText, this.fontChars);
			in.readUTF();
			this.helpPages = new String[in.readUnsignedByte()];

			for (i = 0; i < this.helpPages.length; ++i) {
				this.helpPages[i] = in.readUTF();
				this.canvas.localize(this.helpPages[i], this.fontChars);
			}

			gauge.setValue(30);
			this.canvas.messages = new String[in.readUnsignedByte()];

			for (i = 0; i < this.canvas.messages.length; ++i) {
				// Each message is preceded by a byte that is read and discarded.
				in.readByte();
				this.canvas.messages[i] = in.readUTF();
				this.canvas.localize(this.canvas.messages[i], this.fontChars);
			}

			in.close();
			// With the bitmap font, each string is replaced by what canvas.localize returns for
			// fontChars, and long texts are then wrapped to the screen width.
			if (!this.useFallbackFont) {
				for (i = 0; i < this.labels.length; ++i) {
					this.labels[i] = this.canvas.localize(this.labels[i], this.fontChars);
				}

				for (i = 0; i < this.difficultyNames.length; ++i) {
					this.difficultyNames[i] = this.canvas.localize(this.difficultyNames[i], this.fontChars);
				}

				this.aboutText = this.canvas.wrapText(this.canvas.localize(this.aboutText, this.fontChars), this.canvas.getWidth());

				for (i = 0; i < this.helpPages.length; ++i) {
					this.helpPages[i] = this.canvas.wrapText(this.canvas.localize(this.helpPages[i], this.fontChars), this.canvas.getWidth());
				}

				for (i = 0; i < this.canvas.messages.length; ++i) {
					this.canvas.messages[i] = this.canvas.localize(this.canvas.messages[i], this.fontChars);
				}
			} else {
				// Without the bitmap font, the layout metrics come from the system default font
				// and the plain space and '\n' markers.
				this.fontHeight = (byte)this.font.getHeight();
				this.charWidthMax = (byte)this.font.charWidth('w');
				this.spaceWidth = (byte)this.font.charWidth(' ');
				this.letterSpacing = 0;
				this.rowGap = 0;
				this.minusChar = '-';
				this.separatorChar = ' ';
				this.newlineChar = '\n';
				this.aboutText = this.canvas.wrapText(this.aboutText, this.canvas.getWidth());

				for (i = 0; i < this.helpPages.length; ++i) {
					this.helpPages[i] = this.canvas.wrapText(this.helpPages[i], this.canvas.getWidth());
				}
			}

			gauge.setValue(40);
			System.gc();
		} catch (Exception ignored) {
		}

		// Base order before inserts. Sound goes in at 1 and then music at 1, so music ends up
		// ahead of sound. For example: [continue, labels[15], music, sound, labels[31], labels[6],
		// labels[2], language, labels[21]].
		this.mainMenuItems = new String[]{this.labels[15], this.labels[31], this.labels[6], this.labels[2], this.labels[21]};
		this.settingsItems = new String[]{this.labels[12], this.labels[6], this.labels[20]};
		if (this.soundEnabled) {
			String soundItem;
			// The entry offers the opposite of the current state: labels[33] shows while sound is
			// on, and selecting it turns sound off.
			if (this.canvas.soundOn) {
				soundItem = this.labels[33];
			} else {
				soundItem = this.labels[34];
			}

			this.mainMenuItems = this.insertItem(this.mainMenuItems, soundItem, 1);
			this.settingsItems = this.insertItem(this.settingsItems, soundItem, 1);
		}

		if (this.musicEnabled) {
			String musicItem;
			if (this.canvas.musicOn) {
				musicItem = this.labels[26];
			} else {
				musicItem = this.labels[27];
			}

			this.mainMenuItems = this.insertItem(this.mainMenuItems, musicItem, 1);
			this.settingsItems = this.insertItem(this.settingsItems, musicItem, 1);
		}

		// A saved game exists only if the "s" store can be opened
		try {
			RecordStore.openRecordStore("s", false).closeRecordStore();
			this.mainMenuItems = this.insertItem(this.mainMenuItems, this.labels[1], 0);
		} catch (Exception ignored) {
		}

		if (this.localeCodes != null) {
			// The language entry goes just before the last item, so labels[21] stays at the end.
			this.mainMenuItems = this.insertItem(this.mainMenuItems, this.labels[39], this.mainMenuItems.length - 1);
		}

	}

	/**
	 * Loads everything needed before the first menu and advances the gauge from 10 up to 100. The
	 * order matters: the font sets fontChars and fontHeight, the locale list and "d" record set
	 * localeIndex, loadLanguage then uses both, and the score-table fallback needs fontHeight.
	 */
	public final void loadResources(Gauge gauge) {
		if (this.fontMode == 0) {
			if (this.canvas.getHeight() > this.canvas.getWidth()) {
				this.fontMode = 2;
				int scale = 32768;
				// A scale of 32768 over a shift of 16 halves each channel of baseColor. For
				// example, 0xC08040 becomes 0x604020.
				this.darkColor = (((this.baseColor >> 16 & 255) * scale >> 16 & 255) << 16 | ((this.baseColor >> 8 & 255) * scale >> 16 & 255) << 8 | (this.baseColor & 255) * scale >> 16 & 255) << 0;
			} else {
				this.fontMode = 1;
			}
		}

		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/font0.bsf"));
			this.glyphCount = in.readChar();
			this.fontGlyphs = new Image[this.glyphCount];
			if (this.fontMode == 2) {
				this.fontGlyphsAlt = new Image[this.glyphCount];
			}

			this.fontChars = new String[this.glyphCount];
			this.fontHeight = in.readByte();
			this.spaceWidth = in.readByte();
			this.letterSpacing = in.readByte();
			this.rowGap = in.readByte();
			// The format byte written into each image header depends on a flag in the font file.
			int imageFormat = 67;
			if (in.readBoolean()) {
				imageFormat = -61;
			}

			// The palette entry count is read as a byte and stored as three bytes per entry.
			byte[] palette = new byte[in.readByte() * 3];

			for (int i = 0; i < palette.length; ++i) {
				palette[i] = in.readByte();
			}

			this.cursorImages = new Image[4];

			// Four cursor images followed by the banner image
			for (int i = 0; i < 5; ++i) {
				int width = in.readByte();
				int height = in.readByte();
				int pixelCount = width * height;

				// Each image is assembled as an 8-byte header, then the palette, then width ×
				// height pixel bytes, and GameCanvas.toImage turns it into an Image. The header
				// holds two zero bytes, 16-bit width, 16-bit height, the format byte and the
				// palette entry count.
				byte[] data = new byte[8 + palette.length + pixelCount];
				data[0] = 0;
				data[1] = 0;
				data[2] = (byte)(width >> 8);
				data[3] = (byte)width;
				data[4] = (byte)(height >> 8);
				data[5] = (byte)height;
				data[6] = (byte)imageFormat;
				data[7] = (byte)(palette.length / 3);
				System.arraycopy(palette, 0, data, 8, palette.length);

				for (int p = 0; p < pixelCount; ++p) {
					data[8 + palette.length + p] = in.readByte();
				}

				if (i < 4) {
					this.cursorImages[i] = GameCanvas.toImage(data);
				} else {
					this.bannerImage = GameCanvas.toImage(data);
				}
			}

			gauge.setValue(10);

			for (int i = 0; i < this.glyphCount; ++i) {
				this.fontChars[i] = in.readUTF();
				int width = in.readByte();
				// Tracks the widest glyph seen, starting from the field's current value.
				this.charWidthMax = (byte)Math.max(this.charWidthMax, width);
				int pixelCount = width * this.fontHeight;

				byte[] data = new byte[8 + palette.length + pixelCount];
				data[0] = 0;
				data[1] = 0;
				data[2] = (byte)(width >> 8);
				data[3] = (byte)width;
				data[4] = (byte)(this.fontHeight >> 8);
				data[5] = (byte)this.fontHeight;
				data[6] = (byte)imageFormat;
				data[7] = (byte)(palette.length / 3);
				System.arraycopy(palette, 0, data, 8, palette.length);

				for (int p = 0; p < pixelCount; ++p) {
					data[8 + palette.length + p] = in.readByte();
				}

				this.fontGlyphs[i] = GameCanvas.toImage(data);
				if (this.fontMode == 2) {
					// Portrait mode builds a second glyph set from a recolored copy of the same
					// image bytes.
					byte[] recolored = GameCanvas.recolor(data, -50);
					this.fontGlyphsAlt[i] = GameCanvas.toImage(recolored);
				}

				// Fixed-point progress from 10 to 20. For example, with 100 glyphs at i = 50:
				// (50<<16)/100 = 32768, times 10 = 327680, shifted right by 16 gives 5, so the
				// gauge reads 15.
				gauge.setValue(10 + (10 * ((i << 16) / this.glyphCount) >> 16));
			}

			// minusChar is taken from the first character that canvas.localize returns for "-".
			this.minusChar = this.canvas.localize("-", this.fontChars).charAt(0);
			in.close();
			System.gc();
		} catch (Exception e) {
			// Any error in the font file switches every text path to the system font.
			this.useFallbackFont = true;
		}

		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/mlang"));
			byte localeCount = in.readByte();
			this.localeNames = new String[localeCount];
			this.localeCodes = new String[localeCount];
			String locale = System.getProperty("microedition.locale");

			for (int i = 0; i < localeCount; ++i) {
				this.localeNames[i] = in.readUTF();
				this.localeCodes[i] = in.readUTF();
				// The locale is chosen by substring match, and the last match wins. For example, a
				// platform locale "en-US" matches a code "en".
				if (locale != null && locale.indexOf(this.localeCodes[i]) != -1) {
					this.localeIndex = i;
				}
			}

			for (int i = 0; i < localeCount; ++i) {
				this.localeNames[i] = this.canvas.localize(this.localeNames[i], this.fontChars);
			}
			in.close();
		} catch (Exception ignored) {
		}

		// These are the defaults when no settings record exists. The saved record read next
		// overrides them, including localeIndex.
		this.canvas.musicOn = this.musicEnabled;
		this.canvas.soundOn = this.soundEnabled;

		try {
			// loadRecord returns null when there is no record. ByteArrayInputStream then throws on
			// the null array, and the catch keeps the defaults.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.loadRecord("d")));
			this.localeIndex = in.readByte();
			this.difficulty = in.readByte();
			this.canvas.musicOn = in.readBoolean();
			this.canvas.soundOn = in.readBoolean();
			in.close();
		} catch (Exception ignored) {
		}

		this.loadLanguage(gauge);
		// Sets the list y position once from the font metrics. For example, mode 1 with a height
		// of 208, font height 12 and row gap 4 gives 208 - 24 - 4 = 180.
		if (this.listY == 0) {
			if (this.fontMode == 1) {
				this.listY = this.canvas.getHeight() - this.fontHeight * 2 - this.rowGap;
			}

			if (this.fontMode == 2) {
				this.listY = this.canvas.getHeight() - this.fontHeight * 4 - this.rowGap * 3;
			}
		}

		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.loadRecord("d")));
			// The same record is read again, skipping the four settings fields to reach the score
			// table.
			in.readByte();
			in.readByte();
			in.readBoolean();
			in.readBoolean();
			this.scores = new int[in.readByte()];
			this.scoreNames = new String[this.scores.length];

			for (int i = 0; i < this.scores.length; ++i) {
				this.scores[i] = in.readInt();
				this.scoreNames[i] = in.readUTF();
			}

			in.close();
		} catch (Exception e) {
			// Without saved scores, the table gets as many rows as fit below two font heights. For
			// example, (208 - 24) / (12 + 4) = 11 rows, each starting at score 0.
			this.scores = new int[(this.canvas.getHeight() - this.fontHeight * 2) / (this.fontHeight + this.rowGap)];
			this.scoreNames = new String[(this.canvas.getHeight() - this.fontHeight * 2) / (this.fontHeight + this.rowGap)];
			String defaultName = "AAA";
			if (!this.useFallbackFont) {
				// The default name is converted to the bitmap font's characters so it draws like
				// names typed with that font.
				defaultName = this.canvas.localize(defaultName, this.fontChars);
			}

			for (int i = 0; i < this.scoreNames.length; ++i) {
				this.scoreNames[i] = defaultName;
			}
		}

		// Frames and layers load only when animation colors were passed to the constructor.
		if (this.introColors != null) {
			try {
				this.animFrames = new Image[2][];
				int frameCount = 1;

				// Count the frames <base>_<n>.png of the first layer
				try {
					// Counts "<base>_1.png", "<base>_2.png" and so on until a probe fails: a
					// missing resource gives a null stream, so read throws. frameCount ends at the
					// number found plus one, because slot 0 holds the base image.
					while (true) {
						InputStream probe = this.getClass().getResourceAsStream(this.imageBases[0] + "_" + frameCount + ".png");
						probe.read();
						probe.close();
						++frameCount;
					}
				} catch (Exception endOfFrames) {
					this.animFrames[0] = new Image[frameCount];
					if (this.preloadFrames) {
						for (int i = 1; i < frameCount; ++i) {
							this.animFrames[0][i] = Image.createImage(this.imageBases[0] + "_" + i + ".png");
							// Fixed-point progress from 40 toward 60. For example, with frameCount
							// 5 at i = 2: 131072/5 = 26214, times 20 = 524280, shifted right by 16
							// gives 7, so the gauge reads 47.
							gauge.setValue(40 + ((i << 16) / frameCount * 20 >> 16));
						}
					}

					// Insert extra layers <base><n>.png as long as they exist
					int layer = 1;
					Image image;
					// Each extra layer image "<base><n>.png" grows animFrames and introColors by
					// one. The new layer takes the first colour, and the last colour stays at the
					// end, because backColor is read from it later.
					do {
						try {
							image = Image.createImage(this.imageBases[0] + layer + ".png");
							Image[][] frames = new Image[this.animFrames.length + 1][1];
							int[] colors = new int[this.introColors.length + 1];
							// With two layers and colors [c0,c1], adding layer 1 gives colors
							// [c0,c0,c1] and bases [/bsg,/bsg1,/title], so the last layer keeps
							// its color.
							colors[layer] = this.introColors[0];
							colors[colors.length - 1] = this.introColors[this.introColors.length - 1];

							for (int i = 0; i < layer; ++i) {
								frames[i] = this.animFrames[i];
								colors[i] = this.introColors[i];
							}

							this.animFrames = frames;
							this.introColors = colors;
							String[] bases = new String[this.imageBases.length + 1];

							for (int i = 0; i < layer; ++i) {
								bases[i] = this.imageBases[i];
							}

							bases[layer] = this.imageBases[0] + layer;

							for (int i = layer + 1; i < bases.length; ++i) {
								bases[i] = this.imageBases[i - 1];
							}

							this.imageBases = bases;
							++layer;
						} catch (IOException noMoreLayers) {
							image = null;
						}
					} while (image != null);

					gauge.setValue(50);
					// The final layer's frames are counted and loaded the same way as the first
					// layer's.
					int lastFrameCount = 1;

					try {
						while (true) {
							InputStream probe = this.getClass().getResourceAsStream(this.imageBases[this.imageBases.length - 1] + "_" + lastFrameCount + ".png");
							probe.read();
							probe.close();
							++lastFrameCount;
						}
					} catch (Exception endOfLastFrames) {
						this.animFrames[this.animFrames.length - 1] = new Image[lastFrameCount];
						if (this.preloadFrames) {
							for (int i = 1; i < lastFrameCount; ++i) {
								this.animFrames[this.animFrames.length - 1][i] = Image.createImage(this.imageBases[this.imageBases.length - 1] + "_" + i + ".png");
								gauge.setValue(40 + ((i << 16) / lastFrameCount * 20 >> 16));
							}
						}

						// Slot 0 of the first and last layers holds the un-numbered base image.
						// The last layer's base image also serves as the menu background.
						this.animFrames[0][0] = Image.createImage(this.imageBases[0] + ".png");
						this.animFrames[this.animFrames.length - 1][0] = Image.createImage(this.imageBases[this.imageBases.length - 1] + ".png");
						this.titleImage = this.animFrames[this.animFrames.length - 1][0];
						// The colour entry that lines up with the last layer gives the background
						// fill color for the scores screen.
						this.backColor = this.introColors[this.animFrames.length - 1];
						gauge.setValue(60);
					}
				}
			} catch (IOException ignored) {
			}
		}

		// Builds the faded image, and the title image if it is not already set, before the canvas
		// initializes its own resources from the gauge.
		this.loadBackgroundImages();
		this.canvas.initResources(gauge);
		gauge.setValue(100);
		this.canvas.setupScroll(50, 300, true);
	}

	/**
	 * Returns {label, layout ints, command}. The last int is -1 when the label is wider than 3/7
	 * of the screen.
	 */
	public final Object[] makeLeftButton(String label, Command command) {
		return new Object[]{label, new int[]{-21, 0, this.canvas.stringWidth(label), 0, this.canvas.stringWidth(label) > this.canvas.getWidth() / 7 * 3 ? -1 : 0}, command};
	}

	public final Object[] makeRightButton(String label, Command command) {
		// Right-aligns the label, with its width capped at 3/7 of the screen. For example, a width
		// of 176 gives a cap of 75, so a 40-pixel label starts at x = 136.
		return new Object[]{label, new int[]{-22, 0, this.canvas.stringWidth(label), this.canvas.getWidth() - (this.canvas.stringWidth(label) < this.canvas.getWidth() / 7 * 3 ? this.canvas.stringWidth(label) : this.canvas.getWidth() / 7 * 3), this.canvas.stringWidth(label) > this.canvas.getWidth() / 7 * 3 ? -1 : 0}, command};
	}

	/**
	 * Builds a list screen: {background, items, {selected}, buttons, bounds}. Each bounds row
	 * holds 0, the text width, the centered x, and -1 in the last slot if x had to be clamped.
	 * replaceItem later edits these rows in place.
	 */
	public final Object buildScreen(Image background, String[] items, int selected, Object[][] buttons) {
		int[][] bounds = new int[items.length][4];

		for (int i = 0; i < bounds.length; ++i) {
			bounds[i][1] = this.canvas.stringWidth(items[i]);
			bounds[i][2] = (this.canvas.getWidth() - bounds[i][1]) / 2;
			if (this.fontMode == 1 && bounds[i][2] < this.cursorImages[0].getWidth()) {
				bounds[i][2] = this.cursorImages[0].getWidth();
				bounds[i][3] = -1;
			}

			if (this.fontMode == 2 && bounds[i][2] < 0) {
				bounds[i][2] = 0;
				bounds[i][3] = -1;
			}
		}

		return new Object[]{background, items, new int[]{selected}, buttons, bounds};
	}

	/**
	 * Only missing images are loaded, so calling it again after runPendingAction cleared them
	 * reloads them. A missing "<base>faded.png" is replaced by a darkened copy of the title image.
	 */
	public final void loadBackgroundImages() {
		try {
			if (this.titleImage == null) {
				this.titleImage = Image.createImage(this.imageBases[this.imageBases.length - 1] + ".png");
			}

			if (this.fadedImage == null) {
				try {
					this.fadedImage = Image.createImage(this.imageBases[this.imageBases.length - 1] + "faded.png");
				} catch (IOException e) {
					// No prepared faded image: darken the title image instead
					int fade = 52428;
					// A fade value of 52428 over 65536 removes about 80% of each channel. For
					// example, a red of 200 gives (-200 × 52428) >> 16 = -160, leaving 40. The
					// alpha byte is dropped, and drawRGB is called without alpha processing.
					int[] pixels = new int[this.titleImage.getWidth() * this.titleImage.getHeight()];
					this.titleImage.getRGB(pixels, 0, this.titleImage.getWidth(), 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight());

					for (int i = 0; i < pixels.length; ++i) {
						int red = pixels[i] >> 16 & 255;
						int green = pixels[i] >> 8 & 255;
						int blue = pixels[i] & 255;
						red += -red * fade >> 16;
						green += -green * fade >> 16;
						blue += -blue * fade >> 16;
						pixels[i] = red << 16 | green << 8 | blue;
					}

					this.fadedImage = Image.createImage(this.titleImage.getWidth(), this.titleImage.getHeight());
					this.fadedImage.getGraphics().drawRGB(pixels, 0, this.titleImage.getWidth(), 0, 0, this.titleImage.getWidth(), this.titleImage.getHeight(), false);
				}
			}
		} catch (IOException ignored) {
		}

	}

	/**
	 * Draws the score table inside the current screenData layout (image, title, title ints). The
	 * whole table is offset by canvas scrollX and scrollY.
	 */
	public final void paintScores(Graphics g) {
		g.setColor(this.backColor);
		g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		if (((Object[])this.canvas.screenData)[0] != null) {
			g.drawImage((Image)((Object[])this.canvas.screenData)[0], this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, 3);
		}

		// The title x is the centered x from slot 2 plus the scroll offset. Anchor 20 equals
		// Graphics.TOP|LEFT, and 17 below equals TOP|HCENTER.
		this.canvas.drawText(g, (String)((Object[])this.canvas.screenData)[1], this.fontGlyphs, this.canvas.scrollX + ((int[])((Object[])this.canvas.screenData)[2])[2] + ((int[])((Object[])this.canvas.screenData)[2])[0], this.canvas.scrollY, 20);
		// Centers the rows vertically. For example, 11 rows at height 12 with gap 4 on a 208-pixel
		// screen occupy 172 pixels and start 18 pixels down.
		int y = this.canvas.scrollY + (this.canvas.getHeight() - this.fontHeight * this.scores.length - this.rowGap * (this.scores.length - 1)) / 2;
		String zero = this.canvas.localize("0", this.fontChars);

		for (int i = 0; i < this.scores.length; ++i) {
			// The newly entered row blinks once scrolling has finished
			if (i != this.newScoreRow || this.canvas.scrollX == 0 && this.canvas.scrollY == 0 && this.blinkPhase == 1) {
				// Names are centered at the first quarter of the width and scores at the third
				// quarter.
				this.canvas.drawText(g, this.scoreNames[i], this.fontGlyphs, this.canvas.scrollX + this.canvas.getWidth() / 4, y, 17);

				String scoreText = this.canvas.localize("" + this.scores[i], this.fontChars);
				// Pads the score to scoreDigits with leading zeros. For example, 42 becomes 00042.
				// With the bitmap font, the zero comes from canvas.localize.
				while (scoreText.length() < this.scoreDigits) {
					scoreText = !this.useFallbackFont ? zero + scoreText : "0" + scoreText;
				}

				this.canvas.drawText(g, scoreText, this.fontGlyphs, this.canvas.scrollX + this.canvas.getWidth() - this.canvas.getWidth() / 4, y, 17);
			}

			y += this.fontHeight + this.rowGap;
		}

		if (this.canvas.scrollX == 0 && this.canvas.scrollY == 0) {
			// Phase flips only while both scroll offsets are zero, so the blink starts once the
			// table has finished scrolling in.
			this.blinkPhase ^= 1;
		}

	}

	/**
	 * Draws a white screen with a blue bar filled to percent, outlined in black. The bar spans 5/6
	 * of the width and 1/10 of the height, and sits one bar height above the bottom.
	 */
	public void paintProgress(Graphics g, int percent) {
		g.setColor(16777215);
		g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		int barWidth = this.canvas.getWidth() - this.canvas.getWidth() / 6;
		// Fixed-point fill. For example, 50 percent of a 200-pixel bar: (50 << 8) / 100 = 128, and
		// 200 × 128 >> 8 = 100 pixels.
		int filledWidth = barWidth * ((percent << 8) / 100) >> 8;
		int barHeight = this.canvas.getHeight() / 10;
		g.setColor(255);
		g.fillRect((this.canvas.getWidth() - barWidth) / 2, this.canvas.getHeight() - barHeight * 2, filledWidth, barHeight);
		g.setColor(0);
		g.drawRect((this.canvas.getWidth() - barWidth) / 2, this.canvas.getHeight() - barHeight * 2, barWidth, barHeight);
	}
}
