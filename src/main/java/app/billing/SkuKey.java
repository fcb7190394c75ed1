/*
 * Identifies one product request by its store sku, the uid alias that results are reported under,
 * and a free-image count. The two-argument constructor uses the sku as its own alias, so
 * isUnaliased is true for it. equals and hashCode use all three fields, so a hash set of keys
 * keeps exactly one copy of an identical request.
 */
package app.billing;

import java.util.Objects;

final class SkuKey {
    final String sku;
    final String uidAlias;
    final int freeImages;

    SkuKey(String sku, String uidAlias, int freeImages) {
        this.sku = sku;
        this.uidAlias = uidAlias;
        this.freeImages = freeImages;
    }

    SkuKey(String sku, int freeImages) {
        this(sku, sku, freeImages);
    }

    public boolean isAliased() {
        return !this.sku.equals(this.uidAlias);
    }

    public boolean isUnaliased() {
        return this.sku.equals(this.uidAlias);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && SkuKey.class == o.getClass()) {
            SkuKey skuKey = (SkuKey) o;
            return this.freeImages == skuKey.freeImages && Objects.equals(this.uidAlias, skuKey.uidAlias) && Objects.equals(this.sku, skuKey.sku);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{this.uidAlias, this.sku, this.freeImages});
    }

    @Override
    public String toString() {
        return "SkuKey{sku='" + this.sku + "', uidAlias='" + this.uidAlias + "', freeImages=" + this.freeImages + "}";
    }
}
