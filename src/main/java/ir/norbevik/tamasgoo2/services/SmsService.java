/*
 * Announces an incoming SMS by speaking its sender, and optionally fetches speech for the message
 * text and passes it to SmsReaderActivity. onStartCommand resets the per-message state, reads the
 * number and message extras and calls say_sms. say_sms queues and plays the sender tracks while it
 * requests speech for the text. The end of sender playback and the arrival of the text packet can
 * come in either order: played_name and new_packet record which has happened, and whichever comes
 * second launches the reader. The service stops itself when announcing is disabled, when the text
 * is not wanted, after errors or when it launches the reader.
 */
package ir.norbevik.tamasgoo2.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.Toast;

import ir.norbevik.tamasgoo2.activities.SmsReaderActivity;
import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.norbevik.tamasgoo2.tools.TTS;

public class SmsService extends Service
{
    final SmsManager sms = SmsManager.getDefault();
    /**
     * Speech packet for the message text; null until the server returns it.
     */
    protected String new_packet;
    /**
     * Set when sender playback reports that it has stopped.
     */
    protected boolean played_name = false;
    protected boolean played_sms = false;
    private ContactComponent cc ;
    /**
     * Whether the message text will be read; the playback-end callback uses it to decide whether
     * to stop.
     */
    private boolean say_sms;
    private AudioManager audio;
    private boolean is_headset = false;
    private String number = "" ;
    private String message = "" ;

