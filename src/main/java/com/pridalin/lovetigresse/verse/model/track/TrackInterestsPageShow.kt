/*
 * Records an interests_page_show visit event with the entry string for the interests page.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

@Track(isRealTime = false, md_eid = "interests_page_show", md_etype = LogType.Visit)
@Keep
data class TrackInterestsPageShow(
    val enter: String? = ""
) : TrackEvent()
