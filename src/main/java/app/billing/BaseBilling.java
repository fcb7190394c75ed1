/*
 * Shared base for the store-specific billing backends. It holds the application context,
 * entitlements, preferences, the purchase listener and the SKU prefix taken from the features map.
 * It also holds the purchase in progress (productId, coupon, country code), which purchase sets
 * and subclasses read in their result callbacks. Helpers convert SKUs to and from the store's
 * prefixed form, decode packed purchase metadata, copy fetched prices into AdsConfig, grant the
 * no-ads entitlement and show toasts. Transaction and its builder split a price into tax,
 * commission and revenue for the PurchaseListener.
 */
package app.billing;

import app.util.IdFormatter;
import app.util.ResourceLoader;
import app.util.TimeUtils;
import app.util.ValueCodec;

import app.ui.StyledToast;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.syvorio.mahjong.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;

import app.store.Entitlements;
import app.store.PreferenceDefaults;

public abstract class BaseBilling {

    /**
     * Period handed to the subclasses' purchase audit timers.
     */
    static final long        AUDIT_INTERVAL  = TimeUtils.durationMillis(1);
    /**
     * Keys still waiting for price details in backends that use applyProductDetails. A key may
     * carry a uid alias that differs from its store SKU.
     */
    final  Set<SkuKey>       pendingSkus =
            new HashSet<>();

    final SkuKey noAdsProduct =
            new SkuKey("no_ads", 0);

    final Context appContext;
    final Entitlements      entitlements;
    final SharedPreferences prefs;
          /**
           * Set by purchase and read by subclasses when the result arrives. Each new purchase
           * overwrites them, so they describe only the most recent request.
           */
          String       productId   = "";
          String       coupon      = "";
          String       countryCode = "";
    final PurchaseListener listener;
    /**
     * Read from the "skuPrefix" entry of the features map; addPrefix and stripPrefix depend on it.
     */
    private final String     skuPrefix;

    BaseBilling(@NonNull Context context,
                @NonNull Map<String, Object> features,
                @NonNull PurchaseListener listener) {
        appContext = context.getApplicationContext();
        this.listener = listener;
        skuPrefix = (String) features.get("skuPrefix");
        entitlements = Entitlements.getInstance(appContext);
        prefs     = PreferenceDefaults.getPreferences(context);
    }

    abstract boolean isConnected();

    /**
     * Cuts at the first '|', so "gold|2" becomes "gold". A SKU without '|' is returned unchanged.
     */
    private String stripSuffix(@NonNull String sku) {
        int i = sku.indexOf('|');
        if (i < 0) return sku;
        return sku.substring(0, i);
    }

    // The packed record is a decoded, comma separated list of key/value pairs
    void extractFields(@NonNull String meta,
                       @NonNull JSONObject objPurchase) {
        // The blank check runs before and after decoding, so a blank decoded result also ends the
        // method.
        if (IdFormatter.isBlank(meta)) return;
        meta = this.decodeValue(meta);
        if (IdFormatter.isBlank(meta)) return;
        try {
            String[] fields = meta.split(",");
            // Fields pair up as key, value. For example, "uid,abc,freeImages,3" puts uid "abc" and
            // freeImages 3. With an odd count, the last key has no value and the bound i < length
            // - 1 skips it. Pairs with a blank key or value are skipped as well.
            for (int i = 0; i < fields.length - 1; i += 2) {
                String key   = fields[i];
                String value = fields[i + 1];
                if (IdFormatter.isBlank(value)) continue;
                if (IdFormatter.isBlank(key)) continue;
                switch (key) {
                    case "uid":
                    case "userId":
                        objPurchase.put(key, value);
                        break;
                    case "coinsSpent":
                    case "freeImages":
                    case "coinsPurchased":
                        // A non-numeric count throws NumberFormatException, which is caught below.
                        // Processing of the remaining pairs stops, but pairs already written stay
                        // in objPurchase.
                        objPurchase.put(key, Integer.parseInt(value));
                        break;
                    default:
                        Log.w("BillingImplementation",
                                "extractPurchaseComponentsFrom"
                                        + ": unrecognised field in Purchase "
                                        + "record - {" + key
                                        + ": " + value + "}");
                }
            }
        } catch (Exception e) {
            Log.e("BillingImplementation",
                    "extractPurchaseComponentsFrom"
                            + ": invalid packed field - " + e.getMessage());
        }
    }

