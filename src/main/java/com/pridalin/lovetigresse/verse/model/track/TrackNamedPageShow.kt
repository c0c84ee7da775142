/*
 * Defines a Visit-type event for the named page, with one enter string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * isRealTime is false here, as in every other track event shown.
 */
@Keep
@Track(isRealTime = false, md_eid = "named_page_show", md_etype = LogType.Visit)
data class TrackNamedPageShow(
    val enter: String = ""
) : TrackEvent()
