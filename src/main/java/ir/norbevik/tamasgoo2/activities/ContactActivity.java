/*
 * Shows one contact, loaded by the id passed in the launching intent, and lets the user choose
 * what is spoken for it (the global default, its name, its phone number or a typed alias), preview
 * each choice and toggle per-event activation flags. Play buttons go to play and the submit button
 * to submit, and both can ask ContactComponent for a TTS result over the network. When that result
 * arrives, the contact is reloaded and the same method runs again. submit only writes the sound
 * type and flags once the alias is saved and has a TTS result. Every exit goes through onClose,
 * which sets the result code and finishes the activity.
 */
package ir.norbevik.tamasgoo2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ir.norbevik.tamasgoo2.R;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;

/**
 * Owns the view references, the loaded contact and a single progress dialog. The contact field is
 * replaced whenever a TTS request succeeds, so later checks compare against freshly stored values.
 */
public class ContactActivity extends Activity implements View.OnClickListener {

    private TextView title;
    private ImageView close_btn;
    private ImageView play0;
    private ImageView play1;
    private ImageView play2;
    private ImageView play3;
    private Button cancel;
    private Button submit;

    private RadioButton default_radio;
    private RadioButton name_radio;
    private RadioButton phone_radio;
    private RadioButton alias_radio;

    private EditText alias;

    private CheckBox active;
    private CheckBox active_call;
    private CheckBox active_incoming_sms;
    private CheckBox active_sms;
    private CheckBox active_headset;

    /**
     * Row loaded from ContactComponent; its alias, tts_alias and sound_type drive the branching in
     * play, set_radio and submit.
     */
    private Contact contact;
    /**
     * Global sound type read once in onCreate. The play0 button previews this value rather than
     * anything stored on the contact.
     */
    private String default_sound_type;

    private ContactComponent contactComponent;

