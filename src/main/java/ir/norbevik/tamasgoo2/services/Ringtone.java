/*
 * Speaks the caller's name, number or alias for an incoming call while adjusting the device
 * volumes, then puts them back. onHandleIntent first calls processConfigs, which snapshots the
 * ringer mode and music volume and reads the settings into fields. play then sets the music
 * volume, queues the spoken tracks on the ContactComponent's tts and starts it. The worker thread
 * sleeps in 500 ms steps until rollBack sets rolled_back. rollBack runs when play fails or when
 * the TTS callback reports the stop state or, on the music-stream path, a false ringing setting.
 * It runs again from onDestroy. processConfigs must run before play and rollBack, which read its
 * fields.
 */
package ir.norbevik.tamasgoo2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.norbevik.tamasgoo2.tools.TTS;

public class Ringtone extends IntentService {
    private AudioManager audio;
    private String state = "";
    private ContactComponent cc;

    private boolean isOldAndroid = false;
    private boolean is_mute = false;
    private boolean rolled_back = false;

    /**
     * Snapshots from processConfigs. ringerMode and current_volume are restored by rollBack.
     * my_ringtone is the saved ring level, defaulting to the ring stream's maximum; it sets the
     * music volume for the announcement and restores the ring stream.
     */
    private int ringerMode;
    private int current_volume;
    private int my_ringtone;
    private int delay;

    private Boolean active_custom_volume = false;
    private Boolean active_rington = false;
    private boolean play_in_stream_music = true;
    private Boolean active_in_silent = false;

    public Ringtone() {
        super("Ringtone");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cc = new ContactComponent();
        state = "started";
        rolled_back = false;
        processConfigs();

        // In silent or vibrate mode nothing is played unless active_in_silent is set. This return
        // skips the wait loop, but onDestroy still runs rollBack because state is already
        // "started".
        if (is_mute && !active_in_silent)
            return;

        String number = intent.getStringExtra("number");
        boolean play_success = play(number);
        if (!play_success)
            rollBack();
        // The loop keeps the worker thread, and so the service, alive while the speech plays. If
        // onHandleIntent returned at once, the IntentService would stop and onDestroy's rollBack
        // would stop the TTS.
        while (!rolled_back)
            SystemClock.sleep(500);
    }

    protected void processConfigs() {
        isOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        my_ringtone = Settings.getInt("ringtone", audio.getStreamMaxVolume(AudioManager.STREAM_RING));
        current_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        ringerMode = audio.getRingerMode();

        is_mute = ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;

        active_custom_volume = Settings.getBoolean("active_custom_volume", false);
        active_rington = Settings.getBoolean("active_rington", false);
        active_in_silent = Settings.getBoolean("active_in_silent", false);

        // Combined result: active_rington on with active_custom_volume off uses the ringtone path;
        // every other combination uses the music stream. Both are overridden below on API levels
        // before Honeycomb.
        play_in_stream_music = !active_rington;//زنگ دستگاه استفاده شود

        if (active_custom_volume)//نغمه ای با یک صدای مشخص پخش شود
            play_in_stream_music = true;

        if (isOldAndroid)
            play_in_stream_music = false;

        if (!play_in_stream_music)
            cc.tts.setAudioMode(AudioManager.MODE_IN_CALL);
    }

    public boolean play(String number) {
        if (!Settings.getBoolean("active", true))
            return false;
        if (!Settings.getBoolean("active_call", true))
            return false;


        if (play_in_stream_music) {
            if (!active_custom_volume)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, my_ringtone, 0);//First set a volume for calling
            else {
                int custom_volume = Settings.getInt("volume", 100);
                int audio_max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // volume is a percentage of the stream maximum. For example, 60 with a maximum of
                // 15 gives 900 / 100 = 9; the division is already integer, so Math.floor changes
                // nothing.
                custom_volume = (int) Math.floor((custom_volume * audio_max) / 100);

                audio.setStreamVolume(AudioManager.STREAM_MUSIC, custom_volume, 0);//First set a volume for calling
            }
        }

        delay = Settings.getInt("delay", 0);

