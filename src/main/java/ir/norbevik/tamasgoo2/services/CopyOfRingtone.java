/*
 * Speaks a caller announcement while the phone rings. onStartCommand reads the ringer mode,
 * volumes and settings into fields, sets the music volume and installs a TTS callback. For a
 * ringing state it hands the number to play, which queues the tracks and starts playback. The
 * callback lowers the ring volume once playback passes delay, or calls rollBack when ringing ends;
 * rollBack, which onDestroy also runs, stops speech and restores the volumes.
 */
package ir.norbevik.tamasgoo2.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import ir.norbevik.tamasgoo2.components.ContactComponent;
import ir.norbevik.tamasgoo2.models.Contact;
import ir.norbevik.tamasgoo2.tools.DataHolder;
import ir.norbevik.tamasgoo2.tools.Settings;
import ir.norbevik.tamasgoo2.tools.TTS;

public class CopyOfRingtone extends Service {

    private AudioManager audio;
    private ContactComponent cc;
    private String state;
    /**
     * my_ringtone is the saved ring level, defaulting to the ring stream maximum; current_volume
     * is the music volume before any change and is what rollBack restores.
     */
    private int my_ringtone;
    private int current_volume;
    private int delay;
    private boolean is_mute = false;
    private boolean isOldAndroid = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cc = new ContactComponent();
        // Below API 11 the TTS uses in-call audio mode, and neither the music nor the ring volume
        // is lowered or raised at start or in the callback.
        isOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        if(isOldAndroid)
            cc.tts.setAudioMode(AudioManager.MODE_IN_CALL);
        my_ringtone = Settings.getInt("ringtone",audio.getStreamMaxVolume(AudioManager.STREAM_RING));
        current_volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int ringerMode = audio.getRingerMode();
        // Vibrate or silent mode stops the service at once; onDestroy still stops TTS and resets
        // last_call_time, but is_mute leaves the volumes untouched.
        is_mute = ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_SILENT;
        if(is_mute)
        {
            stopSelf();
        }
        else
        {
            if(!isOldAndroid)
            {
                if (!Settings.getBoolean("active_custom_volume",false))
                {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC,my_ringtone, AudioManager.FLAG_ALLOW_RINGER_MODES);
                }
                else
                {
                    int volume_in_percent = Settings.getInt("volume",100);
                    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if(my_ringtone <= 0 && !Settings.getBoolean("active_in_silent",false))
                        volume_in_percent = 0;
                    // Integer division already floors: 60 percent of a maximum of 15 gives 900 /
                    // 100 = 9.
                    int new_volume = (int) Math.floor(volume_in_percent * max / 100);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC,new_volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
                }
            }

            // delay must be read before play, which queues that many space tracks, and the
            // callback later waits until that second before cutting the ring volume.
            delay = Settings.getInt("delay",0);
            cc.tts.callback = new TTS.onMessage() {
                @Override
                public void getMessage(String name, String message, int packet_id) {
                    if(!isOldAndroid)
                    {
                        if(name.equals("TrackPos") && message != null)
                        {
                            int trackPos = Integer.parseInt(message);
                            // track position is in samples at 22050 Hz
                            int second = (int)Math.floor(trackPos / TTS.RATE);
                            // This check runs on every position update, so rollBack can run
                            // repeatedly once the ringing setting is false.
                            if(!Settings.getBoolean("ringing",false))
                                rollBack();
                            else
                            {
                                if(second >= delay)
                                {

                                    // Ring volume drops to 2, or to 0 if the saved level is
                                    // already 2 or less: a level of 7 becomes 2, and a level of 2
                                    // becomes 0.
                                    if (my_ringtone > 2)
                                        audio.setStreamVolume(AudioManager.STREAM_RING,2, AudioManager.FLAG_ALLOW_RINGER_MODES);
                                    if(my_ringtone <= 2 )
                                        audio.setStreamVolume(AudioManager.STREAM_RING,0, AudioManager.FLAG_ALLOW_RINGER_MODES);

                                }

                            }

                        }
                    }
                    if(name.equals("state") && message.equals("stoped"))
                        stopSelf();
                }
            };
            // A null intent, as when the system restarts this sticky service, stops it.
            state = (intent != null && intent.hasExtra("state")) ? intent.getStringExtra("state") : null;
            if(state == null)
            {
                stopSelf();
            }
            else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                boolean exist = play(intent.getStringExtra("number"));
                // false means the service or call announcements are switched off, or the contact's
                // active or active_call flag is off.
                if(!exist)
                    stopSelf();
            }
            else
            {
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean play(String number)
    {
        boolean exist = false;
        if(Settings.getBoolean("active",true) && Settings.getBoolean("active_call",true) )
        {
            number = cc.clean_number(number);
            Contact contact = cc.getContact(number);
            // The global type, "name" by default, is replaced by the contact's own type unless
            // that type is "default". Any type other than name, phone or alias leaves message
            // empty.
            String sound_type = Settings.getString("sound_type","name");
            String tamas_az_packet = "",message="";


            if(delay > 0)
                for(int i=0;i< delay;i++)
                    cc.tts.addTrack(DataHolder.space_packet);


            if(contact != null)
            {
                if(contact.active && contact.active_call)
                {
                    exist = true;

                        if(!contact.sound_type.equals("default"))
                            sound_type = contact.sound_type;
                        tamas_az_packet = DataHolder.tamas_az_packet;
                        if(sound_type.equals("name"))
                            message = contact.tts_name;
                        if(sound_type.equals("phone"))
                            message = contact.tts_phone;
                        if(sound_type.equals("alias"))
                            message = contact.tts_alias;

                }

            }
            else
            {
                // A number with no stored contact is still announced, using the unknown-caller
                // packets.
                exist = true;
                tamas_az_packet = DataHolder.tamas_az_nashenas_packet;
                message = DataHolder.nashenas_packet;
            }

            if(exist)
            {
                // Each round queues the prefix, the message and a space. The loop runs repeat + 1
                // times, so the default of 2 gives 3 rounds, and a setting of 5 becomes 26 rounds.
                int repeat = Settings.getInt("repeat",2);
                if(repeat == 5)
                    repeat = 25;
                for(int i=0;i<repeat+1;i++)
                {
                    cc.tts.addTrack(tamas_az_packet);
                    cc.tts.addTrack(message);
                    cc.tts.addTrack(DataHolder.space_packet);
                }


                cc.tts.setTrack("add");
                cc.tts.play();

            }

        }
        return exist;
    }
    public void rollBack()
    {
        cc.tts.stop();
        Settings.setLong("last_call_time",0L);

        // Ring volume goes back to the saved ringtone setting, not to a level read at start, and
        // music goes back to the level captured in onStartCommand.
        if(!is_mute)
        {
            audio.setStreamVolume(AudioManager.STREAM_RING,my_ringtone, AudioManager.FLAG_ALLOW_RINGER_MODES);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC,current_volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
        }
    }




    @Override
    public void onDestroy() {
        // Every path ends here, so volumes changed in onStartCommand are always restored.
        rollBack();
        super.onDestroy();
    }
}
