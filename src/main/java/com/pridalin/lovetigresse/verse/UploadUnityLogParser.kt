/*
 * Decodes the link's methodParams JSON into an UploadUnityLog and stores it in a shared holder
 * that the caller reads after parse().
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.UploadUnityLog
import kotlin.jvm.internal.Ref

class UploadUnityLogParser constructor(
        private val linksInfo: LinksInfo,
        private val uploadUnityLog: Ref.ObjectRef<UploadUnityLog?>
) {

    /**
     * Returns null without touching the holder when methodParams is null. Unit means the holder
     * was assigned.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        uploadUnityLog.element = JsonUtils.fromJsonClass(methodParams, UploadUnityLog::class.java)
        return Unit
    }

}
