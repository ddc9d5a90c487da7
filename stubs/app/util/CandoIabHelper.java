// Stand-in for the Cando store's in-app billing library (util.CandoIabHelper); answers unpaid
// like IabHelper.
package util;

import android.content.Context;

public class CandoIabHelper extends IabHelper {

    public CandoIabHelper(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
        storePackage = "com.ada.market";
    }

    public void startSetup(OnIabSetupFinishedListener listener, int requestCode) {
        startSetup(listener);
    }
}
