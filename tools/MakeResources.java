import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into the folder given (src/main/resources):
 *   java tools/MakeResources.java src/main/resources
 * The formats are the ones the game's readers fix. Art is a blank placeholder, one flat colour
 * at the size the code needs, and sounds are silent.
 */
public class MakeResources {
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();
		language("lang", ENGLISH);
		language("lang1", GERMAN);
		DataOutputStream out = open();
		out.writeByte(2);
		out.writeUTF("English");
		out.writeUTF("en");
		out.writeUTF("Deutsch");
		out.writeUTF("de");
		save(out, "mlang");
		png("bsg.png", 120, 80, 0xff9933);
		png("title.png", 120, 80, 0x66ccff);
	}

	static ByteArrayOutputStream bytes;

	static DataOutputStream open() {
		bytes = new ByteArrayOutputStream();
		return new DataOutputStream(bytes);
	}

	static void save(DataOutputStream out, String name) throws IOException {
		out.flush();
		FileOutputStream file = new FileOutputStream(new File(dir, name));
		file.write(bytes.toByteArray());
		file.close();
	}

	static void png(String name, int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, colour);
			}
		}
		ImageIO.write(image, "png", new File(dir, name));
	}

	// GameMidlet.loadLanguage: direction, labels, three skipped fields, the difficulties, the About
	// text, a skipped text, the help pages and the in-game messages.
	static void language(String name, String[][] texts) throws IOException {
		DataOutputStream out = open();
		out.writeByte(0);
		list(out, texts[0], false);
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeUTF("");
		list(out, texts[1], false);
		out.writeUTF(texts[2][0]);
		out.writeUTF("");
		list(out, texts[3], false);
		list(out, texts[4], true);
		save(out, name);
	}

	static void list(DataOutputStream out, String[] texts, boolean marked) throws IOException {
		out.writeByte(texts.length);
		for (int i = 0; i < texts.length; i++) {
			if (marked) {
				out.writeByte(0);
			}
			out.writeUTF(texts[i]);
		}
	}

	// Labels (the slots the game reads; the others stay empty), difficulties, About text, help pages
	// and messages (0 the token that 2 and 4 hold for the level number, 1 paused, 2 level complete,
	// 3 game over, 4 level start, 5 the end credits).
	static final String[][] ENGLISH = {
		{"Back", "Continue", "About", "", "", "", "Help", "", "Next", "", "Done", "", "Pause", "", "",
			"New game", "", "", "", "", "Quit", "Exit", "Resume", "", "", "", "Music: on", "Music: off", "",
			"", "", "Top scores", "", "Sound: on", "Sound: off", "", "", "", "Select", "Language", "Delete", "OK"},
		{"Easy", "Normal", "Hard"},
		{"Penguin platformer\n\nGuide the penguin through eight levels of ice and water. Throw snowballs at the creatures, collect what lies on the way and find the exit.\n\nArt and sounds are placeholders."},
		{"Keys: left and right (4 and 6) walk, up (2) jumps, fire (5) throws a snowball. In the water up, down, left and right (2, 8, 4, 6) swim.\n\nThe left soft key opens the game menu.",
			"Snowballs: the number at the top right shows how many you hold. When you have none, one comes back after a while; a snow pile gives five.\n\nThe bar at the bottom is your health. Fish restore it; spikes and creatures take it. When it is empty a life is lost and you start the level again. With no life left the game is over.\n\nCoins raise the score and a little penguin gives a life. Springs throw you back.\n\nWalkers pace to and fro, the dropper falls on you from above and the yeti throws rocks. Snowballs defeat them all.\n\nPlatforms carry you. Slopes lead up and down, and a ledge can be jumped through from below.\n\nEach level ends at its exit.\n\nThe harder the game, the less health you have and the more the creatures are worth.",
			"Top scores: a score that makes the table asks for your name. Up and down choose a letter, Select adds it and Delete takes the last one back."},
		{"#", "Paused", "Level # complete", "Game over", "Level #",
			"Well done!\n\nThe penguin is home again, with all the snow of the south in its pockets.\n\nThank you for playing.\n\nPenguin platformer\n\nDesign\nProgramming\nArt\nMusic\n\nThe End"}
	};

	static final String[][] GERMAN = {
		{"Zurück", "Weiter spielen", "Info", "", "", "", "Hilfe", "", "Weiter", "", "Fertig", "", "Pause", "", "",
			"Neues Spiel", "", "", "", "", "Beenden", "Ende", "Fortsetzen", "", "", "", "Musik: an", "Musik: aus", "",
			"", "", "Bestenliste", "", "Ton: an", "Ton: aus", "", "", "", "Wählen", "Sprache", "Löschen", "OK"},
		{"Leicht", "Normal", "Schwer"},
		{"Pinguin-Plattformspiel\n\nFühre den Pinguin durch acht Level aus Eis und Wasser. Wirf Schneebälle auf die Tiere, sammle ein, was am Weg liegt, und finde den Ausgang.\n\nBilder und Töne sind Platzhalter."},
		{"Tasten: links und rechts (4 und 6) gehen, oben (2) springt, Feuer (5) wirft einen Schneeball. Im Wasser schwimmen oben, unten, links und rechts (2, 8, 4, 6).\n\nDie linke Softkey-Taste öffnet das Spielmenü.",
			"Schneebälle: die Zahl oben rechts zeigt, wie viele du hast. Hast du keinen, kommt nach einer Weile einer zurück; ein Schneehaufen gibt fünf.\n\nDer Balken unten ist deine Kraft. Fische füllen ihn, Stacheln und Tiere leeren ihn. Ist er leer, geht ein Leben verloren und das Level beginnt neu. Ohne Leben ist das Spiel aus.\n\nMünzen bringen Punkte, ein kleiner Pinguin ein Leben. Federn werfen dich zurück.\n\nJedes Level endet an seinem Ausgang.",
			"Bestenliste: wer genug Punkte hat, gibt seinen Namen ein. Oben und unten wählen einen Buchstaben, Wählen fügt ihn an und Löschen nimmt den letzten zurück."},
		{"#", "Pause", "Level # geschafft", "Spiel aus", "Level #",
			"Gut gemacht!\n\nDer Pinguin ist wieder zu Hause, mit allem Schnee des Südens in den Taschen.\n\nDanke fürs Spielen.\n\nPinguin-Plattformspiel\n\nEnde"}
	};
}
