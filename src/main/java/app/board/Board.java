/*
 * Loads tile layouts from XML board definitions and keeps a static registry of every board with
 * its flags and saved best times. It also holds the live play grid for whichever board was
 * prepared last. initBoards registers boards from colon-separated descriptors, and prepareBoard or
 * reload parses a definition through loadBoard into sorted packed tile codes. buildGrid then
 * expands those codes into the shared tileGrid and the ascending tileKeys index. During play,
 * computeMatchable and setTileBlocked keep the matchable bits in step with bit 8 of the grid
 * cells, while saveSnapshot and restoreSnapshot swap the grid and key arrays; Layout sizes tiles
 * to the screen and CellIterator walks the grid diagonally, layer by layer.
 */
package app.board;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.SystemClock;

import app.store.GameEdition;
import app.store.PreferenceDefaults;
import app.util.Insets;
import app.util.ResourceIds;
import app.util.TileKeys;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Board {
  /**
   * Indexed by wall type 1 to 3. The 4 bit marks a wall cell and the 16 and 32 bits hold the type,
   * so (20 & 48) >> 4 is 1, 36 gives 2 and 52 gives 3. Slot 0 is never read, because type 0 is an
   * ordinary tile.
   */
  private static final byte[] wallTypeBits = {0, 20, 36, 52};

  /**
   * Registered boards keyed by id. Because it is a TreeMap, findBoards and every other loop over
   * it visit boards in id order.
   */
  private static final Map boards = new TreeMap<>();

  /**
   * Scratch list of packed codes built while one definition is parsed. Shape tiles sit at its end
   * only until their Shape closes.
   */
  private static final int[]    tileBuffer   = new int[512];
  /**
   * Packed codes of every Shape defined in the file being parsed, addressed by the start and count
   * kept in shapes.
   */
  private static final int[]    shapeCells  = new int[512];
  /**
   * Count of playable tiles per layer for the definition being parsed, read by the Shisen-Sho
   * per-layer check. Its 30 slots match the layer limit the parser enforces.
   */
  private static final int[]    layerCounts               = new int[30];
  /**
   * Maps a shape name to (start << 16) | count into shapeCells. It is cleared before and after
   * each parse, so shapes never carry over from one file to the next.
   */
  private static final Map shapes = new HashMap<>();
  /**
   * Set once initBoards has run; later calls then do nothing.
   */
  private static       boolean  loaded      = false;
  /**
   * Copies taken by saveSnapshot for restoreSnapshot to put back.
   */
  private static final int[]    savedTileKeys         = new int[256];
  private static final int[]    savedLayerStarts         = new int[31];
  /**
   * Holds the grid array itself, not a copy. This works because buildGrid allocates a new
   * tileGrid, so the saved reference keeps the earlier grid unchanged.
   */
  private static       byte[][][] savedGrid;
  /**
   * {row, column} offsets in grid cells of tile origins that can sit directly left or right of a
   * tile, including half-row shifts. They are used to recheck side blocking after a tile changes.
   */
  private static final int[][] outerOffsets = {{-1, -2}, {0, -2}, {1, -2}, {-1, 2}, {0, 2}, {1, 2}};
  /**
   * {row, column} offsets covering the 3 by 3 origins whose 2 by 2 tiles can overlap a given tile;
   * used on the layer below.
   */
  private static final int[][] neighborOffsets =
          {{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {0, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
  /**
   * Key of each playable tile in index order. Unused slots hold Integer.MAX_VALUE so the whole
   * array stays ascending for binary search.
   */
  private static final int[]    tileKeys                = new int[256];
  /**
   * One grid shared by all boards, so only the board built most recently has a valid grid. Each
   * tile covers 2 by 2 cells of its layer.
   */
  private static       byte[][][] tileGrid = null;
  /**
   * Index of the first tile on each layer. The slots past the last layer hold the tile count.
   */
  private static final int[]    layerStarts             = new int[31];
  private static       int      screenWidth;
  private static       int      screenHeight;
  /**
   * Maps a flag name to its bit mask and is filled once from the board types array. 'All' maps to
   * -1, and the later entries get 1, 2, 4 and so on in array order.
   */
  private static final Map flagValues =
          new TreeMap<>();
  /**
   * Per-flag count of boards that have recorded times, adjusted through updateFlagCounts and never
   * allowed below zero.
   */
  private static final Map  flagCounts = new TreeMap<>();
  /**
   * Used when a definition names no soundEffects.
   */
  private static final int[] defaultSounds = {R.raw.new_match, R.raw.match_error};
  /**
   * Seconds since boot, taken at class load. Each randomized parse hands this value to the board
   * and replaces it with the current seconds.
   */
  private static       long  lastRandomSeed      = SystemClock.elapsedRealtime() / 1000L;
  /**
   * Counts descriptors whose XML resource exists, including those whose set field is Ignore.
   */
  private static       int   loadedCount         = 0;
  private final String hashId;
  private final String name;
  private final String scoreKey;
  private final String group;
  private final boolean paid;
  private final String boardId;
  private final String styleLabel;
  private final String sizeLabel;
  /**
   * Best times in ascending order, with unused slots set to Long.MAX_VALUE. Only the first ten are
   * kept; the eleventh is the slot that recordScore shifts into.
   */
  private final long[]  scores         = new long[11];
  /**
   * Times set aside by archiveScores so that restoreScores can bring them back.
   */
  private final long[]  previousScores = new long[11];
  private final String keyName;
  /**
   * Tile indices on the pivot side, set by buildGrid.
   */
  private final BitSet beforePivot          = new BitSet(256);
  /**
   * Tile indices currently marked as free to pick.
   */
  private final BitSet matchable         = new BitSet(256);
  private final BitSet savedBeforePivot     = new BitSet(256);
  private final String styleName;
  private final String sizeName;
  private int  columns;
  private int  rows;
  private int  layers;
  /**
   * Bits from flagValues. The Unsolved bit is set while the board has no recorded time.
   */
  private int  flagMask;
  private int  tileCount;
  private int  pivot;
  private int  tilesPerMatch;
  private int   background  = 0;
  private int   winSound;
  private int   loseSound;
  private int   infoMessage;
  private int   randomSets;
  private String title;
  private int[]    tileCodes;
  private int[]    sounds;
  private boolean ready         = false;
  private boolean smallBoard;
  /**
   * Cached screen layout. It is cleared whenever the screen size changes or the board is parsed
   * again.
   */
  private Layout tileLayout                = null;
  private boolean  shisenRules;
  /**
   * Seed whose remainder picks this board's random set. saveState and restoreState carry it across
   * restarts.
   */
  private long     lastRandomizer   = lastRandomSeed;
  /**
   * Shown when no time is recorded: five per match, so 144 tiles in pairs give 144 / 2 * 5 = 360.
   */
  private long     defaultScore;
  public  float   skewX;
  public  float   skewY;

  private Board(Context context, String boardId, String name, String sizeName, String styleName,
                String setName, String groupName, String flags) {
    this.boardId = boardId;
    hashId = Integer.toHexString(boardId.hashCode());
    this.name = name;
    title = name;
    this.sizeName = sizeName;
    this.styleName = styleName;
    group = groupName;
    // A set name ending in Free marks the board as not paid.
    paid = !setName.endsWith("Free");
    // Every whitespace character becomes '_', so the name 'Big Turtle' stores its times under
    // 'Big_Turtle_HIGH_SCORES'.
    keyName = name.replaceAll("\\s", "_");
    scoreKey = keyName + "_HIGH_SCORES";
    Resources res = context.getResources();
    // Known style names map to localized labels; any other name is shown as it stands.
    switch (styleName.toLowerCase()) {
      case "halves":
        styleLabel = res.getString(R.string.label_halves);
        break;
      case "layered":
        styleLabel = res.getString(R.string.label_layered);
        break;
      case "trio":
        styleLabel = res.getString(R.string.label_trio);
        break;
      case "standard":
        styleLabel = res.getString(R.string.label_standard);
        break;
      default:
        styleLabel = styleName;
        break;
    }
    switch (sizeName.toLowerCase()) {
      case "small":
        sizeLabel = res.getString(R.string.label_small);
        break;
      case "medium":
        sizeLabel = res.getString(R.string.label_medium);
        break;
      case "large":
        sizeLabel = res.getString(R.string.label_large);
        break;
      default:
        sizeLabel = sizeName;
    }
    // The flag table is built for the first board and shared by all later ones. Index 0 of the
    // array is skipped because 'All' is entered as -1.
    Map masks = flagValues;
    if (masks.isEmpty()) {
      String[] flagNames = context.getResources().getStringArray(R.array.board_types_array);
      masks.put("All", -1);
      int bit = 1;
      for (int i = 1; i < flagNames.length; i++) {
        masks.put(flagNames[i], bit);
        bit <<= 1;
      }
    }
    // The types array must include 'Unsolved', since the cast unboxes the lookup.
    int unsolved = (int) masks.get("Unsolved");
    flagMask = 0;
    // Flag names are comma-separated and unknown names are ignored. 'All' maps to -1, so it sets
    // every bit.
    for (String key : flags.split(",")) {
      Integer flagBit = (Integer) masks.get(key);
      if (flagBit != null) {
        flagMask |= flagBit;
      }
    }
    // A board with saved times is counted toward each of its flags. One without saved times gets
    // Unsolved and is not counted.
    if (loadScores(context)) {
      updateFlagCounts(1);
    } else {
      flagMask |= unsolved;
    }
    clearPrevious();
  }

  static int[] getTileCodes(Board b) {
    return b.tileCodes;
  }

  static int getColumnsOf(Board b) {
    return b.columns;
  }

  static int getLayersOf(Board b) {
    return b.layers;
  }

  static int getRowsOf(Board b) {
    return b.rows;
  }

  static boolean usesShisenRulesOf(Board b) {
    return b.shisenRules;
  }

  static byte[][][] getTileGrid() {
    return tileGrid;
  }

  private String getGroup() {
    return group;
  }

  /**
   * Example: 3725 seconds gives " 1:02:05 " and 125 seconds gives " 02:05 ". Both forms carry a
   * leading and a trailing space.
   */
  private String formatTime(long seconds) {
    int sec = (int) (seconds % 60L);
    int min = (int) (seconds / 60L % 60L);
    int hrs = (int) (seconds / 3600L);
    if (hrs > 0)
      return String.format(Locale.US, " %d:%02d:%02d ", hrs, min, sec);
    else
      return String.format(Locale.US, " %02d:%02d ", min, sec);
  }

  public static boolean hasBoard(String boardId) {
    return boards.containsKey(boardId);
  }

  /**
   * Drops every cached layout so that prepareBoard rebuilds it for the new size.
   */
  public static void setScreenSize(int w, int h) {
    screenWidth = w;
    screenHeight = h;
    for (Board b : (Collection<Board>) boards.values()) {
      b.tileLayout = null;
    }
  }

  /**
   * Stores a parsed definition and marks the board ready. The board is small only when the pivot
   * lies inside it; the parser's default pivot of max(rows, columns) makes the board not small.
   */
  private void applyLayout(String title, int infoMessage, int background, int[] tileCodes, int layers, int rows,
                           int columns, int tilesPerMatch, int tileCount, float skewX, float skewY,
                           int pivot, int winSound, int loseSound, int[] sounds, boolean shisenRules,
                           int randomSets) {
    this.title = title;
    this.infoMessage = infoMessage;
    this.background = background;
    this.winSound = winSound;
    this.loseSound = loseSound;
    this.sounds = sounds != null ? sounds : defaultSounds;
    this.tileCodes = tileCodes;
    this.layers = layers;
    this.columns = columns;
    this.rows = rows;
    this.tilesPerMatch = tilesPerMatch;
    this.skewX = skewX;
    this.skewY = skewY;
    this.pivot = pivot;
    this.shisenRules = shisenRules;
    this.randomSets = randomSets;
    this.tileCount = tileCount;
    smallBoard = pivot < Math.max(rows, columns);
    defaultScore = tileCount / tilesPerMatch * 5;
    ready = true;
  }

  private boolean isReady() {
    return ready;
  }

  /**
   * Expands the sorted packed codes into the shared tileGrid and rebuilds tileKeys, layerStarts
   * and beforePivot. Playable tiles get consecutive indices in code order, while walls get grid
   * cells but no index. Example: layer 1, row 4, column 6, three tiles and no wall gives tiles
   * with origins at columns 6, 8 and 10, each filling rows 4 and 5.
   */
  private void buildGrid(Context context) {
    boolean landscape =
            context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    int t = 0;
    int z = -1;
    byte[][] planes;
    // A fresh array on each call, so a grid kept by saveSnapshot is left untouched.
    tileGrid = new byte[layers][rows][columns];
    // Filling unused slots with MAX_VALUE keeps binary search working when there are fewer than
    // 256 tiles.
    Arrays.fill(tileKeys, Integer.MAX_VALUE);
    beforePivot.clear();
    // each code packs layer (8 bits), row (8), first column (8), tile count (6) and wall type (2)
    for (int code : tileCodes) {
      int layer = code >>> 24;
      int row = (code >> 16) & 255;
      int col = (code >> 8) & 255;
      int end = ((code >> 2) & 63) * 2 + col;
      int wallType = code & 3;
      // Codes arrive sorted, so layers come in ascending order and each layer's start is recorded
      // at its first code.
      if (z != layer) {
        layerStarts[layer] = t;
        z = layer;
      }
      planes = tileGrid[layer];
      for (; col < end; col += 2) {
        // The origin cell gets 9 (occupied 8 plus origin 1) and the other three cells get 10 (8
        // plus 2). A wall origin gets its wall bits plus 8 instead.
        planes[row + 1][col] = 10;
        planes[row][col + 1] = 10;
        planes[row + 1][col + 1] = 10;
        if (wallType > 0) {
          planes[row][col] = (byte) (wallTypeBits[wallType] | 8);
        } else {
          planes[row][col] = 9;
          // On a small board, tiles whose column (landscape) or row (portrait) is at most the
          // pivot go into beforePivot.
          if ((landscape && col <= pivot) || (!landscape && row <= pivot)) {
            beforePivot.set(t);
          }
          tileKeys[t] = TileKeys.key(layer, col, row);
          t++;
        }
      }
    }
    // Later layers point at the total, so a layer's tiles run from its start up to the next
    // layer's start.
    Arrays.fill(layerStarts, layers, layerStarts.length, t);
  }

  /**
   * Parses the XML definition for boardId into board with a pull parser. Tiles build up as packed
   * codes in tileBuffer while the parser tracks the current layer, row, column and Set offsets;
   * Shape elements are captured and replayed by UseShape. At the closing BoardDefinition the
   * totals are checked and the sorted codes go to applyLayout, or crossReference copies another
   * board. Any error is printed and the layout fields keep their previous values, and the same
   * board is returned in every case.
   */
  private static Board loadBoard(Context context, String boardId, Board board) {
    Resources res = context.getResources();
    // Landscape reads pivotColumn and portrait reads pivotRow.
    String pivotParam =
            Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration().orientation ? "pivotColumn" : "pivotRow";
    int id = res.getIdentifier(boardId, "xml", context.getPackageName());
    // shapes is static, so it is cleared first to drop names left by any earlier file.
    shapes.clear();
    XmlResourceParser parser = null;
    try {
      if (id == 0) throw new Exception("Missing Board Definition File " + boardId);
      parser = res.getXml(id);
      // attribute names get a suffix when the layout chooses one of several random sets
      String rowOffsetAttr = "rowOffset";
      String columnOffsetAttr = "columnOffset";
      String ignoreSetAttr = "ignoreSet";
      // Pairs are the default match size.
      int tilesPerMatch = 2;
      int setHeight = 1;
      int layerTotal = 0;
      int rowTotal = 0;
      int layer = -1;
      int row = -1;
      int t = 0;
      boolean shisen = false;
      boolean ignoreSet = false;
      int layerOffset = 0;
      int shapeStart = 0;
      int lastLayer = 0;
      int shapeEnd = 0;
      int rowIndent = 0;
      String crossReference = null;
      int lastRow = 0;
      int tileTotal = 0;
      String shapeName = null;
      int rowOffset = 0;
      int columnTotal = 0;
      int columnOffset = 0;
      int lastColumn = 0;
      String boardTitle = null;
      int infoMessage = 0;
      int background = 0;
      int winSound = 0;
      float skewx = 1.0F;
      float skewy = 1.0F;
      int pivot = -1;
      int loseSound = 0;
      int[] sounds = null;
      int randomSets = 0;
      int column = 0;
      int creatingShape = 0;
      int wallType = 0;
      for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
           eventType = parser.next()) {
        String tag;
        switch (eventType) {
          case XmlPullParser.START_TAG:
            tag = parser.getName();
            if (tag.equalsIgnoreCase("BoardDefinition")) {
              boardTitle = parser.getAttributeValue(null, "name");
              // name falls back to the id, and a description attribute takes precedence over both.
              if (boardTitle == null) {
                boardTitle = boardId;
              }
              String infoText = parser.getAttributeValue(null, "description");
              if (infoText != null) {
                boardTitle = infoText;
              }
              infoMessage = ResourceIds.id(context, boardId, parser, "string", "infoMessage", false);
              shisen = parser.getAttributeBooleanValue(null, "shisenRules", false);
              randomSets = parser.getAttributeIntValue(null, "randomSets", 0);
              // Example: randomSets 3 and a seed of 1000 give 1000 % 3 = 1, so Set and UseShape
              // read columnOffset-1, rowOffset-1 and ignoreSet-1. The board keeps the old seed and
              // the static seed moves to the current seconds, so the next randomized parse can
              // pick another set.
              if (randomSets > 0) {
                board.lastRandomizer = lastRandomSeed;
                lastRandomSeed = SystemClock.elapsedRealtime() / 1000L;
                int rnd = (int) (board.lastRandomizer % randomSets);
                columnOffsetAttr = "columnOffset-" + rnd;
                rowOffsetAttr = "rowOffset-" + rnd;
                ignoreSetAttr = "ignoreSet-" + rnd;
              }
              background = ResourceIds.id(context, boardId, parser, "drawable", "background", false);
              winSound = ResourceIds.id(context, boardId, parser, "raw", "gameWonSound", false);
              loseSound = ResourceIds.id(context, boardId, parser, "raw", "gameLostSound", false);
              sounds = ResourceIds.ids(context, boardId, parser, "raw", "soundEffects", false);
              tilesPerMatch = parser.getAttributeIntValue(null, "tilesPerMatch", 2);
              // Shisen-Sho rules always use pairs, whatever the attribute says.
              if (shisen) tilesPerMatch = 2;
              crossReference = parser.getAttributeValue(null, "crossReference");
              // A cross-referencing definition takes its geometry from the other board, so size
              // attributes are read only when there is no reference.
              if (crossReference == null) {
                skewx = parser.getAttributeFloatValue(null, "xSkewFactor", 1.0F);
                skewy = parser.getAttributeFloatValue(null, "ySkewFactor", 1.0F);
                layerTotal = parser.getAttributeIntValue(null, "layers", -1);
                columnTotal = parser.getAttributeIntValue(null, "columns", -1);
                rowTotal = parser.getAttributeIntValue(null, "rows", -1);
                // Without the pivot attribute, pivot equals the larger dimension, which makes the
                // board not small.
                pivot = parser.getAttributeIntValue(null, pivotParam, Math.max(rowTotal, columnTotal));
                Arrays.fill(layerCounts, 0);
                // layerCounts holds 30 layers, and rows and columns up to 50 fit well inside their
                // 8-bit fields of a packed code.
                if (layerTotal <= 0 || layerTotal > 30 ||
                        rowTotal <= 0 || rowTotal > 50 ||
                        columnTotal <= 0 || columnTotal > 50)
                  throw new Exception("Invalid layer, row or column count at line " +
                          parser.getLineNumber() + ": file " + boardId);
                t = 0;
                tileTotal = 0;
              }
            } else if (tag.equalsIgnoreCase("Shape")) {
              shapeName = parser.getAttributeValue(null, "name");
              if (shapeName == null)
                throw new Exception("Shape must have a name attribute at line " +
                        parser.getLineNumber() + ": file " + boardId);
              // Tiles defined inside a Shape stay in tileBuffer only until the closing tag and do
              // not count toward tileTotal.
              setHeight = parser.getAttributeIntValue(null, "setHeight", 1);
              creatingShape = 1;
              layerOffset = 0;
              rowOffset = 0;
              columnOffset = 0;
              shapeStart = t;
            } else if (tag.equalsIgnoreCase("Set")) {
              // A Set shifts every Layer, Row and column inside it until its end tag. Its offsets
              // must start inside the board, and setHeight stacked layers must fit below
              // layerTotal; for example, layerOffset 2 with setHeight 3 needs layerTotal of at
              // least 5.
              ignoreSet = parser.getAttributeBooleanValue(null, ignoreSetAttr, false);
              layerOffset = parser.getAttributeIntValue(null, "layerOffset", 0);
              rowOffset = parser.getAttributeIntValue(null, rowOffsetAttr, 0);
              columnOffset = parser.getAttributeIntValue(null, columnOffsetAttr, 0);
              setHeight = parser.getAttributeIntValue(null, "setHeight", 1);
              if (layerOffset < 0 || layerOffset + setHeight - 1 >= layerTotal ||
                      rowOffset < 0 || rowOffset >= rowTotal ||
                      columnOffset < 0 || columnOffset >= columnTotal)
                throw new Exception("layerOffset, rowOffset or columnOffset invalid in Set tag at line " +
                        parser.getLineNumber() + ": file " + boardId);
            } else if (tag.equalsIgnoreCase("Layer")) {
              int i = parser.getAttributeIntValue(null, "id", -1);
              if (i < 0)
                throw new Exception("Layer id out of range at line " + parser.getLineNumber() +
                        ": file " + boardId);
              // The Layer id plus the Set's layerOffset gives the grid layer. lastLayer tracks the
              // highest layer that the stack reaches.
              layer = i + layerOffset;
              int topLayer = layer + setHeight - 1;
              if (topLayer >= layerTotal)
                throw new Exception("Layer id out of range at line " + parser.getLineNumber() +
                        ": file " + boardId);
              if (topLayer <= lastLayer) {
                topLayer = lastLayer;
              }
              i = parser.getAttributeIntValue(null, "rowIndent", 0);
              if (i < 0)
                throw new Exception("rowIndent (plus rowOffset) out of range at line " +
                        parser.getLineNumber() + ": file " + boardId);
              rowIndent = i + rowOffset;
              if (rowIndent >= rowTotal)
                throw new Exception("rowIndent (plus rowOffset) out of range at line " +
                        parser.getLineNumber() + ": file " + boardId);
              lastLayer = topLayer;
            } else if (tag.equalsIgnoreCase("Row")) {
              int i = parser.getAttributeIntValue(null, "id", -1);
              if (i < 0)
                throw new Exception("Row id out of range at line " + parser.getLineNumber() +
                        ": file " + boardId);
              // Row ids are relative to the Layer's rowIndent, which already includes the Set's
              // rowOffset.
              row = i + rowIndent;
              if (row >= rowTotal)
                throw new Exception("Row id out of range at line " + parser.getLineNumber() +
                        ": file " + boardId);
              if (row > lastRow) {
                lastRow = row;
              }
              i = parser.getAttributeIntValue(null, "columnIndent", 0);
              if (i < 0)
                throw new Exception("columnIndent (plus columnOffset) out of range at line " +
                        parser.getLineNumber() + ": file " + boardId);
              column = i + columnOffset;
              if (column >= columnTotal)
                throw new Exception("columnIndent (plus columnOffset) out of range at line " +
                        parser.getLineNumber() + ": file " + boardId);
              // When wallType is absent, it is 1 if the boolean wallSegment is true and 0
              // otherwise. A value of 0 means an ordinary tile.
              wallType = parser.getAttributeIntValue(null, "wallType",
                      parser.getAttributeBooleanValue(null, "wallSegment", false) ? 1 : 0);
              if (wallType < 0 || wallType > 3)
                throw new Exception("wallType must be integer value 1-3 at  " + parser.getLineNumber() +
                        ": file " + boardId);
            } else if (tag.equalsIgnoreCase("UseShape")) {
              // Replays a stored shape shifted by this element's offsets. Each cell is offset and
              // checked against the board size, its extents are tracked, and it is written to
              // tileBuffer; non-wall cells are counted by their run length.
              shapeName = parser.getAttributeValue(null, "name");
              if (shapeName != null && shapes.containsKey(shapeName)) {
                ignoreSet = parser.getAttributeBooleanValue(null, ignoreSetAttr, false);
                if (!ignoreSet) {
                  layerOffset = parser.getAttributeIntValue(null, "layerOffset", 0);
                  rowOffset = parser.getAttributeIntValue(null, rowOffsetAttr, 0);
                  columnOffset = parser.getAttributeIntValue(null, columnOffsetAttr, 0);
                  int shapeEntry = (int) shapes.get(shapeName);
                  // stored as start index in the upper 16 bits and cell count in the lower 16 bits
                  int cell = (shapeEntry >> 16) & 0xFFFF;
                  int limit = shapeEntry & 0xFFFF;
                  for (int i = 0; i < limit; i++) {
                    int code = shapeCells[cell++];
                    int z0 = ((code >> 24) & 255) + layerOffset;
                    int y0 = ((code >> 16) & 255) + rowOffset;
                    int x0 = ((code >> 8) & 255) + columnOffset;
                    int w = (code >> 2) & 63;
                    int shapeWallType = code & 3;
                    // endColumn is the last grid column the run covers, since a run of w tiles
                    // from x0 spans x0 to x0 + 2w - 1. y1 is the lower row of the tile.
                    int endColumn = x0 + w * 2 - 1;
                    int y1 = y0 + 1;
                    if (z0 >= layerTotal || y1 >= rowTotal || endColumn >= columnTotal)
                      throw new Exception("UseShape layer, row or column our of range at line " +
                              parser.getLineNumber() + ": file " + boardId);
                    if (z0 > lastLayer) lastLayer = z0;
                    if (y1 > lastRow) lastRow = y1;
                    if (endColumn > lastColumn) lastColumn = endColumn;
                    tileBuffer[t++] = (z0 << 24) | (y0 << 16) | (x0 << 8) | (w << 2) | shapeWallType;
                    if (shapeWallType == 0) {
                      tileTotal += w;
                      layerCounts[z0] += w;
                    }
                  }
                }
              } else
                throw new Exception("UseShape must have a known 'name' attribute at line " +
                        parser.getLineNumber() + ": file " + boardId);
            }
            break;
          case XmlPullParser.TEXT:
            // Row text lists runs as 'start-length' separated by commas, and '+' moves to the next
            // grid row; whitespace is removed first. Nothing is read inside an ignored Set.
            if (!ignoreSet) {
              String rowText = parser.getText().replaceAll("\\s", "");
              if (-1 == layer || -1 == row || rowText.length() == 0)
                throw new Exception("Missing Layer or Row tag or empty Row tag at line " +
                        parser.getLineNumber() + ": file " + boardId);
              for (String piece : rowText.split("\\+")) {
                if (piece.length() > 0) {
                  for (String seg : piece.split(",")) {
                    // Appending '-1' gives a lone start a length of 1: '8' becomes '8-1', while
                    // '0-3' becomes '0-3-1' and only its first two parts are used. The length must
                    // be a positive integer.
                    String[] bounds = (seg + "-1").split("-");
                    if (bounds.length < 2 || !bounds[0].matches("\\d+") || !bounds[1].matches("[1-9]\\d*"))
                      throw new Exception("Invalid column range format at line " + parser.getLineNumber() + ": file " + boardId);
                    int x0 = Integer.parseInt(bounds[0]) + column;
                    int runLength = Integer.parseInt(bounds[1]);
                    // Example: start 2 with columnIndent 1 gives x0 3, and length 3 then ends at 3
                    // + 6 - 1 = 8.
                    int endColumn = runLength * 2 + x0 - 1;
                    if (endColumn > lastColumn) {
                      lastColumn = endColumn;
                    }
                    if (endColumn >= columnTotal)
                      throw new Exception("Invalid column range definition at line " +
                              parser.getLineNumber() + ": file " + boardId + " " + rowText);
                    // With setHeight above 1, the same run is stacked on consecutive layers.
                    for (int i = 0; i < setHeight; i++) {
                      tileBuffer[t++] = ((layer + i) << 24) | (row << 16) | (x0 << 8) | (runLength << 2) | wallType;
                    }
                    // Tiles inside a Shape and wall runs are not counted.
                    if (creatingShape == 0 && wallType == 0) {
                      for (int i = 0; i < setHeight; i++) {
                        tileTotal += runLength;
                        layerCounts[layer + i] += runLength;
                      }
                    }
                  }
                }
                // The row advances after each '+' piece, even an empty one, so a leading '+' skips
                // a row. This step also records the lower half of the last tile in lastRow.
                if (++row > lastRow) {
                  lastRow = row;
                }
              }
            }
            break;
          case XmlPullParser.END_TAG:
            tag = parser.getName();
            // Closing a Set or UseShape restores the defaults, so its offsets never leak into the
            // elements that follow.
            if (tag.equalsIgnoreCase("UseShape") || tag.equalsIgnoreCase("Set")) {
              ignoreSet = false;
              layerOffset = 0;
              rowOffset = 0;
              columnOffset = 0;
              setHeight = 1;
            } else if (tag.equalsIgnoreCase("Row")) {
              // Clearing row and layer makes stray text outside a Row an error.
              row = -1;
            } else if (tag.equalsIgnoreCase("Layer")) {
              layer = -1;
            } else if (tag.equalsIgnoreCase("Shape")) {
              // The shape's codes move from the end of tileBuffer to shapeCells, and t rewinds to
              // shapeStart, so shape tiles never become board tiles.
              int count = t - shapeStart;
              System.arraycopy(tileBuffer, shapeStart, shapeCells, shapeEnd, count);
              shapes.put(shapeName, (shapeEnd << 16) | count);
              shapeEnd += count;
              t = shapeStart;
              creatingShape = 0;
            } else if (tag.equalsIgnoreCase("BoardDefinition")) {
              if (crossReference == null) {
                // 256 is the size of tileKeys and of the tile BitSets.
                if (tileTotal > 256)
                  throw new Exception("Invalid definition, layout has more than maximum number of tiles: file "
                          + boardId + " Tiles: " + tileTotal);
                if (tileTotal % tilesPerMatch != 0)
                  throw new Exception("Invalid definition, layout must have a multiple of " + tilesPerMatch + " tiles: file " + boardId);
                if (shisen) {
                  for (int i = 0; i < layerTotal; i++) {
                    if (layerCounts[i] % tilesPerMatch != 0)
                      throw new Exception("Invalid definition, ShisenSho layouts must have, on each layer, a multiple of " +
                              tilesPerMatch + " tiles: file " + boardId);
                  }
                }
                // Every declared layer, row and column must be reached; for example, a 30-column
                // board needs some run ending at column 29.
                if (layerTotal != lastLayer + 1 ||
                        rowTotal != lastRow + 1 || columnTotal != lastColumn + 1)
                  throw new Exception("Invalid definition, Number of layers, rows or columns invalid " + boardId);
                int[] codes = new int[t];
                System.arraycopy(tileBuffer, 0, codes, 0, t);
                // Layer, row and column occupy the high bytes of a code, so sorting orders codes
                // by layer, then row, then column, as buildGrid expects.
                Arrays.sort(codes);
                board.applyLayout(boardTitle, infoMessage, background, codes, layerTotal, rowTotal, columnTotal, tilesPerMatch,
                        tileTotal, skewx, skewy, pivot, winSound, loseSound, sounds, shisen, randomSets);
              } else {
                // The referenced board is loaded on demand and its layout copied. This file's own
                // title, info message and any non-zero media then override the copy.
                Board base = (Board) boards.get(crossReference);
                if (base != null) {
                  if (!base.isReady())
                    loadBoard(context, base.boardId, base);
                  board.copyFrom(base);
                  board.title = boardTitle;
                  board.infoMessage = infoMessage;
                  if (background != 0) board.background = background;
                  if (winSound != 0) board.winSound = winSound;
                  if (loseSound != 0) board.loseSound = loseSound;
                  if (sounds != null) board.sounds = sounds;

                  // The referring file's own tilesPerMatch replaces the copied one, and the
                  // default score follows it.
                  board.tilesPerMatch = tilesPerMatch;
                  board.defaultScore = board.tileCount / tilesPerMatch * 5;
                } else throw new Exception("Cross referenced board not found in list of boards: file  "
                        +              boardId);
              }
            }
            break;
        }
      }
    } catch (Exception e) {
      // Errors are only printed, so callers see them as a board that is not ready.
      e.printStackTrace();
    } finally {
      if (parser != null) parser.close();
    }
    shapes.clear();
    return board;
  }

  /**
   * Builds a board outside the registry with fixed labels and flags, then parses its definition.
   * The board is returned even when parsing fails.
   */
  public static Board createBoard(Context context, String boardId) {
    return loadBoard(context, boardId,
            new Board(context, boardId, "", "Small", "Standard", "", "MAHJONG_GENIUS", "Standard"));
  }

  /**
   * Reads the colon-separated times saved under scoreKey; '95:120' gives scores 95 and 120 with
   * every other slot at Long.MAX_VALUE. Returns whether any times were saved.
   */
  private boolean loadScores(Context context) {
    String saved = PreferenceDefaults.getPreferences(context).getString(scoreKey, "");
    Arrays.fill(scores, Long.MAX_VALUE);
    if (!saved.isEmpty()) {
      String[] values = saved.split(":");
      for (int i = 0; i < values.length; i++) {
        scores[i] = Long.parseLong(values[i]);
      }
      return true;
    }
    return false;
  }

  public static void resetAll() {
    for (Board b : (Collection<Board>) boards.values()) {
      b.clearPrevious();
    }
  }

  /**
   * Each descriptor is 'id:name:size:style:set:group', with an optional seventh field of
   * comma-separated flags. Only descriptors whose group the edition accepts and whose XML resource
   * exists are considered. A set field of 'Ignore' skips the board, and six fields give the flags
   * 'All'.
   */
  public static void initBoards(Context context, GameEdition gameEdition, String[] boardNames) {
    if (!loaded) {
      Resources res = context.getResources();
      String packageName = context.getPackageName();
      boards.clear();
      flagCounts.clear();
      loadedCount = 0;
      for (String def : boardNames) {
        String[] info = def.split(":");
        if (gameEdition.matchesBoardGroup(info[5])) {
          if (res.getIdentifier(info[0], "xml", packageName) != 0) {
            Board b = null;
            loadedCount++;
            if (info.length == 6) {
              if (!info[4].equals("Ignore"))
                b = new Board(context, info[0], info[1], info[2], info[3], info[4],
                        info[5], "All");
            } else if (info.length == 7) {
              if (!info[4].equals("Ignore"))
                b = new Board(context, info[0], info[1], info[2], info[3], info[4],
                        info[5], info[6]);
            }
            if (null != b)
              boards.put(b.boardId, b);
          }
        }
      }
      loaded = true;
    }
  }

  private void clearPrevious() {
    Arrays.fill(previousScores, Long.MAX_VALUE);
  }

  /**
   * Shares the base board's code and sound arrays rather than copying them. A base with random
   * sets is refused, and the throw happens before any field changes.
   */
  private void copyFrom(Board b) throws Exception {
    int r = b.randomSets;
    if (r > 0)
      throw new Exception("Cannot cross reference a random layout " + boardId);
    title = b.title;
    infoMessage = b.infoMessage;
    background = b.background;
    winSound = b.winSound;
    loseSound = b.loseSound;
    sounds = b.sounds;
    tileCodes = b.tileCodes;
    layers = b.layers;
    columns = b.columns;
    rows = b.rows;
    tilesPerMatch = b.tilesPerMatch;
    skewX = b.skewX;
    skewY = b.skewY;
    pivot = b.pivot;
    smallBoard = b.smallBoard;
    shisenRules = b.shisenRules;
    randomSets = r;
    tileCount = b.tileCount;
    defaultScore = b.defaultScore;
    ready = true;
  }

  public static Board getBoard(String boardId) {
    return (Board) boards.get(boardId);
  }

  /**
   * Readies a registered board for play: it parses the board if needed, rebuilds the shared grid
   * and, outside hint mode, makes sure a layout exists. Outside hint mode a randomized board is
   * parsed again on every call, so each game draws its set anew. Returns null for an unknown id.
   */
  public static Board prepareBoard(Context context, TileSet theme, String boardId, boolean showHints) {
    Board board = (Board) boards.get(boardId);
    if (board != null) {
      if (!board.isReady() ||
              !showHints && board.randomSets > 0) {
        loadBoard(context, boardId, board);
        board.tileLayout = null;
      }
      // A definition that failed to load leaves no tiles to lay out, as an unknown id does.
      if (!board.isReady()) return null;
      board.buildGrid(context);
      if (!showHints) {
        // The layout is cached until setScreenSize clears it or the board is parsed again.
        if (board.tileLayout == null) {
          board.tileLayout = board.createLayout(theme, screenWidth, screenHeight);
        }
      }
    }
    return board;
  }

  /**
   * Makes two passes with the same test: the first sizes the array and the second fills it in id
   * order; no match returns null. A board passes when it has none of the skip flags, its group
   * matches unless the filter is empty or 'All', and it has every accept flag. Example: flags
   * 'A|B' with bits 1 and 2 give an accept mask of 3, so a board with mask 1 is left out.
   */
  public static Board[] findBoards(String filterGroup, String flags, String flagsToSkip) {
    boolean ignoreGroup =
            filterGroup == null || filterGroup.isEmpty() || filterGroup.equalsIgnoreCase("All");
    int flagsToAccept = parseFlags(flags, -1);
    int flagsToBlock = parseFlags(flagsToSkip, 0);
    int matchCount = 0;
    int index = 0;
    for (Board b : (Collection<Board>) boards.values()) {
      if ((b.flagMask & flagsToBlock) == 0 &&
              (ignoreGroup || filterGroup.equalsIgnoreCase(b.getGroup())) &&
              (flagsToAccept == -1 || flagsToAccept == (b.flagMask & flagsToAccept))) {
        matchCount++;
      }
    }
    if (matchCount > 0) {
      Board[] result = new Board[matchCount];
      for (Board b : (Collection<Board>) boards.values()) {
        if ((b.flagMask & flagsToBlock) == 0 &&
                (ignoreGroup || filterGroup.equalsIgnoreCase(b.getGroup())) &&
                (flagsToAccept == -1 || flagsToAccept == (b.flagMask & flagsToAccept))) {
          result[index++] = b;
        }
      }
      return result;
    }
    return null;
  }

  /**
   * Writes at most ten times joined by ':', stopping at the first empty slot. It then keeps the
   * Unsolved bit and the flag counts in step: losing all times sets Unsolved and uncounts the
   * board, while a first time clears Unsolved and counts it.
   */
  private void saveScores(Context context) {
    StringBuilder builder = new StringBuilder();
    int limit = scores.length - 1;
    for (int i = 0; i < limit && scores[i] != Long.MAX_VALUE; i++) {
      if (i != 0) builder.append(':');
      builder.append(scores[i]);
    }
    PreferenceDefaults.getPreferences(context).edit().putString(scoreKey, builder.toString()).apply();
    int unsolved = (int) flagValues.get("Unsolved");
    if (Long.MAX_VALUE == scores[0]) {
      if ((flagMask & unsolved) == 0)
        updateFlagCounts(-1);
      flagMask |= unsolved;
    } else if ((flagMask & unsolved) != 0) {
      flagMask &= ~unsolved;
      updateFlagCounts(1);
    }
  }

  /**
   * Recomputes one tile's matchable bit from occupancy bit 8. Only a cell that still has both 8
   * and 1, a present tile origin, is touched. The tile is free if no cell above it carries 8 and,
   * outside Shisen-Sho, it is not flanked on both sides by column col - 1 and column col + 2
   * occupied in either of its rows; tiles at the first or last origin column are never flanked.
   */
  private void updateMatchable(int layer, int row, int col) {
    if (row < 0 || col < 0 || row >= rows || col >= columns)
      return;
    byte[][] plane = tileGrid[layer];
    byte[] r0 = plane[row];
    if (9 == (r0[col] & 9)) {
      boolean free = true;
      if (layer != layers - 1) {
        byte[][] above = tileGrid[layer + 1];
        free = 8 != ((above[row][col] | above[row][col + 1] |
                above[row + 1][col] | above[row + 1][col + 1]) & 8);
      }
      if (!shisenRules && free) {
        if (col != 0 && col + 2 != columns) {
          byte[] r1 = plane[row + 1];
          if (8 == ((r0[col - 1] | r1[col - 1]) & 8) &&
                  8 == ((r0[col + 2] | r1[col + 2]) & 8))
            free = false;
        }
      }
      matchable.set(indexOfKey(TileKeys.key(layer, col, row)), free);
    }
  }

  /**
   * Adds incr to the count of every flag whose bits overlap flagMask. 'All' is -1, so its count
   * changes for any non-zero mask.
   */
  private void updateFlagCounts(int incr) {
    for (String key : (Set<String>) flagValues.keySet()) {
      Integer mask = (Integer) flagValues.get(key);
      if (mask != null && (mask & flagMask) != 0) {
        Integer count = (Integer) flagCounts.get(key);
        flagCounts.put(key,
                Integer.max((null == count ? incr : count.intValue() + incr), 0));
      }
    }
  }

  /**
   * Names are separated by '|'. 'All' and unknown names add nothing, and an empty result becomes
   * defaultValue, so findBoards treats -1 as accept all and 0 as block none.
   */
  private static int parseFlags(String names, int defaultValue) {
    int result = 0;
    if (null != names) {
      String[] pieces = names.split("\\|");
      for (String key : pieces) {
        if (!key.equals("All"))
          if (flagValues.containsKey(key))
            result |= (int) flagValues.get(key);
      }
    }
    if (result == 0) result = defaultValue;
    return result;
  }

  public String getTitle() {
    return title;
  }

  /**
   * Example: the style label Standard and 144 tiles give "Standard/144".
   */
  public String getSubtitle() {
    return styleLabel + "/" + getTileCount();
  }

  int getLayerStart(int layer) {
    return layerStarts[layer];
  }

  public BitSet getMatchableBits() {
    return matchable;
  }

  /**
   * Returns the board's own sound if one is set, else def.
   */
  public int getLoseSound(int def) {
    return loseSound > 0 ? loseSound : def;
  }

  public int getWinSound(int def) {
    return winSound > 0 ? winSound : def;
  }

  public int getIdHash() { return boardId.hashCode(); }

  public String[] getFormattedScores() {
    String[] results = new String[getScoreCount()];
    for (int i = 0; i < results.length; i++) {
      results[i] = formatTime(scores[i]);
    }
    return results;
  }

  public int getInfoMessage() {
    return infoMessage;
  }

  public byte[][][] getGrid() { return tileGrid; }

  public String getName() {
    return name;
  }

  public int getColumns() {
    return columns;
  }

  int getLayers() {
    return layers;
  }

  public int getRows() {
    return rows;
  }

  /**
   * Shisen-Sho rules take precedence; otherwise the match size picks between the pair and the trio
   * solver.
   */
  public PlannerBase createSolver() {
    if (usesShisenRules())
      return new ShisenSolver();
    else if (2 == getTilesPerMatch())
      return new MahjongSolver();
    else
      return new MahjongTrioPlanner();
  }

  /**
   * Scans down from the last slot and stops at slot 0, so it returns the highest filled slot; with
   * slots ascending, that is the largest kept time. Example: 60, 75, 90 gives 90, and no times
   * gives defaultScore.
   */
  public long getBestScore() {
    int i, limit = scores.length - 1;
    for (i = limit; i > 0 && scores[i] == Long.MAX_VALUE; i--) ;
    return scores[i] < Long.MAX_VALUE ? scores[i] : defaultScore;
  }

  public int[] getSounds() {
    return sounds;
  }

  public Layout getTileLayout() {
    return tileLayout;
  }


  public int getTilesPerMatch() {
    return tilesPerMatch;
  }

  public int getTileCount() {
    return tileCount;
  }

  public String getHashId() {
    return hashId;
  }

  public boolean hasScores() {
    return getScoreCount() > 0;
  }

  boolean isBeforePivot(int idx) {
    return beforePivot.get(idx);
  }

  boolean isSmall() {
    return smallBoard;
  }

  /**
   * On a small board, tiles on the pivot side are not visible.
   */
  boolean isVisibleTile(int idx) {
    return (!smallBoard || !beforePivot.get(idx));
  }

  public boolean usesShisenRules() {
    return shisenRules;
  }

  public boolean isMatchable(int idx) {
    return matchable.get(idx);
  }

  /**
   * Inserts by shifting larger times down from the end; an equal time goes after the existing
   * ones. Example: with 60 and 90 stored, 75 pushes 90 to slot 2 and lands in slot 1, and 1 is
   * returned. A time no better than slot 9 leaves i at 10 and returns -1.
   */
  public int recordScore(Context context, long score) {
    int i, limit = scores.length - 1;
    for (i = limit; i > 0 && score < scores[i - 1]; i--) scores[i] = scores[i - 1];
    if (i < limit) {
      scores[i] = score;
      scores[limit] = Long.MAX_VALUE;
      saveScores(context);
      return i;
    } else return -1;
  }

  public boolean hasRecordedScore() {
    return scores[0] != Long.MAX_VALUE;
  }

  /**
   * Picks a tile height, with width at two thirds of it, so the whole board fits inside the window
   * in every mirror orientation. The first guess divides the window by the board's size in tiles,
   * since the grid counts half tiles.
   */
  public Layout createLayout(TileSet theme, int windowWidth, int windowHeight) {
    int base = theme.getTileHeight() * 2;
    int targetHeight = (int) (windowHeight / (rows / 2.0f));
    // Heights are kept at multiples of 3 so that the 3:2 height to width ratio divides evenly.
    targetHeight -= targetHeight % 3;
    int targetWidth = (int) (windowWidth / (columns / 2.0f));
    // The height that the width allows at 3:2; the smaller of the two limits wins.
    float ratio = (float) (targetWidth - targetWidth % 2) * 1.5f;
    if (ratio < (float)targetHeight) targetHeight = (int) ratio;
    int tileWidth = (int) ((float) targetHeight / 1.5f);
    Layout dim = new Layout(theme, tileWidth, targetHeight);
    // Scales the first guess by how far its fitted board overshoots or falls short of the window.
    int maxHeight =
            (int) ((float) targetHeight * (windowHeight / (float) dim.getFitHeight()));
    float maxWidth =
            (float) ((int) ((float) tileWidth * (windowWidth / (float) dim.getFitWidth()))) * 1.5f;
    int h;
    if (maxWidth < maxHeight) h = (int) maxWidth;
    else h = maxHeight;
    // Never larger than twice the theme's getTileHeight.
    if (h > base) h = base;
    boolean valid = false;
    // Shrinks the height by 3 pixels until the columns fit and the fitted board is strictly
    // smaller than the window on both axes. If nothing fits, the last layout built is returned.
    for (; !valid && h > 3; h -= 3) {
      int w = (int) ((float) h / 1.5f);
      if ((float) (columns * w) / 2.0f <= windowWidth) {
        dim = new Layout(theme, w, h);
        int fitH = dim.getFitHeight();
        int fitW = dim.getFitWidth();
        if (fitH - windowHeight < 0 && fitW - windowWidth < 0) {
          valid = true;
        }
      }
    }
    return dim;
  }

  public boolean isPreviousScoreSet() {
    return previousScores[0] != Long.MAX_VALUE;
  }

  /**
   * Both branches take tile indices. Outside Shisen-Sho, isMatchPair decides.
   */
  public boolean canMatch(int key1, int key2) {
    if (!shisenRules)
      return isMatchPair(key1, key2);
    // Shisen-Sho tiles only match on the same layer
    return (tileKey(key1) & 0xff0000) == (tileKey(key2) & 0xff0000);
  }

  /**
   * On a small board, one tile must lie on each side of the pivot, so a pivot-side tile and a
   * far-side tile match but two pivot-side tiles do not. Any pair matches on other boards.
   */
  boolean isMatchPair(int key1, int key2) {
    return !smallBoard || beforePivot.get(key1) ^ beforePivot.get(key2);
  }

  /**
   * Only the seed is saved, which is enough to redraw the same random set.
   */
  public void saveState(Bundle outState) {
    outState.putLong("lastUsedRandomizer", lastRandomizer);
  }

  /**
   * Snapshots the current grid before buildGrid replaces it, so restoreTiles can bring the earlier
   * state back. Parsing happens only when the board is not ready.
   */
  public void reload(Context context) {
    saveSnapshot();
    if (!isReady())
      loadBoard(context, boardId, this);
    buildGrid(context);
  }

  /**
   * Moves every time into previousScores, empties the list and saves, which also sets Unsolved.
   */
  public void archiveScores(Context context) {
    for (int i = scores.length; i-- > 0; ) {
      previousScores[i] = scores[i];
      scores[i] = Long.MAX_VALUE;
    }
    saveScores(context);
  }

  /**
   * Marks every tile present again, then sets matchable for each tile that is neither covered from
   * above nor, outside Shisen-Sho, flanked on both sides. Tiles are visited in index order, so bit
   * i belongs to tile i.
   */
  public void computeMatchable() {
    matchable.clear();
    for (int i = 0; i < tileCount; i++) {
      // Subtracting 1 << 24 leaves the layer in bits 16 and up, the row in bits 8 to 15 and the
      // column in the low byte.
      int key = tileKeys[i] - 16777216;
      int layer = key >> 16;
      int row = (key & 0xff00) >> 8;
      int col = key & 0xff;
      byte[][] plane = tileGrid[layer];
      byte[] bRow0 = plane[row];
      bRow0[col] = 9;
      bRow0[col + 1] = 10;
      byte[] bRow1 = plane[row + 1];
      bRow1[col] = 10;
      bRow1[col + 1] = 10;
      if (layer < layers - 1) {
        byte[][] above = tileGrid[layer + 1];
        // Mask 7 reads only the layout bits, which setTileBlocked never changes. Any tile or wall
        // placed above therefore covers this tile, whether or not it is still marked present.
        if (0 != ((above[row][col] | above[row][col + 1] |
                above[row + 1][col] | above[row + 1][col + 1]) & 7))
          continue;
      }
      if (!shisenRules && col != 0 && col + 2 != columns &&
              0 != ((bRow0[col - 1] | bRow1[col - 1]) & 7) &&
              0 != ((bRow0[col + 2] | bRow1[col + 2]) & 7))
        continue;
      matchable.set(i);
    }
  }

  public void restoreTiles() {
    restoreSnapshot();
  }

  public int getBackground() {
    return background;
  }

  /**
   * Installs the grid and arrays saved by saveSnapshot and drops the saved grid reference, so each
   * saveSnapshot supports one restore.
   */
  public void restoreSnapshot() {
    tileGrid = savedGrid;
    System.arraycopy(savedTileKeys, 0, tileKeys, 0, tileKeys.length);
    System.arraycopy(savedLayerStarts, 0, layerStarts, 0, layerStarts.length);
    beforePivot.clear();
    beforePivot.or(savedBeforePivot);
    savedGrid = null;
  }

  /**
   * Brings back the archived times and marks the archive empty, then saves, which also updates
   * Unsolved.
   */
  public void restoreScores(Context context) {
    for (int i = scores.length; i-- > 0; ) {
      scores[i] = previousScores[i];
    }
    previousScores[0] = Long.MAX_VALUE;
    saveScores(context);
  }

  public String getId() {
    return boardId;
  }

  /**
   * Restores this board's seed and also makes it the static seed, so the next randomized parse of
   * any board starts from it.
   */
  public void restoreState(Bundle map) {
    lastRandomSeed = (lastRandomizer = map.getLong("lastUsedRandomizer", lastRandomSeed));
  }

  /**
   * Copies the keys, layer starts and pivot bits, but keeps only a reference to the grid.
   */
  public void saveSnapshot() {
    savedGrid = tileGrid;
    System.arraycopy(tileKeys, 0, savedTileKeys, 0, tileKeys.length);
    System.arraycopy(layerStarts, 0, savedLayerStarts, 0, layerStarts.length);
    savedBeforePivot.clear();
    savedBeforePivot.or(beforePivot);
  }

  @Override
  public String toString() {
    return name + " (" + columns + "x" + rows + ")";
  }

  final int tileKey(int idx) {
    return tileKeys[idx];
  }

  /**
   * Sets or clears occupancy bit 8 on the tile's four cells and writes blocked into its matchable
   * bit. It then refreshes the neighbours whose freedom depends on it: outside Shisen-Sho the
   * tiles beside it on the same layer, and on any lower layer the tiles it overlaps.
   */
  public void setTileBlocked(int idx, boolean blocked) {
    // Same key decoding as in computeMatchable.
    int key = tileKeys[idx] - 16777216;
    int layer = key >> 16;
    int row = (key & 0xff00) >> 8;
    int col = key & 0xff;
    matchable.set(idx, blocked);
    byte[][] layerGrid = tileGrid[layer];

    if (blocked) {
      layerGrid[row][col] |= 8;
      layerGrid[row][col + 1] |= 8;
      layerGrid[row + 1][col] |= 8;
      layerGrid[row + 1][col + 1] |= 8;
    } else {
      layerGrid[row][col] &= ~8;
      layerGrid[row][col + 1] &= ~8;
      layerGrid[row + 1][col] &= ~8;
      layerGrid[row + 1][col + 1] &= ~8;
    }
    if (!shisenRules) {
      for (int[] offset : outerOffsets) {
        updateMatchable(layer, row + offset[0], col + offset[1]);
      }
    }
    if (layer > 0) {
      for (int[] offset : neighborOffsets) {
        updateMatchable(layer - 1, row + offset[0], col + offset[1]);
      }
    }
  }

  /**
   * Relies on tileKeys staying ascending; a key that is not present gives a negative result.
   */
  public final int indexOfKey(int key) {
    return Arrays.binarySearch(tileKeys, key);
  }

  /**
   * TileKeys.key takes the column before the row.
   */
  int keyAt(int layer, int row, int col) {
    return Arrays.binarySearch(tileKeys, TileKeys.key(layer, col, row));
  }

  /**
   * Counts filled slots from the front, up to ten.
   */
  public int getScoreCount() {
    int i, limit = scores.length - 1;
    for (i = 0; i < limit && scores[i] != Long.MAX_VALUE; i++) ;
    return i;
  }

  /**
   * Tile pixel metrics for one target face size, plus the board's pixel bounds in each of the four
   * mirror orientations. As an inner class, it reads the owning board's codes, rows, columns and
   * skew.
   */
  public class Layout {
    private final int pixelWidth;
    private final int insetX;
    private final int insetY;
    private final Insets shadowBounds;
    private final int tileHeight;
    private final int tileWidth;
    private final Insets edges;
    private final int pixelHeight;
    private Insets topLeft;
    private Insets topRight;
    private Insets bottomLeft;
    private Insets bottomRight;
    private int fitHeight;
    private int fitWidth;
    private boolean flippedY;
    private boolean flippedX;

    /**
     * Scales the theme so the tile face without edges matches targetW by targetH; pixelWidth and
     * pixelHeight are then the full pixel size including edges.
     */
    Layout(TileSet theme, int targetW, int targetH) {
      tileWidth = targetW;
      tileHeight = targetH;
      // Example: a theme tile 100 wide with 10 pixels of horizontal edges and targetW 81 gives
      // scaleX 81 / 90 = 0.9 and pixelWidth 90.
      float scaleX = (((float) targetW) / (theme.getTileWidth() - theme.getEdges().horizontal()));
      float scaleY = (((float) targetH) / (theme.getTileHeight() - theme.getEdges().vertical()));
      pixelWidth = (int) (theme.getTileWidth() * scaleX);
      pixelHeight = (int) (theme.getTileHeight() * scaleY);
      // The edges are also stretched by the board's skew factors, which changes the per-layer
      // offset.
      edges = theme.getEdges().scale(scaleX, scaleY).scale(skewX, skewY);
      shadowBounds = theme.getPadding().scale(scaleX, scaleY);
      // The tile size without its shadow padding.
      insetX = pixelWidth - shadowBounds.horizontal();
      insetY = pixelHeight - shadowBounds.vertical();
      computeBounds();
      // fitWidth and fitHeight are the largest extents over the four orientations, so a board in
      // any flip fits the space they describe.
      int fw = topLeft.unionX(topRight).unionX(bottomLeft).unionX(bottomRight).width();
      int fh = topLeft.unionY(bottomLeft).unionY(bottomLeft).unionY(bottomRight).height();
      // Shisen-Sho boards get an extra two thirds of a tile on each axis.
      if (usesShisenRulesOf(Board.this)) {
        fw += targetW * 2 / 3;
        fh += targetH * 2 / 3;
      }
      fitWidth = fw;
      fitHeight = fh;
    }

    // bounds of the whole board for each of the four mirrored orientations
    private void computeBounds() {
      int ih = getRowsOf(Board.this) - 2;
      int iw = getColumnsOf(Board.this) - 2;
      int[] codes = getTileCodes(Board.this);
      int left1 = Integer.MAX_VALUE;
      int left2 = Integer.MAX_VALUE;
      int top2 = Integer.MAX_VALUE;
      int left3 = Integer.MAX_VALUE;
      int top3 = Integer.MAX_VALUE;
      int top4 = Integer.MAX_VALUE;
      int left4 = Integer.MAX_VALUE;
      int right2 = 0;
      int bottom2 = 0;
      int right3 = 0;
      int bottom3 = 0;
      int right1 = 0;
      int bottom1 = 0;
      int right4 = 0;
      int bottom4 = 0;
      int top1 = Integer.MAX_VALUE;
      for (int code : codes) {
        int layer = code >>> 24;
        int row = (code >> 16) & 255;
        int col = (code >> 8) & 255;
        // endCol is the origin column of the run's last tile; a run of 3 from column 6 ends at 10.
        int endCol = col + ((code >> 2) & 63) * 2 - 2;
        // Grid units are half tiles, so row 4 lies two tile heights down.
        int y = row * tileHeight / 2;
        int x = col * tileWidth / 2;
        int xEnd = endCol * tileWidth / 2;
        // Each higher layer shifts by the difference between opposite edges.
        int layerDy = (edges.top - edges.bottom) * layer;
        int layerDx = (edges.left - edges.right) * layer;

        int top = y + layerDy;
        int bottom = top + pixelHeight;
        if (top < top1) top1 = top;
        if (bottom > bottom1) bottom1 = bottom;
        int left = x + layerDx;
        int right = xEnd + layerDx + pixelWidth;
        if (left < left1) left1 = left;
        if (right > right1) right1 = right;

        if (top < top2) top2 = top;
        if (bottom > bottom2) bottom2 = bottom;
        // The second orientation negates the horizontal layer shift.
        left = x - layerDx;
        right = xEnd - layerDx + pixelWidth;
        if (left < left2) left2 = left;
        if (right > right2) right2 = right;

        // Mirrored positions count from the last origin row and column (size minus 2), so a run's
        // mirrored left edge comes from its last tile.
        int mirrorY = (ih - row) * tileHeight / 2;
        int mirrorX = (iw - col) * tileWidth / 2;
        int mirrorXEnd = (iw - endCol) * tileWidth / 2;
        top = mirrorY + layerDy;
        bottom = top + pixelHeight;
        if (top < top3) top3 = top;
        if (bottom > bottom3) bottom3 = bottom;
        left = mirrorXEnd + layerDx;
        right = layerDx + mirrorX + pixelWidth;
        if (left < left3) left3 = left;
        if (right > right3) right3 = right;

        if (top < top4) top4 = top;
        if (bottom > bottom4) bottom4 = bottom;
        left = mirrorXEnd - layerDx;
        right = mirrorX - layerDx + pixelWidth;
        if (left < left4) left4 = left;
        if (right > right4) right4 = right;
      }
      this.topLeft = new Insets(left1, top1, right1, bottom1);
      this.topRight = new Insets(left2, top2, right2, bottom2);
      this.bottomLeft = new Insets(left3, top3, right3, bottom3);
      this.bottomRight = new Insets(left4, top4, right4, bottom4);
    }

    public Insets getBoundsTopLeft() { return topLeft; }

    /**
     * Records the flips for isFlipped, which reports only the horizontal one.
     */
    public Insets getBounds(boolean flipX, boolean flipY) {
      flippedX = flipX;
      flippedY = flipY;
      if (flipX && flipY)
        return bottomRight;
      if (flipY)
        return bottomLeft;
      if (flipX)
        return topRight;
      return topLeft;
    }

    public int getTileWidth() {
      return tileWidth;
    }

    public int getOffsetX() {
      return edges.left - edges.right;
    }

    public Insets getShadowBounds() {
      return shadowBounds;
    }

    public int getTileHeight() {
      return tileHeight;
    }

    public int getInsetY() {
      return insetY;
    }

    public int getInsetX() {
      return insetX;
    }

    public int getPixelHeight() {
      return pixelHeight;
    }

    public int getPixelWidth() {
      return pixelWidth;
    }

    int getFitHeight() {
      return fitHeight;
    }

    int getFitWidth() {
      return fitWidth;
    }

    public int getOffsetY() {
      return edges.top - edges.bottom;
    }

    boolean isFlipped() {
      return flippedX;
    }

    @Override
    public String toString() {
      return "Tile size (" + pixelWidth + "x" + pixelHeight + ")";
    }
  }

  /**
   * Visits every tile origin and wall cell of the shared grid, layer by layer, along
   * anti-diagonals, and within each diagonal from its highest row down to row 0. The flips mirror
   * rows and columns. next returns the same TileKeys object each time, reset to the new cell, so
   * callers must copy it to keep it.
   */
  public class CellIterator {
    private final int maxRow;
    private final int maxCol;
    private final TileKeys cell = new TileKeys(0,0,0);
    private final boolean mirrorY;
    private final boolean mirrorX;
    private final int startLayer;
    private final int layerCount;
    private final int layerStep;
    private final int stepStop;
    private final int rowStep;
    private final int diagEnd;
    private final int diagStep;
    private final int diagStart;
    private int layer;
    private int row;
    private int gridRow;
    private int diag;
    private int gridCol;

    public CellIterator(boolean flipY, boolean flipX) {
      mirrorX = flipX;
      mirrorY = flipY;
      maxRow = getRowsOf(Board.this) - 2;
      maxCol = getColumnsOf(Board.this) - 2;
      startLayer = 0;
      layerCount = getLayersOf(Board.this);
      layerStep = 1;
      layer = 0;

      stepStop = -1;
      rowStep = -1;
      row = 0;
      if (mirrorX)
        gridRow = maxRow;
      else gridRow = 0;

      diagStart = 0;
      // Diagonals run from 0 to columns + rows - 2, so this value is one past the last.
      diagEnd = getColumnsOf(Board.this) + getRowsOf(Board.this) - 1;
      diagStep = 1;
      diag = 0;
      if (mirrorX ^ mirrorY)
        gridCol = 0;
      else gridCol = maxCol;
      // The first cell is skipped when it holds neither a tile origin nor a wall cell
      // (value & 5 == 0).
      if ((getTileGrid()[layer][gridRow][gridCol] & 5) == 0)
        advance();
    }

    // walks the board diagonally, layer by layer, skipping cells without a tile
    private void advance() {
      int i;
      do {
        // The row counts down along a diagonal. At -1 the next diagonal starts at min(diag,
        // maxRow), and after the last diagonal the walk moves to the next layer at diagonal 0.
        row += rowStep;
        if (row == stepStop) {
          diag += diagStep;
          if (diag == diagEnd) {
            diag = diagStart;
            layer += layerStep;
            // Reaching layerCount ends the walk, and hasNext then reports false.
            if (layer == layerCount)
              return;
          }
          row = Integer.min(diag, maxRow);
        }
        if (mirrorX)
          gridRow = maxRow - row;
        else gridRow = row;
        // The column is diag minus row, mirrored from maxCol unless exactly one flip is set. Cells
        // outside 0 to maxCol, or without bit 1 or 4, are skipped.
        if (mirrorX ^ mirrorY)
          i = diag - row;
        else
          i = maxCol - (diag - row);
        gridCol = i;
      } while (i < 0 || i > maxCol ||
              (getTileGrid()[layer][gridRow][gridCol] & 5) == 0);
    }

    public boolean hasNext() {
      return layer != layerCount;
    }

    public TileKeys next() {
      // The wall type comes from the 16 and 32 bits: 0 for a tile and 1 to 3 for walls.
      cell.set(layer, gridRow, gridCol, (getTileGrid()[layer][gridRow][gridCol] & 48) >> 4);
      advance();
      return cell;
    }
  }
}
