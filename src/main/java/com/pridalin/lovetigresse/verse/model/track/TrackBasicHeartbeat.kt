/*
 * Records a basic_heartbeat event of the Basic log type with one integer, md_mod.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Marked real-time, and md_mod has no default, so it must be passed.
 */
@Track(isRealTime = true, md_eid = "basic_heartbeat", md_etype = LogType.Basic)
@Keep
data class TrackBasicHeartbeat(
    val md_mod: Int
) : TrackEvent()
