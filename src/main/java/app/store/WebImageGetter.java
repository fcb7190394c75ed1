/*
 * Html calls getDrawable for each img source; the source is cut to a bare resource name and looked
 * up among the app's drawables.
 */
package app.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Supplies the images of HTML text: a source names one of the app's drawables, either as
 * "name" or as a path or address ending in "name.png". Sources naming no drawable show nothing.
 */
public final class WebImageGetter implements Html.ImageGetter {
    private final Context context;

    public WebImageGetter(Context context) {
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Keeps the part after the last slash and drops a letters-only extension:
        // "img/tile_red.png" gives "tile_red".
        String name = source.substring(source.lastIndexOf('/') + 1).replaceFirst("\\.[A-Za-z]+$", "");
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) return null;
        Drawable drawable = context.getDrawable(id);
        // Html lays the image out by these bounds, here the drawable's own size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
