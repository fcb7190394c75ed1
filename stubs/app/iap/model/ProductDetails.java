/*
 * Stand-in for the Samsung in-app purchase SDK (not served by any registry), written from
 * SamsungBilling's calls. It answers unpaid: it holds no products and no purchases unless a
 * test's own call adds them.
 */
package app.iap.model;

public class ProductDetails extends ProductItem {
    private final String productName;
    private final double price;
    private final String currencyCode;

    public ProductDetails(String productId, String productName, double price, String currencyCode) {
        super(productId);
        this.productName = productName;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String getProductName() {
        return productName;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
