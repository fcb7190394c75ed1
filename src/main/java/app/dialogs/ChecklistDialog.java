/*
 * Shows the saved score list of one board layout in a dialog, with a button that archives or
 * restores those scores. onCreateView reads the layout ID from the arguments and binds the views.
 * setupList then loads every board definition, resets them and installs the adapter. refreshList
 * looks up the board, hands its formatted scores to the adapter and sets the title and the toggle
 * button's label and enabled state. Tapping the toggle flips the board between archived and
 * restored scores and reloads the list from the same board.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.board.Board;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import java.util.Locale;

public final class ChecklistDialog extends StyledDialogFragment implements View.OnClickListener {
    /**
     * Kept so refreshList can find the title and toggle button after onCreateView has returned.
     */
    private ViewGroup rootView;

    private ListView listView;

    /**
     * Read from the arguments in onCreateView before setupList runs, because refreshList needs it
     * to look up the board.
     */
    String layoutId;

    /**
     * Order matters: boards must be initialised before resetAll and getBoard can use them, and the
     * adapter must be installed before refreshList casts listView.getAdapter().
     */
    private void setupList() {
        Board.initBoards(activity, AppConfig.edition, getResources().getStringArray(R.array.board_definitions));
        Board.resetAll();
        listView.setAdapter(new ChecklistAdapter(activity));
        refreshList();
    }

    /**
     * Both buttons route to this dialog's onClick. listView must be assigned here before setupList
     * uses it.
     */
    private void bindViews(ViewGroup rootView) {
        rootView.findViewById(R.id.dlgChecklist_toggle).setOnClickListener(this);
        rootView.findViewById(R.id.dlgChecklist_close).setOnClickListener(this);

        listView = rootView.findViewById(R.id.dlgChecklist_listView);
    }

    /**
     * Creates an instance of the dialog.
     *
     * @param requestCode caller's ID - returned in onDialogResult().
     * @param layoutId    the board layout whose checklist is shown.
     * @return dialog instance.
     */
    public static ChecklistDialog newInstance(int requestCode, String layoutId) {
        // Uses the default window style, theme and size for this dialog.
        return create(requestCode, WindowStyle.NO_TITLE, DialogTheme.FULL_IF_SMALL, DialogSize.HUGE, layoutId);
    }

    /**
     * Creates an instance of the dialog.
     *
     * @param requestCode   caller's ID - returned in onDialogResult().
     * @param style         window decoration style if applied to a full screen dialog.
     * @param theme         resource reference of dialog styling.
     * @param size          layout size type.
     * @param layoutId      the board layout whose checklist is shown.
     * @return dialog instance.
     */
    static ChecklistDialog create(int requestCode, WindowStyle style, DialogTheme theme, DialogSize size, String layoutId) {
        // Style, theme and size are stored by enum name, and the layout ID travels as a plain
        // string argument.
        ChecklistDialog dialog = new ChecklistDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("style", style.name());
        args.putString("theme", theme.name());
        args.putString("size", size.name());
        args.putString("layoutId", layoutId);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shows the checklist of the current board layout.
     */
    public void refreshList() {
        // Only valid after setupList has installed a ChecklistAdapter. Before onCreateView,
        // listView is still null.
        ChecklistAdapter adapter = (ChecklistAdapter) listView.getAdapter();
        Board cfg = Board.getBoard(layoutId);

        adapter.setConfig(cfg);
        adapter.notifyDataSetInvalidated();

        TextView title = rootView.findViewById(R.id.dlgChecklist_title);
        title.setText(cfg.getTitle());

        Button button = rootView.findViewById(R.id.dlgChecklist_toggle);
        // With archived scores present, the button is labelled saved_scores and always enabled.
        // Otherwise it reads unsaved_scores and is enabled only when the board has a recorded
        // score to archive.
        if (cfg.isPreviousScoreSet()) {
            button.setText(R.string.saved_scores);
            button.setEnabled(true);
        } else {
            button.setText(R.string.unsaved_scores);
            button.setEnabled(cfg.hasRecordedScore());
        }
    }

    /**
     * Handles the score toggle and close buttons.
     *
     * @param view the tapped view.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Restores when archived scores exist, otherwise archives. The label is then switched to
        // describe the new state.
        if (viewId == R.id.dlgChecklist_toggle) {
            ChecklistAdapter adapter = (ChecklistAdapter) listView.getAdapter();
            Board conf = adapter.getConfig();

            if (conf.isPreviousScoreSet()) {
                conf.restoreScores(activity);
                ((Button) view).setText(R.string.unsaved_scores);
            } else {
                conf.archiveScores(activity);
                ((Button) view).setText(R.string.saved_scores);
            }

            // Setting the same board again re-reads getFormattedScores, so the rows show the
            // scores after the restore or archive. Invalidation forces every row to be rebuilt.
            adapter.setConfig(conf);
            adapter.notifyDataSetInvalidated();
        } else if (viewId == R.id.dlgChecklist_close) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.dialog_checklist, parent, false);
        // Must be read before setupList, because refreshList looks the board up by this ID.
        layoutId = getArgs().getString("layoutId", "");

        bindViews(rootView);
        setupList();

        return rootView;
    }

    /**
     * Backs the list with an array of preformatted score strings, one row per string.
     */
    private static class ChecklistAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        /**
         * Starts as one empty string, so the list shows a single blank row until setConfig is
         * called.
         */
        String[] items = {""};
        private Board config;

        /**
         * To avoid needing a context when setting the string
         * values, grab the inflater up front.
         *
         * @param activity the calling activity
         */
        ChecklistAdapter(Activity activity) {
            super();
            // Obtained once here so getView can inflate rows without holding the activity.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Sets the board whose checklist items are shown.
         *
         * @param config the board.
         */
        void setConfig(Board config) {
            this.config = config;
            // Replaces the whole array, so getCount follows the new board's score count.
            this.items = config.getFormattedScores();
        }

        public Board getConfig() {
            return config;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its ID.
            return position;
        }

        @Override
        public View getView(int position, View cachedView, ViewGroup parent) {
            // Read for every row, so a theme change shows up the next time the list is rebound.
            int textColour = ThemeManager.INSTANCE.getCurrentTheme().listColours.text;

            String item = (String) getItem(position);

            // Reuses a recycled row when the list supplies one and inflates a new one only when it
            // is null.
            if (cachedView == null) {
                cachedView = inflater.inflate(R.layout.list_row_checklist, parent, false);
            }

            TextView scoreText = cachedView.findViewById(R.id.checklist_position);
            scoreText.setText(String.format(Locale.US, "%s", item));
            scoreText.setTextColor(textColour);

            TextView numberText = cachedView.findViewById(R.id.clue_text);
            numberText.setTextColor(textColour);
            // Numbers are 1-based: position 0 shows "1." and position 4 shows "5.".
            numberText.setText(String.format(Locale.US, "%d.", position + 1));

            ImageView checkIcon = cachedView.findViewById(R.id.clue_icon);
            // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
            checkIcon.setVisibility(View.INVISIBLE);

            return cachedView;
        }
    }
}
