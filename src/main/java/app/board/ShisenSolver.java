package app.board;

import android.view.View;

/**
 * SKELETON (issue 7).
 */
final class ShisenSolver extends PlannerBase {
    public void animateIn(Board board, View[] views, int[] visiTiles, int index) {
    }

    public void animateOut(Board board, View[] views, int[] visiTiles, int index) {
    }

    public void cancelAnimations() {
    }

    public int getHint(Board board) {
        return 0;
    }

    public boolean hasMatch() {
        return false;
    }

    public int findMatches(Board board, byte[] tiles) {
        return 0;
    }

    public boolean containsTriple(Board board, int[] triple, int len) {
        return false;
    }

    public void stopAnimation() {
    }

    public int[] planTrios(Board board, int trios) {
        return null;
    }
}
