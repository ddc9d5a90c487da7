/*
 * Edits the announcement preferences kept in Settings. Checkboxes map to boolean keys, the seek
 * bar to "volume", the two spinners to their selected positions and the three radio buttons to a
 * "sound_type" string. onCreate finds the views, wires listeners, then loads stored values into
 * them. Saving writes every widget back and returns RESULT_OK, while back or the close icon return
 * RESULT_CANCELED without writing. The defaults button asks DataHolder to reset storage and then
 * reloads the widgets from it.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;

public class SettingActivity extends Activity implements View.OnClickListener {

    private ImageView close_btn;
    private Button submit;
    private Button default_btn;

    private RadioButton name_radio;
    private RadioButton phone_radio;
    private RadioButton alias_radio;


    private CheckBox active;
    private CheckBox active_call;
    private CheckBox active_incoming_sms;
    private CheckBox active_sms;
    private CheckBox active_say_call_from;

    private CheckBox active_say_sms_from;
    private CheckBox active_sms_nashenas;
    private CheckBox active_rington;
    private CheckBox active_headset;
    private CheckBox active_custom_volume;
    private CheckBox active_in_silent;


    /**
     * Both spinners are stored by item position, not item text, so reordering their entries
     * changes what the saved numbers mean.
     */
    private Spinner repeat;
    private Spinner delay;
    private SeekBar volume;

    private TextView volume_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        close_btn = (ImageView) findViewById(R.id.close_btn);
        submit = (Button) findViewById(R.id.submit);
        close_btn.setOnClickListener(this);
        submit.setOnClickListener(this);

        default_btn=(Button)findViewById(R.id.default_btn);
        default_btn.setOnClickListener(this);


        name_radio=(RadioButton)findViewById(R.id.radio1);
        phone_radio=(RadioButton)findViewById(R.id.radio2);
        alias_radio=(RadioButton)findViewById(R.id.radio3);

        active=(CheckBox)findViewById(R.id.active);
        active_call=(CheckBox)findViewById(R.id.active_call);
        active_incoming_sms=(CheckBox)findViewById(R.id.active_incoming_sms);
        active_sms=(CheckBox)findViewById(R.id.active_sms);
        active_say_call_from=(CheckBox)findViewById(R.id.active_say_call_from);

        active_say_sms_from=(CheckBox)findViewById(R.id.active_say_sms_from);
        active_sms_nashenas=(CheckBox)findViewById(R.id.active_sms_nashenas);
        active_rington=(CheckBox)findViewById(R.id.active_rington);
        active_headset=(CheckBox)findViewById(R.id.active_headset);
        active_custom_volume=(CheckBox)findViewById(R.id.active_custom_volume);
        active_in_silent=(CheckBox)findViewById(R.id.active_in_silent);


        repeat=(Spinner)findViewById(R.id.repeat);
        delay=(Spinner)findViewById(R.id.delay);

        volume=(SeekBar)findViewById(R.id.volume);
        // Keeps the label in step with the bar as "pos/100" while the user drags or when progress
        // is set from code.
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                volume_info.setText(String.valueOf(pos)+"/100");
            }
        });

        volume_info=(TextView)findViewById(R.id.volume_info);

        // The volume bar is editable only while custom volume is ticked.
        active_custom_volume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean state) {
                volume.setEnabled(state);
            }
        });

        // Runs last so that all views exist and the listeners above already react to the loaded
        // values.
        set_configs();


    }

    /**
     * Each key has its own fallback for when nothing is stored yet. For example, a fresh install
     * shows active on, active_sms off, volume 100 and repeat at position 2.
     */
    public void set_configs()
    {

        active.setChecked(Settings.getBoolean("active", true));
        active_call.setChecked(Settings.getBoolean("active_call", true));
        active_incoming_sms.setChecked(Settings.getBoolean("active_incoming_sms", true));
        active_sms.setChecked(Settings.getBoolean("active_sms", false));
        active_say_call_from.setChecked(Settings.getBoolean("active_say_call_from", true));

        active_say_sms_from.setChecked(Settings.getBoolean("active_say_sms_from", true));
        active_sms_nashenas.setChecked(Settings.getBoolean("active_sms_nashenas", false));
        active_rington.setChecked(Settings.getBoolean("active_rington", true));
        active_headset.setChecked(Settings.getBoolean("active_headset", false));
        active_custom_volume.setChecked(Settings.getBoolean("active_custom_volume", false));
        active_in_silent.setChecked(Settings.getBoolean("active_in_silent", false));

        volume.setProgress(Settings.getInt("volume", 100));
        volume_info.setText(Settings.getInt("volume", 100)+"/100");
        // setChecked notifies the listener only on a change, so an unchanged checkbox would not
        // update the bar. Setting the enabled state directly covers that case.
        volume.setEnabled(active_custom_volume.isChecked());

        delay.setSelection(Settings.getInt("delay", 0));
        repeat.setSelection(Settings.getInt("repeat", 2));

        // An unrecognised value checks none of the radios, leaving whatever the layout selected.
        String sound_type=Settings.getString("sound_type", "name");
        if(sound_type.equals("name"))name_radio.setChecked(true);
        if(sound_type.equals("phone"))phone_radio.setChecked(true);
        if(sound_type.equals("alias"))alias_radio.setChecked(true);

    }

    /**
     * The widgets are refreshed from Settings after DataHolder.setDefault, so the screen shows
     * whatever that call left in storage.
     */
    public void set_default()
    {
        DataHolder.setDefault();
        set_configs();
        toast("تنظیمات به حالت پیشفرض تغییر داده شد.");
    }

    /**
     * Saves every widget as shown, with no validation, then closes with RESULT_OK.
     */
    public void submit()
    {

        Settings.setBoolean("active",active.isChecked());
        Settings.setBoolean("active_call",active_call.isChecked());
        Settings.setBoolean("active_incoming_sms",active_incoming_sms.isChecked());
        Settings.setBoolean("active_sms",active_sms.isChecked());
        Settings.setBoolean("active_say_call_from",active_say_call_from.isChecked());

        Settings.setBoolean("active_say_sms_from",active_say_sms_from.isChecked());
        Settings.setBoolean("active_sms_nashenas", active_sms_nashenas.isChecked());
        Settings.setBoolean("active_rington", active_rington.isChecked());
        Settings.setBoolean("active_headset",active_headset.isChecked());
        Settings.setBoolean("active_custom_volume",active_custom_volume.isChecked());
        Settings.setBoolean("active_in_silent",active_in_silent.isChecked());

        Settings.setInt("volume",volume.getProgress());
        Settings.setInt("delay", delay.getSelectedItemPosition());
        Settings.setInt("repeat", repeat.getSelectedItemPosition());

        // If no radio is checked, "sound_type" keeps its previous stored value.
        if(name_radio.isChecked())Settings.setString("sound_type","name");
        if(phone_radio.isChecked())Settings.setString("sound_type", "phone");
        if(alias_radio.isChecked())Settings.setString("sound_type", "alias");

        toast("تنظیمات ذخیره شد.");

        onClose(true);

    }

    public void toast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void onClose(boolean ok){

        // The returned intent carries no extras; the caller learns only whether the user saved.
        Intent returnIntent = new Intent();
        if(ok)setResult(Activity.RESULT_OK,returnIntent);
        else setResult(Activity.RESULT_CANCELED,returnIntent);
        finish();

    }

    @Override
    public void onBackPressed() {

        onClose(false);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        int id=v.getId();

        // The close icon goes through onBackPressed, so it behaves exactly like the back key.
        if(id==R.id.close_btn){onBackPressed();}

        if(id==R.id.submit){submit();}

        if(id==R.id.default_btn){set_default();}


    }
}
