/*
 * StyledToast calls show, which adds a TextView at the bottom centre of the holder and posts its
 * own removal. shown tracks the views still on screen, so release can take them all off at once.
 */
package app.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows short messages inside a screen's frame, above its content, until they time out or the
 * view is released.
 */
public final class NotificationView {
    private static final long DURATION_MS = 3500L;
    /**
     * Not final: release sets it to null, and after that show does nothing.
     */
    private FrameLayout holder;
    private final List<TextView> shown = new ArrayList<>();

    public NotificationView(FrameLayout holder) {
        this.holder = holder;
    }

    void show(CharSequence text, StyledToast.Severity severity) {
        if (holder == null) return;
        TextView message = new TextView(holder.getContext());
        message.setText(text);
        message.setTextColor(0xFFFFFFFF);
        message.setBackgroundColor(severity == StyledToast.Severity.WARNING ? 0xE0B71C1C : 0xE0263238);
        // 12 dp in pixels: a density of 2.0 gives 24.
        int pad = Math.round(12 * holder.getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad, pad, pad);
        shown.add(message);
        holder.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        message.postDelayed(() -> {
            // The holder check covers messages whose time ends after release; removing one already
            // removed from shown changes nothing.
            if (holder != null) holder.removeView(message);
            shown.remove(message);
        }, DURATION_MS);
    }

    /**
     * Removes the messages still showing; the view shows nothing after this.
     */
    public void release() {
        if (holder == null) return;
        for (TextView message : shown) holder.removeView(message);
        shown.clear();
        holder = null;
    }
}
