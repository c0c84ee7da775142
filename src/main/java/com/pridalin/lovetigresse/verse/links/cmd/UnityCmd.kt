/*
 * Holds a fixed set of command constants, each paired with a string name. No lookup from a string
 * is defined, so callers read cmdName directly.
 */
package com.pridalin.lovetigresse.verse.links.cmd

import androidx.annotation.Keep

@Keep
enum class UnityCmd(val cmdName: String) {
    ON_UNITY_Cmd_CALL("OnUnityCall"),
    SEND_DOMAIN("InitUrl"),
    SEND_ATOM_PARAMS("InitAtomInfo"),
    ON_LOGIN_RESULT("OnLoginResult"),
    ON_PAY_RESULT("OnPayResult"),
    ON_LOGOUT("OnLogout"),
    SATELLITE_DID_MESSAGE_RECEIVED("satelliteDidMessageReceived"),
    SATELLITE_PUSH_MESSAGE_RECEIVED("satellitePushMessageReceived"),
    SATELLITE_PUSH_MESSAGE_CLICKED("satellitePushMessageClicked"),
    /**
     * This shares its string, "getNotificationAuthorization", with
     * AndroidCmd.NOTIFICATION_AUTHORIZATION.
     */
    GET_NOTIFICATION_AUTHORIZATION("getNotificationAuthorization"),
    ON_UPLOAD_LOG_RESULT("uploadLogResult"),
    OPTIMAL_IP("OptimalIP"),
    GOOGLE_AD_SDK_INIT_RESULT("googleADSdkInitResult"),
    GOOGLE_AD_SOURCE_REQ_RESULT("googleADSourceReqResult"),
    GOOGLE_SHOW_REWARD_AD_RESULT("googleADShowRewardResult"),
    WEB_VIEW_DESTROY("webViewDestroy"),
    /**
     * The string is capitalised "Unknown", unlike "unknown" in AndroidCmd.
     */
    UNKNOWN("Unknown");

    /**
     * The companion object is empty and declares no members.
     */
    companion object
}
