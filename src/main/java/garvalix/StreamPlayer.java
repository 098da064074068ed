/*
 * Base streamer type that SurfacePlayer holds; a TelecontrolStreamer or DirectStreamer object is
 * stored in that field according to play mode. Packets and status codes come back through
 * StreamListener. In this class, connect returns false, setBufferSize and release do nothing, and
 * getMode reports Telecontrol.
 */
package garvalix;

import android.content.Context;

import garvalix.Common.Packet;

public class StreamPlayer {
    public interface StreamListener {


        void onVideoPacket(Packet videoPacket);           

        void onAudioPacket(Packet audioPacket);           

        void onStatus(int code);

    }

    /**
     * SurfacePlayer checks for DirectBroadcast on every audio packet to switch the audio player
     * into broadcast mode.
     */
    public enum StreamMode {

        STREAM_MODE_Telecontrol,

        STREAM_MODE_DirectBroadcast,

        STREAM_MODE_Record;

    }

    public boolean connect(String host, int port, int channel,
                                  String sessionId, Context activity,SurfacePlayer.PlayMode playmode) {

        return false;
    }

    public void setBufferSize(int iBufferSize) {


    }

    public void release() {

    }

    public StreamPlayer.StreamMode getMode() {
        return StreamMode.STREAM_MODE_Telecontrol;
    }

}
