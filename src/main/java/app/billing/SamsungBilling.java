/*
 * Connects the app's purchase flow to a store billing client: once started, it polls for owned
 * items, fetches product details, launches payments and turns purchase and audit records into JSON
 * for UserDataManager. The maps pendingConsume and pendingAcknowledge, keyed by purchase id,
 * together with pendingPurchaseIds, drive syncPending, which retries consume or acknowledge on
 * each timer tick until the callbacks clear those ids. All tasks and timers share one main-looper
 * handler. start() must come before any query, because connect() does nothing unless started is
 * set, and stop() clears the handler and drops the client.
 */
package app.billing;

import app.util.IdFormatter;
import app.util.TimeUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.iap.listener.AcknowledgeCallback;
import app.iap.listener.AuditCallback;
import app.iap.listener.ConsumeCallback;
import app.iap.listener.PaymentCallback;
import app.iap.listener.ProductCallback;

import app.store.PreferenceDefaults;

import app.iap.helper.AcknowledgeInfo;
import app.iap.BillingClient;
import app.iap.model.AcknowledgeResult;
import app.iap.model.AuditEntry;
import app.iap.model.BillingResult;
import app.iap.model.ConsumeResult;
import app.iap.model.ProductDetails;
import app.iap.model.ProductItem;
import app.iap.model.PurchaseItem;

/**
 * Implementing every listener interface lets the billing client deliver all of its responses back
 * to this one instance.
 */
