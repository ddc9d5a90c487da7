// Stand-in for the store's in-app billing library (util.Purchase). The billing stand-ins never
// make one: only a test does, to set a paid purchase (IabHelper.paidPurchase).
package util;

public class Purchase {
    private String mSku;
    private String mOriginalJson;

    public Purchase(String sku, String originalJson) {
        mSku = sku;
        mOriginalJson = originalJson;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
