/*
 * Records an interests_done_click click event carrying the chosen interests as a single string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Any joining of several interests into that string is left to callers.
 */
@Track(isRealTime = false, md_eid = "interests_done_click", md_etype = LogType.Click)
@Keep
data class TrackInterestsDoneClick(
    val interests: String? = ""
) : TrackEvent()
