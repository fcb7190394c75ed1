/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap.model;

/** Outcome for one purchase id: code 0 is success, 1 means the id is not held. */
public class ConsumeResult extends BillingResult {
    private final String sku;

    public ConsumeResult(int code, String message, String sku) {
        super(code, message);
        this.sku = sku;
    }

    /** @return the purchase id the result is about */
    public String getSku() {
        return sku;
    }
}
