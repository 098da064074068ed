/*
 * Runs one remote-play session on an Android screen. init checks its arguments and starts an
 * initializer; start (or attach, for a session the caller already holds) sends an HTTP request,
 * picks a streamer and an agent address from the JSON reply, opens a control connection to the
 * agent and plays the stream into a full-screen player view. setupViews stacks the player and a
 * touch layer on the activity, and touches on that layer are forwarded over the connection only
 * after the second video frame sets canSendControl. The single instance keeps sessionId, clientId,
 * connection and player as shared state, so start or attach must run before the touch, quality and
 * pending-command methods can act. detach and close stop the connection and player, then tell the
 * server and record timing and a close reason.
 */
package garvalix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.garretix.sdk.common.AssistApi;
import com.garretix.sdk.common.AssistManager;
import com.garretix.sdk.common.DeviceInfo;
import com.garretix.sdk.common.HttpClient;
import com.garretix.sdk.common.LogWriter;
import com.garretix.sdk.common.StatPrefs;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one session's state at a time. Each start or attach overwrites the previous
 * session's player, touch layer, callback and connection references instead of keeping a list of
 * them.
 */
public class PlaySession {
    // --- 单例实例 ---
    private static PlaySession instance = null;
    /**
     * Static flag written only by setEnabled. Because it is static, it survives resetInstance and
     * is shared by every instance.
     */
    public static boolean enabled = false;

    /**
     * Set from the caller's argument in attach and from the server reply in start. Start's crash
     * handler sets it back to null, which stops its reconnect logic.
     */
    private String sessionId = null;
    /**
     * Sent as client_id to detach and passed to every forwarded touch by the touch layer listener.
     */
    private String clientId = null;
    /**
     * Host part of the chosen "host:port" streamer entry. startStream passes it to player.play
     * together with streamerPort and streamType.
     */
    private String streamerHost = null;
    /**
     * Becomes 2 when a streamer_tcp_addr entry was picked and 1 when streamer_addr was used. The
     * value stays 0 until a reply supplies an address.
     */
    private int streamType = 0;
    /**
     * Empty until init stores the caller's id. Stat reports read it, and start sends it as
     * app_key.
     */
    private String appId = "";

    /**
     * Stamped with the wall-clock time when a start reply returns rtn 0.
     */
    private long attachTime = 0;
    /**
     * Reset to 0 by start and attach. Only the counts 1, 2 and 3 trigger work in onVideoFrame.
     */
    private int frameCount = 0; // 已收到的视频帧数
    private boolean dragged = false; // 虚拟按键内部是否进行了拖拽操作

    private boolean showVirtualKeys = false;
    /**
     * Gate for forwarding touches. start and attach clear it, and only the second video frame sets
     * it, so gestures made before video appears reach the callback but not the connection.
     */
    private boolean canSendControl = false;
    /**
     * Set to true by detach and close before they stop the player. The status handler reads it 500
     * ms later, so an ended stream is logged as normal instead of raising QCIErr_DISCONNECT.
     */
    private boolean detached = false; // 离开画面


    private LayoutInflater inflater;
    /**
     * Recreated by every setupViews call. detach, close and the crash handlers stop whichever
     * instance is current.
     */
    private SurfacePlayer player;
    /**
     * Full-screen layer that receives touches and hosts the virtual key view. Its width and height
     * also bound dragging and scale forwarded touches.
     */
    private RelativeLayout touchLayer;
    private RelativeLayout virtualKeyView;
    /**
     * Read by setupViews and the drag listener, so it must be assigned before setupViews runs.
     */
    private PlayerCallback callback;
    private Activity activity;
    /**
     * Created only after a successful start or attach reply. Until then it is null, and
     * sendQualityUpdate and sendPendingCommand return false.
     */
    private ControlConnection connection;
    private int streamerPort;
    /**
     * Null until init runs. start refuses to proceed while it is null, still initializing, or not
     * initialized.
     */
    private CloudInit initializer;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this instance. Stream start, connection setup in start, reconnect delays and the disconnect
     * check all run there.
     */
    private android.os.Handler handler = new android.os.Handler();

    private float startX = 0;
    private float startY = 0;
    private int dragOffsetX, dragOffsetY; // 在拖动元素的时候，当前坐标与图像原点坐标的位移位移
    private long lastActionTime = 0;

