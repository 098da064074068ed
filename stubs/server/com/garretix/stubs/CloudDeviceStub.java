package com.garretix.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud devices (not rebuilt): each session gets a control port, where the
 * agent records the frames the app sends (touches, quality changes, commands) and answers each
 * quality change and command with a RESULT frame (the quality set; "background" for the pending
 * command, which sends the cloud app to the background), and a stream
 * port, where it sends a few video frames it makes and then keeps the stream open until the
 * session ends or drop() cuts it.
 */
public final class CloudDeviceStub {
    public static final int TYPE_VIDEO = 9;
    /** Marks (category ordinals) of the frames the agent sends. */
    public static final int MARK_EVENT = 3;
    public static final int MARK_RESULT = 4;
    public static final int FRAMES = 6;

    /** What the agent received: the frame's mark (category ordinal) and its JSON. */
    public static final class Received {
        public final int mark;
        public final JsonObject json;

        Received(int mark, JsonObject json) {
            this.mark = mark;
            this.json = json;
        }
    }

    public final String sessionId;
    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final ServerSocket control;
    private final ServerSocket stream;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private volatile DataOutputStream controlOut;
    private volatile int marker;
    private static final Map<String, CloudDeviceStub> DEVICES = new ConcurrentHashMap<>();

    private CloudDeviceStub(String sessionId) throws IOException {
        this.sessionId = sessionId;
        control = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        stream = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        accept(control, this::serveControl);
        accept(stream, this::serveStream);
    }

    static CloudDeviceStub open(String sessionId) throws IOException {
        CloudDeviceStub device = new CloudDeviceStub(sessionId);
        DEVICES.put(sessionId, device);
        return device;
    }

    public static CloudDeviceStub of(String sessionId) {
        return DEVICES.get(sessionId);
    }

    public String controlAddress() {
        return "127.0.0.1:" + control.getLocalPort();
    }

    public String streamAddress() {
        return "127.0.0.1:" + stream.getLocalPort();
    }

    /** The frames received under a type, e.g. "touch", "quality", "start_pending". */
    public List<JsonObject> messages(String type) {
        List<JsonObject> result = new CopyOnWriteArrayList<>();
        for (Received r : received) {
            if (type.equals(r.json.has("type") ? r.json.get("type").getAsString() : null)) {
                result.add(r.json);
            }
        }
        return result;
    }

    /** Cuts the open stream and control connections, as a network loss would. */
    public void drop() {
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    /** The cloud app exits on the device; the agent tells the app. */
    public void appCrash() throws IOException {
        JsonObject crash = new JsonObject();
        crash.addProperty("type", "app_crash");
        send(MARK_EVENT, crash);
    }

    private synchronized void send(int mark, JsonObject json) throws IOException {
        byte[] payload = json.toString().getBytes("UTF-8");
        controlOut.writeInt(marker);
        controlOut.writeInt(payload.length + 4);
        controlOut.writeInt(mark);
        controlOut.write(payload);
        controlOut.flush();
    }

    void shutdown() {
        drop();
        DEVICES.remove(sessionId);
        try {
            control.close();
            stream.close();
        } catch (IOException ignored) {
        }
    }

    private interface Serve {
        void serve(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Serve serve) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    new Thread(() -> {
                        try {
                            serve.serve(socket);
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Frames: 4-byte marker, length of mark and payload, mark, JSON payload. */
    private void serveControl(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        controlOut = new DataOutputStream(socket.getOutputStream());
        while (true) {
            marker = in.readInt();
            int length = in.readInt();
            int mark = in.readInt();
            byte[] payload = new byte[length - 4];
            in.readFully(payload);
            JsonObject json = JsonParser.parseString(new String(payload, "UTF-8")).getAsJsonObject();
            received.add(new Received(mark, json));
            String type = json.has("type") ? json.get("type").getAsString() : "";
            if (type.equals("quality") || type.equals("start_pending")) {
                JsonObject result = new JsonObject();
                result.addProperty("type", type);
                result.addProperty("code", 0);
                result.addProperty("message", type.equals("quality") ? json.get("quality").getAsString() : "background");
                send(MARK_RESULT, result);
            }
        }
    }

    /** After the session id line: FRAMES video frames 40 ms apart, each a small made-up NAL unit. */
    private void serveStream(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        if (!sessionId.equals(reader.readLine())) {
            socket.close();
            return;
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        for (int i = 0; i < FRAMES; i++) {
            byte[] nal = {0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) i, (byte) 0x88, (byte) 0x84};
            out.writeInt(1000 + i * 40);
            out.writeInt(TYPE_VIDEO);
            out.writeInt(nal.length);
            out.write(nal);
            out.flush();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
        while (socket.getInputStream().read() >= 0) {
            // held open until the client or drop() closes it
        }
    }
}
