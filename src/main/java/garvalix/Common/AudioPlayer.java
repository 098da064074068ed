/*
 * start must come before write, because write does nothing while track is null. stop releases the
 * track and nulls it, so a later start builds a fresh one.
 */
package garvalix.Common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/** Plays the stream's 16-bit stereo PCM at 44.1 kHz. In broadcast mode writes never block. */
public class AudioPlayer {
    private AudioTrack track;
    private boolean broadcast;

    public void start() {
        int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 4096 bytes even when the platform minimum is smaller.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
        track.play();
    }

    public void enableBroadcastMode() {
        broadcast = true;
    }

    public void write(Packet packet) {
        if (track != null) {
            // The mode is read on each write, and nothing turns broadcast off again.
            track.write(packet.getData(), 0, packet.getSize(), broadcast ? AudioTrack.WRITE_NON_BLOCKING : AudioTrack.WRITE_BLOCKING);
        }
    }

    public void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
