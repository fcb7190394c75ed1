package app.store;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An implementation of {@link RecyclerView.ItemDecoration} for spacing between elements
 * within a {@link RecyclerView}.
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final Orientation orientation;
    private final int halfSpacing;
    private final int otherHalfSpacing;
    private final boolean includeEdge;

    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * @param orientation The orientation of spacing this RecyclerView has.
     * @param spacingPx The amount of spacing in pixels.
     * @param includeEdge {@code true} if the first and last items should be spaced from the edges by
     *                   half the width of the RecyclerView plus 20 pixels.
     */
    public SpacingItemDecoration(Orientation orientation, int spacingPx, boolean includeEdge) {
        this.orientation = orientation;
        this.includeEdge = includeEdge;
        // The spacing is split so odd values are not lost. For example, 5 px gives 2 and 3, and
        // the gap between neighbours is one item's trailing 3 plus the next item's leading 2.
        halfSpacing = spacingPx / 2;
        otherHalfSpacing = spacingPx - halfSpacing;
    }

    @Override
    public void getItemOffsets(
            Rect outRect,
            View view,
            RecyclerView parent,
            RecyclerView.State state
    ) {
        int position = parent.getChildAdapterPosition(view);
        boolean isFirst = position == 0;
        boolean isLast = (state.getItemCount() - 1) == position;
        // With includeEdge the outer edges get half the parent width plus 20, so a width of 0, as
        // before layout, gives only 20. Without it they get halfSpacing.
        int edgeSpacing = includeEdge ? parent.getWidth() / 2 + 20 : halfSpacing;
        int beforeSpacing = isFirst ? edgeSpacing : halfSpacing;
        // An only item is both first and last, so it gets edgeSpacing on both sides.
        int afterSpacing = isLast ? edgeSpacing : otherHalfSpacing;

        if (orientation == Orientation.HORIZONTAL) {
            outRect.left = beforeSpacing;
            outRect.right = afterSpacing;
            // The cross axis gets no offset in either orientation.
            outRect.bottom = 0;
            outRect.top = 0;
        } else {
            outRect.top = beforeSpacing;
            outRect.bottom = afterSpacing;
            outRect.right = 0;
            outRect.left = 0;
        }
    }
}
