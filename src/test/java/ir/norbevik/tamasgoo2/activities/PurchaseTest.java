/*
 * Robolectric tests for the purchase flow: PayActivity, activation by code, and the per-market pay
 * screens. Markets are simulated by installing packages into the shadow package manager. The
 * static switches IabHelper.paidPurchase and IranAppsStoreService.paid decide whether a payment
 * succeeds, and a VoiceServer logs the set_buy, recover and active_code calls. The checks read
 * alerts, toasts, started activities and the buy_state, buy_consumed and active settings. Because
 * those switches and DataHolder.market_name are static, reset restores them after every test.
 */
package ir.norbevik.tamasgoo2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.tgbs.iranapps.billing.IranAppsIabService;
import server.VoiceServer;
import store.IranAppsStoreService;
import util.IabHelper;
import util.Purchase;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Only set by tests that need a server, so reset stops it only when present.
     */
    VoiceServer server;

    @After
    public void reset() {
        if (server != null) server.stop();
        IabHelper.paidPurchase = null;
        IranAppsStoreService.paid = false;
        DataHolder.market_name = "Bazaar";
    }

    /**
     * Idles the main looper after setup so any dialog or finish posted during creation has
     * happened before checks.
     */
    static <T extends Activity> T open(Class<T> c, Intent i) {
        T a = Robolectric.buildActivity(c, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Clicks the view and returns the class name of the activity it started, or null when none was
     * started.
     */
    static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for an alert other than the loading one; its message. */
    static String alert() throws Exception {
        // The wait's result is not checked, so if no such alert appears the message of whatever
        // dialog is latest is read instead.
        Host.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Installs each package name with an empty ApplicationInfo, which is how a market app is made
     * present.
     */
    static void install(String... pkgs) {
        for (String pkg : pkgs) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkg;
            p.applicationInfo = new ApplicationInfo();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
    }

    /** Buys in the IranApps store stand-in and hands its answer to the screen. */
    static void iranAppsBuy() {
        // Registers a binding so a bindService for this intent reaches the IranAppsStoreService
        // binder. Pay must then ask for an intent-sender result with request code 1001. The result
        // fed back is always RESULT_CANCELED, so the outcome comes from the data of buyResult(),
        // which the tests switch through IranAppsStoreService.paid.
        install(IranAppsStoreService.PACKAGE);
        Intent bind = new Intent(IranAppsIabService.class.getName()).setPackage(IranAppsStoreService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IranAppsStoreService.PACKAGE, IranAppsStoreService.class.getName()),
                Robolectric.buildService(IranAppsStoreService.class).create().get().onBind(bind));
        IranAppsPayActivity a = open(IranAppsPayActivity.class, null);
        a.findViewById(R.id.pay_btn).performClick();
        assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
        shadowOf(a).callOnActivityResult(1001, Activity.RESULT_CANCELED, IranAppsStoreService.buyResult());
    }

    @Test
    public void payScreen() {
        PayActivity a = open(PayActivity.class, null);
        // bazaar_btn leads to BazaarPayActivity while market_name is Bazaar. After it is set to
        // Myket and the screen reopened, it leads to MyketPayActivity.
        assertEquals(BazaarPayActivity.class.getName(), click(a, R.id.bazaar_btn));
        assertEquals(RegisterActivity.class.getName(), click(a, R.id.register_btn));
        assertEquals(ActivationWithCodeActivity.class.getName(), click(a, R.id.active_code_btn));
        DataHolder.market_name = "Myket";
        a = open(PayActivity.class, null);
        assertEquals(MyketPayActivity.class.getName(), click(a, R.id.bazaar_btn));
    }

    @Test
    public void recoverRefused() throws Exception {
        server = Host.server();
        PayActivity a = open(PayActivity.class, null);
        // The server answers the recover call with not found; buy_state stays empty and confirming
        // keeps the screen open.
        click(a, R.id.recover_btn);
        assertTrue(alert().contains("یافت نشد"));
        assertEquals("recover", server.getLog().get(0).action);
        assertEquals("", Settings.getString("buy_state", ""));
        ok();
        assertFalse(a.isFinishing());

        // With the server gone the same button reports no connection and leaves no progress dialog
        // behind.
        server.stop();
        server = null;
        click(a, R.id.recover_btn);
        assertTrue(alert().contains("اینترنت قطع"));
        assertFalse(Host.progressShowing());
    }

    @Test
    public void closesOnceBought() throws Exception {
        Settings.setString("buy_state", "ok_server");
        // buy_state ok_server makes the screen close during creation.
        assertTrue(open(PayActivity.class, null).isFinishing());

        // bought in the market, code pending: a note, then it closes
        Settings.setString("buy_state", "pending_server");
        Settings.setString("buy_from_market", "ok");
        PayActivity a = open(PayActivity.class, null);
        // While a code is pending, the activate-by-code button is hidden, and confirming the note
        // closes the screen.
        assertEquals(View.GONE, a.findViewById(R.id.active_code_btn).getVisibility());
        assertTrue(alert().contains("پنج دقیقه"));
        assertFalse(a.isFinishing());
        ok();
        assertTrue(a.isFinishing());
    }

    @Test
    public void activationWithCode() throws Exception {
        server = Host.server();
        ActivationWithCodeActivity a = open(ActivationWithCodeActivity.class, null);
        a.findViewById(R.id.submit_btn).performClick();
        // An empty code only sets a field error. The first logged hit is the later active_code
        // call, so nothing was sent for the empty code.
        assertNotNull(((TextView) a.findViewById(R.id.code)).getError());

        ((TextView) a.findViewById(R.id.code)).setText("A1B2");
        a.findViewById(R.id.submit_btn).performClick();
        // The server rejects A1B2, so active stays false and buy_state stays empty.
        assertTrue(alert().contains("معتبر نیست"));
        VoiceServer.Hit hit = server.getLog().get(0);
        assertEquals("active_code", hit.action);
        assertEquals("A1B2", hit.params.get("active_code"));
        assertFalse(Settings.getBoolean("active", false));
        assertEquals("", Settings.getString("buy_state", ""));
    }

    @Test
    public void storeMissing() {
        // With no market installed, each of these screens shows an install prompt. Confirming
        // finishes it and starts an ACTION_VIEW intent.
        for (Class<? extends Activity> c : new Class[]{CandoPayActivity.class, MyketPayActivity.class, IranAppsPayActivity.class}) {
            Activity a = open(c, null);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("را نصب نمایید"));
            ok();
            assertTrue(a.isFinishing());
            assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void bazaarMissing() {
        // Without the market package the Bazaar screen only explains and finishes.
        BazaarPayActivity a = open(BazaarPayActivity.class, null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("بازار روی گوشی شما نصب نیست"));
        ok();
        assertTrue(a.isFinishing());
    }

    @Test
    public void unpaid() {
        install("com.farsitel.bazaar", "com.ada.market", "ir.mservices.market");
        for (Class<? extends Activity> c : new Class[]{BazaarPayActivity.class, CandoPayActivity.class, MyketPayActivity.class}) {
            // Resetting toasts makes each pass read the toast raised by its own screen.
            ShadowToast.reset();
            // With paidPurchase null, pay ends in the cancelled toast on each of these three
            // screens.
            click(open(c, null), R.id.pay_btn);
            assertEquals(c.getName(), "فرایند خرید توسط شما لغو شد", ShadowToast.getTextOfLatestToast());
        }
        iranAppsBuy();
        assertEquals("لغو عملیات توسط کاربر.", ShadowToast.getTextOfLatestToast());
        // A cancelled IranApps purchase leaves no progress dialog, no buy_state and no consumed
        // flag.
        assertFalse(Host.progressShowing());
        assertEquals("", Settings.getString("buy_state", ""));
        assertFalse(Settings.getBoolean("buy_consumed", false));
    }

    @Test
    public void paidSetBuyRefused() throws Exception {
        server = Host.server();
        install("com.farsitel.bazaar");
        // The purchase JSON is sent to the server unchanged as the purchase parameter. Even when
        // set_buy is refused, the purchase is consumed and buy_state becomes pending_server.
        IabHelper.paidPurchase = new Purchase("tamasgoo2", "{\"orderId\":\"o1\"}");
        BazaarPayActivity a = open(BazaarPayActivity.class, null);
        click(a, R.id.pay_btn);
        assertTrue(alert().contains("یک خطای نامعلوم"));
        assertEquals("set_buy", server.getLog().get(0).action);
        assertEquals("{\"orderId\":\"o1\"}", server.getLog().get(0).params.get("purchase"));
        assertTrue(Settings.getBoolean("buy_consumed", false));
        assertEquals("pending_server", Settings.getString("buy_state", ""));
        ok();
        assertTrue(a.isFinishing());

        Settings.setString("buy_state", "");
        // The same refusal through the IranApps path sends a purchase containing test-token.
        IranAppsStoreService.paid = true;
        iranAppsBuy();
        assertTrue(alert().contains("یک خطای نامعلوم"));
        assertTrue(server.getLog().get(1).params.get("purchase").contains("test-token"));
        assertEquals("pending_server", Settings.getString("buy_state", ""));
    }

    @Test
    public void activeCodeShown() {
        install("com.farsitel.bazaar", "com.ada.market", "ir.mservices.market", IranAppsStoreService.PACKAGE);
        for (Class<? extends Activity> c : new Class[]{BazaarPayActivity.class, CandoPayActivity.class,
                MyketPayActivity.class, IranAppsPayActivity.class}) {
            // Given an active_code extra, each pay screen shows the code in its info text and
            // hides the pay button.
            Activity a = open(c, new Intent().putExtra("active_code", "K7Q9"));
            assertTrue(c.getName(), text(a, R.id.info).contains("K7Q9"));
            assertEquals(View.GONE, a.findViewById(R.id.pay_btn).getVisibility());
        }
        // a payment that was not consumed: the screen says so
        Settings.setString("buy_from_market", "ok");
        assertTrue(text(open(BazaarPayActivity.class, null), R.id.info).contains("ثبت نشده"));
    }
}
