/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap.model;

public class AcknowledgeResult extends ConsumeResult {
    public AcknowledgeResult(int code, String message, String sku) {
        super(code, message, sku);
    }
}