public final class SamsungBilling extends BaseBilling implements Handler.Callback,
        AuditCallback, ConsumeCallback, ProductCallback,
        AcknowledgeCallback, PaymentCallback {
    private final Runnable auditTask;
    private final Runnable queryTask;
    private final String storeName = "Samsung";
    private final Runnable syncTask;
    private final Handler handler;
    private final PollTimer auditTimer;
    private final PollTimer syncTimer;
    /**
     * Keyed by the sku with its prefix stripped, and filled only by onGetProducts; requestPrice
     * and purchase read it, so a purchase fails until a product query has succeeded.
     */
    private final Map productDetails;
    /**
     * Maps purchase id to uid; syncPending only acts on ids that are also in pendingPurchaseIds.
     */
    private final Map pendingConsume;
    /**
     * Filled by both unpack methods with purchase id to uid, and emptied by onAcknowledgePurchases
     * on success or on codes 1 to 4.
     */
    private final Map pendingAcknowledge;
    /**
     * Purchase ids whose consume or acknowledge is still outstanding; once it is empty, the next
     * sync tick stops syncTimer.
     */
    private final Set<String> pendingPurchaseIds = new HashSet<>();
    private boolean connected = false;
    private BillingClient billingClient = null;
    private boolean started;
    /**
     * Period of syncTimer; audits use BaseBilling.AUDIT_INTERVAL instead.
     */
    private static final long POLL_INTERVAL = TimeUtils.seconds(15);
    /**
     * Purchase dates arrive as text in this pattern and are converted to epoch milliseconds in the
     * unpack methods.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());

    static {
        // A fixed zone makes the parsed epoch time the same whatever zone the device is set to.
        DATE_FORMAT.setTimeZone(java.util.TimeZone.getTimeZone("Europe/London"));
    }

    /**
     * The timers are only built here; connect() starts them, so no polling happens before start().
     */
    SamsungBilling(Context context, Map features, PurchaseListener listener) {
        super(context, features, listener);
        auditTask = () -> queryOwnedItems();
        queryTask = this::queryProducts;
        this.syncTask = () -> syncPending();
        productDetails = new HashMap();
        pendingConsume = new HashMap();
        pendingAcknowledge = new HashMap();
        // Using the main looper means the timers, queryTask and the removal of callbacks in
        // connect and disconnect all run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);
        auditTimer = new PollTimer.Builder()
                .handler(handler)
                .task(auditTask)
                .interval(BaseBilling.AUDIT_INTERVAL)
                .build();
        syncTimer = new PollTimer.Builder()
                .handler(handler)
                .task(syncTask)
                .interval(POLL_INTERVAL)
                .build();
    }

    /**
     * Restarts syncing so that the acknowledge which unpackPurchase just queued is sent on the
     * next tick.
     */
    private void onPaymentComplete(PurchaseItem item) {
        syncTimer.start();
    }

    /**
     * Does one step per tick: if any pending id needs consuming, it sends that and returns, so
     * acknowledges go out on a later tick. With ids {x} and pendingAcknowledge {x, y}, only x is
     * acknowledged.
     */
    private void syncPending() {
        if (pendingPurchaseIds.isEmpty()) {
            syncTimer.stop();
        } else if (isConnected()) {
            Set remaining = intersect(pendingConsume.keySet(), pendingPurchaseIds);
            if (!remaining.isEmpty()) {
                billingClient.consumeItems(String.join(",", remaining), this);
                return;
            }

            remaining = intersect(pendingAcknowledge.keySet(), pendingPurchaseIds);
            // If acknowledgeItems returns false, these ids are dropped from the pending set, so
            // later ticks do not send them again.
            if (!remaining.isEmpty() && !billingClient.acknowledgeItems(String.join(",", remaining), this)) {
                pendingPurchaseIds.removeAll(remaining);
            }

        } else {
            syncTimer.cancel();
        }
    }

    /**
     * Clears every posted callback and message on the shared handler, including a queued
     * queryTask, before dropping the client.
     */
    private void disconnect() {
        handler.removeCallbacksAndMessages(null);
        if (isConnected()) {
            billingClient = null;
            connected = false;
        }

    }

    private AdsConfig.PriceInfo toProductInfo(ProductDetails details) {
        return new AdsConfig.PriceInfo(details.getProductName(), details.getPrice(), details.getCurrencyCode());
    }

    /**
     * The guard makes repeated calls do nothing while connected. The product query is posted 10 ms
     * later, not run inline, and queryProducts removes it if it is called directly first.
     */
    private void connect() {
        if (started && !isConnected()) {
            connected = true;
            handler.removeCallbacksAndMessages(null);
            billingClient = BillingClient.create(appContext);
            auditTimer.start();
            syncTimer.start();
            handler.postDelayed(queryTask, 10L);
        }
    }

    /**
     * Copies a so that neither input is changed; for example, {a, b, c} and {b, d} give {b}.
     */
    private Set intersect(Set a, Set b) {
        Set result = new HashSet(a);
        result.retainAll(b);
        return result;
    }

    private String prefixedSku(SkuKey key) {
        return addPrefix(key.sku);
    }

    /**
     * Requests every owned item; the result arrives in onAuditPurchases.
     */
    private void queryOwnedItems() {
        if (!isConnected()) {
            return;
        }

        billingClient.auditItems("all", this);
    }

    /**
     * Returns null on a JSONException, and onAuditPurchases then skips that entry.
     */
    private JSONObject unpackAuditEntry(AuditEntry item) {
        try {
            JSONObject object = new JSONObject();
            object.put("isFromAudit", true);
            object.put("userId", prefs.getString("pAcId", "0"));
            String sku = stripPrefix(item.getProductId());
            object.put("sku", sku);
            // extractFields may supply uid from the purchase's extra data; if it doesn't, the sku
            // is used as the uid.
            extractFields(item.getExtraData(), object);
            if (!object.has("uid")) {
                object.put("uid", sku);
            }

            object.put("purchaseToken", item.getPurchaseId());

            try {
                Date date = DATE_FORMAT.parse(item.getPurchaseDate());
                // A null parse result falls back to the current time, and so does a parse
                // exception; a non-positive time is not stored.
                long purchaseTime = date == null ? System.currentTimeMillis() : date.getTime();
                if (purchaseTime > 0L) {
                    object.put("purchaseTime", purchaseTime);
                }
            } catch (Exception parseError) {
                object.put("purchaseTime", System.currentTimeMillis());
            }

            // An audited item is queued for acknowledge only when both the flag and the state say
            // it is unacknowledged.
            if (!item.isAcknowledged() && item.getAcknowledgeState() == AcknowledgeInfo.AcknowledgeStatus.NOT_ACKNOWLEDGED) {
                pendingAcknowledge.put(item.getPurchaseId(), object.optString("uid", sku));
                pendingPurchaseIds.add(item.getPurchaseId());
            }

            // Build the order id from product id and purchase time when the purchase id cannot be used
            String orderId = item.getPurchaseId();
            if (IdFormatter.isGenerated(orderId)) {
                // For example, product "p" with purchaseTime 1000 gives the order id "p:1000".
                orderId = item.getProductId() + ":" + object.getLong("purchaseTime");
                object.put("hasGeneratedId", true);
            }

            object.put("orderId", orderId);
            return object;

        } catch (JSONException e) {
            Log.e("SamsungBilling", "unpackAuditEntry: JSON exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Works like unpackAuditEntry, except that isFromAudit is false and only isAcknowledged()
     * decides whether the purchase is queued for acknowledge.
     */
    private JSONObject unpackPurchase(PurchaseItem item) {
        try {
            JSONObject object = new JSONObject();
            object.put("isFromAudit", false);
            object.put("userId", prefs.getString("pAcId", "0"));
            String sku = stripPrefix(item.getProductId());
            object.put("sku", sku);
            extractFields(item.getExtraData(), object);
            if (!object.has("uid")) {
                object.put("uid", sku);
            }

            object.put("purchaseToken", item.getPurchaseId());

            try {
                Date date = DATE_FORMAT.parse(item.getPurchaseDate());
                long purchaseTime = date == null ? System.currentTimeMillis() : date.getTime();
                if (purchaseTime > 0L) {
                    object.put("purchaseTime", purchaseTime);
                }
            } catch (Exception parseError) {
                object.put("purchaseTime", System.currentTimeMillis());
            }

            boolean acknowledged = item.isAcknowledged();
            if (!acknowledged) {
                pendingAcknowledge.put(item.getPurchaseId(), object.optString("uid", sku));
                pendingPurchaseIds.add(item.getPurchaseId());
            }

            // Build the order id from product id and purchase time when the purchase id cannot be used
            String orderId = item.getPurchaseId();
            if (IdFormatter.isGenerated(orderId)) {
                orderId = item.getProductId() + ":" + object.getLong("purchaseTime");
                object.put("hasGeneratedId", true);
            }

            object.put("orderId", orderId);
            return object;
        } catch (JSONException e) {
            Log.e("SamsungBilling", "unpackPurchase: JSON exception: " + e.getMessage());
        }
        return null;
    }

    private void reportProduct(AdsConfig config, String uid, int freeImages, ProductDetails details) {
        config.reportDetails(uid, freeImages, details.getProductName(), details.getPrice(), details.getCurrencyCode());
    }

    /**
     * Removes any delayed queryTask so that a direct call is not repeated. When connected, it adds
     * noAdsProduct, prefixes each sku and joins the distinct results with commas; when
     * disconnected, every pending key reports "failed" under its uidAlias.
     */
    public void queryProducts() {
        handler.removeCallbacks(queryTask);
        if (!pendingSkus.isEmpty()) {
            AdsConfig config = AdsConfig.getInstance();
            if (isConnected()) {
                pendingSkus.add(noAdsProduct);
                String products = pendingSkus.stream()
                        .map(k -> prefixedSku(k))
                        .distinct()
                        .collect(Collectors.joining(","));
                billingClient.queryProducts(products, this);
            } else {
                for (SkuKey key : pendingSkus) {
                    config.reportStatus(key.uidAlias, key.freeImages, "failed");
                }
            }
        }

    }

    /**
     * A whole-call error only logs and leaves the ids pending for the next sync tick. Per item,
     * code 0 or codes 1 to 4 clear the id, while other codes keep it for retry. getSku() is
     * treated as the purchase id.
     */
    @Override
    public void onConsumePurchasedItems(BillingResult result, ArrayList items) {
        int errorCode = result.getCode();
        if (errorCode != 0) {
            Log.e("SamsungBilling", "onConsumePurchasedItems: Error Code: - " + errorCode + " - " + result.getMessage());
        } else if (items != null) {
            for (Object object : items) {
                ConsumeResult consumeResult = (ConsumeResult) object;
                int code = consumeResult.getCode();
                if (code == 0) {
                    String purchaseId = consumeResult.getSku();
                    pendingPurchaseIds.remove(purchaseId);
                    pendingConsume.remove(purchaseId);
                } else {

                    if (code == 1 || code == 2 || code == 3 || code == 4) {
                        String purchaseId = consumeResult.getSku();
                        pendingPurchaseIds.remove(purchaseId);
                        pendingConsume.remove(purchaseId);
                    }

                    Log.e("SamsungBilling", "onConsumePurchasedItems: Failed - " + consumeResult.getMessage());
                }
            }
        } else {
            Log.e("SamsungBilling", "onConsumePurchasedItems: NULL list returned");
        }

    }

    /**
     * Handles acknowledge results with the same rules as onConsumePurchasedItems, but clears
     * pendingAcknowledge instead.
     */
    @Override
    public void onAcknowledgePurchases(BillingResult result, ArrayList items) {
        int errorCode = result.getCode();
        if (errorCode != 0) {
            Log.e("SamsungBilling", "onAcknowledgePurchases: Error Code: - " + errorCode + " - " + result.getMessage());
        } else if (items != null) {
            for (Object object : items) {
                AcknowledgeResult acknowledgeResult = (AcknowledgeResult) object;
                int code = acknowledgeResult.getCode();
                if (code == 0) {
                    String purchaseId = acknowledgeResult.getSku();
                    pendingPurchaseIds.remove(purchaseId);
                    pendingAcknowledge.remove(purchaseId);
                } else {

                    if (code == 1 || code == 2 || code == 3 || code == 4) {
                        String purchaseId = acknowledgeResult.getSku();
                        pendingPurchaseIds.remove(purchaseId);
                        pendingAcknowledge.remove(purchaseId);
                    }

                    Log.e("SamsungBilling", "onAcknowledgePurchases: Failed - " + acknowledgeResult.getMessage());
                }
            }
        } else {
            Log.e("SamsungBilling", "onAcknowledgePurchases: NULL list returned");
        }

    }

    /**
     * On failure or a null list nothing happens and auditTimer keeps polling; the first successful
     * audit stops it. Entries that fail to unpack are left out of the forwarded array.
     */
    @Override
    public void onAuditPurchases(BillingResult result, ArrayList items) {
        if (result.getCode() == 0 && items != null) {
            JSONArray array = new JSONArray();
            for (Object object : items) {
                JSONObject json = unpackAuditEntry((AuditEntry) object);
                if (json == null) {
                    continue;
                }

                array.put(json);
            }

            UserDataManager.getInstance(appContext).registerAuditResult(null, "samsung", array);
            auditTimer.stop();
        }

    }

    /**
     * Details are stored under the stripped sku, so a later query replaces earlier entries;
     * applyProductDetails turns each one into a PriceInfo through toProductInfo.
     */
    @Override
    public void onGetProducts(BillingResult result, ArrayList items) {
        if (result.getCode() == 0) {
            if (items != null) {
                for (Object object : items) {
                    ProductItem item = (ProductDetails) object;
                    String sku = stripPrefix(item.getProductId());
                    productDetails.put(sku, item);
                }
                applyProductDetails(productDetails,
                        details -> toProductInfo((ProductDetails) details));
            }
        } else {
            Log.e("SamsungBilling", "onGetProducts: Error response returned - " + result.getMessage());
            AdsConfig.getInstance().failPending(pendingSkus);
        }

    }

    /**
     * Maps status codes: -1013, -1011, -1009 and -1008 report SERVICE_UNAVAILABLE, -1003 reports
     * ITEM_ALREADY_OWNED, 0 with an item records the purchase, and any other code reports FAILED.
     */
    @Override
    public void onPayment(BillingResult status, PurchaseItem item) {
        int errorCode = status.getCode();

        if (errorCode != -1013 && errorCode != -1011) {
            if (errorCode == -1003) {
                reportError(productId, BaseBilling.BillingError.ITEM_ALREADY_OWNED);
            } else if (errorCode == 0) {
                if (item != null) {
                    JSONArray array = new JSONArray();
                    JSONObject object = unpackPurchase(item);

                    if (object == null) {
                        return;
                    }

                    array.put(object);
                    String uid = object.optString("uid");
                    int freeImages = object.optInt("freeImages");
                    // The discount is worked out against the same uid's price entry with zero free
                    // images.
                    recordPurchase(uid);
                    AdsConfig config = AdsConfig.getInstance();
                    AdsConfig.PriceInfo info = config.getOrCreateProduct(uid, freeImages);
                    AdsConfig.PriceInfo freeProduct = config.getProduct(uid, 0);
                    Transaction transaction = (new Transaction.TransactionBuilder("samsung", item.getPurchaseId(), info))
                            .setDiscount(info
                                    .discountFrom(freeProduct))
                            .setCoupon(countryCode)
                            .setReference(coupon)
                            .build(appContext);
                    if (listener != null) {
                        listener.onPurchase(uid, transaction);
                    }

                    // Runs after the listener has been notified, so the pending acknowledge starts
                    // syncing only once the purchase has been reported.
                    onPaymentComplete(item);
                    UserDataManager.getInstance(appContext).registerPurchaseResult(null, "samsung", array);
                } else {
                    Log.e("SamsungBilling", "onPayment: NULL status returned");
                }
            } else if (errorCode != -1009 && errorCode != -1008) {
                reportError(productId, BaseBilling.BillingError.FAILED);
                Log.e("SamsungBilling", "onPayment: Error Code: - " + errorCode + " - " + status.getMessage());
            } else {
                reportError(productId, BaseBilling.BillingError.SERVICE_UNAVAILABLE);
                Log.e("SamsungBilling", "onPayment: Error Code: - " + errorCode + " - " + status.getMessage());
            }
        } else {
            reportError(productId, BaseBilling.BillingError.SERVICE_UNAVAILABLE);
            Log.e("SamsungBilling", "onPayment: Error Code: - " + errorCode + " - " + status.getMessage());
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        return true;
    }

    @Override
    boolean isConnected() {
        return connected && billingClient != null;
    }

    @Override
    void start() {
        started = true;
        connect();
    }

    @Override
    void stop() {
        started = false;
        disconnect();
    }

    /**
     * For zero free images, details already cached are reported at once; otherwise a SkuKey(uid,
     * 0) is queued and queried. A nonzero count queues nothing and only triggers a query for keys
     * already pending, or reports "failed" when disconnected.
     */
    @Override
    public void requestPrice(String uid, int freeImages) {
        AdsConfig config = AdsConfig.getInstance();
        if (freeImages == 0) {
            ProductDetails details = (ProductDetails) productDetails.get(uid);
            if (details != null) {
                reportProduct(config, uid, 0, details);
                return;
            }
        }

        if (freeImages == 0) {
            pendingSkus.add(new SkuKey(uid, 0));
        }

        if (isConnected()) {
            handler.removeCallbacks(queryTask);
            queryProducts();
        } else {
            config.reportStatus(uid, freeImages, "failed");
        }

    }

    /**
     * super.purchase runs first, even when the method then returns false. The metadata joins uid,
     * stored userId, coinsSpent and freeImages with commas before encoding, and the outcome
     * arrives in onPayment.
     */
    @Override
    public boolean purchase(Activity activity, String uid, int coinsSpent, int freeImages, String userId, String utmSource) {
        super.purchase(activity, uid, coinsSpent, freeImages, userId, utmSource);
        if (!isConnected()) {
            return false;
        } else {
            ProductItem product = (ProductDetails) productDetails.get(uid);
            if (product == null) {
                Log.e("SamsungBilling", "requestPurchase: Failed, Sku Details not found");
                return false;
            } else {
                String metadata = encodeValue(IdFormatter.buildQuery(",", "uid", uid, "userId", PreferenceDefaults.getPreferences(appContext).getString("pAcId", ""), "coinsSpent", coinsSpent, "freeImages", freeImages));
                billingClient.requestPayment(product.getProductId(), metadata, this);
                return true;
            }
        }
    }
}
