/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap.model;

import app.iap.helper.AcknowledgeInfo;

/** A held purchase as an audit lists it. */
public class AuditEntry extends PurchaseItem {
    public AuditEntry(PurchaseItem item) {
        super(item.getProductId(), item.getPurchaseId(), item.getExtraData(), item.getPurchaseDate());
        acknowledged = item.isAcknowledged();
    }

    public AcknowledgeInfo.AcknowledgeStatus getAcknowledgeState() {
        return isAcknowledged() ? AcknowledgeInfo.AcknowledgeStatus.ACKNOWLEDGED
                : AcknowledgeInfo.AcknowledgeStatus.NOT_ACKNOWLEDGED;
    }
}
