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

	
	private Board board;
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
		// Room for 7 * 6 * choose(6, 3) = 7 * 6 * 20 = 840 packed matches.
		matches = new int[7 * 6 * choose(6, 3)];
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
	public int findMatches(Board board, byte[] faces) {	
		
		matchCount = 0;
		byte a, b, c;

		int lastEndIndex = 0;
		int count = 0;
		
		// Tile ids arrive in ascending order and are appended to tiles after each pass. So tileId >
		// tiles[count] > tiles[index], and each match is packed highest first, the order
		// containsTriple sorts into.
		BitSet free = board.getMatchableBits();
		int tileId = free.nextSetBit(0);
		while (tileId != -1) {
			c = faces[tileId]; 
			count = lastEndIndex;
			// Index 0 is never taken as the middle tile, because a third tile must lie below it.
			while (--count > 0) {
				b = faces[tiles[count]];
				if (c == b) {
					int thirdsFound = 0;
					int resumeAt = 0;
					for (int index = 0; index < count; index++) {
						int lowId = tiles[index];
						a = faces[lowId];
						if (c == a) {
							thirdsFound += 1;
							resumeAt = index + 1;
							matches[matchCount++] = (tiles[count] << 8)
									| (tileId << 16) | lowId;
						}
					}
					// There may be more than one match							
					if (thirdsFound > 1) {
						// Resumes the backward scan from the last third found.
						count = resumeAt;
						continue;
					}
					break;
				}
			}
			tiles[lastEndIndex++] = tileId;
			tileId = free.nextSetBit(tileId + 1);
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
	public boolean containsTriple(Board board, int[] ids, int len) {
		
	 	// sort to be in descending order (simple bubble sort)
		while (len > 1) {
			for (int j = 0; j < len-1; j++)	{	
				if (ids[j+1] > ids[j]) {
					int i = ids[j];	
					ids[j] = ids[j+1];	
					ids[j+1] = i;	
				}	
			}
			len -= 1;
		}
		// Reads ids[0..2], so len must be at least 3. The sort reorders the caller's array in
		// place.
		int triple = (ids[0] << 16) | (ids[1] << 8) | ids[2];
	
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
		int tileId = boardTiles.nextSetBit(0);
		while (tileId != -1) {		
			tiles[tileCount++] = tileId;
			tileId = boardTiles.nextSetBit(tileId + 1);
		}		
		return tileCount > 2;
	}

	/**
	 * @return true if all trios created, false otherwise
	 */
	private boolean fillTrios() {
		
		int trio = 0;
		int pick = 0;
				
		// Tiles are collected again on each pass, so the picks follow the board after the previous
		// trio's tiles were changed. Three distinct picks need at least three tiles.
		while (trio < trioCount  && collectTiles(board)) {
			
			pick = random.nextInt(tileCount);					
			int a = tiles[pick];					
			// Swap-remove keeps a and b out of later picks. c needs no removal because it is the
			// last pick.
			tiles[pick] = tiles[--tileCount];						
			pick = random.nextInt(tileCount);
			int b = tiles[pick];					
			tiles[pick] = tiles[--tileCount];	
			pick = random.nextInt(tileCount);
			int c = tiles[pick];	
			
			board.setTileBlocked(a, false);
			board.setTileBlocked(b, false);
			board.setTileBlocked(c, false);

			// Packed as a in bits 16-23, b in 8-15 and c in 0-7, unsorted.
			trioBuffer[trio++] = c |(a << 16) | (b << 8);
		}
		
		// Every trio's tiles are blocked again, in reverse order, whether or not all trios were
		// built.
		int restore = trio;
		while (--restore >= 0) {
			// Re-instate board
			int packed = trioBuffer[restore];
			board.setTileBlocked((packed >> 16), true);
			board.setTileBlocked((packed >> 8) & 0xFF, true);
			board.setTileBlocked((packed & 0xFF), true);
		}
		return trio == trioCount;
	}

	@Override
	public int[] planTrios(Board board, int trios) {
		this.board = board;
		trioCount = trios;
		// Clearing matchCount makes hasMatch false until findMatches runs again.
		matchCount = 0;
		trioBuffer = new int[trios];
		random = new Random();
		return fillTrios() ? trioBuffer : null;
	}	
}
