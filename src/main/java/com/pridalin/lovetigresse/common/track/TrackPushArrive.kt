/*
 * Describes the push-arrival tracking event as a data class of optional string fields that extends
 * TrackEvent, tagged through @Track with event id push_arrive and the action log type.
 */
package com.pridalin.lovetigresse.common.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

@Keep
@Track(
    isRealTime = false,
    md_eid = "push_arrive",
    md_etype = LogType.Action
)
/**
 * Every field defaults to an empty string, so an omitted argument yields "" while an explicit null
 * still passes through the nullable types.
 */
data class TrackPushArrive(
    @Keep
    val busi_type: String? = "",
    @Keep
    val timestamp: String? = "",
    @Keep
    val task_id: String? = "",
    @Keep
    val source: String? = "",
    @Keep
    val action: String? = "",
    @Keep
    val notify_enabled: String? = "",
    @Keep
    val completeData: String? = "",

    ) : TrackEvent()
