/*
 * Records an avatar_click click event carrying the chosen avatar string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * isRealTime is false here, unlike the two Basic events.
 */
@Track(isRealTime = false, md_eid = "avatar_click", md_etype = LogType.Click)
@Keep
data class TrackAvatarClick(
    val avatar: String? = "",
) : TrackEvent()
