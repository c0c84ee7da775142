/*
 * Records a constellation_click click event carrying the selected constellation as a string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Null may still be passed explicitly despite the empty default.
 */
@Track(isRealTime = false, md_eid = "constellation_click", md_etype = LogType.Click)
@Keep
data class TrackConstellationClick(
    val constellation: String? = ""
) : TrackEvent()
