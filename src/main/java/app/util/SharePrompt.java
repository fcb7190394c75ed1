/*
 * Gates the share prompt on the activity's fragment manager: the prompt may appear only when no
 * fragment is registered under the shared "dialog" tag.
 */
package app.util;

import androidx.fragment.app.FragmentActivity;

/**
 * Decides when the share prompt may be shown.
 */
public abstract class SharePrompt {

    /**
     * @return true while no other dialog is showing (dialogs are added under the tag "dialog")
     */
    public static boolean canShow(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog") == null;
    }
}
