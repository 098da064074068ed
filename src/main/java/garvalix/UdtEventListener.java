package garvalix;

/** Receives what UDTAgent reads from the stream: frames, or an error code (1 connect, 2 receive). */
public interface UdtEventListener {
    void onData(int time, int type, byte[] data, int length);

    void onError(int code);
}
