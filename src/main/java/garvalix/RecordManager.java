package garvalix;

import android.app.Activity;
import android.content.Context;

/**
 * 录制视频管理类
 */
public class RecordManager {

    /**
     * Process-wide singleton, created on first use with no locking.
     */
    private static RecordManager instance = null;

    /**
     * 获取录制视频服务实例
     *
     * @return 实例
     */
    public static RecordManager getInstance() {
        if (instance == null) {
            instance = new RecordManager();
        }
        return instance;
    }

    /**
     * 功能 录制视频服务模块初始化.
     *
     * @param key      应用ID
     * @param secret   产品ID
     * @param context  上下文
     * @param callback 初始化结果回调
     */
    public void startRecording(String key, String secret, Context context, ErrorListener callback) {
        // Uses StreamSession, not the PlaySession that PlayerManager uses, so recording and
        // playback keep separate state.
        StreamSession.getInstance().init(key, secret, context, callback);
    }

    /**
     * 描述 开始录制视频
     *
     * @param target       启动的应用名称
     * @param quality      画质
     * @param clientId     客户端ID
     * @param needsSoftKey 是否显示虚拟按键
     * @param activity     上下文
     * @param callback     消息回调函数
     */
    public void startRecordingSession(String target, String quality, String clientId,
                                      boolean needsSoftKey, Activity activity, PlayerCallback callback) {
        StreamSession.getInstance().start(target, quality, clientId, needsSoftKey, activity, callback);
    }

    /**
     * @param enabled
     */
    public void setRecordEnabled(boolean enabled) {
        // PlayerManager.setDebug also calls this, so changing debug output changes this flag too.
        StreamSession.getInstance().setEnabled(enabled);
    }

    /**
     * 功能 停止录制视频
     */
    public void stopRecording() {
        StreamSession.getInstance().stop();
    }
}
