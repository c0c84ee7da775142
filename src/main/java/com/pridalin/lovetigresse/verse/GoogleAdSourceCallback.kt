/*
 * Relays each Google ad source request result, null included, to Unity under the
 * GOOGLE_AD_SOURCE_REQ_RESULT command through LinksUnity.getInstance().
 */
package com.pridalin.lovetigresse.verse

import com.pridalin.lovetigresse.common.entity.GoogleResult
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd

import app.common.base.support.callback.GoogleResultListener

class GoogleAdSourceCallback : GoogleResultListener {
    override fun onGoogleResult(googleResult: GoogleResult?) {
        LinksUnity.getInstance()
            .sendMessageToUnity(UnityCmd.GOOGLE_AD_SOURCE_REQ_RESULT, googleResult)
    }
}
