/*
 * Cloud-device streamer: connect builds a UDTAgent that calls back onData and onError on this
 * object. Each frame's type picks the listener callback (9 for video, 8 for audio), and any other
 * type is dropped. Errors reach onStatus unchanged. The first frame's time fixes the offset
 * between the stream clock and the device clock, and getOffSet adds that offset to the current
 * time. The getters read the agent and return 0 or null before connect or after release.
 */
package garvalix.telecontrol;

import android.content.Context;

import garvalix.Common.Packet;
import garvalix.StreamPlayer;
import garvalix.SurfacePlayer;
import garvalix.UDTAgent;
import garvalix.UDTInfo;
import garvalix.UdtEventListener;

/**
 * Streamer of the cloud device: UDTAgent reads the stream and each frame becomes a video (type 9)
 * or audio (type 8) packet; a connection error becomes a status.
 */
public class TelecontrolStreamer extends StreamPlayer implements UdtEventListener {
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;

    private final StreamListener listener;
    private final int appVersionCode;
    private UDTAgent agent;
    private int bufferSize;
    /**
     * volatile, together with clockSet, so that other threads calling getOffSet see what the
     * callback thread wrote.
     */
    private volatile long clockOffset;
    private volatile boolean clockSet;

    public TelecontrolStreamer(StreamListener listener, int appVersionCode) {
        this.listener = listener;
        this.appVersionCode = appVersionCode;
    }

    @Override
    public boolean connect(String host, int port, int channel, String sessionId, Context context,
                           SurfacePlayer.PlayMode playMode) {
        agent = new UDTAgent();
        // Start returning 0 means success, and anything else gives false. The agent is kept either
        // way, so release still stops it.
        return agent.Start(this, host, port, channel, sessionId, appVersionCode, context, playMode) == 0;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void release() {
        // Nulling the agent makes a second release a no-op and sends the getters back to their
        // defaults.
        if (agent != null) {
            agent.Stop();
            agent = null;
        }
    }

    @Override
    public void onData(int time, int type, byte[] data, int length) {
        // Only the first frame sets the offset. Nothing here resets clockSet, so a later connect
        // keeps the first offset.
        if (!clockSet) {
            // Example: first frame time 5000 at device time 1,000,000 gives an offset of -995,000.
            // Ten milliseconds later getOffSet returns 5010.
            clockOffset = time - System.currentTimeMillis();
            clockSet = true;
        }
        Packet packet = new Packet(data, length, time);
        if (type == TYPE_VIDEO) {
            listener.onVideoPacket(packet);
        } else if (type == TYPE_AUDIO) {
            listener.onAudioPacket(packet);
        }
    }

    @Override
    public void onError(int code) {
        listener.onStatus(code);
    }

    public int getKa() {
        return agent == null ? 0 : agent.getKa();
    }

    public double getRtt() {
        return agent == null ? 0 : agent.getRtt();
    }

    /** The stream's clock now, taken from the first frame's time. */
    public long getOffSet() {
        return System.currentTimeMillis() + clockOffset;
    }

    public UDTInfo getUDTInfo() {
        return agent == null ? null : agent.getUDTInfo();
    }
}
