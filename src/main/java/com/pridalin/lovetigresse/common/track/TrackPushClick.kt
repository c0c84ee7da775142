/*
 * Describes the push-click tracking event, a TrackEvent subclass of optional string fields whose
 * @Track annotation gives event id push_click and the click log type.
 */
package com.pridalin.lovetigresse.common.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

@Keep
@Track(
    isRealTime = false,
    md_eid = "push_click",
    md_etype = LogType.Click
)
data class TrackPushClick(
    @Keep
    val busi_type: String? = "",
    @Keep
    val task_id: String? = "",
    @Keep
    val notify_enabled: String? = "",
    @Keep
    val source: String? = "",
    @Keep
    val brand: String? = "",

    @Keep
    val model: String? = "",

    @Keep
    val completeData: String? = "",


    ) : TrackEvent()
