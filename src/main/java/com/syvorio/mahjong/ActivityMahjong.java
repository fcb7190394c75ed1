/*
 * Runs one game of tile matching on top of Board and PlannerBase. onCreate loads preferences,
 * boards and the tile set; deal then builds the faces, one ImageView per cell and the timer state.
 * Clicks collect picks until getTilesPerMatch are chosen, match checks and removes them, and
 * findMatches ends the game when the planner finds no move. onPause writes the game as
 * colon-separated text that deal parses back, so the two must keep the same field order. faces,
 * views and board calls all share the tile numbering from board.indexOfKey.
 */
package com.syvorio.mahjong;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.board.Board;
import app.board.PlannerBase;
import app.board.TileSet;
import app.dialogs.ChecklistDialog;
import app.dialogs.GameEndDialog;
import app.dialogs.HighScoreDialog;
import app.dialogs.StyledDialogFragment;
import app.store.FeatureFlag;
import app.util.Insets;
import app.util.TileKeys;

/**
 * The game screen: the last-played board of the game type, restored from its saved game or dealt
 * anew, played to a win or a dead end.
 */
public class ActivityMahjong extends BaseActivity implements StyledDialogFragment.DialogListener,
        PopupMenu.OnMenuItemClickListener, View.OnClickListener {

    public enum GameMode { STANDARD }

    private static final int DIALOG_GAME_END = 1;
    private static final int DIALOG_SCORES = 2;
    // darkens the tiles that training mode shows as blocked
    private static final int SHADE = 0x66000000;

    private GameVariant variant;
    private GameMode mode;
    private TileSet tileSet;
    private StopwatchTimer timer;
    private ScaleLayout scaleLayout;
    private ViewGroup tileViews;
    private TextView clock;
    /**
     * Boards listed by the last popup; the id of a board item indexes this array.
     */
    private Board[] layouts;
    Board board;
    PlannerBase planner;
    // by tile index; a removed tile's face is -1
    ImageView[] views;
    /**
     * Per tile, the index into tileSet.getCurrentTiles(). Because it is a byte, a face index must
     * stay within 0 to 127.
     */
    byte[] faces;
    /**
     * Tiles still on the board. It is 0 when every tile has been matched, which findMatches treats
     * as a win.
     */
    int remaining;
    /**
     * Has room for three picks, so a board's getTilesPerMatch must not exceed 3.
     */
    private final int[] picks = new int[3];
    /**
     * The number of valid entries at the front of picks.
     */
    private int picked;
    // the match Hint marks, or -1
    private int hint = -1;
    /**
     * Set false by endGame; onPause then deletes the saved game instead of writing it.
     */
    private boolean playing;
    private boolean paused;

    /**
     * Draws the whole scaled layout into a bitmap of its current size. Before layout that size is
     * 0, and createBitmap throws.
     */
    public boolean shareGame() {
        Bitmap picture = Bitmap.createBitmap(scaleLayout.getWidth(), scaleLayout.getHeight(), Bitmap.Config.ARGB_8888);
        scaleLayout.draw(new Canvas(picture));
        return shareBitmap(picture, board.getTitle(), getString(R.string.action_share));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mahjong;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // valueOf throws IllegalArgumentException when the stored name matches no constant.
        variant = GameVariant.valueOf(getPreference("game_type", GameVariant.MAHJONG_GENIUS.name()));
        mode = GameMode.valueOf(getPreference("game_mode", GameMode.STANDARD.name()));
        // Boards are loaded here, before deal asks for one by id.
        Board.initBoards(this, AppConfig.edition, getResources().getStringArray(R.array.board_definitions));
        tileSet = TileSet.getInstance(this, getPreference("tile_set", getString(R.string.default_tile_set)));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Board.setScreenSize(metrics.widthPixels, metrics.heightPixels);
        SoundManager.initialize(this);
        SoundManager.setEnabled(preferences.getBoolean("sound_required", true));
        clock = findViewById(R.id.clock);
        timer = new StopwatchTimer(elapsed -> clock.setText(StopwatchTimer.formatClockHtml(elapsed)));
        scaleLayout = findViewById(R.id.scale_layout);
        tileViews = findViewById(R.id.tiles);
        findViewById(R.id.menu_button).setOnClickListener(this::showMenu);
        // a deal is fitted once its tiles are laid out; zooming before that finds no bounds
        scaleLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::zoom);
        // true restores this board's saved game when one exists.
        deal(variant.getLastPlayed(this), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finished or paused game keeps its clock stopped.
        if (playing && !paused) runClock(true);
    }

    /**
     * Leaving saves the game in play: elapsed time, the board's state and each tile's face.
     */
    @Override
    protected void onPause() {
        super.onPause();
        planner.stopAnimation();
        runClock(false);
        // Remembers this board so the next onCreate deals it again.
        variant.setLastPlayed(this, board.getId());
        SharedPreferences.Editor editor = savedGames().edit();
        if (playing) {
            Bundle state = new Bundle();
            board.saveState(state);
            // The format is elapsed ms, randomizer, then one face per tile. For example,
            // "61000:42:3:-1" means 61 s elapsed, randomizer 42, tile 0 showing face 3 and tile 1
            // removed. deal reads the fields back in that order.
            StringBuilder text = new StringBuilder().append(timer.getElapsed())
                    .append(':').append(state.getLong("lastUsedRandomizer"));
            for (byte face : faces) text.append(':').append(face);
            editor.putString(board.getHashId(), text.toString());
        } else {
            // A finished game leaves nothing to restore, so the next visit deals a new game.
            editor.remove(board.getHashId());
        }
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundManager.unloadEffects();
    }

    private SharedPreferences savedGames() {
        return variant.getSavedStatePreferences(this, mode);
    }

    /**
     * Lays out the board with its saved game when restore is set and one exists, else with a new
     * deal whose faces go one per group of the planner's plan, so it can be solved.
     */
    private void deal(String boardId, boolean restore) {
        // The previous board's animation is stopped before its views are replaced.
        if (planner != null) planner.stopAnimation();
        board = Board.getBoard(boardId);
        // Looked up under getHashId, the same key onPause writes.
        String state = restore ? savedGames().getString(board.getHashId(), null) : null;
        String[] saved = state == null ? null : state.split(":");
        if (saved != null) {
            Bundle bundle = new Bundle();
            // Only the randomizer goes through the Bundle; elapsed time and faces are read from
            // saved further down.
            bundle.putLong("lastUsedRandomizer", Long.parseLong(saved[1]));
            board.restoreState(bundle);
        }
        Board.prepareBoard(this, tileSet, boardId, false);
        board.computeMatchable();
        planner = board.createSolver();
        int count = board.getTileCount(), n = board.getTilesPerMatch();
        Board.Layout layout = board.getTileLayout();
        tileSet.resize(layout.getPixelWidth(), layout.getPixelHeight(), layout.getTileWidth(), layout.getTileHeight());
        Bitmap[] images = tileSet.getCurrentTiles();
        faces = new byte[count];
        remaining = count;
        if (saved != null) {
            for (int i = 0; i < count; i++) {
                // Faces start at field 2. A negative face unblocks the tile and lowers remaining.
                // A saved text with fewer fields than tiles throws ArrayIndexOutOfBoundsException.
                if ((faces[i] = Byte.parseByte(saved[i + 2])) < 0) {
                    board.setTileBlocked(i, false);
                    remaining--;
                }
            }
        } else {
            int[] plan;
            // planTrios can return null, so it is retried until it gives count / n groups.
            do plan = planner.planTrios(board, count / n); while (plan == null);
            List<Integer> order = new ArrayList<>();
            // The shuffled order assigns faces to groups at random on each deal.
            for (int face = 0; face < images.length; face++) order.add(face);
            Collections.shuffle(order);
            for (int k = 0; k < plan.length; k++) {
                // Each plan entry packs n tile indices, one per byte. With n = 3 the entry
                // 0x020105 names tiles 5, 1 and 2, which all get face order.get(k). Groups beyond
                // the number of faces reuse faces from the start (k % images.length).
                for (int j = 0; j < n; j++) faces[(plan[k] >> 8 * j) & 0xFF] = order.get(k % images.length).byteValue();
            }
        }

        // one view per tile or wall segment, back to front in the iterator's order
        tileViews.removeAllViews();
        views = new ImageView[count];
        // Subtracting bounds moves the topmost-left cell to margin 0.
        Insets bounds = layout.getBounds(false, false), edges = tileSet.getEdges();
        // The ratio of the layout's tile pixels to the tile set's own size, applied to the edge
        // padding below.
        float scaleX = layout.getPixelWidth() / (float) tileSet.getTileWidth();
        float scaleY = layout.getPixelHeight() / (float) tileSet.getTileHeight();
        Bitmap[] walls = tileSet.getScaledWallTiles(layout.getPixelWidth(), layout.getPixelHeight());
        for (Board.CellIterator cells = board.new CellIterator(false, false); cells.hasNext(); ) {
            TileKeys cell = cells.next();
            ImageView view = new ImageView(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layout.getPixelWidth(), layout.getPixelHeight());
            // Cells sit on a half-tile grid plus a per-layer offset. For example, col 3, tile
            // width 40, layer 1 and offsetX 4 give 3*40/2 + 4 = 64 before bounds.left is
            // subtracted.
            params.leftMargin = cell.col * layout.getTileWidth() / 2 + cell.layer * layout.getOffsetX() - bounds.left;
            params.topMargin = cell.row * layout.getTileHeight() / 2 + cell.layer * layout.getOffsetY() - bounds.top;
            // Wall views take their image by type 1 to 3. They get no tag and no listener, so zoom
            // always counts them and onClick never sees them.
            if (cell.type > 0) {
                view.setImageBitmap(walls[cell.type - 1]);
            } else {
                // TileKeys.key takes the column before the row.
                int i = board.indexOfKey(TileKeys.key(cell.layer, cell.col, cell.row));
                views[i] = view;
                // The tag holds the tile index, which onClick and zoom read back.
                view.setTag(i);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                view.setPadding(Math.round(edges.left * scaleX), Math.round(edges.top * scaleY),
                        Math.round(edges.right * scaleX), Math.round(edges.bottom * scaleY));
                // Removed tiles stay in the layout as invisible views, so every index keeps its
                // view.
                if (faces[i] < 0) view.setVisibility(View.INVISIBLE);
                else view.setImageBitmap(images[faces[i]]);
                view.setOnClickListener(this);
            }
            tileViews.addView(view, params);
        }

        SoundManager.unloadEffects();
        SoundManager.loadEffects(this, board.getWinSound(R.raw.game_won), board.getLoseSound(R.raw.game_lost), R.raw.tick);
        SoundManager.loadSounds(this, board.getSounds());
        // The clock starts at now minus the restored elapsed ms, so a saved game resumes its time.
        timer.setStartTime(SystemClock.elapsedRealtime() - (saved != null ? Long.parseLong(saved[0]) : 0L));
        clock.setText(StopwatchTimer.formatClockHtml(timer.getElapsed()));
        picked = 0;
        hint = -1;
        playing = true;
        paused = false;
        tileViews.setVisibility(View.VISIBLE);
        // Otherwise onResume starts the clock.
        if (isScreenResumed()) runClock(true);
        // A deal with no match available ends at once through findMatches.
        findMatches();
        paintTiles();
    }

    private void runClock(boolean run) {
        if (run) {
            // Rebasing the start on the elapsed time means time spent stopped is not counted after
            // the restart.
            timer.setStartTime(SystemClock.elapsedRealtime() - timer.getElapsed());
            timer.start();
        } else {
            timer.stop();
        }
    }

    private void zoom() {
        if (preferences.getBoolean("auto_scale", true)) {
            // Wall views (null tag) always count toward the fitted area; removed tiles (face < 0)
            // do not.
            scaleLayout.zoomToFit(v -> v.getTag() == null || faces[(int) v.getTag()] >= 0);
        }
    }

    /**
     * Selected tiles and the hinted match show the selected image; in training mode blocked tiles
     * are shaded.
     */
    private void paintTiles() {
        boolean training = preferences.getBoolean("training_mode", true);
        for (int i = 0; i < views.length; i++) {
            boolean marked = false;
            for (int k = 0; k < picked; k++) marked |= picks[k] == i;
            // The hinted group packs its tile indices one per byte, like plan entries.
            for (int j = 0; hint >= 0 && j < board.getTilesPerMatch(); j++) marked |= ((hint >> 8 * j) & 0xFF) == i;
            // A colour of 0 under SRC_ATOP leaves the image unchanged, so free tiles are not
            // shaded.
            int shade = training && !board.isMatchable(i) ? SHADE : 0;
            // A fresh drawable per view keeps each view's colour filter apart.
            BitmapDrawable base = new BitmapDrawable(getResources(), marked ? tileSet.getSelectedBase() : tileSet.getScaledBase());
            base.setColorFilter(shade, PorterDuff.Mode.SRC_ATOP);
            views[i].setBackground(base);
            views[i].setColorFilter(shade, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * A free tile is selected, or deselected when it already is; tilesPerMatch selected tiles are
     * removed when they match, else deselected with the error sound.
     */
    @Override
    public void onClick(View view) {
        // Only tile views get this listener, so the tag is always a tile index.
        int i = (int) view.getTag(), k = 0;
        hint = -1;
        while (k < picked && picks[k] != i) k++;
        if (k < picked) {
            // Deselects by moving the last pick into slot k, so picks do not keep click order.
            picks[k] = picks[--picked];
        } else if (board.isMatchable(i)) {
            picks[picked++] = i;
            if (picked == board.getTilesPerMatch()) match();
        }
        paintTiles();
    }

    private void match() {
        int n = picked;
        // Picks are cleared before the check, so a failed match deselects every tile.
        picked = 0;
        boolean legal = planner.containsTriple(board, picks, n);
        // Every pick must show the first pick's face and be matchable with it by board.canMatch,
        // in addition to passing containsTriple.
        for (int k = 1; k < n; k++) legal &= faces[picks[k]] == faces[picks[0]] && board.canMatch(picks[0], picks[k]);
        if (!legal) {
            SoundManager.playSound(1);
            return;
        }
        for (int k = 0; k < n; k++) {
            // Removed tiles get face -1, the same mark deal restores from a saved game.
            board.setTileBlocked(picks[k], false);
            faces[picks[k]] = -1;
        }
        planner.animateOut(board, views, picks, n);
        SoundManager.playSound(0);
        remaining -= n;
        findMatches();
        // Refits, since removed tiles no longer count toward the visible area.
        zoom();
    }

    /**
     * No tile left wins; tiles left without a match lose.
     */
    private void findMatches() {
        planner.findMatches(board, faces);
        if (!planner.hasMatch()) endGame(remaining == 0);
    }

    private void endGame(boolean won) {
        playing = false;
        runClock(false);
        String time = StopwatchTimer.formatClock(timer.getElapsed());
        // Only wins are ranked, scored in whole seconds. A negative rank selects the plain end
        // dialog.
        int rank = won ? board.recordScore(this, timer.getElapsed() / 1000) : -1;
        SoundManager.playEffect(won ? SoundManager.SoundEffect.GAME_WON : SoundManager.SoundEffect.GAME_LOST);
        boolean share = FeatureFlag.FB_SHARE.isEnabled(preferences);
        (rank >= 0 ? HighScoreDialog.newInstance(DIALOG_GAME_END, share, board.getTitle(), time, rank)
                : GameEndDialog.newInstance(DIALOG_GAME_END, share, board.getTitle(), time))
                .show(getSupportFragmentManager(), "dialog");
    }

    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(variant.getMenuResId(), menu);
        popup.getMenuInflater().inflate(variant.getTimersMenuResId(), menu);
        menu.findItem(R.id.menu_pause).setChecked(paused);
        SubMenu boards = menu.findItem(R.id.menu_layouts).getSubMenu();
        popup.getMenuInflater().inflate(variant.getLayoutResId(), boards);
        // Reloaded on each opening, so onMenuItemClick indexes the same array the items came from.
        layouts = Board.findBoards("All", null, null);
        // Each board item's id and order are its array index.
        for (int i = 0; i < layouts.length; i++) boards.add(R.id.menu_layouts, i, i, layouts[i].getTitle());
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (item.getGroupId() == R.id.menu_layouts) {
            variant.setLastPlayed(this, layouts[id].getId());
            // false deals a new game on that board instead of restoring one.
            deal(layouts[id].getId(), false);
        } else if (id == R.id.menu_new_game) {
            deal(board.getId(), false);
        } else if (id == R.id.menu_hint) {
            // The hint lasts until the next click or deal clears it.
            hint = planner.getHint(board);
            paintTiles();
        } else if (id == R.id.menu_scores) {
            ChecklistDialog.newInstance(DIALOG_SCORES, board.getId()).show(getSupportFragmentManager(), "dialog");
        } else if (id == R.id.menu_pause) {
            paused = !paused;
            tileViews.setVisibility(paused ? View.INVISIBLE : View.VISIBLE);
            // A finished game stays stopped even when unpaused.
            runClock(playing && !paused);
        }
        return true;
    }

    @Override
    public void onDialogResult(int id, Bundle settings) {
        if (settings.getBoolean("newGame")) deal(board.getId(), false);
        else if (settings.getBoolean("exitGame")) finish();
    }

    @Override
    public void onDialogCancelled(int id) {
    }

    @Override
    public void onDialogSettingChanged(int id, Bundle settings) {
    }

    @Override
    public void onDialogCreated(int id) {
    }
}
