/*
 * Pairs a method name with optional string data, which may be null.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class BaseUnityParam(
    val methodName: String,
    val data: String?
)
