package com.syvorio.mahjong;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import java.util.function.Predicate;

import app.util.Insets;
import app.util.ViewUtils;

/**
 * Scales and moves its first child to zoom the tile board, but only when that child is a
 * ViewGroup.
 */
public final class ScaleLayout extends FrameLayout {
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private float minimumScale = 1.0f;
    private float maximumScale = 1.4f;
    private RectF edgeInsets = new RectF();

    public ScaleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
    }

    /**
     * Does nothing when the child already has this zoom and these offsets, so repeated calls don't
     * restart the animation. Only scaleX is compared, because scaleY is always set to the same
     * value.
     */
    private void animateTo(float zoom, float xOffset, float yOffset, boolean animate) {
        ViewGroup v = (getManagedChild() instanceof ViewGroup) ? (ViewGroup) getManagedChild() : null;

        if (v != null && (xOffset != v.getTranslationX()
                || yOffset != v.getTranslationY()
                || zoom != v.getScaleX())) {
            if (animate) {
                v.animate().setStartDelay(50)
                        .setDuration(250)
                        .setInterpolator(interpolator)
                        .scaleX(zoom).scaleY(zoom)
                        .translationX(xOffset).translationY(yOffset);
            } else {
                v.setScaleX(zoom);
                v.setScaleY(zoom);
                v.setTranslationX(xOffset);
                v.setTranslationY(yOffset);
            }
        }
    }

    /**
     * Only the first child is managed. Returns null when the layout has no children.
     */
    private View getManagedChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void resetZoom(boolean animate) {
        // A scale of 1 with zero translation returns the child to its layout position.
        animateTo(1.0f, 0.0f, 0.0f, animate);
    }

    /**
     * Zoom Tiles on the board so they fill the display area
     * <p>
     * The bounds of the selected tiles are added up before the zoom is calculated. The zoom is
     * rounded down to two decimals and limited to the maximum scale.
     *
     * @param tileInclusionCallback per child test predicate (children passing the test are fitted)
     */
    public void zoomToFit(Predicate<View> tileInclusionCallback) {
        ViewGroup group = (getManagedChild() instanceof ViewGroup) ? (ViewGroup) getManagedChild() : null;

        float zoom, xOffset, yOffset;
        if (group != null) {
            // The rect starts inverted, which makes it empty, so the first union takes that
            // child's bounds. Zero-sized children are not added. An empty result means no child
            // passed the test.
            Rect widestTileBounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);

            // Get bounds of live tile grid
            for (int t = group.getChildCount(); t-- > 0; ) {
                View child = group.getChildAt(t);
                if (tileInclusionCallback.test(child)) {
                    // getLeft() and the other edges are layout positions, so the bounds are
                    // unaffected by any zoom already applied.
                    widestTileBounds.union(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                }
            }

            // Set zoom to fit
            if (!widestTileBounds.isEmpty()) {
                // Display area of this layout
                RectF displayArea = ViewUtils.getBounds(ScaleLayout.this);

                // Some margin between side of display & tile area
                displayArea.left += edgeInsets.left;
                // The insets shrink the target area on every side before the fit is worked out.
                displayArea.top += edgeInsets.top;
                displayArea.right -= edgeInsets.right;
                displayArea.bottom -= edgeInsets.bottom;

                // Round the zoom down to two decimals, limited to the maximum scale
                zoom = ((int) (100.0f * Float.min(displayArea.width() / widestTileBounds.width(),
                        displayArea.height() / widestTileBounds.height()))) / 100.0f;
                // For example, a 1000x800 area with 600x500 of tiles gives min(1.666, 1.6) = 1.6,
                // which the 1.4 maximum then caps. Truncation turns 1.666 into 1.66.
                zoom = Math.min(zoom, maximumScale);

                // Re-position at centre
                // The distance between the two centres is multiplied by zoom because translation
                // is applied in the parent's coordinates, after scaling.
                xOffset = (displayArea.centerX() - widestTileBounds.exactCenterX()) * zoom;
                yOffset = (displayArea.centerY() - widestTileBounds.exactCenterY()) * zoom;
            } else {
                // When no tile matches, the board goes back to its unzoomed position.
                zoom = 1.0f;
                xOffset = 0.0f;
                yOffset = 0.0f;
            }
            animateTo(zoom, xOffset, yOffset, true);
        }
    }

    /**
     * Returns the live RectF. setEdgeInsets replaces it rather than changing it.
     */
    public RectF getEdgeInsets() {
        return edgeInsets;
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public float getMinimumScale() {
        return minimumScale;
    }

    /**
     * Reports 1 when there is no managed group.
     */
    public float getZoom() {
        ViewGroup tile_view = (getManagedChild() instanceof ViewGroup) ? (ViewGroup) getManagedChild() : null;
        return (tile_view != null) ? tile_view.getScaleX() : 1.0f;
    }

    /**
     * The values are copied into a new RectF, so later changes to the EdgeInsets object have no
     * effect here.
     */
    public void setEdgeInsets(Insets insets) { edgeInsets = new RectF(insets.left, insets.top, insets.right, insets.bottom); }

    public void setMaximumScale(float maxScale) {
        maximumScale = maxScale;
    }

    public void setMinimumScale(float minScale) {
        minimumScale = minScale;
    }
}
