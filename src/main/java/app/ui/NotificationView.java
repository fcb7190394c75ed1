package app.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows short messages inside a screen's frame, above its content, until they time out or the
 * view is released.
 */
public final class NotificationView {
    private static final long DURATION_MS = 3500L;
    private FrameLayout holder;

    public NotificationView(FrameLayout holder) {
        this.holder = holder;
    }

    void show(CharSequence text, StyledToast.Severity severity) {
        if (holder == null) return;
        TextView message = new TextView(holder.getContext());
        message.setText(text);
        message.setTag(android.R.id.message, severity);
        message.setTextColor(0xFFFFFFFF);
        message.setBackgroundColor(severity == StyledToast.Severity.WARNING ? 0xE0B71C1C : 0xE0263238);
        int pad = Math.round(12 * holder.getResources().getDisplayMetrics().density);
        message.setPadding(pad, pad, pad, pad);
        holder.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        message.postDelayed(() -> {
            if (holder != null) holder.removeView(message);
        }, DURATION_MS);
    }

    /**
     * Removes the messages still showing; the view shows nothing after this.
     */
    public void release() {
        if (holder == null) return;
        for (int i = holder.getChildCount(); i-- > 0; ) {
            if (holder.getChildAt(i).getTag(android.R.id.message) != null) holder.removeViewAt(i);
        }
        holder = null;
    }
}
