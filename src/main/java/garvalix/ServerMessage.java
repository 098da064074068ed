/*
 * Plain holder for one server message: protocol category, numeric code, text, JSON payload and
 * type.
 */
package garvalix;

import org.json.JSONObject;

public class ServerMessage {
    public com.garretix.sdk.common.Protocol.Category category;
    public int code;
    public String message;
    public JSONObject payload;
    public String type;
}
