/*
 * A SurfaceView that plays a remote stream. play stores the request and defers it until
 * surfaceCreated if the surface is not ready; otherwise it builds a VideoDecoder and AudioPlayer,
 * opens a streamer chosen by PlayMode, and starts the decoders. The streamer calls back
 * onVideoPacket, onAudioPacket and onStatus. Packets go to the decoders and, with status codes, to
 * an optional FrameListener; status codes are posted to the UI thread. stop tears the playback
 * down again, and getters read statistics from the decoder or the telecontrol streamer, with fixed
 * fallbacks.
 */
package garvalix;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import garvalix.Common.AudioPlayer;
import garvalix.Common.Packet;
import garvalix.Common.VideoDecoder;
import garvalix.broadcast.DirectStreamer;
import garvalix.telecontrol.TelecontrolStreamer;
import com.garretix.sdk.common.AssistApi;

public class SurfacePlayer extends SurfaceView
    implements SurfaceHolder.Callback, StreamPlayer.StreamListener {
    public static boolean debugEnabled = true;

    /**
     * Optional sink for size, raw frame and status events. play replaces it only when given a
     * non-null listener, so the deferred replay with null keeps the earlier one.
     */
    public interface FrameListener {

        void onVideoSize(int width, int height);

        void onVideoFrame(byte[] data, int timestamp);

        void onAudioFrame(byte[] data, int timestamp);

        void onStatus(int status);

    }

    /**
     * Chooses the streamer in startConnection: Telecontrol and NetWrokTest get a
     * TelecontrolStreamer, DirectBroadcast a DirectStreamer, and Record none. NetWrokTest also
     * skips video decoding and audio output.
     */
    public enum PlayMode {

        PlayMode_Telecontrol,   

        PlayMode_DirectBroadcast,

        PlayMode_Record,        

        PlayMode_NetWrokTest;

    }

   
    private Context context;
    
    /**
     * Passed to each streamer; it stays 0 unless the Activity constructor could read the package
     * version code.
     */
    private int appVersionCode;

    private String logTag = "SurfacePlayer";

    private FrameListener frameListener = null;

    private SurfaceHolder surfaceHolder = null;

    /**
     * True between surfaceCreated and surfaceDestroyed; while false, play defers the start for
     * every mode except NetWrokTest.
     */
    private boolean surfaceReady = false;

    private boolean recordEnabled = false;

    /**
     * Set when a start is deferred; surfaceCreated then replays play with the host, port, channel,
     * session and size stored beside it.
     */
    private boolean pendingStart = false;

    /**
     * Stops play from starting twice and stop from tearing down twice.
     */
    private boolean playing = false;

    private StreamPlayer streamer = null;

    private VideoDecoder videoDecoder = null;

    private AudioPlayer audioPlayer = null;

    /**
     * Needed by onStatus for the UI-thread post and by startConnection for the buffer-size lookup.
     * It is null when the layout constructor gets a context that is not an Activity.
     */
    private Activity activity = null;

    private PlayMode playMode;
    private String host;
    private String sessionId;
    private int streamWidth;
    private int streamHeight;
    private int port;
    private int channel;

    /**
     * Starts in Telecontrol mode with no target; if the version lookup fails, the exception is
     * printed and appVersionCode stays 0.
     */
    public SurfacePlayer(Activity activity) {

        super(activity);

        playMode = PlayMode.PlayMode_Telecontrol;

        host = null;

        sessionId = null;

        port = 0;

        channel = 0;

        appVersionCode = 0;

        this.context = activity;

        this.activity = activity;

        surfaceHolder = getHolder();

        surfaceHolder.addCallback(this);

        try {

            appVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Layout constructor: the activity is the layout's context when that is an Activity;
     * appVersionCode stays 0, since only the Activity constructor looks it up.
     */
    public SurfacePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        playMode = PlayMode.PlayMode_Telecontrol;

        host = null;

        sessionId = null;

        port = 0;

        channel = 0;

        appVersionCode = 0;

        this.context = context;

        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        surfaceHolder = getHolder();

        surfaceHolder.addCallback(this);

    }

    /**
     * Returning false leaves the touch unconsumed by this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        Log.w(logTag, "touch event");

        return false;
    }



    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("QC", "surfaceCreated");

        surfaceReady = true;

        // NetWrokTest has already started inside play, so only other modes are replayed here; the
        // null listener keeps the FrameListener from the first call.
        if (pendingStart && playMode != PlayMode.PlayMode_NetWrokTest) {//(delay start)

            // The deferred start is used up; a later surface does not start playback again.
            pendingStart = false;

            play(playMode, host, port, channel, sessionId,
                streamWidth, streamHeight, recordEnabled, null);

            return;

        }



    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                                    int width, int height) {
    }



    /**
     * Only marks the surface as gone; the playing flag and decoders are left as they are.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        surfaceReady = false;

        if (playing) {

        }

    }

    private void releaseStreamer() {

        // Record mode plays without a streamer.
        if (streamer != null) {

            streamer.release();

            streamer = null;

        }

    }

    /**
     * Requires play to have created both objects first.
     */
    private void startDecoders() {

        videoDecoder.start();

        audioPlayer.start();

    }

    private void stopDecoders() {

        videoDecoder.stop();

        audioPlayer.stop();

    }

    /**
     * Does nothing unless playing; it clears the flag first, so a second call is a no-op. Then it
     * stops decoding, drops the streamer and releases the video decoder.
     */
    public void stop() {

        if (playing) {

            playing = false;

            stopDecoders();

            releaseStreamer();

            videoDecoder.release();

        }

    }

    /**
     * Returns true if playback starts or is deferred, and false if already playing or the decoder
     * cannot init at width×height. Example: a call before the surface exists stores the target and
     * returns true; surfaceCreated then calls play again, which now passes the surface check and
     * starts.
     */
    public boolean play(final PlayMode mode, final String strHost, final int wPort, final int dwChannel,
                final String strSessionId, int width, int height, boolean recorded, FrameListener listener) {
        
        if(listener!=null)
        {
            frameListener = listener;         
        }
        
        playMode = mode;

        recordEnabled = recorded;
        
        // In NetWrokTest mode, surface readiness is ignored: the target is stored and the start
        // goes ahead at once.
        if (playMode != PlayMode.PlayMode_NetWrokTest) {

            if (!surfaceReady) {

                // the surface is not ready yet; surfaceCreated starts playback later
                pendingStart = true;

                host = strHost;
                sessionId = strSessionId;
                streamWidth = width;
                streamHeight = height;
                playMode = mode;
                port = wPort;
                channel = dwChannel;

                return true;

            }

        } else {

            pendingStart = true;

            host = strHost;
            sessionId = strSessionId;
            streamWidth = width;
            streamHeight = height;
            playMode = mode;
            port = wPort;
            channel = dwChannel;

        }

        // This check comes after the deferral, so a deferred call made while already playing still
        // overwrites the stored target and returns true.
        if (playing) {

            return false;

        }
        // Fresh decoder objects for every start; stop releases the video one.
        videoDecoder = new VideoDecoder(this);
        audioPlayer = new AudioPlayer();

        if (videoDecoder.init(width, height)) {

            playing = true;

            // In Record mode no streamer is created, so streamer stays null.
            startConnection(strHost, wPort, dwChannel, strSessionId, mode);  //启动连接流。

            startDecoders();

            Log.v("QC", "connectVideoService");

            return true;

        } else {

        }

        Log.v("QC", "end");

        return false;

    }

    /**
     * The Telecontrol buffer size comes from AssistApi for this activity, and DirectBroadcast uses
     * a fixed 1000 without calling connect here.
     */
    private void startConnection(String strServerIP, int wPort, int dwChannel, String strSessionID, PlayMode playMode) {

        this.playMode = playMode;

        Log.v("QC","mode="+playMode);

        if (playMode == PlayMode.PlayMode_Telecontrol || playMode == PlayMode.PlayMode_NetWrokTest) {

            streamer = new TelecontrolStreamer(this,appVersionCode);

            streamer.setBufferSize(AssistApi.getStreamBufferSize(activity));

            Log.v("QC","mPlayStream connect "+strServerIP+"/"+wPort+"/"+strSessionID);
            streamer.connect(strServerIP, wPort, dwChannel, strSessionID, activity, playMode);  //连接流服务器。

        } else if (playMode == PlayMode.PlayMode_DirectBroadcast) {

            streamer = new DirectStreamer(this,appVersionCode);

            streamer.setBufferSize(1000);

        }

    }

    /**
     * Posted to the UI thread so FrameListener.onStatus always runs there; this needs a non-null
     * activity.
     */
    @Override
    public void onStatus(final int code) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (frameListener != null) {
                    frameListener.onStatus(code);
                }

            }
        });
    }

    /**
     * Needs a non-null streamer for the mode check. In NetWrokTest mode, packets reach only the
     * listener and are not played.
     */
    @Override
    public void onAudioPacket(Packet audioPacket) {


        if (audioPacket != null) {

            if (streamer.getMode() == StreamPlayer.StreamMode.STREAM_MODE_DirectBroadcast) {

                audioPlayer.enableBroadcastMode();
            }
            if (playMode != PlayMode.PlayMode_NetWrokTest) {

                audioPlayer.write(audioPacket);

            }

            if (frameListener != null) {

                frameListener.onAudioFrame(audioPacket.getData(), audioPacket.getTimestamp());

            }
        }
    }

    /**
     * In NetWrokTest mode, packets reach only the listener and are not decoded.
     */
    @Override
    public void onVideoPacket(Packet videoPacket) {              //接收到视频包调用此函数

        if (videoPacket != null) {

            if (playMode != PlayMode.PlayMode_NetWrokTest) {

                videoDecoder.decode(videoPacket);
            }

            if (frameListener != null) {

                frameListener.onVideoFrame(videoPacket.getData(), videoPacket.getTimestamp());

            }
        }

    }

    public void onVideoSize(int wWidth, int wHeight) {

        if (frameListener != null) {

            frameListener.onVideoSize(wWidth, wHeight);
        }
    }

    /**
     * Returns -1 until play has created a decoder.
     */
    public int getFps() {

        int wFPS = -1;

        if (videoDecoder != null) {

            wFPS = videoDecoder.getFps();

        }

        return wFPS;
    }



    /**
     * Returns 0 outside Telecontrol mode or without a streamer; the cast holds because
     * startConnection creates a TelecontrolStreamer for that mode.
     */
    public int getKa() {

        
        int mka=0;
        
        if (playMode == PlayMode.PlayMode_Telecontrol) {

            if (streamer != null) {

                mka=((TelecontrolStreamer)streamer).getKa();
            }
        }

        return mka;

    }

    public int getVideoWidth() {

        int wWidth = 0;

        if (videoDecoder != null) {

            wWidth = videoDecoder.getVideoWidth();

        }

        return wWidth;
    }

    public int getVideoHeight() {

        int wHeight = 0;

        if (videoDecoder != null) {

            wHeight = videoDecoder.getVideoHeight();

        }
        return wHeight;
    }

    /**
     * Returns 0.0 under the same conditions as getKa.
     */
    public double getRtt() {

        double rtt = 0.0;
        if (playMode == PlayMode.PlayMode_Telecontrol) {
            if (streamer != null) {

                rtt=((TelecontrolStreamer)streamer).getRtt();
            }
        }

        return rtt;

    }

    /**
     * Falls back to the fixed 100100 when there is no streamer or the mode is neither Telecontrol
     * nor NetWrokTest.
     */
    public long getOffSet() {

        long offset=100100;
        
        if (streamer != null&&(playMode == PlayMode.PlayMode_Telecontrol||playMode == PlayMode.PlayMode_NetWrokTest)) {

            offset=((TelecontrolStreamer)streamer).getOffSet();
        }
        
        return offset;

    }

    /**
     * Returns null unless a TelecontrolStreamer exists for Telecontrol or NetWrokTest mode.
     */
    public UDTInfo getUDTInfo() {
    
        if((playMode == PlayMode.PlayMode_Telecontrol||playMode == PlayMode.PlayMode_NetWrokTest)&&streamer!=null)
        {
            return ((TelecontrolStreamer)streamer).getUDTInfo();
        }
        else
            return null;
    
    }

}