    /**
     * decodeValue and encodeValue pass the same parameters to ValueCodec.
     */
    public String decodeValue(String value) {
        return ValueCodec.decode(value, 54541L, "CODEC-KEY");
    }

    public String encodeValue(String value) {
        return ValueCodec.encode(value, 54541L, "CODEC-KEY");
    }

    /**
     * Copies fetched details into AdsConfig in two passes over pendingSkus. In the first pass, an
     * aliased key with details has its price stored under the alias. Both the key and a key built
     * from (uidAlias, freeImages) are then removed before the unaliased pass runs. The second pass
     * stores and removes unaliased keys that have details. Keys without details stay pending.
     */
    void applyProductDetails(Map productDetails,
                             Function<Object, AdsConfig.PriceInfo> infoGetter) {
        AdsConfig adsConfig = AdsConfig.getInstance();
        Set<SkuKey> removed = new HashSet<>(pendingSkus.size());
        pendingSkus.stream()
                .filter(SkuKey::isAliased)
                .forEach(key -> {
                    Object dets = productDetails.get(key.sku);
                    if (null != dets) {
                        AdsConfig.PriceInfo priceInfo = infoGetter.apply(dets);
                        adsConfig.setPriceInfo(key.uidAlias,
                                key.freeImages,
                                priceInfo);
                        removed.add(key);
                        removed.add(new SkuKey(key.uidAlias,
                                key.freeImages));
                    }
                });
        // Removal waits until each stream finishes, because removing from the HashSet inside
        // forEach would modify it while it is being iterated.
        pendingSkus.removeAll(removed);
        removed.clear();
        pendingSkus.stream()
                .filter(SkuKey::isUnaliased)
                .forEach(key -> {
                    Object dets = productDetails.get(key.sku);
                    if (null != dets) {
                        AdsConfig.PriceInfo priceInfo = infoGetter.apply(dets);
                        adsConfig.setPriceInfo(key.uidAlias,
                                key.freeImages,
                                priceInfo);
                        removed.add(key);
                    }
                });
        pendingSkus.removeAll(removed);
    }

    /**
     * Only syncable keys produce feedback; any other key returns without a toast.
     */
    void reportError(@NonNull String key, @NonNull BillingError error) {
        if (!Entitlements.isSyncable(key)) return;
        // The item label and the error are looked up, but only a generic toast is shown
        if (Entitlements.isNoAdsKey(key))
            appContext.getString(R.string.unlock_ads);
        error.ordinal();
        StyledToast.show(appContext,
                R.string.failed_purchase,
                StyledToast.Severity.WARNING);
    }

    abstract void start();

    abstract void stop();

    /**
     * Subclasses call this first to record the request. Null coupon or country code becomes empty,
     * and the method always returns true.
     */
    public boolean purchase(Activity activity,
                            @NonNull String uid, int requestCode,
                            int freeImages,
                            String coupon, String countryCode) {
        productId = stripSuffix(uid);
        this.coupon = (coupon == null) ? "" : coupon;
        this.countryCode = (countryCode == null) ? "" : countryCode;
        return true;
    }

    /**
     * Grants only no-ads keys that are syncable: it sets their entitlement to 2 and shows a
     * success toast. Any other SKU is left to the listener.
     */
    void recordPurchase(@NonNull String uid) {
        if (!Entitlements.isSyncable(uid) || !Entitlements.isNoAdsKey(uid)) return;
        entitlements.setEntitlement(uid, 2);
        StyledToast.show(appContext,
                R.string.purchase_succeeded,
                StyledToast.Severity.INFO);
    }

