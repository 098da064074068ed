/*
 * A single process-wide reporter builds JSON stat records and hands each one to HttpClient under
 * the "GARRETIX" tag. startStat stamps a start time that finishStat later adds to the stamps read
 * from StatPrefs, so startStat has to run first or stat_start goes out as 0. Event reports carry
 * app, client and session ids, event, code and value. sendStatus reads the same stamps with the
 * flag false instead of true and passes the caller's callback through.
 */
package garvalix;

import android.content.Context;

import com.garretix.sdk.common.AssistManager;
import com.garretix.sdk.common.HttpClient;
import com.garretix.sdk.common.StatPrefs;

import org.json.JSONObject;

/** Sends the SDK's events and each session's collected stamps to the stat API. */
public class StatReporter {
    /**
     * Created lazily by getInstance; the method is synchronized so that two threads cannot each
     * build an instance.
     */
    private static StatReporter instance;
    /**
     * Millis of the last startStat call; it stays 0 if startStat never ran.
     */
    private long statStart;

    public static synchronized StatReporter getInstance() {
        if (instance == null) {
            instance = new StatReporter();
        }
        return instance;
    }

    public void startStat() {
        statStart = System.currentTimeMillis();
    }

    /** Sends and clears the session's stamps. */
    public void finishStat(Context context) {
        JSONObject stat = StatPrefs.toJson(context, true);
        put(stat, "stat_start", statStart);
        HttpClient.getInstance().sendStat(stat, "GARRETIX", null);
    }

    public void report(Context context, String appId, int code, String event, int value) {
        // The private overload takes code last, so the client id and session id from AssistManager
        // go in the middle and code moves to the end.
        report(context, appId, AssistManager.getInstance().getClientId(), AssistManager.getInstance().sessionId, event, value, code);
    }

    public void report(Context context, String appId, String clientId, String sessionId, String event, int value) {
        // Reports with code 0.
        report(context, appId, clientId, sessionId, event, value, 0);
    }

    private void report(Context context, String appId, String clientId, String sessionId, String event, int value, int code) {
        JSONObject stat = new JSONObject();
        put(stat, "app_id", appId);
        put(stat, "client_id", clientId);
        put(stat, "session_id", sessionId);
        put(stat, "event", event);
        put(stat, "code", code);
        put(stat, "value", value);
        HttpClient.getInstance().sendStat(stat, "GARRETIX", null);
    }

    /** The session's stamps so far, with its id, for the status API. */
    public void sendStatus(Context context, HttpClient.Callback callback, String sessionId) {
        JSONObject status = StatPrefs.toJson(context, false);
        put(status, "session_id", sessionId);
        HttpClient.getInstance().sendStatus(status, "GARRETIX", callback);
    }

    /**
     * Any exception from JSONObject.put is swallowed, for example a non-finite double, so the
     * record is sent without that field and callers never see an error.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
        }
    }
}
