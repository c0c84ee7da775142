/*
 * Lag payload pairing a device-type string, filled from getDeviceType() by default, with stack
 * data.
 */
package com.galleza.common.apm.apmlag.model

import androidx.annotation.Keep
import app.apm.util.getDeviceType
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class LagAbnormalInfo(
    val ROM: String = getDeviceType(),
    val anrLagInfo: LagData
)