    /**
     * Inverse of addPrefix. With prefix "p.", "p.no_ads" becomes "no_ads". A SKU without the
     * prefix is returned as is, and a blank SKU becomes an empty string.
     */
    String stripPrefix(@NonNull String sku) {
        if (IdFormatter.isBlank(sku)) return "";
        if (sku.startsWith(skuPrefix))
            return sku.substring(skuPrefix.length());
        return sku;
    }

    public abstract void requestPrice(String uid, int freeImages);

    /**
     * null becomes an empty string rather than the bare prefix.
     */
    String addPrefix(String sku) {
        if (null == sku) return "";
        return skuPrefix + sku;
    }

    public interface PurchaseListener {
        void onPurchase(String sku, BaseBilling.Transaction transaction);
    }

    /**
     * Each constant carries a user-facing message, which toString returns.
     */
    enum BillingError {
        CANCELLED("User Cancelled"),
        FAILED("Failed"),
        INVALID_SKU("Invalid item"),
        SERVICE_UNAVAILABLE("Billing Unavailable, Try later"),
        ITEM_ALREADY_OWNED("Item is already owned"),
        ITEM_NOT_OWNED("You do not own this item"),
        PRICE_NOT_FOUND("Expected Price details missing"),
        UNKNOWN("Unknown error");

        private final String message;

        BillingError(String msg) {
            message = msg;
        }

        @NonNull
        @Override
        public String toString() {
            return message;
        }
    }

    /**
     * Purchase data handed to PurchaseListener.onPurchase. The constructor is private, so
     * instances are made through TransactionBuilder.
     */
    public static class Transaction {

        public final String market;
        public final String transactionId;
        public double price    = 0;
        public double tax      = 0;
        public double shipping = 0;
        public double discount = 0;
        public double revenue  = 0;
        public String priceString;
        public String currencyCode = "USD";
        public String reference;
        public String coupon;
        public String source;
        private String countryCode = "";

        private Transaction(String market, String id) {
            this.market = market;
            transactionId = id;
        }

        /**
         * coupon and reference are appended only when non-empty; the builder defaults both to an
         * empty string.
         */
        @NonNull
        @Override
        public String toString() {
            String txnString = "Transaction{market="
                    + market + ", source="
                    + source + ", countryCode="
                    + countryCode + ", priceString="
                    + priceString + ", price="
                    + price + ", currencyCode="
                    + currencyCode + ", tax="
                    + tax + ", shipping="
                    + shipping + ", discount="
                    + discount + ", revenue="
                    + revenue + ", transactionId="
                    + transactionId;
            if (!coupon.isEmpty())
                txnString += ", coupon=" + coupon;
            if (!reference.isEmpty())
                txnString += ", reference=" + reference;
            return txnString + "}";
        }

        public static class TransactionBuilder {
            private final String  market;
            private final String  transactionId;
            private final String  priceString;
            private final double  price;
            private final String  currencyCode;
            private       double  discount    = 0;
            private       String  source;
            private       String  coupon      = "";
            private       String  reference   = "";
            private       String  countryCode = "";

            /**
             * transactionId is normalised through IdFormatter, a blank currency falls back to
             * "USD", and source defaults to market until setSource is called.
             */
            public TransactionBuilder(String market, String transactionId,
                                      String priceString, double price,
                                      String currencyCode) {
                this.market = market;
                this.transactionId = IdFormatter.normalize(transactionId);
                this.priceString = priceString;
                this.price = price;
                this.currencyCode = IdFormatter.isNotBlank(currencyCode)
                        ? currencyCode
                        : "USD";
                source = market;
            }

