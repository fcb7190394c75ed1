/*
 * At most one NotificationView is attached per Category. show looks only at USER_INFO, so a view
 * attached for PROGRESS never receives these messages.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.EnumMap;
import java.util.Map;

/**
 * Short messages for the user. A message shows in the NotificationView attached for user
 * information, or as a plain Toast while none is attached.
 */
public abstract class StyledToast {

    public enum Severity { INFO, WARNING }

    /** What a notification view is attached to show. */
    public enum Category { USER_INFO, PROGRESS }

    private static final Map<Category, NotificationView> attached = new EnumMap<>(Category.class);

    public static synchronized void attach(Activity activity, NotificationView view, Category category) {
        // Replaces any view attached before for this category.
        attached.put(category, view);
    }

    /**
     * Detaches the view from every category it was attached to.
     */
    public static synchronized void detach(Activity activity, NotificationView view) {
        // Compares by identity, so only this exact view is removed.
        attached.values().removeIf(v -> v == view);
    }

    public static synchronized void show(Context context, int textId, Severity severity) {
        NotificationView view = attached.get(Category.USER_INFO);
        CharSequence text = context.getText(textId);
        if (view != null) {
            view.show(text, severity);
        } else {
            // The application context keeps the toast from holding the caller's activity.
            Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }
}