    public SmsService()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent , int flags,int startId)
    {
        cc = new ContactComponent();
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // A later start on the same instance begins afresh.
        new_packet = null;
        played_name = played_sms = false;
        // A wired headset, Bluetooth A2DP or Bluetooth SCO each count as a headset.
        is_headset = audio.isWiredHeadsetOn() || audio.isBluetoothA2dpOn() || audio.isBluetoothScoOn();

        if(!is_headset)
            cc.tts.setAudioMode(AudioManager.MODE_IN_CALL);

        // Without extras, number and message keep their values from the previous start on this
        // instance.
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            number = extras.getString("number");
            message = extras.getString("message");
        }

        if(!say_sms())
            stopSelf();

        // If the process is killed, the system restarts the service and delivers this intent
        // again.
        return START_REDELIVER_INTENT;
    }


    /**
     * Returns false, and so stops the service, when the global or incoming-SMS switch is off, or
     * when a known contact has either switch off. It returns true otherwise, even when the text
     * will not be read. The playback callback is installed before any track plays.
     */
    public boolean say_sms()
    {

        if (!Settings.getBoolean("active",true) || !Settings.getBoolean("active_incoming_sms",true))
            return false;

        cc.tts.callback = new TTS.onMessage() {
            @Override
            public void getMessage(String what, String data, int trackCount) {

                // A first "stoped" event marks played_sms. A second one, if the packet still has
                // not arrived, stops the service.
                if (what.equals("state") && data.equals("stoped"))
                {
                    played_name = true;

                    if(!say_sms)
                        SmsService.this.stopSelf();

                    if (SmsService.this.new_packet != null)
                        SmsService.this.launchSmsActivity();
                    else
                    {
                        if (!played_sms)
                        {
                            played_sms = true;
                        } else if (played_sms)
                        {
                            SmsService.this.stopSelf();
                        }
                    }
                }
            }
        };

        String phone  = cc.clean_number(number);
        Contact contact = cc.getContact(phone);
        // The global sound type defaults to "name"; a contact's own sound type overrides it unless
        // that type is "default".
        String sound_type = Settings.getString("sound_type","name");

        say_sms = false;

        if(contact != null) //is contact
        {
            if(!contact.active || !contact.active_incoming_sms)
                return false;

            if(!contact.sound_type.equals("default"))
                sound_type = contact.sound_type;


            if(Settings.getBoolean("active_say_sms_from",true))
                cc.tts.addTrack(DataHolder.payam_az_packet);

            if (sound_type.equals("name"))
                cc.tts.addTrack(contact.tts_name);

            if(sound_type.equals("phone"))
                cc.tts.addTrack(contact.tts_phone);

            if(sound_type.equals("alias"))
                cc.tts.addTrack(contact.tts_alias);

            cc.tts.setTrack("add");
            cc.tts.play();


            // The later assignments win. Example: with active_sms and active_headset both true and
            // no headset, the result is false; with a headset and the global active_sms on, it is
            // true.
            if(contact.active_headset && is_headset)
                say_sms = true;

            if(contact.active_sms)
                say_sms = true;

            if(contact.active_headset && !is_headset)
                say_sms = false;

            if(!Settings.getBoolean("active_sms",false))
                say_sms = false;
        }
        else
        {
            // Unknown senders only need active_sms_nashenas; the global active_sms switch is not
            // checked here.
            if(Settings.getBoolean("active_sms_nashenas",true))
                say_sms = true;

            if(Settings.getBoolean("active_say_sms_from",true))
                cc.tts.addTrack(DataHolder.payam_az_nashenas_packet);

            else
                cc.tts.addTrack(DataHolder.nashenas_packet);

            cc.tts.setTrack("add");
            cc.tts.play();
        }


        // The global headset requirement applies to known and unknown senders alike.
        if(Settings.getBoolean("active_headset", false) && !is_headset)
            say_sms = false;

        if(say_sms)
        {
            // The text request runs while the sender name plays.
            cc.sendTTSRequest(message, new ContactComponent.TTSCallback()
            {
                @Override
                public void result(String packet)
                {
                    // The packet is stored first, so a playback end that comes later finds it and
                    // launches the reader.
                    SmsService.this.new_packet = packet;

                    if (SmsService.this.played_name)
                        SmsService.this.launchSmsActivity();
                }

                @Override
                public void error(String type)
                {
                    // A generic toast always shows, followed by one specific to the error type.
                    SmsService.this.toast("خطا در خواندن پیامک");

                    if(type.equals("max-try"))
                        SmsService.this.toast("برای خواندن متن پیامک، ارتباط با موتور صوتی برقرار نشد");

                    if (type.equals("traffic"))
                    {
                        SmsService.this.toast("به دلیل ترافیک زیاد موتور صوتی قادر به خواندن متن این پیامک نیست.");
                    }

                    if (type.equals("limit-size"))
                            SmsService.this.toast("اوه!! این پیامک خیلی بزرگه!!!");

                    if (type.equals("inactive-service") || type.equals("server-json"))
                        SmsService.this.toast("در حال حاضر موتور صوتی به دلیل تعمیرات در دسترس نیست.");

                    if (type.equals("version"))
                        SmsService.this.toast("برای خواندن متن پیامک، تماسگو باید ارتقاء یابد.");

                    if (type.equals("connection"))
                        SmsService.this.toast("ارتباط با موتور صوتی برقرار نشد. لطفا اتصال اینترنت خود را چک کنید.");

                    // Stops now if the name has already finished playing; else the name's end stops
                    // it, as the text is no longer awaited.
                    if(SmsService.this.played_name)
                        SmsService.this.stopSelf();
                    // Clearing the flag makes a later playback end stop the service instead of
                    // waiting for text.
                    say_sms = false;
                }
            });

        }

        return true;
    }


    /**
     * Hands the number, the message and the text packet to SmsReaderActivity and stops this
     * service.
     */
    public void launchSmsActivity()
    {
        Intent intent = new Intent(this, SmsReaderActivity.class);
        stopSelf();
        intent.putExtra("number",number);
        intent.putExtra("message",message);
        intent.putExtra("packet",new_packet);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    public void toast(String s)
    {
        Toast.makeText(this,s,Toast.LENGTH_LONG).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy()
    {

        super.onDestroy();
    }
}