            /**
             * precision 2 gives factor 100, so 1.6667 becomes 166.67, rounds to 167 and returns
             * 1.67. Any precision below 2 uses factor 10.
             */
            private double roundTo(double value, int precision) {
                double factor = 10;
                for (int i = 1; i < precision; i++)
                    factor *= 10;
                return Math.round(value * factor) / factor;
            }

            @NonNull
            public Transaction build(Context context) {
                Transaction transaction = new Transaction(market, transactionId);
                transaction.priceString = priceString;
                transaction.price = price;
                transaction.currencyCode = currencyCode;
                transaction.discount = discount;
                transaction.source = source;
                transaction.coupon = coupon;
                transaction.reference = reference;
                transaction.countryCode = countryCode;
                // Split a real (non-numeric, localised) price into tax, store commission and revenue
                if ((price > 0) && !priceString.matches("^[.,0-9]+$")) {
                    // Rates come from the "billing" object in rules.json, with the most specific
                    // entry winning: the defaults (tax 0, commission 0.30), then the billing
                    // level, then the market entry, then the country entry. A blank country code
                    // is taken from the device locale.
                    ResourceLoader ldr = ResourceLoader.getInstance();
                    JSONObject    jRules =
                            ldr.loadJson(context, "Json", "rules.json");
                    JSONObject objBilling = jRules.optJSONObject("billing");
                    double tax        = 0;
                    double commission = 0.30;
                    if (null != objBilling) {
                        tax = objBilling.optDouble("tax", 0.0);
                        commission = objBilling.optDouble("commission", 0.30);
                        JSONObject objMarket = objBilling.optJSONObject(market);
                        if (null != objMarket) {
                            tax = objMarket.optDouble("tax", tax);
                            commission = objMarket.optDouble("commission",
                                    commission);
                        }
                        if (IdFormatter.isBlank(countryCode)) {
                            Locale locale = Locale.getDefault();
                            countryCode = locale.getCountry();
                        }
                        if (IdFormatter.isNotBlank(countryCode)) {
                            JSONObject objCountry = objBilling.optJSONObject(countryCode);
                            if (null != objCountry) {
                                tax = objCountry.optDouble("tax", tax);
                                commission = objCountry.optDouble("commission",
                                        commission);
                            }
                        }
                    }
                    // tax is a rate, and adding 1 turns it into a divisor; a rate of -1 would give
                    // zero, so it is reset to 1. Worked example with price 10, rate 0.2 and
                    // commission 0.30: tax = 10 - 10/1.2 = 1.67, shipping = (10 - 1.67) × 0.30 =
                    // 2.499, rounded to 2.50, revenue = 10 - 1.67 - 2.50 = 5.83.
                    tax += 1;
                    if (tax == 0) tax = 1;
                    transaction.tax = roundTo(transaction.price
                            - (transaction.price / tax), 2);
                    // The store commission is stored in shipping and is taken from the price after
                    // tax.
                    transaction.shipping =  roundTo(
                            (transaction.price - transaction.tax) * commission,
                            2);
                    transaction.revenue = transaction.price - transaction.tax
                            - transaction.shipping;
                }
                return transaction;
            }

            public TransactionBuilder setCountryCode(String countryCode) {
                this.countryCode = countryCode;
                return this;
            }

            public TransactionBuilder setCoupon(String coupon) {
                this.coupon = coupon;
                return this;
            }

            public TransactionBuilder setDiscount(double discount) {
                this.discount = discount;
                return this;
            }

            public TransactionBuilder setReference(String reference) {
                this.reference = reference;
                return this;
            }

            public TransactionBuilder setSource(String source) {
                this.source = source;
                return this;
            }

            /**
             * Copies priceString, price and currencyCode from a cached PriceInfo.
             */
            public TransactionBuilder(String market,
                                      String id,
                                      @NonNull AdsConfig.PriceInfo priceInfo) {
                this(market,
                        id,
                        priceInfo.priceString,
                        priceInfo.price,
                        priceInfo.currencyCode);
            }
        }
    }
}
