/*
 * An immutable four-edge value used two ways. As margins, horizontal and vertical add opposite
 * edges; as bounds, width and height subtract them. scale and the two union methods each return a
 * new instance.
 */
package app.util;

/**
 * Four edges in pixels: the margins of a tile image, or the bounds of a board.
 */
public final class Insets {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int horizontal() {
        return left + right;
    }

    public int vertical() {
        return top + bottom;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public Insets scale(float x, float y) {
        // Each edge is rounded on its own, so halving left 3 and right 5 gives 2 and 3 (Math.round
        // rounds .5 up), a width of 1.
        return new Insets(Math.round(left * x), Math.round(top * y), Math.round(right * x), Math.round(bottom * y));
    }

    /**
     * @return these bounds widened to take in the other's left and right
     */
    public Insets unionX(Insets other) {
        // Top and bottom come from this instance, so combining two boards in both directions needs
        // unionX and unionY.
        return new Insets(Math.min(left, other.left), top, Math.max(right, other.right), bottom);
    }

    /**
     * @return these bounds widened to take in the other's top and bottom
     */
    public Insets unionY(Insets other) {
        return new Insets(left, Math.min(top, other.top), right, Math.max(bottom, other.bottom));
    }
}
