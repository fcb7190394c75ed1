/*
 * Shows the end-of-game summary: the game description, a formatted play time, play-again and exit
 * buttons, and an optional share button. create stores everything in the arguments and makes the
 * dialog non-cancelable, so the player must choose a button. onCreateView inflates
 * dialog_game_end, wires the buttons through bindViews and fills the texts from the arguments.
 * Play again and exit report "newGame" or "exitGame" with the request code to the hosting
 * DialogListener, then dismiss. Share asks ActivityMahjong to share; if that returns false it
 * shows a warning toast and disables the button, leaving the dialog open.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.StyledToast;

import com.syvorio.mahjong.ActivityMahjong;
import com.syvorio.mahjong.R;

public final class GameEndDialog extends StyledDialogFragment implements View.OnClickListener
{
  private ViewGroup contentView;
  private TextView  descriptionView;
  private TextView  timeView;
  private View      shareButton;

  /**
   * Only stores the share button here; onCreateView attaches its listener when "useFacebook" is
   * set, and without it share clicks never reach onClick.
   */
  private void bindViews(ViewGroup rootView)
  {
    descriptionView = rootView.findViewById(R.id.gameType);
    timeView        = rootView.findViewById(R.id.gameTime);

    ViewGroup btnBar  = rootView.findViewById(R.id.buttonBar);
    btnBar.findViewById(R.id.btnPlayAgain).setOnClickListener(this);
    btnBar.findViewById(R.id.btnExitGame).setOnClickListener(this);
    shareButton = btnBar.findViewById(R.id.btnFacebook);
  }

  static GameEndDialog create(int requestCode,
                              WindowStyle style,
                              DialogTheme theme,
                              DialogSize  size,
                              boolean useFacebook,
                              String gameDescription,
                              String gameTime)
  {
    GameEndDialog frag   = new GameEndDialog();
    Bundle args = new Bundle();
    args.putInt(    "requestCode", requestCode);
    args.putString( "style",  style.name());
    args.putString( "theme",  theme.name());
    args.putString( "size",   size.name());

    args.putBoolean("useFacebook", useFacebook);
    args.putString( "gameDescription",   gameDescription);
    args.putString( "gameTime",   gameTime);

    args.putInt(    "title",  R.string.game_end_title);
    frag.setArguments(args);
    // Back and outside touches cannot close the dialog; only the play-again or exit buttons
    // dismiss it.
    frag.setCancelable(false);
    return frag;
  }

  public static GameEndDialog newInstance(int requestCode,
                                          boolean useFacebook,
                                          String gameDescription,
                                          String gameTime)
  {
      return create(requestCode,
                    WindowStyle.NO_TITLE,
                    DialogTheme.DIALOG,
                    DialogSize.V_LARGE,
                    useFacebook,
                    gameDescription,
                    gameTime);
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

        // Unlike the other buttons, sharing neither reports a result nor dismisses, so the player
        // can still choose to play again or exit.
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
    contentView = (ViewGroup) inflater.inflate(R.layout.dialog_game_end, container, false);

    this.bindViews(contentView);

    Bundle args     = getArgs();
    descriptionView.setText(args.getString("gameDescription"));
    // The stored time string is passed as the format argument of the game_time resource instead of
    // being shown raw.
    timeView.setText(activity.getString(R.string.game_time, args.get("gameTime")));
    if (args.getBoolean("useFacebook", false))
    {
      shareButton.setOnClickListener(this);
      shareButton.setVisibility(View.VISIBLE);
    }
    return contentView;
  }
}
