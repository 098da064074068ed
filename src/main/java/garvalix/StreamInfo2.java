/*
 * Plain holder of a stream's host, port, session id, level, label and extra text.
 */
package garvalix;

public class StreamInfo2 {
	public String host;
	public int port;
	public String sessionId;
	public int level;
	public String label;
	public String extra;
}
