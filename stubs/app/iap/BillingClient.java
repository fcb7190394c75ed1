/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import app.iap.listener.AcknowledgeCallback;
import app.iap.listener.AuditCallback;
import app.iap.listener.ConsumeCallback;
import app.iap.listener.PaymentCallback;
import app.iap.listener.ProductCallback;
import app.iap.model.AcknowledgeResult;
import app.iap.model.AuditEntry;
import app.iap.model.BillingResult;
import app.iap.model.ConsumeResult;
import app.iap.model.ProductDetails;
import app.iap.model.PurchaseItem;

/**
 * The store's client. Replies arrive on the main thread. Products, payments the user would
 * complete, and purchases exist only when a test adds them.
 */
public final class BillingClient {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final Set<String> payments = new HashSet<>();
    private static final Map<String, PurchaseItem> purchases = new LinkedHashMap<>();
    private static int nextPurchase = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient() {
    }

    public static BillingClient create(Context context) {
        return new BillingClient();
    }

    /** Test setup: the store sells this product. */
    public static synchronized void addProduct(String productId, String name, double price, String currencyCode) {
        products.put(productId, new ProductDetails(productId, name, price, currencyCode));
    }

    /** Test setup: the user will pay for the next purchase of this product. */
    public static synchronized void addPayment(String productId) {
        payments.add(productId);
    }

    /** Test setup: the store holds nothing. */
    public static synchronized void reset() {
        products.clear();
        payments.clear();
        purchases.clear();
    }

    /** @param productIds comma-separated product ids */
    public void queryProducts(String productIds, ProductCallback callback) {
        ArrayList<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String id : productIds.split(",")) {
                if (products.containsKey(id)) found.add(products.get(id));
            }
        }
        handler.post(() -> callback.onGetProducts(new BillingResult(0, "OK"), found));
    }

    /**
     * Buys a product: it fails (-1000) unless the store sells it and the user pays, and an item
     * still held can't be bought again (-1003).
     */
    public void requestPayment(String productId, String extraData, PaymentCallback callback) {
        BillingResult result;
        PurchaseItem item = null;
        synchronized (BillingClient.class) {
            boolean held = purchases.values().stream().anyMatch(p -> p.getProductId().equals(productId));
            if (held) {
                result = new BillingResult(-1003, "Item already owned");
            } else if (!products.containsKey(productId) || !payments.remove(productId)) {
                result = new BillingResult(-1000, "Payment failed");
            } else {
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                item = new PurchaseItem(productId, "P" + (nextPurchase++), extraData, format.format(new Date()));
                purchases.put(item.getPurchaseId(), item);
                result = new BillingResult(0, "OK");
            }
        }
        PurchaseItem paid = item;
        handler.post(() -> callback.onPayment(result, paid));
    }

    /** Lists the purchases the store holds. */
    public void auditItems(String type, AuditCallback callback) {
        ArrayList<AuditEntry> entries = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (PurchaseItem item : purchases.values()) entries.add(new AuditEntry(item));
        }
        handler.post(() -> callback.onAuditPurchases(new BillingResult(0, "OK"), entries));
    }

    /** Uses up the purchases: the store holds them no more. */
    public void consumeItems(String purchaseIds, ConsumeCallback callback) {
        ArrayList<ConsumeResult> results = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String id : purchaseIds.split(",")) {
                boolean held = purchases.remove(id) != null;
                results.add(new ConsumeResult(held ? 0 : 1, held ? "OK" : "Not owned", id));
            }
        }
        handler.post(() -> callback.onConsumePurchasedItems(new BillingResult(0, "OK"), results));
    }

    /** @return false when none of the purchase ids is held, so nothing was sent */
    public boolean acknowledgeItems(String purchaseIds, AcknowledgeCallback callback) {
        ArrayList<AcknowledgeResult> results = new ArrayList<>();
        List<String> ids = Arrays.asList(purchaseIds.split(","));
        synchronized (BillingClient.class) {
            if (ids.stream().noneMatch(purchases::containsKey)) return false;
            for (String id : ids) {
                PurchaseItem item = purchases.get(id);
                if (item != null) item.acknowledge();
                results.add(new AcknowledgeResult(item != null ? 0 : 1, item != null ? "OK" : "Not owned", id));
            }
        }
        handler.post(() -> callback.onAcknowledgePurchases(new BillingResult(0, "OK"), results));
        return true;
    }
}
