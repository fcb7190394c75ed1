/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap.model;

/** A purchase the store holds; its date reads "yyyy.MM.dd HH:mm:ss". */
public class PurchaseItem extends ProductItem {
    private final String purchaseId;
    private final String extraData;
    private final String purchaseDate;
    boolean acknowledged = false;

    public PurchaseItem(String productId, String purchaseId, String extraData, String purchaseDate) {
        super(productId);
        this.purchaseId = purchaseId;
        this.extraData = extraData;
        this.purchaseDate = purchaseDate;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** Marks the purchase acknowledged; the client does this when asked to. */
    public void acknowledge() {
        acknowledged = true;
    }
}
