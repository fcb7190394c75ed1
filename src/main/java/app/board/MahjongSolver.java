/*
 * findMatches fills matches with every pair of free tiles that share a face and pass both
 * board.canMatch and connects. getHint, hasMatch and containsTriple then read that list until the
 * next findMatches call. planTrios reuses findMatches on a face array where all faces are equal to
 * pick a clearable order, and it leaves matchCount at 0. Animation calls are passed to one
 * ShrinkAnimator.
 */
package app.board;

import android.view.View;

import java.util.BitSet;
import java.util.Random;

/**
 * Pairs are two free tiles with equal face bytes that the board lets match, packed into one int as
 * two 8-bit tile ids, the higher in bits 8-15.
 */
class MahjongSolver extends PlannerBase {

	// Room for every pair of 256 tiles.
	private final int[] matches = new int[0x100 * 0x100 / 2];
	private final TileAnimator animator = new ShrinkAnimator(TileAnimator.AnimationStyle.SPIN_SHRINK);
	/**
	 * Number of valid entries at the front of matches; entries beyond it are left over from
	 * earlier calls.
	 */
	private int matchCount;

	@Override
	public void animateIn(Board board, View[] views, int[] visiTiles, int count) {
		animator.animateIn(board, views, visiTiles, count);
	}

	@Override
	public void animateOut(Board board, View[] views, int[] visiTiles, int count) {
		animator.animateOut(board, views, visiTiles, count);
	}

	@Override
	public void cancelAnimations() {
		animator.cancel();
	}

	/**
	 * @return the first match found, or -1 when there is none
	 */
	@Override
	public int getHint(Board board) {
		return matchCount > 0 ? matches[0] : -1;
	}

	@Override
	public boolean hasMatch() {
		return matchCount > 0;
	}

	/**
	 * A further test a free pair of equal faces must pass; ShisenSolver asks for a path.
	 */
	boolean connects(Board board, int a, int b) {
		return true;
	}

	@Override
	public int findMatches(Board board, byte[] tiles) {
		matchCount = 0;
		BitSet free = board.getMatchableBits();
		for (int a = free.nextSetBit(0); a >= 0; a = free.nextSetBit(a + 1)) {
			for (int b = free.nextSetBit(a + 1); b >= 0; b = free.nextSetBit(b + 1)) {
				if (tiles[a] == tiles[b] && board.canMatch(a, b) && connects(board, a, b)) {
					// a < b always, so the larger id sits in bits 8-15: tiles 5 and 12 give 12 <<
					// 8 | 5 = 3077.
					matches[matchCount++] = (b << 8) | a;
				}
			}
		}
		return matchCount;
	}

	@Override
	public boolean containsTriple(Board board, int[] pair, int len) {
		// Packs the pair the same way in either order, so {12, 5} and {5, 12} both look for 3077.
		int match = (Math.max(pair[0], pair[1]) << 8) | Math.min(pair[0], pair[1]);
		for (int i = 0; i < matchCount; i++) {
			if (matches[i] == match) return true;
		}
		return false;
	}

	@Override
	public void stopAnimation() {
		animator.finish();
	}

	/**
	 * Removes random legal pairs, whatever their faces, until the board is empty, then puts the
	 * tiles back. Dealt one face per pair, the board can be cleared in the plan's order.
	 */
	@Override
	public int[] planTrios(Board board, int trios) {
		int[] plan = new int[trios];
		// All entries are equal, so a face never rules a pair out and only canMatch and connects
		// decide.
		byte[] anyFace = new byte[0x100];
		Random random = new Random();
		int n = 0;
		// Stops early when the board has no legal pair left, which makes the result null below.
		while (n < trios && findMatches(board, anyFace) > 0) {
			plan[n] = matches[random.nextInt(matchCount)];
			board.setTileBlocked(plan[n] >> 8, false);
			board.setTileBlocked(plan[n++] & 0xFF, false);
		}
		// The tiles go back in reverse order, so each is free again when it returns.
		for (int i = n; i-- > 0; ) {
			board.setTileBlocked(plan[i] & 0xFF, true);
			board.setTileBlocked(plan[i] >> 8, true);
		}
		matchCount = 0;
		return n == trios ? plan : null;
	}
}
