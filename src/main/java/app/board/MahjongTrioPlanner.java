package app.board;

import android.view.View;

import java.util.BitSet;
import java.util.Random;

/**
 * Trios are three tiles with equal face bytes, packed into one int as three 8-bit tile ids.
 */
class MahjongTrioPlanner extends PlannerBase {

	private final String planName;
	private final int[] tiles;
	int matchCount;
	private final int[] matches;
	private final TileAnimator animator;

	
	private Board hand;
	private int trioCount;
	private int tileCount;
	private int bestMatch;
	private int[] trioBuffer;
	private Random random;

	
	MahjongTrioPlanner() {
		super();
		// Tile ids are packed into 8-bit fields, so they must stay below 0x100. findMatches and
		// collectTiles share this buffer, and each overwrites it.
		tiles = new int[0x100];
		int count = choose(6, 3);
		// Room for 7 * 6 * choose(6, 3) = 7 * 6 * 20 = 840 packed matches.
		matches = new int[ 7 * 6 * count ];
		matchCount = 0;
		planName = "MahjongTrioRoutePlanner";
		animator = new ShrinkAnimator(TileAnimator.AnimationStyle.SPIN_SHRINK);
	}
		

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

	@Override
	public int findMatches(Board board, byte[] tile) {	
		
		matchCount = 0;
		byte a, b, c;

		int lastEndIndex = 0;
		int count = 0;
		
		// Walls arrive in ascending order and are appended to tiles after each pass. So wall >
		// tiles[count] > tiles[index], and each match is packed highest first, the order
		// containsTriple sorts into.
		BitSet moves = board.getMatchableBits();
		int wall = moves.nextSetBit(0);
		while (wall != -1) {
			c = tile[wall]; 
			count = lastEndIndex;
			// Index 0 is never taken as the middle tile, because a third tile must lie below it.
			while (--count > 0) {
				b = tile[tiles[count]];
				if (c == b) {
					int movesCount = 0;
					int tileIndex = 0;
					for (int index = 0; index < count; index++) {
						int secondWall = tiles[index];
						a = tile[secondWall];
						if (c == a) {
							movesCount += 1;
							tileIndex = index + 1;
							matches[matchCount++] = (tiles[count] << 8)
									| (wall << 16) | secondWall;
						}
					}
					// There may be more than one match							
					if (movesCount > 1) {
						// Resumes the backward scan from the last third found.
						count = tileIndex;
						continue;
					}
					break;
				}
			}
			tiles[lastEndIndex++] = wall;
			wall = moves.nextSetBit(wall + 1);
		}
		return matchCount;
	}

	@Override
	public int getHint(Board board) {
		return bestMatch;			
	}

	@Override
	public boolean hasMatch() {

		// bestMatch is refreshed only here, and getHint returns whatever the last call stored.
		boolean has = matchCount > 0;
		if (has) {
			bestMatch = matches[0];
		}
		return has;
	}

	@Override
	public boolean containsTriple(Board board, int[] temp, int len) {
		
	 	// sort to be in descending order (simple bubble sort)
		while (len > 1) {
			for (int j = 0; j < len-1; j++)	{	
				if (temp[j+1] > temp[j]) {
					int i = temp[j];	
					temp[j] = temp[j+1];	
					temp[j+1] = i;	
				}	
			}
			len -= 1;
		}
		// Reads temp[0..2], so len must be at least 3. The sort reorders the caller's array in
		// place.
		int triple = (temp[0] << 16) | (temp[1] << 8) | temp[2];
	
		int count = matchCount;
		boolean found = false;
		while(count-- > 0 && !found) {
			found = triple == matches[count];
		}
		return found;
	}

	@Override
	public void stopAnimation() {
		animator.finish();
	}

	
	////////////////////////// Board generation
	
	/**
	 * Adds tile to tiles array if board tile not blocked
	 * @param board
	 * @return true if more than two free tiles were collected
	 */
	private boolean collectTiles(Board board) {

		tileCount = 0;
		BitSet boardTiles = board.getMatchableBits();
		int wall = boardTiles.nextSetBit(0);
		while (wall != -1) {		
			tiles[tileCount++] = wall;
			wall = boardTiles.nextSetBit(wall + 1);
		}		
		return tileCount > 2;
	}

	/**
	 * @return true if all trios created, false otherwise
	 */
	private boolean fillTrios() {
		
		int trio = 0;
		int count = 0;
				
		// Tiles are collected again on each pass, so the picks follow the board after the previous
		// trio's tiles were changed. Three distinct picks need at least three tiles.
		while (trio < trioCount  && collectTiles(hand)) {
			
			count = random.nextInt(tileCount);					
			int a = tiles[count];					
			// Swap-remove keeps a and b out of later picks. c needs no removal because it is the
			// last pick.
			tiles[count] = tiles[--tileCount];						
			count = random.nextInt(tileCount);
			int b = tiles[count];					
			tiles[count] = tiles[--tileCount];	
			count = random.nextInt(tileCount);
			int c = tiles[count];	
			
			hand.setTileBlocked(a, false);
			hand.setTileBlocked(b, false);
			hand.setTileBlocked(c, false);

			// Packed as a in bits 16-23, b in 8-15 and c in 0-7, unsorted.
			trioBuffer[trio++] = c |(a << 16) | (b << 8);
		}
		
		// Every trio's tiles are blocked again, in reverse order, whether or not all trios were
		// built.
		int restore = trio;
		while (--restore >= 0) {
			// Re-instate board
			count = trioBuffer[restore];
			hand.setTileBlocked((count >> 16), true);
			hand.setTileBlocked((count >> 8) & 0xFF, true);
			hand.setTileBlocked((count & 0xFF), true);
		}
		return trio == trioCount;
	}

	@Override
	public int[] planTrios(Board board, int trios) {
		hand = board;
		trioCount = trios;
		// Clearing matchCount makes hasMatch false until findMatches runs again.
		matchCount = 0;
		trioBuffer = new int[trios];
		random = new Random();
		boolean success = fillTrios();
		
		return success ? trioBuffer : null;		
	}	
}
