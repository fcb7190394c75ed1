/*
 * Builds an Android popup menu from a list of entries and hands the tapped entry back to a
 * listener. show() walks the list once. Each divider raises the group number, and each action
 * becomes a menu item whose id is its index in the list. The click handler uses that id to map the
 * framework's MenuItem back to the entry. The list and listener are kept as given, and the list is
 * read again when an item is clicked.
 */
package com.syvorio.mahjong;

import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.view.MenuCompat;

import java.util.List;

import app.util.Alignment;

/**
 * The opening menu's overflow popup, on the framework's PopupMenu. A divider starts a new group.
 */
public final class OverflowMenu {
    private final List<OverflowMenuItem> items;
    private final OverflowMenuListener listener;

    public enum OverflowMenuLevel { FIXED }

    /**
     * Receives the entry object that was tapped, the same instance held in the list.
     */
    public interface OverflowMenuListener {
        void onPopupItemSelected(OverflowMenuItem item);
    }

    /** An entry; every entry sits on the FIXED level, the only one there is. */
    public abstract static class OverflowMenuItem {
        final int titleId;

        OverflowMenuItem(int titleId) {
            this.titleId = titleId;
        }

        public int getTitleId() {
            return titleId;
        }
    }

    public static final class OverflowMenuAction extends OverflowMenuItem {
        final int iconId;

        public OverflowMenuAction(OverflowMenuLevel level, int titleId, int iconId) {
            super(titleId);
            this.iconId = iconId;
        }
    }

    public static final class OverflowMenuDivider extends OverflowMenuItem {
        public OverflowMenuDivider(OverflowMenuLevel level) {
            super(0);
        }
    }

    public OverflowMenu(List<OverflowMenuItem> items, OverflowMenuListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Opens the popup at the anchor; with Alignment.AUTO the framework places it where it fits.
     */
    public void show(View anchor, Alignment alignment) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        // Lets the framework draw a line between consecutive group ids, which is how the dividers
        // become visible.
        MenuCompat.setGroupDividerEnabled(menu, true);
        int group = 0;
        for (int i = 0; i < items.size(); i++) {
            OverflowMenuItem item = items.get(i);
            // Dividers add no menu item but still use up their index, so ids can skip: for [A,
            // divider, B], A gets group 0 and id 0, and B gets group 1 and id 2.
            if (item instanceof OverflowMenuDivider) {
                group++;
            } else {
                // Any entry that is not a divider is cast to OverflowMenuAction; id and order both
                // use i, so items keep the list's order.
                menu.add(group, i, i, item.titleId).setIcon(((OverflowMenuAction) item).iconId);
            }
        }
        // setForceShowIcon exists from API 29 (Q) on, so older versions skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setForceShowIcon(true);
        popup.setOnMenuItemClickListener((MenuItem picked) -> {
            // The id is the list index, so this finds the entry even when dividers came before it.
            listener.onPopupItemSelected(items.get(picked.getItemId()));
            // Returning true marks the click as handled.
            return true;
        });
        popup.show();
    }
}
