/*
 * Forwards commands to the Unity side through a lazily created singleton. For each call, the
 * payload is turned into a string on the IO dispatcher and wrapped with the command name in a
 * BaseUnityParam. That wrapper is then sent on the main thread as an "SdkCall" message through
 * LinksInfo. While DomainFlags is not yet initialised, the payload string is also stored in
 * AnalyticsBridge.atomParams, keyed by command name and time.
 */
package com.pridalin.lovetigresse.verse.links

import app.domain.DomainFlags
import app.json.JsonUtils
import app.net.AnalyticsBridge
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd
import com.pridalin.lovetigresse.verse.model.BaseUnityParam
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LinksUnity private constructor() {

    /**
     * A String payload is passed through unchanged and any other non-null payload becomes JSON.
     * Null, or a serialisation error, leaves params empty, but the message is still sent.
     */
    fun sendMessageToUnity(methodName: UnityCmd, data: Any?) {
        GlobalScope.launch(
            context = Dispatchers.Main
        ) {
            var params: String = ""
            var baseUnityParam: BaseUnityParam? = null
            withContext(Dispatchers.IO) {
                // Two calls for the same command in the same millisecond produce the same cache
                // key.
                val currentTimeMillis = System.currentTimeMillis()
                try {
                    when (data) {
                        is String -> params = data
                        else -> data?.let { JsonUtils.toJson(it) }?.also {
                            params = it
                        }
                    }
                    IKLog.i(
                        "GamesActivity_LOG",
                        "methodName：${methodName.cmdName}, params: $params"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    IKLog.e(
                        "GamesActivity_LOG",
                        "methodName=$methodName" + "  " + e.message
                    )
                }
                // Built outside the try, so it exists even after a serialisation failure.
                baseUnityParam = BaseUnityParam(methodName.cmdName, params)
                if (!DomainFlags.initialized) {
                    IKLog.i(
                        "GamesActivity_LOG",
                        "缓存了 methodName：${methodName.cmdName}, params: $params"
                    )
                    // Calls run on IO threads in parallel, so writes to the shared map are
                    // serialised on the map itself.
                    synchronized(AnalyticsBridge.atomParams) {
                        AnalyticsBridge.atomParams.put(
                            "${methodName.cmdName}-$currentTimeMillis", params
                        )
                    }
                }
            }
            // This runs back on Main. The wrapper is serialised again, so params ends up as a JSON
            // string nested inside methodParams.
            LinksInfo(LinksInfo.Builder().apply {
                modelName = "SdkCall"
                this.methodName = UnityCmd.ON_UNITY_Cmd_CALL.cmdName
                methodParams = JsonUtils.toJson(baseUnityParam)
            }).send()
        }
    }

    companion object {
        /**
         * SYNCHRONIZED lets only one instance be created, even when the first calls come at the
         * same time.
         */
        private val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LinksUnity()
        }

        @JvmStatic
        fun getInstance() = lazyInstance
    }

}
