/*
 * Lists purchasable items as radio buttons and reports the chosen one to the host activity.
 * onCreate opens the price and entitlement preference stores and counts boards. onCreateView then
 * removes items that are already owned, labels the rest with cached prices, and wires the yes and
 * no buttons from the arguments. A price request is posted for each listed item. A yes press
 * returns the checked button's tag as "uid" with "purchase" set, and a no press returns "cancel".
 */
package app.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.billing.BillingManager;
import app.board.Board;
import app.store.Entitlements;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

/**
 * Each radio button carries its item id as a String tag, and every lookup here is keyed on that
 * tag.
 */
public final class ShopDialog extends StyledDialogFragment implements View.OnClickListener {

	private ViewGroup rootView;
	private RadioGroup radioGroup;
	private int shopItemCount;
	private SharedPreferences pricePrefs;
	private SharedPreferences entitlementPrefs;

	/**
	 * An id with no stored flags reads as 0. Example: "a.b" is checked as a whole, then as "a" and
	 * as "b", and counts as owned if Entitlements.hasFlag2 accepts any of them.
	 */
	private boolean isOwned(String uid) {
		int flags = entitlementPrefs.getInt(uid, 0);
		if (Entitlements.hasFlag2(flags)) {
			return true;
		}

		if (uid.indexOf('.') != -1) {
			// A compound id is owned if any of its parts is owned
			for (String s : uid.split("\\.")) {
				if (Entitlements.hasFlag2(entitlementPrefs.getInt(s, 0))) {
					return true;
				}
			}
		}

		return false;
	}

	private void populateItems(ViewGroup view) {
		radioGroup = view.findViewById(R.id.shop_items);
		int num = radioGroup.getChildCount();
		// Walks the children from the last index down so that removing an owned button does not
		// shift the indexes still to visit. With three buttons, num takes 2, 1, 0.
		while (num-- > 0) {
			RadioButton button = (RadioButton) radioGroup.getChildAt(num);
			String tag = (String) button.getTag();
			if (isOwned(tag)) {
				radioGroup.removeView(button);
				continue;
			}

			// Asks the store for the price; it shows the next time the shop opens.
			BillingManager.getInstance(activity).postPriceRequest(tag, 0);
			// An item with no cached price gets an empty string. The label resource is found by
			// name, "shop_item_" plus the tag, and formatted with the price and shopItemCount.
			String price = pricePrefs.getString(tag, "");
			int id = resources.getIdentifier("shop_item_" + tag, "string", packageName);
			button.setText(activity.getString(id, price, shopItemCount));
		}

		// Select the first remaining item
		RadioButton first = (RadioButton) radioGroup.getChildAt(0);
		// When every item is owned the group is empty, and nothing is checked.
		if (first != null) {
			radioGroup.check(first.getId());
		}
	}

	public static ShopDialog newInstance(int dialogId) {
		return create(dialogId, WindowStyle.NORMAL, DialogTheme.DIALOG, DialogSize.V_HUGE);
	}

	static ShopDialog create(int dialogId, WindowStyle style, DialogTheme theme, DialogSize size) {
		ShopDialog frag = new ShopDialog();
		Bundle args = new Bundle();
		args.putInt("requestCode", dialogId);
		args.putString("style", style.name());
		args.putString("theme", theme.name());
		args.putString("size", size.name());
		args.putInt("title", R.string.title_shop_dialog);
		args.putInt("yesButton", R.string.action_buy);
		args.putInt("noButton", R.string.action_cancel);
		frag.setArguments(args);
		// Not cancelable, so the dialog closes only through its yes or no buttons, and onCancel is
		// not reached by back or outside touches.
		frag.setCancelable(false);
		return frag;
	}

	//-- Overrides -------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------------
	// View.OnClickListener methods
	//--------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		DialogListener listener = (DialogListener) getActivity();
		int requestCode = getArgs().getInt("requestCode");
		Bundle bundle = new Bundle();

		int viewId = view.getId();
		if (viewId == R.id.yes) {
			int id = radioGroup.getCheckedRadioButtonId();
			// With nothing checked, the result still carries "purchase" but has no "uid".
			if (id != View.NO_ID) {
				RadioButton button = radioGroup.findViewById(id);
				bundle.putString("uid", (String) button.getTag());
			}
			bundle.putBoolean("purchase", true);
			if (listener != null) {
				listener.onDialogResult(requestCode, bundle);
			}
			dismiss();
		} else if (viewId == R.id.no) {
			bundle.putBoolean("cancel", true);
			if (listener != null) {
				listener.onDialogResult(requestCode, bundle);
			}
			dismiss();
		}
	}

	//--------------------------------------------------------------------------------------------
	// AppCompatDialogFragment methods
	//--------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run first because the base onCreate sets activity and resources, which are used
		// below.
		super.onCreate(savedInstanceState);
		pricePrefs = activity.getSharedPreferences("PricePreferences", Context.MODE_PRIVATE);
		entitlementPrefs = activity.getSharedPreferences("EntitlementPreferences",
				Context.MODE_PRIVATE);
		String[] packs = resources.getStringArray(R.array.board_definitions);
		Board.initBoards(activity, AppConfig.edition, packs);

		// The number of boards this query finds, passed as the second format argument of each item
		// label.
		shopItemCount = Board.findBoards("All", "Full", null).length;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup root, Bundle state) {
		rootView = (ViewGroup) inflater.inflate(R.layout.dialog_shop, root, false);
		// Items are filled before the buttons are set up. setupButtons reads the yesButton and
		// noButton ids stored in create, and hides any button whose id is absent.
		populateItems(rootView);
		Bundle bundle = getArguments();
		ViewGroup buttons = rootView.findViewById(R.id.buttons);
		setupButtons(buttons, bundle, this);
		return rootView;
	}
}
