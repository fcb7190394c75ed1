package app.board;

import android.view.View;

/**
 * prepare is optional and does nothing unless a subclass overrides it.
 */
public abstract class PlannerBase {
	
	/**
	 * 
	 * @param board in 
	 * @param tiles in
	 */
	public void prepare(Board board, byte[] tiles) {
	}
	
	/**
	 * @param board in
	 * @param views in
	 * @param visiTiles in
	 * @param count in
	 */
	public abstract void animateIn(Board board, View[] views, int[] visiTiles, int count);
		
	/**
	 * @param board in
	 * @param views in
	 * @param visiTiles in
	 * @param count in
	 */
	public abstract void animateOut(Board board, View[] views, int[] visiTiles, int count);

	
	/**
	 * Cancels plan's animation if any.
	 */
	public abstract void cancelAnimations();

	/**
	 * @param board in
	 * 
	 * @return integer representing match the so-called best which is first in list
	 */
	public abstract int getHint(Board board);

	/**
	 * @return true if a match exists
	 */
	public abstract boolean hasMatch();
	
	/**
	 * Planner must discover the matches and return the number found. Upto subclasses
	 * to define how matches are built and/or represented.
	 * 
	 * @param board in
	 * @param tiles in
	 * @return number of matches discovered
	 */
	public abstract int findMatches(Board board, byte[] tiles);
	
	/**
	 * @param board
	 * @param triple in
	 * @param len in
	 * 
	 * @return true if the sorted triple is one of the discovered matches
	 */
	public abstract boolean containsTriple(Board board, int[]triple, int len);

	/**
	 * Called if any animation in progress prior to the disposal of the Planner. 
	 */
	public abstract void stopAnimation();
	
	/**
	 * @param board
	 * @param trios number of trios to generate
	 * 
	 * @return array of trios as tile ids or null if failed to build required number of trios
	 */
	public abstract int[] planTrios(Board board, int trios);

	
/////////////////////////////////// helpers
	
	private int factorial(int n) {
		// factorial(0) and factorial(1) are 1 because the loop does not run. The int overflows for
		// n above 12.
		int result = 1;
		for (int i = 2; i <= n; i++) result *= i;
		return result;
	}
	
	/**
	 * Needs 0 <= r <= n <= 12. For example, choose(6, 3) = 720 / (6 * 6) = 20.
	 */
	protected int choose(int n, int r) {
		return (factorial(n)/ (factorial(r) * factorial(n-r)));
	}

	
}
