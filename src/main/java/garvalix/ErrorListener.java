/*
 * Callback reporting an initialisation result as error code, message and source.
 */
package garvalix;

/**
 * 初始化返回结果
 */
public interface ErrorListener {

    void onError(ErrorCode errorCode, String message, String source);
}
