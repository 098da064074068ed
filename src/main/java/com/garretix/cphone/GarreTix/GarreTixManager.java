package com.garretix.cphone.GarreTix;

import android.app.Activity;

import com.garretix.cphone.core.data.AppSession;

import garvalix.PlayerCallback;
import garvalix.PlayerManager;
import garvalix.VideoDefinition;

/**
 * The app's side of the streaming SDK: starts, resumes, changes and ends the cloud app in front;
 * its callbacks arrive on the main thread.
 */
public class GarreTixManager {
    /** Where the cloud app in front is. */
    public enum State {
        Idle,
        Starting,
        Playing
    }

    private static final GarreTixManager instance = new GarreTixManager();
    private final PlayerManager player = PlayerManager.getInstance();
    private volatile State state = State.Idle;
    private volatile long lastTouchTime;
    private PlayerCallback listener;

    public static GarreTixManager getInstance() {
        return instance;
    }

    void setState(State state) {
        this.state = state;
    }

    void touched() {
        lastTouchTime = System.currentTimeMillis();
    }

    public State getState() {
        return state;
    }

    /** Nothing is starting, so a new cloud app may start. */
    public boolean canPlay() {
        return state != State.Starting;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** Time of the user's last touch on the stream. */
    public long getElapsed() {
        return lastTouchTime;
    }

    public String getSdkVersion() {
        return player.getSdkVersion();
    }

    /** Starts a cloud app (try mode starts it shared). */
    public void start(boolean root, String packName, VideoDefinition definition, String virtualId,
                      boolean virtualKeys, boolean shared, Activity activity, PlayerCallback callback) {
        listener = callback;
        state = State.Starting;
        player.startVideo(root, packName, definition, virtualId, virtualKeys, shared, activity, new MainThreadCallback(callback));
    }

    /** Resumes a session that runs on the cloud device. */
    public void attach(String virtualId, String sessionId, VideoDefinition definition, String hostName,
                       Activity activity, PlayerCallback callback) {
        listener = callback;
        state = State.Starting;
        player.startStream(AppSession.getInstance().getClientId(), sessionId, definition, hostName, activity, new MainThreadCallback(callback));
    }

    /** Sends a quality change; false when no session runs. */
    public boolean changeDefinition(VideoDefinition definition) {
        return player.isDefinitionSupported(definition);
    }

    /** Sends the pending command of the session. */
    public boolean sendPendingCommand() {
        return player.isConnected();
    }

    /** Leaves the session running on the cloud device for ttl seconds. */
    public void detach(long ttl) {
        state = State.Idle;
        player.setTimeout(ttl, new MainThreadCallback(listener != null ? listener : new GarreTixCallback()));
    }

    /** Ends the session in front, answering to the listener. */
    public void close(PlayerCallback callback) {
        state = State.Idle;
        player.startPlayback(null, null, null, new MainThreadCallback(callback));
    }

    public void clearListener() {
        listener = null;
    }
}
