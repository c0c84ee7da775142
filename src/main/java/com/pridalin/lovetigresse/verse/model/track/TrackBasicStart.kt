/*
 * Records a basic_start event of the Basic log type with the integers first_start and start_type.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Marked real-time, and neither field has a default.
 */
@Track(isRealTime = true, md_eid = "basic_start", md_etype = LogType.Basic)
@Keep
data class TrackBasicStart(
    val first_start: Int,
    val start_type: Int
) : TrackEvent()
