/*
 * Turns a touch gesture into a swipe direction by storing where the finger went down and comparing
 * it with where it lifted. The threshold is 100 dp, converted to pixels once in the constructor.
 * Horizontal movement is checked before vertical, and the first axis over the threshold picks the
 * direction and its listener.
 */
package app.store;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * TouchListener that reports swipes in four directions to the listener
 * set up for each direction.
 */
public class SwipeDetector implements View.OnTouchListener {

    private final int minSwipeDistance;
    private float startX;
    private float startY;

    // Default listener only logs the direction
    private final SwipeListener defaultListener = direction -> Log.i("ActivitySwipeDetector", direction.name());
    /**
     * Every direction starts with the logging listener, and only left and right have setters.
     * upListener copies whatever downListener holds when its initializer runs, which is that same
     * default.
     */
    private SwipeListener leftListener = defaultListener;
    private SwipeListener rightListener = defaultListener;
    private SwipeListener downListener = defaultListener;
    private SwipeListener upListener = downListener;

    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * To detect a swipe, a movement of at least 100 dp (in x or y direction)
     * needs to be detected.
     */
    public SwipeDetector(Activity activityContext) {
        float MIN_SWIPING_DISTANCE_IN_DP = 100;
        float densityDpi = activityContext.getResources().getDisplayMetrics().densityDpi;
        // Converts dp to px against the 160 dpi baseline: at 480 dpi the threshold is 100 * 480 /
        // 160 = 300 px.
        minSwipeDistance = (int) (MIN_SWIPING_DISTANCE_IN_DP * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Set up the listener for swipes to the right.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setRightListener(SwipeListener swipeAction) {
        rightListener = swipeAction;
    }

    /**
     * Set up the listener for swipes to the left.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setLeftListener(SwipeListener swipeAction) {
        leftListener = swipeAction;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                startX = event.getX();
                startY = event.getY();
                // Returning true for the down event keeps the rest of the gesture coming to this
                // listener, so the up event arrives.
                return true;
            }

            case MotionEvent.ACTION_UP: {
                float endX = event.getX();
                float endY = event.getY();
                // Deltas are start minus end, so a negative deltaX means the finger moved right
                // and a negative deltaY means it moved down.
                float deltaX = startX - endX;
                float deltaY = startY - endY;

                // A gesture past the threshold on both axes reports only the horizontal direction,
                // because this branch returns first.
                if (Math.abs(deltaX) > minSwipeDistance) {
                    // Left or right swipe
                    if (deltaX < 0) {
                        rightListener.onSwipe(Direction.RIGHT);
                        return true;
                    }
                    if (deltaX > 0) {
                        leftListener.onSwipe(Direction.LEFT);
                        return true;
                    }
                } else {
                    Log.i("ActivitySwipeDetector",
                            "Swipe was only " + Math.abs(deltaX) + " long, need at least " + minSwipeDistance);
                }

                if (Math.abs(deltaY) > minSwipeDistance) {
                    // Up or down swipe
                    if (deltaY < 0) {
                        downListener.onSwipe(Direction.DOWN);
                        return true;
                    }
                    if (deltaY > 0) {
                        upListener.onSwipe(Direction.UP);
                        return true;
                    }
                } else {
                    Log.i("ActivitySwipeDetector",
                            "Swipe was only " + Math.abs(deltaY) + " long, need at least " + minSwipeDistance);
                }
                // A gesture too short on both axes is still consumed, without calling any
                // listener.
                return true;
            }

        }

        // Moves and every other action return false and are not consumed.
        return false;
    }

    public interface SwipeListener {
        void onSwipe(Direction direction);
    }

}
