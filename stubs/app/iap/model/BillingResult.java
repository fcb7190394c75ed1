/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap.model;

/** Outcome of a request: code 0 is success. */
public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
