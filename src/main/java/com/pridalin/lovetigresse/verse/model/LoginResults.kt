/*
 * Holds a type, a success flag and a token.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class LoginResults(
    val type: String,
    val success: Boolean,
    val token: String
)
