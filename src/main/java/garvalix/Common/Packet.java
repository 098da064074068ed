package garvalix.Common;

/** One frame of the stream: its bytes, their length and its stream time. */
public class Packet {
    private final byte[] data;
    private final int size;
    private final int timestamp;

    public Packet(byte[] data, int size, int timestamp) {
        this.data = data;
        this.size = size;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
