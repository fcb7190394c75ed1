package app.dialogs;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvorio.mahjong.GameVariant;
import com.syvorio.mahjong.R;

/**
 * Generic app-specific dialog with up to three buttons: yes, no and extra.
 */
public final class MessageDialog extends StyledDialogFragment implements View.OnClickListener {

    private GameVariant gameType;
    private String gameName;

    private TextView headerView;
    private TextView bodyView;
    private TextView footerView;
    private View dividerView;

    private ViewGroup rootView;

    private void bindViews(ViewGroup rootView) {
        headerView = rootView.findViewById(R.id.txt_header);
        bodyView = rootView.findViewById(R.id.txt_body);
        footerView = rootView.findViewById(R.id.txt_footer);
        dividerView = rootView.findViewById(R.id.header_divider);
    }

    /**
     * Creates an instance of the dialog.
     *
     * @param requestCode caller's ID - returned in onDialogResult().
     * @param titleId     title string resource ID.
     * @param headerId    message header string resource ID.
     * @param bodyId      message body string resource ID.
     * @param footerId    message footer string resource ID.
     * @param yesButtonId first choice button action string resource ID.
     * @param noButtonId  second choice button action string resource ID.
     * @param extraButtonId third choice button action string resource ID.
     * @return dialog instance.
     */
    public static MessageDialog newInstance(
            int requestCode,
            int titleId,
            int headerId,
            int bodyId,
            int footerId,
            int yesButtonId,
            int noButtonId,
            int extraButtonId) {

        // Shown as a normal dialog at V_LARGE size with no title bar.
        return create(requestCode, WindowStyle.NO_TITLE, DialogTheme.DIALOG, DialogSize.V_LARGE,
                titleId,
                headerId,
                bodyId,
                footerId,
                yesButtonId,
                noButtonId,
                extraButtonId);
    }

    /**
     * Creates an instance of the dialog.
     *
     * @param requestCode   caller's ID - returned in onDialogResult().
     * @param style         window decoration style if applied to a full screen dialog.
     * @param theme         resource reference of dialog styling.
     * @param size          layout size type.
     * @param titleId       title string resource ID.
     * @param headerId      message header string resource ID.
     * @param bodyId        message body string resource ID.
     * @param footerId      message footer string resource ID.
     * @param yesButtonId   first button action string resource ID.
     * @param noButtonId    second button action string resource ID.
     * @param extraButtonId third button action string resource ID.
     * @return dialog instance.
     */
    static MessageDialog create(
            int requestCode,
            WindowStyle style,
            DialogTheme theme,
            DialogSize size,
            int titleId,
            int headerId,
            int bodyId,
            int footerId,
            int yesButtonId,
            int noButtonId,
            int extraButtonId) {

        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();

        args.putInt("requestCode", requestCode);
        args.putString("style", style.name());
        args.putString("theme", theme.name());
        args.putString("size", size.name());
        args.putInt("title", titleId);
        args.putInt("header", headerId);
        args.putInt("body", bodyId);
        args.putInt("footer", footerId);
        args.putInt("yesButton", yesButtonId);
        args.putInt("noButton", noButtonId);
        args.putInt("extraButton", extraButtonId);
        dialog.setArguments(args);
        // Back can close the dialog only when one of the three buttons is Cancel. For example,
        // passing R.string.action_cancel as extraButtonId makes it cancelable.
        dialog.setCancelable(R.string.action_cancel == yesButtonId ||
                R.string.action_cancel == noButtonId ||
                R.string.action_cancel == extraButtonId);

        return dialog;
    }

    /**
     * Binds supplied string resource to this dialog element.
     *
     * @param textView the target dialog element.
     * @param textId   the string resource ID.
     */
    private void bindText(TextView textView, int textId) {
        // An ID of 0 or less leaves the view unchanged. The string gets the app name as its first
        // format argument and the game title as its second, and unused arguments are ignored.
        if (textId > 0) {
            String text = resources.getString(textId, gameName, gameType.getTitle(activity));
            textView.setText(text);
        }
    }

    /**
     * Passes the button clicks to the listener and closes the dialog.
     *
     * @param view the clicked button.
     */
    @Override
    public void onClick(View view) {
        // The host activity must implement DialogListener. If the fragment is detached, the
        // listener is null and the result is dropped.
        DialogListener listener = (DialogListener) getActivity();
        int requestCode = getArgs().getInt("requestCode");
        Bundle result = new Bundle();
        boolean dismiss = true;
        int id = view.getId();

        // Each button reports one true flag: "yes", "no", or "extra" for action_dismiss.
        if (id == R.id.yes) {
            result.putBoolean("yes", true);
            if (listener != null) {
                listener.onDialogResult(requestCode, result);
            }
        } else if (id == R.id.no) {
            result.putBoolean("no", true);
            if (listener != null) {
                listener.onDialogResult(requestCode, result);
            }
        } else if (id == R.id.extra) {
            result.putBoolean("extra", true);
            if (listener != null) {
                listener.onDialogResult(requestCode, result);
            }
        } else {
            // Clicks on any other view leave the dialog open.
            dismiss = false;
        }

        if (dismiss) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here because bindText() in onCreateView formats strings with these values.
        gameName = getString(R.string.app_name);
        // The stored value must be the name of a GameVariant constant, because valueOf throws for
        // any other string.
        gameType = GameVariant.valueOf(prefs.getString("game_type", "MAHJONG_GENIUS"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup parent,
                             @Nullable Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.dialog_message, parent, false);
        bindViews(rootView);

        Bundle args = getArgs();
        bindText(headerView, args.getInt("header"));
        bindText(footerView, args.getInt("footer"));
        footerView.setSelected(true);

        if (isSmallScreen()) {
            dividerView.setVisibility(View.GONE);
        }

        // The footer is always hidden, whatever footerId was passed.
        footerView.setVisibility(View.GONE);
        bindText(bodyView, args.getInt("body"));
        // Runs after the body text is set, because addLinks scans the current text for web, email,
        // phone and map links.
        Linkify.addLinks(bodyView, Linkify.ALL);

        setupButtons(rootView.findViewById(R.id.buttons), args, this);
        return rootView;
    }
}
