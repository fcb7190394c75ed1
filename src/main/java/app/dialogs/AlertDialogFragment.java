/*
 * Shows a message dialog whose title, body, footer, up to three buttons and optional "don't ask
 * again" checkbox are all carried in the fragment's arguments Bundle. The static factories or the
 * Builder fill that Bundle. onCreateView reads it back to inflate dialog_message, bind the texts
 * and set up the buttons, and hides the button bar when a delay is set. onResume then fades the
 * bar in. A button click reports to the hosting activity as a DialogListener, then dismisses. The
 * view fields are assigned only in onCreateView, so onClick, onResume and onViewCreated depend on
 * it having run first.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.store.WebImageGetter;

import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

public final class AlertDialogFragment extends StyledDialogFragment implements View.OnClickListener
{
  private View         buttonBar;
  private ViewGroup    contentView;
  private CheckBox     doNotAskBox;
  /**
   * Milliseconds before the button bar fades in, read from the "buttonBarDelay" argument. Only the
   * Builder writes that key; create leaves it out, so getLong returns 0 and the bar shows at once.
   */
  private long         buttonBarDelay = 0;

  /**
   * Fixes a no-title window, the plain dialog theme and the default size. A text id of 0 is
   * skipped by bindText, so that text view keeps its layout state.
   */
  public static AlertDialogFragment newInstance(
                    int requestCode,
                    int titleRes, int bodyRes, int footerRes,
                    int posButtonRes, int negButtonRes, int extraButtonRes,
                    boolean doNotAsk)
  {
      return create(
            requestCode,
            WindowStyle.NO_TITLE,
            DialogTheme.DIALOG,
            DialogSize.DEFAULT,
            titleRes, bodyRes, footerRes,
            posButtonRes, negButtonRes, extraButtonRes,
            doNotAsk);
  }

  /**
   * Writes every id, including zeros, so onCreateView can read each key with a default of 0. All
   * styling enums are stored by name.
   */
  static AlertDialogFragment create(
                    int requestCode,
                    WindowStyle  style,
                    DialogTheme  theme,
                    DialogSize   size,
                    int titleRes, int bodyRes, int footerRes,
                    int posButtonRes, int negButtonRes, int extraButtonRes,
                    boolean doNotAsk)
  {
    AlertDialogFragment frag = new AlertDialogFragment();
    Bundle args = new Bundle();
    args.putInt(    "requestCode", requestCode);
    args.putString( "style", style.name());
    args.putString( "theme", theme.name());
    args.putString( "size",  size.name());
    args.putInt(    "title",  titleRes);
    args.putInt(    "body",   bodyRes);
    args.putInt(    "footer", footerRes);
    args.putInt(    "yesButton",   posButtonRes);
    args.putInt(    "noButton",    negButtonRes);
    args.putInt(    "extraButton", extraButtonRes);
    args.putBoolean("doNotAsk", doNotAsk);

    frag.setArguments(args);
    // The dialog can be cancelled with back only when some button is the button_ok string; a
    // yes/no dialog without OK forces the user to pick a button.
    frag.setCancelable(R.string.button_ok == posButtonRes
                    || R.string.button_ok == negButtonRes
                    || R.string.button_ok == extraButtonRes);
    return frag;
  }

  /**
   * Looks up the string resource stored under key and shows it in viewId. An id of 0 or less,
   * including a missing key, leaves that view's visibility as the layout set it.
   */
  private void bindText(Bundle args, String key, int viewId)
  {
    int textId = args.getInt(key, 0);
    if (textId > 0)
    {
      CharSequence text =  resources.getText(textId);
      TextView     view = contentView.findViewById(viewId);

      view.setVisibility(View.VISIBLE);
      // Only an unstyled resource, which getText returns as a plain String, goes through HTML
      // parsing so that WebImageGetter can load its images. Styled text and text without "src="
      // are linkified instead.
      if ((text instanceof String) && ((String) text).contains("src="))
      {
        view.setText( Html.fromHtml( (String) text,
                                     new WebImageGetter(this.requireContext()), null));
      }
      else
      {
        view.setText(text);
        // The movement method is what makes the links clickable.
        Linkify.addLinks(view, Linkify.ALL);
        view.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }

  /**
   * The result always carries "dontAsk" from the checkbox, even when the box is hidden. If the
   * dialog is detached and the listener is null, the result is dropped but the dialog still
   * dismisses. Views other than the three buttons are ignored.
   */
  @Override
  public void onClick(View v)
  {
    DialogListener listener = (DialogListener) getActivity();
    Bundle         args     = getArgs();
    Bundle         result   = new Bundle();
    int            requestCode = args.getInt("requestCode");

    result.putBoolean("dontAsk", doNotAskBox.isChecked());

    switch (v.getId())
    {
        case R.id.yes:
          result.putBoolean("yes", true);
          if (null != listener)
            listener.onDialogResult(requestCode, result);
          dismiss();
          break;

        case R.id.no:
          result.putBoolean("no", true);
          if (null != listener)
            listener.onDialogResult(requestCode, result);
          dismiss();
          break;

        case R.id.extra:
          result.putBoolean("extra", true);
          if (null != listener)
            listener.onDialogResult(requestCode, result);
          dismiss();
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
    super.onCreateView(inflater, container, savedInstanceState);

    int style = getWindowStyle();

    contentView = (ViewGroup) inflater.inflate(R.layout.dialog_message, container, false);
    Dialog dialog    = getDialog();
    Bundle args      = getArgs();

    // Only the Builder sets "noCancel"; it blocks cancel-by-touching-outside, while back-key
    // cancelling was already decided by setCancelable at build time.
    if (args.getBoolean("noCancel", false))
    {
      if (null != dialog)
        dialog.setCanceledOnTouchOutside(false);
    }

    buttonBarDelay = args.getLong("buttonBarDelay", 0);

    // With no window title, the title text goes into the header view inside the layout; otherwise
    // it becomes the dialog window's own title.
    if (style == STYLE_NO_TITLE)
    {
      this.bindText(args, "title", R.id.txt_header);
    }
    else
    {
      int titleId = args.getInt("title", 0);
      if ((0 != titleId) && (null != dialog))
        dialog.setTitle(titleId);

    }

    this.bindText(args, "body",   R.id.txt_body);
    this.bindText(args, "footer", R.id.txt_footer);

    buttonBar = contentView.findViewById(R.id.buttons);
    setupButtons(buttonBar, args, this);
    // INVISIBLE rather than GONE keeps the bar's space, so the dialog does not resize when the bar
    // later fades in.
    if ( 0 < buttonBarDelay )
      buttonBar.setVisibility(View.INVISIBLE);

    doNotAskBox = contentView.findViewById(R.id.doNotAsk);
    doNotAskBox.setVisibility(
        args.getBoolean("doNotAsk", false) ? View.VISIBLE : View.GONE);

    return contentView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The INVISIBLE check makes the fade run once: after the first resume the bar is VISIBLE, so
    // later resumes skip it. For example, setDelaySeconds(2.5) gives 2500 ms of waiting, then the
    // bar reaches full opacity 500 ms later.
    if (( 0 < buttonBarDelay) && (buttonBar.getVisibility() == View.INVISIBLE)) {
      // Fade the button bar in after the configured delay
      buttonBar.setAlpha(0f);
      buttonBar.setVisibility(View.VISIBLE);

      buttonBar.animate()
               .alpha(1f)
               .setStartDelay(buttonBarDelay)
               .setDuration(500);
    }
  }

  /**
   * Runs after onCreateView, so doNotAskBox is already bound when the current theme's check tint
   * is applied to it.
   */
  @Override
  public void onViewCreated(View v, Bundle savedInstanceState)
  {
    super.onViewCreated(v, savedInstanceState);

    ThemeManager.Theme colors = ThemeManager.INSTANCE.getCurrentTheme();
    androidx.core.widget.CompoundButtonCompat.setButtonTintList(
          doNotAskBox, colors.checkTint);
  }

  /**
   * Collects dialog options with defaults of no-title style, no texts, no buttons, cancelable and
   * no delay. build writes only non-zero ids, so an unset option reads back as the 0 default.
   */
  public static class Builder
  {
    private final int requestCode;

    private final WindowStyle    style;
    private DialogTheme          theme;
    private DialogSize           size;

    private int  headerRes;
    private int  bodyRes;
    private int  footerRes;

    /**
     * -1 means "not set", and build then omits the "maxLines" key.
     */
    private int  maxLines;

    private String headerText;
    private String bodyText;
    private String footerText;

    private int  positiveButtonRes;
    private int  negativeButtonRes;
    private int  extraButtonRes;

    private       boolean     doNotAsk;
    private       boolean     accentPositive;
    private       boolean     cancelable;
    private       long        delayMillis;

    public Builder(int requestCode)
    {
      this.style      = WindowStyle.NO_TITLE;
      this.theme      = DialogTheme.DIALOG;
      this.size       = DialogSize.DEFAULT;

      this.headerRes  = 0;
      this.bodyRes    = 0;
      this.footerRes  = 0;
      this.maxLines   = -1;
      this.headerText = "";
      this.bodyText   = "";
      this.footerText = "";

      this.positiveButtonRes = 0;
      this.negativeButtonRes = 0;
      this.extraButtonRes    = 0;

      this.requestCode       = requestCode;

      this.doNotAsk          = false;
      this.cancelable        = true;
      this.accentPositive    = false;
    }

    /**
     * Leaving the key absent instead of storing 0 lets readers fall back to their own defaults.
     */
    private void putOptionalInt(Bundle bundle, String key, int value)
    {
      if ( value != 0 )
        bundle.putInt(key, value);
    }

    /**
     * A missing header, body or positive button is only logged, and the fragment is still built.
     * For each text, a non-empty string takes precedence over the resource id and is stored under
     * the same key.
     */
    public AlertDialogFragment build()
    {

      if ( (headerRes == 0) && headerText.isEmpty() )
        Log.e("DlgAlert", "DlgAlert: Alert dialog with no Header");

      if ( (bodyRes == 0) && bodyText.isEmpty() )
        Log.e("DlgAlert", "DlgAlert: Alert dialog with no Body");
      if (positiveButtonRes == 0)
        Log.e("DlgAlert", "DlgAlert: Alert dialog with Positive action button");

      AlertDialogFragment frag = new AlertDialogFragment();
      Bundle args = new Bundle();
      args.putInt(    "requestCode", requestCode);
      args.putString( "style",  style.name());
      args.putString( "theme",  theme.name());
      args.putString( "size",   size.name());
      if ( headerText.isEmpty() )
        putOptionalInt(args, "title", headerRes);
      else
        args.putString( "title", headerText );
      if ( bodyText.isEmpty() )
        putOptionalInt(args, "body",  bodyRes);
      else
        args.putString( "body",  bodyText );
      if ( footerText.isEmpty() )
        putOptionalInt(args, "footer", footerRes);
      else
        args.putString( "footer", footerText );
      putOptionalInt( args,"yesButton",   positiveButtonRes );
      putOptionalInt( args,"noButton",    negativeButtonRes );
      putOptionalInt( args,"extraButton", extraButtonRes );
      args.putBoolean("doNotAsk", doNotAsk);
      args.putBoolean("accentPositiveButton", accentPositive);

      if (maxLines >= 0)
        args.putInt("maxLines",  maxLines);

      // "noCancel" is the inverse of cancelable, so a non-cancelable dialog also ignores outside
      // touches once onCreateView reads it.
      args.putBoolean("noCancel", !cancelable);
      args.putLong(   "buttonBarDelay", delayMillis);
      args.putBoolean("accentPositiveButton", accentPositive);

      frag.setArguments(args);
      frag.setCancelable(cancelable);
      return frag;
    }

    public Builder setAccentPositive(final boolean accentPositive) {
      this.accentPositive = accentPositive;
      return this;
    }

    /**
     * Clears any text string so the resource id is what build stores; setHeader does the same for
     * the header.
     */
    public Builder setBody(final int bodyTextRes) {
      this.bodyRes = bodyTextRes;
      this.bodyText = "";
      return this;
    }

    /**
     * The cast truncates: 1.5 s becomes 1500 ms, and 0.0004 s becomes 0, meaning no fade.
     */
    public Builder setDelaySeconds(float seconds) {
      this.delayMillis = (long) (seconds * 1000);
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setHeader(final int headerTextRes) {
      this.headerRes = headerTextRes;
      this.headerText = "";
      return this;
    }

    public Builder setNegativeButton(final int negativeButtonRes) {
      this.negativeButtonRes = negativeButtonRes;
      return this;
    }

    public Builder setPositiveButton(final int positiveButtonRes) {
      this.positiveButtonRes = positiveButtonRes;
      return this;
    }
  }
}
