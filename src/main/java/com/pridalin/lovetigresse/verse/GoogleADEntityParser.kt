/*
 * Decodes the link's methodParams JSON into a GoogleADEntity and puts it in a shared holder, which
 * the caller reads after parse().
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.GoogleADEntity
import kotlin.jvm.internal.Ref

class GoogleADEntityParser constructor(
        private val linksInfo: LinksInfo,
        private val googleADEntity: Ref.ObjectRef<GoogleADEntity?>
) {

    /**
     * Returns null and leaves the holder untouched when methodParams is null, and Unit otherwise.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        googleADEntity.element = JsonUtils.fromJsonClass(methodParams, GoogleADEntity::class.java)
        return Unit
    }

}
