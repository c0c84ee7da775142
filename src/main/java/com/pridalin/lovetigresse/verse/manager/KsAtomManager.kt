package com.pridalin.lovetigresse.verse.manager

import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.common.UserManager

import kotlin.LazyThreadSafetyMode

class KsAtomManager {
    companion object {
        /**
         * Built once on first access. SYNCHRONIZED mode means threads racing on that access all
         * get the same instance.
         */
        @JvmStatic
        val instance: KsAtomManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { KsAtomManager() }
    }

    fun buildAtomString(): String {
        return AtomManager.getInstance().atomModel.toNewString()
    }

    /**
     * Only this accessor is locked on the instance, so it serialises callers of getAtomMap with
     * each other and not with the other methods.
     */
    @Synchronized
    fun getAtomMap(): Map<String, String> {
        return AtomManager.getInstance().atomModel.toNewMap()
    }

    fun getCv(): String {
        return AtomManager.getInstance().atomModel.cv
    }

    /**
     * Copies the current user's uid (as a string) and sessionId into the atom model. apply()
     * commits the update, then the elapsed milliseconds are logged.
     */
    fun refreshUserInfo() {
        val time = System.currentTimeMillis()

        AtomManager.getInstance().update().setUidSid(
            "${UserManager.getUserInfo().uid}",
            UserManager.getUserInfo().sessionId
        ).apply()

        IKLog.d("KsAtomManager", "refreshUserInfo cost time: ${System.currentTimeMillis() - time}ms")
    }

    fun getSmid(): String = AtomManager.getInstance().atomModel.smid
}
