package app.board;

import app.util.Insets;
import app.util.ResourceIds;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.lang.ref.SoftReference;
import java.util.Random;

/**
 * Stores a set of tile images loaded from a tile set definition file.
 * <p>
 * A shared instance is kept for the current tile set.
 * </p>
 */
public class TileSet {
	// class variables
	private static TileSet instance = null;
	/**
	 * -1 means not yet read. The memory class is read once and shared by all instances.
	 */
	private static int memoryClass = -1;
	
	// membership variables
	private Bitmap blankBitmap;
	private Bitmap selectedBitmap;
	private Bitmap[] wallTiles;
	private Bitmap scaledBase;
	private Bitmap scaledSelected;
	private Bitmap flippedBase;
	private Bitmap flippedSelected;
	
	// other
	private Bitmap[] tiles;
	private SoftReference tileCache;
	private Bitmap[] scaledWallTiles;
	private Bitmap[] flippedWallTiles;
	private final Insets edges;
	private final Insets padding;
	private final BitmapFactory.Options options;
	private final String name;
	private final String description;
	private final int[] tileIds;
	private final int tileRes;
	private final int hiDefTileRes;
	private final int tileWidth;
	private final int tileHeight;
	private final boolean highDensity;
	/**
	 * Cells of a 9-by-5 source grid, read row by row. Cells 34, 35 and 44 are never used, which
	 * leaves 42 tiles.
	 */
	private final static byte[] tileOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 
		19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 36, 37, 38, 39, 40, 41, 42, 43};
	
	   
    private final int altColour;
    
    private Resources resources;
	
    /**
     * Contructor.
     * @param context in - application context
     * @param fileName in - xml definition file name minus the .xml
     * @param description in - text describing the tile set
     * @param tileIds in - array of all tiles in set
     * @param blankTile in - blank tile for use in playable set
     * @param blankTileSelected in - blank tile image showing when tile is selected
     * @param wallTileIds in - array of wall tiles
     * @param tileSet in - bitmap containing all tile images for this tile set
     * @param tileSetHiDef in - high density bitmap containing all tile images for this tile set
     * @param altColourRes in - colour resource for the blank tile alternative colour
     * @param tileWidth in - tile width in image file
     * @param tileHeight in - tile height in image file
     * @param edges in - where transparency starts in each direction
     * @param padding in - padding in each direction
     */
	private TileSet(Context context, String fileName, String description, int[] tileIds, int blankTile, int blankTileSelected, 
			        int[] wallTileIds, int tileSet, int tileSetHiDef, int altColourRes, int tileWidth, int tileHeight, 
			        Insets edges, Insets padding) {

		tiles = null;
		tileCache = null;
		scaledBase = scaledSelected = null;
		flippedSelected = flippedBase = null;
		flipped = false;
		this.name = fileName;
		this.description = description;
		this.tileIds = tileIds;
		this.tileRes = tileSet;
		this.hiDefTileRes = tileSetHiDef;
		this.tileHeight = tileHeight;
		this.tileWidth = tileWidth;
		this.edges = edges;
		this.padding = padding;
		resources = context.getResources();
		
		if (-1 == memoryClass) {
			memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		}
		
		// a memory class of 24 or more uses the high density tile image
		highDensity = memoryClass >= 24;
 
		// Density scaling is turned off so decoded pixel sizes match the image file, which
		// splitTiles divides into the grid.
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
	    options.inDither = false; 
	    options.inScaled = false;
	    options.inDensity = 0;
	    options.inTargetDensity = 0;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		
		int len = 0;
		blankBitmap = BitmapFactory.decodeResource(resources, blankTile, options);
		selectedBitmap = decodeBitmap(blankTileSelected);		
		len = wallTileIds.length;
		wallTiles = new Bitmap[len];
		scaledWallTiles = new Bitmap[len];	
		flippedWallTiles = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			wallTiles[i] = decodeBitmap(wallTileIds[i]);
		}		
		// Starts with an empty reference so getTiles can call get() without a null check.
		tileCache = new SoftReference(null);
	    this.altColour = resources.getColor(altColourRes, null);
	}
	
	
	/**
	 * Decodes a bitmap resource with the shared options and clears its density.
	 * 
	 * @param resId in - resource id
	 */
	private Bitmap decodeBitmap(int resId) {
		Bitmap result = BitmapFactory.decodeResource(resources, resId, options);
		// With no density set, drawing does not rescale the bitmap by screen density.
		result.setDensity(Bitmap.DENSITY_NONE);
		return result;
	}
	
	/**
	 * Method to retrieve an instance of TileSet. The required image files are determined from the contents
	 * of the passed fileName which will correspond to the xml definition file for the tile set. To be used
	 * when a current tile set is to be found as keeps result of last call in a static.
	 * @param context in - application context
	 * @param fileName in - xml definition file name minus the .xml
	 * @return the required TileSet instance, null if problem occurs
	 */
	public static TileSet getInstance(Context context, String fileName) {
		// Only one shared instance is kept. Asking for another name replaces it, and a failed
		// parse leaves it null, so the next call parses again.
		if (null == instance || !instance.name.equals(fileName)) {
			instance = parseTileSet(context, fileName);
		}
		return instance;
 	}

	/**
	 * Method to create an instance of TileSet. The required image files are determined from the contents
	 * of the passed fileName which will correspond to the xml definition file for the tile set. To be used
	 * when a tile set that is different from the current is required.
	 * <p>
	 * This method will not modify the instance used for getInstance(Context, String).
	 * </p>
	 * @param context in - application context
	 * @param fileName in - xml definition file name minus the .xml
	 * @return the required TileSet instance, null if problem occurs
	 */
	public static TileSet load(Context context, String fileName) {
		return parseTileSet(context, fileName);
 	}
	
	/**
	 * Parses tile set definition file.
	 * @param context in - application context
	 * @param fileName in - xml definition file name minus the .xml
	 * @return the required TileSet instance, null if problem occurs
	 */
	private static TileSet parseTileSet(Context context, String fileName) {
	
		Resources resources = context.getResources();
		int resource = resources.getIdentifier(fileName, "xml", context.getPackageName());
		int[] tileIds = null;
		int[] wallTileIds = null;
		int blankTileId = 0;
		int blankTileSelectedId = 0;
		int tileSetId = 0;
		int tileSetHiDefId = 0;
		int altColourRes = 0;
		int tileWidth = 0;
		int tileHeight = 0; 
		String description = "";
		Insets edges = null;
		Insets padding = null;
		
		boolean error = false;
		XmlResourceParser parser = null;
	    try {
	    	// throws exception if not found
	    	if (0 == resource) throw new Exception("Missing TileSet Definition File " + fileName);
	    	parser = resources.getXml(resource);			    		    	
	    	int event = parser.next();
        	while (event != XmlResourceParser.END_DOCUMENT) {       		
				// If several TileSet tags appear, the last one's attributes win.
				if (event == XmlResourceParser.START_TAG 
				 && parser.getName().equalsIgnoreCase("TileSet")) {
                	description = parser.getAttributeValue(null, "description"); 
               	
                	tileIds = ResourceIds.ids(context, fileName, parser, "drawable","background", false);
                	tileSetId = ResourceIds.id(context, fileName, parser, "drawable","tileSetImageName", true);
                	tileSetHiDefId = ResourceIds.id(context, fileName, parser, "drawable","hiDefTileSetImageName", true);
                	blankTileId = ResourceIds.id(context, fileName, parser, "drawable","blankTile", true);
                	blankTileSelectedId = ResourceIds.id(context, fileName, parser, "drawable","blankTileSelected", true); 				 
                	wallTileIds = ResourceIds.ids(context, fileName, parser, "drawable","wallTile", true);
                	altColourRes = ResourceIds.id(context, fileName, parser, "color", "blankTileAltColour", true);
                	tileWidth = parser.getAttributeIntValue(null, "tileWidth", -1);
                	tileHeight = parser.getAttributeIntValue(null, "tileHeight", -1);	
                	edges = new Insets(parser.getAttributeIntValue(null, "leftEdge", 0),
 				  					   parser.getAttributeIntValue(null, "topEdge", 0),
 				  					   parser.getAttributeIntValue(null, "rightEdge", 0),
 				  					   parser.getAttributeIntValue(null, "bottomEdge", 0));
                	padding = new Insets(parser.getAttributeIntValue(null, "leftPadding", 0),
	  					   			     parser.getAttributeIntValue(null, "topPadding", 0),
	  					   			     parser.getAttributeIntValue(null, "rightPadding", 0),
	  					   			     parser.getAttributeIntValue(null, "bottomPadding", 0));
                	if (tileWidth <= 0 || tileHeight <= 0) {  // must be positive
        				throw new Exception("Invalid definition, tile width or height invalid at line " 
                				+ parser.getLineNumber() + ": file " + fileName);
        			}
            	}
				event = parser.next();
            }
        } catch (Exception e) {    		
            e.printStackTrace();
            error = true;
        } finally {
            if (parser != null) parser.close();
        }
	    return error ? null : new TileSet(context, fileName, description, tileIds, blankTileId, 
	    		blankTileSelectedId, wallTileIds, tileSetId, tileSetHiDefId, altColourRes, tileWidth, 
	    		tileHeight, edges, padding);
	}

	/**
	 * Depending on memory class and assuming suitable resources exist, this method loads the most suitable
	 * bitmap containing all tiles.
	 */
	private Bitmap decodeDefault() {
		return decodeBitmap(highDensity ? hiDefTileRes : tileRes);
	}
	
	/**
	 * Splits the source image into scaled tile bitmaps in tile order.
	 * @param source 
	 * @param width 
	 * @param height 
	 */
	private Bitmap[] splitTiles(Bitmap source, int width, int height) {
	
		Bitmap[] result = new Bitmap[tileOrder.length];
		Matrix matrix = new Matrix();

		// Scales one ninth of the source width to width. For example, a 900-pixel source with
		// width 60 gives slices of 100 and an xScale of 0.6. xSlice truncates, so a source not
		// divisible by 9 or 5 loses its last pixels.
		float xScale = (9.0f * width)/(float)source.getWidth();
		float yScale = (5.0f * height)/(float)source.getHeight();
		
		int xSlice = source.getWidth()/9;
		int ySlice = source.getHeight()/5;
		int xMove = 0;
		int yMove	= 0;		
		int count = 0;
				
		matrix.postScale(xScale, yScale);
		
		for (int cell : tileOrder) {			
			// A cell sits at column cell % 9 and row cell / 9, so 36 is column 0, row 4.
			xMove = (cell % 9) * xSlice;
			yMove = (cell/9) * ySlice;			
			result[count++] = Bitmap.createBitmap(
					source, xMove, yMove, xSlice, ySlice, matrix, true);
		}
		return result;
	}
	
	/**
	 * Recreates the scaled bitmaps when the size changes and rebuilds the current tiles.
	 */
	public void resize(int width, int height, int tileWidth, int tileHeight) {
	
		tiles = null;
		
	    // The scaled and mirrored bitmaps are rebuilt only when the size changes. The tiles are
	    // always rebuilt.
	    if (null == scaledBase || width != scaledBase.getWidth() || height != scaledBase.getHeight()) {
			scaledSelected = scaledBase = null;
			flippedSelected = flippedBase = null;		
			
			int len = scaledWallTiles.length; 
			for (int i=0; i < len; i++) {
				flippedWallTiles[i] = scaledWallTiles[i] = null;		
			}
			
			scaledBase = Bitmap.createScaledBitmap(blankBitmap, width, height, true);
			scaledSelected = Bitmap.createScaledBitmap(selectedBitmap, width, height, true);

			Matrix flipper = new Matrix();
			// Mirrors horizontally only, while setFlipped rotates the tiles.
			flipper.preScale(-1, 1);
			flippedBase = Bitmap.createBitmap(scaledBase, 0, 0, width, height, flipper, true);
			flippedSelected = Bitmap.createBitmap(scaledSelected, 0, 0, width, height, flipper, true);
			
			for (int i=0, wallCount = wallTiles.length; i < wallCount; i++) {
				scaledWallTiles[i] = Bitmap.createScaledBitmap(wallTiles[i], width, height, true);
				flippedWallTiles[i] = Bitmap.createBitmap(scaledWallTiles[i], 0, 0, width, height, flipper, true);
			}
		}
	    // Fresh tiles from getTiles are unrotated, so the flip state is reset to match.
	    flipped = false;
		tiles = getTiles(tileWidth, tileHeight);
	}

	/**
	 * Returns a random tile resource id from the tile id array.
	 * @return a tile resource or 0 if tile set has no tile ids
	 */
	public int randomTileId() {
		if (null == tileIds) return 0;
		// A new Random is created on each call.
		return tileIds[new Random().nextInt(tileIds.length)];
	}
	
	/**
	 * Colour loaded from the blank tile alternative colour resource.
	 */
	public int getAltColour() {
		return altColour;
	}
	
	public Bitmap getFlippedBase() {
		return flippedBase;
	}
	
	public Bitmap getScaledBase() {
		return scaledBase;
	}
	
	public Insets getEdges() {
		return edges;
	}

	public Insets getPadding() {
		return padding;
	}
	
	public int getTileWidth() {
		return tileWidth;
	}

	public int getTileHeight() {
		return tileHeight;
	}

	public Bitmap getScaledBlank(int width, int height) {
		return Bitmap.createScaledBitmap(blankBitmap, width, height, true);
	}
	
	/**
	 * Returns array of tiles. The size of the tiles depends on parameter values.
	 * @param tileWidth in - current view tile width
	 * @param tileHeight in - current view tile height
	 */
	public Bitmap[] getTiles(int tileWidth, int tileHeight) {
		// The full source image is held softly, so the garbage collector may drop it under memory
		// pressure, and it is then decoded again here.
		Bitmap source = (Bitmap)tileCache.get();
		if (null == source) {
			source = decodeDefault();
			tileCache = new SoftReference<Bitmap>(source);
		}
		// Each call creates a new set of split bitmaps.
		return splitTiles(source, tileWidth, tileHeight);
	}

	public Bitmap[] getScaledWallTiles(int width, int height) {
		// Always returns three entries. Fewer wall tiles are padded by repeating the first, and
		// with none all three stay null.
		Bitmap[] result = new Bitmap[3];
		int len = wallTiles.length;
		for (int i=0; i < len; i++) {
			result[i] = Bitmap.createScaledBitmap(wallTiles[i], width, height, true);
		}
		while (len < 3) {
			result[len++]= result[0]; 
		}
		return result;
	}

	public Bitmap getFlippedSelected() {
		return flippedSelected;
	}

	public Bitmap getSelectedBase() {
		return scaledSelected;
	}

	public Bitmap[] getCurrentTiles() {
		return tiles;
	}

	
	public String getName() {
		return name;
	}
	
	public Bitmap[] getFlippedWallTiles() {
		return flippedWallTiles;
	}
	

	public Bitmap[] getScaledTiles() {
		return scaledWallTiles;
	}
	
	/**
	 * Releases the scaled bitmaps and the cached tile image and clears the shared instance.
	 */
	public void recycle() {
		tiles = null;
		scaledSelected = scaledBase = null;
		flippedSelected = flippedBase = null;
		for (int i=0, len=scaledWallTiles.length; i < len; i++) {
			flippedWallTiles[i] = scaledWallTiles[i] = null;
		}
		if (null != tileCache) {
			tileCache.clear();
		}
		// Clears the shared instance even when this object is not it.
		instance = null;
		resources = null;
	}
	
	private boolean flipped;
	
	/**
	 * Rotates the current tiles by 180 degrees when the flip state changes.
	 */
	public Bitmap[] setFlipped(boolean flip) {
		// The flip state is tracked so the tiles are rotated only when it changes. Scaling by -1
		// on both axes turns each tile 180 degrees. The tiles must already have been built by
		// resize.
		if (flip != flipped) {

			// Every tile is taken to share the first tile's size.
			int width = tiles[0].getWidth();
			int height = tiles[0].getHeight();
			Matrix flipper = new Matrix();
			flipper.preScale(-1, -1);
			for (int i=0, len=tiles.length; i < len; i++) {
				tiles[i] = Bitmap.createBitmap(tiles[i], 0, 0, width, height, flipper, false);
			}
			flipped = flip;
		}
		return tiles;
	}
	
}