    /**
     * Set only by start's crash handler. close checks it first when choosing the close reason.
     */
    private boolean appCrashed = false;
    /**
     * Set by the second video frame. close reports "close" when it is true and no crash was
     * recorded.
     */
    private boolean videoClosed = false;
    /**
     * Starts true, so a close before any successful start reply reports a start failure. Only a
     * start reply with rtn 0 sets it to false.
     */
    private boolean startFailed = true;
    /**
     * Holds the rtn of the last failed start reply and is included in close's start_fail reason.
     * start does not reset it, so the value persists until another failure replaces it.
     */
    private int startRtn = 0;
    private String appKey;
    /**
     * With lastTouchY, holds the raw position of the last move event. A value of 0 means "not
     * recorded yet", so the first move after that only records the point.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    private String pendingSessionId;

    // --- Singleton accessor ---
    public static PlaySession getInstance() {
        // Builds the instance lazily on first use. After resetInstance, the next call creates a
        // fresh instance with every field at its default.
        if (instance == null) {
            instance = new PlaySession();
        }
        return instance;
    }

    /**
     * Returns one random element of the JSON array under key. It returns null when the array is
     * empty, and also when the key is missing or not an array, because getJSONArray then throws a
     * JSONException that is caught here.
     */
    private String pickRandomEntry(JSONObject response, String key) {
        String result = null;
        try {
            int length = response.getJSONArray(key).length();
            if (length != 0) {
                // nextInt(length) yields 0..length-1, so an array of 3 entries gives index 0, 1 or
                // 2. Each call draws anew, so callers that call twice can get two different
                // entries.
                int randomIndex = new Random().nextInt(length);
                result = response.getJSONArray(key).getString(randomIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Every exception is swallowed, so the result is never null but may be partly filled.
     */
    private JSONObject buildStartParams(boolean isShared, String clientId, String appCode, StreamInfo streamInfo, String via, VideoDefinition quality, String productId, boolean isRoot) {
        JSONObject startParams = new JSONObject();
        try {
            startParams.put("client_id", clientId);
            startParams.put("target", appCode);
            // getPackageInfo can throw if the package is not found. The catch below then leaves
            // startParams holding only client_id and target.
            DeviceInfo params = DeviceInfo.create(activity, activity.getPackageName(), activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + "");

            JSONObject clientInfo = new JSONObject();
            clientInfo.put("imei", params.imei);
            clientInfo.put("android_id", params.androidId);
            clientInfo.put("mac", params.mac);
            clientInfo.put("platform", params.platform);
            clientInfo.put("app", params.app);
            clientInfo.put("ver", params.ver);
            clientInfo.put("model", params.model);
            clientInfo.put("os", params.os);
            clientInfo.put("osv", params.osv);
            clientInfo.put("android_ver", params.androidVer);
            clientInfo.put("net", params.net);
            // A shared start reports the device's real resolution. Any other start reports the
            // fixed value 720x1280.
            if(isShared)
                clientInfo.put("resolution", params.resolution);
            else
                clientInfo.put("resolution","720x1280");
            clientInfo.put("via", via);
            clientInfo.put("serial", android.os.Build.SERIAL);
            clientInfo.put("sdk_ver", android.os.Build.VERSION.SDK);
            clientInfo.put("imsi", AssistApi.getImsi(activity));
            startParams.put("client_info", clientInfo);
            // qualityName maps the definition to "high", "medium" or "low".
            startParams.put("quality", qualityName(quality));
            // start passes the stored appId into the productId parameter, so app_key carries the
            // id given to init.
            startParams.put("app_key", productId);
            startParams.put("root", isRoot);
            startParams.put("device_id", AssistManager.getInstance().getDeviceId());

            // start always passes null here, so this block only runs for other callers.
            if(streamInfo!=null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pack_name", streamInfo.address);
                jsonObject.put("service_name", streamInfo.token);
                jsonObject.put("params", streamInfo.peers);
                startParams.put("fengwoo_plugin", jsonObject);
            }

        } catch (Exception e) {
        }
        // The complete request body, including the device identifiers collected above, is written
        // to the verbose log.
        Log.v("QC", startParams.toString());
        return startParams;
    }

    /**
     * Adds four 1-pixel black lines as content views on top of everything added earlier. There are
     * horizontal lines at y=20 and at y=content height, and vertical lines at x=content width and
     * at x=20. For example, content width 1080 puts one vertical line at x=1080.
     */
    public static void addLetterboxBars(Activity activity){
        RelativeLayout topBarView = new RelativeLayout(activity);
        topBarView.setBackgroundColor(Color.BLACK);
        LayoutParams topBarLp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
        topBarLp.topMargin = 20;
        activity.addContentView(topBarView, topBarLp);

        RelativeLayout leftBarView = new RelativeLayout(activity);
        leftBarView.setBackgroundColor(Color.BLACK);
        LayoutParams leftBarLp = new LayoutParams(1, LayoutParams.FILL_PARENT);
        leftBarLp.leftMargin = AssistApi.getContentWidth(activity);
        activity.addContentView(leftBarView, leftBarLp);

        RelativeLayout bottomBarView = new RelativeLayout(activity);
        bottomBarView.setBackgroundColor(Color.BLACK);
        LayoutParams bottomBarLp = new LayoutParams(LayoutParams.FILL_PARENT, 1);
        bottomBarLp.topMargin = AssistApi.getContentHeight(activity);
        activity.addContentView(bottomBarView, bottomBarLp);

        RelativeLayout rightBarView = new RelativeLayout(activity);
        rightBarView.setBackgroundColor(Color.BLACK);
        LayoutParams rightBarLp = new LayoutParams(1, LayoutParams.FILL_PARENT);
        rightBarLp.leftMargin = 20;
        activity.addContentView(rightBarView, rightBarLp);
    }


    
    /**
     * Posts to the handler so view changes and playback start run on its looper thread. The
     * runnable reads the sessionId field when it runs, not when it is posted, so whatever value is
     * current at that moment is streamed.
     */
    private void reconnectAndPlay(final PlayerCallback listener) {
        handler.post(new Runnable() {
            public void run() {
                if (showVirtualKeys) {
                    // Virtual keys are added before the bars, so the bars are added to the
                    // activity after the touch layer already holds the key view.
                    addVirtualKeys();
                    addLetterboxBars(activity);
                }
                startStream(sessionId, listener);
            }
        });
    }
    /**
     * Sends a status report for the given session id. Both callbacks only log the outcome, so a
     * failed report changes no state.
     */
    private void reportStatus(String sessionId){
        HttpClient.Callback callback = new HttpClient.Callback() {
            @Override
            public void onFailure(int code, String message) {
                Log.v("QC", "statusReport err code=  " + code + " message = " + message);
            }

            @Override
            public void onSuccess(String response) {
                Log.v("QC", "statusReport =  " + response);
            }
        };
       StatReporter.getInstance().sendStatus(activity,callback,sessionId);
    }

    /**
     * The size is fixed at 1920x1080 with audio off, whatever quality was requested. Frame and
     * status events go through the listener built by createPlayerListener.
     */
    private void startStream(String sessionId, PlayerCallback listener) {
        int width = 1920;
        int height = 1080;
        boolean audio = false;
        player.play(SurfacePlayer.PlayMode.PlayMode_Telecontrol, streamerHost, streamerPort, streamType, sessionId, width, height, audio, createPlayerListener(listener));
        StatPrefs.put(activity,"connect_stream_time",System.currentTimeMillis());
    }
    /**
     * Maps a server rtn to a two-element array of error code and message. It returns null when
     * listener is null. Examples: 1001 gives QCIErr_NO_IDLE_DEVICE, and 9999 falls to
     * QCIErr_UNKNOWN with "unkown errcode:9999".
     */
    private Object[] mapErrorCode(int ret,PlayerCallback listener) {
        if (listener == null)
            return null;
        Object[] errStr = new Object[2];
        if (ret == -4) {
            errStr[0] = ErrorCode.QCIErr_INVALID_PARAM;
            errStr[1] = "参数错误";
        } else if (ret == -2) {
            errStr[0] = ErrorCode.QCIErr_SERVICE_NETWORK_ERROR;
            errStr[1] = "服务器网络错误";
        } else if (ret == 1001) {
            errStr[0] = ErrorCode.QCIErr_NO_IDLE_DEVICE;
            errStr[1] = "暂时无空闲设备";
        } else if (ret == -3) {
            errStr[0] = ErrorCode.QCIErr_TIMEOUT;
            errStr[1] = "超时";
        } else if (ret == 701) {
            errStr[0] = ErrorCode.QCIErr_STREAM_ADDR_ERROR;
            errStr[1] = "stream_addr 非法";
        } else if (ret == 702) {
            errStr[0] = ErrorCode.QCIErr_START_APP_ERROR_SESSIONID;
            errStr[1] = "can not parse sessionId";
        } else if (ret == 1003) {
            errStr[0] = ErrorCode.QCIErr_VM_HANGUP;
            errStr[1] = "vm hangUp";
        } else if (ret == 1002) {
            errStr[0] = ErrorCode.QCIErr_SESSION_NOT_FOUND;
            errStr[1] = "找不到的session";
        } else if (ret == 2001) {
            errStr[0] = ErrorCode.QCIErr_DEVICE_BUSY;
            errStr[1] = "设备忙";
        } else if (ret == 2002) {
            errStr[0] = ErrorCode.QCIErr_NFS;
            errStr[1] = "NFS";
        } else if (ret == 2003) {
            errStr[0] = ErrorCode.QCIErr_NFS_APP_DATA;
            errStr[1] = "2003";
        } else if (ret == 2004) {
            errStr[0] = ErrorCode.QCIErr_NFS_USER_DATA;
            errStr[1] = "2004";
        } else if (ret == 2005) {
            errStr[0] = ErrorCode.QCIErr_NFS_TMP_DATA;
            errStr[1] = "2005";
        } else if (ret == -1) {
            errStr[0] = ErrorCode.QCIErr_NOT_SPECIFIED;
            errStr[1] = "-1";
        } else if (ret == 1004) {
            errStr[0] = ErrorCode.QCIErr_SESSION_EXISTS;
            errStr[1] = "1004";
        } else if (ret == 2006) {
            errStr[0] = ErrorCode.QCIErr_PACK_NOT_FOUND;
            errStr[1] = "未找到安装包";
        } else if (ret == 2007) {
            errStr[0] = ErrorCode.QCIErr_INSTALL_FAIL;
            errStr[1] = "安装失败";
        } else if (ret == 2008) {
            errStr[0] = ErrorCode.QCIErr_RUN_FAIL;
            errStr[1] = "运行失败";
        } else if (ret == 2009) {
            errStr[0] = ErrorCode.QCIErr_APP_UPDATING;
            errStr[1] = "应用更新中";
        } else if (ret == -5) {
            errStr[0] = ErrorCode.QCIErr_FORBIDDEN;
            errStr[1] = "启动权限问题";
        } else if (ret == 1005) {
            errStr[0] = ErrorCode.QCIErr_DEVICE_LIMIT;
            errStr[1] = "设备上限限制";
        } else {
            errStr[0] = ErrorCode.QCIErr_UNKNOWN;
            errStr[1] = "unkown errcode:" + ret;
        }
        return errStr;
    }
    // 设置播放器监听。
    private SurfacePlayer.FrameListener createPlayerListener(final PlayerCallback listener) {

        // Adapts player events to the caller's callback. Every branch checks the listener for null
        // except the frame-2 report and control gate, which run regardless.
        return new SurfacePlayer.FrameListener() {
            @Override
            public void onStatus(final int status) {

                // The end time is stamped and finishStat runs at once. Only the disconnect
                // decision waits 500 ms, so a detach or close that sets detached within that
                // window still counts as a normal end.
                StatPrefs.put(activity,"end_time",System.currentTimeMillis());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(listener==null||detached){
                            Log.v("QC","视频正常切断");
                        }else{
                            Log.v("QC","视频中断");
                            listener.onErrorCode(ErrorCode.QCIErr_DISCONNECT);
                            // Reports "disconnect" with the raw player status for the current
                            // sessionId field.
                            StatReporter.getInstance().report(activity,appId, AssistManager.getInstance().getClientId(),sessionId,"disconnect",status);
                        }
                    }
                },500);
                StatReporter.getInstance().finishStat(activity);
            }

            @Override
            public void onVideoSize(int width, int height) {
                // 画面比例。
                if(listener!=null)
                    listener.onSize(width,height);
            }

            @Override
            public void onVideoFrame(byte[] frame, int timestamp) {
                // yuv数据。
                long profile = player.getOffSet() - timestamp;
                if (profile < 0) {
                    profile = 0;
                }
                if (listener!=null)
                    listener.onTime(profile);
                if (profile > 150) {
                    AssistManager.getInstance().reportLatency(profile); //上传异常网络数据
                }
                frameCount++;
                // Frame 1 only stamps a time. Frame 2 hands touchLayer to the listener and sets
                // canSendControl, so touches are not sent before the second frame. Frame 2 also
                // sets videoClosed, which close() uses to pick the reason "close". attach and
                // start reset the count to 0 so this runs again per session.
                if (frameCount == 1) {
                    StatPrefs.put(activity,"video_data_one",System.currentTimeMillis());
                }
                else if (frameCount == 2) {
                    if (listener != null) {
                        listener.onViewAdded(touchLayer);
                        StatPrefs.put(activity,"get_view_time",System.currentTimeMillis());
                    }
                    AssistManager.getInstance().reportAttachTime(sessionId, System.currentTimeMillis()); //上传attach时间
                    // get_view_time is written again even when listener is null, so it always ends
                    // up holding this later time.
                    StatPrefs.put(activity,"get_view_time",System.currentTimeMillis());


                    // Touches become eligible for sending from here on.
                    canSendControl = true;
                    videoClosed = true;
                    StatPrefs.put(activity,"video_data_two",System.currentTimeMillis());
                }
                else if(frameCount == 3){
                    StatPrefs.put(activity,"video_data_three",System.currentTimeMillis());
                }

            }


            @Override
            public void onAudioFrame(byte[] frame, int timestamp) {
                // pcm数据
                long profile = player.getOffSet() - timestamp;
                profile = profile - 50;
                if (listener != null)
                    listener.onTimeUpdated(profile);
            }
        };
    }

    /**
     * Any definition other than High or Standard, including null, maps to "low".
     */
    private String qualityName(VideoDefinition quality) {
        String qualityStr;
        if (quality == VideoDefinition.QCIDefinition_High) {
            qualityStr = "high";
        } else if (quality == VideoDefinition.QCIDefinition_Standard) {
            qualityStr = "medium";
        } else {
            qualityStr = "low";
        }
        return qualityStr;
    }
    // 拖拽移动方法。
    private OnTouchListener createDragListener() {
        // Moves the virtual key view with the finger, keeping the grab offset, and keeps it inside
        // touchLayer. On release it either snaps the view to an edge with an animation or, if
        // nothing moved, treats the touch as a tap.
        return new OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN: {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        // This stores the finger's distance from the view's margins. For example,
                        // raw x 300 with leftMargin 120 stores 180, and a later move to raw x 350
                        // gives a new leftMargin of 170.
                        dragOffsetX = x - params.leftMargin;
                        dragOffsetY = y - params.topMargin;
                        dragged = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (dragged) {
                            // snapToEdge supplies the target params. The animation only draws the
                            // view moving, so onAnimationEnd must clear it and apply the params
                            // for the layout to actually end there.
                            final RelativeLayout.LayoutParams newLayoutParams = AssistApi.snapToEdge(view, touchLayer);
                            Animation animation = AssistApi.createMoveAnimation(newLayoutParams, (RelativeLayout.LayoutParams) view.getLayoutParams(), new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    view.clearAnimation();
                                    view.setLayoutParams(newLayoutParams);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            view.startAnimation(animation);
                        } else {
                            // A touch with no drag counts as a tap and passes the key view to
                            // onViewRemoved.
                            if (callback != null)
                                callback.onViewRemoved(virtualKeyView);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        int newLeftMargin = x - dragOffsetX;
                        int newTopMargin = y - dragOffsetY;
                        // The left and top clamps run first, and the right and bottom clamps run
                        // last. A view larger than the layer can therefore end up with a negative
                        // margin.
                        if(newLeftMargin<0){
                            newLeftMargin = 0;
                        }
                        if(newTopMargin<0){
                            newTopMargin = 0;
                        }
                        if (newLeftMargin + view.getWidth() > touchLayer.getWidth()) {
                            newLeftMargin = touchLayer.getWidth() - view.getWidth();
                        }
                        if (newTopMargin + view.getHeight() > touchLayer.getHeight()) {
                            newTopMargin = touchLayer.getHeight() - view.getHeight();
                        }
                        // The change is measured against the margins last applied. For example, a
                        // move from 120 to 124 is ignored, and later moves keep being compared
                        // with 120 until one differs by more than 5.
                        int newDx = layoutParams.leftMargin - newLeftMargin;
                        int newDy = layoutParams.topMargin - newTopMargin;
                        // 位移超过5像素才算拖拽
                        if (((newDy < 0 ? -newDy : newDy) > 5) || ((newDx < 0 ? -newDx : newDx) > 5)) {
                            layoutParams.leftMargin = newLeftMargin;
                            layoutParams.topMargin = newTopMargin;
                            dragged = true;
                            view.setLayoutParams(layoutParams);
                        }
                        break;
                    }
                }
                // return true 时表示事件没被调用完，如果返回false，则后边的motionEvent.ACTION_UP不会调用。
                return true;
            }
        };
    }
    private void addVirtualKeys() {
        // Looks up the layout resource named "virtualkey" by name through AssistApi and inflates
        // it without a parent.
        inflater = LayoutInflater.from(activity);
        virtualKeyView = (RelativeLayout) inflater.inflate(activity.getResources().getLayout(AssistApi.getLayoutId(activity,"virtualkey")), null);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = 0;
        // The key view starts at the top edge, 120 px from the left.
        layoutParams.leftMargin = 120;
        virtualKeyView.setLayoutParams(layoutParams);
        // The drag listener returns true for every event, so touches that start on the key view
        // are handled there and do not reach the touch layer's listener.
        virtualKeyView.setOnTouchListener(createDragListener()); // 设置移动proxy
        touchLayer.addView(virtualKeyView);
    }

