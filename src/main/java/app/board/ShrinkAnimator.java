/*
 * Each call starts a ViewPropertyAnimator on every listed view and records the view in running,
 * and the animation's end action removes it again. cancel and finish act only on the views still
 * recorded.
 */
package app.board;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Tiles spin and shrink away, then hide; animateIn shows them and grows them back.
 */
final class ShrinkAnimator extends TileAnimator {
    private static final long DURATION = 300L;
    private final float turn;
    // running animations: true for a view leaving the board
    private final Map<View, Boolean> running = new HashMap<>();

    ShrinkAnimator(AnimationStyle style) {
        // Without the spin style the tiles only shrink; SPIN_SHRINK adds one full turn.
        turn = style == AnimationStyle.SPIN_SHRINK ? 360f : 0f;
    }

    void animateIn(Board board, View[] views, int[] visiTiles, int count) {
        for (int i = 0; i < count; i++) {
            View view = views[visiTiles[i]];
            // put replaces an earlier entry, so a view sent back while it was leaving is recorded
            // as entering.
            running.put(view, false);
            view.setVisibility(View.VISIBLE);
            view.animate().rotation(0f).scaleX(1f).scaleY(1f).setDuration(DURATION)
                    .withEndAction(() -> running.remove(view));
        }
    }

    void animateOut(Board board, View[] views, int[] visiTiles, int count) {
        for (int i = 0; i < count; i++) {
            View view = views[visiTiles[i]];
            running.put(view, true);
            view.animate().rotation(turn).scaleX(0f).scaleY(0f).setDuration(DURATION)
                    .withEndAction(() -> {
                        view.setVisibility(View.INVISIBLE);
                        running.remove(view);
                    });
        }
    }

    void cancel() {
        for (View view : running.keySet()) {
            view.animate().cancel();
        }
        // The views keep their midway rotation, scale and visibility.
        running.clear();
    }

    void finish() {
        for (Map.Entry<View, Boolean> entry : running.entrySet()) {
            View view = entry.getKey();
            boolean out = entry.getValue();
            view.animate().cancel();
            // Sets the values the animation was heading to, because cancelling stops it midway.
            view.setRotation(out ? turn : 0f);
            view.setScaleX(out ? 0f : 1f);
            view.setScaleY(out ? 0f : 1f);
            view.setVisibility(out ? View.INVISIBLE : View.VISIBLE);
        }
        running.clear();
    }
}
