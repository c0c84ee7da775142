/*
 * Reports a login attempt's outcome: success flag, message and token.
 */
package com.pridalin.core.login

import androidx.annotation.Keep

@Keep
data class LoginResult(
    val success: Boolean,
    val message: String,
    val token: String
)
