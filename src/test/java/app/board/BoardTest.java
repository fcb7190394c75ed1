/*
 * Checks the board definitions loaded from resources and the rules that boards and their planners
 * apply: tile placement, free tiles, pivot sides, score ranking, complete plans and shisen paths.
 * Each test reloads every board first. prepare() then builds a fresh board and computes its
 * matchable tiles. Later steps remove tiles with setTileBlocked(key, false) and query the board
 * again.
 */
package app.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.AppTestCase;
import com.syvorio.mahjong.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util.TileKeys;

/**
 * Board's definitions and rules, and the planners, on the boards in res/xml (portrait).
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoardTest extends AppTestCase {
    private Context context;

    @Before
    public void loadBoards() {
        context = RuntimeEnvironment.getApplication();
        // Runs before every test, so each one starts from freshly loaded definitions.
        Board.initBoards(context, AppConfig.edition, context.getResources().getStringArray(R.array.board_definitions));
    }

    private Board prepare(String id) {
        Board board = Board.prepareBoard(context, null, id, true);
        // Matchable tiles are computed up front, so the tests can query isMatchable and canMatch
        // right away.
        board.computeMatchable();
        return board;
    }

    @Test
    public void definitionsPlaceShapesSetsAndCrossReferences() {
        Board turtle = prepare("turtle");
        assertEquals(104, turtle.getTileCount());
        // the shape "fin" placed twice, and the set's first tile at its layer, row and column offsets
        assertTrue(turtle.keyAt(0, 5, 0) >= 0 && turtle.keyAt(0, 5, 22) >= 0 && turtle.keyAt(1, 2, 4) >= 0);
        // keyAt returns a negative key where no tile sits.
        assertTrue(turtle.keyAt(0, 5, 2) < 0);
        Board dawn = prepare("dawn");
        assertEquals("Dawn", dawn.getTitle());
        assertEquals(22, dawn.getTileCount());
        assertEquals(8, dawn.getColumns());
        assertEquals(3, prepare("trio").getTilesPerMatch());
        assertTrue(prepare("shisen_small").usesShisenRules());
        assertEquals(2, Board.findBoards("All", "Full", null).length);
    }

    @Test
    public void iteratorVisitsEveryTileOnceWithItsRowAndColumn() {
        Board turtle = prepare("turtle");
        boolean[] seen = new boolean[turtle.getTileCount()];
        for (Board.CellIterator cells = turtle.new CellIterator(false, false); cells.hasNext(); ) {
            TileKeys cell = cells.next();
            // TileKeys.key takes the column before the row, unlike keyAt.
            int i = turtle.indexOfKey(TileKeys.key(cell.layer, cell.col, cell.row));
            // Each index must be found and not already seen; the loop after this one checks that
            // none was missed.
            assertTrue(i >= 0 && !seen[i]);
            seen[i] = true;
        }
        for (boolean visited : seen) assertTrue(visited);
    }

    @Test
    public void tilesAreFreeAtAnOpenSideAndUncovered() {
        Board pyramid = prepare("pyramid");
        assertTrue(pyramid.isMatchable(pyramid.keyAt(0, 0, 0)));
        // held between two neighbours, or covered by the layer above
        assertFalse(pyramid.isMatchable(pyramid.keyAt(0, 0, 2)));
        assertFalse(pyramid.isMatchable(pyramid.keyAt(0, 2, 2)));
        assertFalse(pyramid.isMatchable(pyramid.keyAt(1, 2, 2)));
        assertTrue(pyramid.isMatchable(pyramid.keyAt(2, 3, 2)));
        // setTileBlocked(key, false) takes a tile out of play. It is then no longer matchable, and
        // the tiles it held in or covered become free.
        pyramid.setTileBlocked(pyramid.keyAt(0, 0, 0), false);
        pyramid.setTileBlocked(pyramid.keyAt(2, 3, 2), false);
        assertFalse(pyramid.isMatchable(pyramid.keyAt(0, 0, 0)));
        assertTrue(pyramid.isMatchable(pyramid.keyAt(0, 0, 2)));
        assertTrue(pyramid.isMatchable(pyramid.keyAt(1, 2, 2)));
    }

    @Test
    public void pivotBoardsMatchOneTileFromEachSide() {
        Board halves = prepare("halves");
        // portrait: rows up to the pivot row 3 are one side
        int top = halves.keyAt(0, 0, 0), top2 = halves.keyAt(0, 2, 6), bottom = halves.keyAt(0, 6, 0);
        assertTrue(halves.canMatch(top, bottom));
        assertFalse(halves.canMatch(top, top2));
        assertFalse(halves.canMatch(bottom, halves.keyAt(0, 4, 6)));
        Board pyramid = prepare("pyramid");
        // Without a pivot, two tiles in the same row may match.
        assertTrue(pyramid.canMatch(pyramid.keyAt(0, 0, 0), pyramid.keyAt(0, 0, 6)));
    }

    @Test
    public void scoresRankFastestFirstAndKeepTen() {
        Board board = Board.getBoard("pyramid");
        // Lower times rank first: 30 takes rank 0, then 10 goes in front of it, and 20 lands
        // between them at rank 1.
        assertEquals(0, board.recordScore(context, 30));
        assertEquals(0, board.recordScore(context, 10));
        assertEquals(1, board.recordScore(context, 20));
        assertArrayEquals(new String[] {" 00:10 ", " 00:20 ", " 00:30 "}, board.getFormattedScores());
        // Seven more times, 40 to 46, fill the list to ten.
        for (int i = 0; i < 7; i++) board.recordScore(context, 40 + i);
        // 99 is slower than all ten kept times, so it is refused with -1.
        assertEquals(-1, board.recordScore(context, 99));
        // 35 goes in at rank 3 after 10, 20 and 30, and 46 drops off the end.
        assertEquals(3, board.recordScore(context, 35));
        assertEquals(10, board.getScoreCount());
        // getBestScore gives 45, the slowest time kept after 46 dropped off.
        assertEquals(45, board.getBestScore());
    }

    @Test
    public void plansClearEveryKindOfBoardInOrder() {
        for (String id : new String[] {"turtle", "halves", "shisen_small", "trio"}) {
            Board board = prepare(id);
            PlannerBase planner = board.createSolver();
            int n = board.getTilesPerMatch();
            int[] plan;
            // planTrios may return null, so it is called again until a plan comes back.
            do plan = planner.planTrios(board, board.getTileCount() / n); while (plan == null);
            byte[] faces = new byte[board.getTileCount()];
            for (int k = 0; k < plan.length; k++) {
                // Each plan entry packs one tile index per byte, which limits indices to 0-255.
                // With three tiles per match, 0x030201 means tiles 1, 2 and 3. Every tile of entry
                // k gets face k, so the tiles of one entry match only each other.
                for (int j = 0; j < n; j++) faces[(plan[k] >> 8 * j) & 0xFF] = (byte) k;
            }
            for (int group : plan) {
                int[] tiles = new int[n];
                for (int j = 0; j < n; j++) tiles[j] = (group >> 8 * j) & 0xFF;
                // Matches are searched again after every removal, and the next planned group must
                // be among them.
                planner.findMatches(board, faces);
                assertTrue(id, planner.hasMatch() && planner.containsTriple(board, tiles.clone(), n));
                for (int tile : tiles) board.setTileBlocked(tile, false);
            }
            // Once every planned group is gone, no match is left.
            assertEquals(0, planner.findMatches(board, faces));
        }
    }

    private static boolean shisenPair(Board board, PlannerBase solver, int a, int b) {
        byte[] faces = new byte[board.getTileCount()];
        // Every tile gets its own face and b then copies a's, so a-b is the only pair that can
        // match.
        for (int i = 0; i < faces.length; i++) faces[i] = (byte) i;
        faces[b] = faces[a];
        solver.findMatches(board, faces);
        return solver.containsTriple(board, new int[] {a, b}, 2);
    }

    @Test
    public void shisenPathsTurnTwiceAtMostAndMayPassTheEdge() {
        Board board = prepare("shisen_small");
        PlannerBase solver = board.createSolver();
        // the top corners join over the board's edge; tiles walled in do not
        assertTrue(shisenPair(board, solver, board.keyAt(0, 0, 0), board.keyAt(0, 0, 10)));
        assertFalse(shisenPair(board, solver, board.keyAt(0, 2, 2), board.keyAt(0, 2, 6)));
        // Clearing the tile between them opens a straight path.
        board.setTileBlocked(board.keyAt(0, 2, 4), false);
        assertTrue(shisenPair(board, solver, board.keyAt(0, 2, 2), board.keyAt(0, 2, 6)));
        // Clearing (0, 4, 4) makes room for the path with two turns checked next.
        board.setTileBlocked(board.keyAt(0, 4, 4), false);
        // right, down, right
        assertTrue(shisenPair(board, solver, board.keyAt(0, 2, 2), board.keyAt(0, 4, 6)));
        // With (0, 4, 6) cleared too, reaching (0, 6, 6) would need a third turn.
        board.setTileBlocked(board.keyAt(0, 4, 6), false);
        // right, down, right, down: four segments
        assertFalse(shisenPair(board, solver, board.keyAt(0, 2, 2), board.keyAt(0, 6, 6)));
    }
}
