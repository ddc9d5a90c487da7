// Stand-in for the IranApps store app's billing service (the store's device part), for tests.
// It answers unpaid: its buy screen reports "canceled" and consumePurchase fails, unless a test
// sets paid. Bind it with shadowOf(application).setComponentNameAndServiceForBindServiceForIntent.
package store;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import ir.tgbs.iranapps.billing.IranAppsIabService;

import java.util.ArrayList;

public class IranAppsStoreService extends Service {

    public static final String PACKAGE = "ir.tgbs.android.iranapp";

    // test-only: the store reports a paid purchase and lets it be consumed
    public static boolean paid;

    // what the store's buy screen hands back to onActivityResult (request code 1001)
    public static Intent buyResult() {
        Intent data = new Intent();
        if (!paid) {
            data.putExtra("RESPONSE_CODE", 1); // user canceled: unpaid
            return data;
        }
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"tamasgoo2\",\"purchaseToken\":\"test-token\"}");
        data.putExtra("INAPP_DATA_SIGNATURE", "");
        return data;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IranAppsIabService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Intent buy = new Intent().setPackage(PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(IranAppsStoreService.this, 0,
                        buy, PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return paid ? 0 : 8; // 8: item not owned
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                return bundle;
            }
        };
    }
}
