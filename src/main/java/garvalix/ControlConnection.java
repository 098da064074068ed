/*
 * connect builds a SocketClient whose callbacks drive everything else. A connect or reconnect
 * marks the link opened, sends a hello event and notifies the listener, while an error either
 * reports the drop of an open link or counts a failed attempt. Outgoing JSON is sent only while
 * opened, with the category ordinal as the mark. Incoming chunks are joined in a shared buffer,
 * split into frames and dispatched as crash, result or message callbacks. close sets closed so
 * that later socket errors raise nothing.
 */
package garvalix;

import android.content.Context;
import android.view.MotionEvent;

import com.garretix.sdk.common.AssistApi;
import com.garretix.sdk.common.Protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Control connection to the cloud device's agent over SocketClient: sends touches, quality
 * changes and commands as JSON frames (header, length, mark = category), and rebuilds the
 * agent's frames from the chunks SocketClient reads.
 */
public class ControlConnection {

    public interface Listener {
        void onOpened();

        void onClosed();

        void onMessage(String message);

        void onReconnectAttempt(int value);

        void onAppCrash();

        void onResult(Object result);
    }

    private final String host;
    private final int port;
    private final String clientId;
    private final String via;
    private final Context context;
    private final Listener listener;
    /**
     * This holds bytes that do not yet form a whole frame. It is also the lock used by received
     * and by the reset in connect.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private SocketClient socket;
    /**
     * opened gates send and tells onError whether a drop or a failed attempt happened.
     */
    private volatile boolean opened;
    private volatile boolean closed;
    /**
     * Counts consecutive failed attempts, passed on as 1, 2, 3, and is reset to 0 whenever a
     * connection opens.
     */
    private int failures;

    public ControlConnection(String host, int port, String clientId, String via, Context context, Listener listener) {
        this.host = host;
        this.port = port;
        this.clientId = clientId;
        this.via = via;
        this.context = context;
        this.listener = listener;
    }

    public void connect(boolean reconnect) {
        // This lets a reconnect start with no leftover partial frame from the old socket.
        closed = false;
        synchronized (pending) {
            pending.reset();
        }
        socket = new SocketClient(host, port, context, reconnect, new SocketClient.SocketListener() {
            @Override
            public void onConnected() {
                opened();
            }

            @Override
            public void onReconnected() {
                opened();
            }

            @Override
            public void onData(byte[] data) {
                received(data);
            }

            @Override
            public void onError() {
                if (closed) {
                    return;
                }
                // An error on an open link raises a single onClosed and clears opened, so further
                // errors before a reopen count as failed attempts.
                if (opened) {
                    opened = false;
                    listener.onClosed();
                } else {
                    listener.onReconnectAttempt(++failures);
                }
            }
        });
    }

    private void opened() {
        opened = true;
        failures = 0;
        // opened is set before this call because send drops everything while opened is false.
        send(Protocol.Category.EVENT, message("hello"));
        listener.onOpened();
    }

    public void close() {
        closed = true;
        opened = false;
        if (socket != null) {
            socket.close();
        }
    }

    /** The pointers in 0..1 of the touch layer's size. */
    public void sendTouch(Context context, MotionEvent event, String clientId, int width, int height) {
        try {
            JSONObject touch = message("touch");
            touch.put("action", event.getActionMasked());
            touch.put("index", event.getActionIndex());
            JSONArray pointers = new JSONArray();
            for (int i = 0; i < event.getPointerCount(); i++) {
                // For example, x 540 on a width of 1080 gives 0.5, and a zero size sends 0.
                pointers.put(new JSONObject().put("id", event.getPointerId(i))
                        .put("x", width > 0 ? event.getX(i) / width : 0)
                        .put("y", height > 0 ? event.getY(i) / height : 0));
            }
            touch.put("pointers", pointers);
            send(Protocol.Category.TOUCH, touch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateQuality(String sessionId, String clientId, String quality, JSONObject options) {
        try {
            send(Protocol.Category.QUALITY, message("quality").put("session_id", sessionId)
                    .put("client_id", clientId).put("quality", quality).putOpt("options", options));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCommand(String sessionId, String clientId) {
        try {
            send(Protocol.Category.COMMAND, message("start_pending").put("session_id", sessionId).put("client_id", clientId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private JSONObject message(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("client_id", clientId).put("via", via);
        } catch (Exception e) {
        }
        return json;
    }

    private void send(Protocol.Category category, JSONObject json) {
        SocketClient client = socket;
        // The field is read once, so the check and the send use the same client. Messages sent
        // before opening or after close are dropped, not queued.
        if (client != null && opened) {
            // The mark is the category's ordinal, for example TOUCH 0 and QUALITY 1.
            client.send(json.toString().getBytes(), category.ordinal());
        }
    }

    /** Appends a chunk and hands on every whole frame in the buffer. */
    private void received(byte[] chunk) {
        synchronized (pending) {
            pending.write(chunk, 0, chunk.length);
            byte[] all = pending.toByteArray();
            ByteBuffer buffer = ByteBuffer.wrap(all);
            // The smallest frame is 12 bytes: a 4-byte header, a 4-byte length and a 4-byte mark.
            while (buffer.remaining() >= 12) {
                int start = buffer.position();
                buffer.position(start + 4);
                int length = buffer.getInt();
                // length counts the mark plus the payload. A length of 20 needs 28 bytes in all
                // and yields a 16-byte payload. If the length is too short or the bytes are too
                // few, parsing rewinds to the frame start and stops.
                if (length < 4 || buffer.remaining() < length) {
                    buffer.position(start);
                    break;
                }
                int mark = buffer.getInt();
                byte[] payload = new byte[length - 4];
                buffer.get(payload);
                dispatch(mark, new String(payload));
            }
            // Only the unparsed tail is kept, so a partial frame waits in pending for the next
            // chunk.
            pending.reset();
            pending.write(all, buffer.position(), buffer.remaining());
        }
    }

    private void dispatch(int mark, String payload) {
        ServerMessage message = new ServerMessage();
        Protocol.Category[] categories = Protocol.Category.values();
        // A mark outside the enum, such as 7 or -1, is treated as EVENT.
        message.category = mark >= 0 && mark < categories.length ? categories[mark] : Protocol.Category.EVENT;
        try {
            JSONObject json = new JSONObject(payload);
            message.type = json.optString("type");
            message.code = json.optInt("code");
            message.message = json.optString("message");
            message.payload = json.optJSONObject("payload");
        } catch (Exception e) {
            // A payload that is not JSON becomes the type itself, so the plain text app_crash
            // still triggers the crash callback.
            message.type = payload;
        }
        // Crash is tested first, so a RESULT frame of type app_crash goes to onAppCrash.
        if ("app_crash".equals(message.type)) {
            listener.onAppCrash();
        } else if (message.category == Protocol.Category.RESULT) {
            // The app reads a result as the device's message text, e.g. "background".
            listener.onResult(message.message);
        } else {
            listener.onMessage(message.type);
        }
    }
}
