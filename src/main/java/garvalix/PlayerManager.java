package garvalix;

import android.app.Activity;
import android.content.Context;

import com.garretix.sdk.common.AssistApi;
import com.garretix.sdk.common.AssistManager;
import com.garretix.sdk.common.Prefs;
import com.garretix.sdk.common.SdkListener;

/**
 * 云控管理类
 */
public class PlayerManager {

    /**
     * Process-wide singleton, created on first use with no locking.
     */
    private static PlayerManager instance = null;

    /**
     * 获取服务管理实例
     *
     * @return 实例
     */
    public static PlayerManager getInstance() {
        if (instance == null)
            instance = new PlayerManager();
        return instance;
    }


    /**
     * 设置超时时间
     *
     * @param maxTtl   超时时间
     * @param callback 通信状态回调监听
     */
    public void setTimeout(long maxTtl, PlayerCallback callback) {
        // Forwards to PlaySession.detach with the same wait time and callback.
        PlaySession.getInstance().detach(maxTtl, callback);
    }

    /**
     * 录制视频设置
     */
    public void setVideoStorage(Context context, boolean isStore, int duration) {
        // Only writes the two preference keys; readers of these keys decide how duration is used.
        Prefs.putBoolean(context, "store_video", isStore);
        Prefs.putInt(context, "store_video_duration", duration);
    }

    /**
     * 设置 全局性SDK 回调函数
     *
     * @param callback SDK 消息回调
     */
    public void setSdkListener(SdkListener callback) {
        AssistManager.getInstance().setListener(callback);
    }

    /**
     * 服务初始化
     *
     * @param appId     应用ID
     * @param productId 产品ID
     * @param context   上下文
     * @param callback  返回值
     */
    public void login(String appId, String productId, Context context, ErrorListener callback) {
        // Initialises PlaySession. Recording uses the separate StreamSession through
        // RecordManager.
        PlaySession.getInstance().init(appId, productId, context, callback);
    }

    /**
     * 描述 开始播放视频
     *
     * @param clientId  客户端ID
     * @param sessionId 会话ID
     * @param quality   视频清晰度
     * @param appCode   应用编号
     * @param activity  上下文
     * @param callback  消息回调函数
     */
    public void startStream(String clientId, String sessionId, VideoDefinition quality,
                            String appCode, Activity activity,
                            PlayerCallback callback) {
        PlaySession.getInstance().attach(clientId, sessionId, quality, appCode, activity, callback);
    }

    /**
     * @param sessionId 会话ID
     * @param clientId  客户端ID
     * @param appCode   应用编号
     * @param callback  消息回调函数
     */
    public void startPlayback(String sessionId, String clientId,
                              String appCode, PlayerCallback callback) {
        // Forwards to PlaySession.close with these arguments.
        PlaySession.getInstance().close(sessionId, clientId, appCode, callback);
    }

    /**
     * 设置是否打印日志
     *
     * @param enabled
     */
    public void setDebug(boolean enabled) {
        // Also switches the recording session's enabled flag, so debug and recording toggle
        // together.
        PlaySession.getInstance().setEnabled(enabled);
        RecordManager.getInstance().setRecordEnabled(enabled);
    }

    public void startVideo(boolean isRoot, String appCode,
                           VideoDefinition quality,
                           String clientId, boolean showVirtualKeys, boolean isShared,
                           Activity activity, PlayerCallback callback) {
        PlaySession.getInstance().start(isRoot, appCode, quality, clientId, showVirtualKeys, isShared, activity, callback);
    }

    /**
     * 获取是否支持此清晰度
     *
     * @param quality 清晰度
     * @return
     */
    public boolean isDefinitionSupported(VideoDefinition quality) {
        // The result is whatever PlaySession.sendQualityUpdate returns for this quality.
        return PlaySession.getInstance().sendQualityUpdate(quality);
    }

    /**
     * 判断是否连上服务和设备
     *
     * @return
     */
    public boolean isConnected() {
        // The result is whatever PlaySession.sendPendingCommand returns.
        return PlaySession.getInstance().sendPendingCommand();
    }

    public void logout() {
        // Resets the PlaySession singleton; login must run again before streaming.
        PlaySession.getInstance().resetInstance();
    }

    /**
     * 获取服务器时间
     *
     * @return
     */
    public long getServerTime() {
        return AssistManager.getInstance().getServerTime();
    }

    /**
     * SDK当前版本
     *
     * @return
     */
    public String getSdkVersion() {
        return AssistApi.getSdkVersion();
    }
}
