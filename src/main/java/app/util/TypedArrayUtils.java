package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

/**
 * Utility class to make it easier to read resources from {@link TypedArray}s.
 *
 * <p>
 * Color state lists and drawables given by a resource id are loaded through
 * {@link AppCompatResources}.
 */
public abstract class TypedArrayUtils {

    /**
     * Loads a {@link Drawable}. This is done using the following procedure:
     *
     * <ol>
     * <li>Ensures that the {@link TypedArray} has a value entry at <code>index</code>.</li>
     * <li>Gets the resource id from the value entry.</li>
     * <li>If the id is not zero, loads the drawable through {@link AppCompatResources}.</li>
     * <li>If any of the steps above did not give a drawable, the normal
     * {@link TypedArray#getDrawable(int)} method is used.</li>
     * </ol>
     *
     * @param context The context to use to load the resource.
     * @param array The array to load resources from.
     * @param index The index of the drawable resource.
     * @return The loaded {@code Drawable}.
     */
    public static Drawable loadDrawable(Context context, TypedArray array, int index) {
        // Without a value at index there is nothing to look up, so this goes straight to the plain
        // TypedArray call, which gives null for a missing drawable.
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            // An id of 0 means the entry is not a resource reference, for example an inline color,
            // which only the plain call can turn into a drawable.
            if (resourceId != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                // A null from the cache is not returned; the plain load below gets a second try.
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        // Fallback
        return array.getDrawable(index);
    }

    /**
     * Loads a {@link ColorStateList}. This is done using the following procedure:
     *
     * <ol>
     * <li>Ensures that the {@link TypedArray} has a value entry at <code>index</code>.</li>
     * <li>Gets the resource id from the value entry.</li>
     * <li>If the id is not zero, loads the color state list through {@link AppCompatResources}.</li>
     * <li>If any of the steps above did not give a color state list, the normal
     * {@link TypedArray#getColorStateList(int)} method is used.</li>
     * </ol>
     *
     * @param context The context to use to load the resource.
     * @param array The array to load resources from.
     * @param index The index of the color state list resource.
     * @return The loaded {@code ColorStateList}.
     */
    public static ColorStateList loadColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                // Same order as loadDrawable: the cached list is preferred, and a null result or a
                // missing id falls through to the plain call.
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        // Fallback
        return array.getColorStateList(index);
    }

    /**
     * Compat version of {@link #loadColorStateList(Context, TypedArray, int)}.
     */
    public static ColorStateList loadCompatColorStateList(Context context, TintTypedArray array, int index) {
        // Same steps as loadColorStateList, read from a TintTypedArray instead.
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = AppCompatResources.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        // Fallback
        return array.getColorStateList(index);
    }

    /**
     * Loads the {@link TextAppearance} referenced at <code>index</code>.
     *
     * @param context The context to use to load the resource.
     * @param array The typed array to load the resource from.
     * @param index The index to load.
     * @return The loaded resource, or {@code null} if there is no resource id at {@code index}.
     */
    public static TextAppearance loadFont(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int id = array.getResourceId(index, 0);
            // Unlike the loaders above there is no fallback, so a value that is not a resource
            // reference gives null.
            if (id != 0) {
                return new TextAppearance(context, id);
            }
        }
        return null;
    }

    /**
     * Returns {@code true} if the font scale of the device is at least 1.3.
     *
     * @param context The context to get the current font scale from.
     * @return {@code true} if the font scale is 1.3 or more.
     */
    public static boolean isLargeFontScale(Context context) {
        // The bound is inclusive, so a scale of exactly 1.3 counts as large.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Returns {@code true} if the font scale of the device is at least 2.
     *
     * @param context The context to get the current font scale from.
     * @return {@code true} if the font scale is 2 or more.
     */
    public static boolean isExtraLargeFontScale(Context context) {
        // Also inclusive, and every extra-large scale is also large.
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }

    /**
     * Returns the user preference of text font size.
     *
     * @see android.content.res.Configuration#fontScale
     */
    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Returns the dimension at {@code index} in pixels. If the value is a theme attribute, the
     * dimension is resolved from the theme of {@code context}.
     */
    public static int getDimensionPixelSize(
            Context context,
            TypedArray array,
            int index,
            int defaultValue
    ) {
        TypedValue typedValue = new TypedValue();
        // TYPE_ATTRIBUTE marks a theme attribute reference, and its data field is the attribute
        // id, not a size. A false from getValue means no value, and the plain call below then
        // returns defaultValue.
        if (array.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
            // The reference is resolved against the theme of context, which may differ from the
            // one that produced array. If that theme lacks the attribute, defaultValue is
            // returned.
            TypedArray ta = context.getTheme()
                    .obtainStyledAttributes(new int[] { typedValue.data });
            int value = ta.getDimensionPixelSize(0, defaultValue);
            // The temporary array is recycled right after its single read and is not used again.
            ta.recycle();
            return value;
        }

        return array.getDimensionPixelSize(index, defaultValue);
    }

    /**
     * Check {@code index}, applying {@code defaultValue} if the {@code TypedArray} doesn't contain
     * an explicit value.
     *
     * @param array a {@code TypedArray} to check for an explicit value.
     * @param index the index of the attribute to check in the {@code TypedArray}.
     * @param defaultValue the value to return if the {@code TypedArray} does not contain an
     * explicit value at {@code index}.
     *
     * @return {@code index} if the {@code TypedArray} contains an explicit value, and {@code
     * defaultValue} otherwise.
     */
    static int getAttrIndexOrDefault(
            TypedArray array,
            int index,
            int defaultValue
    ) {
        // Returns an index, not a value, so callers still read the attribute themselves at the
        // returned index.
        return array.hasValue(index) ? index : defaultValue;
    }
}
