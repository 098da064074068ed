/*
 * Maps SDK error codes to short Chinese texts shown to the user, falling back to the code's own
 * name.
 */
package com.garretix.cphone.GarreTix;

import garvalix.ErrorCode;

/** Short texts of the SDK's error codes for the user. */
public class GarreTixErrorText {

    public static String describeError(ErrorCode code) {
        switch (code) {
            case QCIErr_TIMEOUT:
                return "连接超时";
            // A network error and a service network error are shown with the same text.
            case QCIErr_NETWORK:
            case QCIErr_SERVICE_NETWORK_ERROR:
                return "网络错误";
            case QCIErr_INITFAILED:
            case QCIErr_REGISTER_SERVER_ERROR:
                return "初始化失败";
            case QCIErr_NO_IDLE_DEVICE:
                return "暂无空闲设备";
            case QCIErr_SESSION_NOT_FOUND:
                return "会话不存在";
            case QCIErr_DEVICE_BUSY:
                return "设备忙";
            default:
                // Unlisted codes show their enum name without the prefix, e.g.
                // QCIErr_RESUME_SUCCESS becomes "RESUME_SUCCESS".
                return code.name().replace("QCIErr_", "");
        }
    }
}
