/*
 * Drives the game activity under Robolectric the way a player would, from the opening menu's start
 * button through matches, menus, pause and the end dialogs. Each test seeds preferences or saved
 * state, builds the activity, taps tile views or popup items, advances the main looper with idle,
 * then checks the activity's board, views, faces and remaining count against what is drawn and
 * stored. The helpers share one pattern: start stores the board to play before setup, playMatch
 * turns the planner's packed hint into taps, and clickMenu sends a popup item straight to its
 * listener.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileOutputStream;

import app.board.Board;
import app.board.TileSet;
import app.dialogs.ChecklistDialog;
import app.dialogs.GameEndDialog;
import app.dialogs.HighScoreDialog;
import app.store.PreferenceDefaults;
import app.util.TileKeys;

/**
 * The game screen as a player meets it, from the opening menu's start to the end dialogs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GameTest extends AppTestCase {
    /**
     * Application context for preferences and resources; reading and writing through it reaches
     * the same preferences the activity reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the game on the given board, or on the default one when null. */
    private ActivityController<ActivityMahjong> start(String boardId) {
        // The board must be stored before setup, because the activity chooses its board while it
        // is created; commit writes synchronously, so the value is in place when buildActivity
        // runs.
        if (boardId != null)
            PreferenceDefaults.getPreferences(app).edit().putString("MAHJONG_GENIUS_LAST_PLAYED", boardId).commit();
        // visible() attaches the window, so the views are laid out and can be clicked and drawn.
        return Robolectric.buildActivity(ActivityMahjong.class).setup().visible();
    }

    /** Taps the tiles of a legal match, as the planner finds it. */
    private static void playMatch(ActivityMahjong game) {
        // The hint packs one tile index per byte, lowest byte first: a hint of 0x0503 taps tiles 3
        // and 5, and on a three-tile board the third index comes from bits 16 to 23; the 0xFF mask
        // keeps each index in 0..255.
        int match = game.planner.getHint(game.board);
        for (int j = 0; j < game.board.getTilesPerMatch(); j++) game.views[(match >> 8 * j) & 0xFF].performClick();
    }

    private static TileSet tileSet(ActivityMahjong game) {
        // Resolves the same tile set the views draw with, falling back to the resource default, so
        // bitmap identity checks compare against the images actually in use.
        return TileSet.getInstance(game, game.getPreference("tile_set", game.getString(R.string.default_tile_set)));
    }

    /** The board's scale and offsets. */
    private static String zoom(View tiles) {
        // Joins the scale and both offsets into one string so a whole fit is compared in a single
        // assertion; scaleY is not included.
        return tiles.getScaleX() + " " + tiles.getTranslationX() + " " + tiles.getTranslationY();
    }

    private static void clickMenu(ActivityMahjong game, int itemId) {
        // The popup is created by this click, so getLatestPopupMenu returns this one; the item's
        // listener is called directly instead of tapping the item, and idle lets the work it posts
        // run.
        game.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(100);
    }

    @Test
    public void menuStartOpensTheBoardAndShowsItsTiles() throws Exception {
        ActivityOpeningMenu menu = Robolectric.buildActivity(ActivityOpeningMenu.class).setup().get();
        TextView start = menu.findViewById(R.id.start_game);
        assertEquals(menu.getString(R.string.action_play), start.getText().toString());
        start.performClick();
        // Lets the click's transition run so the next started activity has been recorded.
        idle(1000);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The game is built from the very intent the menu started, so whatever that intent carries
        // reaches the activity.
        ActivityMahjong game = Robolectric.buildActivity(ActivityMahjong.class, intent).setup().visible().get();
        idle(1000);
        assertEquals("turtle", game.board.getId());
        View screen = game.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Writes the rendered screen to target/game.png for inspection; the test never reads the
        // file back.
        try (FileOutputStream out = new FileOutputStream("target/game.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the free tiles show the tile set's blank image, unshaded
        Bitmap blank = tileSet(game).getScaledBase();
        // Takes the exact ARGB colour at the centre of the blank tile image; a shaded tile would
        // have a different colour and not be counted.
        int colour = blank.getPixel(blank.getWidth() / 2, blank.getHeight() / 2), count = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) if (picture.getPixel(x, y) == colour) count++;
        }
        // Passes only if more than ten tiles' worth of half-area pixels match: a 60x80 blank needs
        // over 10 * 60 * 80 / 2 = 24000 matching pixels.
        assertTrue(count > 10 * blank.getWidth() * blank.getHeight() / 2);
    }

    @Test
    public void tappingTwoFreeEqualTilesRemovesThemAndBlockedTilesAreNotPicked() {
        ActivityMahjong game = start("pyramid").get();
        // The first index missing from the matchable bits is a tile that cannot be picked now.
        int blocked = game.board.getMatchableBits().nextClearBit(0);
        // b takes every bit above the lowest byte, which is the second index only because pyramid
        // matches are two tiles.
        int match = game.planner.getHint(game.board), a = match & 0xFF, b = match >> 8;
        ShadowSoundPool sounds = shadowOf(SoundManager.getSoundPool());
        // Cleared so only sounds from the taps below are checked.
        sounds.clearPlayed();
        // a selected tile tapped again is deselected, with no sound
        game.views[a].performClick();
        game.views[a].performClick();
        assertFalse(sounds.wasResourcePlayed(R.raw.match_error) || sounds.wasResourcePlayed(R.raw.new_match));
        Bitmap selected = tileSet(game).getSelectedBase();
        // Compared by reference: after the second tap the background is no longer the selected
        // bitmap.
        assertNotSame(selected, ((BitmapDrawable) game.views[a].getBackground()).getBitmap());
        // The blocked tile is tapped first; if it were picked, the pair that follows would not be
        // the clean match the checks expect.
        game.views[blocked].performClick();
        game.views[a].performClick();
        game.views[b].performClick();
        idle(1000);
        // 20 is the count after this one match on the pyramid deal.
        assertEquals(20, game.remaining);
        assertFalse(sounds.wasResourcePlayed(R.raw.match_error));
        assertEquals(View.INVISIBLE, game.views[a].getVisibility());
        assertEquals(View.INVISIBLE, game.views[b].getVisibility());
        // The blocked tile stays on the board, showing its tap did nothing.
        assertEquals(View.VISIBLE, game.views[blocked].getVisibility());
    }

    @Test
    public void winningShowsTheTimeAmongHighScoresAndASecondWinRanks() {
        ActivityMahjong game = start("halves").get();
        // Two wins on the same activity: Play again deals a new game, so the second win is added
        // to the list.
        for (int win = 0; win < 2; win++) {
            // 3.5 seconds on the clock shows as 0:03, whole seconds only.
            idle(3500);
            // Each match removes two tiles, so remaining / 2 matches clear the board.
            for (int k = game.remaining / 2; k > 0; k--) playMatch(game);
            idle(100);
            HighScoreDialog scores = (HighScoreDialog) dialog(game);
            // The first win is at position 0; the second, with the same time, is placed after it
            // at position 1.
            assertEquals(win, scores.getArguments().getInt("highScorePosition"));
            assertEquals("Time: 0:03", ((TextView) scores.getView().findViewById(R.id.scoreGameTime)).getText().toString());
            // the shipped catalogue turns sharing off
            assertEquals(View.GONE, scores.getView().findViewById(R.id.btnFacebook).getVisibility());
            scores.getView().findViewById(R.id.btnPlayAgain).performClick();
        }
        // Both wins are kept as scores for this board.
        assertEquals(2, game.board.getScoreCount());
    }

    @Test
    public void aDeadEndShowsTheGameEndDialog() {
        // Definitions are loaded first so the pyramid can be prepared outside the activity and its
        // tile indices looked up.
        Board.initBoards(app, AppConfig.edition, app.getResources().getStringArray(R.array.board_definitions));
        Board pyramid = Board.prepareBoard(app, null, "pyramid", true);
        // left: two free tiles of one face, and a pair of another face, one covering the other
        int a = pyramid.indexOfKey(TileKeys.key(0, 0, 0)), b = pyramid.indexOfKey(TileKeys.key(0, 6, 0));
        // under and over differ only in the first key argument, which places over on top of under.
        int under = pyramid.indexOfKey(TileKeys.key(0, 2, 2)), over = pyramid.indexOfKey(TileKeys.key(1, 2, 2));
        // Saved state is "0:0" followed by one entry per tile: 1 for a and b, 2 for under and
        // over, -1 for every other tile, so the string ends like ":1:-1:2:2:-1".
        StringBuilder state = new StringBuilder("0:0");
        for (int i = 0; i < pyramid.getTileCount(); i++)
            state.append(':').append(i == a || i == b ? 1 : i == under || i == over ? 2 : -1);
        // Stored under the board's hash id in the standard mode's saved-state preferences, where
        // the activity looks when it restores a game.
        GameVariant.MAHJONG_GENIUS.getSavedStatePreferences(app, ActivityMahjong.GameMode.STANDARD).edit()
                .putString(pyramid.getHashId(), state.toString()).commit();
        ActivityMahjong game = start("pyramid").get();
        // Matching a and b leaves only under and over; their faces match but over blocks under, so
        // no move is left and the end dialog follows.
        game.views[a].performClick();
        game.views[b].performClick();
        idle(100);
        assertTrue(dialog(game) instanceof GameEndDialog);
    }

    @Test
    public void leavingMidGameOffersContinueAndRestoresTheTiles() {
        ActivityController<ActivityMahjong> controller = start(null);
        ActivityMahjong game = controller.get();
        playMatch(game);
        // Cloned so the copy keeps the faces as they were after the move, apart from the array the
        // activity keeps.
        byte[] faces = game.faces.clone();
        // Taking the activity through destroy makes it save the game in progress.
        controller.pause().stop().destroy();
        ActivityController<ActivityOpeningMenu> menu = Robolectric.buildActivity(ActivityOpeningMenu.class).setup();
        // With a saved game the menu's start button reads Continue instead of Play.
        assertEquals(app.getString(R.string.action_continue), ((TextView) menu.get().findViewById(R.id.start_game)).getText());
        menu.pause().stop().destroy();
        // A freshly started game restores the very same faces.
        assertArrayEquals(faces, start(null).get().faces);
    }

    @Test
    public void trioAndShisenBoardsTakeALegalMatchAndRefuseAnIllegalOne() {
        for (String id : new String[] {"trio", "shisen_small"}) {
            ActivityMahjong game = start(id).get();
            // n is 3 on trio and 2 on shisen_small; count is the tile total before any tap.
            int n = game.board.getTilesPerMatch(), count = game.remaining;
            // picked starts at 1 because first is already chosen.
            int first = game.board.getMatchableBits().nextSetBit(0), picked = 1;
            game.views[first].performClick();
            // Walks forward, picking free tiles whose face differs from the first, until n tiles
            // are chosen.
            for (int i = first + 1; picked < n; i++) {
                if (game.board.isMatchable(i) && game.faces[i] != game.faces[first]) {
                    game.views[i].performClick();
                    picked++;
                }
            }
            // The board id is the failure message; a mismatched pick must leave the count
            // unchanged.
            assertEquals(id, count, game.remaining);
            // A legal match then removes exactly n tiles.
            playMatch(game);
            assertEquals(id, count - n, game.remaining);
        }
    }

    @Test
    public void hintMarksALegalMatch() {
        ActivityMahjong game = start(null).get();
        clickMenu(game, R.id.menu_hint);
        Bitmap selected = tileSet(game).getSelectedBase();
        // Room for up to three marked tiles, so a third mark would be counted rather than
        // overflow.
        int[] marked = new int[3];
        int count = 0;
        for (int i = 0; i < game.views.length; i++) {
            // A marked tile is recognised by reference to the selected base bitmap.
            if (((BitmapDrawable) game.views[i].getBackground()).getBitmap() == selected) marked[count++] = i;
        }
        assertEquals(2, count);
        assertEquals(game.faces[marked[0]], game.faces[marked[1]]);
        // The planner, not the test, judges the two marked tiles a legal match.
        assertTrue(game.planner.containsTriple(game.board, marked, 2));
    }

    @Test
    public void scoresListTheBoardsTimesAndArchiveAndRestoreThem() {
        // Two stored times in seconds for the default board; 65 seconds is listed first as " 01:05
        // ".
        PreferenceDefaults.getPreferences(app).edit().putString("Turtle_HIGH_SCORES", "65:130").commit();
        ActivityMahjong game = start(null).get();
        clickMenu(game, R.id.menu_scores);
        View view = ((ChecklistDialog) dialog(game)).getView();
        ListView list = view.findViewById(R.id.dlgChecklist_listView);
        assertEquals(" 01:05 ", list.getAdapter().getItem(0));
        assertEquals(2, list.getAdapter().getCount());
        // The toggle archives the list, which then shows nothing; a second press brings both times
        // back.
        view.findViewById(R.id.dlgChecklist_toggle).performClick();
        assertEquals(0, list.getAdapter().getCount());
        view.findViewById(R.id.dlgChecklist_toggle).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void everyDealIsFittedAndAPickedLayoutIsTheLastPlayed() {
        ActivityMahjong game = start("pyramid").get();
        idle(1000);
        View tiles = game.findViewById(R.id.tiles);
        String fitted = zoom(tiles);
        // Fitting the board to the screen leaves its scale away from 1.
        assertNotEquals(1f, tiles.getScaleX(), 0f);
        // Dawn is Pyramid's layout under another name; then another layout and the same one again
        for (String title : new String[] {"Dawn", "Pyramid", "Pyramid"}) {
            game.findViewById(R.id.menu_button).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            android.view.Menu layouts = popup.getMenu().findItem(R.id.menu_layouts).getSubMenu();
            for (int i = 0; i < layouts.size(); i++) {
                // Items are found by their shown title, so the titles here must equal the menu
                // text.
                if (layouts.getItem(i).getTitle().equals(title))
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(layouts.getItem(i));
            }
            idle(1000);
            assertEquals(title, fitted, zoom(tiles));
        }
        playMatch(game);
        idle(1000);
        // A new game after a move keeps the layout and its fit.
        clickMenu(game, R.id.menu_new_game);
        idle(1000);
        assertEquals(fitted, zoom(tiles));
        assertEquals("pyramid", game.board.getId());
        // The picked layout is recorded as the last played.
        assertEquals("pyramid", GameVariant.MAHJONG_GENIUS.getLastPlayed(game));
    }

    @Test
    public void pauseStopsTheClockAndHidesTheTiles() {
        ActivityMahjong game = start(null).get();
        TextView clock = game.findViewById(R.id.clock);
        // Two seconds pass so the clock shows a non-zero time before pausing.
        idle(2000);
        clickMenu(game, R.id.menu_pause);
        // toString copies the text, so later clock updates cannot change this value.
        CharSequence paused = clock.getText().toString();
        idle(3000);
        assertEquals(paused, clock.getText().toString());
        // The tiles are hidden while paused, whether invisible or gone.
        assertNotEquals(View.VISIBLE, game.findViewById(R.id.tiles).getVisibility());
        clickMenu(game, R.id.menu_pause);
        idle(2000);
        // After resuming, the clock moves on from the paused value.
        assertNotEquals(paused, clock.getText().toString());
    }
}
