// Stand-in for the IranApps store's billing AIDL interface, in the shape AIDL compiles to, with
// only the calls the app makes. asInterface serves an in-process Stub only (no remote proxy).
// The store side that answers (unpaid) is a stand-in among the tests (stubs/host/store).
package ir.tgbs.iranapps.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IranAppsIabService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
                        String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IranAppsIabService {
        private static final String DESCRIPTOR = "ir.tgbs.iranapps.billing.IranAppsIabService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IranAppsIabService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IranAppsIabService) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
