package app.board;

import android.view.View;

/**
 * SKELETON (issue 7).
 */
final class ShrinkAnimator extends Animator2 {
    ShrinkAnimator(AnimationStyle style) {
    }

    void animateIn(Board board, View[] views, int[] visiTiles, int index) {
    }

    void animateOut(Board board, View[] views, int[] visiTiles, int index) {
    }

    void cancel() {
    }

    void finish() {
    }
}
