/*
 * Robolectric tests for RegisterActivity. They fill the name, last name, mobile and e-mail fields,
 * submit, and read field errors or the alerts that follow. A valid submit needs the terms box
 * ticked and then shows a summary dialog. Its positive button sends reg_user to the VoiceServer,
 * and the outcome is either a new alert or the screen finishing. Later checks use the logged
 * request parameters, the registered and name settings, and the next started activity.
 */
package ir.norbevik.tamasgoo2.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ir.norbevik.tamasgoo2.Host;
import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    VoiceServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Fills the fields in the order name, last name, mobile, e-mail; fields beyond the given
     * values are left empty.
     */
    static RegisterActivity open(Intent intent, String... fields) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        int[] ids = {R.id.name, R.id.lastname, R.id.mobile, R.id.email};
        for (int i = 0; i < fields.length; i++) ((TextView) a.findViewById(ids[i])).setText(fields[i]);
        return a;
    }

    /**
     * Presses submit and returns the error now set on the given field, or null.
     */
    static String error(RegisterActivity a, int id) {
        a.findViewById(R.id.submit).performClick();
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Presses the given button on the latest alert, then idles so its effect is visible.
     */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the summary, then waits for the outcome's alert (null when the screen closes). */
    static String confirm(RegisterActivity a) throws Exception {
        a.findViewById(R.id.tick_accept).performClick();
        a.findViewById(R.id.submit).performClick();
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // && binds tighter than ||, so the wait ends on a new non-progress alert or on the screen
        // finishing.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != summary
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || a.isFinishing());
        return a.isFinishing() ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void fieldChecks() {
        Intent i = new Intent();
        // Missing fields are reported one at a time in field order, so each call adds one more
        // value.
        assertTrue(error(open(i), R.id.name).contains("نام خود"));
        assertTrue(error(open(i, "علی"), R.id.lastname).contains("خانوادگی"));
        assertTrue(error(open(i, "علی", "رضایی"), R.id.mobile).contains("شماره موبایل"));
        // Mobiles are rejected at ten digits, at twelve, and at eleven digits beginning 08;
        // 09123456789 passes.
        for (String bad : new String[]{"0912345678", "091234567890", "08123456789"})
            assertTrue(bad, error(open(i, "علی", "رضایی", bad), R.id.mobile).contains("نامعتبر"));
        assertNotNull(error(open(i, "علی", "رضایی", "09123456789", "a@b"), R.id.email));

        // e-mail is optional; terms not accepted: a dialog that can tick the box
        RegisterActivity a = open(i, "علی", "رضایی", "09123456789", "");
        // An empty e-mail raises no error. The unticked terms box then shows a dialog whose
        // positive button ticks it.
        assertNull(error(a, R.id.email));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("شرایط استفاده"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((CheckBox) a.findViewById(R.id.tick_accept)).isChecked());

        // the terms link; the summary's "edit" button saves and sends nothing
        a.findViewById(R.id.conditions_text).performClick();
        assertEquals("conditions.html", shadowOf(a).getNextStartedActivity().getStringExtra("file"));
        a.findViewById(R.id.submit).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(Host.progressShowing());
        // The summary's negative button shows no progress and leaves the name setting empty.
        assertEquals("", Settings.getString("name", ""));
    }

    @Test
    public void register() throws Exception {
        server = Host.server();
        RegisterActivity a = open(new Intent(), "علی", "رضایی", "09123456789", "a@b.ir");
        // The request sends is_free no. With the registered flag set and buy_state empty, the
        // screen moves on to PayActivity.
        assertNull(confirm(a)); // registered but not active: on to the pay screen
        VoiceServer.Hit hit = server.getLog().get(0);
        assertEquals("reg_user", hit.action);
        assertEquals("09123456789", hit.params.get("mobile"));
        assertEquals("no", hit.params.get("is_free"));
        assertEquals(PayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Settings.getBoolean("registered", false));
        assertEquals("", Settings.getString("buy_state", ""));

        // a free request that the server does not grant: a choice between buying and leaving
        a = open(new Intent().putExtra("free", true));
        // The saved e-mail is filled back in, so opening with no field values still passes
        // validation.
        assertEquals("a@b.ir", ((TextView) a.findViewById(R.id.email)).getText().toString());
        assertTrue(confirm(a).contains("رایگان"));
        // With the free extra the request sends is_free yes. After the server declines, the
        // negative button closes the screen without starting another.
        assertEquals("yes", server.getLog().get(1).params.get("is_free"));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void serverDown() throws Exception {
        Host.server().stop();
        RegisterActivity a = open(new Intent(), "علی", "رضایی", "09123456789");
        // With no server the alert reports no connection; registered stays false and the screen
        // stays open for a retry.
        assertTrue(confirm(a).contains("اینترنت قطع"));
        assertFalse(Host.progressShowing());
        assertFalse(Settings.getBoolean("registered", false));
        assertFalse(a.isFinishing());
    }
}
