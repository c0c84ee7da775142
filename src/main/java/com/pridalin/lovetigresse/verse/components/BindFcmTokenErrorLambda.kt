/*
 * Logs a failed FCM token fetch at debug level, with the error text and the uid.
 */
package com.pridalin.lovetigresse.verse.components

import com.quavatro.ingkee.logger.IKLog

class BindFcmTokenErrorLambda(private val uid: Int) : (String) -> Unit {

    override fun invoke(it: String) {
        IKLog.d("LV_FCM", "Get fcm token error: $it, $uid")
    }
}
