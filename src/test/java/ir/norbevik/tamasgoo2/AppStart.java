package ir.norbevik.tamasgoo2;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ir.norbevik.tamasgoo2.activities.MainActivity;
import server.VoiceServer;

/**
 * Starts the app as its launcher would, with Robolectric as the host: the voice server stand-in
 * on this machine, the address book from a CSV (-Dcontacts=...), then MainActivity's first run.
 * Run with: mvn -q test -Dtest=AppStart -Dcontacts=stubs/host/contacts.csv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        VoiceServer server = Host.server();
        Host.addressBook().load(new File(System.getProperty("contacts", "stubs/host/contacts.csv")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor(() -> !Host.progressShowing());

        View screen = activity.getWindow().getDecorView();
        System.out.println(Host.texts(screen));
        System.out.println("Screenshot: " + Host.screenshot(screen, "main"));
        server.stop();
    }
}
