/*
 * Holds an optional ad unit id, which may be null.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class GoogleADEntity(
    val adUnitId: String?
)
