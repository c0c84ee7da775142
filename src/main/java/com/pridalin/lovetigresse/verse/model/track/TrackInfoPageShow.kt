/*
 * Records an info_page_show visit event with the entry string for the info page.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Has the same shape as the other page-show events.
 */
@Track(isRealTime = false, md_eid = "info_page_show", md_etype = LogType.Visit)
@Keep
data class TrackInfoPageShow(
    val enter: String? = ""
) : TrackEvent()
