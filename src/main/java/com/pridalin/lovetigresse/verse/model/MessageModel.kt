/*
 * Holds one optional message string, which may be null.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class MessageModel(
    val message: String?
)
