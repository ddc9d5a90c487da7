// Stand-in for the store's in-app billing library (util.IabHelper). There is no store billing
// here: setup succeeds only when the store's app is installed, as the real library binds to its
// billing service, and every purchase answers unpaid (canceled), unless a test sets
// paidPurchase. No app code sets it.
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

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

    private final Context context;
    protected String storePackage = "com.farsitel.bazaar";

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        boolean installed = true;
        try {
            context.getPackageManager().getPackageInfo(storePackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        listener.onIabSetupFinished(new IabResult(installed ? 0 : 3)); // 3: billing unavailable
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
