/*
 * newInstance packs everything into the arguments and onCreateView builds the message layout from
 * them. onClick sends the answer to the hosting activity under the stored request code, then
 * closes the dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.store.GameEdition;

import com.syvorio.mahjong.R;

/**
 * Names the game's edition and offers to buy the full game or to play this one. The result
 * carries "purchase": true for buy, false for play.
 */
public final class GameEditionDialog extends StyledDialogFragment implements View.OnClickListener {

    /**
     * editionName must be the name of a GameEdition constant, because onCreateView passes it to
     * GameEdition.valueOf, which throws for any other string.
     */
    public static GameEditionDialog newInstance(int requestCode, String editionName) {
        GameEditionDialog dialog = new GameEditionDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("style", WindowStyle.NO_TITLE.name());
        args.putString("theme", DialogTheme.DIALOG.name());
        args.putString("size", DialogSize.V_MEDIUM.name());
        args.putString("edition", editionName);
        args.putInt("yesButton", R.string.action_buy);
        args.putInt("noButton", R.string.action_play);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_message, container, false);
        TextView header = rootView.findViewById(R.id.txt_header);
        header.setText(GameEdition.valueOf(getArgs().getString("edition")).getDisplayName());
        header.setVisibility(View.VISIBLE);
        TextView body = rootView.findViewById(R.id.txt_body);
        body.setText(R.string.message_game_edition);
        body.setVisibility(View.VISIBLE);
        // The shared message layout has a "do not ask" option that this question never offers.
        rootView.findViewById(R.id.doNotAsk).setVisibility(View.GONE);
        setupButtons(rootView.findViewById(R.id.buttons), getArgs(), this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The activity must implement DialogListener, or the cast throws. It is null when the
        // fragment is no longer attached; then the result is dropped but the dialog still closes.
        DialogListener listener = (DialogListener) getActivity();
        Bundle result = new Bundle();
        // Any button other than yes, the play button included, gives false.
        result.putBoolean("purchase", view.getId() == R.id.yes);
        if (listener != null) listener.onDialogResult(getArgs().getInt("requestCode"), result);
        dismiss();
    }
}
