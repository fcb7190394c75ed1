/*
 * Base for tile animations; MahjongSolver drives a ShrinkAnimator through it.
 */
package app.board;

import android.view.View;

/**
 * Animates tile views leaving the board and coming back. The views to animate are
 * views[visiTiles[0]] to views[visiTiles[count - 1]].
 */
abstract class TileAnimator {
    /**
     * SPIN_SHRINK makes ShrinkAnimator turn each tile a full circle as it shrinks.
     */
    enum AnimationStyle { SPIN_SHRINK }

    abstract void animateIn(Board board, View[] views, int[] visiTiles, int count);

    abstract void animateOut(Board board, View[] views, int[] visiTiles, int count);

    /**
     * Stops the running animations where they are.
     */
    abstract void cancel();

    /**
     * Ends the running animations at once, in their final state.
     */
    abstract void finish();
}
