/*
 * Records an auth_third action event with a platform, an error code and message, and an entry
 * string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Each field has a default, so callers may leave out any of them.
 */
@Track(isRealTime = false, md_eid = "auth_third", md_etype = LogType.Action)
@Keep
data class TrackAuthThird(
    val platform: String? = "",
    val errcode: Int = 0,
    val errmsg: String? = "",
    val enter: String? = ""
) : TrackEvent()
