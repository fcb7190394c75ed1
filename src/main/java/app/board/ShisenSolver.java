/*
 * Changes only connects from MahjongSolver. It reads the two tile keys, takes the grid plane of
 * their layer, and tries both three-segment shapes by sweeping a column or row that both tiles can
 * reach. reach, clear and empty test places of 2x2 cells, and empty treats the two tested tiles'
 * own cells as free by checking them against first and second.
 */
package app.board;

/**
 * Shisen-Sho: two equal faces on one layer match when a path of at most three straight segments
 * joins them through empty cells. The path moves a tile's 2x2 cells one cell at a time and may
 * run up to one tile past the board's edge.
 */
final class ShisenSolver extends MahjongSolver {

	private byte[][] plane;
	// keys of the pair being tested; their own cells count as empty
	private int first;
	private int second;

	@Override
	boolean connects(Board board, int a, int b) {
		first = board.tileKey(a);
		second = board.tileKey(b);
		// A key holds the layer in bits 16-23, the row in bits 8-15 and the column in bits 0-7.
		plane = board.getGrid()[(first >> 16) & 0xFF];
		int ra = (first >> 8) & 0xFF, ca = first & 0xFF;
		int rb = (second >> 8) & 0xFF, cb = second & 0xFF;
		// sideways, then up or down along a column both tiles reach, then sideways
		int end = Math.min(reach(ra, ca, 0, 1), reach(rb, cb, 0, 1));
		// Example: A at column 4 reaches columns 2 to 6 and B at column 7 reaches 5 to 9, so only
		// columns 5 and 6 are tried.
		for (int x = Math.max(reach(ra, ca, 0, -1), reach(rb, cb, 0, -1)); x <= end; x++) {
			if (clear(ra, x, rb, x)) return true;
		}
		// up or down, then sideways along a row both tiles reach, then up or down
		end = Math.min(reach(ra, ca, 1, 0), reach(rb, cb, 1, 0));
		for (int y = Math.max(reach(ra, ca, -1, 0), reach(rb, cb, -1, 0)); y <= end; y++) {
			if (clear(y, ca, y, cb)) return true;
		}
		return false;
	}

	/**
	 * @return the last empty place stepping from (row, col) by (dr, dc): its column when moving
	 * sideways, else its row
	 */
	private int reach(int row, int col, int dr, int dc) {
		// Places run from -2 to the plane's size, so a path may pass wholly off the board on
		// either side.
		while (row + dr >= -2 && row + dr <= plane.length && col + dc >= -2 && col + dc <= plane[0].length
				&& empty(row + dr, col + dc)) {
			row += dr;
			col += dc;
		}
		return dc != 0 ? col : row;
	}

	/**
	 * @return true when every place on the straight line from (r0, c0) to (r1, c1) is empty
	 */
	private boolean clear(int r0, int c0, int r1, int c1) {
		int dr = Integer.signum(r1 - r0), dc = Integer.signum(c1 - c0);
		for (; r0 != r1 || c0 != c1; r0 += dr, c0 += dc) {
			if (!empty(r0, c0)) return false;
		}
		return empty(r1, c1);
	}

	/**
	 * @return true when none of the four cells from (row, col) holds a tile or wall, cells off the
	 * board being empty
	 */
	private boolean empty(int row, int col) {
		for (int r = Math.max(row, 0); r < row + 2 && r < plane.length; r++) {
			for (int c = Math.max(col, 0); c < col + 2 && c < plane[0].length; c++) {
				if ((plane[r][c] & 8) != 0 && !owns(first, r, c) && !owns(second, r, c)) return false;
			}
		}
		return true;
	}

	// a tile covers its key's cell and the cells one row and one column on
	private static boolean owns(int key, int r, int c) {
		// The unsigned shift makes this true only for offsets 0 and 1, because an offset of -1
		// becomes a large positive number.
		return (r - ((key >> 8) & 0xFF)) >>> 1 == 0 && (c - (key & 0xFF)) >>> 1 == 0;
	}
}
