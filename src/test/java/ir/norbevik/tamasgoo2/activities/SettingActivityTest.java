/*
 * Drives the settings screen under Robolectric through one ordered run: seed stored settings, open
 * the screen and check each widget mirrors them, reset to defaults, edit and submit, then reopen
 * and close without submitting. Settings is one store shared by every step and by the second
 * screen instance, so the order matters: the reset and the submit write the values the reopened
 * screen shows. The checked and click helpers come from ContactActivityTest.
 */
package ir.norbevik.tamasgoo2.activities;

import static org.junit.Assert.*;
import static ir.norbevik.tamasgoo2.activities.ContactActivityTest.checked;
import static ir.norbevik.tamasgoo2.activities.ContactActivityTest.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void showsSavesAndRestoresSettings() {
        // Most seeded values differ from the defaults checked after the reset, so each later
        // assert shows a real change rather than an unchanged value.
        Settings.setBoolean("active", false);
        Settings.setBoolean("active_custom_volume", true);
        Settings.setInt("volume", 35);
        Settings.setInt("delay", 3);
        Settings.setInt("repeat", 1);
        Settings.setString("sound_type", "phone");
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SeekBar volume = (SeekBar) a.findViewById(R.id.volume);
        Spinner delay = (Spinner) a.findViewById(R.id.delay);
        Spinner repeat = (Spinner) a.findViewById(R.id.repeat);
        TextView info = (TextView) a.findViewById(R.id.volume_info);
        assertFalse(checked(a, R.id.active));
        // A stored sound_type of "phone" selects the second radio button; the submit step below
        // shows the third one stores "alias".
        assertTrue(checked(a, R.id.radio2));
        assertEquals(35, volume.getProgress());
        assertTrue(volume.isEnabled());
        // The label reads progress over the bar's range, here 35 of 100, and uses the Yekan
        // typeface that DataHolder hands out.
        assertEquals("35/100", info.getText().toString());
        assertSame(DataHolder.getYekan(), info.getTypeface());
        // Spinner positions are the stored integers as they are: delay 3 selects position 3 and
        // repeat 1 selects position 1.
        assertEquals(3, delay.getSelectedItemPosition());
        assertEquals(1, repeat.getSelectedItemPosition());

        click(a, R.id.default_btn);   // form and store back to defaults
        assertTrue(Settings.getBoolean("active", false));
        assertTrue(checked(a, R.id.active));
        assertTrue(checked(a, R.id.radio1));
        // The defaults switch custom volume off, which disables the seek bar, while its progress
        // still moves to 100.
        assertFalse(volume.isEnabled());
        assertEquals(100, volume.getProgress());
        assertEquals(2, repeat.getSelectedItemPosition());

        click(a, R.id.active_sms);
        // These widget changes reach Settings only on submit, and the asserts after it read the
        // store, not the widgets.
        volume.setProgress(60);
        delay.setSelection(4);
        repeat.setSelection(0);
        click(a, R.id.radio3);
        click(a, R.id.submit);
        assertTrue(Settings.getBoolean("active_sms", false));
        assertEquals(60, Settings.getInt("volume", 0));
        assertEquals(4, Settings.getInt("delay", 0));
        assertEquals(0, Settings.getInt("repeat", 2));
        assertEquals("alias", Settings.getString("sound_type", ""));
        // Submit both stores and finishes with RESULT_OK; closing, below, finishes with
        // RESULT_CANCELED.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The new instance reads what the first one stored, so the bar is disabled because the
        // reset turned custom volume off.
        assertFalse(b.findViewById(R.id.volume).isEnabled());   // custom volume off
        click(b, R.id.active_sms);
        click(b, R.id.close_btn);   // closing keeps the stored values
        // active_sms was true before the click, so reading true afterwards shows that closing did
        // not save the toggled box.
        assertTrue(Settings.getBoolean("active_sms", false));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }
}
