/*
 * Runs one first-person shooting scene. loadGlobalData reads shared tables from global.zip,
 * loadScene reads a level from a numbered scene archive, and initMap, buildFloorBands and
 * buildWallShades then build the per-tile occupancy grid and the fog-shaded colour tables. Each
 * tick, update advances the player, enemy AI, bullets, tracers and hit effects; render projects
 * and depth-sorts walls and sprites and then draws the HUD; handleKey turns key events into the
 * player's input bits. All of these share the level's entity array (the level's own entities, then
 * 100 spare slots for bullets, tracers and effects) and the tileFlags grid. In that grid, bit 1
 * marks walls, bit 2 blocking props, bit 4 enemies and bit 8 the player, on 16-unit tiles where
 * each actor covers a 2x2 block.
 */
import java.io.InputStream;
import java.util.Random;

public final class GameScene2
{
  /**
   * Receives the health and regenRate values read near the start of global data.
   */
  Cell baseStats = new Cell();
  /**
   * Distance per tick that the player moves through steerAroundObstacles. turnStep is the degrees
   * turned per tick before update halves or divides it for scope and aim lock; reset restores 10
   * and 5, and loadGlobalData replaces both.
   */
  int moveStep;
  int turnStep;
  /**
   * Camera and projection settings. focalLength is the live value, which is baseFocalLength
   * multiplied by the zoom level while scoped, and shiftBits is the left shift applied to world
   * deltas before projecting them.
   */
  HudState view = new HudState();
  /**
   * Eight image ids, indexed by the entries of a weapon's flashFrames table when a muzzle flash is
   * drawn.
   */
  private IconTable flashIcons = new IconTable();
  private int spriteTypeCount;
  /**
   * Indexed by Entity.typeIndex for kind-4 sprites; holds animation tables, AI tuning and whether
   * the sprite is a shootable target.
   */
  PlayerState[] spriteTypes;
  private int tileSetCount;
  private TileSet[] tileSets;
  int weaponTypeCount;
  /**
   * Indexed by player.weaponIndex in update, render and handleKey.
   */
  VehicleType[] weaponTypes;
  int itemCount;
  PropEntry[] items;
  private int characterClassCount;
  /**
   * Indexed by player.classIndex; every field is a percentage applied to damage, points, AI
   * cooldown, sight range or fire rate.
   */
  ShortRect[] characterClasses;
  /**
   * Current level. Its entities array holds entityCount level entities followed by 100 spare
   * slots.
   */
  GameMap level;
  /**
   * Run-length list of floor rows; entry [i][0] is a row count and [i][1] a packed RGB colour, and
   * only the first floorBandCount entries are valid.
   */
  private int[][] floorBands;
  private int floorBandCount;
  /**
   * Packed RGB per wall colour (6), shade (0 lit, 1 halved) and fog row (view.floorHeight rows).
   */
  private int[][][] wallShades;
  boolean showWeapon;
  boolean showWalls;
  /**
   * When set, render drops wall columns already covered by nearer walls before drawing.
   */
  boolean cullHiddenWalls;
  Actor player = new Actor();
  /**
   * Selects the row of floorColors, so it must stay below that table's 15 entries.
   */
  private int sceneIndex;
  /**
   * Counts update ticks. It is reset to 0 when the level completes, so the end-of-level delay
   * starts from 0, and enemy fire timing uses it modulo 100.
   */
  int frameCounter;
  int screenWidth;
  int screenHeight;
  /**
   * While set, nextRandom and render's flash roll read replayInputs instead of Random, and heading
   * rounding in update switches to truncation.
   */
  boolean replayMode;
  int lapCount;
  int bestLapTime;
  int raceTime;
  short timerSeconds;
  short timerRemainder;
  short timerFrames;
  /**
   * Ring of 512 pre-recorded rolls consumed by nextRandom at replayIndex.
   */
  int[] replayInputs;
  int[] startTimes;
  int[] startPositions;
  int hitFlags;
  int replayIndex;
  int bonusCounter;
  int killCount;
  private boolean redrawMap;
  private boolean redrawHud;
  private boolean redrawSprites;
  private boolean redrawTrack;
  private boolean redrawTimers;
  /**
   * Receives mode and frame changes for the end of a level and short messages through showMessage.
   */
  EventSink eventSink;
  /**
   * Created lazily on the first nextRandom call outside replay mode and shared by every scene
   * instance.
   */
  private static Random random = null;

  /**
   * Four effect types, indexed by an effect entity's typeIndex: ticks shown, frames stacked in the
   * sheet, sheet image id and how far above the owner's base the sheet is drawn.
   */
  private static final int[] effectDurations = {3, 3, 3, 2};
  private static final int[] effectFrameCounts = {3, 1, 3, 2};
  private static final int[] effectImageIds = {1015, 1014, 1015, 1016};
  private static final int[] effectHeights = {80, 80, 70, 50};
  /**
   * Base floor colour per scene, blended toward the level's fog colour by buildFloorBands.
   */
  private static final int[][] floorColors = {{214, 174, 132}, {140, 134, 115}, {140, 150, 74}, {214, 247, 255}, {198, 190, 173}, {198, 190, 173}, {173, 150, 115}, {140, 150, 74}, {214, 174, 132}, {140, 134, 115}, {214, 174, 132}, {214, 247, 255}, {198, 190, 173}, {140, 134, 115}, {173, 150, 115}};
  /**
   * Maps a wall's typeIndex / 3 to a row of wallColors; for example, typeIndex 8 gives 8 / 3 = 2
   * and row 1.
   */
  private static final int[] wallColorIndex = {0, 0, 1, 0, 2, 3, 1, 1, 4, 5};
  private static final int[][] wallColors = {{187, 181, 171}, {218, 190, 171}, {133, 132, 104}, {190, 159, 123}, {196, 182, 159}, {111, 108, 109}};


  /**
   * Drops the loaded tables and level and restores default steps, display switches and replay
   * state. The player's template is cleared while it is detached from any map and is then pointed
   * back at this scene. All type counts go to zero.
   */
  public final void reset()
  {
    this.flashIcons.ids = null;
    this.flashIcons = null;
    this.baseStats = null;
    if (this.level != null) {
      this.level.tileFlags = null;
      this.level.entities = null;
      this.level = null;
    }
    this.spriteTypes = null;
    this.tileSets = null;
    this.weaponTypes = null;
    this.items = null;
    this.characterClasses = null;
    this.player.template = null;
    this.player.attachToMap(null);
    this.player.template = this;
    this.level = null;
    this.spriteTypeCount = 0;
    this.tileSetCount = 0;
    this.weaponTypeCount = 0;
    this.itemCount = 0;
    this.characterClassCount = 0;
    this.turnStep = 5;
    this.moveStep = 10;
    this.frameCounter = 0;
    this.cullHiddenWalls = true;
    this.showWalls = true;
    this.showWeapon = true;
    this.replayMode = false;
    this.replayInputs = null;
    this.startTimes = null;
    this.startPositions = null;
  }

