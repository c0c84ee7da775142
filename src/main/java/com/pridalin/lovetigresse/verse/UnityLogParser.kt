/*
 * Decodes the link's methodParams JSON into a UnityLog and writes it to a shared holder that the
 * caller reads once parse() returns.
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.UnityLog
import kotlin.jvm.internal.Ref

class UnityLogParser constructor(
        private val linksInfo: LinksInfo,
        private val unityLog: Ref.ObjectRef<UnityLog?>
) {

    /**
     * A null result means methodParams was null and nothing was written.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        unityLog.element = JsonUtils.fromJsonClass(methodParams, UnityLog::class.java)
        return Unit
    }

}
