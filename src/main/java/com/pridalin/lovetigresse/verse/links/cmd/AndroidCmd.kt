/*
 * Maps fixed command name strings to enum constants. fromCmdName turns an incoming string into its
 * constant and falls back to UNKNOWN when nothing matches.
 */
package com.pridalin.lovetigresse.verse.links.cmd

import android.text.TextUtils

import androidx.annotation.Keep

@Keep
enum class AndroidCmd(val cmdName: String) {
    INIT_DONE("initDone"),
    DESTROY_LINK("destroyLink"),
    UNITY_TRACK("trackData"),
    TOAST_MESSAGE("toastMessage"),
    LOGIN("login"),
    LOGOUT("logout"),
    GET_ATOM_INFO("getAtomInfo"),
    GET_SMID_CV("getSmidCV"),
    DO_PAY("pay"),
    CONFIRM_ORDER_RESULT("confirmOrderResult"),
    CHECK_ORDER("checkOrder"),
    UPDATE_VERSION("updateVersion"),
    REPORT_SLA_INFO("reportSlaInfo"),
    PRINT_LOG("printLog"),
    UPLOAD_LOG("uploadLog"),
    UNKNOWN("unknown"),
    INIT_GOOGLE_AD_SDK("initGoogleADSdk"),
    GOOGLE_REQ_REWARD_AD("googleReqRewardAD"),
    GOOGLE_SHOW_REWARD_AD("googleShowRewardAD"),
    NOTIFICATION_AUTHORIZATION("getNotificationAuthorization"),
    SET_PAST_BOARD("setPasteBoard");

    companion object {
        /**
         * Scans values() in declaration order and compares names exactly, case included. A null or
         * unmatched name returns UNKNOWN: "pay" gives DO_PAY, but "Pay" gives UNKNOWN.
         */
        fun fromCmdName(name: String?): AndroidCmd {
            for (cmd in values()) {
                if (TextUtils.equals(cmd.cmdName, name)) {
                    return cmd
                }
            }

            return UNKNOWN
        }
    }
}
