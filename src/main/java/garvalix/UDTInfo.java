package garvalix;

/** Counters of the stream connection; the native udt library fills them. */
public class UDTInfo {
    public int recvPackets;
    public long recvBytes;
    public double rtt;
}
