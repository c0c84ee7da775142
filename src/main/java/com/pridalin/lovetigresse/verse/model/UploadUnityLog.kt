/*
 * Wraps one non-null Boolean flag named silent, kept by @Keep.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class UploadUnityLog(val silent: Boolean)
