/*
 * Records a constellation_page_show visit event with the entry string for that page.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Not real-time, like the other page-show events.
 */
@Track(isRealTime = false, md_eid = "constellation_page_show", md_etype = LogType.Visit)
@Keep
data class TrackConstellationPageShow(
    val enter: String? = ""
) : TrackEvent()