    // 外部API

    public void detach(final long maxTtl, final PlayerCallback listener) {
        // Set before stopping the player, so the delayed status check treats the ended stream as
        // normal.
        detached=true;
        if(connection!=null)
            connection.close();
        // One try block covers stop and hiding, so any exception from either is dropped and the
        // request still goes out.
        try {
            if(player!=null)
                player.stop();
            player.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        // Without both ids the method returns and the listener is never called.
        if(sessionId==null || clientId == null)
            return;
        JSONObject params = new JSONObject();
        try {
            params.put("session_id", sessionId);
            params.put("client_id", clientId);
            params.put("max_ttl", maxTtl);
        } catch (Exception e) {
        }

        String url = HttpClient.getInstance().getDetachUrl();
        Log.d("devlog","url : "+url + " detach params : " + params);
        HttpClient.getInstance().requestDetach(url, "garretix", params, new HttpClient.Callback() {
            @Override
            public void onFailure(int code, String message) {
                Log.v("QC", message);
                LogWriter.getInstance().write("err_log",AssistApi.toJsonEntry("info","detach...error : "+message).toString()+"\n");
                listener.onFailure(ErrorCode.QCIErr_DETACHED, "code:" + code + " message:" + message);
            }

            @Override
            public void onSuccess(String response) {
                Log.v("QC", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(jsonObject.getInt("rtn") == 0){
                        listener.onFailure(ErrorCode.QCIErr_DETACHED,"success");
                    }else{
                        listener.onFailure(ErrorCode.QCIErr_DETACHED,"rtn :"+jsonObject.getInt("rtn"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(ErrorCode.QCIErr_DETACHED,"JSONException");
                }
            }
        });
    }

    // API调用起点。

    public void init(String appId, String productId, Context context, ErrorListener errListener) {



        // Each missing argument is reported as QCIErr_INITFAILED with stat code -1010, but only
        // when errListener is given. The initializer stays untouched in that case, so start keeps
        // refusing to run.
        if (appId == null || productId == null || context == null) {
            if (errListener != null) {
                errListener.onError(ErrorCode.QCIErr_INITFAILED, "参数错误","");
                StatReporter.getInstance().report(context,appId,  -1010, "params_err", 0);
            }
            return;
        }
        // Each init call replaces the initializer, so start checks the state of the most recent
        // one.
        initializer = new CloudInit();
        // appId is stored before initializer.init, so later reports and start's app_key use it
        // even while initialization is still running.
        this.appId = appId;
        AssistManager.getInstance().setAppId(appId);
        initializer.init(0, appId, productId, context, errListener);
        // startStat runs on its own thread so init returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatReporter.getInstance().startStat();
            }
        }).start();
    }


    /**
     * Rejoins a session the caller already holds. Unlike start, it does not check the initializer.
     * It sends session_id, client_id and quality to the attach URL, and on rtn 0 follows the same
     * address and connection steps as start, reporting progress through onWarning.
     */
    public void attach(final String clientId, final String sessionId, VideoDefinition quality, String appCode, final Activity activity, final PlayerCallback callback){

        // Missing ids return silently, without any callback.
        if(sessionId == null || clientId == null)
            return;
        StatPrefs.put(activity,"action",1);
        AssistManager.getInstance().updateActionTime(System.currentTimeMillis());
        StatPrefs.put(activity,"call_start_method_time",System.currentTimeMillis());
        this.sessionId = sessionId;
        this.detached=false;
        this.clientId = clientId;
        this.activity = activity;
        this.callback = callback;
        // Only frameCount and canSendControl are reset here. appCrashed, videoClosed and
        // startFailed keep their values from the previous session and still steer close().
        this.frameCount = 0;
        canSendControl = false;

        JSONObject httpParams = new JSONObject();
        try {
            httpParams.put("session_id",sessionId);
            httpParams.put("client_id",clientId);
            httpParams.put("quality",qualityName(quality));
        } catch (Exception e) {
        }

        // setupViews reads activity and callback, so both must be assigned above first. It runs
        // before the request, so the layout appears and onLayoutReady fires before the server
        // replies.
        setupViews();
        String url = HttpClient.getInstance().getAttachUrl();
        Log.d("devlog", "url = " +url+ "    attachParams = " +  httpParams.toString());
        HttpClient.getInstance().requestAttach(url, "garretix", httpParams, new HttpClient.Callback() {
            @Override
            public void onFailure(int code, String message) {
                StatPrefs.put(activity,"start_resp_time",System.currentTimeMillis());
                LogWriter.getInstance().write("err_log",AssistApi.toJsonEntry("info","attach...error : "+message).toString()+"\n");
                callback.onWarning(ErrorCode.QCIErr_ATTACH_HTTP_REQUEST_ERROR, "code : "+ code +" message : " + message);
                StatReporter.getInstance().report(activity,appId, 0, "attach_err", code);
                Log.v("QC", message+"");

            }

            @Override
            public void onSuccess(String response) {
                Log.v("QC", response);
                StatPrefs.put(activity,"start_resp_time",System.currentTimeMillis());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("devlog", "attach app response result = " + jsonObject.toString());
                    StatPrefs.put(activity,"start_resp_rtn",jsonObject.getInt("rtn"));
                    if (jsonObject.getInt("rtn") == 0) {
                        if(callback!=null)
                            callback.onWarning(ErrorCode.QCIErr_RESUME_SUCCESS, "ok");
                        // Stored in AssistManager, where close with no ids, sendQualityUpdate and
                        // sendPendingCommand read it.
                        AssistManager.getInstance().sessionId = sessionId;
                        String streamerAddr = null ;
                        int streamType = 1;
                        // TCP entries take priority and give streamType 2, plain streamer_addr
                        // gives 1, and neither ends attach with an error. The checked and the used
                        // entry come from separate random draws on the same non-empty array.
                        if(pickRandomEntry(jsonObject,"streamer_tcp_addr") != null){
                            streamerAddr= pickRandomEntry(jsonObject,"streamer_tcp_addr");
                            streamType = 2;
                        }else if(pickRandomEntry(jsonObject,"streamer_addr") != null){
                            streamerAddr= pickRandomEntry(jsonObject,"streamer_addr");
                        }else {
                            if(callback!=null)
                                callback.onErrorMessage(ErrorCode.QCIErr_STREAM_ADDR_ERROR, "streamer addr is null");
                            streamType = 0;
                            return;
                        }
                        // An entry such as "h:9000" yields host "h" and port 9000.
                        streamerHost = streamerAddr.split(":")[0];
                        streamerPort = Integer.parseInt(streamerAddr.split(":")[1]);
                        PlaySession.this.streamType = streamType;
                        String agentAddr = pickRandomEntry(jsonObject,"agent_addr");
                        if(agentAddr == null){
                            if(callback!=null)
                                callback.onWarning(ErrorCode.QCIErr_ATTACH_AGENT_ERROR, "agentAddr is null");
                            return;
                        }
                        String agentHost = agentAddr.split(":")[0];
                        int agentPort = Integer.parseInt(agentAddr.split(":")[1]);
                        // Inside this listener sessionId is the final parameter, not the field,
                        // and it was checked non-null above. So onClosed reconnects every time,
                        // and reconnect attempts are never stopped by the crash handler.
                        connection = new ControlConnection(agentHost, agentPort, clientId, "GARRETIX", activity, new ControlConnection.Listener() {
                            @Override
                            public void onOpened() {

                            }

                            @Override
                            public void onClosed() {
                                if (sessionId != null) {
                                    // Reconnects immediately on every close. The log line is
                                    // posted so it is written on the handler's thread.
                                    connection.connect(true);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Log.v("QC", "连接断开，重连,有网");
                                        }
                                    });

                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.v("QC", "close 不重连");
                                        }
                                    });
                                    callback.onWarning(ErrorCode.QCIErr_SERVICE_NETWORK_ERROR, "socket close sessionid is null");
                                }
                            }

                            @Override
                            public void onMessage(String message) {

                            }

                            @Override
                            public void onReconnectAttempt(int value) {
                                if (sessionId != null) {
                                    // Attempts 1 to 5 retry after one second each. Attempt 6
                                    // raises QCIErr_INTERRUPTED and reports "interrupted" instead.
                                    if (value <= 5) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                connection.connect(true);
                                            }
                                        }, 1000);
                                    } else {
                                        if (callback != null) {
                                            callback.onErrorCode(ErrorCode.QCIErr_INTERRUPTED);
                                            StatReporter.getInstance().report(activity,appId, AssistManager.getInstance().getClientId(),sessionId,"interrupted",2);
                                        }
                                    }
                                } else {
                                    Log.v("QC", "close_http");
                                }

                            }

                            @Override
                            public void onAppCrash() {
                                // Unlike start, this crash handler does not clear sessionId or
                                // set appCrashed.
                                try {
                                    player.stop();
                                } catch (Exception e) {

                                }

                                Log.v("QC", "appCrash");
                                if (callback != null) {
                                    callback.onReady();
                                }
                            }

                            @Override
                            public void onResult(Object result) {
                                callback.onResult(result);
                            }
                        });
                        // The connection is opened before playback is posted, so it exists by the
                        // time video frames enable touch forwarding.
                        connection.connect(false);
                        reconnectAndPlay(callback);
                        StatReporter.getInstance().report(activity,appId, 0, "attach_success", 0);

                    }else{

                        // A non-zero rtn goes through mapErrorCode and is passed on as a warning.
                        // A status report is also sent for this session id.
                        int ret = jsonObject.getInt("rtn");
                        Object[] showErr = mapErrorCode(ret,callback);
                        callback.onWarning((ErrorCode)showErr[0], showErr[1].toString());
                        reportStatus(sessionId);
                        StatReporter.getInstance().report(activity,appId, ret, "attach_fail", 0);
                    }
                } catch (JSONException e) {
                    Log.v("QC", "异常" + e.toString());
                }
            }
        });

    }

    /**
     * Stops playback locally, then asks the server to close the session. The close reason and
     * close-time report are produced here at once, before the HTTP reply arrives. Example:
     * close(null, null, null, l) uses the ids stored in AssistManager, while close(null, "c",
     * null, l) does not fall back and reports QCIErr_CLOSE_INVALID_PARAM.
     */
    public void close(final String sessionId, String clientId, String appCode, final PlayerCallback listener) {
        detached=true;
        if (connection != null) {
            connection.close();
        }
        try {
            player.stop();
            player.setVisibility(View.GONE);
        } catch (Exception e) {
        }
        String currentSessionId = sessionId;
        String currentClientId = clientId;
        // The stored ids are used only when all three arguments are null.
        if (sessionId == null && clientId == null && appCode == null) {
            currentSessionId = AssistManager.getInstance().sessionId;
            currentClientId = AssistManager.getInstance().getClientId();
        }
        if (currentSessionId == null || currentClientId == null) {
            listener.onInfo(ErrorCode.QCIErr_CLOSE_INVALID_PARAM, "connot get parameters");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("session_id", currentSessionId);
            params.put("client_id", currentClientId);
        } catch (Exception e) {}


        String url = HttpClient.getInstance().getCloseUrl();
        HttpClient.getInstance().requestClose(url, "GARRETIX", params, new HttpClient.Callback() {
            @Override
            public void onFailure(int code, String message) {
                Log.v("QC", "close_app = " + message);
                listener.onInfo(ErrorCode.QCIErr_CLOSE_HTTP_REQUEST_ERROR, "code = " + code + " message = " + message);
                AssistManager.getInstance().setCloseReason("close code " + code + " err " + message);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("devlog", "closeApp app response result = " + jsonObject.toString());
                    // Only rtn 0 clears AssistManager's session. Other codes are mapped by
                    // mapErrorCode and passed to onInfo.
                    if (jsonObject.getInt("rtn") == 0) {
                        listener.onInfo(ErrorCode.QCIErr_CLOSE_APP_SUCCESS, "ok");
                        AssistManager.getInstance().clearSession();
                    }else{
                        int ret = jsonObject.getInt("rtn");
                        Object[] showErr = mapErrorCode(ret,listener);
                        listener.onInfo((ErrorCode)showErr[0], showErr[1].toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The reason is chosen in this order: crash, then video seen, then start failure with its
        // rtn, then "no video"; the close report below carries it. A failure callback that runs
        // after this block replaces the reason with its own.
        if (appCrashed) {
            AssistManager.getInstance().setCloseReason("appCrash");
        } else if (videoClosed) {
            AssistManager.getInstance().setCloseReason("close");
        } else if (startFailed) {
            AssistManager.getInstance().setCloseReason("start_fail code=" + startRtn);
        } else {
            AssistManager.getInstance().setCloseReason("no video");
        }
        // Both reports use the resolved session id, so they also go out when the caller relied on
        // the stored ids.
        AssistManager.getInstance().reportCloseTime(currentSessionId, System.currentTimeMillis());
        reportStatus(currentSessionId);
    }

    /**
     * Writes the static flag, so the value applies to every instance.
     */
    public void setEnabled(boolean enable){
        enabled = enable;
    }
    /**
     * Checks the initializer in order: missing, still initializing, then failed, each with its own
     * callback. It then resets per-session state, builds views and posts the start request to the
     * shared or normal URL. On rtn 0 it reads session_id from the reply, picks addresses, records
     * the stream info and posts connection setup and playback to the handler.
     */
    public void start(final boolean isRoot, final String appCode, final VideoDefinition quality, final String clientId, boolean showVirtualKeys, final boolean isShared, final Activity activity, final PlayerCallback callback){

        // Stored before the checks, so even a rejected call overwrites it.
        appKey = appCode;
        if (initializer == null) {
            if (callback != null) {
                callback.onErrorMessage(ErrorCode.QCIErr_INITING, "请先初始化--init_http");//未初始化,init_app还没完成
            }
            return;
        }
        if (initializer.isInitializing()) {
            if (callback != null) {
                callback.onErrorMessage(ErrorCode.QCIErr_INITING, "正在初始化--init_http");//正在初始化,init_app还没完成
            }
            return;
        }

        if (!initializer.isInitialized()) {
            if (callback != null) {
                callback.onErrorMessage(ErrorCode.QCIErr_INITFAILED, "初始化失败--init_http");//初始化失败,init_app没有返回ok
                StatReporter.getInstance().report(activity,appId,  -1010, "init_http_fail", 0);

            }
            return;
        }

        StatPrefs.put(activity,"action",0);
        this.clientId = clientId;
        this.activity = activity;
        this.detached = false;
        this.showVirtualKeys = false;
        pendingSessionId = appCode;
        // These resets make a new start behave like a fresh session for the frame counter, the
        // touch gate and close's reason choice.
        frameCount = 0;
        canSendControl = false;
        appCrashed =false;
        videoClosed = false;
        startFailed = true;
        AssistManager.getInstance().updateActionTime(System.currentTimeMillis());
        StatPrefs.put(activity,"call_start_method_time",System.currentTimeMillis());

        this.callback = callback;
        // Runs after callback is assigned, because the touch layer listener and onLayoutReady read
        // it.
        setupViews();

        // No stream info is passed, so the request never contains the plugin object.
        JSONObject httpParams = buildStartParams(isShared,clientId,appCode,null,"GarreTix",quality,appId,isRoot);
        String url;
        if(isShared){
            url = HttpClient.getInstance().getSharedStartUrl();
        }else{
            url = HttpClient.getInstance().getStartUrl();
        }
        Log.d("devlog", "url = " +url+ "    startParams = " +  httpParams.toString());
        HttpClient.getInstance().requestStart(url, "GarreTix", httpParams, new HttpClient.Callback(){
            @Override
            public void onSuccess(String response) {
                Log.v("QC", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("devlog", "startApp_http result = " + jsonObject.toString());
                    StatPrefs.put(activity,"start_resp_time",System.currentTimeMillis());

                    StatPrefs.put(activity,"start_resp_rtn",jsonObject.getInt("rtn"));

                    if (jsonObject.getInt("rtn") == 0) {
                        // The success callback fires before the addresses are checked, so a reply
                        // with no usable streamer can still report START_APP_SUCCESS first.
                        attachTime = System.currentTimeMillis();
                        if(callback!=null)
                            callback.onErrorMessage(ErrorCode.QCIErr_START_APP_SUCCESS, "ok");
                        // Cleared before the address checks, so a reply without addresses still
                        // counts as started when close picks its reason.
                        startFailed = false;
                        // getString throws if session_id is missing. The catch below then calls
                        // onReady, and a session is never recorded.
                        sessionId = jsonObject.getString("session_id");
                        AssistManager.getInstance().putSession(sessionId,appCode); //上报 session

                        String streamerAddr = null ;
                        int streamType = 1;
                        if(pickRandomEntry(jsonObject,"streamer_tcp_addr") != null){
                            streamerAddr = pickRandomEntry(jsonObject,"streamer_tcp_addr");
                            streamType = 2;
                        }else if(pickRandomEntry(jsonObject,"streamer_addr") != null){
                            streamerAddr= pickRandomEntry(jsonObject,"streamer_addr");
                        }else {
                            if(callback!=null)
                                callback.onErrorMessage(ErrorCode.QCIErr_STREAM_ADDR_ERROR, "streamer addr is null");
                            streamType = 0;
                            return;
                        }

                        // A streamer entry without ':' or with a non-numeric port throws here. The
                        // catch(Exception) below handles it and calls onReady.
                        streamerHost = streamerAddr.split(":")[0];
                        streamerPort = Integer.parseInt(streamerAddr.split(":")[1]);
                        PlaySession.this.streamType = streamType;
                        String agentAddr = pickRandomEntry(jsonObject,"agent_addr");
                        if(agentAddr == null){
                            if(callback!=null)
                                callback.onErrorMessage(ErrorCode.QCIErr_AGENT_ADDR_ERROR, "agentAddr is null");
                            return;
                        }

                        String agentHost = agentAddr.split(":")[0];
                        int agentPort = Integer.parseInt(agentAddr.split(":")[1]);


                        // session_status is required. If it is missing, the catch runs after
                        // START_APP_SUCCESS has already been sent.
                        int sessionStatus = jsonObject.getInt("session_status");
                        AssistManager.getInstance().putStreamInfo(sessionId, streamerHost, streamerPort, sessionStatus, streamType);
                        // Building the connection, connecting and starting playback all run on the
                        // handler's thread, after this reply callback returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                connection = new ControlConnection(agentHost, agentPort, clientId, "GARRETIX",activity, new ControlConnection.Listener() {
                                    @Override
                                    public void onOpened() {
                                    }

                                    @Override
                                    public void onClosed() {
                                        // In start sessionId is the field. onAppCrash sets it to
                                        // null, and that is what makes later closes and reconnect
                                        // attempts stop reconnecting.
                                        if (sessionId != null) {
                                            connection.connect(true);
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    Log.v("QC", "连接断开，重连,有网");
                                                }
                                            });

                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.v("QC", "close 不重连");
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onMessage(String message) {

                                    }

                                    @Override
                                    public void onReconnectAttempt(int value) {
                                        if (sessionId != null) {
                                            // Retries follow attach's limit of five one-second
                                            // retries. After that this path raises QCIErr_NETWORK
                                            // and sends no stat report.
                                            if (value <= 5){
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        connection.connect(true);
                                                    }
                                                }, 1000);
                                            } else {
                                                if (callback != null) {
                                                    callback.onErrorCode(ErrorCode.QCIErr_NETWORK);
                                                }
                                            }
                                        } else {
                                            Log.v("QC", "close_http");
                                        }
                                    }

                                    @Override
                                    public void onAppCrash() {
                                        // The player is stopped, then the sessionId field is
                                        // cleared. This stops later reconnects, and appCrashed
                                        // makes close report "appCrash".
                                        player.stop();
                                        Log.v("QC", "appCrash");
                                        sessionId = null;
                                        if (callback != null) {
                                            callback.onReady();
                                        }
                                        appCrashed = true;
                                    }

                                    @Override
                                    public void onResult(Object result) {
                                        callback.onResult(result);
                                    }
                                });
                                // connect(false) runs before reconnectAndPlay posts playback, so
                                // connection is assigned before any frame can enable touch
                                // forwarding.
                                connection.connect(false);
                                reconnectAndPlay(callback);
                                StatPrefs.put(activity,"connect_stream_time",System.currentTimeMillis());
                                StatPrefs.put(activity,"call_start_success", true);
                            }
                        });
                        // Reported as soon as the setup is posted, before the connection or the
                        // player has started.
                        StatReporter.getInstance().report(activity,appId, 0, "start_success", 0);

                    }else{

                        // startRtn feeds close's reason. reportStatus receives the current field,
                        // which a failed reply never set, so it holds the previous session's id or
                        // null.
                        startFailed = true;
                        startRtn = jsonObject.getInt("rtn");
                        Object[] showErr = mapErrorCode(startRtn,callback);
                        callback.onErrorMessage((ErrorCode)showErr[0], showErr[1].toString());
                        StatPrefs.put(activity,"call_start_success", false);
                        reportStatus(sessionId);
                        StatReporter.getInstance().report(activity,appId, startRtn, "start_fail", 0);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onReady();
                    Log.v("QC", "异常");
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Log.v("QC", message);
                callback.onErrorMessage(ErrorCode.QCIErr_START_HTTP_REQUEST_ERROR, "code = "+code+" message ="+message);
                StatPrefs.put(activity,"call_start_success", false);
                StatReporter.getInstance().report(activity,appId, 0, "start_err", code);
            }
        });
    }

    // 更新视频质量。
    public boolean sendQualityUpdate(final VideoDefinition quality){
        boolean update = false;
        if (connection != null) {
            final String sessionId = AssistManager.getInstance().sessionId;
            final String clientId = AssistManager.getInstance().getClientId();
            final String qualityText = qualityName(quality);
            if (sessionId != null && clientId != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.updateQuality(sessionId, clientId, qualityText, null);
                    }
                }).start();
                update = true;
            }
        }
        return update;
    }
    /**
     * Only drops the static reference. The old instance's connection and views are neither closed
     * nor removed, and the next getInstance builds a new instance.
     */
    public void resetInstance(){
        PlaySession.instance = null;
    }
    // 启动pending app 。
    public boolean sendPendingCommand(){
        boolean start = false;
        if (connection!=null){
            final String sessionId = AssistManager.getInstance().sessionId;
            final String clientId = AssistManager.getInstance().getClientId();
            if (sessionId!=null && clientId!=null){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connection.sendCommand(sessionId, clientId);
                    }
                }).start();
                start=true;
            }
        }
        return start;

    }

    /**
     * Adds a new full-screen player and then a touch layer over it on every call. Being added
     * last, the touch layer receives touches first.
     */
    public void setupViews() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        player = new SurfacePlayer(activity);
        activity.addContentView(player, params);

        touchLayer = new RelativeLayout(activity);
        activity.addContentView(touchLayer, params);

        // Down events refresh the action time. Moves are thinned by distance, and every other
        // action is forwarded unchanged whenever canSendControl is set.
        touchLayer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AssistManager.getInstance().updateActionTime(System.currentTimeMillis());
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // 首次只记录上一点
                    if (lastTouchX== 0 || lastTouchY == 0) {
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                    } else {
                        // 计算之后再记录
                        double distance = Math.pow(lastTouchX - event.getRawX(), 2) + Math.pow(lastTouchY - event.getRawY(), 2);
                        if (distance > 9) {
                            if (canSendControl) {
                                connection.sendTouch(activity, event, clientId, touchLayer.getWidth(), touchLayer.getHeight());
                            } else {
                                Log.v("QC","canSendControl = false");
                            }
                        }
                        // The last point is updated after every move, sent or not. A drag whose
                        // individual steps are all 3 px or less therefore sends no move events.
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                    }
                } else {
                    if (canSendControl) {
                        connection.sendTouch(activity, event, clientId, touchLayer.getWidth(), touchLayer.getHeight());
                    } else {
                        Log.v("QC","canSendControl = false");
                    }
                }

                // The callback sees every event, including those held back by the distance check
                // or by canSendControl.
                if (callback != null)
                    callback.onTouch(event);
                // Returning true keeps the gesture's later events coming to this listener.
                return true;
            }
        });

        // Passes the new touch layer to the callback as soon as it exists, before any video
        // arrives.
        if (callback != null)
            callback.onLayoutReady(touchLayer);
    }
}
