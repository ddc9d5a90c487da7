/*
 * Holds process-wide static state and helpers that all reach the app through AppController's
 * stored context, so they need AppController.onCreate to have run first. Preferences go through
 * Settings: getGeneralParams sends the purchase keys that reset clears and tamasgooIsActive tests,
 * and setServerConfigs stores whatever keys the server sends. The voice packets are built once, by
 * tone, when the class loads.
 */
package ir.norbevik.tamasgoo2.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ir.norbevik.tamasgoo2.activities.AppController;
import ir.norbevik.tamasgoo2.models.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide state and helpers: the contact list shown on the main screen, the market this build is
 * for, the fixed voice packets and the parameters every server request carries.
 */
public class DataHolder {

    public static ArrayList<Contact> list = new ArrayList<Contact>();
    /**
     * Both are sent with every request by getGeneralParams.
     */
    public static String market_name = "Bazaar";
    public static String tts_version = "1";

    // Voice packets: Base64 of 16-bit little-endian mono PCM at 22050 samples a second.
    // One second of silence; the spoken prompts are placeholder tones told apart by pitch.
    public static String space_packet = tone(0, TTS.RATE);
    /**
     * 11025 samples at TTS.RATE is half a second, 22050 bytes of PCM before Base64.
     */
    public static String tamas_az_packet = tone(440, 11025);
    public static String tamas_az_nashenas_packet = tone(550, 11025);
    public static String nashenas_packet = tone(660, 11025);
    public static String payam_az_packet = tone(770, 11025);
    public static String payam_az_nashenas_packet = tone(880, 11025);

    private static Typeface yekan;

    /**
     * Writes a sine of the given frequency in hertz at amplitude 8000 of the 16-bit range, low
     * byte first, matching the little-endian format TTS decodes. For 440 Hz and i = 25 the angle
     * is 2π·440·25/22050 ≈ 3.13 rad, giving a sample of about 54.
     */
    private static String tone(int frequency, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * frequency * i / TTS.RATE));
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        return Base64.encodeToString(pcm, Base64.NO_WRAP);
    }

    /**
     * Loaded once and then reused, so views share one Typeface object; the contact test checks
     * this with assertSame.
     */
    public static Typeface getYekan() {
        if (yekan == null)
            yekan = Typeface.createFromAsset(AppController.getContext().getAssets(), "fonts/Yekan.ttf");
        return yekan;
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, which
     * becomes false.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            AppController.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * No active network gives null and so false, and so does one that is still connecting.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAndroidId() {
        return android.provider.Settings.Secure.getString(AppController.getContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public static int versionCode() {
        Context context = AppController.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A new map on each call, so a caller can add its own keys; the purchase values are empty
     * strings when never set.
     */
    public static HashMap<String, String> getGeneralParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device_id", getAndroidId());
        params.put("version_code", Integer.toString(versionCode()));
        params.put("market_name", market_name);
        params.put("tts_version", tts_version);
        params.put("buy_state", Settings.getString("buy_state", ""));
        params.put("active_code", Settings.getString("active_code", ""));
        return params;
    }

    /**
     * Picks the setter by the value's JSON type: {"delay": 5, "active": true} becomes setInt and
     * setBoolean, whole numbers too large for int arrive as Long, and decimals, nested objects and
     * null are stored as their text. Reading a key back with a getter of another type throws
     * ClassCastException.
     */
    public static void setServerConfigs(JSONObject configs) throws JSONException {
        Iterator<String> keys = configs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = configs.get(key);
            if (value instanceof Boolean)
                Settings.setBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                Settings.setInt(key, (Integer) value);
            else if (value instanceof Long)
                Settings.setLong(key, (Long) value);
            else
                Settings.setString(key, value.toString());
        }
    }

    public static void setDefault() {
        Settings.setBoolean("active", true);
        Settings.setBoolean("active_call", true);
        Settings.setBoolean("active_incoming_sms", true);
        Settings.setBoolean("active_sms", false);
        Settings.setBoolean("active_say_call_from", true);
        Settings.setBoolean("active_say_sms_from", true);
        Settings.setBoolean("active_sms_nashenas", false);
        Settings.setBoolean("active_rington", true);
        Settings.setBoolean("active_headset", false);
        Settings.setBoolean("active_custom_volume", false);
        Settings.setBoolean("active_in_silent", false);
        Settings.setInt("volume", 100);
        Settings.setInt("delay", 0);
        Settings.setInt("repeat", 2);
        Settings.setString("sound_type", "name");
    }

    /**
     * Afterwards tamasgooIsActive is false, and requests carry empty buy_state and active_code.
     */
    public static void reset() {
        Settings.setString("buy_state", "");
        Settings.setString("active_code", "");
        Settings.setString("buy_from_market", "");
        Settings.setBoolean("buy_consumed", false);
        Settings.setString("purchase", "");
    }

    public static boolean tamasgooIsActive() {
        return Settings.getString("buy_state", "").equals("ok_server");
    }

    /**
     * Matches the whole string, 09 and nine more digits: 09121234567 passes and +989121234567
     * fails.
     */
    public static boolean isValidMobile(String mobile) {
        return mobile.matches("09[0-9]{9}");
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The rounded rectangle is drawn first as a mask; SRC_IN then keeps source pixels only inside
     * it, and ARGB_8888 holds the transparent corners. pixels is the corner radius on both axes.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Focus comes first because the input method opens only for the focused view.
     */
    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }
}
