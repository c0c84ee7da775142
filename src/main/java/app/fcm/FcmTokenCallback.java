package app.fcm;

/**
 * 应用向Fcm获取token的监听
 */
public interface FcmTokenCallback {
    /**
     * token获取成功
     *
     * @param token Fcm token
     */
    void onSuccess(String token);

    /**
     * token获取失败
     *
     * @param message 错误信息
     */
    void onError(String message);
}
