/*
 * Drives the opening menu through the upgrade and shop flows on the Google, Samsung and Amazon
 * store paths. Each test picks a market in launch(), which rebuilds the billing manager and starts
 * an activity. Purchases come either from products and payments staged in BillingClient or from
 * Amazon responses played straight into the billing manager's delegate. Results are read from the
 * entitlement preferences, the menu's last message, the dialog tagged "dialog" and the events kept
 * by the AnalyticsRecorder shadow.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvorio.mahjong.ActivityMahjong;
import com.syvorio.mahjong.ActivityOpeningMenu;
import com.syvorio.mahjong.AnalyticsRecorder;
import com.syvorio.mahjong.AppTestCase;
import com.syvorio.mahjong.ApplicationBase;
import com.syvorio.mahjong.OverflowMenu;
import com.syvorio.mahjong.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import app.board.Board;
import app.dialogs.GameEditionDialog;
import app.dialogs.ShopDialog;
import app.iap.BillingClient;
import app.iap.model.AuditEntry;
import app.store.Entitlements;
import app.store.PreferenceDefaults;
import app.util.BackgroundRunner;

/**
 * Upgrade, shop and purchases on the opening menu, with each store the install market picks.
 */
@Config(qualifiers = "en-rGB", shadows = AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")
public class PurchaseTest extends AppTestCase {
    /**
     * Every menu launched in the current test, so close() can take them all down.
     */
    private final List<ActivityController<ActivityOpeningMenu>> menus = new ArrayList<>();
    private ActivityOpeningMenu menu;

    /** Closes the menus, so the process stops as Android would stop it. */
    private void close() {
        // Pause, stop and destroy run the full teardown, and the idle after the loop lets the work
        // those callbacks posted run.
        for (ActivityController<ActivityOpeningMenu> menu : menus) menu.pause().stop().destroy();
        menus.clear();
        idle(1000);
    }

    @Test
    public void removeAdsWithNoStoreSaysUnavailable() throws Exception {
        launch("google");
        // With nothing staged for the google market the purchase does not start, so the
        // unavailable-store toast is the last message.
        menu.onPopupItemSelected(removeAds());
        assertEquals(menu.getString(R.string.store_service_unavailable), message());
        assertFalse(owned());
    }

    @Test
    public void samsungPurchaseIsRecordedLoggedAndNotRepeated() throws Exception {
        // Stages a priced product and a payment for it in BillingClient before the menu connects
        // to the store.
        BillingClient.addProduct("genius_no_ads", "Remove ads", 2.40, "GBP");
        BillingClient.addPayment("genius_no_ads");
        launch("samsung");
        // the shop asks for its items' prices; Samsung sells only what it has priced
        openShop().dismiss();
        // Lets the replies to the price query reach the main thread before buying.
        idle(100);
        menu.onPopupItemSelected(removeAds());
        idle(100);
        assertTrue(owned());
        assertEquals(menu.getString(R.string.purchase_succeeded), message());
        Bundle event = purchaseLogged();
        // 2.40 with the 20% GB tax and the 30% commission of rules.json
        assertEquals(0.40, event.getDouble(FirebaseAnalytics.Param.TAX), 1e-9);
        // The commission is 30% of the 2.00 net, which is 0.60.
        assertEquals(0.60, event.getDouble(FirebaseAnalytics.Param.SHIPPING), 1e-9);
        // The value is what remains: 2.00 - 0.60 = 1.40.
        assertEquals(1.40, event.getDouble(FirebaseAnalytics.Param.VALUE), 1e-9);
        assertEquals("false", AnalyticsRecorder.userProperties.get("has_ads"));
        assertEquals("true", AnalyticsRecorder.userProperties.get("purchaser"));
        // the new purchase is acknowledged to the store
        boolean[] acknowledged = {false};
        BillingClient.create(menu).auditItems("all",
                (result, items) -> acknowledged[0] = ((AuditEntry) items.get(0)).isAcknowledged());
        // Runs the audit callback that was posted to the main thread.
        idle(0);
        assertTrue(acknowledged[0]);
        // Asked again after the purchase, the menu reports the item as already bought.
        menu.onPopupItemSelected(removeAds());
        assertEquals(menu.getString(R.string.message_item_already_purchased), message());
    }

    @Test
    public void amazonPurchaseIsRecordedAndLogged() throws Exception {
        launch("amazon");
        amazonPays();
        assertTrue(owned());
        assertEquals(menu.getString(R.string.purchase_succeeded), message());
        assertEquals("R1", purchaseLogged().getString(FirebaseAnalytics.Param.TRANSACTION_ID));
    }

    @Test
    public void auditSyncsEntitlementsWithTheStore() throws Exception {
        // refunded since: the store holds nothing
        Entitlements.getInstance(ApplicationBase.getInstance()).setEntitlement("no_ads", 2);
        launch("samsung");
        assertFalse(owned());
        // The first menu is closed before the payment is staged, so only the second launch's audit
        // can see it.
        close();
        // bought on another device
        BillingClient.addProduct("genius_no_ads", "Remove ads", 2.40, "GBP");
        BillingClient.addPayment("genius_no_ads");
        // Buys through the client outside the app, as another device would; the empty callback
        // ignores the result.
        BillingClient.create(menu).requestPayment("genius_no_ads", "", (result, item) -> { });
        launch("samsung");
        // The second launch's audit finds the store's purchase and records the entitlement.
        assertTrue(owned());
    }

    @Test
    public void shopListsUnownedItemsWithTheirPrices() throws Exception {
        launch("amazon");
        // Answers the billing manager's product query as Amazon would, pricing genius_no_ads at
        // £2.40.
        store().onProductDataResponse(new ProductDataResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setUnavailableSkus(Set.of())
                .setProductData(Map.of("genius_no_ads", new ProductBuilder()
                        .setSku("genius_no_ads").setProductType(ProductType.ENTITLED)
                        .setTitle("Remove ads").setDescription("No ads").setPrice("£2.40")
                        .setSmallIconUrl("").build()))
                .build());
        // Each shop entry is a radio button tagged with its uid.
        RadioButton item = openShop().getView().findViewWithTag("no_ads");
        // The label is formatted from the price and the number of boards findBoards returns for
        // "All" and "Full".
        assertEquals(menu.getString(R.string.shop_item_no_ads, "£2.40",
                Board.findBoards("All", "Full", null).length), item.getText().toString());
        amazonPays();
        // Once the item is owned, the shop no longer shows a button for it.
        assertNull(openShop().getView().findViewWithTag("no_ads"));
    }

    @Test
    public void upgradeButtonOffersTheEditionToBuyInTheShopOrToPlay() throws Exception {
        launch("google");
        View upgrade = menu.findViewById(R.id.upgrade_game);
        upgrade.performClick();
        // Yes on the first dialog leads to the shop.
        shown().getView().findViewById(R.id.yes).performClick();
        assertTrue(shown() instanceof ShopDialog);
        ((ShopDialog) shown()).dismiss();
        upgrade.performClick();
        assertTrue(shown() instanceof GameEditionDialog);
        // No closes the edition dialog, and after 500ms of posted work the game activity is
        // started.
        shown().getView().findViewById(R.id.no).performClick();
        idle(500);
        assertEquals(ActivityMahjong.class.getName(), nextActivity());
    }

    @Test
    public void upgradedGameRestoresBehindTheOverlayUntilAnswered() throws Exception {
        launch("amazon");
        amazonPays();
        menu.findViewById(R.id.upgrade_game).performClick();
        shown().getView().findViewById(R.id.yes).performClick();
        View overlay = menu.findViewById(R.id.touch_helper);
        // Right after yes, the overlay covers the menu; it is gone within 500ms.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(500);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Starts the opening menu with the store of the given install market. */
    private void launch(String market) throws Exception {
        ApplicationBase app = ApplicationBase.getInstance();
        // commit() writes synchronously, so the market is stored before the billing manager and
        // the activity are created.
        PreferenceDefaults.getPreferences(app).edit().putString("installMarket", market).commit();
        // The previous manager is unhooked from the process lifecycle and its singleton cleared,
        // so getInstance builds a new one for this market instead of reusing the old one.
        ProcessLifecycleOwner.get().getLifecycle()
                .removeObserver((LifecycleObserver) BillingManager.getInstance(app));
        set("app.billing.BillingManager", "instance", null);
        BillingManager.getInstance(app).setListener(app);
        // setup() takes the activity through create, start and resume.
        menus.add(Robolectric.buildActivity(ActivityOpeningMenu.class).setup());
        menu = menus.get(menus.size() - 1).get();
        // Runs the main-thread work posted during startup.
        idle(100);
    }

    private static OverflowMenu.OverflowMenuAction removeAds() {
        // An icon id of 0 is enough, because the entry goes straight to the handler and is never
        // drawn.
        return new OverflowMenu.OverflowMenuAction(OverflowMenu.OverflowMenuLevel.FIXED,
                R.string.caption_remove_ads, 0);
    }

    private ShopDialog openShop() {
        Bundle buy = new Bundle();
        buy.putBoolean("purchase", true);
        // Delivers a dialog result carrying purchase=true, to which the menu replies by showing
        // the shop.
        menu.onDialogResult(8, buy);
        return (ShopDialog) shown();
    }

    private Fragment shown() {
        // Pending fragment transactions run first, so a dialog that was just committed can be
        // found.
        menu.getSupportFragmentManager().executePendingTransactions();
        return dialog(menu);
    }

    /** The message the menu shows last. */
    private String message() {
        return shownMessage(menu);
    }

    private boolean owned() {
        // Ownership means the key is present; its value is not checked.
        return menu.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE)
                .contains("no_ads");
    }

    /** The purchase event, once the listener's background work is done. */
    private static Bundle purchaseLogged() throws InterruptedException {
        settle();
        return AnalyticsRecorder.lastEvent.get(FirebaseAnalytics.Event.PURCHASE);
    }

    /** Waits for the purchase listener's work on the background thread. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundRunner.run(done::countDown);
        // Fails the test if the queued count-down has not run within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private PurchasingListener store() throws Exception {
        // The billing manager's private delegate is the Amazon listener; reaching it lets the test
        // play Amazon's replies directly.
        java.lang.reflect.Field delegate = BillingManager.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        return (PurchasingListener) delegate.get(BillingManager.getInstance(menu));
    }

    /** Amazon's reply: the user paid for no_ads. */
    private void amazonPays() throws Exception {
        store().onPurchaseResponse(new PurchaseResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("user").setMarketplace("GB").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("R1").setSku("genius_no_ads")
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
                .build());
        // Runs the main-thread work the response posted.
        idle(0);
    }
}
