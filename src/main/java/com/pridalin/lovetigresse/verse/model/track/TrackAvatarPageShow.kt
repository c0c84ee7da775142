/*
 * Records an avatar_page_show visit event with the entry string that led to the page.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

@Track(isRealTime = false, md_eid = "avatar_page_show", md_etype = LogType.Visit)
@Keep
data class TrackAvatarPageShow(
    val enter: String? = ""
) : TrackEvent()
