/*
 * Shows a paged tutorial inside a ViewFlipper, using a page list chosen by the app edition. Only
 * two pages live in the flipper at a time. showPage inflates the newly requested page and removes
 * the oldest one, or just swaps the pair when going back one step. The next and previous buttons
 * and left/right swipes move one page with wrap-around, and done dismisses. Analytics records a
 * begin event when the view is created and a complete event whenever moving forward lands on the
 * last page.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.analytics.AnalyticsTracker;
import app.store.GameEdition;
import app.store.SwipeDetector;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import java.util.BitSet;

public final class TutorialDialog extends StyledDialogFragment
    implements View.OnClickListener
{
  private LayoutInflater inflater;
  private ViewFlipper    flipper;
  private ViewGroup      rootView;

  private final int[] proPageIds;
  private final int[] mahjongPageIds;
  private final int[] shisenPageIds;

  // Set from proPageIds, mahjongPageIds or shisenPageIds depending on the edition
  private final int[] activePageIds;

  private       int       previousIndex;
  private       int       currentIndex;
  private       View      previousView;
  private       View      currentView;
  private final BitSet    visitedPages;

  public TutorialDialog()
  {
    // Lists hold 17 pages (pro), 13 (mahjong) and 12 (shisen), and each is indexed by
    // currentIndex.
    proPageIds = new int[] {
        R.layout.p01, R.layout.p02, R.layout.p03, R.layout.p04, R.layout.p05, R.layout.p06,
        R.layout.p07, R.layout.p08, R.layout.p09, R.layout.p10, R.layout.p11,
        R.layout.p12, R.layout.p13, R.layout.p14, R.layout.p15, R.layout.p16, R.layout.p17
    };

    mahjongPageIds = new int[] {
        R.layout.p01, R.layout.p02, R.layout.p03, R.layout.p04, R.layout.p05, R.layout.p06,
        R.layout.p07, R.layout.p08, R.layout.p09, R.layout.p10,
        R.layout.p15, R.layout.p16, R.layout.p17
    };

    shisenPageIds = new int[] {
        R.layout.p01, R.layout.p02, R.layout.p03, R.layout.p04, R.layout.p05,
        R.layout.p11, R.layout.p12, R.layout.p13, R.layout.p14, R.layout.p15, R.layout.p16, R.layout.p18
    };

    GameEdition edition = AppConfig.edition;
    boolean allSteps = edition.isNotBasedOnShisen() && edition.isBasedOnShisenOrPro();

    // Uses the full pro list when both edition checks pass; otherwise uses the mahjong list for
    // editions not based on Shisen, and the Shisen list for the rest.
    activePageIds = allSteps ? proPageIds : (edition.isNotBasedOnShisen() ? mahjongPageIds : shisenPageIds);

    previousIndex = -1;
    currentIndex  = -1;
    previousView  = null;
    currentView   = null;
    visitedPages  = new BitSet(activePageIds.length);
  }

  /**
   * Must run before showPage, which adds views to the flipper found here. A left swipe moves
   * forward and a right swipe moves back.
   */
  private void bindViews(ViewGroup rootView)
  {
    flipper = rootView.findViewById(R.id.viewFlipper);

    SwipeDetector swipeDetector = new SwipeDetector(activity);
    rootView.findViewById(R.id.mainPane).setOnTouchListener(swipeDetector);
    swipeDetector.setLeftListener(    dir -> onSwipeForward(dir));
    swipeDetector.setRightListener(   dir -> onSwipeBackward(dir));

    rootView.findViewById(R.id.button_next).setOnClickListener(this);
    rootView.findViewById(R.id.button_prev).setOnClickListener(this);
    rootView.findViewById(R.id.button_done).setOnClickListener(this);
  }

  public static TutorialDialog newInstance(int requestId)
  {
    return create( requestId,
        WindowStyle.NO_TITLE,
        DialogTheme.FULL_IF_SMALL,
        DialogSize.HUGE);
  }

  static TutorialDialog create(
                        int requestId,
                        WindowStyle    style,
                        DialogTheme theme,
                        DialogSize  size)
  {
    TutorialDialog frag = new TutorialDialog();
    Bundle args = new Bundle();
    args.putInt(   "requestCode", requestId);
    args.putString("style", style.name());
    args.putString("theme", theme.name());
    args.putString("size",  size.name());
    args.putInt(   "title", R.string.menu_dialog_tutorial);
    frag.setArguments(args);
    return frag;
  }

  /**
   * Keeps the flipper at two views at most. If newIndex is the previous page, as when stepping
   * back one after moving forward, the pair is swapped without inflating. Otherwise the older view
   * is dropped and the new page inflated and appended. For example, after moving from 2 to 3,
   * previous is 2; going to 4 removes page 2's view and leaves 3 and 4 in the flipper.
   */
  private void showPage(int newIndex)
  {
    if ( !visitedPages.get(newIndex))
      visitedPages.set(newIndex);

    int  i;
    View v;
    if (newIndex == previousIndex)
    {
      // The requested page is still in the flipper: swap current and previous
      v = currentView;
      i = currentIndex;
      currentIndex  = previousIndex;
      currentView   = previousView;
      previousIndex = i;
      previousView  = v;
    }
    else
    {
      // On the first call previousIndex is -1, so there is no view to remove.
      if (previousIndex != -1)
        flipper.removeView(previousView);

      previousIndex = currentIndex;
      previousView  = currentView;
      currentIndex  = newIndex;
      currentView   = inflater.inflate(activePageIds[newIndex], null);

      TextView  tv = currentView.findViewById(R.id.txt_page);
      // Pages that have a txt_page view get the bundled font loaded from assets, once for each
      // inflation.
      if (tv != null)
        tv.setTypeface(
            Typeface.createFromAsset(activity.getAssets(), "fonts/DomoAregatoNormal.ttf"));

      flipper.addView(currentView);
    }
  }

  private void onSwipeForward( SwipeDetector.Direction direction)
  {
    nextPage();
  }

  private void onSwipeBackward( SwipeDetector.Direction direction)
  {
    previousPage();
  }

  private void nextPage()
  {
    // Wraps around: with 13 pages, next from index 12 shows index 0.
    int p = (currentIndex + 1) % activePageIds.length;
    showPage(p);
    flipper.setInAnimation(activity,  R.anim.current_slide_in_left);
    flipper.setOutAnimation(activity, R.anim.current_slide_out_left);
    flipper.showNext();
    p += 1;
    // p is now a 1-based count, so this is true when the page just shown is the last one; with 13
    // pages, landing on index 12 logs completion, and it logs again on each later arrival.
    if (p == activePageIds.length)
    {
      AnalyticsTracker.getInstance(activity).logEvent("tutorial_complete", null);
    }
  }

  private void previousPage()
  {
    // Going back from the first page shows the last one, for example index 12 of 13, but this
    // direction never logs completion.
    int p = currentIndex - 1;
    showPage( p < 0 ? activePageIds.length - 1 : p);
    flipper.setInAnimation(activity, R.anim.current_slide_in_right);
    flipper.setOutAnimation(activity, R.anim.current_slide_out_right);
    flipper.showPrevious();
  }

  @Override
  public void onClick(View v)
  {
    int id = v.getId();

    switch (id)
    {
      case R.id.button_done:
        dismiss();
        break;

      case R.id.button_next:
        nextPage();
        break;

      case R.id.button_prev:
        previousPage();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView( LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
  {
    this.rootView = (ViewGroup) inflater.inflate(R.layout.dialog_tutorial, container, false);
    // Stores an inflater from the activity because showPage needs it after onCreateView has
    // returned.
    this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    bindViews(rootView);

    // Shows the first page before the view is returned; with previousIndex at -1, nothing is
    // removed from the flipper.
    showPage(0);

    AnalyticsTracker.getInstance(activity).logEvent("tutorial_begin", null);

    return rootView;
  }
}
