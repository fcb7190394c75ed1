/*
 * Animates images falling across a FrameLayout. start adds a fixed set of ImageViews just before
 * the anchor view, pushes them all onto an idle stack and posts a task. Once a second that task
 * pops one idle view and animates it from the top edge to the bottom while it drifts sideways,
 * spins and fades. When a fall ends the view is pushed back onto the stack, so the same twelve
 * views are reused. stop cancels the task and the animations and removes the views.
 */
package app.store;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

public final class ImageRain {

    private static final int NUM_IMAGES = 12;

    private final DisplayMetrics metrics = new DisplayMetrics();
    private final Random random;
    private final View anchorView;
    private final FrameLayout container;

    final int screenWidth;
    final int screenHeight;

    private int[] imageResIds;

    // Every created view, and the views that are ready to fall again
    private final ImageView[] allViews  = new ImageView[NUM_IMAGES];
    private final ImageView[] idlePool  = new ImageView[NUM_IMAGES];
    private int idleCount;

    // Start positions in percent of the screen width, used in turn
    private final int[] columnPercents = { 75, 15, 35, 95, 45, 55, 65, 5, 85, 25 };
    /**
     * Static, so the column rotation carries on across ImageRain instances instead of restarting
     * at the first entry.
     */
    private static int columnCursor = 0;

    private boolean running = false;

    public ImageRain(Activity activity, FrameLayout container, View anchorView) {
        this.container = container;
        this.anchorView = anchorView;
        this.random = new Random();

        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth  = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    // Starts one idle view falling every second
    Runnable spawnTask = new Runnable() {
        @Override
        public void run() {
            // Idle views occupy idlePool[0 .. idleCount), and the spawn task takes the top one.
            if (idleCount > 0) {
                startFall(idlePool[--idleCount]);
            }
            // Reposts itself, so the cycle runs until stop removes the callback; a tick with no
            // idle view simply waits for the next one.
            container.postDelayed(ImageRain.this.spawnTask, 1000L);
        }
    };

    private void createViews(Context context) {
        TypedArray arr = context.getResources().obtainTypedArray(R.array.brands);
        imageResIds = new int[arr.length()];
        for (int i = 0; i < imageResIds.length; i++) {
            imageResIds[i] = arr.getResourceId(i, 0);
        }
        arr.recycle();

        for (int i = 0; i < NUM_IMAGES; i++) {
            ImageView view = new ImageView(context);
            // Each view gets a random image from the brands array, which must hold at least one
            // entry or nextInt throws.
            view.setImageResource(imageResIds[random.nextInt(imageResIds.length)]);
            view.setVisibility(View.INVISIBLE);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            ViewGroup parent = container;
            // Inserting at the anchor's index puts each image before the anchor in drawing order,
            // so the anchor is drawn above the falling images.
            parent.addView(view, parent.indexOfChild(anchorView), params);
            allViews[i] = view;
        }
    }

    private void startFall(final ImageView image) {
        // Scales duration with screen height in inches: 1920 px at 480 ydpi gives 4, so 10000 ms
        // plus up to 2999 ms of random extra.
        long fallDuration = (int) (screenHeight / metrics.ydpi) * 2500 + random.nextInt(3000);

        // column rotation
        float x = screenWidth * columnPercents[columnCursor++] / 100;
        // The start x above uses integer arithmetic, so on a 1080 px screen the entry 75 gives
        // 810; the cursor wraps to 0 after the tenth column.
        if (columnCursor >= columnPercents.length) {
            columnCursor = 0;
        }

        image.setX(x);
        image.setY(-image.getHeight());
        image.setAlpha(1.0f);
        image.setVisibility(View.VISIBLE);

        image.animate()
             .y(screenHeight)
             .translationXBy(random.nextInt(300) - 150)
             .rotationYBy(random.nextInt(300) + 550)
             .alpha(0.4F)
             .setDuration(fallDuration)
             .setListener(new AnimatorListenerAdapter() {
                 private void returnToPool() {
                     // Put the view back into the idle pool if there is room
                     if (idleCount < NUM_IMAGES) {
                         idlePool[idleCount++] = image;
                     }
                 }

                 @Override
                 public void onAnimationEnd(Animator animation) {
                     // returnToPool is posted to the view's message queue rather than run inside
                     // the animator callback, and its bound check keeps the stack within its
                     // twelve slots.
                     image.post(this::returnToPool);
                 }
             });
    }

    public void start() {
        if (running) return;
        running = true;
        createViews(container.getContext());
        // Every created view starts idle, so the spawn task launches one per second until the
        // stack runs empty.
        System.arraycopy(allViews, 0, idlePool, 0, NUM_IMAGES);
        idleCount = NUM_IMAGES;
        container.post(spawnTask);
    }

    public void stop() {
        if (!running) return;
        container.removeCallbacks(spawnTask);
        for (int i = 0; i < NUM_IMAGES; i++) {
            allViews[i].animate().cancel();
            allViews[i].setVisibility(View.GONE);
            // Views are removed and both arrays cleared, so a later start builds a fresh set.
            container.removeView(allViews[i]);
            allViews[i] = null;
            idlePool[i] = null;
        }
        running = false;
    }
}
