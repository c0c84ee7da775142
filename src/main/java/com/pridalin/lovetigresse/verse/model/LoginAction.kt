/*
 * Holds a single type string describing a login action.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class LoginAction(
    val type: String
)
