package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.LoginAction
import kotlin.jvm.internal.Ref

class LoginActionParser2 constructor(
        private val linksInfo: LinksInfo,
        private val loginAction: Ref.ObjectRef<LoginAction?>
) {

    /**
     * Returns null and leaves loginAction untouched when methodParams is absent; otherwise stores
     * the parsed action.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams ?: return null
        loginAction.element = JsonUtils.fromJsonClass(methodParams, LoginAction::class.java)
        return Unit
    }

}
