/*
 * Defines a tracking event for a payment outcome, marked with event id kisses_pay_result, a Click
 * log type and isRealTime false.
 */
package com.pridalin.lovetigresse.sdk.pay.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * Text fields default to empty strings and result defaults to 1, so a no-argument instance has
 * every value set.
 */
@Keep
@Track(isRealTime = false, md_eid = "kisses_pay_result", md_etype = LogType.Click)
data class TrackPayResult(
    val enter: String? = "",
    val step : String? = "",
    val order_id: String? = "",
    val result: Int = 1,
    val error_code: String? = "",
    val error_msg: String? = ""
) : TrackEvent()
