/*
 * Exposes a lazily created singleton that reads fields from the shared AtomManager model on each
 * call. refreshUserInfo writes the current uid and session id from UserManager through an
 * AtomManager updater.
 */
package com.pridalin.lovetigresse.verse.manager

import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.common.UserManager

import kotlin.LazyThreadSafetyMode

class KsAtomManager {
    companion object {
        /**
         * The instance is created on the first getInstance call, under a lock, so concurrent first
         * callers get the same object.
         */
        private val lazyInstance: KsAtomManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { KsAtomManager() }

        @JvmStatic
        fun getInstance(): KsAtomManager = lazyInstance
    }

    fun buildAtomString(): String {
        return AtomManager.instance.model.toString()
    }

    /**
     * Only this getter locks on the instance.
     */
    @Synchronized
    fun getAtomMap(): Map<String, String> {
        return AtomManager.instance.model.toMap()
    }

    fun getCv(): String {
        return AtomManager.instance.model.clientVersion
    }

    fun refreshUserInfo() {
        val time = System.currentTimeMillis()

        // Calls getUserInfo twice, once per field. The uid is converted to a string by the
        // template.
        AtomManager.Updater().setUidSid(
            "${UserManager.getUserInfo().uid}",
            UserManager.getUserInfo().sessionId
        ).apply()

        // Logs the elapsed milliseconds for the update.
        IKLog.d("KsAtomManager", "refreshUserInfo cost time: ${System.currentTimeMillis() - time}ms")
    }

    fun getSmid(): String = AtomManager.instance.model.smid

    fun getOaid(): String = AtomManager.instance.model.oaid

    fun getEvid(): String = AtomManager.instance.model.evid
}
