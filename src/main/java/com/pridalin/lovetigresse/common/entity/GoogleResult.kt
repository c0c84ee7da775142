package com.pridalin.lovetigresse.common.entity

import androidx.annotation.Keep

/**
 * A Google ads result as sent to Unity: its code, message and data.
 */
@Keep
data class GoogleResult(
    val code: Int,
    val msg: String?,
    val data: Any?
)
