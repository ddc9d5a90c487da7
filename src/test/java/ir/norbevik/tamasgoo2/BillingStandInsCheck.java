package ir.norbevik.tamasgoo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import ir.norbevik.tamasgoo2.activities.BazaarPayActivity;
import ir.norbevik.tamasgoo2.activities.CandoPayActivity;
import ir.norbevik.tamasgoo2.activities.IranAppsPayActivity;
import ir.norbevik.tamasgoo2.activities.MyketPayActivity;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.tgbs.iranapps.billing.IranAppsIabService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.IranAppsStoreService;
import util.IabHelper;
import util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class BillingStandInsCheck {

    @After
    public void reset() {
        IabHelper.paidPurchase = null;
        IranAppsStoreService.paid = false;
    }

    static void installStore(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    // waits for an AlertDialog that is not the loading ProgressDialog; returns its message
    static String waitForAlert() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && !(d instanceof ProgressDialog) && d.isShowing()) {
                return String.valueOf(shadowOf(d).getMessage());
            }
            Thread.sleep(10);
        }
        return null;
    }

    void unpaid(Activity a) {
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.findViewById(R.id.pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("فرایند خرید توسط شما لغو شد", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.getBoolean("buy_consumed", false));
        assertFalse(Settings.getBoolean("active", false));
        System.out.println(a.getClass().getSimpleName() + " unpaid toast: " + ShadowToast.getTextOfLatestToast());
    }

    void paid(Activity a) throws Exception {
        IabHelper.paidPurchase = new Purchase("tamasgoo2", "{\"productId\":\"tamasgoo2\",\"purchaseToken\":\"test-token\"}");
        a.findViewById(R.id.pay_btn).performClick();
        String msg = waitForAlert();
        System.out.println(a.getClass().getSimpleName() + " paid alert: " + msg);
        assertNotNull(msg);
        assertTrue(Settings.getBoolean("buy_consumed", false));
        assertEquals("pending_server", Settings.getString("buy_state", ""));
    }

    static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }

    @Test
    public void bazaarUnpaid() {
        unpaid(Robolectric.buildActivity(BazaarPayActivity.class).setup().get());
    }

    @Test
    public void bazaarPaid() throws Exception {
        paid(Robolectric.buildActivity(BazaarPayActivity.class).setup().get());
    }

    @Test
    public void candoNoStore() {
        Robolectric.buildActivity(CandoPayActivity.class).setup();
        System.out.println("cando no store: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void candoUnpaid() {
        installStore("com.ada.market");
        unpaid(Robolectric.buildActivity(CandoPayActivity.class).setup().get());
    }

    @Test
    public void candoPaid() throws Exception {
        installStore("com.ada.market");
        paid(Robolectric.buildActivity(CandoPayActivity.class).setup().get());
    }

    @Test
    public void myketUnpaid() {
        installStore("ir.mservices.market");
        unpaid(Robolectric.buildActivity(MyketPayActivity.class).setup().get());
    }

    @Test
    public void myketPaid() throws Exception {
        installStore("ir.mservices.market");
        paid(Robolectric.buildActivity(MyketPayActivity.class).setup().get());
    }

    static IranAppsPayActivity iranApps() {
        installStore(IranAppsStoreService.PACKAGE);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(IranAppsIabService.class.getName()).setPackage(IranAppsStoreService.PACKAGE);
        IBinder binder = Robolectric.buildService(IranAppsStoreService.class).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IranAppsStoreService.PACKAGE, IranAppsStoreService.class.getName()), binder);
        IranAppsPayActivity a = Robolectric.buildActivity(IranAppsPayActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // onServiceConnected
        a.findViewById(R.id.pay_btn).performClick();
        ShadowActivity.IntentSenderRequest r = shadowOf(a).getLastIntentSenderRequest();
        assertEquals(1001, r.requestCode);
        return a;
    }

    @Test
    public void iranAppsUnpaid() {
        IranAppsPayActivity a = iranApps();
        shadowOf(a).callOnActivityResult(1001, Activity.RESULT_CANCELED, IranAppsStoreService.buyResult());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("iranapps unpaid toast: " + ShadowToast.getTextOfLatestToast());
        assertEquals("لغو عملیات توسط کاربر.", ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.getBoolean("buy_consumed", false));
        assertFalse(Settings.getBoolean("active", false));
    }

    @Test
    public void iranAppsPaid() throws Exception {
        IranAppsStoreService.paid = true;
        IranAppsPayActivity a = iranApps();
        shadowOf(a).callOnActivityResult(1001, Activity.RESULT_OK, IranAppsStoreService.buyResult());
        String msg = waitForAlert();
        System.out.println("iranapps paid alert: " + msg);
        assertNotNull(msg);
        assertTrue(Settings.getBoolean("buy_consumed", false));
    }
}
