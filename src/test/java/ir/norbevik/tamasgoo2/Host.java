package ir.norbevik.tamasgoo2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import device.AddressBookProvider;
import ir.norbevik.tamasgoo2.tools.Settings;
import server.VoiceServer;

/**
 * The host's part, shared by the start command and the tests: the stand-ins for the server and
 * the address book, waiting on the main looper, and reading the screen.
 */
public class Host {

    public static VoiceServer server() throws Exception {
        return server(null);
    }

    /** The voice server stand-in, its get_info answering from the notes file when given. */
    public static VoiceServer server(File notes) throws Exception {
        VoiceServer server = VoiceServer.start(0, notes);
        // the device's own id, which a phone always has
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "host0001");
        Settings.setString("server", server.url());
        return server;
    }

    public static AddressBookProvider addressBook() {
        return Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
    }

    /** Runs the main looper, with its clock, until the condition holds or 60 s have passed. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The mydata of each add_tts request the server got. */
    public static List<String> voiceRequests(VoiceServer server) {
        List<String> sent = new ArrayList<>();
        for (VoiceServer.Hit hit : server.getLog())
            if (hit.action.equals("add_tts"))
                sent.add(hit.params.get("mydata"));
        return sent;
    }

    public static boolean progressShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** The texts of the visible TextViews under the view, one per line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    public static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
