// Stand-in for the store's in-app billing library (util.IabHelper). There is no store billing
// here: setup succeeds and every purchase answers unpaid (canceled), unless a test sets
// paidPurchase. No app code sets it.
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    // test-only: the purchase the store reports as paid; null (unpaid) by default
    public static Purchase paidPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (paidPurchase == null) {
            listener.onIabPurchaseFinished(new IabResult(1), null); // user canceled: unpaid
        } else {
            listener.onIabPurchaseFinished(new IabResult(0), paidPurchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(0));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
