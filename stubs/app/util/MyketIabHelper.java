// Stand-in for the Myket store's in-app billing library (util.MyketIabHelper); answers unpaid
// like IabHelper.
package util;

import android.content.Context;

public class MyketIabHelper extends IabHelper {

    public MyketIabHelper(Context ctx, String base64PublicKey) {
        super(ctx, base64PublicKey);
        storePackage = "ir.mservices.market";
    }
}