    /**
     * Only the most recently shown progress dialog is kept here, so hide_progress and onClose
     * dismiss that one.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds the content, which is
        // why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // While this screen is in front, the hardware volume keys adjust the media stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A missing extra yields id 0, which is passed straight to getContact.
        long id = getIntent().getLongExtra("id", 0);
        contactComponent = new ContactComponent();
        contact = contactComponent.getContact(id);

        close_btn = (ImageView) findViewById(R.id.close_btn);
        cancel = (Button) findViewById(R.id.cancel);
        submit = (Button) findViewById(R.id.submit);

        close_btn.setOnClickListener(this);
        cancel.setOnClickListener(this);
        submit.setOnClickListener(this);

        TTSConfigs();

        title = (TextView) findViewById(R.id.title);
        default_radio = (RadioButton) findViewById(R.id.radio0);
        name_radio = (RadioButton) findViewById(R.id.radio1);
        phone_radio = (RadioButton) findViewById(R.id.radio2);
        alias_radio = (RadioButton) findViewById(R.id.radio3);
        alias = (EditText) findViewById(R.id.alias);
        active = (CheckBox) findViewById(R.id.check1);
        active_call = (CheckBox) findViewById(R.id.check2);
        active_incoming_sms = (CheckBox) findViewById(R.id.check22);
        active_sms = (CheckBox) findViewById(R.id.check3);
        active_headset = (CheckBox) findViewById(R.id.check4);

        title.setText(contact.name);
        default_sound_type = Settings.getString("sound_type", "name");
        // Only one of these three labels can apply. If the setting holds any other value, the
        // radio keeps the text from the layout.
        if (default_sound_type.equals("name")) default_radio.setText("پیشفرض: "+contact.name);
        if (default_sound_type.equals("phone")) default_radio.setText("پیشفرض: "+contact.phone);
        if (default_sound_type.equals("alias")) default_radio.setText("پیشفرض: "+contact.alias);
        name_radio.setText(contact.name);
        phone_radio.setText(contact.phone);
        alias.setText(contact.alias);

        active.setChecked(contact.active);
        active_call.setChecked(contact.active_call);
        active_incoming_sms.setChecked(contact.active_incoming_sms);
        active_sms.setChecked(contact.active_sms);
        active_headset.setChecked(contact.active_headset);

        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
        thumbnail.setImageResource(R.drawable.empty_user);
        // A thumbnailId of 0 means there is no photo. Any failure while fetching is swallowed, so
        // the empty_user placeholder set above stays.
        if (contact.thumbnailId != 0) {
            try {
                Bitmap bm = contactComponent.fetchThumbnail(contact.thumbnailId);
                // The bitmap is drawn with rounded corners, using 60 as the radius argument.
                if (bm != null) thumbnail.setImageBitmap(DataHolder.getRoundedCornerBitmap(bm, 60));
            } catch (Exception e) { }
        }

        // Typing any text selects the alias radio. Clearing the field falls back to set_radio,
        // which restores the stored choice or "default" when the stored choice is alias.
        alias.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (alias.getText().toString().equals("")) {
                    set_radio();
                } else {
                    alias_radio.setChecked(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // the radio buttons are kept mutually exclusive by hand
        default_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean state){
                unset_radios();
                if (state) btn.setChecked(true);
            }
        });

        name_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean state){
                unset_radios();
                if (state) btn.setChecked(true);
            }
        });

        phone_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean state){
                unset_radios();
                if (state) btn.setChecked(true);
            }
        });

        alias_radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton btn, boolean state){
                unset_radios();
                if (state) btn.setChecked(true);
            }
        });

        // This runs after the listeners are attached, so checking the initial radio also goes
        // through the exclusivity logic above.
        set_radio();

        ImageView call = (ImageView) findViewById(R.id.call);
        ImageView message = (ImageView) findViewById(R.id.message);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with a tel: URI opens the dialer with the number filled in. It does
                // not place the call.
                callIntent.setData(Uri.parse("tel:"+contact.phone));
                startActivity(callIntent);
            }
        });

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+contact.phone));
                startActivity(intent);
            }
        });

    }

    public void unset_radios() {
        default_radio.setChecked(false);
        name_radio.setChecked(false);
        phone_radio.setChecked(false);
        alias_radio.setChecked(false);
    }

    /**
     * Checks the radio matching the contact's stored sound_type. An alias choice with an empty
     * alias field becomes "default". A stored value matching none of the four leaves every radio
     * unchecked.
     */
    public void set_radio() {
        String sound_type = contact.sound_type;

        if (sound_type.equals("alias") && alias.getText().toString().equals(""))
            sound_type = "default";

        if (sound_type.equals("default"))
            default_radio.setChecked(true);

        if (sound_type.equals("name"))
            name_radio.setChecked(true);

        if (sound_type.equals("phone"))
            phone_radio.setChecked(true);

        if (sound_type.equals("alias"))
            alias_radio.setChecked(true);
    }

    /**
     * Routes all four preview buttons to this activity's onClick, which maps play0 to play3 onto
     * sound types.
     */
    public void TTSConfigs() {
        play0 = (ImageView) findViewById(R.id.play0);
        play1 = (ImageView) findViewById(R.id.play1);
        play2 = (ImageView) findViewById(R.id.play2);
        play3 = (ImageView) findViewById(R.id.play3);
        play0.setOnClickListener(this);
        play1.setOnClickListener(this);
        play2.setOnClickListener(this);
        play3.setOnClickListener(this);
    }

