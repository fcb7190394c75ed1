package app.board;

import android.view.View;

/**
 * Animates tile views leaving the board and coming back. The views to animate are
 * views[visiTiles[0]] to views[visiTiles[index - 1]].
 */
abstract class Animator2 {
    enum AnimationStyle { SPIN_SHRINK }

    abstract void animateIn(Board board, View[] views, int[] visiTiles, int index);

    abstract void animateOut(Board board, View[] views, int[] visiTiles, int index);

    /**
     * Stops the running animations where they are.
     */
    abstract void cancel();

    /**
     * Ends the running animations at once, in their final state.
     */
    abstract void finish();
}
