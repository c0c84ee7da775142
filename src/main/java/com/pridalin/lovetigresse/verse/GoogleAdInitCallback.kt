/*
 * Forwards the Google ad SDK initialization result, which may be null, to Unity as the
 * GOOGLE_AD_SDK_INIT_RESULT command through LinksUnity.getInstance().
 */
package com.pridalin.lovetigresse.verse

import com.pridalin.lovetigresse.common.entity.GoogleResult
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd

import app.common.base.support.callback.GoogleResultListener

class GoogleAdInitCallback : GoogleResultListener {
    override fun onGoogleResult(googleResult: GoogleResult?) {
        LinksUnity.getInstance()
            .sendMessageToUnity(UnityCmd.GOOGLE_AD_SDK_INIT_RESULT, googleResult)
    }
}
