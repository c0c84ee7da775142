/*
 * Describes the push-error tracking event, a TrackEvent subclass with one optional completeData
 * string that defaults to empty, tagged push_error with the click log type.
 */
package com.pridalin.lovetigresse.common.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

@Keep
@Track(
    isRealTime = false,
    md_eid = "push_error",
    md_etype = LogType.Click
)
data class TrackPushError(
    @Keep
    val completeData: String? = "",

    ) : TrackEvent()
