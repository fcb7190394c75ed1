/*
 * Returns a view's size as a RectF anchored at 0,0, ignoring its position in its parent. Before
 * layout both sizes are 0.
 */
package app.util;

import android.graphics.RectF;
import android.view.View;

/**
 * View geometry.
 */
public abstract class ViewUtils {

    /**
     * @return the view's area in its own coordinates
     */
    public static RectF getBounds(View view) {
        return new RectF(0, 0, view.getWidth(), view.getHeight());
    }
}
