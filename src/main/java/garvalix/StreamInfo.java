/*
 * Plain holder for stream connection data: a JSON peer list, address and token.
 */
package garvalix;

import org.json.JSONArray;

public class StreamInfo {
    public JSONArray peers;
    public String address;
    public String token;
}
