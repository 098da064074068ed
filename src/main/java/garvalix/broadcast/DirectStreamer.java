package garvalix.broadcast;

import garvalix.StreamPlayer;

/** Streamer of the direct broadcast mode; it keeps its buffer size and is not connected. */
public class DirectStreamer extends StreamPlayer {
    private final StreamListener listener;
    private final int appVersionCode;
    private int bufferSize;

    public DirectStreamer(StreamListener listener, int appVersionCode) {
        this.listener = listener;
        this.appVersionCode = appVersionCode;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public StreamMode getMode() {
        return StreamMode.STREAM_MODE_DirectBroadcast;
    }
}
