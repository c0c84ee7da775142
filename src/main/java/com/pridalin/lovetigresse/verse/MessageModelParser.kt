/*
 * Decodes the link's methodParams JSON into a MessageModel and writes it to the toastMessage
 * holder, which the caller reads after parse().
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.MessageModel
import kotlin.jvm.internal.Ref

class MessageModelParser constructor(
        private val linksInfo: LinksInfo,
        private val toastMessage: Ref.ObjectRef<MessageModel?>
) {

    /**
     * Returns null without touching the holder when methodParams is null, and Unit otherwise.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        toastMessage.element = JsonUtils.fromJsonClass(methodParams, MessageModel::class.java)
        return Unit
    }

}
