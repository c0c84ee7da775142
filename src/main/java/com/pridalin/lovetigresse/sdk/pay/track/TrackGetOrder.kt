/*
 * Defines a tracking event for a fetched order id, marked with event id kisses_got_order_id, a
 * Click log type and isRealTime false.
 */
package com.pridalin.lovetigresse.sdk.pay.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * Keep preserves this class and its property names through code shrinking; every field is nullable
 * and defaults to an empty string.
 */
@Keep
@Track(isRealTime = false, md_eid = "kisses_got_order_id", md_etype = LogType.Click)
data class TrackGetOrder(
    val enter: String? = "",
    val order_id: String? = "",
    val level: String? = "",
    val gems: String? = "",
    val money: String? = "",
    val payType: String? = "",
    val paypalUrl: String? = ""
) : TrackEvent()
