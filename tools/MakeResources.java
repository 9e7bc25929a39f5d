/*
 * Builds two language files and their list, flat-colour PNGs, an indexed digit image, the sprite
 * sheets, the collision config, one map per level, silent sounds and a minimal MIDI file. Each
 * binary writer starts a buffer with open, writes big-endian fields through DataOutputStream, and
 * save copies that buffer into a file under dir, so main sets dir first. Levels are character maps
 * whose LEGEND and CELLS give each cell's kind and tile image, and config turns POINTS, TRIGGERS
 * and KINDS into the links between kinds, points and triggers.
 */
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
	/**
	 * Set once by main before any writer runs; save and png resolve every file name against it.
	 */
	static File dir;

	/**
	 * The output folder is the only argument; mkdirs creates it and any missing parents.
	 */
	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();
		// lang holds English and lang1 German; mlang then gives the count and, for each language,
		// its shown name and code, in the order the language choice lists them.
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
		png("livesIcon.png", 16, 16, 0xff3366);
		png("ammoIcon.png", 16, 16, 0xccffff);
		png("ShotImage.png", 4, 4, 0xffffff);
		png("arrow.png", 16, 16, 0x336699);
		png("bar.png", 48, 16, 0x99aabb);
		png("bg0.png", 480, 160, 0xaaccee);
		png("bg1.png", 240, 300, 0x113355);
		digits();
		config();
		sprites();
		// One file per LEVELS entry, named by index: level0.map to level7.map.
		for (int i = 0; i < LEVELS.length; i++) {
			level(i, LEVELS[i]);
		}
		wav("penguindie.wav");
		wav("penguinvictory.wav");
		wav("yetidie.wav");
		// A header chunk of length 6 (format 0, one track, 96 ticks per quarter note), then a
		// track of 4 bytes holding only delta 0 and the end-of-track event FF 2F 00.
		DataOutputStream midi = open();
		midi.writeBytes("MThd");
		midi.writeInt(6);
		midi.writeShort(0);
		midi.writeShort(1);
		midi.writeShort(96);
		midi.writeBytes("MTrk");
		midi.writeInt(4);
		midi.writeInt(0x00ff2f00);
		save(midi, "TopScoreMelody.mid");
	}

	// A tenth of a second of silence: RIFF WAVE, PCM, 8000 Hz, 8 bit, mono.
	static void wav(String name) throws IOException {
		DataOutputStream out = open();
		out.writeBytes("RIFF");
		// The RIFF size counts all that follows it: 4 for WAVE, 8 + 16 for the fmt chunk and 8 for
		// the data header make 36, plus 800 data bytes; reverseBytes turns DataOutputStream's
		// big-endian into the little-endian WAVE uses.
		out.writeInt(Integer.reverseBytes(36 + 800));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short)1));
		out.writeShort(Short.reverseBytes((short)1));
		// Sample rate and byte rate are both 8000 because each sample is one byte in one channel;
		// block align is therefore 1.
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short)1));
		out.writeShort(Short.reverseBytes((short)8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(800));
		for (int i = 0; i < 800; i++) {
			// 128 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
			out.writeByte(128);
		}
		save(out, name);
	}

	// The indexed image buffer of ConfigStore.cropFrame: ten 13 x 12 digit cells side by side.
	static void digits() throws IOException {
		DataOutputStream out = open();
		out.writeShort(9);
		// Width 130 holds ten cells of 13 pixels and height is 12; the 130 * 12 pixel bytes that
		// follow the colour are all zero.
		out.writeShort(130);
		out.writeShort(12);
		out.writeByte(67);
		out.writeByte(1);
		rgb(out, 0xffee88);
		out.write(new byte[130 * 12]);
		save(out, "digits.bsi");
	}

	static void rgb(DataOutputStream out, int colour) throws IOException {
		// writeByte keeps only the low 8 bits, so 0xffee88 goes out as ff, ee, 88.
		out.writeByte(colour >> 16);
		out.writeByte(colour >> 8);
		out.writeByte(colour);
	}

	// ConfigStore.loadImageSet: slot count, no transparency, a one-colour palette, then per slot a
	// frame {0, width, height, pixels, no variants} or, for a negative count, a strip of that many
	// frames {1, count, frames, 0}.
	static void sheet(String name, int colour, int[][] frames) throws IOException {
		DataOutputStream out = open();
		out.writeChar(frames.length);
		out.writeBoolean(false);
		out.writeByte(1);
		rgb(out, colour);
		for (int[] frame : frames) {
			// A frame array with a third entry becomes a strip of that many frames; a two-entry
			// array is a single frame.
			boolean strip = frame.length > 2;
			out.writeByte(strip ? 1 : 0);
			if (strip) {
				out.writeByte(frame[2]);
			}
			// Each frame of a strip repeats its width, height and zero pixel bytes: tiles[4] =
			// {16, 16, 4} writes four blocks of 256 bytes.
			for (int i = 0; i < (strip ? frame[2] : 1); i++) {
				out.writeChar(frame[0]);
				out.writeChar(frame[1]);
				out.write(new byte[frame[0] * frame[1]]);
			}
			// Every slot ends with a zero byte, and a strip with one more.
			out.writeByte(0);
			if (strip) {
				out.writeByte(0);
			}
		}
		save(out, name);
	}

	// count frames of width x height
	static int[][] frames(int count, int width, int height) {
		int[][] frames = new int[count][];
		for (int i = 0; i < count; i++) {
			// Each frame gets its own array, so replacing one slot, as sprites does with tiles[4],
			// leaves the others untouched.
			frames[i] = new int[] {width, height};
		}
		return frames;
	}

	/**
	 * Concatenates the parts in order, so hands.bsw has slots 0-7, 8-9, 10-13 and 14-21.
	 */
	static int[][] join(int[][]... parts) {
		java.util.List<int[]> all = new java.util.ArrayList<>();
		for (int[][] part : parts) {
			all.addAll(java.util.Arrays.asList(part));
		}
		return all.toArray(new int[0][]);
	}

	// Frame counts from ConfigStore.loadHudImages, loadLevel, loadEntityImages and update.
	static void sprites() throws IOException {
		// Arms without snowballs (8), throwing arms (2), the falling body (4), arms (8)
		sheet("hands.bsw", 0xffaa00, join(frames(8, 8, 8), frames(2, 8, 8), frames(4, 16, 32), frames(8, 8, 8)));
		// 0x223366 is the colour PlayTest counts on screen to find the drawn penguin.
		sheet("walk.bsw", 0x223366, frames(8, 16, 32));
		sheet("swim.bsw", 0x335588, frames(8, 32, 16));
		sheet("dup.bsw", 0x446699, frames(4, 16, 32));
		sheet("dive.bsw", 0x5577aa, frames(6, 16, 32));
		// Walkers: rows 0, 2, 4, 1, 3
		sheet("m00.bsw", 0xcc2222, frames(28, 32, 24));
		sheet("m01.bsw", 0x992299, frames(28, 32, 24));
		sheet("m02.bsw", 0xdddddd, frames(12, 64, 64));
		sheet("m03.bsw", 0x222222, frames(9, 24, 24));
		sheet("m04.bsw", 0x22aa44, frames(24, 32, 16));
		sheet("m06.bsw", 0x88cc22, frames(24, 32, 16));
		sheet("m07.bsw", 0x775533, frames(3, 16, 16));
		// One 16 x 16 image per tile image of the maps; image 4 (the coin) is a strip of 4 frames.
		int[][] tiles = frames(TILE_IMAGES, 16, 16);
		// A three-entry array makes sheet write slot 4 as a strip; the animated tile record in
		// config points at this image.
		tiles[4] = new int[] {16, 16, 4};
		sheet("tiles.bsw", 0x8899aa, tiles);
	}

	/**
	 * One buffer shared by open and save: each open replaces it, so a writer must save its stream
	 * before any other open or its bytes are lost.
	 */
	static ByteArrayOutputStream bytes;

	static DataOutputStream open() {
		bytes = new ByteArrayOutputStream();
		return new DataOutputStream(bytes);
	}

	static void save(DataOutputStream out, String name) throws IOException {
		// flush first, so everything written through out has reached bytes.
		out.flush();
		FileOutputStream file = new FileOutputStream(new File(dir, name));
		file.write(bytes.toByteArray());
		file.close();
	}

	static void png(String name, int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Every pixel gets the same colour; TYPE_INT_RGB has no alpha, so colour is plain
				// 0xRRGGBB.
				image.setRGB(x, y, colour);
			}
		}
		// ImageIO writes the PNG straight to the file, outside the shared buffer.
		ImageIO.write(image, "png", new File(dir, name));
	}

	// Each level: {water, spawn column, spawn row, platforms, map rows, creatures}
	static final Object[][] LEVELS = {
		{false, 2, 13, new int[][] {{51, 17, 3, 2}, {52, 17, 3, 2}}, new String[] {
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B..............................................................B",
			"B...................BBB.......f................................B",
			"B.......c...................====..........................p....B",
			"B..............................................................B",
			"B....................................<..>....................E.B",
			"B....a.c.........uU#####dD...........<..>....................E.B",
			"#################################^^#######*########.....########",
			"###################################################.....########",
			"###################################################^^^^^########"},
			new int[][] {{0, 10, 17, 1, 10, 15}, {1, 44, 17, 0, 44, 49}, {3, 47, 9, 0, 8, -120, 120, 12}}},
		{false, 2, 13, new int[][] {}, new String[] {
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B..............................................B",
			"B...............f..............................B",
			"B........cc...====..................c..........B",
			"B..............................................B",
			"B....................B......................E..B",
			"B...aaa.............BB..aa............f.....E..B",
			"################################################",
			"################################################",
			"################################################"},
			new int[][] {{0, 10, 17, 1, 9, 13}, {2, 30, 17, 0, 27, 34}}},
		{false, 2, 13, new int[][] {}, new String[] {
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B..............c.......................B",
			"B.............===......................B",
			"B..........................c...........B",
			"B......................................B",
			"B......................................B",
			"B...a.c...uU######dD...f...............B",
			"##################################VVVV##",
			"##################################....##",
			"##################################....##"},
			new int[][] {{1, 24, 17, 0, 22, 30}, {3, 28, 8, 0, 8, -120, 120, 12}}},
		{true, 2, 7, new int[][] {}, new String[] {
			"########################################",
			"#......................................#",
			"#......................................#",
			"#.................f....................#",
			"#......cc.............BBB..............#",
			"#......................................#",
			"#....................................E.#",
			"#...........................c........E.#",
			"#.........BBBB.......................E.#",
			"#......................................#",
			"#...............c......................#",
			"#.....................BBB..............#",
			"#...............................p......#",
			"#......................................#",
			"#......................................#",
			"########################################"},
			new int[][] {{4, 14, 6, 0, 0, 4, 2, 80, -80, 24, -24}, {6, 27, 10, 0, 0, 4, 2, 60, -60, 30, -30}, {4, 30, 3, 0, 0, 3, 2, 60, -60, 20, -20}}},
		{false, 2, 13, new int[][] {}, new String[] {
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B..........cc.........f................B",
			"B...................====...............B",
			"B......................................B",
			"B...................................E..B",
			"B..a...uU######dD.............c.....E..B",
			"##########################^^############",
			"########################################",
			"########################################"},
			new int[][] {{0, 18, 17, 0, 17, 24}, {3, 29, 9, 0, 8, -120, 120, 12}, {1, 30, 17, 1, 29, 34}}},
		{false, 2, 13, new int[][] {{10, 17, 4, 2}, {11, 17, 4, 2}}, new String[] {
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..........................................B",
			"B..................cc......................B",
			"B..........................................B",
			"B.......................................E..B",
			"B..aaa................a.................E..B",
			"##########......############################",
			"##########......############################",
			"##########^^^^^^############################"},
			new int[][] {{2, 30, 17, 0, 26, 34}}},
		{false, 2, 13, new int[][] {}, new String[] {
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B...........cc...........p.............B",
			"B..........====.........====...........B",
			"B......................................B",
			"B................<..>...............E..B",
			"B..aa............<..>.........f.....E..B",
			"########*###############################",
			"########################################",
			"########################################"},
			new int[][] {{0, 30, 17, 0, 29, 34}}},
		{false, 2, 13, new int[][] {}, new String[] {
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B......................................B",
			"B..............f.......................B",
			"B........c....====............c........B",
			"B......................................B",
			"B...................................E..B",
			"B..aaa....................a.........E..B",
			"#####################^^#################",
			"########################################",
			"########################################"},
			new int[][] {{0, 9, 17, 1, 8, 13}, {1, 24, 17, 0, 23, 30}, {3, 32, 9, 0, 8, -120, 120, 12}}},
	};

	// Collision points around the player's box, in world units (1024 a tile): 0-6 around the land
	// box (1 x 2 tiles: head, feet, left up and down, right up and down, middle), 7-12 around the
	// water box (2 x 1 tiles: top left and right, bottom left and right, left, right).
	static final int[][] POINTS = {{512, 0}, {512, 2047}, {0, 512}, {0, 1536}, {1023, 512}, {1023, 1536}, {512, 1024},
		{512, 0}, {1536, 0}, {512, 1023}, {1536, 1023}, {0, 512}, {2047, 512}};

	// Trigger definitions {code, value} that ConfigStore.update acts on
	static final int[][] TRIGGERS = {
		{-12, 1}, {-12, -1}, {-13, 1}, {-13, -1}, // 0 ceiling, 1 floor, 2 wall on the left, 3 wall on the right
		{-6, 0}, {-8, 0}, {-11, 0}, {-10, 0}, {-9, 0}, // 4 one-way floor, 5 snow, 6 coin, 7 fish, 8 life
		{-7, 0}, {-3, 0}, {-2, 0}, {-1, 0}, // 9 damage, 10 bounce left, 11 bounce right, 12 bounce away
		{-17, 0}, {-16, 0}, {-15, 0}, {-14, 0}, // 13-16 slopes
		{-18, 0}, {-18, 1}, {-18, 2}}; // exits: 17 walk off, 18 dive, 19 rise

	/**
	 * Links shared by the solid kinds: head and water-top points meet the ceiling, feet and
	 * water-bottom points the floor, left points the left wall and right points the right wall;
	 * spikes and springs append their own links after these.
	 */
	static final String SOLID = "0:0 1:1 2:2 3:2 4:3 5:3 7:0 8:0 9:1 10:1 11:2 12:3";

	// The triggers of each tile kind (cell byte 0) as "point:trigger" pairs, in the order they run
	static final String[] KINDS = {
		"", SOLID, "1:4 9:4 10:4", "", // 0 empty, 1 solid, 2 one-way floor, 3 none
		"0:5 6:5", "0:6 6:6 11:6 12:6", "0:7 6:7 11:7 12:7", "0:8 6:8 11:8 12:8", // 4 snow, 5 coin, 6 fish, 7 life
		SOLID + " 1:9 9:9 10:9", SOLID + " 4:10 5:10", SOLID + " 2:11 3:11", SOLID + " 1:12", // 8 spikes, 9-11 springs
		"1:14", "1:13", "1:15", "1:16", // 12-15 slopes: down from the top, down to the bottom, up from the bottom, up to the top
		"6:17 7:19 8:19 9:19 10:19 11:19 12:19", "6:18"}; // 16 exit (walk off on land, rise in water), 17 dive

	// Map characters: {kind, tile image}
	static final String LEGEND = ".#B=acfp^<>*dDuUEV";
	/**
	 * A map character's index in LEGEND picks its row here: '^' at index 8 gives {8, 9}, spikes
	 * drawn with tile image 9; '.' has image -1, and a character absent from LEGEND makes indexOf
	 * return -1 and the lookup throw.
	 */
	static final int[][] CELLS = {{0, -1}, {1, 0}, {1, 1}, {2, 2}, {4, 3}, {5, 4}, {6, 5}, {7, 6}, {8, 9}, {9, 10}, {10, 11}, {11, 12},
		{12, 14}, {13, 15}, {14, 16}, {15, 17}, {16, 18}, {17, 19}};
	/**
	 * tiles.bsw gets this many slots, 0 to 19, which covers 19, the highest image CELLS uses.
	 */
	static final int TILE_IMAGES = 20;

	// ConfigStore.loadConfig: animated tile records {image, mode, last frame}, collision points,
	// trigger definitions and the links of tile kind and point to a definition.
	static void config() throws IOException {
		DataOutputStream out = open();
		// One animated tile record: image 4, the coin strip, with mode 0 and last frame 3, so its
		// four frames are 0 to 3.
		out.writeChar(1);
		out.write(new byte[] {4, 0, 3});
		// The point count is a single byte and each coordinate an unsigned two-byte char, so
		// coordinates stay within 0 to 65535.
		out.writeByte(POINTS.length);
		for (int[] point : POINTS) {
			out.writeChar(point[0]);
			out.writeChar(point[1]);
		}
		out.writeChar(TRIGGERS.length);
		for (int[] trigger : TRIGGERS) {
			// Codes -18 to -1 are shifted by 18 to fit an unsigned char: the floor's -12 is stored
			// as 6, an exit's -18 as 0.
			out.writeChar(trigger[0] + 18);
			out.writeInt(trigger[1]);
		}
		java.util.List<int[]> links = new java.util.ArrayList<>();
		for (int kind = 0; kind < KINDS.length; kind++) {
			// Empty KINDS strings, as for kinds 0 and 3, split into one empty piece and add no
			// link; links keep their order within a kind.
			for (String link : KINDS[kind].split(" ")) {
				if (!link.isEmpty()) {
					links.add(new int[] {kind, Integer.parseInt(link.split(":")[0]), Integer.parseInt(link.split(":")[1])});
				}
			}
		}
		// Link count, then for each link its kind, point and trigger as unsigned chars: kind 1's
		// "0:0" becomes {1, 0, 0}.
		out.writeChar(links.size());
		for (int[] link : links) {
			out.writeChar(link[0]);
			out.writeChar(link[1]);
			out.writeChar(link[2]);
		}
		save(out, "config.dat");
	}

	// ConfigStore.loadLevel: water flag, background, spawn (tiles), size, cells {kind, image, 0, 0},
	// paths of moving platforms, the platforms (actors) and the creatures.
	static void level(int number, Object[] level) throws IOException {
		String[] rows = (String[])level[4];
		DataOutputStream out = open();
		// The spawn is written in tiles as given, while creature and platform positions below are
		// multiplied by 1024 into world units.
		out.writeByte(0);
		out.writeByte(0);
		// One byte, 1 for water; only level 3 sets it, and its map is closed by solid # on all
		// four sides.
		out.writeByte((Boolean)level[0] ? 1 : 0);
		out.writeByte(1);
		out.writeInt(0);
		out.writeInt((Integer)level[1]);
		out.writeInt((Integer)level[2]);
		out.writeInt(0);
		// Height, then width, both taken from the rows; any row of another length stops the build
		// with a message naming the level and the row.
		out.writeShort(rows.length);
		out.writeShort(rows[0].length());
		// Rows run top to bottom and characters left to right, so cell (c, r) is the (r * width +
		// c)-th cell written.
		for (String row : rows) {
			if (row.length() != rows[0].length()) {
				throw new IllegalStateException("level " + number + ": row of " + row.length() + ": " + row);
			}
			for (char c : row.toCharArray()) {
				int[] cell = CELLS[LEGEND.indexOf(c)];
				out.writeByte(cell[0]);
				out.writeByte(cell[1]);
				out.writeInt(0);
				out.writeInt(0);
			}
		}
		// Platforms {column, row, columns to travel, tile image}: one path each, there and back
		int[][] platforms = (int[][])level[3];
		// The platform count goes out as a byte before the paths and again as a short before the
		// actors.
		out.writeByte(platforms.length);
		for (int[] platform : platforms) {
			out.writeShort(2);
			out.writeShort(1500);
			// Each path runs from the platform's column and row to a point the travel count of
			// columns further right: {51, 17, 3, 2} goes from x 52224 to 55296 at y 17408.
			out.writeInt(platform[0] * 1024);
			out.writeInt(platform[1] * 1024);
			out.writeInt(platform[2] * 1024);
			out.writeInt(0);
			out.writeInt((platform[0] + platform[2]) * 1024);
			out.writeInt(platform[1] * 1024);
			out.writeInt(0);
			out.writeInt(0);
		}
		out.writeShort(platforms.length);
		for (int i = 0; i < platforms.length; i++) {
			// Actor i uses path i and draws tile image platform[3].
			out.write(new byte[] {(byte)i, 0, (byte)platforms[i][3], 1, 0});
			out.writeInt(0);
			out.writeInt(0);
		}
		// Creatures {kind, values}: kinds 0-2 {column, bottom row, direction, left column, right
		// column}, kind 3 {column, row, speed, step, lowest speed, highest speed, drop reach in
		// tiles}, kinds 4 and 6 {column, row, then speeds, steps and limits across and down}.
		int[][] creatures = (int[][])level[5];
		out.writeByte(creatures.length);
		for (int[] c : creatures) {
			out.writeByte(c[0]);
			if (c[0] <= 2) {
				// y is the top edge of the given bottom row less the creature's height, 1.5 tiles
				// for kinds 0 and 1 and 4 tiles for kind 2: {0, 10, 17, ...} gets y = 17408 - 1536
				// = 15872.
				int height = c[0] == 2 ? 4096 : 1536;
				out.writeInt(c[1] * 1024);
				out.writeInt(c[2] * 1024 - height);
				// The direction byte follows, then the left and right columns, scaled like the
				// position.
				out.writeByte(c[3]);
				out.writeInt(c[4] * 1024);
				out.writeInt(c[5] * 1024);
			} else {
				out.writeInt(c[1] * 1024);
				out.writeInt(c[2] * 1024);
				for (int i = 3; i < c.length; i++) {
					// Kinds 3 and up scale only column and row, plus kind 3's value 7, the drop
					// reach, so 12 becomes 12288; all other values go out as given.
					out.writeInt(c[0] == 3 && i == 7 ? c[i] * 1024 : c[i]);
				}
			}
		}
		save(out, "level" + number + ".map");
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
		// texts[2] holds one text, the About page, written as a single string rather than a list.
		out.writeUTF(texts[2][0]);
		out.writeUTF("");
		list(out, texts[3], false);
		// Only the messages list is marked, each entry preceded by a zero byte.
		list(out, texts[4], true);
		save(out, name);
	}

	static void list(DataOutputStream out, String[] texts, boolean marked) throws IOException {
		// The count is a single byte, so writeByte keeps only its low 8 bits and a list longer
		// than 255 would not read back whole.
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

	/**
	 * Same slot layout as ENGLISH, index for index, and each list has as many entries as its
	 * English one, so a label or message sits at the same position in both files.
	 */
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
