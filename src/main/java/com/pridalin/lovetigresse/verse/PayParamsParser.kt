/*
 * Decodes the link's methodParams JSON into PayParams and stores it in a shared holder that the
 * caller reads once parse() returns.
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.PayParams
import kotlin.jvm.internal.Ref

class PayParamsParser constructor(
        private val linksInfo: LinksInfo,
        private val payParams: Ref.ObjectRef<PayParams?>
) {

    /**
     * A null result means methodParams was null and the holder was left as it was.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        payParams.element = JsonUtils.fromJsonClass(methodParams, PayParams::class.java)
        return Unit
    }

}