    /**
     * Previews the given sound type for the contact. An empty alias only shows an inline error and
     * opens the keyboard, with nothing sent.
     */
    public void play(final String type) {
        if (type.equals("alias") && alias.getText().toString().equals("")) {
            alias.requestFocus();
            alias.setError(Html.fromHtml("<font color='#999999'>یک نام مستعار وارد نمایید.</font>"));
            DataHolder.showSoftKeyboard(alias);
        } else {
            // The typed alias differs from the saved one, so it is saved first with tts_alias
            // cleared, and TTS is requested for it. On success the contact is reloaded and play
            // runs again. Because the alias now matches, the second run reaches playTTS directly.
            if (type.equals("alias") && !alias.getText().toString().equals(contact.alias)) {
                ContentValues values = new ContentValues();
                values.put("alias", alias.getText().toString());
                values.put("tts_alias", "");
                contactComponent.updateContact(contact.id, values);
                show_progress();
                contactComponent.sendTTSRequest(contact.id, new ContactComponent.TTSCallback() {
                    @Override
                    public void result(String value) {
                        hide_progress();
                        contact = contactComponent.getContact(contact.id);
                        play(type);
                    }
                    @Override
                    public void error(String error) {
                        hide_progress();
                        showAlert(error);
                    }
                });
            } else {
                // A false result from playTTS triggers a TTS request, and play is retried after
                // the reload. An error closes the progress dialog and shows the matching alert.
                boolean result = contactComponent.playTTS(contact.id, type);
                if (!result) {
                    show_progress();
                    contactComponent.sendTTSRequest(contact.id, new ContactComponent.TTSCallback() {
                        @Override
                        public void result(String value) {
                            hide_progress();
                            contact = contactComponent.getContact(contact.id);
                            play(type);
                        }
                        @Override
                        public void error(String error) {
                            hide_progress();
                            showAlert(error);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the screen in several passes, each one re-entering submit after a reload. Example: the
     * user types a new alias "Ali" with the alias radio on. Pass one saves it and requests TTS.
     * Pass two finds the alias unchanged and, if tts_alias is now filled, falls through to the
     * final branch, which writes the flags and closes.
     */
    public void submit() {
        String sound_type = "default";
        // These checks run in order, so if several radios were somehow checked, alias beats phone
        // and phone beats name.
        if (name_radio.isChecked()) sound_type = "name";
        if (phone_radio.isChecked()) sound_type = "phone";
        if (alias_radio.isChecked()) sound_type = "alias";
        // The alias is cleaned through clear_name before any comparison. This differs from play,
        // which saves the raw field text.
        String new_alias = contact.clear_name(alias.getText().toString());

        if (sound_type.equals("alias") && new_alias.equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle("نام مستعار")
                    .setMessage("شما نام مستعار را انتخاب کرده اید اما خالی است!\nلطفاً یک نام مستعار انتخاب کنید.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alias.requestFocus();
                            alias.setError(Html.fromHtml("<font color='#999999'>یک نام مستعار وارد نمایید.</font>"));
                            DataHolder.showSoftKeyboard(alias);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (!contact.alias.equals(new_alias)) {
            ContentValues values = new ContentValues();
            values.put("alias", new_alias);
            values.put("tts_alias", "");
            contactComponent.updateContact(contact.id, values);
            // This checks the raw field text. A cleared alias needs no TTS, so the contact is
            // reloaded and submit runs again at once.
            if (!alias.getText().toString().equals("")) {
                show_progress();
                contactComponent.sendTTSRequest(contact.id, new ContactComponent.TTSCallback() {
                    @Override
                    public void result(String value) {
                        hide_progress();
                        contact = contactComponent.getContact(contact.id);
                        submit();
                    }
                    @Override
                    public void error(String error) {
                        hide_progress();
                        showAlert(error);
                    }
                });
            } else {
                contact = contactComponent.getContact(contact.id);
                submit();
            }
        } else if (sound_type.equals("alias") && contact.tts_alias.equals("")) {
            show_progress();
            contactComponent.sendTTSRequest(contact.id, new ContactComponent.TTSCallback() {
                @Override
                public void result(String value) {
                    hide_progress();
                    contact = contactComponent.getContact(contact.id);
                    submit();
                }
                @Override
                public void error(String error) {
                    hide_progress();
                    showAlert(error);
                }
            });
        } else {
            // Final pass: the sound type and the five activation flags are written, with booleans
            // stored as 1 or 0, and the screen closes with RESULT_OK.
            ContentValues values = new ContentValues();
            values.put("sound_type", sound_type);
            values.put("active", active.isChecked()? 1 : 0);
            values.put("active_call", active_call.isChecked()? 1 : 0);
            values.put("active_incoming_sms", active_incoming_sms.isChecked()? 1 : 0);
            values.put("active_sms", active_sms.isChecked()? 1 : 0);
            values.put("active_headset", active_headset.isChecked()? 1 : 0);
            contactComponent.updateContact(contact.id, values);
            onClose(true);
        }
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Every way out of the screen comes through here. The result code tells the caller whether
     * changes were saved.
     */
    public void onClose(boolean ok) {
        Intent returnIntent = new Intent();
        if (ok) {
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }
        // A progress dialog that is still open is dismissed before finishing, so it is not left
        // showing over a finished activity.
        if (progress != null) progress.dismiss();
        // Stops the component's tts object before the activity finishes.
        contactComponent.tts.stop();
        finish();
    }

    /**
     * Maps error codes from sendTTSRequest to a titled alert whose OK button does nothing. Any
     * code not listed, including an empty one, gets the generic message in the last branch.
     */
    public void showAlert(String error) {
        if (error.equals("max-try")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("پاسخی دریافت نشد. لطفاً چند لحظه دیگر تلاش کنید.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (error.equals("traffic")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("در حال حاضر ترافیک سرور تماسگو زیاد است و قادر به پاسخگویی نیست. لطفاً چند لظه دیگر مجدداً تلاش نمایید. از صبر و شکیبایی شما سپاسگذاریم.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (error.equals("limit-size")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("درخواست شما بیش از حد بزرگ است. لطفا با پشتیبانی تماس بگیرید. info@support.example")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (error.equals("inactive-service")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("برای لحظاتی سرور موتور صوتی غیرفعال است. لطفاً چند لحظه دیگر مجدداً تلاش کنید.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (error.equals("version")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("ورژن موتور صوتی شما قدیمی شده و لازم است آخرین ورژن تماسگو را از مارکت های معتبر دریافت نمایید.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if(error.equals("connection")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("برای تولید صوت به اینترنت نیاز است. لطفاً اتصال اینترنت خود را چک کنید.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if(error.equals("server-json")) {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("ظاهراً اینترنت قطع شده و یا موتور صوتی تماسگو در حال بروز رسانی است.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("خطا")
                    .setMessage("یک خطای نا مشخص رخ داده. ظاهراً سرور تماسگو از دسترس خارج شده. لطفاً دقایقی دیگر مجدداً تلاش نمایید.")
                    .setPositiveButton("خُب!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * onClose already calls finish. Calling super afterwards keeps the normal back handling, and
     * finishing twice has no further effect.
     */
    @Override
    public void onBackPressed() {
        onClose(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Several ifs are used rather than else-if. This is harmless because a view has only one
        // id.
        if (id == R.id.play0)
            play(default_sound_type);

        if (id == R.id.play1)
            play("name");

        if (id == R.id.play2)
            play("phone");

        if (id == R.id.play3)
            play("alias");

        // Both the close icon and the cancel button go through onBackPressed, so they end with
        // RESULT_CANCELED and save nothing.
        if (id == R.id.close_btn)
            onBackPressed();

        if (id == R.id.cancel)
            onBackPressed();

        if (id == R.id.submit)
            submit();
    }

    public void show_progress() {
        // Shows a non-cancelable-by-design indeterminate spinner (the true argument) and
        // overwrites any earlier reference, so only the newest dialog can be dismissed later.
        progress = ProgressDialog.show(ContactActivity.this, "درحال دریافت", "لطفاً صبر کنید...", true);
    }

    /**
     * Safe to call before any dialog has been shown, because of the null check.
     */
    public void hide_progress() {
        if (progress != null) progress.dismiss();
    }

}
