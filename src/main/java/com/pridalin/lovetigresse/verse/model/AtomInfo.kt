/*
 * Pairs an integer uid with a session id string. @Keep preserves the class.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class AtomInfo(
    val uid: Int,
    val sessionId: String
)
