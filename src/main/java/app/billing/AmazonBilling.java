/*
 * Connects the app to the Amazon in-app purchasing service. connect registers this object as the
 * listener, asks for user data, starts the periodic audit and schedules a price query. The service
 * answers asynchronously through the four on...Response callbacks. These fill state that later
 * callbacks read: marketplace, store name, currency, user id, the receipt buffer and the set of
 * unpriced SKUs. Price requests queue SKUs in unpricedSkus for onProductDataResponse, purchases
 * come back in onPurchaseResponse, and the audit pages purchase updates into receipts and reports
 * them after the last page. SKUs carry the store prefix only while being sent to the service and
 * are stripped again on the way back.
 */
package app.billing;

import app.util.IdFormatter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.store.Entitlements;

public final class AmazonBilling extends BaseBilling
        implements Handler.Callback, PurchasingListener {

    /**
     * Bound to this object's handleMessage. It carries the audit timer's work and the delayed
     * price query, so removeCallbacksAndMessages(null) cancels both at once.
     */
    private final Handler      handler;
    /**
     * Built around handler, pollRunnable and AUDIT_INTERVAL. It is started in connect and stopped
     * by onPurchaseUpdatesResponse once a complete audit has been reported.
     */
    private final PollTimer scheduler;

    /**
     * SKUs without the store prefix that still need a price. An entry leaves only when a product
     * data response reports it priced or unavailable, so a SKU missing from a response stays
     * queued for the next query.
     */
    private final Set<String> unpricedSkus = new HashSet<>();
    /**
     * Receipts gathered across the pages of one purchase-updates request. The buffer is cleared
     * before each new audit and after the full list has been reported.
     */
    private final List<Receipt> receipts   = new ArrayList<>();

    /**
     * Passed to getPurchaseUpdates for the first page of each audit and never changed here.
     * Follow-up pages pass false so they continue from the previous page.
     */
    private boolean   resetOnPoll = true;
    private boolean   started     = false;
    private boolean   connected   = false;
    private RequestId lastRequestId = null;

    /**
     * These four are filled by onUserDataResponse. Until then currencyCode is empty, so prices are
     * stored without a numeric value and purchase tokens use the plain "Amazon" store name.
     */
    private String marketplace  = "";
    private String storeName    = "Amazon";
    private String currencyCode = "";
    private String userId       = "";

    /**
     * Both runnables are kept as fields so the same instance is posted and later removed.
     * handler.removeCallbacks matches by identity, and a freshly evaluated method reference would
     * not match.
     */
    private final Runnable pollRunnable =
            this::pollPurchaseUpdates;

    private final Runnable queryRunnable =
            this::queryProducts;

    /**
     * Builds the handler and audit timer but does not contact the service; that waits for start.
     */
    AmazonBilling(@NonNull Context context,
                  @NonNull Map<String, Object> features,
                  @NonNull PurchaseListener listener) {
        super(context, features, listener);

        handler   = new Handler(this);
        scheduler = new PollTimer.Builder()
                .handler(handler)
                .task(pollRunnable)
                .interval(AUDIT_INTERVAL)
                .build();
    }

    /**
     * Cancels every pending poll and price query on handler and clears connected. A later start
     * then runs connect in full again, including registering the listener.
     */
    private void stopPolling() {
        handler.removeCallbacksAndMessages(null);
        if (isConnected()) connected = false;
    }

    /**
     * The connected guard stops repeated start calls from registering twice. connected is set
     * before the first poll and query run, so their isConnected checks pass. Pending handler work
     * is flushed before the timer starts, and the price query runs 10 ms later on the same
     * handler.
     */
    private void connect() {
        if (isConnected()) return;
        PurchasingService.registerListener(appContext, this);
        connected = true;
        PurchasingService.getUserData();
        handler.removeCallbacksAndMessages(null);
        scheduler.start();
        handler.postDelayed(queryRunnable, 10);
    }

    /**
     * Starts a new audit. The buffer is cleared first so receipts from an earlier, unfinished
     * audit are not reported twice; the pages arrive in onPurchaseUpdatesResponse.
     */
    private void pollPurchaseUpdates() {
        if (!isConnected()) return;
        receipts.clear();
        lastRequestId = PurchasingService.getPurchaseUpdates(resetOnPoll);
    }

    /**
     * Turns a receipt into the purchase record handed to UserDataManager. sku and uid both hold
     * the unprefixed SKU, userId comes from the "pAcId" preference (default "0"), and
     * purchaseToken is storeName + ";" + uid. A cancelled receipt takes its time from the cancel
     * date. Returns null if building the JSON throws.
     */
    @Nullable
    private JSONObject buildPurchaseJson(@NonNull Receipt r,
                                         boolean isFromAudit) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("isFromAudit", isFromAudit);
            obj.put("sku",         stripPrefix(r.getSku()));
            String uid = stripPrefix(r.getSku());
            obj.put("uid",         uid);
            obj.put("userId",      prefs.getString("pAcId", "0"));
            obj.put("purchaseToken",
                    storeName + ";" + uid);
            if (r.isCanceled()) {
                obj.put("isCancelled",
                        true);
                obj.put("purchaseTime",
                        r.getCancelDate().getTime());
            } else {
                obj.put("purchaseTime",
                        r.getPurchaseDate().getTime());
            }
            String orderId = r.getReceiptId();
            // A receipt with a blank id gets a synthetic one made from the raw SKU and the time in
            // milliseconds, and is marked with hasGeneratedId. For example, SKU "X" at time 1000
            // gives "X:1000".
            if (IdFormatter.isBlank(orderId)) {
                orderId = r.getSku() + ":"
                        + obj.getLong("purchaseTime");
                obj.put("hasGeneratedId", true);
            }
            obj.put("orderId", orderId);
            return obj;
        } catch (JSONException e) {
            Log.e("AmazonBilling",
                    "unpackPurchase: JSON exception: "
                            + e.getMessage());
            return null;
        }
    }

    /**
     * Reports the receipt as delivered. It is called after a successful purchase and, during an
     * audit, for syncable receipts that are not cancelled.
     */
    private void fulfill(@NonNull String receiptId) {
        PurchasingService.notifyFulfillment(receiptId,
                FulfillmentResult.FULFILLED);
    }

    /**
     * Removes any pending delayed run first, so a direct call and the run posted by connect do not
     * both fire. With nothing unpriced it returns at once. When connected it asks for product data
     * on the prefixed SKUs; otherwise each unpriced SKU is marked failed in AdsConfig but stays
     * queued.
     */
    public void queryProducts() {
        handler.removeCallbacks(queryRunnable);
        if (unpricedSkus.isEmpty()) return;
        AdsConfig adsConfig = AdsConfig.getInstance();
        if (isConnected()) {
            Set<String> queries =
                    new HashSet<>(unpricedSkus.size());
            for (String sku : unpricedSkus)
                queries.add(addPrefix(sku));
            PurchasingService.getProductData(queries);
        } else {
            for (String sku : unpricedSkus)
                adsConfig.updateStatus(sku, 0, "failed");
        }
    }

    /**
     * Consumes every message. Runnables posted to handler run directly and never reach this
     * method.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        return true;
    }

    @Override
    boolean isConnected() {
        return connected;
    }

    @Override
    void start() {
        started = true;
        connect();
    }

    /**
     * Unavailable SKUs are marked failed and priced SKUs have their price stored. Either way the
     * SKU is removed from unpricedSkus by its unprefixed name.
     */
    @Override
    public void onProductDataResponse(@NonNull ProductDataResponse response) {
        ProductDataResponse.RequestStatus status =
                response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL: {
                AdsConfig adsConfig = AdsConfig.getInstance();

                Set<String> unavailableSkus =
                        response.getUnavailableSkus();
                for (String sku : unavailableSkus) {
                    sku = stripPrefix(sku);
                    adsConfig.updateStatus(sku, 0, "failed");
                    unpricedSkus.remove(sku);
                }

                Map<String, Product> mapProduct =
                        response.getProductData();
                for (String sku : mapProduct.keySet()) {
                    Product product = mapProduct.get(sku);
                    if (product == null) continue;
                    sku = stripPrefix(product.getSku());
                    String priceString = product.getPrice();
                    double price = 0;
                    // The numeric price is only parsed when the marketplace currency is known
                    if (!currencyCode.isEmpty()) {
                        // Everything except digits, commas and dots is stripped, then a comma
                        // becomes a dot. For example, "$4.99" becomes "4.99", and "4,99 €" becomes
                        // "4,99" and then "4.99".
                        try {
                            price = Double.parseDouble(
                                    priceString.replaceAll("[^,.0-9]", "")
                                            .replace(',', '.'));
                        } catch (NumberFormatException ignored) { /* NO-OP */ }
                    }
                    // The display string is stored even when the numeric price stays 0, either
                    // because the currency is unknown or because the text did not parse.
                    adsConfig.setPrice(sku, 0,
                            priceString,
                            price,
                            currencyCode);
                    unpricedSkus.remove(sku);
                }
                break;
            }
            // On failure every SKU stays in unpricedSkus, so a later queryProducts asks for it
            // again.
            case FAILED:
            case NOT_SUPPORTED:
                Log.e("AmazonBilling",
                        "onProductDataResponse: Failed - "
                                + status);
        }
    }

    /**
     * Handles the result of purchase(). Errors are reported against productId, the value set by
     * the last purchase call, not against the receipt's SKU.
     */
    @Override
    public void onPurchaseResponse(@NonNull PurchaseResponse response) {
        PurchaseResponse.RequestStatus status =
                response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL: {
                Receipt   r         = response.getReceipt();
                String    requestId = response.getRequestId()
                        .toString();
                JSONArray items     = new JSONArray();
                JSONObject item     = buildPurchaseJson(r, false);
                // If the record cannot be built, the purchase is neither recorded nor fulfilled.
                if (item == null) break;
                items.put(item);
                String receiptId = r.getReceiptId();
                String sku       = stripPrefix(r.getSku());
                if (r.isCanceled()) {
                    reportError(productId, BillingError.CANCELLED);
                    return;
                }
                // The entitlement is granted and the listener told before fulfilment is sent. The
                // record then goes to UserDataManager, keyed by the request id.
                recordPurchase(sku);
                // The transaction price is whatever onProductDataResponse cached for this SKU with
                // zero free images.
                AdsConfig.PriceInfo priceInfo =
                        AdsConfig.getInstance().getPriceInfo(sku, 0);
                Transaction transaction =
                        new Transaction.TransactionBuilder("amazon",
                                receiptId,
                                priceInfo)
                                .setSource(storeName)
                                .setCountryCode(marketplace)
                                .setCoupon(countryCode)
                                .setReference(coupon)
                                .build(appContext);
                if (null != listener) listener.onPurchase(sku, transaction);
                fulfill(receiptId);
                UserDataManager.getInstance(appContext)
                        .registerPurchaseResult(requestId,
                                "amazon",
                                items);
                break;
            }
            case ALREADY_PURCHASED:
                reportError(productId, BillingError.ITEM_ALREADY_OWNED);
                break;
            case FAILED:
                reportError(productId, BillingError.FAILED);
                break;
            case INVALID_SKU:
                reportError(productId, BillingError.INVALID_SKU);
                break;
            case NOT_SUPPORTED:
                reportError(productId, BillingError.CANCELLED);
        }
    }

    /**
     * Collects the paged audit results. Each successful page is appended and the next page
     * requested; only the final page triggers sorting, reporting and stopping the timer.
     */
    @Override
    public void onPurchaseUpdatesResponse(@NonNull PurchaseUpdatesResponse response) {
        PurchaseUpdatesResponse.RequestStatus status =
                response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL: {
                if (!response.getReceipts().isEmpty())
                    receipts.addAll(response.getReceipts());
                // Keep collecting pages until the whole history has arrived
                if (response.hasMore()) {
                    lastRequestId =
                            PurchasingService.getPurchaseUpdates(false);
                    break;
                }
                // Oldest purchase first, so the reported list is in chronological order.
                receipts.sort(Comparator.comparing(Receipt::getPurchaseDate));
                JSONArray purchaseList = new JSONArray();
                for (Receipt r : receipts) {
                    // Only ENTITLED receipts are reported; other product types are skipped.
                    if (r.getProductType() != ProductType.ENTITLED) continue;
                    JSONObject purchase = buildPurchaseJson(r, true);
                    if (purchase == null) continue;
                    purchaseList.put(purchase);
                    String sku = stripPrefix(r.getSku());
                    // Fulfilment is sent again on every audit for syncable items that are not
                    // cancelled.
                    if (Entitlements.isSyncable(sku)
                            && !r.isCanceled())
                        fulfill(r.getReceiptId());
                }
                receipts.clear();
                String requestId = response.getRequestId()
                        .toString();
                UserDataManager.getInstance(appContext)
                        .registerAuditResult(requestId,
                                "amazon",
                                purchaseList);
                // The timer is stopped only after a complete, successful audit; a failed audit
                // does not stop it.
                scheduler.stop();
                break;
            }
            case FAILED:
            case NOT_SUPPORTED:
                Log.e("AmazonBilling",
                        "onPurchaseUpdatesResponse: Failed - "
                                + status);
        }
    }

    /**
     * Derives storeName and currencyCode from the marketplace. For example, "US" gives store
     * "Amazon-US" and, through Currency.getInstance(new Locale("", "US")), currency "USD". A
     * country with no currency makes Currency throw, which leaves the currency empty. A null or
     * empty marketplace resets both store and marketplace to the defaults.
     */
    @Override
    public void onUserDataResponse(@NonNull UserDataResponse response) {
        UserDataResponse.RequestStatus status =
                response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL: {
                userId = IdFormatter.normalize(response.getUserData()
                        .getUserId());
                marketplace = response.getUserData()
                        .getMarketplace();
                if ((null != marketplace) && !marketplace.isEmpty()) {
                    storeName = "Amazon-" + marketplace;
                    try {
                        currencyCode = Currency
                                .getInstance(new Locale("", marketplace))
                                .getCurrencyCode();
                        if (null == currencyCode) currencyCode = "";
                    } catch (Exception e) {
                        currencyCode = "";
                        Log.e("AmazonBilling",
                                "onUserDataResponse: Failed to extract currency code");
                    }
                } else {
                    storeName = "Amazon";
                    marketplace = "";
                }
                if (IdFormatter.isNotBlank(userId))
                    UserDataManager.getInstance(appContext)
                            .notifyUserData("amazon", false, userId);
                connected = true;
                break;
            }
            case FAILED:
            case NOT_SUPPORTED:
                Log.e("AmazonBilling",
                        "onUserDataResponse: Failed - "
                                + status);
                break;
        }
    }

    @Override
    void stop() {
        started = false;
        stopPolling();
    }

    /**
     * Queues "no_ads" along with the requested SKU, so its price is refreshed on every request.
     * When disconnected, only the requested SKU is marked failed, using the caller's freeImages,
     * whereas queryProducts marks with 0.
     */
    @Override
    public void requestPrice(@NonNull String uid, int freeImages) {
        unpricedSkus.add(uid);
        unpricedSkus.add("no_ads");
        if (isConnected())
            queryProducts();
        else
            AdsConfig.getInstance().updateStatus(uid, freeImages,
                    "failed");
    }

    /**
     * The base call sets productId from uid with any "|" suffix removed and stores coupon and
     * country code. The service is then asked for the prefixed productId. Returns false without
     * sending a request when disconnected; the outcome arrives later in onPurchaseResponse.
     */
    @Override
    public boolean purchase(Activity activity, @NonNull String uid,
                            int requestCode, int freeImages,
                            String coupon, String countryCode) {
        super.purchase(activity, uid, requestCode, freeImages,
                coupon, countryCode);
        if (!isConnected()) return false;
        PurchasingService.purchase(addPrefix(productId));
        return true;
    }
}