  /**
   * Reads and decompresses global.zip into at most 4480 bytes and walks the result with one
   * cursor, pos. Every multi-byte value is little-endian, and the order and widths of the reads
   * are the file format, so one wrong width shifts every later field. The sections are, in order:
   * a header, sprite types, tile sets, flash icons, weapon types, items, character classes and
   * camera settings. It returns true in every case; a read exception is swallowed and leaves count
   * at 0.
   */
  public final boolean loadGlobalData()
  {
    byte[] data = new byte[4480];
    InputStream resourceAsStream = getClass().getResourceAsStream("global.zip");
    int count = 0;
    try {
      count = ImageCache.readFully(resourceAsStream, data);
      resourceAsStream.close();
    }
    catch (Exception exception) {} byte[] decoded = ZipDecoder.decode(data, count, null);
    this.player.template = this;
    int pos = 0;
    // The first four bytes of the decoded data are skipped.
    pos += 4;
    // Low byte first: bytes 0x2C and 0x01 give 0x2C | 0x01 << 8 = 300.
    this.baseStats.health = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    this.baseStats.regenRate = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    this.moveStep = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    this.turnStep = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    // A 32-bit count; a count of zero or less allocates nothing and skips the loop.
    this.spriteTypeCount = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8 | (0xFF & decoded[pos++]) << 16 | (0xFF & decoded[pos++]) << 24;
    if (this.spriteTypeCount > 0) {
      // Each sprite-type record takes 128 bytes: 8 for image and pivot, 88 for the frame table, 15
      // of behaviour values, 1 skipped, 4 of points, 2 of melee range and 10 skipped.
      this.spriteTypes = new PlayerState[this.spriteTypeCount]; int i;
      for (i = 0; i < this.spriteTypeCount; i++) {
        this.spriteTypes[i] = new PlayerState();
        this.spriteTypes[i].imageId = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
        this.spriteTypes[i].frameCount = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].stride = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].pivotX = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.spriteTypes[i].pivotY = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        // 11 animation rows of 8 bytes each. In render, byte 0 of a row is its frame count and
        // bytes 1 to 7 are sheet cells; rows 0-3 are the four idle facings, 4-7 the moving
        // facings, 8 the hit reaction, 9 the critical hit and 10 the dead pose.
        for (int i1 = 0; i1 < 11; i1++) {
          for (int i2 = 0; i2 < 8; i2++) {
            this.spriteTypes[i].frames[i1][i2] = (byte)(0xFF & decoded[pos++]);
          }
        }
        this.spriteTypes[i].isTarget = (decoded[pos++] != 0);
        this.spriteTypes[i].fireRate = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].sightRange = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.spriteTypes[i].spread = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].moveSpeed = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].cooldownBase = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].cooldownSpread = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].offsetBase = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].offsetSpread = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].maxHp = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.spriteTypes[i].solid = (decoded[pos++] != 0);
        this.spriteTypes[i].bulletWidth = (byte)(0xFF & decoded[pos++]);
        this.spriteTypes[i].bulletHeight = (byte)(0xFF & decoded[pos++]);
        // One byte is skipped, then points is read through explicit offsets and the cursor is
        // advanced by 4 by hand.
        pos++;
        this.spriteTypes[i].points = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
        pos += 4;
        this.spriteTypes[i].meleeRange = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        pos += 10;
      } 
    } 
    // Each tile-set record is 2 skipped bytes followed by 22 data bytes.
    this.tileSetCount = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
    pos += 4;
    if (this.tileSetCount > 0) { this.tileSets = new TileSet[this.tileSetCount]; int i;
      for (i = 0; i < this.tileSetCount; i++) {
        this.tileSets[i] = new TileSet();
        pos++;
        pos++;
        for (int i1 = 0; i1 < 22; i1++) {
          this.tileSets[i].data[i1] = (byte)(0xFF & decoded[pos++]);
        }
      }  }
    // Four bytes sit between the tile sets and the flash icon table.
    pos++;
    pos++;
    pos += 2;
    int i;
    // Eight 4-byte entries; the first two bytes of each are skipped and the last two hold the
    // image id.
    for (i = 0; i < 8; i++) {
      pos += 2;
      this.flashIcons.ids[i] = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    } 
    // Each weapon record takes 156 bytes: 28 of scalars and flash data, then 32 bytes of bob
    // offsets and 96 bytes of recoil path.
    this.weaponTypeCount = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
    pos += 4;
    if (this.weaponTypeCount > 0) { this.weaponTypes = new VehicleType[this.weaponTypeCount];
      for (i = 0; i < this.weaponTypeCount; i++) {
        this.weaponTypes[i] = new VehicleType();
        this.weaponTypes[i].imageId = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
        this.weaponTypes[i].hudImageId = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
        pos++;
        pos++;
        this.weaponTypes[i].bobLength = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].recoilLength = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].shotTicks = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].zoomLevel = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].maxRange = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
        this.weaponTypes[i].aimAngle = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.weaponTypes[i].baseDamage = 0xFF & decoded[pos++];
        this.weaponTypes[i].dropOff = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].flashX = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].flashY = (byte)(0xFF & decoded[pos++]);
        this.weaponTypes[i].flashCount = (byte)(0xFF & decoded[pos++]);
        // Five indices into flashIcons; render picks one with roll % flashCount, so only the first
        // flashCount entries are used.
        for (int i1 = 0; i1 < 5; i1++) {
          this.weaponTypes[i].flashFrames[i1] = (byte)(0xFF & decoded[pos++]);
        }
        this.weaponTypes[i].price = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
        pos += 4;
        // Sixteen (dx, dy) bob steps are used while moving, indexed by ticks % bobLength. Then
        // come 32 (dx, dy, push) recoil steps, indexed by ticks clamped to recoilLength - 1; push
        // moves the camera forward in render.
        for (int i2 = 0; i2 < 16; i2++) {
          this.weaponTypes[i].bobOffsets[i2][0] = (byte)(0xFF & decoded[pos++]);
          this.weaponTypes[i].bobOffsets[i2][1] = (byte)(0xFF & decoded[pos++]);
        } 
        for (int i3 = 0; i3 < 32; i3++) {
          this.weaponTypes[i].recoilPath[i3][0] = (byte)(0xFF & decoded[pos++]);
          this.weaponTypes[i].recoilPath[i3][1] = (byte)(0xFF & decoded[pos++]);
          this.weaponTypes[i].recoilPath[i3][2] = (byte)(0xFF & decoded[pos++]);
        }
      }  }
    // Each item record is 2 skipped bytes, a 16-bit armor value, a 32-bit cost, a hide flag and 7
    // skipped bytes, 16 bytes in all.
    this.itemCount = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
    pos += 4;
    if (this.itemCount > 0) { this.items = new PropEntry[this.itemCount];
      for (i = 0; i < this.itemCount; i++) {
        this.items[i] = new PropEntry();
        pos++;
        pos++;
        this.items[i].armor = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.items[i].baseCost = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
        pos += 4;
        this.items[i].hides = (decoded[pos++] != 0);
        pos += 7;
      }  }
    // Each class record is eight 16-bit percentages, 16 bytes in all.
    this.characterClassCount = 0xFF & decoded[pos] | (0xFF & decoded[pos + 1]) << 8 | (0xFF & decoded[pos + 2]) << 16 | (0xFF & decoded[pos + 3]) << 24;
    pos += 4;
    if (this.characterClassCount > 0) { this.characterClasses = new ShortRect[this.characterClassCount];
      for (i = 0; i < this.characterClassCount; i++) {
        this.characterClasses[i] = new ShortRect();
        this.characterClasses[i].healthScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].damageScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].regenScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].pointScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].priceScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].fireScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].cooldownScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
        this.characterClasses[i].sightScale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      }  }
    // 532 bytes (4 + 8 + 8 + 256 + 256) are skipped before the camera block.
    pos += 4;
    pos += 8;
    pos += 8;
    pos += 256;
    pos += 256;
    // view.scale multiplies the level's world size to bound the ray marches in update.
    this.view.scale = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    pos++;
    pos++;
    pos++;
    pos++;
    this.view.cameraHeight = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    this.view.floorHeight = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    this.view.horizon = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    this.view.baseFocalLength = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    // This final read does not advance pos because nothing follows it.
    this.view.shiftBits = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos]) << 8);
    return true;
  }

  /* Returns the first free slot after the level entities (tracers, bullets and hit effects are busy). */
  public final Entity allocEntity() {
    // Callers overwrite kind, frame and the fields they need; every other field keeps whatever the
    // slot's previous use left in it.
    Entity entity = null;
    int first = this.level.entityCount;
    int end = first + 100;
    Entity[] entities = this.level.entities;
    for (int k = first; k < end; k++) {
      entity = entities[k];
      if (entity.kind != 7 && entity.kind != 5 && entity.kind != 6) {
        break;
      }
    }
    return entity;
  }

  /**
   * In replay mode the values come from replayInputs in order and the index wraps after entry 511,
   * so a replay matches only if the calls happen in the same order. Otherwise the shared Random is
   * created on first use and negative values are negated before callers reduce them with %.
   */
  private int nextRandom()
  {
    if (this.replayMode) {
      int value = this.replayInputs[this.replayIndex++];
      if (this.replayIndex == 512) this.replayIndex = 0; 
      return value;
    }
    if (random == null) random = new Random(); 
    int value = random.nextInt();
    if (value < 0) value = -value; 
    return value;
  }

  /**
   * Moves a 2x2-tile actor from (fromX, fromY) by distance along angle, pushes it back out of any
   * blocked tiles and writes the final position to result[0] and result[1]. The actor's own
   * occupancy bit (4 for enemies, 8 for the player) is cleared first so it cannot block itself,
   * then set again at the final spot. For the player it returns a non-target sprite met on a
   * corner, which update treats as touched; in every other case it returns null.
   */
  public final Entity steerAroundObstacles(int angle, int distance, int fromX, int fromY, int[] result, boolean enemy) {
    boolean[] blocked = new boolean[4];
    byte[] cornerFlags = new byte[4];
    int[] cornerCols = new int[4];
    int[] cornerRows = new int[4];
    Entity candidate = null;
    Entity found = null;

    GameMap gameMap = this.level;
    byte[][] tileFlags = gameMap.tileFlags;
    // An actor at (x, y) covers the tiles from ((x - 8) / 16, (y - 8) / 16) one step right and
    // down; x = 40 gives columns 2 and 3.
    int tileCol = (fromX - 8) / 16;
    int tileRow = (fromY - 8) / 16;
    if (enemy) {
      tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] & 0xFFFFFFFB);
      tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] & 0xFFFFFFFB);
      tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] & 0xFFFFFFFB);
      tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] & 0xFFFFFFFB);
    } else {
      tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] & 0xFFFFFFF7);
      tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] & 0xFFFFFFF7);
      tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] & 0xFFFFFFF7);
      tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] & 0xFFFFFFF7);
    } 
    // Trig values are scaled by 65536, so >> 16 turns cos * distance back into world units.
    int newX = fromX + (Trig.cos(angle) * distance >> 16);
    int newY = fromY + (Trig.sin(angle) * distance >> 16);

    // Clamping 16 units inside the map keeps every ±16 corner probe below within tileFlags.
    int mapWidth = gameMap.tileCols << 4;
    int mapHeight = gameMap.tileRows << 4;
    if (newX < 16) newX = 16; 
    if (newX >= mapWidth - 16) newX = mapWidth - 16 - 1; 
    if (newY < 16) newY = 16; 
    if (newY >= mapHeight - 16) newY = mapHeight - 16 - 1; 
    // centerRow is used only to break the tie when two diagonal corners are blocked.
    int centerRow = newY / 16;
    // The probes are, in order, top-left (0), top-right (1), bottom-right (2) and bottom-left (3),
    // each 16 units from the new centre.
    cornerCols[0] = (newX - 16) / 16;
    cornerRows[0] = (newY - 16) / 16;
    cornerCols[1] = (newX + 16) / 16;
    cornerRows[1] = (newY - 16) / 16;
    cornerCols[2] = (newX + 16) / 16;
    cornerRows[2] = (newY + 16) / 16;
    cornerCols[3] = (newX - 16) / 16;
    cornerRows[3] = (newY + 16) / 16;
    // The corner flags are copied so that the player branch can ignore a touched sprite without
    // changing the grid.
    for (int corner = 0; corner < 4; corner++) {
      cornerFlags[corner] = tileFlags[cornerRows[corner]][cornerCols[corner]];
    }

    if (!enemy) {
      // the player may run into a non-target sprite standing on a blocked corner
      int corner = 0;
      // Finds the first corner carrying bit 2, which is set both by static props and by non-target
      // sprites.
      while (corner < 4 && (cornerFlags[corner] & 0x2) != 2) {
        corner++;
      }
      if (corner != 4) {
        int col = cornerCols[corner];
        int row = cornerRows[corner];
        int e;
        for (e = 0; e < gameMap.entityCount; e++) {
          // Matches a non-target sprite whose 2x2 footprint contains that corner tile. Target
          // sprites and kind-0 props are never returned.
          if ((candidate = gameMap.entities[e]).kind == 4 && !this.spriteTypes[candidate.typeIndex].isTarget) {
            int ex = (candidate.x - 8) / 16;
            int ey = (candidate.y - 8) / 16;
            if ((col == ex || col == ex + 1) && (row == ey || row == ey + 1)) {
              break;
            }
          }
        }
        if (e < gameMap.entityCount) {
          found = candidate;
          // Clearing bit 2 in the copy lets the player walk onto the sprite instead of being
          // pushed back by it.
          cornerFlags[corner] = (byte)(cornerFlags[corner] & 0xFFFFFFFD);
        }
      }
    }
    // Any set bit blocks, including other actors' occupancy bits 4 and 8.
    for (int corner = 0; corner < 4; corner++) {
      blocked[corner] = (cornerFlags[corner] != 0);
    }
    // Resolution snaps to 32-unit cells (pairs of tiles). (col / 2 << 5) - 16 puts the right edge
    // on the left boundary of the blocked cell: cornerCols[1] = 9 gives 4 * 32 - 16 = 112, whose
    // right edge is 128. (col / 2 + 1 << 5) + 16 puts the left edge just past the cell:
    // cornerCols[0] = 5 gives 3 * 32 + 16 = 112, whose left edge is 96.
    if (blocked[0]) {
      if (blocked[2]) {
        if (blocked[1]) {
          newX = (cornerCols[1] / 2 << 5) - 16;
          newY = (cornerRows[0] / 2 + 1 << 5) + 16;
        }
        else if (blocked[3]) {
          newX = (cornerCols[0] / 2 + 1 << 5) + 16;
          newY = (cornerRows[3] / 2 << 5) - 16;
        }
        else if ((tileFlags[centerRow][cornerCols[1]] != 0)) {
          newX = (cornerCols[1] / 2 << 5) - 16;
          newY = (cornerRows[0] / 2 + 1 << 5) + 16;
        } else {
          newX = (cornerCols[0] / 2 + 1 << 5) + 16;
          newY = (cornerRows[3] / 2 << 5) - 16;
        }
      } else {
        if (blocked[1]) {
          newY = (cornerRows[0] / 2 + 1 << 5) + 16;
        }
        if (blocked[3]) {
          newX = (cornerCols[0] / 2 + 1 << 5) + 16;
        }
        if (!blocked[1] && !blocked[3]) {
          // Only the top-left corner is blocked, so the axis needing the shorter push wins. With
          // newX - 16 = 100 and newY - 16 = 120, the pushes are 32 - 4 = 28 and 32 - 24 = 8, so
          // only y moves.
          if (32 - (newX - 16) % 32 < 32 - (newY - 16) % 32) {
            newX = (cornerCols[0] / 2 + 1 << 5) + 16;
          } else {
            newY = (cornerRows[0] / 2 + 1 << 5) + 16;
          }
        }
      }
    }
    else if (blocked[1]) {
      if (blocked[3]) {
        if (blocked[2]) {
          newX = (cornerCols[1] / 2 << 5) - 16;
          newY = (cornerRows[3] / 2 << 5) - 16;
        } else if ((tileFlags[centerRow][cornerCols[1]] != 0)) {
          newX = (cornerCols[1] / 2 << 5) - 16;
          newY = (cornerRows[3] / 2 << 5) - 16;
        } else {
          newY = (cornerRows[0] / 2 + 1 << 5) + 16;
          newX = (cornerCols[0] / 2 + 1 << 5) + 16;
        }
      } else if (blocked[2]) {
        newX = (cornerCols[1] / 2 << 5) - 16;
      } else if ((newX + 16) % 32 < 32 - (newY - 16) % 32) {
        newX = (cornerCols[1] / 2 << 5) - 16;
      } else {
        newY = (cornerRows[1] / 2 + 1 << 5) + 16;
      }
    }
    else if (blocked[2]) {
      if (blocked[3]) {
        newY = (cornerRows[3] / 2 << 5) - 16;
      }
      else if ((newX + 16) % 32 < (newY + 16) % 32) {
        newX = (cornerCols[2] / 2 << 5) - 16;
      } else {
        newY = (cornerRows[2] / 2 << 5) - 16;
      }
    }
    else if (blocked[3]) {
      if (32 - (newX + 16) % 32 < (newY + 16) % 32) {
        newX = (cornerCols[3] / 2 + 1 << 5) + 16;
      } else {
        newY = (cornerRows[3] / 2 << 5) - 16;
      }
    }

    // The position is not probed again after snapping; occupancy is simply marked at the resolved
    // spot.
    tileCol = (newX - 8) / 16;
    tileRow = (newY - 8) / 16;
    if (enemy) {
      tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] | 0x4);
      tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] | 0x4);
      tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] | 0x4);
      tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] | 0x4);
    } else {
      tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] | 0x8);
      tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] | 0x8);
      tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] | 0x8);
      tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] | 0x8);
    }
    result[0] = newX;
    result[1] = newY;
    return found;
  }

  /**
   * Restores the level to its start state. It clears every tile flag and zeroes the progress
   * counters, re-marks tiles from the level entities, resets sprites to their spawn position,
   * heading and sleep state (targets at full hp), and marks all 100 spare slots free with kind -1.
   * It then calls GameMap.setupLevel, restores the base focal length and clears the redraw flags.
   * It needs tileFlags already allocated, as initMap does.
   */
  public final void rebuildMap() {
    GameMap gameMap = this.level;

    int mapCols = gameMap.tileCols;
    int mapRows = gameMap.tileRows;
    byte[][] tileFlags = gameMap.tileFlags;
    for (int b = 0; b < mapRows; b++) {
      for (int b2 = 0; b2 < mapCols; b2++) {
        tileFlags[b][b2] = 0;
      }
    }

    gameMap.targetCount = 0;
    gameMap.destroyedCount = 0;
    gameMap.elapsedTicks = 0;
    gameMap.touchableCount = 0;
    gameMap.touchedCount = 0;
    gameMap.complete = false;
    int e;
    int entityCount = gameMap.entityCount;
    for (e = 0; e < entityCount; e++) {
      Entity entity = gameMap.entities[e];
      // Kind-0 props block with bit 2 and carry no other setup.
      if (entity.kind == 0) {
        int tileCol = (entity.x - 8) / 16;
        int tileRow = (entity.y - 8) / 16;
        entity.state = 0;
        tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] | 0x2);
        tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] | 0x2);
        tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] | 0x2);
        tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] | 0x2);
        continue;
      }
      if (entity.kind == 4) {
        int tileCol = (entity.x - 8) / 16;
        int tileRow = (entity.y - 8) / 16;

        // Sprites whose type has solid set mark no tiles. The others mark bit 4 if they are
        // targets and bit 2 if not; bit 2 is what lets the player touch them through
        // steerAroundObstacles.
        if (!this.spriteTypes[entity.typeIndex].solid) {
          if (this.spriteTypes[entity.typeIndex].isTarget) {
            tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] | 0x4);
            tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] | 0x4);
            tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] | 0x4);
            tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] | 0x4);
          } else {
            tileFlags[tileRow][tileCol] = (byte)(tileFlags[tileRow][tileCol] | 0x2);
            tileFlags[tileRow + 1][tileCol] = (byte)(tileFlags[tileRow + 1][tileCol] | 0x2);
            tileFlags[tileRow][tileCol + 1] = (byte)(tileFlags[tileRow][tileCol + 1] | 0x2);
            tileFlags[tileRow + 1][tileCol + 1] = (byte)(tileFlags[tileRow + 1][tileCol + 1] | 0x2);
          }
        }

        // x, y and startHeading are the spawn values; posX, posY and heading are the live ones
        // that update moves.
        entity.state = 0;
        entity.posX = entity.x;
        entity.posY = entity.y;
        entity.heading = entity.startHeading;
        entity.awake = false;
        PlayerState spriteType = this.spriteTypes[entity.typeIndex];
        // These counts are the goals the HUD counter shows and that update compares with
        // destroyedCount and touchedCount to complete the level.
        if (spriteType.isTarget) {
          entity.hp = spriteType.maxHp;
          gameMap.targetCount++;
        } else {
          gameMap.touchableCount++;
        }
        ScaledImage spriteImage = ImageCache.getImage(spriteType.imageId);
        // The height of one frame times stride; an image 240 high with frameCount 6 and stride 2
        // gives 240 / 6 * 2 = 80.
        entity.height = (short)(spriteImage.height / spriteType.frameCount * spriteType.stride);
        entity.frameTotal = spriteType.stride;
        entity.shiftX = spriteImage.width * spriteType.stride;
        continue;
      }
      // Walls are two tiles thick. For a wall from (160, 32) to (160, 96), col = 10, row = 2 and
      // endRow = 6, so it fills columns 8 and 9 over rows 2 to 5.
      if (entity.kind == 1) {
        // mark the wall segment'tileCol tiles as solid
        int col = entity.x / 16;
        int row = entity.y / 16;
        int endCol = entity.targetX / 16;
        int endRow = entity.targetY / 16;
        int cols;
        int rows;
        if (col == endCol) {
          if (endRow < row) {
            cols = 2;
            rows = row - endRow;
            row = endRow;
            // A non-zero startHeading extends the marked block by two tiles at one end.
            if (entity.startHeading != 0) {
              rows += 2;
              row -= 2;
            }
          } else {
            cols = 2;
            rows = endRow - row;
            col -= 2;
            if (entity.startHeading != 0) {
              rows += 2;
            }
          }
        } else if (endCol < col) {
          cols = col - endCol;
          rows = 2;
          row -= 2;
          col = endCol;
          if (entity.startHeading != 0) {
            col -= 2;
            cols += 2;
          }
        } else {
          cols = endCol - col;
          rows = 2;
          if (entity.startHeading != 0) {
            cols += 2;
          }
        }
        for (int b5 = 0; b5 < rows; b5++) {
          for (int b = 0; b < cols; b++) {
            tileFlags[row + b5][col + b] = (byte)(tileFlags[row + b5][col + b] | 0x1);
          }
        }

        // Fixed wall height, used by render to scale wall columns.
        entity.height = 192;

        // Length along the wall's axis; the example above gives |32 - 96| = 64.
        int wallLength = entity.x - entity.targetX;
        if (entity.x == entity.targetX) {
          wallLength = entity.y - entity.targetY;
        }
        if (wallLength < 0) wallLength = -wallLength;
        entity.length = (short)wallLength;
      }
    }
    // Frees the spare slots so that allocEntity can hand them out again.
    for (e = entityCount; e < entityCount + 100; e++) {
      gameMap.entities[e].kind = -1;
    }
    GameMap.setupLevel(gameMap);

    this.view.focalLength = this.view.baseFocalLength;
    this.redrawTimers = false;
    this.redrawMap = false;
    this.redrawHud = false;
    this.redrawSprites = false;
    this.redrawTrack = false;
  }

  /**
   * Drops any current level, then reads the scene archive whose number is index + 1 into at most
   * 20480 bytes and decodes a little-endian header followed by one record per entity. It sets
   * sceneIndex, which later selects the floor colour. The tile grid is not built here, so initMap
   * must follow. It returns true in every case.
   */
  public final boolean loadScene(int index) {
    if (this.level != null) {
      this.level.tileFlags = null;
      this.level.entities = null;
      this.level = null;
    }
    this.sceneIndex = index;
    byte[] data = new byte[20480];
    // Index 0 opens scene1.zip.
    String fileName = new StringBuffer("scene").append(index + 1).append(".zip").toString();
    InputStream inputStream = getClass().getResourceAsStream(fileName);
    int count = 0;
    try {
      count = ImageCache.readFully(inputStream, data);
      inputStream.close();
    }
    catch (Exception exception) {}
    byte[] decoded = ZipDecoder.decode(data, count, null);
    int pos = 0;
    this.level = new GameMap();
    this.level.startX = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.startY = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.startHeading = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.background = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.skyColor = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    // Expands 16-bit 5-6-5 colour to packed RGB; 0xFFFF becomes 0xF80000 | 0xFC00 | 0xF8 =
    // 0xF8FCF8.
    this.level.skyColor = (this.level.skyColor & 0xF800) << 8 | (this.level.skyColor & 0x7E0) << 5 | (this.level.skyColor & 0x1F) << 3;
    this.level.groundColor = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.groundColor = (this.level.groundColor & 0xF800) << 8 | (this.level.groundColor & 0x7E0) << 5 | (this.level.groundColor & 0x1F) << 3;
    this.level.worldWidth = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.worldHeight = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    // Two bytes between the world height and the entity count are skipped.
    pos += 2;
    this.level.entityCount = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.fogColor = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.fogColor = (this.level.fogColor & 0xF800) << 8 | (this.level.fogColor & 0x7E0) << 5 | (this.level.fogColor & 0x1F) << 3;
    this.level.fadeAmount = 0xFF & decoded[pos++];
    this.level.fadeBoost = ((0xFF & decoded[pos++]) != 0);
    this.level.tileCols = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.tileRows = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.timeLimit = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.levelType = 0xFF & decoded[pos++];
    pos++;
    this.level.boundsLeft = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.boundsTop = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.boundsWidth = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.boundsHeight = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;
    this.level.stageExp = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8 | (0xFF & decoded[pos++]) << 16 | (0xFF & decoded[pos++]) << 24;

    // A count of 16-bit words to skip, so the cursor moves by twice that many bytes.
    int skipCount = 0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8;

    pos += skipCount << 1;
    // The array holds 100 slots beyond the level's entities for bullets, tracers and effects
    // created at run time.
    this.level.entities = new Entity[this.level.entityCount + 100];
    int e;
    for (e = 0; e < this.level.entityCount + 100; e++) {
      this.level.entities[e] = new Entity();
    }
    for (e = 0; e < this.level.entityCount; e++) {
      // Each entity record is 24 bytes: a 16-bit kind, an 8-bit type, a skipped byte and ten
      // 16-bit fields. sizeY is read before sizeX.
      this.level.entities[e].kind = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].typeIndex = (short)(0xFF & decoded[pos++]);
      pos++;
      this.level.entities[e].x = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].y = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].targetX = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].targetY = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].length = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].startHeading = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].offsetX = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].offsetY = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].sizeY = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
      this.level.entities[e].sizeX = (short)(0xFF & decoded[pos++] | (0xFF & decoded[pos++]) << 8);
    }
    return true;
  }

  /**
   * Builds the floor gradient from view.floorHeight rows, each blended from the scene's floor
   * colour toward the fog colour, then merges equal neighbouring colours into bands so render
   * fills one rectangle per band. It needs loadScene (fog colour and fade) and loadGlobalData
   * (floor height) first.
   */
  public final boolean buildFloorBands() {
    this.floorBands = new int[this.view.floorHeight][2];

    short rows = this.view.floorHeight;
    int fogRed = this.level.fogColor >> 16 & 0xFF;
    int fogGreen = this.level.fogColor >> 8 & 0xFF;
    int fogBlue = this.level.fogColor & 0xFF;
    int floorRed = floorColors[this.sceneIndex][0];
    int floorGreen = floorColors[this.sceneIndex][1];
    int floorBlue = floorColors[this.sceneIndex][2];
    int fade = this.level.fadeAmount;
    int row;
    for (row = 0; row < rows; row++) {
      // Fog grows with the square of the row: with rows = 100, fade = 50 and row = 50, it is 3 *
      // 50 * 50 * 50 / 100 / 100 = 37 percent. fadeBoost adds a flat fade / 2, and the total is
      // capped at 100.
      int fog = 3 * row * row * fade / rows / rows;

      if (this.level.fadeBoost) {
        fog += fade / 2;
      }
      if (fog > 100) fog = 100;

      int red = (fogRed * fog + floorRed * (100 - fog)) / 100 & 0xFF;
      int green = (fogGreen * fog + floorGreen * (100 - fog)) / 100 & 0xFF;
      int blue = (fogBlue * fog + floorBlue * (100 - fog)) / 100 & 0xFF;

      // Rows are stored in reverse, so entry 0 (drawn first, nearest the horizon) gets the most
      // fog.
      this.floorBands[rows - row - 1][0] = 1;
      this.floorBands[rows - row - 1][1] = red << 16 | green << 8 | blue;
    }
    // merge runs of equal colours into bands
    this.floorBandCount = 1;
    for (row = 1; row < rows; row++) {
      // The merge works in place. A row with the same colour as the last band lengthens it;
      // otherwise it starts a new band at index floorBandCount. For example, colours A, A, B
      // become bands [2, A] and [1, B].
      if (this.floorBands[row][1] == this.floorBands[this.floorBandCount - 1][1]) {
        this.floorBands[this.floorBandCount - 1][0] = this.floorBands[this.floorBandCount - 1][0] + 1;
      } else {
        // The colour needs copying only once the band index has fallen behind the row index.
        if (this.floorBandCount != row) {
          this.floorBands[this.floorBandCount][1] = this.floorBands[row][1];
        }
        this.floorBands[this.floorBandCount][0] = 1;

        this.floorBandCount++;
      }
    }
    return true;
  }

  /**
   * Precomputes, for each of the 6 wall colours, a lit shade and a half-brightness shade across
   * view.floorHeight fog rows. render uses them by looking up the row of a wall column's top.
   */
  public final boolean buildWallShades() {
    this.wallShades = new int[6][2][this.view.floorHeight];

    short rows = this.view.floorHeight;
    int fogRed = this.level.fogColor >> 16 & 0xFF;
    int fogGreen = this.level.fogColor >> 8 & 0xFF;
    int fogBlue = this.level.fogColor & 0xFF;
    int fade = this.level.fadeAmount;

    for (int wallColor = 0; wallColor < 6; wallColor++) {
      for (int shade = 0; shade < 2; shade++) {
        int baseRed = wallColors[wallColor][0];
        int baseGreen = wallColors[wallColor][1];
        int baseBlue = wallColors[wallColor][2];
        // Shade 1 halves each channel before fog is applied, so typeIndex % 3 == 2 walls draw
        // darker.
        if (shade == 1) {
          baseRed /= 2;
          baseGreen /= 2;
          baseBlue /= 2;
        }
        for (int row = 0; row < rows; row++) {
          // Walls fog faster than the floor: at rows = 100, fade = 50 and row = 50, the result is
          // 5 * 50 * 50 * 50 / 100 / 100 = 62 percent.
          int fog = 5 * row * row * fade / rows / rows;

          if (this.level.fadeBoost) {
            fog += fade / 2;
          }
          if (fog > 100) fog = 100;

          int red = (fogRed * fog + baseRed * (100 - fog)) / 100 & 0xFF;
          int green = (fogGreen * fog + baseGreen * (100 - fog)) / 100 & 0xFF;
          int blue = (fogBlue * fog + baseBlue * (100 - fog)) / 100 & 0xFF;

          this.wallShades[wallColor][shade][row] = red << 16 | green << 8 | blue;
        }
      }
    }
    return true;
  }

  /**
   * Needs loadScene first for the grid size. It allocates tileFlags indexed [row][col] and lets
   * rebuildMap fill it.
   */
  public final boolean initMap() {
    this.view.focalLength = this.view.baseFocalLength;
    int cols = this.level.tileCols;
    int rows = this.level.tileRows;
    this.level.tileFlags = new byte[rows][cols];
    rebuildMap();
    return true;
  }

  /**
   * Draws one frame. It draws sky and floor, then projects walls and sprites into a doubly linked
   * list ordered from farthest to nearest, optionally trims hidden wall columns, and paints that
   * list back to front. It then draws crosshair, scope, top bar, health, armor, counters, weapon,
   * bottom bar, weapon slots and radar. The world area runs from y = 22 to screenHeight - 27,
   * between the top and bottom bars.
   */
  final void render() {
    GameMap gameMap = this.level;
    int width = this.screenWidth;
    // The sky is whatever remains of the view above the floor rows.
    int skyHeight = this.screenHeight - 27 - this.view.floorHeight - 22;
    // A background of 65535 means no image, so the sky area is filled with a flat colour instead.
    if (gameMap.background != 65535) {
      ScaledImage bgImage = ImageCache.getImage(gameMap.background);
      int bgHeight = bgImage.height;
      int bgWidth = bgImage.width;
      Painter.fillRect(0, 22, width, skyHeight - bgHeight, gameMap.groundColor);
      // span is bgWidth rounded up to a multiple of it that reaches 360, so one turn scrolls whole
      // tiles. With bgWidth 176 and heading 90, span = 528 and bgX = -132 & ~1 = -132, and tiles
      // are drawn at -132, 44, 220 and so on.
      int span = (bgWidth + 360 - 1) / bgWidth * bgWidth;
      int bgX = (-this.player.heading * span / 360) % bgWidth & ~1;
      int bgY = this.screenHeight - 27 - this.view.floorHeight - bgHeight;
      for (; bgX < this.screenWidth; bgX += bgWidth) {
        Painter.drawImage(bgX, bgY, bgWidth, bgHeight, bgImage, 0, 0, 0);
      }
    } else {
      Painter.fillRect(0, 22, width, skyHeight, gameMap.groundColor);
    }

    // Floor bands stack downward from the horizon line.
    int groundY = this.screenHeight - 27 - this.view.floorHeight;
    int groundWidth = this.screenWidth;
    if (this.floorBands != null) {
      for (int band = 0; band < this.floorBandCount; band++) {
        Painter.fillRect(0, groundY, groundWidth, this.floorBands[band][0], this.floorBands[band][1]);
        groundY += this.floorBands[band][0];
      }
    }

    int cos = Trig.cos(this.player.heading);
    int sin = Trig.sin(this.player.heading);
    int camX = this.player.posX;
    int camY = this.player.posY;
    // While recoiling, the camera is pushed along the heading by the third value of the current
    // recoil step.
    if (this.player.recoiling) {
      VehicleType weaponType = this.weaponTypes[this.player.weaponIndex];
      int step = this.player.ticks;
      if (step >= weaponType.recoilLength) step = weaponType.recoilLength - 1;
      byte recoil = weaponType.recoilPath[step][2];
      camX = this.player.posX + (cos * recoil >> 16);
      camY = this.player.posY + (sin * recoil >> 16);
    }

    // project everything and keep a depth-sorted list from farthest to nearest
    int clipNear = 0;
    Entity last = null;
    // horizonOffset and the wall tops are in 1/256 pixel units. farLimit is the forward distance
    // beyond which walls are skipped and small sprites dropped.
    int horizonOffset = this.view.cameraHeight - this.view.horizon << 8;
    int farLimit = this.view.cameraHeight * this.view.focalLength / 3;
    Entity[] entities = gameMap.entities;
    short shift = this.view.shiftBits;
    Entity farthest = null;
    Entity nearest = null;
    int focal = this.view.focalLength;
    short camHeight = this.view.cameraHeight;
    short horizon = this.view.horizon;
    int halfWidth = this.screenWidth / 2;
    int total = gameMap.entityCount + 100;
    // Links are rebuilt from scratch every frame. Spare slots come after the level entities, so an
    // effect's owner has already been placed when the effect is reached.
    for (int idx = 0; idx < total; idx++) {
      Entity entity = entities[idx];
      entity.next = null;
      entity.prev = null;
      short kind = entity.kind;
      int depth;
      if (kind != 4 && kind != 5) {
        // An effect borrows its owner's projection and is spliced directly in front of it (toward
        // nearer), so it paints over the owner. An owner with no links is treated as not visible,
        // and its effect is skipped.
        if (kind == 6) {
          if (entity.owner.next == null && entity.owner.prev == null) {
            continue;
          }
          entity.screenX = entity.owner.screenX;
          entity.screenY = entity.owner.screenY;
          entity.scale = entity.owner.scale;
          if (entity.owner == nearest) {
            nearest = entity;
          } else if (entity.owner.next != null) {
            entity.owner.next.prev = entity;
          }
          entity.next = entity.owner.next;
          entity.owner.next = entity;
          entity.prev = entity.owner;
          continue;
        }
        if (kind != 1 || !this.showWalls) {
          continue;
        }
        // Transforms both wall endpoints into camera space: near is the distance along the heading
        // and side the offset across it, both after shiftBits scaling.
        int ax = entity.x - camX << shift;
        int ay = entity.y - camY << shift;
        int nearA = cos * ax + sin * ay >> 16;
        int bx = entity.targetX - camX << shift;
        int by = entity.targetY - camY << shift;
        int nearB = cos * bx + sin * by >> 16;
        if (nearA <= 0 && nearB <= 0 || nearA > farLimit || nearB > farLimit) {
          continue;
        }
        int sideA = cos * ay - sin * ax >> 16;
        int sideB = cos * by - sin * bx >> 16;
        int cross;
        // A non-positive cross product means the wall faces away from the camera or is edge-on.
        if ((cross = nearB * sideA - nearA * sideB) <= 0) {
          continue;
        }
        // An endpoint behind the camera is pushed just past the opposite screen edge, so that edge
        // clipping below takes over.
        int left = nearA <= 0 ? halfWidth + 1 : focal * sideA / nearA;
        int right = nearB <= 0 ? -halfWidth - 1 : focal * sideB / nearB;
        // left must stay greater than right, and at least part of the span must lie on screen.
        if (left <= right || left <= -halfWidth || right >= halfWidth - 1) {
          continue;
        }
        entity.shiftX = 0;
        entity.shiftY = 0;
        if (right < -halfWidth || left >= halfWidth) {
          // clip the segment against the screen edges
          if (left >= halfWidth) {
            // Intersects the wall with the ray through the last screen column. shiftX records, in
            // world units, how much of the wall's length was cut from its start.
            int denom = (halfWidth - 1) * (nearB - nearA) - (sideB - sideA) * focal;
            clipNear = cross * focal / denom;
            entity.shiftX = Trig.distance(clipNear - nearA, cross * (halfWidth - 1) / denom - sideA) >> shift;
          }
          if (right < -halfWidth) {
            int denom = -halfWidth * (nearB - nearA) - (sideB - sideA) * focal;
            int clipFar = cross * focal / denom;
            entity.shiftY = Trig.distance(clipFar - nearB, cross * -halfWidth / denom - sideB) >> shift;
            nearB = clipFar;
            right = -halfWidth;
          }
          if (left >= halfWidth) {
            nearA = clipNear;
            left = halfWidth - 1;
          }
        }
        // The wall is dropped if either endpoint is still at or behind the camera after clipping.
        if (nearA <= 0 || nearB <= 0) {
          continue;
        }
        int wallHeight;
        // Column height in 1/256 pixels is focal * 2 * height / near; a wall far enough away to
        // scale to 0 is dropped.
        int scaleA = ((wallHeight = focal * (entity.height << 1)) << 8) / nearA;
        int scaleB = (wallHeight << 8) / nearB;
        if (scaleA == 0 || scaleB == 0) {
          continue;
        }
        // Screen row of the wall top at each end, relative to horizonOffset.
        int topA = horizonOffset - focal * (camHeight << 8) / nearA;
        int topB = horizonOffset - focal * (camHeight << 8) / nearB;
        int columns = right - left - 1;
        entity.scale = scaleA;
        entity.screenX = left + halfWidth;
        entity.screenY = topA;
        entity.span = columns;
        // Per-column changes of top and scale in 1/256 units, stepping from left toward right.
        // columns is negative because left > right.
        entity.step = (topB - topA << 8) / columns;
        int scaleDelta;
        // 6553600 << 8 = 1677721600 still fits in an int, but a larger delta such as 10000000 << 8
        // would pass 2^31 - 1. Large deltas are therefore divided by columns before the shift.
        if ((scaleDelta = scaleB - scaleA) <= 6553600 && scaleDelta >= -6553600) {
          entity.slope = -(scaleDelta << 8) / columns;
        } else {
          entity.slope = -(scaleDelta / columns << 8);
        }
        // shiftY becomes the visible wall length per column in 16.16, positive because columns is
        // negative. Both values are then halved.
        entity.shiftY = (entity.length - entity.shiftX - entity.shiftY << 16) / -columns;
        entity.shiftX >>= 1;
        entity.shiftY >>= 1;
        // Walls sort by the average of their two clipped depths.
        depth = (nearA + nearB) / 2;
        entity.depth = depth;
      } else {
        // State 32768 marks a touched sprite, which is no longer drawn.
        if (entity.state == 32768) {
          continue;
        }
        int dx = entity.posX - camX << shift;
        int dy = entity.posY - camY << shift;
        int forward;
        int side;
        // Skips anything behind the camera, or anything whose side offset minus a 16-unit margin
        // projects past half the screen width.
        if ((forward = cos * dx + sin * dy >> 16) <= 0
            || (((side = cos * dy - sin * dx >> 16) > 0 ? side : -side) - (16 << shift)) * focal > halfWidth * forward) {
          continue;
        }
        int dist = Trig.distance(dx, dy);
        short spriteHeight;
        int scale;
        // Sprite scale uses the true distance times the type's stride. shiftY here becomes the
        // projected half of shiftX, which rebuildMap set to image width times stride.
        if (entity.kind == 4) {
          spriteHeight = entity.height;
          scale = (focal * entity.frameTotal << 8) / dist;
          entity.shiftY = entity.shiftX * focal / dist / 2 + 1;
        } else {
          spriteHeight = 0;
          scale = (focal << 8) / dist;
        }
        // Sprites that project smaller than 16 pixels and lie beyond farLimit are dropped; bullets
        // have zero height, so past farLimit they are always dropped.
        if (focal * spriteHeight / dist < 16 && dist > farLimit) {
          continue;
        }
        int sx = focal * (cos * dy - sin * dx >> 16) / forward + halfWidth;
        int sy;
        // Bullets are placed with the forward distance and lifted toward mid-floor height, while
        // sprites stand on the ground at the true distance.
        if (entity.kind == 5) {
          sy = camHeight - focal * camHeight / forward - horizon + (this.view.horizon + this.view.floorHeight / 2) * focal / forward;
        } else {
          sy = camHeight - focal * camHeight / dist - horizon;
        }
        entity.screenX = sx;
        entity.screenY = sy;
        entity.scale = scale;
        // Subtracting 16 units sorts a sprite by the near side of its footprint, not its centre.
        depth = forward - (16 << shift);
        entity.depth = depth;
      }
      // Keeps depth non-increasing from farthest to nearest. A new maximum becomes the head and a
      // new minimum the tail; anything else is inserted by walking from the previous insert.
      if (farthest == null) {
        farthest = entity;
        nearest = entity;
        entity.next = null;
        entity.prev = null;
      } else if (depth > farthest.depth) {
        entity.next = farthest;
        entity.prev = null;
        farthest.prev = entity;
        farthest = entity;
      } else if (depth <= nearest.depth) {
        entity.next = null;
        nearest.next = entity;
        entity.prev = nearest;
        nearest = entity;
      } else {
        // walk from the previously inserted entity to the insertion point
        Entity at;
        // Starting from the previous insert exploits nearby depths. Both walks stop inside the
        // list, because the depth is known to lie between the tail's and the head's.
        if (depth <= last.depth) {
          for (at = last; depth <= at.next.depth; at = at.next) {}
        } else {
          for (at = last; depth > at.depth; at = at.prev) {}
        }
        entity.next = at.next;
        entity.prev = at;
        at.next.prev = entity;
        at.next = entity;
      }
      last = entity;
    }

    if (this.cullHiddenWalls) {
      // hide wall columns already covered by nearer walls
      int cols = this.screenWidth;
      // One flag per screen column, set once a nearer wall has claimed that column.
      boolean[] covered = new boolean[cols];
      for (int c = 0; c < cols; c++) {
        covered[c] = false;
      }
      // Walks from nearest to farthest through prev, so nearer walls claim columns first.
      Entity wall = nearest;
      while (wall != null) {
        if (wall.kind == 1) {
          // span is negative, so a wall covers columns from screenX down to end - 1.
          int start = wall.screenX;
          int end = start + wall.span + 1;
          int lo = start;
          int hi = end;
          for (; lo >= hi && covered[lo]; lo--) {}
          int firstFree = lo;
          // Every column is already covered, so the wall is unlinked; when it was the head,
          // farthest moves to the next entry.
          if (lo < end) {
            if (wall.next != null) {
              wall.next.prev = wall.prev;
            }
            if (wall.prev != null) {
              wall.prev.next = wall.next;
            } else {
              farthest = wall.next;
            }
            wall = wall.prev;
            continue;
          }
          for (; hi <= start && covered[hi]; hi++) {}
          int lastFree = hi;
          // Covered columns at the start are skipped by advancing top, scale and length offset as
          // if that many columns had been drawn. Only covered columns at the ends are trimmed, not
          // gaps in the middle.
          if (firstFree != start) {
            int skipped = start - firstFree;
            wall.screenX = firstFree;
            wall.screenY -= wall.step * skipped >> 8;
            wall.scale += wall.slope * skipped >> 8;
            wall.shiftX += wall.shiftY * skipped >> 16;
          }
          wall.span = lastFree - firstFree;
          // Marks the remaining columns, from lastFree up to firstFree, as covered.
          if (lastFree < cols && firstFree - lastFree + 1 > 0 && firstFree < cols) {
            for (int c = 0; c < firstFree - lastFree + 1; c++) {
              covered[lastFree + c] = true;
            }
          }
        }
        wall = wall.prev;
      }
    }

    // Painting from farthest to nearest lets nearer walls and sprites overwrite farther ones.
    ScaledImage bulletImage = ImageCache.getScaledImage(1013, 1);
    for (Entity entity = farthest; entity != null; entity = entity.next) {
      if (entity.kind == 5) {
        int sx = entity.screenX;
        int sy = entity.screenY;
        int scale = entity.scale;
        // Picks the image variant that matches the projected height in pixels.
        ScaledImage frame = Painter.pickVariant(bulletImage, bulletImage.height * scale >> 8);
        int w = frame.width;
        int h = frame.height;
        int y = this.screenHeight - sy - 27;
        Painter.drawImage(sx - w / 2, y - h / 2, w, h, frame, 0, 0, 1);
      } else if (entity.kind == 6) {
        int sx = entity.screenX;
        int sy = entity.screenY;
        int scale = entity.scale << 1;
        ScaledImage sheet = ImageCache.getScaledImage(effectImageIds[entity.typeIndex], effectFrameCounts[entity.typeIndex]);
        int sheetWidth = sheet.width;
        ScaledImage frame = Painter.pickVariant(sheet, sheet.height * scale >> 8);
        int w = frame.width;
        int h = frame.height / effectFrameCounts[entity.typeIndex];
        int base = this.screenHeight - sy - 27;
        int x = sx - w / 2;
        int ratio = (w << 8) / sheetWidth / 2;
        int y;
        // Effects are kept at least 20 pixels above the bottom bar.
        if ((y = base - ((effectHeights[entity.typeIndex] * ratio >> 8) + h / 2)) > this.screenHeight - 27 - h / 2 - 20) {
          y = this.screenHeight - 27 - h / 2 - 20;
        }
        Painter.drawImage(x, y, w, h, frame, 0, h * (entity.frame - 1), 1);
      } else if (entity.kind == 4) {
        int sx = entity.screenX;
        int sy = entity.screenY;
        int scale = entity.scale;
        PlayerState spriteType = this.spriteTypes[entity.typeIndex];
        ScaledImage sheet = ImageCache.getScaledImage(spriteType.imageId, spriteType.frameCount);
        int sheetWidth = sheet.width;
        ScaledImage frame = Painter.pickVariant(sheet, sheet.height * scale >> 8);
        int w = frame.width;
        int h = frame.height / spriteType.frameCount;
        // Sprites projected far above the view are held at sy = -30.
        if (sy < -30) {
          sy = -30;
        }
        int base = this.screenHeight - sy - 27;
        int ratio = (w << 8) / sheetWidth;
        int x = sx - (spriteType.pivotX * ratio >> 8);
        int y = base - (spriteType.pivotY * ratio >> 8);
        int row;
        int col;
        // State 16384 is dead: row 10, or row 9 for type 2 after a critical kill (update sets
        // slope to 1 for that). The 0x1000 and 0x2000 bits play the hit and critical rows, with
        // frame counting from 1.
        if (entity.state == 16384) {
          if (entity.typeIndex == 2 && entity.slope == 1) {
            row = 9;
          } else {
            row = 10;
          }
          col = 0;
        } else if ((entity.state & 0x1000) == 4096) {
          row = 8;
          col = entity.frame - 1;
        } else if ((entity.state & 0x2000) == 8192) {
          row = 9;
          col = entity.frame - 1;
        } else {
          // pick one of four facings relative to the viewer
          int facing;
          // Facing comes from the viewer-to-sprite angle, taken by /10 as degrees, against the
          // sprite's heading, shifted by 45 so each 90-degree quadrant is centred. Angle 0 with
          // heading 0 gives 135 and row 1. Rows 4 to 7 are used while the state is non-zero
          // (moving).
          if ((facing = (Trig.angle(entity.posX - this.player.posX, entity.posY - this.player.posY) / 10 + 90 - entity.heading + 45) % 360) < 0) {
            facing += 360;
          }
          row = facing / 90;
          if (entity.state != 0) {
            row += 4;
          }
          byte rowLength = spriteType.frames[row][0];
          col = entity.counter % rowLength;
        }
        byte cell;
        // A positive cell c draws sheet row c - 1 with flag 1, a negative cell c draws row -1 - c
        // with flag 3, and 0 draws nothing.
        if ((cell = spriteType.frames[row][col + 1]) > 0) {
          Painter.drawImage(x, y, w, h, frame, 0, (cell - 1) * h, 1);
        } else if (cell < 0) {
          Painter.drawImage(x, y, w, h, frame, 0, (-1 - cell) * h, 3);
        }
      } else if (entity.kind == 1) {
        short typeIndex = entity.typeIndex;
        int viewHeight = this.screenHeight - 27 - 22;
        int sx = entity.screenX;
        int top = entity.screenY;
        int scale = entity.scale;
        int span = entity.span;
        int step = entity.step;
        int slope = entity.slope;
        int topAcc = 0;
        int scaleAcc = 0;
        // The colour comes from typeIndex / 3 through wallColorIndex, and every third type
        // (typeIndex % 3 == 2) uses the dark shade.
        int sheet = wallColorIndex[typeIndex / 3];
        int shade;
        if (typeIndex % 3 != 2) {
          shade = 0;
        } else {
          shade = 1;
        }
        // span is negative, so the loop runs leftward from screenX, adding step and slope each
        // column.
        for (int col = 0; col >= span; col--) {
          int colHeight = scale + (scaleAcc >> 8);
          int colX = sx + col;
          int rowTop;
          int color;
          // The top row in pixels picks the fog row, clamped to the table's range.
          if ((rowTop = top - (topAcc >> 8) >> 8) < 0) {
            color = this.wallShades[sheet][shade][0];
          } else if (rowTop < this.view.floorHeight) {
            color = this.wallShades[sheet][shade][rowTop];
          } else {
            color = this.wallShades[sheet][shade][this.view.floorHeight - 1];
          }
          int h = colHeight >> 8;
          int bottom = viewHeight - 1;
          // A column whose top is above the view loses that part of its height; the column is then
          // cut to viewHeight and drawn upward from its bottom.
          if (rowTop < 0) {
            h += rowTop;
            rowTop = 0;
          } else {
            bottom -= rowTop;
          }
          if (rowTop + h > viewHeight) {
            h = viewHeight - rowTop;
          }
          if (h > 0) {
            Painter.fillRect(colX, bottom + 22 - h, 1, h, color);
          }
          topAcc += step;
          scaleAcc += slope;
        }
      }
    }

    VehicleType weaponType = this.weaponTypes[this.player.weaponIndex];
    // The lock brackets are hidden while the weapon is switching and for scoped weapons. Their
    // colour is 0xFFFF00 for aim lock 1, 0xFF0000 for lock 2 and 0x00FF00 otherwise.
    if (this.player.health > 0 && !this.player.switching && weaponType.zoomLevel == 0) {
      int color;
      if (this.player.aimLock == 1) {
        color = 16776960;
      } else if (this.player.aimLock == 2) {
        color = 16711680;
      } else {
        color = 65280;
      }
      // The bracket width is twice focal * tan(aimAngle), the screen width of the auto-aim cone;
      // the brackets are 60 pixels tall.
      int bracketWidth = this.view.focalLength * Trig.tan(weaponType.aimAngle) >> 16 << 1;
      int bracketX = (this.screenWidth - bracketWidth) / 2;
      int bracketY = this.screenHeight - 27 - this.view.floorHeight - 30;
      Painter.fillRect(bracketX, bracketY, 10, 1, color);
      Painter.fillRect(bracketX, bracketY, 1, 10, color);
      Painter.fillRect(bracketX, bracketY + 60 - 10 - 1, 1, 10, color);
      Painter.fillRect(bracketX, bracketY + 60 - 1, 10, 1, color);
      Painter.fillRect(bracketX + bracketWidth - 10 - 1, bracketY, 10, 1, color);
      Painter.fillRect(bracketX + bracketWidth - 1, bracketY, 1, 10, color);
      Painter.fillRect(bracketX + bracketWidth - 1, bracketY + 60 - 10 - 1, 1, 10, color);
      Painter.fillRect(bracketX + bracketWidth - 10 - 1, bracketY + 60 - 1, 10, 1, color);
      int crossX = bracketX + bracketWidth / 2;
      bracketY += 30;
      // When locked, the centre cross moves sideways by the target's projected offset.
      if (this.player.aimLock == 1 || this.player.aimLock == 2) {
        crossX += this.player.lateralOffset;
      }
      Painter.fillRect(crossX - 5, bracketY, 10, 1, color);
      Painter.fillRect(crossX, bracketY - 5, 1, 10, color);
    }

    // The scope image is drawn twice side by side, the second copy with flag 3, and everything
    // outside it is blacked out. The marker rises 15 pixels at the stronger zoom.
    if (this.player.health > 0 && this.player.scopeMode != 0) {
      ScaledImage scopeImage;
      if ((scopeImage = ImageCache.getImage(1008)) != null) {
        int w = scopeImage.width;
        int h = scopeImage.height;
        int x = (this.screenWidth - (w << 1)) / 2;
        int y = this.screenHeight - 27 - this.view.floorHeight - h / 2;
        Painter.drawImage(x, y, scopeImage.width, scopeImage.height, scopeImage, 0, 0, 1);
        Painter.drawImage(x + w, y, scopeImage.width, scopeImage.height, scopeImage, 0, 0, 3);
        Painter.fillRect(0, 22, this.screenWidth, y - 22, 0);
        Painter.fillRect(0, y + h, this.screenWidth, this.screenHeight - 27 - y - h, 0);
        Painter.fillRect(0, y, x, h, 0);
        Painter.fillRect(x + (w << 1), y, this.screenWidth - x - (w << 1), h, 0);
      }
      ScaledImage reticleImage;
      if ((reticleImage = ImageCache.getImage(1009)) != null) {
        int w = reticleImage.width;
        int h = reticleImage.height;
        Painter.drawImage((this.screenWidth - w) / 2, this.screenHeight - 27 - this.view.floorHeight - h / 2, w, h, reticleImage, 0, 0, 1);
      }
      ScaledImage scaleImage;
      if ((scaleImage = ImageCache.getImage(1010)) != null) {
        int w = scaleImage.width;
        int h = scaleImage.height;
        Painter.drawImage(this.screenWidth - w - 10, this.screenHeight - 27 - this.view.floorHeight - h / 2, w, h, scaleImage, 0, 0, 1);
      }
      ScaledImage markerImage;
      if ((markerImage = ImageCache.getImage(1011)) != null) {
        int w = markerImage.width;
        int h = markerImage.height;
        int x = this.screenWidth - w - 5;
        int y = this.screenHeight - 27 - this.view.floorHeight - h / 2;
        if (this.player.scopeMode == 2) {
          y -= 15;
        }
        Painter.drawImage(x, y, w, h, markerImage, 0, 0, 1);
      }
    }

    // The top bar is centred, and any width it leaves is filled with flat bands on each side.
    ScaledImage topBar;
    if ((topBar = ImageCache.getImage(1001)) != null) {
      int w = topBar.width;
      int h = topBar.height;
      int x = (this.screenWidth - w) / 2;
      Painter.drawImage(x, 0, w, h, topBar, 0, 0, 1);
      if (w < this.screenWidth) {
        int leftWidth = x;
        Painter.fillRect(0, 0, leftWidth, h - 2, 3158064);
        Painter.fillRect(0, h - 2, leftWidth, 1, 3487029);
        Painter.fillRect(0, h - 1, leftWidth, 1, 2105376);
        int rightX = leftWidth + topBar.width;
        int rightWidth = this.screenWidth - rightX;
        Painter.fillRect(rightX, 0, rightWidth, h - 2, 6645093);
        Painter.fillRect(rightX, h - 2, rightWidth, 1, 5000268);
        Painter.fillRect(rightX, h - 1, rightWidth, 1, 2829099);
      }
      ScaledImage healthBar;
      if ((healthBar = ImageCache.getImage(1004)) != null) {
        int barX = this.screenWidth / 2 - 57;
        int barWidth = healthBar.width;
        int barHeight = healthBar.height;
        // Health fills from the right: barWidth 100 at half health gives filled = 50, drawn from
        // source x 50.
        int filled = barWidth * this.player.health / this.player.maxHealth;
        Painter.drawImage(barX + barWidth - filled, 0, filled, barHeight, healthBar, barWidth - filled, 0, 1);
        ScaledImage armorImage = ImageCache.getImage(1006);
        int armorX = barX + (barWidth + 4);
        int armorWidth;
        if (this.player.maxArmor > 0) {
          armorWidth = barWidth * this.player.armor / this.player.maxArmor;
        } else {
          armorWidth = 0;
        }
        Painter.drawImage(armorX, 0, armorWidth, barHeight, armorImage, 0, 0, 1);
      }
    }

    ScaledImage digits;
    if ((digits = ImageCache.getImage(1002)) != null) {
      int digitWidth = digits.width / 10;
      int digitHeight = digits.height;
      int healthX = this.screenWidth / 2 - 59;
      // Health is stored times 100 (update subtracts damage * 100), so the readout divides by 100.
      Painter.drawNumber(this.player.health / 100, healthX, 11, digits, 0, 0, digitWidth, digitHeight, 0);
      int armorX = this.screenWidth / 2 + 59;
      Painter.drawNumber(this.player.armor, armorX, 11, digits, 0, 0, digitWidth, digitHeight, 2);
    }

    int counterX = this.screenWidth - 48;
    ScaledImage typeIcon;
    if ((typeIcon = ImageCache.getImage(1018)) != null) {
      int w = typeIcon.width;
      int h = typeIcon.height / 4;
      Painter.drawImage(counterX, 22, w, h, typeIcon, 0, h * gameMap.levelType, 1);
      counterX += w;
    }
    ScaledImage counterDigits;
    if ((counterDigits = ImageCache.getImage(1017)) != null) {
      int w = counterDigits.width / 11;
      int h = counterDigits.height;
      int done;
      int goal;
      // Level type 0 counts destroyed targets against targets; other types count touched sprites
      // against touchables.
      if (gameMap.levelType == 0) {
        done = gameMap.destroyedCount;
        goal = gameMap.targetCount;
      } else {
        done = gameMap.touchedCount;
        goal = gameMap.touchableCount;
      }
      Painter.drawNumber(done, counterX, 23, counterDigits, 0, 0, w, h, 0);
      int slashX;
      // The slash is glyph 10 of the 11-glyph strip and is placed after the digits of done: 42
      // puts it two glyphs along.
      if (done >= 100) {
        slashX = counterX + w * 3;
      } else if (done >= 10) {
        slashX = counterX + (w << 1);
      } else {
        slashX = counterX + w;
      }
      Painter.drawImage(slashX, 23, w, h, counterDigits, w * 10, 0, 1);
      Painter.drawNumber(goal, slashX + w, 23, counterDigits, 0, 0, w, h, 0);
    }

    ScaledImage skullImage;
    // criticalTicks is set to 20 by a critical kill and counts down in update.
    if (this.player.criticalTicks > 0 && (skullImage = ImageCache.getImage(1007)) != null) {
      Painter.drawImage(4, 26, skullImage.width, skullImage.height, skullImage, 0, 0, 1);
    }

    ScaledImage weaponImage;
    if (this.player.health > 0 && this.showWeapon && this.player.scopeMode == 0 && (weaponImage = ImageCache.getImage(weaponType.imageId)) != null) {
      int w = weaponImage.width;
      int h = weaponImage.height;
      // The weapon is right-aligned within a 120-pixel-wide band centred on the screen, then
      // shifted toward a locked target unless the weapon is scoped.
      int x = this.screenWidth - w - (this.screenWidth - 120) / 2;
      if (this.player.aimLock != 0 && weaponType.zoomLevel == 0) {
        x += this.player.lateralOffset;
      }
      int y = this.screenHeight - 27 - h;
      int drawX;
      int drawY;
      if (this.player.recoiling) {
        int step;
        if ((step = this.player.ticks) >= weaponType.recoilLength) {
          step = weaponType.recoilLength - 1;
        }
        drawX = x + weaponType.recoilPath[step][0];
        drawY = y + weaponType.recoilPath[step][1];
      } else {
        int bob;
        // Bob only advances while one of the four movement bits is held.
        if ((this.player.inputFlags & 0xF) != 0) {
          bob = this.player.ticks % weaponType.bobLength;
        } else {
          bob = 0;
        }
        drawX = x + weaponType.bobOffsets[bob][0];
        drawY = y + weaponType.bobOffsets[bob][1];
      }
      // During a switch the weapon drops halfway on ticks 0 and 2, sits at its full position on
      // tick 3 and is hidden below the bar otherwise. update swaps the weapon at tick 2.
      if (this.player.switching) {
        switch (this.player.ticks) {
          case 0:
          case 2:
            drawY = (this.screenHeight - 27 + drawY) / 2;
            break;
          case 3:
            break;
          default:
            drawY = this.screenHeight - 27;
            break;
        }
      }
      // The flash shows only on the first recoil tick. In replay it peeks at the current replay
      // entry without advancing the index.
      if (this.player.recoiling && this.player.ticks == 0 && weaponType.flashCount > 0) {
        int roll;
        if (this.replayMode) {
          roll = this.replayInputs[this.replayIndex];
        } else {
          roll = nextRandom();
        }
        byte flash = weaponType.flashFrames[roll % weaponType.flashCount];
        ScaledImage flashImage = ImageCache.getImage(this.flashIcons.ids[flash]);
        int fw = flashImage.width;
        int fh = flashImage.height;
        Painter.drawImage(drawX + weaponType.flashX - fw / 2, drawY + weaponType.flashY - fh / 2, fw, fh, flashImage, 0, 0, 1);
      }
      Painter.drawImage(drawX, drawY, w, h, weaponImage, 0, 0, 1);
    }

    ScaledImage bottomBar;
    if ((bottomBar = ImageCache.getImage(1003)) != null) {
      int w = bottomBar.width;
      int h = bottomBar.height;
      Painter.drawImage(0, this.screenHeight - h, w, h, bottomBar, 0, 0, 1);
      if (w < this.screenWidth) {
        int x = w;
        int y = this.screenHeight - 27;
        int fillWidth = this.screenWidth - w;
        Painter.fillRect(x, y, fillWidth, 1, 12500670);
        Painter.fillRect(x, y + 1, fillWidth, 26, 9013641);
      }
    }

    ScaledImage hitImage;
    // flashTicks starts at 4 and counts down, so the hit indicator blinks on ticks 3 and 1. The
    // indicator sheet has four rows, one per shotDirection.
    if ((this.player.flashTicks & 1) == 1 && (hitImage = ImageCache.getImage(1012)) != null) {
      int w = hitImage.width;
      int h = hitImage.height / 4;
      Painter.drawImage(1, this.screenHeight - h - 1, w, h, hitImage, 0, this.player.shotDirection * h, 1);
    }

    int slotX = 40;
    int slotY = this.screenHeight - 5;
    // Ten slot markers 8 pixels apart: the current weapon in 0xFF0000, other owned slots in
    // 0xFFFF00.
    for (int slot = 0; slot < 10; slot++) {
      if (slot == this.player.weaponIndex) {
        Painter.fillRect(slotX, slotY, 7, 4, 16711680);
      } else if (this.player.slots[slot] == 1) {
        Painter.fillRect(slotX, slotY, 7, 4, 16776960);
      }
      slotX += 8;
    }

    ScaledImage slotIcons;
    if ((slotIcons = ImageCache.getImage(1005)) != null) {
      int y = this.screenHeight - 27;
      int w = slotIcons.width / 10;
      Painter.drawImage(106, y, w, slotIcons.height, slotIcons, w * this.player.weaponIndex, 0, 1);
    }

    ScaledImage hudImage = ImageCache.getImage(weaponType.hudImageId);
    int hudWidth = hudImage.width;
    int hudHeight = hudImage.height;
    int hudX = 43 + (61 - hudWidth) / 2;
    int hudY = this.screenHeight - 24 + (19 - hudHeight) / 2;
    // While recoiling, the icon is split at hudWidth * ticks / shotTicks; 60 wide at tick 2 of 6
    // draws 20 pixels normally and the rest with flag 17.
    if (this.player.recoiling) {
      int filled = hudWidth * this.player.ticks / weaponType.shotTicks;
      Painter.drawImage(hudX, hudY, filled, hudHeight, hudImage, 0, 0, 1);
      Painter.drawImage(hudX + filled, hudY, hudWidth - filled, hudHeight, hudImage, filled, 0, 17);
    } else {
      Painter.drawImage(hudX, hudY, hudWidth, hudHeight, hudImage, 0, 0, 1);
    }

    // radar dots for targets within 300 units
    int radarCos = Trig.cos(this.player.heading) >> 8;
    int radarSin = Trig.sin(this.player.heading) >> 8;
    int count = this.level.entityCount;
    for (int idx = 0; idx < count; idx++) {
      Entity entity = this.level.entities[idx];
      if (entity.kind == 4 && entity.state != 16384 && entity.state != 32768 && entity.hp > 0 && this.spriteTypes[entity.typeIndex].isTarget) {
        int dx = entity.posX - this.player.posX;
        int dy = entity.posY - this.player.posY;
        if (dx < 300 && dx > -300 && dy < 300 && dy > -300 && Trig.distance(dx, dy) < 300) {
          // The offset is rotated into the player's frame and scaled 18 pixels per 300 units
          // around (20, screenHeight - 20). A target 150 units straight ahead sits about 150 * 18
          // / 300 = 9 pixels above the centre.
          int side = dy * radarCos - dx * radarSin >> 8;
          int ahead = radarCos * dx + radarSin * dy >> 8;
          int dotX = 20 + side * 18 / 300;
          int dotY = this.screenHeight - 20 - ahead * 18 / 300;
          int color;
          // The locked target shows in 0xFF0000 unless the weapon zooms; all others show in
          // 0x0000FF.
          if (weaponType.zoomLevel == 0 && entity == this.player.owner) {
            color = 16711680;
          } else {
            color = 255;
          }
          Painter.fillRect(dotX - 1, dotY, 3, 1, color);
          Painter.fillRect(dotX, dotY - 1, 1, 3, color);
        }
      }
    }
    // Bit 0x1000 is set when a bullet hits the player and cleared on the next update, giving a
    // one-frame full-screen flash.
    if ((this.player.inputFlags & 0x1000) == 4096) {
      Painter.fillRect(0, 0, this.screenWidth, this.screenHeight, 16711680);
    }
  }

  /**
   * Advances one tick in a fixed order: end-of-level checks, player timers and regeneration, the
   * weapon state machine (switch, fire, scope), movement and touching, bounds and turning, then
   * each target sprite's AI, then bullets, tracers and effects. Last comes auto-aim, which picks
   * the target the next shot uses. It returns at once when no level entities are loaded.
   */
  final void update()
  {
    int[] position = new int[2];
    if (this.level.entities == null) {
      return;
    }
    this.frameCounter += 1;
    this.level.elapsedTicks += 1;
    // Completion waits until 16 ticks after frameCounter was reset, then reports mode 4.
    if (this.level.complete) {
      if (this.frameCounter > 16) {
        this.eventSink.mode = 4;
        this.eventSink.frame = 0;
      }
    } else if ((this.player.health > 0) && (this.level.timeLimit != 0) && (this.level.elapsedTicks >= this.level.timeLimit))
    {
      // A non-zero time limit ends the level when elapsedTicks reaches it: level type 4 reports
      // mode 4, every other type mode 3.
      if (this.level.levelType == 4)
      {
        this.eventSink.mode = 4;
        this.eventSink.frame = 0;
        return;
      }
      this.eventSink.mode = 3;
      this.eventSink.frame = 0;
      return;
    }

    Actor actor = this.player;
    VehicleType heldWeapon = this.weaponTypes[actor.weaponIndex];
    GameMap gameMap = this.level;
    Entity collided = null;

    // ticks drives recoil, switching and the death delay; each use resets it to 0 when it starts.
    actor.ticks += 1;
    if (actor.criticalTicks > 0) actor.criticalTicks -= 1;
    if (actor.flashTicks > 0) actor.flashTicks -= 1;
    if (actor.boostTicks > 0) actor.boostTicks -= 1;
    // Health reaches exactly 0 only through a bullet hit, which also resets ticks, so mode 3
    // follows 16 ticks later.
    if (actor.health == 0) {
      if (actor.ticks >= 16) {
        this.eventSink.mode = 3;
        this.eventSink.frame = 0;
      }
    } else {
      // Regeneration is added each tick and capped at maxHealth.
      if (actor.health < actor.maxHealth) {
        actor.health += actor.regenRate;
        if (actor.health > actor.maxHealth) actor.health = actor.maxHealth;
      }
      // Clears the hit-flash bit so the red frame lasts one render.
      if ((actor.inputFlags & 0x1000) == 4096) {
        actor.inputFlags &= ~0x1000;
      }
      // Recoil ends once ticks reaches the weapon's shotTicks.
      if (actor.recoiling && actor.ticks >= heldWeapon.shotTicks) {
        actor.ticks = 0;
        actor.recoiling = false;
      }
      // A queued switch waits for recoil to finish. Switching then runs 4 ticks, and the weapon
      // index changes at tick 2.
      if (actor.queued && !actor.recoiling) {
        actor.switching = true;
        actor.queued = false;
        actor.ticks = 0;
      } else if (actor.switching) {
        if (actor.ticks == 2) {
          actor.weaponIndex = actor.targetSlot;
        }
        if (actor.ticks == 4) {
          actor.ticks = 0;
          actor.switching = false;
        }
      } else if (actor.firing && !actor.recoiling) {
        boolean fired = false;
        boolean hit = false;
        // A scoped weapon's first fire only enters the scope and multiplies the focal length by
        // zoomLevel. Later presses fire, and hit only with the precise lock (aimLock 2).
        if (heldWeapon.zoomLevel != 0) {
          if (actor.scopeMode == 0) {
            actor.scopeMode = 1;
            actor.firing = false;
            this.view.focalLength = this.view.baseFocalLength * heldWeapon.zoomLevel;
          } else {
            actor.firing = false;
            actor.recoiling = true;
            actor.ticks = 0;
            fired = true;
            if (actor.aimLock == 2) hit = true;
          }
        } else {
          // An unscoped shot hits with any lock. firing stays set while locked, so another shot
          // follows as soon as recoil ends.
          actor.recoiling = true;
          actor.ticks = 0;
          fired = true;
          if (actor.aimLock != 0) hit = true;
          else actor.firing = false;
        }
        // For example, baseDamage 40 at damageScale 100 gives 40. At 150 units with dropOff 20 and
        // maxRange 300, it keeps 100 - 10 = 90 percent, so 36, doubled to 72 on a precise lock.
        if (hit) {
          PlayerState targetType = this.spriteTypes[actor.owner.typeIndex];
          int damage = heldWeapon.baseDamage * this.characterClasses[actor.classIndex].damageScale / 100;
          int dealt = (100 - (actor.range >> this.view.shiftBits) * heldWeapon.dropOff / heldWeapon.maxRange) * damage / 100;
          if (actor.aimLock == 2) dealt <<= 1;
          if (actor.owner.hp > 0) {
            actor.owner.hp -= dealt;
            // A kill on a precise lock sets the critical bit and 20 critical ticks and triples the
            // points. Other hits set the 0x1000 hit bit, and frame restarts the reaction
            // animation.
            if (actor.aimLock == 2 && actor.owner.hp <= 0) {
              actor.owner.state |= 0x2000;
              actor.criticalTicks = 20;
              actor.experience += targetType.points * this.characterClasses[actor.classIndex].pointScale / 100 * 3;
              actor.kills += 1;
              actor.criticalKills += 1;
            } else if (actor.owner.hp <= 0) {
              actor.owner.state |= 0x1000;
              actor.experience += targetType.points * this.characterClasses[actor.classIndex].pointScale / 100;
              actor.kills += 1;
            } else {
              actor.owner.state |= 0x1000;
            }
            actor.owner.frame = 0;
          }
        }
        // Type-2 targets get effect 1 only on a critical hit; others get effect 2 on critical and
        // 3 otherwise.
        if (hit) {
          int effect = -1;
          if (actor.owner.typeIndex == 2) {
            if ((actor.owner.state & 0x2000) == 8192) effect = 1;
          } else if ((actor.owner.state & 0x2000) == 8192) {
            effect = 2;
          } else {
            effect = 3;
          }
          if (effect != -1) {
            Entity entity = allocEntity();
            entity.frame = 0;
            entity.kind = 6;
            entity.typeIndex = (short)effect;
            entity.owner = actor.owner;
          }
        }
        // Each shot from a weapon with flashes leaves a tracer. A miss traces along the heading; a
        // hit ends at the target's range along heading plus aim offset.
        if (fired && heldWeapon.flashCount > 0) {
          Entity tracer = allocEntity();
          tracer.kind = 7;
          tracer.frame = 0;
          int reach;
          int sin;
          int cos;
          if (!hit) {
            // trace the shot until it leaves the map or hits something solid
            short heading = actor.heading;
            reach = heldWeapon.maxRange;
            sin = Trig.sin(heading);
            cos = Trig.cos(heading);
            int limitX = this.level.worldWidth * this.view.scale << 8;
            int limitY = this.level.worldHeight * this.view.scale << 8;
            int rayX = actor.posX << 8;
            int rayY = actor.posY << 8;
            int stepX = cos * 16 >> 8;
            int stepY = sin * 16 >> 8;
            int travelled = 0;
            byte[][] tileFlags = this.level.tileFlags;
            // Marches in 16-unit steps with 8 fractional bits and stops early at walls, props or
            // enemies, so the tracer ends at the first obstacle.
            while (rayX > 0 && rayX < limitX && rayY > 0 && rayY < limitY && travelled < reach) {
              int col = (rayX >> 8) / 16;
              byte tile;
              if (((tile = tileFlags[(rayY >> 8) / 16][col]) & 1) == 1 || (tile & 2) == 2 || (tile & 4) == 4) {
                reach = travelled;
                break;
              }
              rayX += stepX;
              rayY += stepY;
              travelled += 16;
            }
          } else {
            int aim = actor.heading + actor.aimOffset;
            reach = actor.range >> this.view.shiftBits;
            sin = Trig.sin(aim);
            cos = Trig.cos(aim);
          }
          // The tracer starts 16 units ahead and 8 units to the side of the player.
          tracer.x = (short)(actor.posX - ((sin << 4) / 2 >> 16) + (cos << 4 >> 16));
          tracer.y = (short)(actor.posY + ((cos << 4) / 2 >> 16) + (sin << 4 >> 16));
          tracer.targetX = (short)(actor.posX + (reach * cos >> 16));
          tracer.targetY = (short)(actor.posY + (reach * sin >> 16));
        }
      }

      short inputs = actor.inputFlags;
      // Turning slows in the scope: with turnStep 5 and zoom 2, mode 1 gives 5 / 4 = 1 and mode 2
      // gives 5 / 8 = 0, raised to 1.
      int turn = this.turnStep;
      if (actor.scopeMode == 1) {
        turn /= 2 * heldWeapon.zoomLevel;
      } else if (actor.scopeMode == 2) {
        turn /= 2 * heldWeapon.zoomLevel << 1;
      } else if (actor.aimLock != 0) {
        turn >>= 1;
      }
      if (turn == 0) turn = 1;
      int newHeading = actor.heading;
      int[] moved = new int[2];
      moved[0] = actor.posX;
      moved[1] = actor.posY;

      // Forward and back work only when not scoped; moved starts at the current position so that a
      // turn-only tick keeps it.
      if (actor.scopeMode == 0) {
        if ((inputs & 0x1) == 1) {
          collided = steerAroundObstacles(actor.heading, this.moveStep, actor.posX, actor.posY, moved, false);
        } else if ((inputs & 0x2) == 2) {
          collided = steerAroundObstacles(actor.heading + 180, this.moveStep, actor.posX, actor.posY, moved, false);
        }
        actor.posX = moved[0];
        actor.posY = moved[1];
      }
      if (actor.aimLock != 0 && heldWeapon.zoomLevel == 0) {
        // strafe around the locked target and keep facing it
        if ((inputs & 0x4) == 4 || (inputs & 0x8) == 8) {
          int aimHeading = newHeading + actor.aimOffset;
          if ((inputs & 0x4) == 4) {
            collided = steerAroundObstacles(aimHeading + 270, this.moveStep, actor.posX, actor.posY, moved, false);
          } else if ((inputs & 0x8) == 8) {
            collided = steerAroundObstacles(aimHeading + 90, this.moveStep, actor.posX, actor.posY, moved, false);
          }
          int newX = moved[0];
          int newY = moved[1];
          // After strafing, the heading is re-aimed at the target. The angle is taken as tenths of
          // a degree, rounded to nearest or truncated in replay, minus the aim offset.
          int angle = Trig.angle(actor.owner.posX - newX, actor.owner.posY - newY);
          int facing;
          if (this.replayMode) {
            facing = angle / 10;
          } else if (angle >= 0) {
            facing = (angle + 5) / 10;
          } else {
            facing = (angle - 5) / 10;
          }
          newHeading = facing - actor.aimOffset;
        }
      } else if ((inputs & 0x4) == 4) {
        collided = steerAroundObstacles(actor.heading + 270, this.moveStep, actor.posX, actor.posY, moved, false);
      } else if ((inputs & 0x8) == 8) {
        collided = steerAroundObstacles(actor.heading + 90, this.moveStep, actor.posX, actor.posY, moved, false);
      }
      // A touched sprite stops blocking, is hidden with state 32768 and counts toward
      // touchedCount.
      if (collided != null) {
        byte[][] tileFlags = gameMap.tileFlags;
        int col = (collided.posX - 8) / 16;
        int row = (collided.posY - 8) / 16;
        tileFlags[row][col] &= ~2;
        tileFlags[row + 1][col] &= ~2;
        tileFlags[row + 1][col + 1] &= ~2;
        tileFlags[row][col + 1] &= ~2;
        collided.state = 32768;
        gameMap.touchedCount++;
        // In level types 1 to 3 (not in replay) a touch stops all movement, shows a message, and
        // completes the level once every touchable is touched.
        if (!this.replayMode && (gameMap.levelType == 1 || gameMap.levelType == 2 || gameMap.levelType == 3)) {
          actor.inputFlags &= ~0x3f;
          this.eventSink.showMessage(3, 4, 3003 + gameMap.levelType);
          if (gameMap.touchedCount == gameMap.touchableCount) {
            actor.ticks = 0;
            this.frameCounter = 0;
            gameMap.complete = true;
          }
        }
      }

      // Clamps the position 16 units inside the level bounds. On a clamp, the player's bit 8 moves
      // from the unclamped footprint to the clamped one, a message shows and movement and turn
      // bits 0x3f are cleared.
      boolean outOfBounds = false;
      int nextX = moved[0];
      int nextY = moved[1];
      int clampedX = moved[0];
      int clampedY = moved[1];
      if (clampedX < gameMap.boundsLeft + 16) {
        clampedX = gameMap.boundsLeft + 16;
        outOfBounds = true;
      }
      if (clampedX >= gameMap.boundsLeft + gameMap.boundsWidth - 16) {
        clampedX = gameMap.boundsLeft + gameMap.boundsWidth - 16 - 1;
        outOfBounds = true;
      }
      if (clampedY < gameMap.boundsTop + 16) {
        clampedY = gameMap.boundsTop + 16;
        outOfBounds = true;
      }
      if (clampedY >= gameMap.boundsTop + gameMap.boundsHeight - 16) {
        clampedY = gameMap.boundsTop + gameMap.boundsHeight - 16 - 1;
        outOfBounds = true;
      }
      if (outOfBounds) {
        byte[][] tileFlags = gameMap.tileFlags;
        int col = (nextX - 8) / 16;
        int row = (nextY - 8) / 16;
        tileFlags[row][col] &= ~8;
        tileFlags[row + 1][col] &= ~8;
        tileFlags[row + 1][col + 1] &= ~8;
        tileFlags[row][col + 1] &= ~8;
        nextX = clampedX;
        nextY = clampedY;
        col = (nextX - 8) / 16;
        row = (nextY - 8) / 16;
        tileFlags[row][col] |= 8;
        tileFlags[row + 1][col] |= 8;
        tileFlags[row + 1][col + 1] |= 8;
        tileFlags[row][col + 1] |= 8;
        this.eventSink.showMessage(3, 4, 3003);
        actor.inputFlags &= ~0x3f;
      }
      actor.posX = nextX;
      actor.posY = nextY;

      // Bit 16 turns toward smaller headings and bit 32 toward larger ones.
      if ((inputs & 0x10) == 16) {
        newHeading -= turn;
      } else if ((inputs & 0x20) == 32) {
        newHeading += turn;
      }
      // A single wrap keeps the heading in 0 to 359 while a turn stays below 360.
      if (newHeading < 0) newHeading += 360;
      if (newHeading >= 360) newHeading -= 360;
      actor.heading = (short)newHeading;
    }

    int entityCount = this.level.entityCount;
    int first = entityCount;
    int end = entityCount + 100;
    Entity[] entities = this.level.entities;
    // Only live or dead target sprites are processed; non-targets and touched sprites are skipped.
    for (int e = 0; e < entityCount; e++) {
      Entity monster = entities[e];
      PlayerState monsterType;
      if (monster.kind != 4 || monster.state == 32768 || !(monsterType = this.spriteTypes[monster.typeIndex]).isTarget) {
        continue;
      }
      if (monster.state == 16384) {
        // respawn once its respawn time has run out
        monster.frame += 1;
        // A length of 0 means the sprite never respawns; otherwise frame counts ticks since death
        // up to length.
        if (monster.length != 0 && monster.frame >= monster.length) {
          monster.posX = monster.x;
          monster.posY = monster.y;
          monster.heading = monster.startHeading;
          monster.state = 0;
          monster.hp = monsterType.maxHp;
          monster.awake = true;
          monster.aiCount = 0;
          monster.wobble = 0;
          monster.state = 0;
          monster.counter = 10;
          int col = (monster.x - 8) / 16;
          int row = (monster.y - 8) / 16;
          this.level.tileFlags[row][col] |= 4;
          this.level.tileFlags[row + 1][col] |= 4;
          this.level.tileFlags[row][col + 1] |= 4;
          this.level.tileFlags[row + 1][col + 1] |= 4;
        }
      } else if ((monster.state & 0x1000) != 4096 && (monster.state & 0x2000) != 8192) {
        // While the player is hidden, target sprites that are neither hit nor dead do nothing at
        // all.
        if (!this.player.hidden) {
          if (!monster.awake) {
            int dx = this.player.posX - monster.offsetX;
            int dy = this.player.posY - monster.offsetY;
            // A sleeping sprite wakes only when the player stands inside its rectangle from
            // (offsetX, offsetY) of size sizeX by sizeY.
            if (dx < 0 || dx > monster.sizeX || dy < 0 || dy > monster.sizeY || this.player.hidden) {
              continue;
            }
            monster.awake = true;
            monster.aiCount = 0;
            monster.wobble = 0;
            monster.state = 0;
            monster.counter = 10;
          }
          int distance = Trig.distance(monster.posX - this.player.posX, monster.posY - this.player.posY);
          // The heading to the player is converted to degrees with rounding, or truncation in
          // replay.
          monster.heading = (short)Trig.angle(this.player.posX - monster.posX, this.player.posY - monster.posY);
          if (this.replayMode) {
            monster.heading /= 10;
          } else if (monster.heading >= 0) {
            monster.heading = (short)((monster.heading + 5) / 10);
          } else {
            monster.heading = (short)((monster.heading - 5) / 10);
          }

          if (monster.counter >= 10) {
            // choose how long to walk and how far off the direct line
            int roll = nextRandom() % ((monsterType.cooldownSpread << 1) + 1);
            // The walk length in ticks: cooldownBase 50, cooldownScale 100, cooldownSpread 10 and
            // roll 7 give (50 + 5 - 7) * 10 / 100 = 4. The sprite walks 4 ticks, then stands until
            // counter reaches 10 again.
            monster.aiCount = (monsterType.cooldownBase * this.characterClasses[this.player.classIndex].cooldownScale / 100 + monsterType.cooldownSpread / 2 - roll) * 10 / 100;
            monster.counter = 0;
            monster.state = 1;
            int spreadRoll = nextRandom();
            // The sideways bias is offsetBase plus or minus up to offsetSpread around its middle;
            // a third roll picks the side.
            int wobble = monsterType.offsetBase + monsterType.offsetSpread / 2 - spreadRoll % ((monsterType.offsetSpread << 1) + 1);
            int sideRoll = nextRandom();
            monster.wobble = (sideRoll & 0x1) == 1 ? wobble : -wobble;
          } else {
            if (monster.counter < monster.aiCount) {
              // Outside melee range the sprite walks toward the player with its bias; inside it,
              // it sidesteps 90 degrees either way.
              if (distance > monsterType.meleeRange) {
                short fromX = monster.posX;
                short fromY = monster.posY;
                steerAroundObstacles(monster.heading + monster.wobble, monsterType.moveSpeed, fromX, fromY, position, true);
                monster.posX = (short)position[0];
                monster.posY = (short)position[1];
                monster.state = 1;
              } else {
                int dodge = (nextRandom() & 0x1) == 1 ? 90 : -90;
                short fromX = monster.posX;
                short fromY = monster.posY;
                steerAroundObstacles(monster.heading + dodge, monsterType.moveSpeed, fromX, fromY, position, true);
                monster.posX = (short)position[0];
                monster.posY = (short)position[1];
                monster.state = 1;
              }
            } else {
              monster.state = 0;
            }
            monster.counter += 1;
          }
          // Sight range is scaled by the player's class. The ray follows the sprite's heading in
          // 16-unit steps and sees the player on entering the player's 2x2 footprint.
          if (distance <= monsterType.sightRange * this.characterClasses[this.player.classIndex].sightScale / 100)
          {
            // line of sight check towards the player
            short aimAngle = monster.heading;
            int sin = Trig.sin(aimAngle);
            int cos = Trig.cos(aimAngle);
            int limitX = this.level.worldWidth * this.view.scale << 8;
            int limitY = this.level.worldHeight * this.view.scale << 8;
            int rayX = monster.posX << 8;
            int rayY = monster.posY << 8;
            int stepX = cos * 16 >> 8;
            int stepY = sin * 16 >> 8;
            int playerCol = (this.player.posX - 8) / 16;
            int playerRow = (this.player.posY - 8) / 16;
            int selfCol = (monster.posX - 8) / 16;
            int selfRow = (monster.posY - 8) / 16;
            boolean seen = false;
            while (rayX > 0 && rayX < limitX && rayY > 0 && rayY < limitY) {
              int col = (rayX >> 8) / 16;
              int row = (rayY >> 8) / 16;
              rayX += stepX;
              rayY += stepY;
              if ((col == playerCol || col == playerCol + 1) && (row == playerRow || row == playerRow + 1)) {
                seen = true;
                break;
              }
              byte tile;
              // The sprite's own footprint is ignored so its own bit 4 does not block the ray.
              if ((col != selfCol && col != selfCol + 1 || row != selfRow && row != selfRow + 1)
                  && (((tile = this.level.tileFlags[row][col]) & 1) == 1 || (tile & 2) == 2 || (tile & 4) == 4)) {
                break;
              }
            }
            short fireChance;
            // fireChance above 50 can fire every tick. Otherwise it fires only on ticks where
            // frameCounter % 100 is a multiple of 50 / fireChance; the > 50 test also prevents a
            // division by zero. A coin flip follows: chance 10 gives every fifth tick, then 50
            // percent.
            if (seen && (fireChance = (short)(monsterType.fireRate * this.characterClasses[this.player.classIndex].fireScale / 100)) != 0
                && (fireChance > 50 || this.frameCounter % 100 % (50 / fireChance) == 0) && (nextRandom() & 0x1) != 0)
            {
              int spreadRoll = nextRandom();
              short shotHeading = (short)(aimAngle - monsterType.spread + spreadRoll % ((monsterType.spread << 1) + 1));
              // For a bullet, offsetY holds the maximum range and offsetX the distance travelled;
              // sizeX is the speed per tick and sizeY the base damage.
              Entity bullet = allocEntity();
              bullet.kind = 5;
              bullet.frame = 0;
              bullet.posX = monster.posX;
              bullet.posY = monster.posY;
              bullet.targetX = monster.posX;
              bullet.targetY = monster.posY;
              bullet.heading = shotHeading;
              bullet.offsetX = 0;
              bullet.offsetY = (short)(monsterType.sightRange * this.characterClasses[this.player.classIndex].sightScale / 100);
              bullet.sizeX = monsterType.bulletWidth;
              bullet.sizeY = monsterType.bulletHeight;
            }
          }
        }
      } else {
        // A hit wakes a sleeping sprite. Its reaction plays for frames[8][0] or frames[9][0]
        // ticks, and only then does hp at or below 0 kill it.
        boolean dead = false;
        if (!monster.awake) {
          monster.awake = true;
          monster.aiCount = 0;
          monster.wobble = 0;
          monster.counter = 10;
        }
        monster.frame += 1;
        if ((monster.state & 0x1000) == 4096) {
          if (monster.frame >= monsterType.frames[8][0]) {
            monster.state &= ~0x1000;
            monster.frame = 0;
            if (monster.hp <= 0) dead = true;
          }
        } else if ((monster.state & 0x2000) == 8192 && monster.frame >= monsterType.frames[9][0]) {
          monster.state &= ~0x2000;
          monster.frame = 0;
          if (monster.hp <= 0) {
            dead = true;
            if (monster.typeIndex == 2) monster.slope = 1;
          }
        }
        if (dead) {
          monster.state = 16384;
          int col = (monster.posX - 8) / 16;
          int row = (monster.posY - 8) / 16;
          // Dead type-2 sprites keep their bit 4, so they still block movement, rays and shots.
          if (monster.typeIndex != 2) {
            this.level.tileFlags[row][col] &= ~4;
            this.level.tileFlags[row + 1][col] &= ~4;
            this.level.tileFlags[row + 1][col + 1] &= ~4;
            this.level.tileFlags[row][col + 1] &= ~4;
          }
          this.level.destroyedCount += 1;
          if (this.level.levelType == 0 && this.level.targetCount == this.level.destroyedCount)
          {
            this.frameCounter = 0;
            this.level.complete = true;
          }
        }
      }
    }

    // Bullets live in the spare slots only. Each moves sizeX units per tick and leaves a tracer
    // over the distance it covered.
    for (int e = first; e < end; e++) {
      Entity bullet = entities[e];
      if (bullet.kind != 5) continue;
      boolean hitPlayer = false;
      boolean hitWall = false;
      int playerCol = (this.player.posX - 8) / 16;
      int playerRow = (this.player.posY - 8) / 16;
      short startX = bullet.posX;
      short startY = bullet.posY;
      int stepLength;
      // Sub-steps of at most 16 units keep a fast bullet from jumping over a footprint. sizeX = 40
      // moves 16, then (40 - 16) / 2 = 12, then 12.
      for (int k = 0; k < bullet.sizeX; k += stepLength) {
        if (k + 16 < bullet.sizeX - 8) stepLength = 16;
        else if (k + 16 < bullet.sizeX) stepLength = (bullet.sizeX - k) / 2;
        else stepLength = bullet.sizeX - k;
        bullet.posX += stepLength * Trig.cos(bullet.heading) >> 16;
        bullet.posY += stepLength * Trig.sin(bullet.heading) >> 16;
        int col = (bullet.posX - 8) / 16;
        int row = (bullet.posY - 8) / 16;
        if (col >= 0 && col < this.level.tileCols && row >= 0 && row < this.level.tileRows) {
          // The player is hit only while alive and the level is not complete.
          if ((col == playerCol || col == playerCol + 1) && (row == playerRow || row == playerRow + 1) && this.player.health > 0 && !this.level.complete) {
            hitPlayer = true;
            break;
          }
          byte tile;
          // Bullets stop at walls and props but pass through enemies, since bit 4 is not tested.
          if (((tile = this.level.tileFlags[row][col]) & 1) == 1 || (tile & 2) == 2) {
            hitWall = true;
            break;
          }
        }
      }
      // Adds this tick's distance before the damage and range checks below.
      bullet.offsetX += bullet.sizeX;
      Entity tracer = allocEntity();
      tracer.kind = 7;
      tracer.frame = 0;
      tracer.x = startX;
      tracer.y = startY;
      tracer.targetX = bullet.posX;
      tracer.targetY = bullet.posY;
      if (hitPlayer || hitWall) {
        if (hitPlayer) {
          this.player.inputFlags |= 0x1000;
          this.player.flashTicks = 4;
          // The sector of the incoming bullet relative to the view. Heading 0 against a bullet
          // heading of 180 gives (0 + 45) / 90 = 0; a bullet heading of 0 gives 225 / 90 = 2.
          short relative = (short)(180 + this.player.heading - bullet.heading);
          short rotated = (short)(relative + 45);
          short sector = (short)(rotated % 360);
          if (sector < 0) sector += 360;
          short direction = (short)(sector / 90);
          this.player.shotDirection = (byte)direction;
          // damage falls off with the distance travelled
          short damage = (short)(bullet.sizeY * (bullet.offsetY - bullet.offsetX / 2) / bullet.offsetY);
          // Armor absorbs first. With armor 3 and damage 7, armor drops to 0, health loses 400 and
          // damageTaken grows by 4.
          if (this.player.armor >= damage) {
            this.player.armor -= damage;
          } else {
            short overflow = (short)(damage - this.player.armor);
            this.player.armor = 0;
            this.player.health -= overflow * 100;
            this.player.damageTaken += overflow;
            if (this.player.health <= 0) {
              this.player.health = 0;
              if (this.eventSink.mode != 3) {
                this.player.ticks = 0;
              }
            }
          }
        }
        bullet.kind = -1;
      }
      // Bullets past their maximum range are freed.
      if (bullet.offsetX > bullet.offsetY) bullet.kind = -1;
    }
    // Tracers are shown for 4 ticks.
    for (int e = first; e < end; e++) {
      Entity tracer = entities[e];
      if (tracer.kind != 7) continue;
      tracer.frame += 1;
      if (tracer.frame == 4) {
        tracer.frame = 0;
        tracer.kind = -1;
      }
    }
    // Effects last effectDurations + 1 ticks, and frame doubles as the sheet row that render
    // reads.
    for (int e = first; e < end; e++) {
      Entity effect = entities[e];
      if (effect.kind != 6) continue;
      effect.frame += 1;
      if (effect.frame >= effectDurations[effect.typeIndex] + 1) {
        effect.frame = 0;
        effect.kind = -1;
      }
    }
    if (this.player.health > 0) {
      // pick the target closest to the centre of the aiming cone
      Actor shooter = this.player;
      int lateral = 0;
      byte[][] tileFlags = this.level.tileFlags;
      short shift = this.view.shiftBits;
      VehicleType weaponType = this.weaponTypes[shooter.weaponIndex];
      Entity[] all = this.level.entities;
      int range = weaponType.maxRange;
      short cone = weaponType.aimAngle;
      int count = this.level.entityCount;
      int focal = this.view.focalLength;
      boolean leftSide = false;
      int bestAngle = cone;
      int bestDist = 0;
      Entity bestTarget = null;
      // Trig values are cut to 8 fractional bits here, so side and ahead keep the shiftBits scale
      // after >> 8.
      int cos = Trig.cos(shooter.heading) >> 8;
      int sin = Trig.sin(shooter.heading) >> 8;
      int limitX = this.level.worldWidth * this.view.scale << 8;
      int limitY = this.level.worldHeight * this.view.scale << 8;
      for (int idx = 0; idx < count; idx++) {
        Entity target = all[idx];
        if (target.kind == 4 && target.state != 16384 && target.state != 32768 && target.hp > 0 && this.spriteTypes[target.typeIndex].isTarget) {
          int dx = target.posX - shooter.posX << shift;
          int dy = target.posY - shooter.posY << shift;
          int side = dy * cos - dx * sin >> 8;
          int ahead;
          // Only targets in front of the player count; the angle is converted to signed degrees in
          // -180 to 179.
          if ((ahead = cos * dx + sin * dy >> 8) > 0) {
            int angle = Trig.angle(ahead, side);
            int degrees;
            if (this.replayMode) {
              degrees = (angle + 5) / 10;
            } else if (angle >= 0) {
              degrees = (angle + 5) / 10;
            } else {
              degrees = (angle - 5) / 10;
            }
            if (degrees >= 180) {
              degrees -= 360;
            }
            int dist;
            // bestAngle starts at the weapon's cone half-angle and shrinks to the best candidate
            // so far, so later targets must be nearer the centre.
            if (degrees >= -bestAngle && degrees <= bestAngle && (dist = Trig.distance(dx, dy)) >> shift < range) {
              boolean visible = false;
              // Each ray step covers 16 world units toward the target, in 8 fractional bits.
              int stepX = (16 * (target.posX - shooter.posX) << shift + 8) / dist;
              int stepY = (16 * (target.posY - shooter.posY) << shift + 8) / dist;
              int targetCol = (target.posX - 8) / 16;
              int targetRow = (target.posY - 8) / 16;
              int rayX = shooter.posX << 8;
              int rayY = shooter.posY << 8;
              // Walls, props and any enemy block the ray, including enemies standing in front of
              // the target.
              for (; rayX > 0 && rayX < limitX && rayY > 0 && rayY < limitY; rayX += stepX, rayY += stepY) {
                int col = (rayX >> 8) / 16;
                int row = (rayY >> 8) / 16;
                if ((col == targetCol || col == targetCol + 1) && (row == targetRow || row == targetRow + 1)) {
                  visible = true;
                  break;
                }
                byte tile;
                if (((tile = tileFlags[row][col]) & 1) == 1 || (tile & 2) == 2 || (tile & 4) == 4) {
                  break;
                }
              }
              // A visible candidate replaces the best if it is strictly nearer the centre, or if
              // it is closer at an equal angle. bestDist starts at 0, so the first winner must be
              // strictly inside the cone.
              if (visible && (degrees > -bestAngle && degrees < bestAngle || dist < bestDist)) {
                if (degrees < 0) {
                  bestAngle = -degrees;
                  leftSide = true;
                } else {
                  bestAngle = degrees;
                  leftSide = false;
                }
                bestDist = dist;
                bestTarget = target;
                // The target's projected screen offset from the centre, used for the crosshair and
                // the weapon sway.
                lateral = side * focal / ahead;
              }
            }
          }
        }
      }
      if (bestTarget != null) {
        shooter.aimLock = 1;
        shooter.lateralOffset = lateral;
        shooter.range = bestDist;
        shooter.owner = bestTarget;
        if (leftSide) {
          shooter.aimOffset = -bestAngle;
        } else {
          shooter.aimOffset = bestAngle;
        }
        // The precise lock needs the target within the angle of a small half-width: 8 units
        // normally, or 10 when scoped at shiftBits 0.
        int tolerance;
        if (shooter.scopeMode != 0) {
          tolerance = (16 << shift << 1) / 3;
        } else {
          tolerance = (16 << shift) / 2;
        }
        if (bestAngle < Trig.angle(bestDist, tolerance) / 10 + 1) {
          shooter.aimLock = 2;
          return;
        }
        return;
      }
      // With no target, the lock and owner are cleared and a held fire stops.
      shooter.aimLock = 0;
      shooter.owner = null;
      shooter.firing = false;
    }
  }

  /**
   * Maps key events to player actions. Type 0 events trigger one-off actions: cycling weapons,
   * firing, hiding and zoom. Type 1 events set held input bits and type 2 events clear them: 1
   * forward, 2 back, 4 and 8 strafe, 16 and 32 turn. It returns true in every case.
   */
  final boolean handleKey(int type, int keyCode)
  {
    switch (type) {
      case 0:
        switch (keyCode) {
          // Searches forward, wrapping, for the next owned slot. With 4 weapons, index 1, slot 2
          // empty and slot 3 owned, slot 3 is queued. If none is owned, the last probe lands back
          // on the current index and nothing is queued.
          case 11:
            if (!this.player.switching && !this.player.queued && this.player.scopeMode == 0) {
              int slot = 0;
              for (int offset = 0; offset < this.weaponTypeCount; offset++) {
                slot = this.player.weaponIndex + offset + 1; if (slot >= this.weaponTypeCount)
                  slot -= this.weaponTypeCount;
                if (this.player.slots[slot] != 0)
                  break;
              }
              if (this.player.weaponIndex != slot) {
                this.player.targetSlot = (byte)slot;
                this.player.queued = true; } 
            }
            break;
          // Same search in the other direction, wrapping below 0.
          case 12:
            if (!this.player.switching && !this.player.queued && this.player.scopeMode == 0) {
              int slot = 0;
              for (int offset = 0; offset < this.weaponTypeCount; offset++) {
                slot = this.player.weaponIndex - offset - 1; if (slot < 0)
                  slot += this.weaponTypeCount;
                if (this.player.slots[slot] != 0)
                  break;
              }
              if (this.player.weaponIndex != slot) {
                this.player.targetSlot = (byte)slot;
                this.player.queued = true; } 
            }
            break;
          // Fire is accepted only when idle; update decides whether it enters the scope, fires or
          // hits.
          case 21:
          case 6:
            if (!this.player.recoiling && !this.player.switching && !this.player.firing && !this.player.queued)
            {
              this.player.firing = true;
            }
            break;
          // Hiding toggles only where the player can hide; a hidden player is ignored by target
          // sprites that are neither hit nor dead.
          case 8:
            if (this.player.canHide) {
              if (this.player.hidden) {
                this.player.hidden = false;
                this.eventSink.showMessage(3, 4, 3013);
              }
              else {
                this.player.hidden = true;
                this.eventSink.showMessage(3, 4, 3012);
              }
            }
            break;
          // Zooms from scope mode 1 to mode 2, doubling the focal length: base 100 at zoom 2 goes
          // from 200 to 400.
          case 16:
            if (this.player.scopeMode == 1) {
              this.player.scopeMode = 2;
              this.view.focalLength = this.view.baseFocalLength * this.weaponTypes[this.player.weaponIndex].zoomLevel << 1;
            }
            break;
          // Steps back one zoom level at a time, down to the unscoped base focal length.
          case 17:
            if (this.player.scopeMode == 2) {
              this.player.scopeMode = 1;
              this.view.focalLength = this.view.baseFocalLength * this.weaponTypes[this.player.weaponIndex].zoomLevel;
            }
            else if (this.player.scopeMode == 1) {
              this.player.scopeMode = 0;
              this.view.focalLength = this.view.baseFocalLength;
            }
            break;
        }

        break;
      // Each constant is the complement of one bit, -2 == ~1 and -17 == ~16, so a release clears
      // only that key's bit. Forward and back releases are ignored while scoped.
      case 2:
        switch (keyCode) {
          case 3:
          case 16:
            if (this.player.scopeMode == 0) this.player.inputFlags &= -2;
            break;
          case 9:
          case 17:
            if (this.player.scopeMode == 0) this.player.inputFlags &= -3;
            break;
          case 5:
          case 14:
            this.player.inputFlags &= -17;
            break;
          case 7:
          case 15:
            this.player.inputFlags &= -33;
            break;
          case 2:
            this.player.inputFlags &= -5;
            break;
          case 4:
            this.player.inputFlags &= -9;
        }

        break;
      // Presses set the matching bits, which stay set until the release.
      case 1:
        switch (keyCode) {
          case 3:
          case 16:
            if (this.player.scopeMode == 0) this.player.inputFlags |= 1;
            break;
          case 9:
          case 17:
            if (this.player.scopeMode == 0) this.player.inputFlags |= 2;
            break;
          case 5:
          case 14:
            this.player.inputFlags |= 16;
            break;
          case 7:
          case 15:
            this.player.inputFlags |= 32;
            break;
          case 2:
            this.player.inputFlags |= 4;
            break;
          case 4:
            this.player.inputFlags |= 8;
        }

        break;
    }

    return true;
  }
}
