package app.board;

import android.view.View;

/**
 * SKELETON (issue 7).
 */
abstract class Animator2 {
    enum AnimationStyle { SPIN_SHRINK }

    abstract void animateIn(Board board, View[] views, int[] visiTiles, int index);

    abstract void animateOut(Board board, View[] views, int[] visiTiles, int index);

    abstract void cancel();

    abstract void finish();
}
