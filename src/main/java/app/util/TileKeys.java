/*
 * A mutable cell holder, plus a static packer that puts a layer, row and column into one int key.
 * set overwrites all four fields at once, so one instance can be reused for every cell.
 */
package app.util;

/**
 * Tile keys: a tile's layer, row and column packed into one int that sorts by layer, then row,
 * then column. An instance is the reusable holder that Board.CellIterator hands out for each
 * cell it visits.
 */
public final class TileKeys {
    public int layer;
    public int row;
    public int col;
    /** 0 for a tile, 1 to 3 for a wall segment's type. */
    public int type;

    public TileKeys(int layer, int row, int col) {
        set(layer, row, col, 0);
    }

    public void set(int layer, int row, int col, int type) {
        this.layer = layer;
        this.row = row;
        this.col = col;
        this.type = type;
    }

    /**
     * @return the key Board decodes: 1 << 24 plus the layer in bits 16 to 23, the row in bits 8
     * to 15 and the column in bits 0 to 7
     */
    public static int key(int layer, int col, int row) {
        // The arguments come in the order layer, col, row. For example, key(2, 5, 3) gives
        // 0x1000000 | 0x20000 | 0x300 | 0x5 = 0x1020305. Each part must be within 0 to 255 to stay
        // in its own byte.
        return (1 << 24) | (layer << 16) | (row << 8) | col;
    }
}
