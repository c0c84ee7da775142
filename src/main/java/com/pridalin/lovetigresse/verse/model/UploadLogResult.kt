/*
 * Reports whether a log upload succeeded, plus an optional message.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class UploadLogResult(val status: Boolean, val message: String?)
