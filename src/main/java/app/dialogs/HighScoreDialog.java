/*
 * Shows the end-of-game screen for a new high score: the description, play time, play-again, exit
 * and optional share buttons, plus a list of scores with the new entry highlighted. Arguments,
 * click handling and the non-cancelable setting follow the same pattern as the game-end dialog.
 * onCreateView also reads the "game_type" preference into a GameVariant and hands it with
 * "highScorePosition" to ScoreAdapter. ScoreAdapter loads that variant's score board once and
 * renders one numbered row per formatted score.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.board.Board;
import app.ui.StyledToast;

import com.syvorio.mahjong.ActivityMahjong;
import com.syvorio.mahjong.GameVariant;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import java.util.Locale;

public final class HighScoreDialog extends StyledDialogFragment implements View.OnClickListener
{
  private ViewGroup contentView;
  private TextView  descriptionView;
  private TextView  timeView;
  private View      shareButton;
  private ListView  scoreList;

  private void bindViews(ViewGroup rootView)
  {
    timeView        = rootView.findViewById(R.id.scoreGameTime);
    descriptionView = rootView.findViewById(R.id.scoreGameType);
    scoreList       = rootView.findViewById(R.id.listHighScores);

    ViewGroup btnBar  = rootView.findViewById(R.id.buttonBar);
    btnBar.findViewById(R.id.btnPlayAgain).setOnClickListener(this);
    btnBar.findViewById(R.id.btnExitGame).setOnClickListener(this);
    shareButton = btnBar.findViewById(R.id.btnFacebook);
  }

  /**
   * highScorePosition is the 0-based row to highlight, compared directly with list positions in
   * ScoreAdapter.
   */
  static HighScoreDialog create(int requestCode,
                              WindowStyle style,
                              DialogTheme theme,
                              DialogSize  size,
                              boolean useFacebook,
                              String gameDescription,
                              String gameTime,
                              int highScorePosition)
  {
    HighScoreDialog frag   = new HighScoreDialog();
    Bundle args = new Bundle();
    args.putInt(    "requestCode", requestCode);
    args.putString( "style",  style.name());
    args.putString( "theme",  theme.name());
    args.putString( "size",   size.name());

    args.putBoolean("useFacebook", useFacebook);
    args.putString( "gameDescription",   gameDescription);
    args.putString( "gameTime",   gameTime);
    args.putInt(    "highScorePosition",   highScorePosition);

    frag.setArguments(args);
    frag.setCancelable(false);
    return frag;
  }

  public static HighScoreDialog newInstance(int requestCode,
                                            boolean useFacebook,
                                            String gameDescription,
                                            String gameTime,
                                            int highScorePosition)
  {
      return create(requestCode,
                    WindowStyle.NO_TITLE,
                    DialogTheme.FULL_IF_SMALL,
                    DialogSize.HUGE,
                    useFacebook,
                    gameDescription,
                    gameTime,
                    highScorePosition);
  }

  @Override
  public void onClick(View view)
  {
    DialogListener listener = (DialogListener) getActivity();
    Bundle         args     = getArgs();
    Bundle         result   = new Bundle();
    int            requestCode = args.getInt("requestCode");

    switch (view.getId())
    {
        case R.id.btnPlayAgain:
          result.putBoolean("newGame", true);
          if (null != listener)
            listener.onDialogResult(requestCode, result);
          dismiss();
          break;

        case R.id.btnExitGame:
          result.putBoolean("exitGame", true);
          if (null != listener)
            listener.onDialogResult(requestCode, result);
          dismiss();
          break;

        case R.id.btnFacebook:
          if (!((ActivityMahjong) activity).shareGame())
          {
            StyledToast.show( activity, R.string.share_not_supported,
                              StyledToast.Severity.WARNING);
            shareButton.setEnabled(false);
          }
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
    contentView = (ViewGroup) inflater.inflate(R.layout.dialog_high_scores, container, false);

    this.bindViews(contentView);

    Bundle       args    = getArgs();
    timeView.setText(activity.getString(R.string.game_time, args.get("gameTime")));
    // Falls back to MAHJONG_GENIUS when the preference is unset; a stored name that matches no
    // GameVariant constant makes valueOf throw.
    GameVariant type = GameVariant.valueOf(
                   prefs.getString("game_type", "MAHJONG_GENIUS"));
    descriptionView.setText(args.getString("gameDescription"));
    if (args.getBoolean("useFacebook", false))
    {
      shareButton.setOnClickListener(this);
      shareButton.setVisibility(View.VISIBLE);
    }

    ScoreAdapter adapter = new ScoreAdapter( activity,
                                             type,
                                             args.getInt("highScorePosition"));
    scoreList.setAdapter(adapter);
    return contentView;
  }

  /**
   * Adapts the formatted score strings into numbered list rows. The array is taken once in the
   * constructor, so the list does not follow later score changes.
   */
  public static class ScoreAdapter extends BaseAdapter
  {

    private final LayoutInflater inflater;
    Activity activity;
    final String[] names;

    private final int   highlightPosition;
    private final Board scores;

    ScoreAdapter(Activity activity, GameVariant type, int highlightPosition)
    {
      this.activity           = activity;
      this.highlightPosition  = highlightPosition;
      // Loads the board for whichever game the variant reports as last played, so the list shows
      // that game's scores.
      this.scores             = Board.getBoard(type.getLastPlayed(activity));
      this.names              = scores.getFormattedScores();

      inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
      return names.length;
    }

    @Override
    public Object getItem(int position)
    {
      return names[position];
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    /**
     * The rank column shows position + 1, and the row equal to highlightPosition is red. For
     * example, highScorePosition 2 colours the third row, labelled "3."; a value outside
     * 0..getCount()-1 leaves no row red.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View                  row;
      TextView              text;

      ThemeManager.Theme    colors   = ThemeManager.INSTANCE.getCurrentTheme();
      // Setting the color on every call matters because rows are reused: a recycled highlighted
      // row would otherwise stay red.
      int                   fgColor  = (position == highlightPosition)
                                        ? Color.RED : colors.textColor;
      String msg = (String) getItem(position);

      if (null == convertView)
      {
        row = inflater.inflate(R.layout.list_score_item, parent, false);
      }
      else
      {
        row = convertView;
      }

      text = row.findViewById(R.id.title);
      text.setText(String.format(Locale.US,"%s", msg));
      text.setTextColor(fgColor);

      text = row.findViewById(R.id.text1);
      text.setTextColor(fgColor);
      text.setText(String.format(Locale.US,"%d.", position + 1));

      // The avatar image is hidden on every row, including recycled ones, but stays INVISIBLE so
      // row layout is unchanged.
      ImageView image = row.findViewById(R.id.av);
      image.setVisibility(View.INVISIBLE);
      return row;
    }
  }
}
