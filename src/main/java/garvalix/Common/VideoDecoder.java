/*
 * Calls run in the order init, start, decode for each packet, then stop and release; init returns
 * false if creating or configuring the codec throws. decode feeds one packet and then drains every
 * output that is ready, rendering each frame to the surface and counting it for the fps figure.
 * decode, stop and release share the object lock, so stop cannot run in the middle of a drain.
 */
package garvalix.Common;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import garvalix.SurfacePlayer;

/**
 * H.264 decoder onto the SurfacePlayer's surface. Each packet is queued and the decoded frames are
 * rendered; a new output format is reported to the player as the video size.
 */
public class VideoDecoder {
    private static final String MIME = "video/avc";
    private final SurfacePlayer player;
    private MediaCodec codec;
    private int width;
    private int height;
    private int frames;
    private long fpsStart;
    private int fps;

    public VideoDecoder(SurfacePlayer player) {
        this.player = player;
    }

    /** Configures the decoder for the stream's size, which the output format then reports. */
    public boolean init(int streamWidth, int streamHeight) {
        try {
            codec = MediaCodec.createDecoderByType(MIME);
            MediaFormat format = MediaFormat.createVideoFormat(MIME, streamWidth, streamHeight);
            codec.configure(format, player.getHolder().getSurface(), null, 0);
            return true;
        } catch (Exception e) {
            Log.e("QC", "decoder init failed", e);
            return false;
        }
    }

    public void start() {
        codec.start();
        fpsStart = System.currentTimeMillis();
    }

    public synchronized void decode(Packet packet) {
        try {
            // This waits up to 10 ms for an input slot. If none frees up, the packet is skipped,
            // but pending output is still drained.
            int in = codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(packet.getData(), 0, packet.getSize());
                // The presentation time is given in microseconds, so a timestamp of 40 is queued
                // as 40000.
                codec.queueInputBuffer(in, 0, packet.getSize(), packet.getTimestamp() * 1000L, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out;
            // A timeout of 0 polls without waiting. The loop ends at the first
            // INFO_TRY_AGAIN_LATER, and any other negative code just loops again.
            while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    width = format.getInteger(MediaFormat.KEY_WIDTH);
                    height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    player.onVideoSize(width, height);
                } else if (out >= 0) {
                    codec.releaseOutputBuffer(out, true);
                    countFrame();
                }
            }
        } catch (IllegalStateException e) {
            // Once the codec is stopped, its calls throw IllegalStateException; the exception is
            // logged here and the packet is dropped.
            Log.w("QC", "decode after stop", e);
        }
    }

    private void countFrame() {
        frames++;
        long elapsed = System.currentTimeMillis() - fpsStart;
        if (elapsed >= 1000) {
            // For example, 31 frames over 1033 ms gives 31000 / 1033 = 30.
            fps = (int) (frames * 1000 / elapsed);
            frames = 0;
            fpsStart = System.currentTimeMillis();
        }
    }

    public synchronized void stop() {
        codec.stop();
    }

    public synchronized void release() {
        codec.release();
    }

    public int getFps() {
        return fps;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }
}
