/*
 * Runs the game screen of a tile-based platform game on a MIDP canvas. It loads level maps and
 * sprite sheets, steps the simulation on its own thread, and draws the world, the entities and the
 * HUD. Positions are fixed point with 1024 units per map cell (10 fractional bits), and a cell is
 * drawn 16 pixels wide, so one pixel is 64 units. After showNotify starts the thread, run calls
 * tick(null) to update and then repaint, whose paint reaches tick(graphics) to draw; tick is
 * synchronized, so an update and a draw never overlap. initResources and loadConfig prepare data
 * that update and drawWorld read, and startLevel, advanceLevel or restoreState then build a level
 * through loadLevel, whose fields saveState writes and restoreState reads back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ConfigStore
  extends GameCanvas
  implements Runnable
{
  /**
   * Held-key flags, set by keyPressed and cleared by keyReleased; update reads slots 0 to 4 each
   * tick, and a jump or shot clears its slot so one press acts once.
   */
  private boolean[] keyStates = new boolean[7];
  private boolean running;
  private Thread gameThread;
  /**
   * Chooses how run waits before its loop starts: 0 waits until any key is pressed (a restored
   * game), 1 sleeps two seconds (a new or next level).
   */
  private int startPhase;
  private boolean anyKeyPressed;
  /**
   * Four bytes per map cell, row-major: [0] collision type used to index tileTriggers, [1] tile
   * image index or -1 for empty, [2] animation slot or -1, [3] index of the actor now in that cell
   * or -1.
   */
  private byte[] tileGrid;
  private static int animSlotCount;
  /**
   * Three bytes per animation slot, built by buildAnimSlots: mode, current frame and last frame.
   * Mode 0 loops, mode 1 plays once and then becomes mode 2, which update no longer advances.
   */
  private byte[] animSlots;
  /**
   * Four-byte records gathered by findAnimSlot while a level loads; the slot a cell or actor
   * stores is its index here.
   */
  private Vector animTable;
  private Image[] backgrounds;
  /**
   * drawWorld fills the screen with a flat colour for mode 0 and draws a background image for mode
   * 1; loadLevel always sets 1.
   */
  private byte backgroundMode;
  private int startBackground;
  private int backgroundIndex;
  /**
   * Parallax offset, at most 0, set by setCamera from the player's share of the world width.
   */
  private int bgOffsetX;
  private int bgOffsetY;
  /**
   * World size in fixed units, map cells times 1024.
   */
  private int worldWidth;
  private int worldHeight;
  /**
   * How far the background can slide: its width minus the canvas width.
   */
  private int bgScrollMax;
  private int idleTimer;
  /**
   * Sixteen ints per path-following actor: [0],[1] position; [3] tile image drawn for it; [4]
   * animation slot; [5],[6] current segment delta; [7] step within the segment; [8] steps in the
   * segment; [9] path point; [10],[11] segment start; [12] path index; [13] direction mode (0
   * loop, 1 forward, -1 backward).
   */
  private int[][] actors;
  /**
   * Per path, per point: [0] dx, [1] dy, [2] step count, [3] start x, [4] start y, all in fixed
   * units except the count.
   */
  private int[][][] movePaths;
  /**
   * Actor the player stands on this tick, or -1; update resets it before the collision passes and
   * moveActors shifts the player by that actor's movement.
   */
  private int ridingActor;
  /**
   * Camera centre in fixed units; setCamera keeps it within the map.
   */
  private int cameraX = 0;
  private int cameraY = 0;
  /**
   * When set, update leaves the entities unmoved; actorsHalted does the same for the actors.
   */
  private boolean objectsPaused;
  private boolean actorsHalted;
  /**
   * Cycles 0 to 14, one step per tick, and indexes beatPattern; each wrap counts one ammo recharge
   * cycle.
   */
  private int frameCounter = 0;
  /**
   * Fifteen flags, six true (indices 0, 2, 5, 7, 10, 12), so animations advance on 6 of every 15
   * ticks, about six times a second at the 66 ms tick.
   */
  private boolean[] beatPattern;
  private Image[] digitImages;
  private Image livesIcon;
  private Image ammoIcon;
  private Image shotImage;
  private Image arrowImage;
  private Image barImage;
  private Image[][] tileImages;
  private Image[][] playerFrames;
  private Image[][][] enemyFrames;
  /**
   * Health bar gradient built in loadHudImages; drawWorld clips it to the current health.
   */
  private Image gaugeFill;
  /**
   * Upper camera limits from loadLevel; setCamera clamps to them.
   */
  private int maxCameraX;
  private int maxCameraY;
  /**
   * Horizontal HUD positions chosen by setHudLayout from menuKey.
   */
  private int arrowX;
  private int hudBarX;
  private int maxHealth;
  /**
   * Starting hit points for list-1 entities, indexed by their kind 0 to 2.
   */
  private int[] hitPoints = {
    2, 1, 10 };
  /**
   * Score per kill, indexed by kind; startLevel multiplies these by difficulty + 1 and saveState
   * stores them.
   */
  private int[] scoreValues = {
    100, 200, 1000 };
  /**
   * Fixed units moved per tick by patrolling list-1 entities, indexed by kind.
   */
  private int[] enemySpeeds = {
    60, 120, 60 };
  /**
   * Width and height of each entity kind in fixed units, taken from its first frame at 64 units
   * per pixel.
   */
  private int[][] spriteSizes = new int[8][2];
  /**
   * List heads by slot: 0 player, 1 map kinds 0 to 2, 2 map kind 3, 3 other map kinds, 5 objects
   * spawned by kind 2, 6 player shots. The lists are doubly linked SpriteNodes.
   */
  private SpriteNode[] entityLists;
  /**
   * Player state: [0],[1] position, [2],[3] velocity, [4] health, [5] lives, [6] score, [7]
   * upper-body frame row, [8] lower-body row, [9] lower frame, [11] ammo, [12] upper frame.
   */
  private SpriteNode player;
  private int mapHeight;
  private int mapWidth;
  /**
   * Score split into five decimal digits, most significant first.
   */
  private int[] scoreDigits = new int[5];
  /**
   * update tests probe points collisionStart up to, not including, collisionCount; loadLevel sets
   * 0 to 7 on land and 7 to 13 in water.
   */
  private int collisionCount = 0;
  private int collisionStart = 0;
  private int animRecordCount = 0;
  /**
   * Four bytes per record from loadConfig: tile id, animation mode, starting frame (always 0) and
   * last frame.
   */
  private byte[] animRecords;
  /**
   * Pairs of x, y offsets in fixed units from the player's position to each collision probe point.
   */
  private int[] collisionOffsets;
  /**
   * Indexed by collision type, then probe index, giving the trigger definitions {code, parameter}
   * that apply when that probe is in a cell of that type.
   */
  private int[][][][] tileTriggers;
  private int[] healthPerDifficulty = {
    10, 5, 3 };
  private int difficulty = 0;
  private boolean airborne;
  private boolean waterLevel;
  /**
   * 0 is normal play; 1 loses a life then respawns; 2 ends the game; 3 shows the level-cleared
   * message; 4 shows the level intro; 5 scrolls the end text; 7 plays the exit animation before
   * the next level.
   */
  private int gameState;
  /**
   * Counts down one per tick in every non-zero gameState; in state 0 it times invulnerability
   * instead.
   */
  private int stateTimer;
  private int spawnX;
  private int spawnY;
  private int levelNumber;
  private String endMessage;
  /**
   * Ticks the end text scrolls, one pixel per tick, before state 5 finishes.
   */
  private int creditsDuration;
  private boolean outOfAmmo = false;
  /**
   * Counts frameCounter wraps since the last shot or recharge; update gives one ammo when it
   * reaches 3 with none left.
   */
  private int ammoRechargeTimer = 0;
  private boolean facingRight = true;
  private boolean invulnerable = false;
  /**
   * Fixed units per call that startDescent adds to the player's y, worked out once per sequence.
   */
  private int descentStep = 0;
  /**
   * Index of the completed cheat, applied once by update and reset to -1, except index 3, which
   * stays.
   */
  private int cheatCode = -1;
  /**
   * Last frame index the exit animation advances to.
   */
  private int diveFrames = 0;
  private int walkFrame = -1;
  /**
   * Exit style taken from the exit trigger's parameter: 0 walks right, 1 and 2 load other frames
   * and move vertically; -1 after the exit is done.
   */
  private int exitRide;
  private int targetX = -1;
  private int targetY = -1;
  private int verticalSpeed;
  /**
   * Look-ahead added to the camera, eased by 512 per tick toward 4096 when facing right and -1024
   * when facing left.
   */
  private int cameraOffsetX;
  /**
   * Player box in fixed units: one cell wide and two tall on land, the reverse in water.
   */
  private int playerHitWidth;
  private int playerHitHeight;
  /**
   * Screen-shake offset added to the camera while kind 2 attacks or dies.
   */
  private int cameraShiftX = 0;
  /**
   * Set when the player must be drawn after all tiles; drawPlayer clears it.
   */
  private boolean needsOverlay = true;
  private int barTileWidth = 0;
  private int barX = 0;
  private int digitWidth = 0;
  private int barTileCount = 0;
  /**
   * Cell offsets (column, row) from the player's cell whose tiles are redrawn over the player so
   * it appears behind them.
   */
  private int[][] footprint;
  /**
   * Three realized Players: 0 plays on death, 1 on exits and some pickups, 2 when kind 2 attacks
   * or dies.
   */
  private Object[] sounds;
  
  // Copies a w x h region at (x, y) out of an indexed image buffer, keeping its header.
  private final byte[] cropFrame(byte[] src, int x, int y, int w, int h)
  {
    // The header length is the 16-bit count in bytes 0 and 1 plus 2 for those two bytes; bytes
    // 0x00 and 0x0E give 16. Pixels follow the header, one byte each.
    int headerLen = (src[0] & 0xFF) << 8 | (src[1] & 0xFF) + 2;
    byte[] out = new byte[headerLen + w * h];
    System.arraycopy(src, 0, out, 0, headerLen);
    out[2] = ((byte)(w >> 8 & 0xFF));
    out[3] = ((byte)(w & 0xFF));
    out[4] = ((byte)(h >> 8 & 0xFF));
    out[5] = ((byte)(h & 0xFF));
    // The source's width in bytes 2 and 3 is its row stride; a 130-wide digit sheet puts pixel (x,
    // y) at headerLen + y * 130 + x.
    int srcStride = (src[2] & 0xFF) << 8 | src[3] & 0xFF;
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        out[(headerLen + row * w + col)] = src[(headerLen + (y + row) * srcStride + x + col)];
      }
    }
    return out;
  }
  
  /**
   * Prepares what does not change between levels: the player list head, beat pattern, HUD images,
   * wrapped messages, cheat strings, digit glyphs and sounds. Each failure inside is swallowed,
   * leaving that resource unset.
   */
  public final void initResources(Gauge gauge)
  {
    this.entityLists = new SpriteNode[7];
    this.entityLists[0] = new SpriteNode(this, new int[13]);
    this.player = this.entityLists[0];
    // Spreads six true flags evenly over 15 ticks by taking i * 15 / 6 for i from 0 to 5.
    this.beatPattern = new boolean[15];
    for (int i = 0; i < 15; i++) {
      this.beatPattern[i] = false;
    }
    for (int i = 0; i < 6; i++) {
      this.beatPattern[(i * 15 / 6)] = true;
    }
    loadHudImages(null);
    for (int i = 0; i < 5; i++) {
      this.messages[i] = wrapText(this.messages[i], 228);
    }
    this.endMessage = wrapText(this.messages[5], 228);
    // The end text scrolls until its last line enters the 141-pixel view; a 200-pixel text gives
    // 59, plus 75 ticks of hold, so 134.
    this.creditsDuration = (textHeight(this.endMessage) - 141);
    if (this.creditsDuration < 0) {
      this.creditsDuration = 0;
    }
    this.creditsDuration += 10;
    this.creditsDuration += 65;
    // Registered strings are the codes that keyPressed checks through matchCode; the index it
    // returns selects an effect in update.
    registerCode("deathjoys");
    registerCode("moresnows");
    registerCode("morelives");
    registerCode("livesever");
    registerCode("levelskip");
    registerCode("articends");
    try
    {
      this.digitImages = new Image[10];
      // With the fallback font, the digits come from a 13×12 sheet cropped at x = 13 * i;
      // otherwise they are the font's glyphs for the localized digit characters.
      if (midlet.useFallbackFont)
      {
        byte[] sheet = GameCanvas.readStream(getClass().getResourceAsStream("/digits.bsi"));
        for (int i = 0; i < this.digitImages.length; i++) {
          this.digitImages[i] = GameCanvas.toImage(cropFrame(sheet, 13 * i, 0, 13, 12));
        }
      }
      else
      {
        for (int i = 0; i < this.digitImages.length; i++) {
          this.digitImages[i] = midlet.fontGlyphs[localize("" + i, midlet.fontChars).charAt(0)];
        }
      }
      // Used to space HUD digits; it stays 0 if loading fails before this point.
      this.digitWidth = this.digitImages[0].getWidth();
    }
    catch (Exception ex) {}
    this.sounds = new Object[3];
    String[] files = {
      "/penguindie.wav", 
      "penguinvictory.wav", 
      "/yetidie.wav" };
    for (int i = 0; i < this.sounds.length; i++) {
      try
      {
        // Each sound is realized now so the cost is paid during loading; a failed sound stays
        // null.
        this.sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(files[i]), "audio/x-wav");
        ((Player)this.sounds[i]).realize();
      }
      catch (Exception ex) {}
    }
  }
  
  /**
   * Reads the animation records, collision probe offsets and trigger placements from a resource.
   * Every value is big-endian: readChar is unsigned 16-bit and readByte is signed. Any read
   * failure leaves the fields as far as they got.
   */
  public final void loadConfig(String path)
  {
    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      // Each record has three stored bytes: tile id, mode and last frame; the starting frame in
      // between is filled in as 0.
      this.animRecordCount = stream.readChar();
      this.animRecords = new byte[this.animRecordCount * 4];
      for (int i = 0; i < this.animRecordCount; i++)
      {
        this.animRecords[(i * 4)] = stream.readByte();
        this.animRecords[(i * 4 + 1)] = stream.readByte();
        this.animRecords[(i * 4 + 2)] = 0;
        this.animRecords[(i * 4 + 3)] = stream.readByte();
      }
      // This count is replaced by loadLevel, which chooses the land or water range of probes.
      this.collisionCount = stream.readByte();
      this.collisionOffsets = new int[2 * this.collisionCount];
      for (int i = 0; i < this.collisionCount; i++)
      {
        this.collisionOffsets[(i * 2)] = stream.readChar();
        this.collisionOffsets[(i * 2 + 1)] = stream.readChar();
      }
      // Trigger definitions: a code stored with 18 added, so a stored 0 becomes -18, the exit,
      // plus an int parameter.
      int[][] triggerDefs = new int[stream.readChar()][2];
      for (int i = 0; i < triggerDefs.length; i++)
      {
        triggerDefs[i][0] = (stream.readChar() - 18);
        triggerDefs[i][1] = stream.readInt();
      }
      // Collision types run 0 to 17. The second index is a probe number, so placements must use
      // values below the probe count.
      this.tileTriggers = new int[18][this.collisionOffsets.length][][];
      char count = stream.readChar();
      for (int i = 0; i < count; i++)
      {
        char tx = stream.readChar();
        char ty = stream.readChar();
        char trigger = stream.readChar();
        // A second placement for the same type and probe grows the array by one and keeps earlier
        // ones, so all of them fire in update in file order.
        if (this.tileTriggers[tx][ty] != null)
        {
          int[][] grown = new int[this.tileTriggers[tx][ty].length + 1][];
          for (int k = 0; k < this.tileTriggers[tx][ty].length; k++) {
            grown[k] = this.tileTriggers[tx][ty][k];
          }
          this.tileTriggers[tx][ty] = grown;
        }
        else
        {
          this.tileTriggers[tx][ty] = new int[1][];
        }
        // Entries share the definition arrays, so every placement of one definition refers to the
        // same {code, parameter} pair.
        this.tileTriggers[tx][ty][(this.tileTriggers[tx][ty].length - 1)] = triggerDefs[trigger];
      }
      stream.close();
      return;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Places the score digits, health bar and arrow for the two recognised menuKey values; any other
   * value leaves the previous positions.
   */
  public final void setHudLayout()
  {
    if (this.menuKey == -21)
    {
      this.hudBarX = 56;
      this.arrowX = 15;
      return;
    }
    if (this.menuKey == -22)
    {
      this.hudBarX = 5;
      this.arrowX = 201;
    }
  }
  
  /**
   * Loads the player's upper-body frames and the HUD images, and resets tileImages and backgrounds
   * to empty. Row 0 of playerFrames is filled later by loadLevel.
   */
  public final void loadHudImages(Gauge gauge)
  {
    try
    {
      // Row sizes: 1 has 4 frames, 2 and 3 have 8, 4 has 2. Each row is split in half, with
      // right-facing frames first and left-facing second.
      this.playerFrames = new Image[5][8];
      this.playerFrames[3] = null;this.playerFrames[3] = new Image[8];
      this.playerFrames[2] = null;this.playerFrames[2] = new Image[8];
      if (this.playerFrames[1] != null) {
        for (int i = 0; i < this.playerFrames[1].length; i++) {
          this.playerFrames[1][i] = null;
        }
      }
      this.playerFrames[1] = null;this.playerFrames[1] = new Image[4];
      if (this.playerFrames[4] != null) {
        for (int i = 0; i < this.playerFrames[4].length; i++) {
          this.playerFrames[4][i] = null;
        }
      }
      this.playerFrames[4] = null;this.playerFrames[4] = new Image[2];
      // hands.bsw holds 22 frames read in order into rows 3, 4, 1 and 2, so the row order here
      // must match the sheet.
      Image[][] images = (Image[][])loadImageSet(getClass().getResourceAsStream("hands.bsw"), gauge, 0, 100, false)[0];
      int index = 0;
      int slot = 0;
      while (slot < this.playerFrames[3].length)
      {
        this.playerFrames[3][slot] = images[index][0];
        slot++;
        index++;
      }
      int slot2 = 0;
      while (slot2 < this.playerFrames[4].length)
      {
        this.playerFrames[4][slot2] = images[index][0];
        slot2++;
        index++;
      }
      int slot3 = 0;
      while (slot3 < this.playerFrames[1].length)
      {
        this.playerFrames[1][slot3] = images[index][0];
        slot3++;
        index++;
      }
      int slot4 = 0;
      while (slot4 < this.playerFrames[2].length)
      {
        this.playerFrames[2][slot4] = images[index][0];
        slot4++;
        index++;
      }
      this.livesIcon = Image.createImage("/livesIcon.png");
      this.ammoIcon = Image.createImage("/ammoIcon.png");
      this.shotImage = Image.createImage("/ShotImage.png");
      this.arrowImage = Image.createImage("/arrow.png");
      this.barImage = Image.createImage("/bar.png");
      // Adding one tile covers the remainder; a 50-pixel bar needs 240 / 50 + 1 = 5 copies.
      this.barTileCount = (240 / this.barImage.getWidth() + 1);
      this.barTileWidth = this.barImage.getWidth();
      this.tileImages = new Image[26][1];
      this.tileImages[0] = null;this.tileImages[0] = new Image[3];
      this.tileImages[1] = null;this.tileImages[1] = new Image[4];
      this.tileImages[2] = null;this.tileImages[2] = new Image[5];
      Image bar = Image.createImage(119, 9);
      Graphics graphics = bar.getGraphics();
      // Horizontal colour gradient used for the health bar
      for (int x = 0; x < 119; x++)
      {
        // Red falls from 255 toward 183 while green and blue rise from 0 toward 238 and 255, one
        // colour per pixel column.
        graphics.setColor(255 - 72 * x / 119, 238 * x / 119, 255 * x / 119);
        graphics.drawLine(x, 0, x, bar.getHeight());
      }
      this.gaugeFill = Image.createImage(bar);
      // loadLevel fills the single background slot.
      this.backgrounds = new Image[1];
      return;
    }
    catch (Exception ex) {}
  }
  
  /**
   * Copies each present kind's frames from its m0<kind>.bsw sheet into the rows that loadLevel
   * sized. The frames are taken in the order of rows 0 and 2, then row 4 for most kinds, then rows
   * 1 and 3. A row of length 0 takes nothing, so the row lengths must match the sheet.
   */
  public final void loadEntityImages(boolean[] present, Gauge gauge)
  {
    // present comes from loadLevel; kinds without entities in the level load no sheet.
    for (int i = present.length - 1; i > -1; i--) {
      if (present[i])
      {
        Image[][] images = (Image[][])loadImageSet(getClass().getResourceAsStream("m0" + i + ".bsw"), gauge, 0, 100, false)[0];
        int src = 0;
        int dst = 0;
        while (dst < this.enemyFrames[i][0].length)
        {
          this.enemyFrames[i][0][dst] = images[src][0];
          dst++;src++;
        }
        // Sizes use the first walking frame; a 32×24 pixel frame gives 2048×1536 fixed units.
        this.spriteSizes[i][0] = (this.enemyFrames[i][0][0].getWidth() * 64);
        this.spriteSizes[i][1] = (this.enemyFrames[i][0][0].getHeight() * 64);
        int dst2 = 0;
        while (dst2 < this.enemyFrames[i][2].length)
        {
          this.enemyFrames[i][2][dst2] = images[src][0];
          dst2++;src++;
        }
        // Kinds 2, 4, 6 and 7 have no row-4 frames in their sheet.
        if ((i != 2) && (i != 7) && (i != 4) && (i != 6))
        {
          int dst3 = 0;
          while (dst3 < this.enemyFrames[i][4].length)
          {
            this.enemyFrames[i][4][dst3] = images[src][0];
            dst3++;src++;
          }
        }
        // Kinds 2, 3 and 7 have only one facing, so rows 1 and 3 are not in their sheets.
        if ((i != 2) && (i != 3) && (i != 7))
        {
          int dst4 = 0;
          while (dst4 < this.enemyFrames[i][1].length)
          {
            this.enemyFrames[i][1][dst4] = images[src][0];
            dst4++;src++;
          }
          int dst5 = 0;
          while (dst5 < this.enemyFrames[i][3].length)
          {
            this.enemyFrames[i][3][dst5] = images[src][0];
            dst5++;src++;
          }
        }
      }
    }
  }
  
  /**
   * Drops the background, entity frames, tile images and the player's row-0 frames so the heap can
   * shrink before saving or ending. tileImages is left null, so loadLevel must run before drawing
   * again.
   */
  public final void releaseImages()
  {
    System.gc();
    if (this.backgrounds[0] != null) {
      this.backgrounds[0] = null;
    }
    if (this.enemyFrames != null)
    {
      for (int i = 0; i < this.enemyFrames.length; i++) {
        for (int j = 0; j < this.enemyFrames[j].length; j++) {
          for (int k = 0; k < this.enemyFrames[i][j].length; k++) {
            this.enemyFrames[i][j][k] = null;
          }
        }
      }
    }
    System.gc();
    if (this.tileImages != null)
    {
      for (int i = 0; i < this.tileImages.length; i++) {
        for (int j = 0; j < this.tileImages[i].length; j++) {
          this.tileImages[i][j] = null;
        }
      }
      this.tileImages = null;
    }
    if (this.playerFrames[0] != null)
    {
      for (int i = 0; i < this.playerFrames[0].length; i++) {
        this.playerFrames[0][i] = null;
      }
      this.playerFrames[0] = null;
    }
    System.gc();
  }
  
  /**
   * Unlinks every node in lists 1 to 6 and nulls its state, so any reference still held sees a
   * removed node. The player in list 0 is kept.
   */
  public final void clearEntities()
  {
    for (int i = 1; i < this.entityLists.length; i++)
    {
      SpriteNode node = this.entityLists[i];
      while (node != null)
      {
        node.state = null;
        node.prev = null;
        SpriteNode next = node.next;
        node.next = null;
        node = next;
      }
      this.entityLists[i] = null;
    }
    System.gc();
  }
  
  /**
   * Rebuilds a game from saveState's bytes, which must be read in the same order they were
   * written. The level file is loaded first, then the saved values overwrite it. Any read error
   * stops silently with the state partly restored.
   */
  public final void restoreState(byte[] data, Gauge gauge)
  {
    this.startPhase = 0;
    // saveState released the images, so they are reloaded here before loadLevel.
    loadHudImages(gauge);
    setHudLayout();
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.levelNumber = in.readInt();
      gauge.setValue(20);
      // loadLevel places the map's original entities and tiles, which the saved data then replaces
      // or edits.
      loadLevel(gauge);
      this.facingRight = in.readBoolean();
      this.airborne = in.readBoolean();
      this.outOfAmmo = in.readBoolean();
      this.invulnerable = in.readBoolean();
      this.cameraShiftX = in.readInt();
      this.maxHealth = in.readInt();
      this.cameraX = in.readInt();
      this.cameraY = in.readInt();
      this.bgOffsetX = in.readInt();
      this.cameraOffsetX = in.readInt();
      this.difficulty = in.readInt();
      for (int i = 0; i < this.scoreValues.length; i++) {
        this.scoreValues[i] = in.readInt();
      }
      for (int i = 0; i < this.player.state.length; i++) {
        this.player.state[i] = in.readInt();
      }
      gauge.setValue(30);
      // The count covers lists 1 to 5. Shots in list 6 are not saved.
      int entityCount = in.readInt();
      for (int i = 1; i < this.entityLists.length; i++)
      {
        SpriteNode node = this.entityLists[i];
        while (node != null)
        {
          node.state = null;
          node.prev = null;
          SpriteNode next = node.next;
          node.next = null;
          node = next;
        }
        this.entityLists[i] = null;
      }
      for (int n = 0; n < entityCount; n++)
      {
        // The kind fixes the record size: 0 to 2 read 12 ints into list 1, 3 reads 15 into list 2,
        // 5 reads 5 into list 5, and any other kind reads 17 into list 3.
        int kind = in.readInt();
        SpriteNode tail;
        if ((kind >= 0) && (kind <= 2))
        {
          SpriteNode node = new SpriteNode(this, new int[12]);
          for (int i = 0; i < node.state.length; i++) {
            node.state[i] = in.readInt();
          }
          if (this.entityLists[1] == null)
          {
            this.entityLists[1] = node;
          }
          else
          {
            for (tail = this.entityLists[1]; tail.next != null; tail = tail.next) {}
            tail.next = node;
            node.prev = tail;
          }
        }
        else
        {
          SpriteNode node;
          if (kind == 3)
          {
            node = new SpriteNode(this, new int[15]);
            for (int i = 0; i < node.state.length; i++) {
              node.state[i] = in.readInt();
            }
            if (this.entityLists[2] == null)
            {
              this.entityLists[2] = node;
            }
            else
            {
              for (tail = this.entityLists[2]; tail.next != null; tail = tail.next) {}
              tail.next = node;
              node.prev = tail;
            }
          }
          else if (kind == 5)
          {
            node = new SpriteNode(this, new int[5]);
            for (int i = 0; i < node.state.length; i++) {
              node.state[i] = in.readInt();
            }
            if (this.entityLists[5] == null)
            {
              this.entityLists[5] = node;
            }
            else
            {
              for (tail = this.entityLists[5]; tail.next != null; tail = tail.next) {}
              tail.next = node;
              node.prev = tail;
            }
          }
          else
          {
            node = new SpriteNode(this, new int[17]);
            for (int i = 0; i < node.state.length; i++) {
              node.state[i] = in.readInt();
            }
            if (this.entityLists[3] == null)
            {
              this.entityLists[3] = node;
            }
            else
            {
              for (tail = this.entityLists[3]; tail.next != null; tail = tail.next) {}
              tail.next = node;
              node.prev = tail;
            }
          }
        }
      }
      gauge.setValue(50);
      // Only the collision byte of each cell was saved.
      for (int row = 0; row < this.mapHeight; row++) {
        for (int col = 0; col < this.mapWidth; col++)
        {
          byte tileByte = in.readByte();
          // A cell whose saved type differs from the map's is emptied the way a collected pickup
          // is (type 0, no image), so collected items stay gone.
          if (this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)] != tileByte)
          {
            this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)] = 0;
            this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 1)] = -1;
          }
        }
      }
      gauge.setValue(70);
      // Actors come back as (index, field, value) triples, overwriting the freshly loaded paths'
      // state.
      int actorCount = in.readInt();
      for (int n = 0; n < actorCount; n++)
      {
        int actorIndex = in.readInt();
        int field = in.readInt();
        int value = in.readInt();
        this.actors[actorIndex][field] = value;
      }
      gauge.setValue(80);
      in.close();
      System.gc();
      gauge.setValue(100);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Loads the next level, keeping health, lives, ammo and score, and shows its intro for 16 ticks
   * before play. startPhase 1 makes run sleep two seconds before the loop starts.
   */
  public final void advanceLevel(Gauge gauge)
  {
    this.startPhase = 1;
    this.levelNumber += 1;
    loadLevel(gauge);
    gauge.setValue(100);
    updateScoreDigits();
    this.player.state[9] = 0;
    this.player.state[12] = 0;
    this.gameState = 4;
    this.stateTimer = 15;
  }
  
  /**
   * Serialises everything restoreState reads, in that order, and returns the bytes or null on
   * failure. It starts with releaseImages, so the game cannot be drawn until the images are loaded
   * again.
   */
  public final byte[] saveState(Gauge gauge)
  {
    releaseImages();
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.levelNumber);
      out.writeBoolean(this.facingRight);
      out.writeBoolean(this.airborne);
      out.writeBoolean(this.outOfAmmo);
      out.writeBoolean(this.invulnerable);
      out.writeInt(this.cameraShiftX);
      out.writeInt(this.maxHealth);
      out.writeInt(this.cameraX);
      out.writeInt(this.cameraY);
      out.writeInt(this.bgOffsetX);
      out.writeInt(this.cameraOffsetX);
      out.writeInt(this.difficulty);
      for (int i = 0; i < this.scoreValues.length; i++) {
        out.writeInt(this.scoreValues[i]);
      }
      for (int i = 0; i < this.player.state.length; i++) {
        out.writeInt(this.player.state[i]);
      }
      gauge.setValue(30);
      int entityTotal = 0;
      SpriteNode node;
      // Lists 1 to 5 are counted; list 4 is empty in the shown code and the list-6 shots are left
      // out.
      for (int list = 1; list < 6; list++) {
        for (node = this.entityLists[list]; node != null; node = node.next) {
          entityTotal++;
        }
      }
      out.writeInt(entityTotal);
      gauge.setValue(50);
      for (int i = 1; i < 6; i++) {
        for (node = this.entityLists[i]; node != null; node = node.next)
        {
          // The kind written lets restoreState pick the record size: list 1 stores its kind 0 to
          // 2, list 2 stores 3, list 3 stores the kind in state[10], and list 5 stores 5.
          int kind = 0;
          if (i == 1) {
            kind = node.state[5];
          } else if (i == 2) {
            kind = 3;
          } else if (i == 3) {
            kind = node.state[10];
          } else if (i == 5) {
            kind = 5;
          }
          out.writeInt(kind);
          for (int c = 0; c < node.state.length; c++) {
            out.writeInt(node.state[c]);
          }
        }
      }
      gauge.setValue(70);
      // One collision byte per cell, row-major, matching restoreState's comparison.
      for (int row = 0; row < this.mapHeight; row++) {
        for (int col = 0; col < this.mapWidth; col++) {
          out.writeByte(this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)]);
        }
      }
      // This counts every field of every actor, 16 times the actor count, because each field goes
      // out as its own triple.
      int actorTotal = 0;
      for (int i = 0; i < this.actors.length; i++) {
        for (int col = 0; col < this.actors[i].length; col++) {
          actorTotal++;
        }
      }
      gauge.setValue(80);
      out.writeInt(actorTotal);
      for (int i = 0; i < this.actors.length; i++) {
        for (int col = 0; col < this.actors[i].length; col++)
        {
          out.writeInt(i);
          out.writeInt(col);
          out.writeInt(this.actors[i][col]);
        }
      }
      out.flush();
      out.close();
      gauge.setValue(100);
      return bytes.toByteArray();
    }
    catch (Exception ex) { return null; }
  }
  
  /**
   * Starts a new game at level 0: full health for the difficulty, 3 lives, no ammo and a score of
   * 0. The kill scores are rescaled from fresh defaults so an earlier game's scaling does not
   * compound.
   */
  public final void startLevel(int difficulty, Gauge gauge)
  {
    this.difficulty = difficulty;
    this.levelNumber = 0;
    gauge.setValue(5);
    loadLevel(gauge);
    this.startPhase = 1;
    this.score = 0;
    this.player.state[6] = 0;
    this.maxHealth = this.healthPerDifficulty[this.difficulty];
    updateScoreDigits();
    // Health in state[4] starts full at the difficulty's maximum; the ammo in state[11] at 0.
    this.player.state[4] = this.healthPerDifficulty[this.difficulty];
    this.player.state[5] = 3;
    this.player.state[11] = 0;
    // Difficulty 2 gives {300, 600, 3000}; difficulty 0 keeps {100, 200, 1000}.
    this.scoreValues = new int[] { 100, 200, 1000 };
    if (this.difficulty != 0) {
      for (int i = 0; i < this.scoreValues.length; i++) {
        this.scoreValues[i] *= (this.difficulty + 1);
      }
    }
    // The end of the credits sets endMessage to null, so it is wrapped again for a new game.
    if (this.endMessage == null) {
      this.endMessage = wrapText(this.messages[5], 228);
    }
    resetPlayer();
    this.gameState = 4;
    gauge.setValue(100);
    this.stateTimer = 15;
  }
  
  /**
   * Loads /level<levelNumber>.map: the header, the tile grid, the actor paths, the actors and the
   * entities. It then loads the sheets those need, the player's row-0 frames, the tiles and the
   * background. It moves the gauge from 10 to 90, and a read failure leaves whatever was built so
   * far.
   */
  public final void loadLevel(Gauge gauge)
  {
    this.waterLevel = false;
    for (int list = 1; list < this.entityLists.length; list++)
    {
      SpriteNode node = this.entityLists[list];
      while (node != null)
      {
        node.state = null;
        node.prev = null;
        SpriteNode next = node.next;
        node.next = null;
        node = next;
      }
      this.entityLists[list] = null;
    }
    // Empty placeholder rows until tiles.bsw replaces this array further down.
    this.tileImages = new Image[26][1];
    this.tileImages[0] = null;this.tileImages[0] = new Image[3];
    this.tileImages[1] = null;this.tileImages[1] = new Image[4];
    this.tileImages[2] = null;this.tileImages[2] = new Image[5];
    // Every kind starts with five empty frame rows; only the kinds that can appear on this kind of
    // level get real lengths below, and loadEntityImages fills them.
    this.enemyFrames = new Image[8][5][0];
    gauge.setValue(10);
    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/level" + this.levelNumber + ".map"));
      System.gc();
      this.ridingActor = -1;
      // The map starts with two bytes that are skipped and a byte that marks a water level when it
      // is 1.
      stream.readByte();
      stream.readByte();
      if (stream.readByte() == 1) {
        this.waterLevel = true;
      }
      // On land the player uses the first seven probe points and is one cell wide and two tall; in
      // water it uses probes 7 to 12 and is two cells wide and one tall.
      if (!this.waterLevel)
      {
        this.footprint = new int[][] {
          { 0, 2 }, { 1, 0 }, { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 } };
        this.playerHitWidth = 1024;this.playerHitHeight = 2048;
        this.collisionStart = 0;this.collisionCount = 7;
        for (int i = 0; i < 2; i++)
        {
          this.enemyFrames[i][0] = new Image[8];
          this.enemyFrames[i][1] = new Image[8];
          this.enemyFrames[i][2] = new Image[4];
          this.enemyFrames[i][3] = new Image[4];
          this.enemyFrames[i][4] = new Image[4];
        }
        this.enemyFrames[2][0] = new Image[12];
        this.enemyFrames[3][0] = new Image[8];this.enemyFrames[3][2] = new Image[0];this.enemyFrames[3][4] = new Image[1];
        this.enemyFrames[7][0] = new Image[3];
      }
      else
      {
        this.footprint = new int[][] {
          { 2, 0 }, { 3, 0 }, { 0, 1 }, { 1, 1 }, { 2, 1 }, { 3, 1 }, { 4, 1 } };
        this.playerHitWidth = 2048;this.playerHitHeight = 1024;
        this.collisionStart = 7;this.collisionCount = 13;
        this.enemyFrames[4][0] = new Image[8];
        this.enemyFrames[4][1] = new Image[8];
        this.enemyFrames[4][2] = new Image[4];
        this.enemyFrames[4][3] = new Image[4];
        this.enemyFrames[6][0] = new Image[8];
        this.enemyFrames[6][1] = new Image[8];
        this.enemyFrames[6][2] = new Image[4];
        this.enemyFrames[6][3] = new Image[4];
      }
      // The stored mode is read and then overridden with 1, so a background image is always drawn.
      this.backgroundMode = stream.readByte();
      this.startBackground = stream.readInt();
      this.backgroundMode = 1;
      if (this.backgroundMode == 1) {
        this.backgroundIndex = this.startBackground;
      }
      // The spawn is stored in cells and converted to fixed units; spawn column 3 gives 3072.
      this.spawnX = (1024 * stream.readInt());
      this.spawnY = (1024 * stream.readInt());
      this.player.state[0] = this.spawnX;
      this.player.state[1] = this.spawnY;
      // An int with no use here is skipped.
      stream.readInt();
      this.player.state[2] = 0;
      this.player.state[3] = 0;
      this.mapHeight = stream.readShort();
      this.mapWidth = stream.readShort();
      this.tileGrid = new byte[this.mapHeight * this.mapWidth * 4];
      this.worldHeight = (this.mapHeight * 1024);
      this.worldWidth = (this.mapWidth * 1024);
      // 7680 and 9536 are the screen centre (120, 149) in fixed units. The extra 512 and 1024 let
      // the view pass the map's far edges by half a cell and one cell; a 40-wide map gives 33792.
      this.maxCameraX = (this.mapWidth * 1024 - 7680 + 512);
      this.maxCameraY = (this.mapHeight * 1024 - 9536 + 1024);
      setCamera(this.player.state[0] + this.cameraOffsetX + this.cameraShiftX, this.player.state[1] + this.playerHitHeight);
      gauge.setValue(20);
      for (int row = 0; row < this.mapHeight; row++)
      {
        int rowBase = row * this.mapWidth * 4;
        for (int col = 0; col < this.mapWidth; col++)
        {
          int cellIndex = rowBase + col * 4;
          this.tileGrid[(cellIndex + 0)] = stream.readByte();
          this.tileGrid[(cellIndex + 1)] = stream.readByte();
          // findAnimSlot returns -1 for tiles without an animation record.
          this.tileGrid[(cellIndex + 2)] = findAnimSlot(this.tileGrid[(cellIndex + 1)]);
          // Each cell carries two ints that are not used here.
          stream.readInt();
          stream.readInt();
          this.tileGrid[(cellIndex + 3)] = -1;
        }
      }
      this.movePaths = new int[stream.readByte()][][];
      for (int i = 0; i < this.movePaths.length; i++)
      {
        this.movePaths[i] = new int[stream.readShort()][5];
        // The stored speed divided by 15 divides each segment's length. A 3×4-cell segment is 5120
        // long, so a speed of 150 gives 512 steps.
        int speedDiv = stream.readShort() / 15;
        for (int j = 0; j < this.movePaths[i].length; j++)
        {
          this.movePaths[i][j][3] = stream.readInt();
          this.movePaths[i][j][4] = stream.readInt();
          int dx = stream.readInt();
          int dy = stream.readInt();
          this.movePaths[i][j][0] = dx;
          this.movePaths[i][j][1] = dy;
          // Step count from the segment length in fixed point
          this.movePaths[i][j][2] = (fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy)) / speedDiv);
        }
      }
      // Actor records: path, two bytes, tile image, direction mode, start point, then two ints.
      this.actors = new int[stream.readShort()][16];
      for (int i = 0; i < this.actors.length; i++)
      {
        this.actors[i][12] = stream.readByte();
        this.actors[i][2] = stream.readByte();
        this.actors[i][3] = stream.readByte();
        this.actors[i][13] = stream.readByte();
        // The start point is moved one back against the direction of travel. The first moveActors
        // then advances it by one, landing on the stored point.
        if ((this.actors[i][13] == 0) || (this.actors[i][13] == 1)) {
          this.actors[i][9] = (stream.readByte() - 1);
        } else {
          this.actors[i][9] = (stream.readByte() + 1);
        }
        this.actors[i][14] = stream.readInt();
        this.actors[i][15] = stream.readInt();
        // Gives every actor a slot, since findAnimSlot creates one per call for tiles whose mode
        // is not 0.
        this.actors[i][4] = findAnimSlot(this.actors[i][3]);
        this.actors[i][0] = 0;
        this.actors[i][1] = 0;
        this.actors[i][5] = 0;
        this.actors[i][6] = 0;
        this.actors[i][7] = 0;
        this.actors[i][8] = 0;
      }
      buildAnimSlots();
      gauge.setValue(20);
      // With [8] at 0, the first call only starts the first segment, writing its marker at cell
      // (0,0). The second call clears that marker, places each actor at its start and marks its
      // real cell.
      moveActors();
      moveActors();
      boolean[] present = {
        false, false, false, false, false, false, false, false };
      // Kind 7 frames are drawn for list-5 objects, which only kind 2 spawns, so land levels
      // always load them.
      if (!this.waterLevel) {
        present[7] = true;
      }
      byte entityTotal = stream.readByte();
      for (int n = 0; n < entityTotal; n++)
      {
        // The kind byte indexes present, so it must lie between 0 and 7.
        byte kind = stream.readByte();
        present[kind] = true;
        SpriteNode node;
        if ((kind >= 0) && (kind <= 2))
        {
          node = new SpriteNode(this, new int[12]);
          node.state[5] = kind;
          // Kinds 0 to 2 store x, y, a direction byte (0 moving left), a left bound and a right
          // bound.
          node.state[0] = stream.readInt();
          node.state[1] = stream.readInt();
          node.state[4] = stream.readByte();
          node.state[3] = stream.readInt();
          node.state[2] = stream.readInt();
          node.state[6] = this.hitPoints[kind];
          if ((kind == 0) || (kind == 1))
          {
            node.state[11] = 8;
            node.state[8] = 0;
          }
          else if (kind == 2)
          {
            node.state[11] = 8;
          }
          if (this.entityLists[1] != null)
          {
            SpriteNode tail;
            for (tail = this.entityLists[1]; tail.next != null; tail = tail.next) {}
            tail.next = node;
            node.prev = tail;
          }
          else
          {
            this.entityLists[1] = node;
          }
        }
        else if (kind == 3)
        {
          // Kind 3 stores position, velocity x, acceleration x, a minimum and maximum velocity,
          // and the vertical distance at which it drops. It starts in mode 2, swaying, with y
          // remembered as its home height.
          node = new SpriteNode(this, new int[15]);
          node.state[0] = stream.readInt();
          node.state[1] = stream.readInt();
          node.state[2] = stream.readInt();
          node.state[3] = stream.readInt();
          node.state[5] = stream.readInt();
          node.state[4] = stream.readInt();
          node.state[11] = stream.readInt();
          node.state[9] = 0;
          node.state[7] = 2;
          node.state[14] = 8;
          node.state[10] = node.state[1];
          node.state[13] = 0;
          if (this.entityLists[2] != null)
          {
            SpriteNode tail;
            for (tail = this.entityLists[2]; tail.next != null; tail = tail.next) {}
            tail.next = node;
            node.prev = tail;
          }
          else
          {
            this.entityLists[2] = node;
          }
        }
        else
        {
          // The other kinds store position, velocity, acceleration, and a minimum and maximum
          // velocity on each axis.
          node = new SpriteNode(this, new int[17]);
          node.state[10] = kind;
          node.state[0] = stream.readInt();
          node.state[1] = stream.readInt();
          node.state[2] = stream.readInt();
          node.state[3] = stream.readInt();
          node.state[4] = stream.readInt();
          node.state[5] = stream.readInt();
          node.state[6] = stream.readInt();
          node.state[7] = stream.readInt();
          node.state[8] = stream.readInt();
          node.state[9] = stream.readInt();
          node.state[13] = 0;
          if (kind == 4) {
            node.state[14] = 8;
          } else if (kind == 5) {
            node.state[14] = 1;
          } else if (kind == 6) {
            node.state[14] = 8;
          }
          if (this.entityLists[3] != null)
          {
            SpriteNode tail;
            for (tail = this.entityLists[3]; tail.next != null; tail = tail.next) {}
            tail.next = node;
            node.prev = tail;
          }
          else
          {
            this.entityLists[3] = node;
          }
        }
      }
      gauge.setValue(40);
      stream.close();
      // The entity file data ends before this point, so the stream is closed first.
      loadEntityImages(present, gauge);
      System.gc();
      if (this.playerFrames[0] != null)
      {
        for (int i = 0; i < this.playerFrames[0].length; i++) {
          this.playerFrames[0][i] = null;
        }
      }
      this.playerFrames[0] = null;this.playerFrames[0] = new Image[8];
      if (this.backgrounds[0] != null) {
        this.backgrounds[0] = null;
      }
      Image[][] images;
      if (this.waterLevel)
      {
        System.gc();
        images = (Image[][])loadImageSet(getClass().getResourceAsStream("swim.bsw"), gauge, 0, 100, false)[0];
        for (int i = 0; i < this.playerFrames[0].length; i++) {
          this.playerFrames[0][i] = images[i][0];
        }
        System.gc();
      }
      else
      {
        System.gc();
        images = (Image[][])loadImageSet(getClass().getResourceAsStream("walk.bsw"), gauge, 0, 100, false)[0];
        for (int i = 0; i < this.playerFrames[0].length; i++) {
          this.playerFrames[0][i] = images[i][0];
        }
        System.gc();
      }
      gauge.setValue(50);
      // A water level passes tint, which darkens the tile palette in loadImageSet.
      this.tileImages = ((Image[][])loadImageSet(getClass().getResourceAsStream("tiles.bsw"), gauge, 0, 100, this.waterLevel)[0]);
      System.gc();
      gauge.setValue(60);
      System.gc();
      if (this.waterLevel) {
        this.backgrounds[0] = Image.createImage("/bg1.png");
      } else {
        this.backgrounds[0] = Image.createImage("/bg0.png");
      }
      // The background's extra width over the canvas sets how far setCamera's parallax can slide
      // it.
      this.bgScrollMax = this.backgrounds[this.backgroundIndex].getWidth() - getWidth();
      gauge.setValue(90);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Returns the animTable slot for a tile id, or -1 if no record names it. Mode-0 records share
   * one slot per tile, so all its cells animate in step. Other modes add a new slot on every call,
   * so each cell or actor plays on its own. The slot is a byte, stored in tileGrid and in
   * actors[4].
   */
  public final byte findAnimSlot(int tile)
  {
    if (this.animTable == null) {
      this.animTable = new Vector();
    }
    for (byte record = 0; record < this.animRecordCount; record = (byte)(record + 1)) {
      if (this.animRecords[(record * 4)] == tile)
      {
        if (this.animRecords[(record * 4 + 1)] == 0) {
          for (byte slot = 0; slot < this.animTable.size(); slot = (byte)(slot + 1)) {
            if (((byte[])this.animTable.elementAt(slot))[0] == tile) {
              return slot;
            }
          }
        }
        // The first record matching the tile is copied, including its starting frame 0.
        this.animTable.addElement(new byte[] { this.animRecords[(record * 4)], this.animRecords[(record * 4 + 1)], this.animRecords[(record * 4 + 2)], this.animRecords[(record * 4 + 3)] });
        
        return (byte)(this.animTable.size() - 1);
      }
    }
    return -1;
  }
  
  /**
   * Flattens animTable into animSlots as mode, current frame and last frame per slot, so update
   * can step them without the Vector.
   */
  public final void buildAnimSlots()
  {
    if (this.animTable != null)
    {
      // animSlotCount is static, so the last table built is the one update animates.
      animSlotCount = this.animTable.size();
      this.animSlots = new byte[animSlotCount * 3];
      for (int i = 0; i < animSlotCount; i++)
      {
        byte[] entry = (byte[])this.animTable.elementAt(i);
        this.animSlots[(i * 3)] = entry[1];
        this.animSlots[(i * 3 + 1)] = entry[2];
        this.animSlots[(i * 3 + 2)] = entry[3];
      }
    }
    // The table is dropped once copied, and findAnimSlot creates a new one for the next level.
    this.animTable.removeAllElements();
    this.animTable = null;
    System.gc();
  }
  
  /**
   * True only during normal play, gameState 0.
   */
  public final boolean isReady()
  {
    if (this.gameState == 0) {
      return true;
    }
    return false;
  }
  
  public final void keyPressed(int keyCode)
  {
    super.keyPressed(keyCode);
    // This releases run's wait before its loop when startPhase is 0.
    this.anyKeyPressed = true;
    int gameAction = getGameAction(keyCode);
    // Each key sets only its first matching state. Slot 0 is up, 1 right, 2 down, 3 left and 4
    // fire.
    if ((gameAction != LEFT) && (keyCode != KEY_NUM4))
    {
      if ((gameAction != RIGHT) && (keyCode != KEY_NUM6))
      {
        if ((gameAction != UP) && (keyCode != KEY_NUM2))
        {
          if ((gameAction != DOWN) && (keyCode != KEY_NUM8))
          {
            if ((gameAction == FIRE) || (keyCode == KEY_NUM5)) {
              this.keyStates[4] = true;
            }
          }
          else {
            this.keyStates[2] = true;
          }
        }
        else {
          this.keyStates[0] = true;
        }
      }
      else {
        this.keyStates[1] = true;
      }
    }
    else {
      this.keyStates[3] = true;
    }
    // Only a code completed during play is taken, and a key that completes none leaves a
    // standing code (livesever) in force.
    int code = matchCode(keyCode);
    if ((code != -1) && (this.screenType == 2)) {
      this.cheatCode = code;
    }
  }
  
  /**
   * Mirrors keyPressed: a release clears only the slot its key would have set.
   */
  public final void keyReleased(int keyCode)
  {
    super.keyReleased(keyCode);
    int gameAction = getGameAction(keyCode);
    if ((gameAction != LEFT) && (keyCode != KEY_NUM4))
    {
      if ((gameAction != RIGHT) && (keyCode != KEY_NUM6))
      {
        if ((gameAction != UP) && (keyCode != KEY_NUM2))
        {
          if ((gameAction != DOWN) && (keyCode != KEY_NUM8))
          {
            if ((gameAction == FIRE) || (keyCode == KEY_NUM5)) {
              this.keyStates[4] = false;
            }
          }
          else {
            this.keyStates[2] = false;
          }
        }
        else {
          this.keyStates[0] = false;
        }
      }
      else {
        this.keyStates[1] = false;
      }
    }
    else {
      this.keyStates[3] = false;
    }
  }
  
  /**
   * Paints one frame: the background, tiles and actors, the player at its depth among the tiles,
   * the entities, the HUD and any dialog. Tiles are drawn at 16 pixels per cell around the screen
   * centre (120, 149). Anchors follow Graphics: 20 is top-left, 40 is bottom-right and 17 is
   * top-centre. Any exception ends the frame silently.
   */
  public final void drawWorld(Graphics graphics)
  {
    try
    {
      if (this.backgroundMode == 0)
      {
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 240, 299);
      }
      else if (this.backgroundMode == 1)
      {
        if (!this.waterLevel)
        {
          graphics.setColor(16317181);
          graphics.fillRect(0, 0, 240, 299);
          // The land background is anchored at its bottom-right, so a negative bgOffsetX pushes
          // its right edge past the screen and slides the image left as the player moves right.
          graphics.drawImage(this.backgrounds[this.backgroundIndex], 240 - this.bgOffsetX, 299 - this.bgOffsetY - 15, 40);
        }
        else
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 299);
          graphics.drawImage(this.backgrounds[this.backgroundIndex], 0, 0, 20);
        }
      }
      // Shifting by 10 and multiplying by 16 turns fixed units into pixels; camera 9536 becomes
      // 149, putting the map's top row at y 0.
      int scrollX = this.cameraX * 16 >> 10;
      int scrollY = this.cameraY * 16 >> 10;
      int playerCol = this.player.state[0] >> 10;
      int playerRow = this.player.state[1] >> 10;
      int originX = -scrollX + 120;
      int originY = -scrollY + 149;
      // Three extra columns on the left and one on each far side keep tiles partly on screen from
      // popping in.
      int firstCol = (scrollX - 120) / 16 - 3;
      int firstRow = (scrollY - 149) / 16 - 1;
      if (firstCol < 0) {
        firstCol = 0;
      }
      if (firstRow < 0) {
        firstRow = 0;
      }
      int lastCol = (scrollX + 120) / 16 + 1;
      int lastRow = (scrollY + 149) / 16 + 1;
      if (lastRow >= this.mapHeight) {
        lastRow = this.mapHeight - 1;
      }
      if (lastCol > this.mapWidth) {
        lastCol = this.mapWidth;
      }
      // Rows go bottom to top, so each row overdraws part of the row below; the footprint redraw
      // below compensates where the player stands.
      for (int row = lastRow; row >= firstRow; row--)
      {
        int rowBase = row * this.mapWidth * 4;
        for (int col = firstCol; col < lastCol; col++)
        {
          int cellIdx = rowBase + col * 4;
          // An actor is drawn when the cell marked with it is reached, using its own exact
          // position.
          byte tile = this.tileGrid[(cellIdx + 3)];
          if (tile != -1) {
            graphics.drawImage(this.tileImages[this.actors[tile][3]][0], originX + (
              this.actors[tile][0] * 16 >> 10), originY + (
              this.actors[tile][1] * 16 >> 10), 20);
          }
          // Outside normal play the player is always drawn after all the tiles, on top.
          if (this.gameState != 0)
          {
            this.needsOverlay = true;
          }
          else if ((row == playerRow) && (col == playerCol) && (this.tileGrid[(cellIdx + 0)] != 3) && (this.tileGrid[(cellIdx + 1)] != 7) && (this.tileGrid[(cellIdx + 1)] != 8) && (this.tileGrid[(cellIdx + 1)] != 13) && (this.tileGrid[(cellIdx + 1)] <= 20))
          {
            // The player is drawn when its own cell is reached, unless that cell is special. Its
            // position divided by 64 gives pixels, and 512 and 256 add 8 and 4 pixels.
            drawPlayer(graphics, originX + (512 + this.player.state[0]) / 64, originY + (256 + this.player.state[1]) / 64);
            // Redraw the foreground tiles that overlap the player
            for (int k = 0; k < this.footprint.length; k++)
            {
              int nr = row + this.footprint[k][1];
              int nc = col + this.footprint[k][0];
              int ncIdx = nr * this.mapWidth * 4 + nc * 4;
              if ((nc < this.mapWidth) && (nr < this.mapHeight) && (this.tileGrid[(ncIdx + 1)] != -1) && (this.tileGrid[(ncIdx + 0)] != 3) && (this.tileGrid[(ncIdx + 1)] != 7) && (this.tileGrid[(ncIdx + 1)] != 8) && (this.tileGrid[(ncIdx + 1)] != 13) && (this.tileGrid[(ncIdx + 1)] <= 20))
              {
                // The clip starts 7 pixels below each cell's top, so only the lower part of a
                // neighbouring tile covers the player.
                graphics.setClip(originX + nc * 16, originY + 7 + nr * 16, 16, 16);
                if (this.tileGrid[(ncIdx + 1)] != -1) {
                  if (this.tileGrid[(ncIdx + 2)] == -1) {
                    graphics.drawImage(this.tileImages[this.tileGrid[(ncIdx + 1)]][0], originX + nc * 16, originY + nr * 16, 20);
                  } else {
                    graphics.drawImage(this.tileImages[this.tileGrid[(ncIdx + 1)]][this.animSlots[(this.tileGrid[(ncIdx + 2)] * 3 + 1)]], originX + nc * 16, originY + nr * 16, 20);
                  }
                }
              }
              else if ((nc < this.mapWidth) && (nr < this.mapHeight) && (this.tileGrid[(ncIdx + 1)] != -1) && (this.tileGrid[(ncIdx + 1)] > 20))
              {
                // Footprint tiles with image index above 20 are not redrawn, so the player is
                // drawn again last, over them.
                this.needsOverlay = true;
              }
            }
            graphics.setClip(0, 0, 240, 299);
          }
          else if ((row == playerRow) && (col == playerCol) && (this.tileGrid[(cellIdx + 1)] != -1) && ((this.tileGrid[(cellIdx + 0)] == 3) || 
            (this.tileGrid[(cellIdx + 1)] == 7) || (this.tileGrid[(cellIdx + 1)] == 8) || 
            (this.tileGrid[(cellIdx + 1)] == 13) || (this.tileGrid[(cellIdx + 1)] > 20))) {
            // Collision type 3, images 7, 8 and 13, and images above 20 keep the player in front:
            // it is drawn after the tile pass.
            this.needsOverlay = true;
          } else if (((playerCol <= 0) && (col == 0) && (row == playerRow)) || ((playerCol == col) && (row == 0) && (playerRow <= 0))) {
            // At row or column 0 the player's cell may not be reached by the usual branch, so it
            // is drawn at the end.
            this.needsOverlay = true;
          }
          // Animated tiles take their current frame from animSlots; others use frame 0.
          if (this.tileGrid[(cellIdx + 1)] != -1) {
            if (this.tileGrid[(cellIdx + 2)] == -1) {
              graphics.drawImage(this.tileImages[this.tileGrid[(cellIdx + 1)]][0], originX + col * 16, originY + row * 16, 20);
            } else {
              graphics.drawImage(this.tileImages[this.tileGrid[(cellIdx + 1)]][this.animSlots[(this.tileGrid[(cellIdx + 2)] * 3 + 1)]], originX + col * 16, originY + row * 16, 20);
            }
          }
        }
      }
      // drawPlayer clears the flag, so this draw happens only when nothing drew the player after
      // the flag was last set.
      if (this.needsOverlay) {
        drawPlayer(graphics, originX + (512 + this.player.state[0]) / 64, originY + (256 + this.player.state[1]) / 64);
      }
      for (int i = 1; i < this.entityLists.length; i++) {
        for (SpriteNode node = this.entityLists[i]; node != null; node = node.next) {
          if (i == 1)
          {
            if (node.state[5] != 2)
            {
              int frame;
              // Row 3 and row 2 show the two recoils, row 4 shows dying, and otherwise the
              // direction byte picks row 0 (moving left) or row 1.
              if (node.state[8] == 4) {
                frame = 3;
              } else if (node.state[8] == 3) {
                frame = 2;
              } else if (node.state[8] == 9) {
                frame = 4;
              } else if (node.state[4] == 0) {
                frame = 0;
              } else {
                frame = 1;
              }
              // Anchoring bottom-right at the position plus the sprite's size puts the sprite's
              // top-left at its position.
              graphics.drawImage(this.enemyFrames[node.state[5]][frame][node.state[7]], originX + (512 + node.state[0]) / 64 + this.spriteSizes[node.state[5]][0] / 64, originY + (256 + node.state[1]) / 64 + this.spriteSizes[node.state[5]][1] / 64, 40);
            }
            else if (node.state[7] < 4)
            {
              // Kind 2 has one frame row, and its offset depends on the frame, with frames above 7
              // drawn top-left and shifted up and left.
              graphics.drawImage(this.enemyFrames[2][0][node.state[7]], originX + (512 + node.state[0]) / 64 + 64, originY + (256 + node.state[1]) / 64 + 64, 40);
            }
            else if (node.state[7] > 7)
            {
              graphics.drawImage(this.enemyFrames[2][0][node.state[7]], originX + (512 + node.state[0]) / 64 - 48 + 30, originY + (256 + node.state[1]) / 64 - 48 + 38, 20);
            }
            else
            {
              graphics.drawImage(this.enemyFrames[2][0][node.state[7]], originX + (512 + node.state[0]) / 64 + 64, originY + (256 + node.state[1]) / 64 + 64, 40);
            }
          }
          else if (i == 2)
          {
            int frame;
            // Row 4 is shown while a kind-3 entity falls after being killed (mode 9).
            if (node.state[7] != 9) {
              frame = 0;
            } else {
              frame = 4;
            }
            graphics.drawImage(this.enemyFrames[3][frame][node.state[9]], originX + (512 + node.state[0]) / 64, originY + (256 + node.state[1]) / 64, 20);
          }
          else if (i == 3)
          {
            // state[16] marks a recoil after touching the player; otherwise the sign of the x
            // velocity picks the facing.
            int frame;
            if (node.state[16] == 1) {
              frame = 2;
            } else if (node.state[16] == 2) {
              frame = 3;
            } else if (node.state[2] < 0) {
              frame = 0;
            } else {
              frame = 1;
            }
            graphics.drawImage(this.enemyFrames[node.state[10]][frame][node.state[11]], originX + (512 + node.state[0]) / 64, originY + (256 + node.state[1]) / 64, 20);
          }
          else if (i == 6)
          {
            graphics.drawImage(this.shotImage, originX + (512 + node.state[0]) / 64, originY + (256 + node.state[1]) / 64, 20);
          }
          else if (i == 5)
          {
            // List-5 objects cycle through three kind-7 frames, and their position is divided
            // without the rounding offset the others use.
            graphics.drawImage(this.enemyFrames[7][0][node.state[4]], originX + node.state[0] / 64, originY + node.state[1] / 64, 20);
          }
        }
      }
      graphics.drawImage(this.livesIcon, 0, 0, 20);
      // Lives use two digits, so this HUD shows 0 to 99.
      graphics.drawImage(this.digitImages[(this.player.state[5] / 10)], this.livesIcon.getWidth(), 2, 20);
      graphics.drawImage(this.digitImages[(this.player.state[5] % 10)], this.livesIcon.getWidth() + this.digitWidth, 2, 20);
      if (!this.waterLevel)
      {
        graphics.drawImage(this.ammoIcon, 240 - this.digitWidth - this.ammoIcon.getWidth(), 0, 20);
        // The ammo is one digit, which the pickups keep at 9 or less.
        graphics.drawImage(this.digitImages[this.player.state[11]], 240 - this.digitWidth, 2, 20);
      }
      graphics.setColor(12243923);
      graphics.fillRect(0, 285, 240, 15);
      this.barX = 0;
      for (int i = 0; i < this.barTileCount; i++)
      {
        graphics.drawImage(this.barImage, this.barX, 284, 20);
        this.barX += this.barTileWidth;
      }
      graphics.drawImage(this.arrowImage, this.arrowX, 284, 20);
      // The bar is clipped to the share of state[4] out of maxHealth. For example, 3 of 5 over the
      // 119 px fill shows 71 px.
      graphics.setClip(this.hudBarX + 65, 285, this.player.state[4] * this.gaugeFill.getWidth() / this.maxHealth, 13);
      graphics.drawImage(this.gaugeFill, this.hudBarX + 65 + 1, 289, 20);
      graphics.setClip(0, 0, 240, 299);
      for (int i = 0; i < 5; i++) {
        // Anchored top-centre, five digits in a row starting at hudBarX.
        graphics.drawImage(this.digitImages[this.scoreDigits[i]], this.hudBarX + i * this.digitWidth, 286, 17);
      }
      if (this.paused) {
        drawDialog(graphics, this.messages[1], 149, false);
      }
      if (this.gameState == 2)
      {
        drawDialog(graphics, this.messages[3], 149, false);
      }
      else if (this.gameState == 4)
      {
        // messages[0] is the placeholder replaced by the 1-based level number.
        drawDialog(graphics, replaceFirst(this.messages[4], this.messages[0], localize("" + (this.levelNumber + 1), midlet.fontChars)), 149, false);
      }
      else if (this.gameState == 3)
      {
        drawDialog(graphics, replaceFirst(this.messages[2], this.messages[0], localize("" + (this.levelNumber + 1), midlet.fontChars)), 149, false);
      }
      else if (this.gameState == 5)
      {
        graphics.setColor(255);
        graphics.fillRoundRect(1, 1, 238, 147, 12, 12);
        if (midlet.useFallbackFont) {
          graphics.setColor(8421504);
        } else {
          graphics.setColor(16777215);
        }
        graphics.fillRoundRect(2, 2, 236, 145, 12, 12);
        graphics.setColor(255);
        graphics.setClip(3, 3, 234, 143);
        // Scrolling end credits
        drawText(graphics, this.endMessage, midlet.fontGlyphs, 120, 4 - (this.creditsDuration - this.stateTimer), 17);
      }
      graphics.setClip(0, 0, 240, 299);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Draws the player as two layers: the body from row state[8], frame state[9], and on land the
   * upper body from row state[7], frame state[12]. It clears needsOverlay so drawWorld knows the
   * player has been drawn.
   */
  public final void drawPlayer(Graphics graphics, int x, int y)
  {
    if (this.invulnerable)
    {
      // While invulnerable the player is shown only on even stateTimer values, so it blinks every
      // other tick.
      if (this.stateTimer % 2 == 0)
      {
        graphics.drawImage(this.playerFrames[this.player.state[8]][this.player.state[9]], x, y, 20);
        if (!this.waterLevel) {
          graphics.drawImage(this.playerFrames[this.player.state[7]][this.player.state[12]], x, y, 20);
        }
      }
    }
    else
    {
      graphics.drawImage(this.playerFrames[this.player.state[8]][this.player.state[9]], x, y, 20);
      if (!this.waterLevel) {
        graphics.drawImage(this.playerFrames[this.player.state[7]][this.player.state[12]], x, y, 20);
      }
    }
    this.needsOverlay = false;
  }
  
  /**
   * Chooses the upper-body row and steps both layers' frames for the current facing. Rows hold
   * right-facing frames in their first half and left-facing frames in their second; with 8 frames,
   * right uses 0 to 3 and left 4 to 7.
   */
  public final void updatePlayerFrames()
  {
    if (this.outOfAmmo) {
      this.player.state[7] = 3;
    } else {
      this.player.state[7] = 2;
    }
    // Frames advance only on beat ticks; the upper body also keeps moving while out of ammo, even
    // when standing.
    if (this.beatPattern[this.frameCounter])
    {
      if ((this.outOfAmmo) || (this.keyStates[1]) || (this.keyStates[3])) {
        this.player.state[12] += 1;
      }
      if ((this.keyStates[1]) || (this.keyStates[3])) {
        this.player.state[9] += 1;
      }
    }
    // Facing right, an index past the first half wraps to 0; facing left, an index past the end
    // wraps to the second half, 4 for 8 frames.
    if (this.facingRight)
    {
      if (this.player.state[9] >= this.playerFrames[this.player.state[8]].length / 2) {
        this.player.state[9] = 0;
      }
      if (this.player.state[12] >= this.playerFrames[this.player.state[7]].length / 2) {
        this.player.state[12] = 0;
      }
      // Rising with ammo shows row 4, whose two frames are frame 0 for right and frame 1 for left.
      if ((this.player.state[3] < 0) && (!this.outOfAmmo))
      {
        this.player.state[7] = 4;
        this.player.state[12] = 0;
      }
    }
    else
    {
      if (this.player.state[9] >= this.playerFrames[this.player.state[8]].length) {
        this.player.state[9] = (this.playerFrames[this.player.state[8]].length / 2);
      }
      if (this.player.state[12] >= this.playerFrames[this.player.state[7]].length) {
        this.player.state[12] = (this.playerFrames[this.player.state[7]].length / 2);
      }
      if ((this.player.state[3] < 0) && (!this.outOfAmmo))
      {
        this.player.state[7] = 4;
        this.player.state[12] = 1;
      }
    }
    if (this.idleTimer > 0) {
      this.idleTimer = 0;
    }
  }
  
  /**
   * Replaces only the first occurrence of target; s comes back unchanged if target is absent.
   */
  public final String replaceFirst(String s, String target, String replacement)
  {
    if (s.indexOf(target) != -1) {
      return s.substring(0, s.indexOf(target)) + replacement + s.substring(s.indexOf(target) + target.length(), s.length());
    }
    return s;
  }
  
  /**
   * Draws wrapped text in a box centred on x 120. With fromTop false the box is centred on y,
   * otherwise its top edge is at y.
   */
  public final void drawDialog(Graphics graphics, String text, int y, boolean fromTop)
  {
    String wrapped = wrapText(text, 240);
    int height = textHeight(wrapped);
    int width = textWidth(wrapped);
    int top = y;
    if (!fromTop) {
      // Half the text height plus 4 pixels of padding above the centre line.
      top = y - height / 2 - 4;
    }
    graphics.setColor(0);
    // A black rounded box, then a box one pixel smaller on each side in grey (fallback font) or
    // white, leaves a one-pixel border.
    graphics.fillRoundRect(116 - width / 2, top, width + 8, height + 6, 12, 12);
    if (midlet.useFallbackFont) {
      graphics.setColor(8421504);
    } else {
      graphics.setColor(16777215);
    }
    graphics.fillRoundRect(117 - width / 2, top + 1, width + 6, height + 4, 12, 12);
    drawText(graphics, wrapped, midlet.fontGlyphs, 120 - width / 2 + 1, top + 3, 20);
  }
  
  /**
   * Stores the camera centre and clamps it so the view stays inside the map. The lower limits are
   * applied first, so on a map smaller than the screen the upper limits win. It also moves the
   * parallax background.
   */
  public final void setCamera(int x, int y)
  {
    this.cameraY = y;
    this.cameraX = x;
    // 9536 and 7680 are the screen's half-height and half-width in fixed units.
    if (this.cameraY - 9536 < 0) {
      this.cameraY = 9536;
    }
    if (this.cameraX - 7680 < 0) {
      this.cameraX = 7680;
    }
    if (this.cameraY > this.maxCameraY) {
      this.cameraY = this.maxCameraY;
    }
    if (this.cameraX > this.maxCameraX) {
      this.cameraX = this.maxCameraX;
    }
    // The offset is the player's share of the world width times the slack; halfway across with 160
    // pixels of slack gives -80.
    this.bgOffsetX = (-(this.bgScrollMax * this.player.state[0]) / this.worldWidth);
  }
  
  /**
   * Returns the player to standing frames, facing right, at rest and vulnerable; position, health
   * and lives are untouched.
   */
  public final void resetPlayer()
  {
    this.player.state[9] = 0;
    this.player.state[12] = 0;
    this.player.state[8] = 0;
    this.player.state[7] = 2;
    this.player.state[2] = 0;
    this.player.state[3] = 0;
    this.walkFrame = -1;
    this.facingRight = true;
    this.airborne = false;
    this.invulnerable = false;
  }
  
  /**
   * Plays the walking frames while moving the player down the screen, for the life-lost and
   * game-over sequences.
   */
  public final void startDescent()
  {
    this.player.state[8] = 1;
    this.player.state[7] = 2;
    if (this.walkFrame == -1) {
      this.walkFrame = 0;
    }
    // The step is computed once per sequence, spreading the distance to 320 pixels below the
    // camera over the remaining ticks. With 30 ticks and 30720 units the step is 1024, and half of
    // it, 512, is added per call.
    if (this.descentStep == 0)
    {
      this.descentStep = (this.cameraY + 20480 - this.player.state[1]);
      this.descentStep /= this.stateTimer;
    }
    if (this.walkFrame < 3) {
      this.walkFrame += 1;
    } else {
      this.walkFrame = 0;
    }
    this.player.state[9] = this.walkFrame;
    this.player.state[12] = 0;
    this.player.state[1] += this.descentStep / 2;
  }
  
  /**
   * Sets knockback to 500 units sideways and 350 upward, the direction given by toLeft, then calls
   * pulseFeedback(100, 500).
   */
  public final void bounceOff(boolean toLeft)
  {
    if (toLeft)
    {
      this.player.state[2] = -500;
      this.player.state[3] = -350;
    }
    else
    {
      this.player.state[2] = 500;
      this.player.state[3] = -350;
    }
    pulseFeedback(100, 500);
  }
  
  /**
   * Costs one health and knocks the player away. The first hit also starts an invulnerability
   * window of 20 ticks in water and 10 on land.
   */
  public final void takeDamage(boolean toLeft, int hitterWidth)
  {
    if (!this.invulnerable)
    {
      if (this.waterLevel) {
        this.stateTimer = 20;
      } else {
        this.stateTimer = 10;
      }
      this.invulnerable = true;
    }
    // Health drops even when already invulnerable; update only calls this when the player is not
    // invulnerable, but several overlaps in one tick each cost one.
    this.player.state[4] -= 1;
    bounceOff(toLeft);
    // The push scales with half the hitter's width in cells, using integer division: 2048 wide
    // keeps 500, 4096 doubles it to 1000, and 1024 gives 0.
    this.player.state[2] *= (hitterWidth / 1024 / 2);
  }
  
  /**
   * Advances the game by one tick, about 66 ms. In a non-zero gameState it runs that state's
   * scripted sequence, counts stateTimer down and returns. In normal play it applies cheats,
   * input, physics, tile triggers and collisions, shots, the camera, actors, entities and tile
   * animations, then checks for death.
   */
  public final void update()
  {
    // frameCounter wraps every 15 ticks, about one second.
    this.frameCounter += 1;
    if (this.frameCounter >= 15)
    {
      this.frameCounter = 0;
      this.ammoRechargeTimer += 1;
    }
    // Each sequence checks for stateTimer == 0 before the decrement at the end, so a timer set to
    // 30 runs 31 ticks.
    if (this.gameState != 0)
    {
      if (this.gameState == 1)
      {
        if (this.invulnerable) {
          this.invulnerable = false;
        }
        startDescent();
        // Respawns at the level start with one life fewer and full health.
        if (this.stateTimer == 0)
        {
          this.player.state[0] = this.spawnX;
          this.player.state[1] = this.spawnY;
          this.player.state[5] -= 1;
          this.player.state[4] = this.maxHealth;
          this.descentStep = 0;
          resetPlayer();
          this.gameState = 0;
        }
      }
      else if (this.gameState == 2)
      {
        if (this.invulnerable) {
          this.invulnerable = false;
        }
        startDescent();
        if (this.stateTimer == 0) {
          this.midlet.commandAction(this.gameEndCmd, this);
        }
      }
      else if (this.gameState == 4)
      {
        if (this.stateTimer == 0) {
          this.gameState = 0;
        }
      }
      else if (this.gameState == 3)
      {
        // After the pause the right key is held so the walking frames play, and the exit sequence
        // begins; a levelNumber of 7 or more goes to the end text instead.
        if (this.stateTimer == 0)
        {
          this.stateTimer = 15;
          resetPlayer();
          this.keyStates[1] = true;
          this.gameState = 7;
          if (this.levelNumber >= 7)
          {
            this.gameState = 5;
            this.stateTimer = this.creditsDuration;
          }
        }
      }
      else if (this.gameState == 7)
      {
        // Exit style 0 walks right 512 units a tick until the timer runs out.
        if (this.exitRide == 0)
        {
          if (this.targetX == -1) {
            this.targetX = this.worldWidth;
          }
          if (this.beatPattern[this.frameCounter]) {
            updatePlayerFrames();
          }
          this.player.state[0] += 512;
        }
        else if ((this.exitRide == 1) || (this.exitRide == 2))
        {
          if (this.targetX == -1)
          {
            this.targetX = (this.player.state[0] + 3072);
            this.player.state[9] = 0;
            // Style 2 swaps in the four dup.bsw frames and rises 256 units every other tick. The
            // timer is the player's height in 256-unit steps plus 5.
            if (this.exitRide == 2)
            {
              Image[][] images = (Image[][])loadImageSet(getClass().getResourceAsStream("dup.bsw"), null, 0, 100, false)[0];
              for (int i = 0; i < this.playerFrames[0].length; i++) {
                this.playerFrames[0][i] = null;
              }
              this.playerFrames[0] = null;this.playerFrames[0] = new Image[4];
              for (int i = 0; i < this.playerFrames[0].length; i++) {
                this.playerFrames[0][i] = images[i][0];
              }
              System.gc();
              
              this.diveFrames = 3;
              this.player.state[0] += 768;
              this.stateTimer = (this.player.state[1] / 256 + 5);
              this.targetY = 0;
              this.verticalSpeed = 256;
            }
            else if (this.exitRide == 1)
            {
              // Style 1 frees the old frames before loading dive.bsw, so both sets are not held at
              // once; it then falls, with the timer set to the distance to the world's bottom in
              // 256-unit steps.
              for (int i = 0; i < this.playerFrames[0].length; i++) {
                this.playerFrames[0][i] = null;
              }
              this.playerFrames[0] = null;
              System.gc();
              Image[][] images = (Image[][])loadImageSet(getClass().getResourceAsStream("dive.bsw"), null, 0, 100, false)[0];
              this.playerFrames[0] = new Image[6];
              for (int i = 0; i < this.playerFrames[0].length; i++) {
                this.playerFrames[0][i] = images[i][0];
              }
              this.diveFrames = 5;
              this.player.state[1] -= 768;
              this.targetY = this.worldHeight;
              this.verticalSpeed = -256;
              this.stateTimer = ((this.targetY - this.player.state[1]) / 256);
            }
          }
          // Subtracting 30 a tick makes the style-1 fall speed up, since y moves by minus
          // verticalSpeed.
          if (this.exitRide == 1) {
            this.verticalSpeed -= 30;
          }
          if ((this.beatPattern[this.frameCounter]) && (this.player.state[9] < this.diveFrames))
          {
            this.player.state[9] += 1;
            this.player.state[12] = 0;
          }
          // Movement happens on even timer values only, and sideways movement stops at targetX,
          // three cells from the start.
          if (this.stateTimer % 2 == 0)
          {
            if (this.player.state[0] < this.targetX) {
              this.player.state[0] += 512;
            }
            this.player.state[1] -= this.verticalSpeed;
          }
        }
        // Clearing exitRide and the targets makes the next exit run its setup again.
        if (this.stateTimer == 0)
        {
          this.exitRide = -1;
          this.targetX = (this.targetY = -1);
          resetPlayer();
          this.midlet.commandAction(this.nextLevelCmd, this);
        }
        setCamera(this.player.state[0] + this.cameraOffsetX + this.cameraShiftX, this.player.state[1] + this.playerHitHeight);
      }
      else if (this.gameState == 5)
      {
        // The end text waits 2 s on its first tick and 3 s on its last. The sleep runs inside the
        // synchronized tick, so nothing is drawn meanwhile.
        if (this.stateTimer == this.creditsDuration - 1) {
          try
          {
            Thread.sleep(2000L);
          }
          catch (Exception ex) {}
        }
        if (this.stateTimer == 0) {
          try
          {
            Thread.sleep(3000L);
          }
          catch (Exception ex) {}
        }
        if (this.stateTimer == 0)
        {
          System.gc();
          releaseImages();
          this.endMessage = null;
          this.midlet.commandAction(this.gameEndCmd, this);
        }
      }
      // Every sequence counts down here; the state-0 timer is handled below.
      this.stateTimer -= 1;
      return;
    }
    // In normal play stateTimer counts only while invulnerable.
    if (this.invulnerable)
    {
      this.stateTimer -= 1;
      if (this.stateTimer == 0) {
        this.invulnerable = false;
      }
    }
    // Cheat 0 sets lives to 1 and health to 0, so the death check at the end of this tick ends the
    // game. Cheat 1 fills ammo and goes to level 5's exit sequence. Cheat 2 sets 10 lives. Cheat 4
    // clears the current level. Cheat 5 sets level 7, so the exit leads to the end text.
    if (this.cheatCode == 0)
    {
      this.player.state[5] = 1;
      this.player.state[4] = 0;
      this.cheatCode = -1;
    }
    else if (this.cheatCode == 1)
    {
      this.player.state[11] = 9;
      this.levelNumber = 5;
      this.gameState = 3;
      this.stateTimer = 30;
      this.cheatCode = -1;
    }
    else if (this.cheatCode == 2)
    {
      this.player.state[5] = 10;
      this.cheatCode = -1;
    }
    else if (this.cheatCode == 3)
    {
      // cheatCode stays 3, so this branch renews the 50 ticks on every tick.
      this.invulnerable = true;
      this.stateTimer = 50;
    }
    else if (this.cheatCode == 4)
    {
      this.gameState = 3;
      this.stateTimer = 30;
      this.cheatCode = -1;
    }
    else if (this.cheatCode == 5)
    {
      this.levelNumber = 7;
      this.gameState = 3;
      this.stateTimer = 30;
      this.cheatCode = -1;
    }
    updatePlayerFrames();
    // Turning resets the frame indices: facing right goes to 0, facing left goes to half the row
    // length plus 1, which is 5 for an 8-frame row.
    if ((this.player.state[2] > 0) && (!this.facingRight))
    {
      this.player.state[9] = 0;
      this.player.state[12] = 0;
      this.facingRight = true;
    }
    else if ((this.player.state[2] < 0) && (this.facingRight))
    {
      this.player.state[9] = (this.playerFrames[this.player.state[8]].length / 2 + 1);
      if ((this.player.state[3] < 0) && (!this.outOfAmmo)) {
        this.player.state[12] = 1;
      } else {
        this.player.state[12] = (this.playerFrames[this.player.state[7]].length / 2 + 1);
      }
      this.facingRight = false;
    }
    // Each held direction adds 48 units a tick to the x velocity; friction below removes 16, so
    // holding a key gains 32 a tick.
    if (this.keyStates[3]) {
      this.player.state[2] -= 48;
    }
    if (this.keyStates[1]) {
      this.player.state[2] += 48;
    }
    // airborne is set when a jump starts and cleared on landing, so it blocks a second jump in the
    // air.
    if (this.keyStates[0]) {
      if (this.waterLevel)
      {
        this.player.state[3] -= 32;
      }
      else if (!this.airborne)
      {
        this.player.state[3] -= 870;
        this.keyStates[0] = false;
        this.airborne = true;
      }
    }
    if ((this.keyStates[2]) && (this.waterLevel)) {
      this.player.state[3] += 32;
    }
    // One shot per press, on land only. A shot travels 1023 units a tick from half a cell right
    // and one cell below the player's position, and stores its starting x to limit its range.
    if ((this.keyStates[4]) && (!this.waterLevel))
    {
      this.keyStates[4] = false;
      if (this.player.state[11] > 0)
      {
        this.player.state[11] -= 1;
        this.ammoRechargeTimer = 0;
        SpriteNode node = this.entityLists[6];
        SpriteNode shot = new SpriteNode(this, new int[4]);
        if (this.facingRight) {
          shot.state[2] = 1023;
        } else {
          shot.state[2] = -1023;
        }
        shot.state[0] = (this.player.state[0] + 512);
        shot.state[1] = (this.player.state[1] + 1024);
        shot.state[3] = this.player.state[0];
        if (node != null)
        {
          for (; node.next != null; node = node.next) {}
          node.next = shot;
          shot.prev = node;
        }
        else
        {
          this.entityLists[6] = shot;
        }
      }
    }
    // Firing resets the recharge count, so an empty player waits for three frameCounter wraps, 31
    // to 45 ticks depending on the phase, then gets one shot.
    if ((this.ammoRechargeTimer >= 3) && (this.player.state[11] == 0))
    {
      this.player.state[11] = 1;
      this.ammoRechargeTimer = 0;
      this.outOfAmmo = false;
    }
    else if ((this.player.state[11] == 0) && (!this.waterLevel))
    {
      this.outOfAmmo = true;
    }
    else
    {
      this.outOfAmmo = false;
    }
    // Water has no gravity and slows both axes by 16 a tick; land adds 96 of gravity, slows only
    // x, and caps both speeds at 1023.
    if (this.waterLevel)
    {
      if (Math.abs(this.player.state[2]) < 16) {
        this.player.state[2] = 0;
      } else if (this.player.state[2] < 0) {
        this.player.state[2] += 16;
      } else if (this.player.state[2] > 0) {
        this.player.state[2] -= 16;
      }
      if (Math.abs(this.player.state[3]) < 16) {
        this.player.state[3] = 0;
      } else if (this.player.state[3] < 0) {
        this.player.state[3] += 16;
      } else if (this.player.state[3] > 0) {
        this.player.state[3] -= 16;
      }
    }
    else
    {
      this.player.state[3] += 96;
      if (Math.abs(this.player.state[2]) < 16) {
        this.player.state[2] = 0;
      } else if (this.player.state[2] < 0) {
        this.player.state[2] += 16;
      } else if (this.player.state[2] > 0) {
        this.player.state[2] -= 16;
      }
      if (this.player.state[2] > 1023) {
        this.player.state[2] = 1023;
      } else if (this.player.state[2] < -1023) {
        this.player.state[2] = -1023;
      }
      if (this.player.state[3] > 1023) {
        this.player.state[3] = 1023;
      } else if (this.player.state[3] < -1023) {
        this.player.state[3] = -1023;
      }
    }
    // Each pass rebuilds the position from baseX and baseY plus a number of velocity halves: pass
    // 0 adds one half and pass 1 adds two. When a collision moves a base, its counter takes the
    // pass index, so later passes add fewer halves from the new base.
    int baseY = this.player.state[1];
    int baseX = this.player.state[0];
    int hitStepX = 0;int hitStepY = 0;
    int hitStep;
    this.ridingActor = -1;
    // Movement is applied in two half steps, each checked against tiles and entities
    for (hitStep = 0; hitStep < 2; hitStep++)
    {
      this.player.state[1] = (baseY + (hitStep + 1 - hitStepX) * this.player.state[3] / 2);
      this.player.state[0] = (baseX + (hitStep + 1 - hitStepY) * this.player.state[2] / 2);
      // The player is clamped to the world's left and right edges only while moving toward them.
      if (((this.player.state[0] <= 0) && (this.player.state[2] < 0)) || ((this.player.state[0] >= this.worldWidth - this.playerHitWidth) && (this.player.state[2] > 0)))
      {
        if ((this.player.state[0] <= 0) && (this.player.state[2] < 0)) {
          this.player.state[0] = 0;
        } else if ((this.player.state[0] >= this.worldWidth - this.playerHitWidth) && (this.player.state[2] > 0)) {
          this.player.state[0] = (this.worldWidth - this.playerHitWidth);
        }
      }
      // The world floor sits 2 units above the bottom; in water the top edge stops upward movement
      // too.
      if ((this.player.state[1] >= this.worldHeight - this.playerHitHeight - 2) && (this.player.state[3] > 0)) {
        this.player.state[1] = (this.worldHeight - this.playerHitHeight - 2);
      } else if ((this.waterLevel) && (this.player.state[1] <= 0) && (this.player.state[3] < 0)) {
        this.player.state[1] = 0;
      }
      for (int part = this.collisionStart; part < this.collisionCount; part++)
      {
        int px = this.player.state[0] + this.collisionOffsets[(part * 2)];
        int py = this.player.state[1] + this.collisionOffsets[(part * 2 + 1)];
        // Probe 1 stands the player on any actor whose cell square it is inside while falling. The
        // player is then set on top, and ridingActor makes moveActors carry the player along.
        if (part == 1) {
          for (int actorIdx = 0; actorIdx < this.actors.length; actorIdx++)
          {
            int actorX = this.actors[actorIdx][0];
            int actorY = this.actors[actorIdx][1];
            if ((px > actorX) && (px < actorX + 1024) && (py > actorY) && (py < actorY + 1024) && (this.player.state[3] > 0))
            {
              this.player.state[1] = (actorY - this.playerHitHeight);
              this.player.state[3] = 0;
              this.player.state[2] /= 2;
              this.airborne = false;
              this.ridingActor = actorIdx;
              hitStepY = hitStep;
              baseY = this.player.state[1];
            }
          }
        }
        int col = px / 1024;
        int row = py / 1024;
        int[][] triggers = null;
        if ((row > -1) && (row < this.mapHeight) && (col > -1) && (col < this.mapWidth)) {
          // The probe's cell collision type and the probe's index select the triggers; a probe
          // outside the map has none.
          triggers = this.tileTriggers[this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)]][part];
        }
        if (triggers != null) {
          for (int t = 0; t < triggers.length; t++) {
            if (triggers[t][0] == -18)
            {
              // Reaching an exit starts the level-cleared sequence with this trigger's exit style
              // and returns at once, skipping the rest of the tick.
              this.exitRide = triggers[t][1];
              this.gameState = 3;
              this.stateTimer = 30;
              playSound(this.sounds[1]);
              return;
            }
            if (triggers[t][0] == -8)
            {
              playSound(this.sounds[1]);
              // Ammo pickups add 5, capped at 9. Pickups empty their cell to collision type 0 with
              // no image, which restoreState also relies on.
              this.player.state[11] += 5;
              if (this.player.state[11] > 9) {
                this.player.state[11] = 9;
              }
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 1)] = -1;
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)] = 0;
            }
            else if (triggers[t][0] == -13)
            {
              // A wall stops x movement and puts the player against the cell: parameter -1 on its
              // left, 0 at its left edge, anything else on its right.
              this.player.state[2] = 0;
              if (triggers[t][1] == -1) {
                this.player.state[0] = (col * 1024 - this.playerHitWidth);
              } else if (triggers[t][1] == 0) {
                this.player.state[0] = (col * 1024);
              } else {
                this.player.state[0] = ((col + 1) * 1024);
              }
              hitStepX = hitStep;
              baseX = this.player.state[0];
            }
            else if (triggers[t][0] == -12)
            {
              // A floor or ceiling stops y movement: parameter -1 stands the player on the cell
              // and ends the jump, 0 puts it at the cell's top, anything else puts it below the
              // cell.
              if (triggers[t][1] == -1)
              {
                this.player.state[1] = (row * 1024 - this.playerHitHeight);
                this.airborne = false;
              }
              else if (triggers[t][1] == 0)
              {
                this.player.state[1] = (row * 1024);
              }
              else
              {
                this.player.state[1] = ((row + 1) * 1024);
              }
              this.player.state[3] = 0;
              hitStepY = hitStep;
              baseY = this.player.state[1];
            }
            else if (triggers[t][0] == -11)
            {
              // Score pickups give 5 times (difficulty + 1): 5, 10 or 15.
              this.player.state[6] += 5 * (this.difficulty + 1);
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 1)] = -1;
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)] = 0;
            }
            else if (triggers[t][0] == -10)
            {
              if (this.player.state[4] < this.maxHealth) {
                this.player.state[4] += 1;
              }
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 1)] = -1;
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)] = 0;
            }
            else if (triggers[t][0] == -9)
            {
              playSound(this.sounds[1]);
              pulseFeedback(100, 500);
              this.player.state[5] += 1;
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 1)] = -1;
              this.tileGrid[(row * this.mapWidth * 4 + col * 4 + 0)] = 0;
            }
            else if (triggers[t][0] == -6)
            {
              // This kind of platform holds the player only when falling, so it can be jumped
              // through from below.
              if (this.player.state[3] > 0)
              {
                this.player.state[1] = (row * 1024 - this.playerHitHeight);
                this.player.state[3] = 0;
                this.airborne = false;
                hitStepY = hitStep;
                baseY = this.player.state[1];
              }
            }
            else if (triggers[t][0] == -7)
            {
              // This costs one point of health on every tick the point stays in the cell.
              this.player.state[4] -= 1;
            }
            else if (triggers[t][0] == -3)
            {
              // Hazards -3, -2 and -1 knock the player left, right or backward and start 10
              // invulnerable ticks; they do not reduce health here.
              pulseFeedback(100, 500);
              if (!this.invulnerable)
              {
                if (!this.waterLevel)
                {
                  this.player.state[2] = -500;
                  this.player.state[3] = -350;
                  this.airborne = true;
                }
                this.stateTimer = 10;
                this.invulnerable = true;
              }
            }
            else if (triggers[t][0] == -2)
            {
              pulseFeedback(100, 500);
              if (!this.invulnerable)
              {
                if (!this.waterLevel)
                {
                  this.player.state[2] = 500;
                  this.player.state[3] = -350;
                  this.airborne = true;
                }
                this.stateTimer = 10;
                this.invulnerable = true;
              }
            }
            else if (triggers[t][0] == -1)
            {
              pulseFeedback(100, 500);
              if (!this.invulnerable)
              {
                if (!this.waterLevel)
                {
                  if (this.facingRight) {
                    this.player.state[2] = 500;
                  } else {
                    this.player.state[2] = -500;
                  }
                  this.player.state[3] = -350;
                  this.airborne = true;
                }
                this.stateTimer = 10;
                this.invulnerable = true;
              }
            }
            else if (triggers[t][0] == -17)
            {
              // Slopes change height by half a cell across a cell. For -17 the surface starts half
              // a cell down at the cell's left edge and reaches the bottom at its right. At column
              // 3, row 5 and probe x 3584 the surface is 5888, so a probe at 6000 is lifted 112.
              // Jumping is handled here, since slopes do not clear airborne.
              int wallY = (row << 10) + 512 - (col << 10) / 2;
              if (px / 2 + wallY - py < 0)
              {
                this.player.state[1] += px / 2 + wallY - py;
                this.player.state[3] = 0;
                if (this.keyStates[0])
                {
                  this.player.state[3] -= 870;
                  this.keyStates[0] = false;
                  this.airborne = true;
                }
                hitStepY = hitStep;
                baseY = this.player.state[1];
              }
            }
            else if (triggers[t][0] == -16)
            {
              // This slope spans the cell's upper half: the surface is at the top at the left edge
              // and half a cell down at the right.
              int wallY = (row << 10) - (col << 10) / 2;
              if (px / 2 + wallY - py < 0)
              {
                this.player.state[1] += px / 2 + wallY - py;
                this.player.state[3] = 0;
                if (this.keyStates[0])
                {
                  this.player.state[3] -= 870;
                  this.keyStates[0] = false;
                  this.airborne = true;
                }
                hitStepY = hitStep;
                baseY = this.player.state[1];
              }
            }
            else if (triggers[t][0] == -15)
            {
              // A rising slope over the lower half: the bottom at the left edge, half a cell down
              // at the right.
              int wallY = (row << 10) + 1024 + (col << 10) / 2;
              if (-px / 2 + wallY - py < 0)
              {
                this.player.state[1] += -px / 2 + wallY - py;
                this.player.state[3] = 0;
                if (this.keyStates[0])
                {
                  this.player.state[3] -= 870;
                  this.keyStates[0] = false;
                  this.airborne = true;
                }
                hitStepY = hitStep;
                baseY = this.player.state[1];
              }
            }
            else if ((triggers[t][0] == -14) && 
              (-px / 2 + ((row << 10) + 512 + (col << 10) / 2) - py < 0))
            {
              // A rising slope over the upper half: half a cell down at the left edge, the top at
              // the right.
              this.player.state[1] += -px / 2 + ((row << 10) + 512 + (col << 10) / 2) - py;
              this.player.state[3] = 0;
              if (this.keyStates[0])
              {
                this.player.state[3] -= 870;
                this.keyStates[0] = false;
                this.airborne = true;
              }
              hitStepY = hitStep;
              baseY = this.player.state[1];
            }
          }
        }
      }
      // Contact with entities is skipped entirely while invulnerable.
      if (!this.invulnerable) {
        for (int list = 1; list < 6; list++) {
          for (SpriteNode node = this.entityLists[list]; node != null; node = node.next) {
            if (list == 1)
            {
              // Kinds 0 and 1 hurt only while active (state[10] is 1); kind 2 is always tested.
              if ((node.state[10] != 1) && (node.state[5] != 2)) {
                continue;
              }
              // For kind 2 the box depends on its frame: frames below 4 use its position, frame 7
              // is shifted three cells left, and other frames keep a one-unit box at (1,1).
              int hx = 1;int hy = 1;int hw = 1;int hh = 1;
              if (node.state[5] != 2)
              {
                hx = node.state[0];
                hy = node.state[1];
                hw = this.spriteSizes[node.state[5]][0];
                hh = this.spriteSizes[node.state[5]][1];
              }
              else if (node.state[7] < 4)
              {
                hx = node.state[0];
                hy = node.state[1];
                hw = this.spriteSizes[node.state[5]][0];
                hh = this.spriteSizes[node.state[5]][1];
              }
              else if (node.state[7] == 7)
              {
                hx = node.state[0] - 3072;
                hy = node.state[1];
                hw = this.spriteSizes[node.state[5]][0];
                hh = this.spriteSizes[node.state[5]][1];
              }
              if (rectsOverlap(this.player.state[0], this.player.state[1], this.playerHitWidth, this.playerHitHeight, hx, hy, hw, hh)) {
                if (node.state[5] == 2)
                {
                  takeDamage(true, hw);
                }
                else
                {
                  // Touching a kind-0 or kind-1 entity puts it into a four-frame recoil away from
                  // the player, and the player is pushed the other way.
                  node.state[7] = 0;
                  node.state[11] = 4;
                  if (node.state[0] <= this.player.state[0])
                  {
                    node.state[8] = 4;
                    takeDamage(false, hw);
                  }
                  else
                  {
                    takeDamage(true, hw);
                    node.state[8] = 3;
                  }
                }
              }
            }
            else if (list == 2)
            {
              // Kind-3 entities only hurt while active, that is, near the player.
              if ((node.state[13] == 1) && (rectsOverlap(this.player.state[0], this.player.state[1], this.playerHitWidth, this.playerHitHeight, node.state[0], node.state[1], this.spriteSizes[3][0], this.spriteSizes[3][1])))
              {
                if (node.state[0] <= this.player.state[0]) {
                  takeDamage(false, this.spriteSizes[3][0]);
                } else {
                  takeDamage(true, this.spriteSizes[3][0]);
                }
              }
            }
            else if (list == 3)
            {
              if ((node.state[13] == 1) && (rectsOverlap(this.player.state[0], this.player.state[1], this.playerHitWidth, this.playerHitHeight, node.state[0], node.state[1], this.spriteSizes[node.state[10]][0], this.spriteSizes[node.state[10]][1])))
              {
                // A list-3 entity recoils too, and the push uses half its width.
                node.state[14] = 4;
                node.state[11] = 0;
                if (node.state[0] <= this.player.state[0])
                {
                  node.state[16] = 2;
                  takeDamage(false, this.spriteSizes[node.state[10]][0] / 2);
                }
                else
                {
                  node.state[16] = 1;
                  takeDamage(true, this.spriteSizes[node.state[10]][0] / 2);
                }
              }
            }
            else if ((list == 5) && (rectsOverlap(this.player.state[0], this.player.state[1], this.playerHitWidth, this.playerHitHeight, node.state[0], node.state[1], this.spriteSizes[7][0], this.spriteSizes[7][1])))
            {
              if (node.state[0] <= this.player.state[0]) {
                takeDamage(false, this.spriteSizes[7][0]);
              } else {
                takeDamage(true, this.spriteSizes[7][0]);
              }
            }
          }
        }
      }
      for (SpriteNode shot = this.entityLists[6]; shot != null; shot = shot.next) {
        // Shots are removed more than 15370 units, about 15 cells, from where they were fired.
        if ((shot.state[0] > shot.state[3] + 15370) || (shot.state[0] < shot.state[3] - 15370))
        {
          removeEntity(shot, 6);
        }
        else
        {
          if (shot.state != null)
          {
            int sx = shot.state[0];
            int sy = shot.state[1];
            // Each shot tests the cell just ahead of it in its direction of travel, using probe
            // 0's triggers.
            int sCol = sx / 1024;
            int sRow = sy / 1024;
            if (shot.state[2] < 0) {
              sCol--;
            } else {
              sCol++;
            }
            int[][] triggers = null;
            if ((sRow > -1) && (sRow < this.mapHeight) && (sCol > -1) && (sCol < this.mapWidth)) {
              triggers = this.tileTriggers[this.tileGrid[(sRow * this.mapWidth * 4 + sCol * 4 + 0)]][0];
            }
            if (triggers != null) {
              for (int k = 0; k < triggers.length; k++) {
                // Codes -17 to -12 (slopes, walls, floors) and -7 to -1 (hazards and platforms)
                // stop a shot; pickups and the exit let it pass.
                if (((triggers[k][0] > -12) || (triggers[k][0] < -17)) && ((triggers[k][0] > -1) || (triggers[k][0] < -7))) {
                  continue;
                }
                removeEntity(shot, 6);
              }
            }
          }
          // removeEntity nulls the shot's state, which ends these loops once the shot has hit
          // something.
          for (int list = 1; (list < 6) && (shot.state != null); list++) {
            for (SpriteNode target = this.entityLists[list]; (target != null) && (shot.state != null); target = target.next) {
              // List-1 targets can be hit while active or in states 2, 3 or 4.
              if (((list == 1) && (target.state[10] == 1)) || ((list == 1) && (target.state[8] == 2)) || ((list == 1) && (target.state[8] == 3)) || ((list == 1) && (target.state[8] == 4)))
              {
                if (rectsOverlap(shot.state[0], shot.state[1], 128, 128, target.state[0], target.state[1], this.spriteSizes[target.state[5]][0], this.spriteSizes[target.state[5]][1]))
                {
                  // At 0 hit points the target enters mode 9 for 40 ticks and stops taking
                  // contact; kind 2 also plays sound 2 and starts its dying frames at 7.
                  target.state[6] -= 1;
                  removeEntity(shot, 6);
                  if (target.state[6] < 1)
                  {
                    // The score uses the target's kind, so with difficulty 0 a kind-1 kill is
                    // worth 200.
                    target.state[8] = 9;
                    target.state[10] = 0;
                    target.state[9] = 40;
                    target.state[11] = 4;
                    target.state[7] = 0;
                    if (target.state[5] == 2)
                    {
                      playSound(this.sounds[2]);
                      target.state[11] = 11;
                      target.state[7] = 7;
                      pulseFeedback(100, 500);
                    }
                    this.player.state[6] += this.scoreValues[target.state[5]];
                  }
                }
              }
              else if (list == 2)
              {
                // A list-2 entity that reaches 0 hit points falls for 40 ticks (mode 9) and then
                // update removes it.
                if (target.state[13] == 1) {
                  if (rectsOverlap(shot.state[0], shot.state[1], 128, 128, target.state[0], target.state[1], this.spriteSizes[3][0], this.spriteSizes[3][1]))
                  {
                    removeEntity(shot, 6);
                    target.state[6] -= 1;
                    if (target.state[6] < 1)
                    {
                      target.state[7] = 9;
                      target.state[13] = 0;
                      target.state[8] = 40;
                      target.state[9] = 0;
                      target.state[14] = 1;
                      this.player.state[6] += this.scoreValues[2];
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // The look-ahead eases by 512 a tick, taking 8 ticks to go from 0 to 4096 facing right.
    if (this.facingRight)
    {
      if (this.cameraOffsetX < 4096) {
        this.cameraOffsetX += 512;
      }
    }
    else if (this.cameraOffsetX > -1024) {
      this.cameraOffsetX -= 512;
    }
    setCamera(this.player.state[0] + this.cameraOffsetX + this.cameraShiftX, this.player.state[1] + this.playerHitHeight);
    // Actors move in normal play only; during sequences they stay still.
    if (!this.actorsHalted) {
      moveActors();
    }
    if (!this.objectsPaused)
    {
      for (SpriteNode node = this.entityLists[5]; node != null; node = node.next)
      {
        // Spawned objects move left by their speed each tick and cycle three frames.
        node.state[0] -= node.state[2];
        if (this.beatPattern[this.frameCounter])
        {
          node.state[4] += 1;
          if (node.state[4] >= 3) {
            node.state[4] = 0;
          }
        }
      }
      for (SpriteNode node = this.entityLists[1]; node != null; node = node.next)
      {
        // List-1 entities more than about 15 cells away sideways or 20 cells vertically become
        // inactive: they neither move nor hurt.
        if ((node.state[0] <= this.player.state[0] - 15370) || (node.state[0] >= this.player.state[0] + 15370) || (node.state[1] <= this.player.state[1] - 20480) || (node.state[1] >= this.player.state[1] + 20480))
        {
          node.state[10] = 0;
        }
        else
        {
          // When a recoil's frames run out the entity returns to patrolling with 8 frames. A dying
          // one holds its last frame: 3, or the final frame for kind 2.
          if (this.beatPattern[this.frameCounter])
          {
            node.state[7] += 1;
            if (node.state[7] >= node.state[11]) {
              if (node.state[8] != 9)
              {
                if (node.state[8] != 0)
                {
                  node.state[11] = 8;
                  node.state[8] = 0;
                }
                node.state[7] = 0;
              }
              else if (node.state[5] != 2)
              {
                node.state[7] = 3;
              }
              else
              {
                node.state[7] = this.enemyFrames[2][0].length - 1;
              }
            }
          }
          // A dying kind 2 shakes the camera 256 units either way on alternate ticks and stays in
          // its list once the countdown ends; other kinds are removed then.
          if (node.state[8] == 9)
          {
            if (node.state[9] > 0) {
              node.state[9] -= 1;
            }
            if ((node.state[5] == 2) && (node.state[9] % 2 == 0)) {
              this.cameraShiftX = 256;
            } else if (node.state[5] == 2) {
              this.cameraShiftX = -256;
            }
            if (node.state[9] <= 0) {
              if (node.state[5] != 2) {
                removeEntity(node, 1);
              } else {
                this.cameraShiftX = 0;
              }
            }
          }
          else
          {
            if (node.state[5] == 2)
            {
              this.cameraShiftX = 0;
              // Kind 2 attacks in mode 2 through its whole frame row. At frame 7 it spawns an
              // object three cells left at its foot height minus a cell, moving left 341 units a
              // tick, and then waits 61 ticks before attacking again.
              if (node.state[8] == 2)
              {
                node.state[11] = this.enemyFrames[2][0].length;
                if (node.state[7] == 7)
                {
                  node.state[8] = 0;
                  node.state[9] = 60;
                  SpriteNode tail = this.entityLists[5];
                  SpriteNode fresh = new SpriteNode(this, new int[5]);
                  fresh.state[2] = 341;
                  fresh.state[0] = (node.state[0] - 3072);
                  fresh.state[1] = (node.state[1] + this.spriteSizes[node.state[5]][1] - 1024);
                  fresh.state[4] = 0;
                  if (tail != null)
                  {
                    for (; tail.next != null; tail = tail.next) {}
                    tail.next = fresh;
                    fresh.prev = tail;
                  }
                  else
                  {
                    this.entityLists[5] = fresh;
                  }
                  this.cameraShiftX = 1024;
                  playSound(this.sounds[2]);
                }
              }
              else
              {
                node.state[11] = 4;
                node.state[9] -= 1;
                if (node.state[9] < 0) {
                  node.state[8] = 2;
                }
              }
            }
            // Patrol: direction 0 moves left until the left bound in state[3] and then turns.
            // Moving right continues while x is below state[2]; once past it, the x >= state[3]
            // test turns it back.
            if (node.state[8] == 0)
            {
              node.state[10] = 1;
              if (node.state[4] == 0)
              {
                if (node.state[0] > node.state[3]) {
                  node.state[0] -= this.enemySpeeds[node.state[5]];
                } else if (node.state[0] <= node.state[3]) {
                  node.state[4] = 1;
                }
              }
              else if (node.state[0] < node.state[2]) {
                node.state[0] += this.enemySpeeds[node.state[5]];
              } else if (node.state[0] >= node.state[3]) {
                node.state[4] = 0;
              }
            }
            else if (node.state[8] == 1)
            {
              if (node.state[9] != 0) {
                node.state[9] -= 1;
              }
              if (node.state[9] == 0) {
                node.state[8] = 0;
              }
            }
          }
        }
      }
      for (SpriteNode node = this.entityLists[2]; node != null; node = node.next) {
        if (node.state[7] == 9)
        {
          // A killed list-2 entity falls 500 units a tick until its countdown ends, then it is
          // removed.
          node.state[8] -= 1;
          node.state[1] += 500;
          if (node.state[8] <= 0) {
            removeEntity(node, 2);
          }
        }
        else if ((node.state[0] <= this.player.state[0] - 15370) || (node.state[0] >= this.player.state[0] + 15370) || (node.state[1] <= this.player.state[1] - 20480) || (node.state[1] >= this.player.state[1] + 20480))
        {
          node.state[13] = 0;
        }
        else
        {
          node.state[13] = 1;
          // Mode 2 sways: velocity gains the acceleration each tick, and the acceleration flips
          // sign once the velocity passes its maximum or minimum, giving a smooth back-and-forth.
          if (node.state[7] == 2)
          {
            node.state[0] += node.state[2];
            node.state[2] += node.state[3];
            if (((node.state[3] > 0) && (node.state[2] > node.state[4])) || ((node.state[3] < 0) && (node.state[2] < node.state[5]))) {
              node.state[3] = (-node.state[3]);
            }
          }
          else if (node.state[7] == 1)
          {
            if (node.state[1] > node.state[10]) {
              node.state[1] -= 150;
            } else if (node.state[1] <= node.state[10]) {
              node.state[7] = 2;
            }
          }
          else if (node.state[7] == 0)
          {
            // Mode 0 drops 400 units a tick until it reaches the player's height or the recorded
            // target; mode 1 then rises 150 a tick back to its home height and sways again.
            node.state[1] += 400;
            if ((node.state[1] >= this.player.state[1]) || (node.state[1] >= node.state[12])) {
              node.state[7] = 1;
            }
          }
          // A drop starts when the player is below within the entity's trigger distance and less
          // than a cell away sideways; one already rising keeps rising.
          if ((this.player.state[1] - node.state[1] <= node.state[11]) && (node.state[1] < this.player.state[1]) && (node.state[0] > this.player.state[0] - 1024) && (node.state[0] < this.player.state[0] + 1024)) {
            if ((node.state[1] >= this.player.state[1]) || (node.state[7] == 1)) {
              node.state[7] = 1;
            } else {
              node.state[7] = 0;
              node.state[12] = this.player.state[1];
            }
          }
          if (this.beatPattern[this.frameCounter])
          {
            node.state[9] += 1;
            if (node.state[9] >= node.state[14]) {
              node.state[9] = 0;
            }
          }
        }
      }
      for (SpriteNode node = this.entityLists[3]; node != null; node = node.next) {
        if ((node.state[0] <= this.player.state[0] - 15370) || (node.state[0] >= this.player.state[0] + 15370) || (node.state[1] <= this.player.state[1] - 20480) || (node.state[1] >= this.player.state[1] + 20480))
        {
          node.state[13] = 0;
        }
        else
        {
          node.state[13] = 1;
          // Free movement with the same flipping acceleration on both axes; a recoil pauses it
          // until its frames run out.
          if (node.state[16] == 0)
          {
            node.state[0] += node.state[2];
            node.state[2] += node.state[4];
            node.state[1] += node.state[3];
            node.state[3] += node.state[5];
            if (((node.state[4] > 0) && (node.state[2] > node.state[6])) || ((node.state[4] < 0) && (node.state[2] < node.state[7]))) {
              node.state[4] = (-node.state[4]);
            }
            if (((node.state[5] > 0) && (node.state[3] > node.state[8])) || ((node.state[5] < 0) && (node.state[3] < node.state[9]))) {
              node.state[5] = (-node.state[5]);
            }
          }
          if (this.beatPattern[this.frameCounter])
          {
            node.state[11] += 1;
            if (node.state[11] >= node.state[14])
            {
              if (node.state[16] != 0)
              {
                node.state[16] = 0;
                node.state[14] = 8;
              }
              node.state[11] = 0;
            }
          }
        }
      }
      for (SpriteNode node = this.entityLists[6]; node != null; node = node.next) {
        node.state[0] += node.state[2];
      }
    }
    // Tile animations advance only on beat ticks; mode 0 loops from frame 0 to the last frame, and
    // mode 1 plays once, returns to frame 0 and becomes mode 2, which is no longer advanced.
    if (this.beatPattern[this.frameCounter]) {
      for (int slot = 0; slot < animSlotCount; slot++)
      {
        byte mode = this.animSlots[(slot * 3 + 0)];
        byte limit = this.animSlots[(slot * 3 + 2)];
        if (mode == 0)
        {
          this.animSlots[(slot * 3 + 1)] += 1;
          if (this.animSlots[(slot * 3 + 1)] > limit) {
            this.animSlots[(slot * 3 + 1)] = 0;
          }
        }
        else if (mode == 1)
        {
          this.animSlots[(slot * 3 + 1)] += 1;
          if (this.animSlots[(slot * 3 + 1)] > limit)
          {
            this.animSlots[(slot * 3 + 1)] = 0;
            this.animSlots[(slot * 3 + 0)] = 2;
          }
        }
      }
    }
    updateScoreDigits();
    // At 0 health the last life starts the game-over sequence, otherwise the life-lost one; both
    // last 31 ticks with a knockback and sound 0.
    if (this.player.state[4] <= 0)
    {
      if (this.player.state[5] <= 1)
      {
        bounceOff(this.facingRight);
        this.gameState = 2;
        this.stateTimer = 30;
      }
      else
      {
        bounceOff(this.facingRight);
        this.gameState = 1;
        this.stateTimer = 30;
      }
      playSound(this.sounds[0]);
    }
  }
  
  /**
   * Advances every actor one step along its path, keeps the cell markers in tileGrid at byte 3
   * current, and carries the player if it is riding the actor.
   */
  public final void moveActors()
  {
    for (int i = 0; i < this.actors.length; i++)
    {
      // The old cell's marker is cleared before moving, so each actor marks only the cell holding
      // its position.
      this.tileGrid[((this.actors[i][1] >> 10) * this.mapWidth * 4 + (this.actors[i][0] >> 10) * 4 + 3)] = -1;
      int oldX = this.actors[i][0];
      int oldY = this.actors[i][1];
      if (this.actors[i][8] > 0)
      {
        // Positions are interpolated from the segment start: step 5 of 10 on a 4096-unit segment
        // gives start + 2048.
        this.actors[i][0] = (this.actors[i][10] + this.actors[i][7] * this.actors[i][5] / this.actors[i][8]);
        this.actors[i][1] = (this.actors[i][11] + this.actors[i][7] * this.actors[i][6] / this.actors[i][8]);
      }
      this.tileGrid[((this.actors[i][1] >> 10) * this.mapWidth * 4 + (this.actors[i][0] >> 10) * 4 + 3)] = ((byte)i);
      // The rider moves by the same delta as the actor, so it stays on the actor without sliding.
      if (this.ridingActor == i)
      {
        this.player.state[0] -= (oldX - this.actors[i][0]);
        this.player.state[1] -= (oldY - this.actors[i][1]);
      }
      this.actors[i][7] += 1;
      if (this.actors[i][7] >= this.actors[i][8])
      {
        // At a segment end the next point depends on the direction mode: mode 0 wraps to point 0
        // after the last point. Mode 1 turns back at the last point. Mode -1 walks back and turns
        // forward again at point 0.
        if (this.actors[i][13] == -1)
        {
          this.actors[i][9] -= 1;
          if (this.actors[i][9] == 0) {
            this.actors[i][13] = 1;
          }
        }
        else
        {
          this.actors[i][9] += 1;
          if ((this.actors[i][13] == 1) && (this.actors[i][9] == this.movePaths[this.actors[i][12]].length - 1))
          {
            this.actors[i][13] = -1;
            this.actors[i][9] = (this.movePaths[this.actors[i][12]].length - 1);
          }
          if ((this.actors[i][13] == 0) && (this.actors[i][9] == this.movePaths[this.actors[i][12]].length)) {
            this.actors[i][9] = 0;
          }
        }
        // Backward travel replays the previous segment negated, starting from the current point; a
        // three-point path runs 0 to 1 to 2, then 2 to 1 to 0.
        if (this.actors[i][13] == -1)
        {
          this.actors[i][5] = (-this.movePaths[this.actors[i][12]][(this.actors[i][9] - 1)][0]);
          this.actors[i][6] = (-this.movePaths[this.actors[i][12]][(this.actors[i][9] - 1)][1]);
          this.actors[i][8] = this.movePaths[this.actors[i][12]][(this.actors[i][9] - 1)][2];
        }
        else
        {
          this.actors[i][5] = this.movePaths[this.actors[i][12]][this.actors[i][9]][0];
          this.actors[i][6] = this.movePaths[this.actors[i][12]][this.actors[i][9]][1];
          this.actors[i][8] = this.movePaths[this.actors[i][12]][this.actors[i][9]][2];
        }
        // The next segment always starts at the current point's stored coordinates, so rounding in
        // the interpolation does not build up.
        this.actors[i][10] = this.movePaths[this.actors[i][12]][this.actors[i][9]][3];
        this.actors[i][11] = this.movePaths[this.actors[i][12]][this.actors[i][9]][4];
        this.actors[i][7] = 0;
      }
    }
  }
  
  /**
   * On the game screen this clears held keys and makes sure exactly one loop thread runs; other
   * screens use the superclass behaviour.
   */
  public final void showNotify()
  {
    if (this.screenType != 2)
    {
      super.showNotify();
      return;
    }
    // Keys held when the screen was hidden would otherwise stay set.
    clearKeys();
    if ((!this.paused) && (!this.running)) {
      if (this.gameThread == null)
      {
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
      }
      else if (this.gameThread.isAlive())
      {
        // A thread still alive after hideNotify resumes by setting running again, rather than
        // starting a second loop.
        this.running = true;
      }
      else
      {
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
      }
    }
  }
  
  /**
   * The loop in run stops after its current iteration.
   */
  public final void hideNotify()
  {
    this.running = false;
  }
  
  public final void clearKeys()
  {
    this.anyKeyPressed = false;
    for (int i = 0; i < this.keyStates.length; i++) {
      this.keyStates[i] = false;
    }
  }
  
  public final void paint(Graphics graphics)
  {
    try
    {
      if (this.screenType != 2) {
        super.paint(graphics);
      } else {
        paintGame(graphics);
      }
    }
    catch (Exception ex) {}
  }
  
  public final void paintGame(Graphics graphics)
  {
    tick(graphics);
  }
  
  // A null graphics advances the game state; otherwise the world is drawn.
  public final synchronized void tick(Graphics graphics)
  {
    if (graphics == null) {
      update();
    } else {
      drawWorld(graphics);
    }
  }
  
  /**
   * The loop thread: it waits according to startPhase, then updates, requests a repaint and sleeps
   * 66 ms while running stays true, which gives about 15 ticks a second.
   */
  public final void run()
  {
    if (this.screenType != 2)
    {
      super.run();
      return;
    }
    // Phase 0 polls every 100 ms until a key is pressed.
    if (this.startPhase == 0)
    {
      while (!this.anyKeyPressed) {
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception ex) {}
      }
    }
    else if (this.startPhase == 1) {
      try
      {
        Thread.sleep(2000L);
      }
      catch (Exception ex) {}
    }
    while (this.running)
    {
      tick(null);
      repaint();
      try
      {
        Thread.sleep(66L);
      }
      catch (Exception ex) {}
    }
  }
  
  /**
   * Unlinks node from entityLists[list], which must be the list that holds it; removing the head
   * moves the head to the next node.
   */
  public final void removeEntity(SpriteNode node, int list)
  {
    // Lists are doubly linked through next and prev. Clearing state marks the node as removed.
    if (node.prev != null) {
      node.prev.next = node.next;
    } else {
      this.entityLists[list] = node.next;
    }
    // The removed node keeps its next link, so a loop walking the list can still step past it.
    // Loops that may remove a node test state for null afterwards.
    if (node.next != null) {
      node.next.prev = node.prev;
    }
    node.state = null;
  }
  
  /**
   * Copies the score from player.state[6] and splits it into five digits; 12345 gives 1, 2, 3, 4,
   * 5, and 123456 keeps only its last five digits.
   */
  public final void updateScoreDigits()
  {
    this.score = this.player.state[6];
    int place = 10;
    this.scoreDigits[4] = (this.score % 10);
    for (int digit = 3; digit > -1; digit--)
    {
      this.scoreDigits[digit] = (this.score / place % 10);
      place *= 10;
    }
  }
  
  // Reads a packed sprite set; returns { Image[][] frames, int[][] extra data }.
  public static final Object[] loadImageSet(InputStream stream, Gauge gauge, int progressStart, int progressEnd, boolean tint)
  {
    Image[][] images = null;
    int[][] extras = null;
    try
    {
      DataInputStream in = new DataInputStream(stream);
      // The layout is a slot count, a flag, a palette, then slot records. Each frame becomes a
      // buffer holding a two-byte body length, width and height, the flag byte, the palette entry
      // count, the palette, and one byte per pixel.
      images = new Image[in.readChar()][];
      extras = new int[images.length][];
      // The flag byte is written into each frame's header at byte 6.
      int flagByte = 67;
      if (in.readBoolean()) {
        flagByte = -61;
      }
      // Three bytes per palette entry.
      byte[] palette = new byte[in.readByte() * 3];
      for (int p = 0; p < palette.length; p++) {
        palette[p] = in.readByte();
        // Tinting darkens the first byte of each entry by 75% and the second by 50%, leaving the
        // third.
        if ((tint) && (((p - 1) % 3 == 0) || (p % 3 == 0)))
        {
          int shift;
          if ((p - 1) % 3 == 0) {
            shift = 50;
          } else {
            shift = 75;
          }
          int value = palette[p];
          if (value < 0) {
            value += 256;
          }
          // The fraction is kept in 16.16 fixed point: 50% of 200 is 32768 * 200 >> 16 = 100,
          // leaving 100, and 75% leaves 50.
          int tinted = value - ((shift << 16) / 100 * value >> 16);
          if (tinted < 0) {
            tinted = 0;
          }
          palette[p] = ((byte)tinted);
        }
      }
      for (int slot = 0; slot < images.length; slot++)
      {
        System.gc();
        // A slot already filled as another frame's variant is skipped and reads nothing, so the
        // file stores no record for it.
        if (images[slot] == null)
        {
          byte kind = in.readByte();
          if (kind == 0)
          {
            char w = in.readChar();
            char h = in.readChar();
            int pixelCount = w * h;
            // The body length counts the six header bytes after it plus the palette, so pixels
            // start at 8 + palette length.
            int bodyLen = 6 + palette.length;
            byte[] buffer = new byte[2 + bodyLen + pixelCount];
            buffer[0] = ((byte)(bodyLen >> 8));
            buffer[1] = ((byte)bodyLen);
            buffer[2] = ((byte)(w >> 8));
            buffer[3] = ((byte)w);
            buffer[4] = ((byte)(h >> 8));
            buffer[5] = ((byte)h);
            buffer[6] = ((byte)flagByte);
            buffer[7] = ((byte)(palette.length / 3));
            System.arraycopy(palette, 0, buffer, 8, palette.length);
            for (int px = 0; px < pixelCount; px++) {
              buffer[(8 + palette.length + px)] = in.readByte();
            }
            images[slot] = new Image[] { GameCanvas.toImage(buffer) };
            byte variantCount = in.readByte();
            // Each variant is written into another slot. transformSprite changes buffer in place, so
            // each variant's operations apply to the buffer left by the previous variant, not to
            // the original frame.
            for (int v = 0; v < variantCount; v++)
            {
              // A variant names the slot it fills and its transform bit list.
              char variantSlot = in.readChar();
              int[] ops = new int[in.readByte()];
              for (int o = 0; o < ops.length; o++) {
                ops[o] = in.readByte();
              }
              images[variantSlot] = new Image[] { GameCanvas.toImage(transformSprite(buffer, ops)) };
            }
          }
          else if (kind == 1)
          {
            // Kind 1 stores several frames in one slot, plus a char kept in the second returned
            // array.
            Image[] strip = new Image[in.readByte()];
            for (int frame = 0; frame < strip.length; frame++)
            {
              char w = in.readChar();
              char h = in.readChar();
              int pixelCount = w * h;
              int bodyLen = 6 + palette.length;
              byte[] buffer = new byte[2 + bodyLen + pixelCount];
              buffer[0] = ((byte)(bodyLen >> 8));
              buffer[1] = ((byte)bodyLen);
              buffer[2] = ((byte)(w >> 8));
              buffer[3] = ((byte)w);
              buffer[4] = ((byte)(h >> 8));
              buffer[5] = ((byte)h);
              buffer[6] = ((byte)flagByte);
              buffer[7] = ((byte)(palette.length / 3));
              System.arraycopy(palette, 0, buffer, 8, palette.length);
              for (int px = 0; px < pixelCount; px++) {
                buffer[(8 + palette.length + px)] = in.readByte();
              }
              strip[frame] = GameCanvas.toImage(buffer);
            }
            images[slot] = strip;
            extras[slot] = new int[] { in.readChar() };
          }
        }
        System.gc();
      }
      in.close();
    }
    catch (Exception ex) {}
    // Read errors return whatever slots were filled; the callers here use only the first image of
    // each slot.
    return new Object[] { images, extras };
  }
  
  // Applies flip and rotate operations, in order, to the pixels of an indexed image buffer.
  public static final byte[] transformSprite(byte[] data, int[] ops)
  {
    // Pixels start after the header; width and height are taken from bytes 2 to 5 and rewritten at
    // the end, since rotations swap them.
    int headerLen = (data[0] & 0xFF) << 8 | (data[1] & 0xFF) + 2;
    int w = (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    int h = (data[4] & 0xFF) << 8 | data[5] & 0xFF;
    if (ops != null)
    {
      byte[] out = new byte[w * h];
      for (int op = 0; op < ops.length; op++)
      {
        int lastRow = h - 1;
        int lastCol = w - 1;
        // Bit 1 mirrors left to right, bit 2 flips top to bottom; only the first of bits 1, 2, 4
        // and 16 that is set acts in one operation.
        if ((ops[op] & 0x1) == 1)
        {
          for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
              out[(row * w + col)] = data[(headerLen + row * w + (lastCol - col))];
            }
          }
        }
        else if ((ops[op] & 0x2) == 2)
        {
          for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
              out[(row * w + col)] = data[(headerLen + (lastRow - row) * w + col)];
            }
          }
        }
        else if ((ops[op] & 0x4) == 4)
        {
          // Bit 4 turns the image 90° clockwise; output index i is read as row i / h and column i
          // % h of the turned image, whose width is the old height.
          for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
              out[(row * w + col)] = data[(headerLen + (lastRow - (row * w + col) % h) * w + (row * w + col) / h)];
            }
          }
        }
        else if ((ops[op] & 0x10) == 16)
        {
          // Bit 16 turns the image 90° counterclockwise the same way.
          for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
              out[(row * w + col)] = data[(headerLen + (row * w + col) % h * w + (lastCol - (row * w + col) / h))];
            }
          }
        }
        // Bit 8 rebuilds out as data's pixels in reverse order, a 180° turn. That replaces this
        // operation's earlier result unless bit 32 first copies it into data, so the turn applies
        // on top of it.
        if (((ops[op] & 0x8) == 8) || ((ops[op] & 0x20) == 32))
        {
          if ((ops[op] & 0x20) == 32) {
            System.arraycopy(out, 0, data, headerLen, out.length);
          }
          for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
              out[(row * w + col)] = data[(headerLen + out.length - 1 - (row * w + col))];
            }
          }
        }
        // Between operations the result is copied back into data, so the next operation works on
        // it.
        if (op < ops.length - 1) {
          System.arraycopy(out, 0, data, headerLen, out.length);
        }
        // Rotations swap width and height before the next operation computes its last row and
        // column.
        if (((ops[op] & 0x4) == 4) || ((ops[op] & 0x10) == 16))
        {
          int swap = w;
          w = h;
          h = swap;
        }
      }
      System.arraycopy(out, 0, data, headerLen, out.length);
    }
    data[2] = ((byte)(w >> 8 & 0xFF));
    data[3] = ((byte)(w & 0xFF));
    data[4] = ((byte)(h >> 8 & 0xFF));
    data[5] = ((byte)(h & 0xFF));
    return data;
  }
  
  /**
   * Edges are inclusive, so boxes that only touch count as overlapping; a box at 0 with width 1024
   * overlaps one starting at 1024.
   */
  public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    if ((by + bh >= ay) && (by <= ay + ah) && (bx + bw >= ax) && (bx <= ax + aw)) {
      return true;
    }
    return false;
  }
  
  // Fixed-point multiply with 10 fractional bits
  public static final int fixedMul(int x, int y)
  {
    int negative = 0;
    if (((x < 0) && (y > 0)) || ((x > 0) && (y < 0))) {
      negative = 1;
    }
    if (x < 0) {
      x = -x;
    }
    if (y < 0) {
      y = -y;
    }
    // The product is formed in long before the shift, so 1536 × 2048 (1.5 × 2.0) gives 3072 (3.0)
    // without overflow. Negative results are shifted after negation, which rounds toward negative
    // infinity.
    if (negative != 0) {
      return (int)(-((long)x * y) >> 10);
    }
    return (int)((long)x * y >> 10);
  }
  
  // Fixed-point divide with 10 fractional bits
  public static final int fixedDiv(int x, int y)
  {
    int negative = 0;
    if (((x < 0) && (y > 0)) || ((x > 0) && (y < 0))) {
      negative = 1;
    }
    if (x < 0) {
      x = -x;
    }
    if (y < 0) {
      y = -y;
    }
    // The dividend is widened and shifted first: 3072 / 2048 gives 1536 (1.5). A divisor of 0
    // throws ArithmeticException.
    if (negative != 0) {
      return (int)-(((long)x << 10) / y);
    }
    return (int)(((long)x << 10) / y);
  }
  
  // Fixed-point square root by Newton iteration, at most 10 steps
  public static final int fixedSqrt(int value)
  {
    if (value == 0) {
      return 0;
    }
    int previous = 0;
    // The first guess averages the value and 1.0. For 4096 (4.0) the guesses run 2560, 2099, 2048,
    // and 2048 again stops the loop, returning 2.0.
    int guess = value + 1024 >> 1;
    int iter = 0;
    for (; (iter < 10) && (previous != guess); iter++)
    {
      previous = guess;
      guess = guess + fixedDiv(value, guess) >> 1;
    }
    return guess;
  }
}
