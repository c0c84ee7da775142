/*
 * Records one call's outcome: its cost, failure state, HTTP code and trace id. timeCost defaults
 * to 0 when it is omitted.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class SlaInfo(
        val callPath: String?,
        val timeCost: Long = 0,
        val isFail: Boolean,
        val message: String,
        val httpCode: Int,
        val traceId: String?,
        val dmErrorCode: Int)
