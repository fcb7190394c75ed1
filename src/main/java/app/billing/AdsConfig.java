/*
 * Collects what the billing code reports about each product variant: a PriceInfo and a status
 * string, both keyed by key(uid, freeImages), and offer counts keyed by plain uid. Billing classes
 * call setPrice, reportDetails or setPriceInfo when a price arrives. They call updateStatus,
 * reportStatus or failPending when a request ends without one. Every path ends in setPriceInfo or
 * reportStatus, which hold the instance lock. getProduct and getOrCreateProduct read the prices
 * back, and the second stores a placeholder when no price was reported.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.syvorio.mahjong.ApplicationBase;

/**
 * What the stores report about the products: prices and the status of price requests. Each price
 * string is also written to the "PricePreferences" file under the product's uid, where the shop
 * reads it.
 */
public final class AdsConfig {
    /**
     * Volatile, so the double-checked creation in getInstance never hands another thread a
     * half-built object.
     */
    private static volatile AdsConfig instance;

    private final Map<String, PriceInfo> products = new HashMap<>();
    /**
     * Last status per key, such as "priced" after setPriceInfo or "failed" after failPending; a
     * later report replaces it.
     */
    private final Map<String, String> statuses = new HashMap<>();
    /**
     * Keyed by the plain uid, not by key(uid, freeImages) like the two maps above.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    /** A product's price as a store reports it. */
    public static final class PriceInfo {
        public final String priceString;
        public final double price;
        public final String currencyCode;

        public PriceInfo(String priceString, double price, String currencyCode) {
            this.priceString = priceString;
            this.price = price;
            this.currencyCode = currencyCode;
        }

        /**
         * @return how much cheaper this is than the other price, 0 when it is not or there is none
         */
        public double discountFrom(PriceInfo other) {
            // With this at 2.99 and other at 4.99 the result is 2.00; with other at 1.99 it is 0.
            return (other != null && other.price > price) ? other.price - price : 0;
        }
    }

    public static AdsConfig getInstance() {
        if (instance == null) {
            synchronized (AdsConfig.class) {
                if (instance == null) instance = new AdsConfig();
            }
        }
        return instance;
    }

    /**
     * The billing manager registers here; no price event is sent to listeners in this build, so
     * nothing is kept.
     */
    public void addListener(BaseBilling.PurchaseListener listener) {
    }

    /**
     * How often an offer was made; the opening menu resets it when it offers an item again.
     */
    public synchronized void setCount(String uid, int count) {
        counts.put(uid, count);
    }

    public void updateStatus(String uid, int freeImages, String status) {
        reportStatus(uid, freeImages, status);
    }

    public synchronized void reportStatus(String uid, int freeImages, String status) {
        statuses.put(key(uid, freeImages), status);
    }

    public void failPending(Set<SkuKey> pending) {
        for (SkuKey key : pending) reportStatus(key.uidAlias, key.freeImages, "failed");
    }

    public void setPrice(String uid, int freeImages, String priceString, double price, String currencyCode) {
        setPriceInfo(uid, freeImages, new PriceInfo(priceString, price, currencyCode));
    }

    public void reportDetails(String uid, int freeImages, String priceString, double price, String currencyCode) {
        setPrice(uid, freeImages, priceString, price, currencyCode);
    }

    public synchronized void setPriceInfo(String uid, int freeImages, PriceInfo info) {
        String key = key(uid, freeImages);
        products.put(key, info);
        statuses.put(key, "priced");
        Context context = ApplicationBase.getInstance();
        SharedPreferences prices = context.getSharedPreferences("PricePreferences", Context.MODE_PRIVATE);
        // The preference key is the same key the maps use, so the variant with 3 free images is
        // stored under "no_ads:3". apply() writes in the background, after the maps are already
        // updated.
        prices.edit().putString(key, info.priceString).apply();
    }

    /**
     * @return the reported price, or null when none was reported
     */
    public synchronized PriceInfo getProduct(String uid, int freeImages) {
        return products.get(key(uid, freeImages));
    }

    /**
     * @return the reported price, or a free one in USD while none was reported
     */
    public synchronized PriceInfo getOrCreateProduct(String uid, int freeImages) {
        // computeIfAbsent stores the placeholder, so getProduct also returns it afterwards instead
        // of null, until setPriceInfo replaces it.
        return products.computeIfAbsent(key(uid, freeImages), k -> new PriceInfo("", 0, "USD"));
    }

    public PriceInfo getPriceInfo(String uid, int freeImages) {
        return getOrCreateProduct(uid, freeImages);
    }

    /**
     * "no_ads" for the plain product, "no_ads:3" for its variant with 3 free images.
     */
    private static String key(String uid, int freeImages) {
        return freeImages == 0 ? uid : uid + ":" + freeImages;
    }
}
