/*
 * Decodes the link's methodParams JSON into a SlaInfo and stores it in a shared holder that the
 * caller reads after parse().
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.SlaInfo
import kotlin.jvm.internal.Ref

class SlaInfoParser constructor(
        private val linksInfo: LinksInfo,
        private val slaInfo: Ref.ObjectRef<SlaInfo?>
) {

    /**
     * Returns null and leaves the holder untouched when methodParams is null, and Unit otherwise.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        slaInfo.element = JsonUtils.fromJsonClass(methodParams, SlaInfo::class.java)
        return Unit
    }

}
