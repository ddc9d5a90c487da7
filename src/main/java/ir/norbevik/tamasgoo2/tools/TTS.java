package ir.norbevik.tamasgoo2.tools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Base64;

import java.util.ArrayList;

/**
 * Plays voice packets: Base64 strings of 16-bit little-endian mono PCM at 22050 Hz. play() runs on
 * its own thread, and callback is called on that thread: "TrackPos" with the samples played so far
 * after each chunk, then "state" "stoped" once at the end, also after stop().
 */
public class TTS {
    public static final int RATE = 22050;
    private static final int CHUNK = RATE / 4 * 2;// bytes per write, a quarter second

    public onMessage callback;
    private ArrayList<String> queue = new ArrayList<String>();
    private ArrayList<String> tracks = new ArrayList<String>();
    private int stream = AudioManager.STREAM_MUSIC;
    private float volume = 1f;
    // The thread now playing. stop() clears it and that thread ends after its current chunk.
    private volatile Thread player;

    public interface onMessage {
        void getMessage(String event, String value, int track);
    }

    public TTS(Context context) {
    }

    // Callers pass AudioManager.MODE_IN_CALL (2), which plays on stream 2, STREAM_RING.
    public void setAudioMode(int stream) {
        this.stream = stream;
    }

    // AudioTrack clamps the volume to its maximum.
    public void setVol(double vol) {
        volume = (float) vol;
    }

    public void addTrack(String packet) {
        queue.add(packet);
    }

    // "add" picks the packets queued with addTrack.
    public void setTrack(String packet) {
        if ("add".equals(packet))
            tracks = queue;
        else {
            tracks = new ArrayList<String>();
            tracks.add(packet);
        }
    }

    public void play() {
        final ArrayList<String> list = tracks;
        tracks = new ArrayList<String>();
        queue = new ArrayList<String>();
        player = new Thread() {
            @Override
            public void run() {
                playAll(list);
            }
        };
        player.start();
    }

    public void stop() {
        player = null;
    }

    private void playAll(ArrayList<String> list) {
        int i = 0;
        try {
            int size = Math.max(CHUNK, AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            AudioTrack track = new AudioTrack(stream, RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.setStereoVolume(volume, volume);
            track.play();
            long start = System.currentTimeMillis();
            long played = 0;
            for (; i < list.size() && player == Thread.currentThread(); i++) {
                if (list.get(i) == null || list.get(i).equals(""))
                    continue;
                byte[] pcm = Base64.decode(list.get(i), Base64.DEFAULT);
                for (int at = 0; at < pcm.length && player == Thread.currentThread(); at += CHUNK) {
                    int n = Math.min(CHUNK, pcm.length - at);
                    track.write(pcm, at, n);
                    played += n / 2;
                    if (callback != null)
                        callback.getMessage("TrackPos", String.valueOf(played), i);
                    // A write may return before the sound is out, so the loop keeps to real time.
                    long wait = start + played * 1000 / RATE - System.currentTimeMillis();
                    if (wait > 0)
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                        }
                }
            }
            track.stop();
            track.release();
        } finally {
            if (callback != null)
                callback.getMessage("state", "stoped", i);
        }
    }
}