        cc.tts.callback = new TTS.onMessage() {
            @Override
            public void getMessage(String reaction, String content, int track_id) {
                if (!is_mute && !active_rington && play_in_stream_music) {
                    if (reaction.equals("TrackPos") && content != null) {
                        int track_position = (int) Math.floor(Integer.parseInt(content) / TTS.RATE);//convert number of packs to second by 22050 sampling

                        // A false ringing setting ends the announcement at once and restores the
                        // volumes.
                        if (!Settings.getBoolean("ringing", false)) {
                            rollBack();
                            return;
                        }

                        if (track_position >= delay) {//check pass delay time
                            // once the delay has passed, turn the ringer down
                            if (my_ringtone > 2)
                                audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);

                            if (my_ringtone <= 2)
                                audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                        }
                    }
                }

                // The stopped state also leads to rollBack, which releases the wait loop in
                // onHandleIntent.
                if (reaction.equals("state") && content.equals("stoped"))
                    rollBack();
            }
        };

        number = cc.clean_number(number);
        Contact contact = cc.getContact(number);
        String sound_type = Settings.getString("sound_type", "name");

        // delay is used twice: it sets how many space_packet tracks come before the announcement,
        // and it is the track position the callback must reach before lowering the ring stream.
        if (delay > 0)
            for (int i = 0; i < delay; i++)//add delay
                cc.tts.addTrack(DataHolder.space_packet);


        String audio_packet = "";
        String customized_packet;
        if (contact != null) {
            // These returns come after the music volume may already have been changed;
            // onHandleIntent then calls rollBack to restore it.
            if (!contact.active)
                return false;

            if (!contact.active_call)
                return false;

            // A contact's own sound_type wins unless it is "default". A value other than name,
            // phone or alias leaves audio_packet empty.
            if (!contact.sound_type.equals("default"))
                sound_type = contact.sound_type;

            customized_packet = DataHolder.tamas_az_packet;
            if (sound_type.equals("name"))
                audio_packet = contact.tts_name;

            if (sound_type.equals("phone"))
                audio_packet = contact.tts_phone;

            if (sound_type.equals("alias"))
                audio_packet = contact.tts_alias;

        } else {
            customized_packet = DataHolder.tamas_az_nashenas_packet;
            audio_packet = DataHolder.nashenas_packet;
        }

        int repeat_call_sound = Settings.getInt("repeat", 2);
        // Repeat value 5 means timer mode and becomes 25. The loop runs repeat + 1 times, so the
        // default 2 gives 3 rounds. Each round is an optional intro packet, the caller packet and
        // a space_packet.
        if (repeat_call_sound == 5)//Timer Mode
            repeat_call_sound = 25;

        for (int i = 0; i < repeat_call_sound + 1; i++) {
            if (Settings.getBoolean("active_say_call_from", true))
                cc.tts.addTrack(customized_packet);
            cc.tts.addTrack(audio_packet);
            cc.tts.addTrack(DataHolder.space_packet);
        }

        cc.tts.setTrack("add");
        cc.tts.play();
        return true;
    }

    /**
     * Stops the speech, clears last_call_time and writes back the snapshot; rolled_back is set
     * last so onHandleIntent returns only after the restore.
     */
    public void rollBack() {
        cc.tts.stop();
        Settings.setLong("last_call_time", 0L);//Reset last call time

        // The music volume is restored whenever play may have changed it, also in silent or
        // vibrate mode with active_in_silent; ring and ringer mode only when not muted. rollBack
        // can run twice (from the callback and from onDestroy), and each run writes back the same
        // saved values.
        if (!is_mute || active_in_silent)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume, 0);
        if (!is_mute) {
            audio.setStreamVolume(AudioManager.STREAM_RING, my_ringtone, AudioManager.FLAG_ALLOW_RINGER_MODES);
            audio.setRingerMode(ringerMode);
        }

        Log.d("test", "Ringtone:" + my_ringtone);
        Log.d("test", "Volume:" + current_volume);
        rolled_back = true;
    }

    @Override
    public void onDestroy() {
        // state stays "started" once an intent has been handled, so this also runs after a normal
        // finish.
        if (state.equals("started"))
            rollBack();

        Log.d("test", "Ringtone onDestroy");

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
