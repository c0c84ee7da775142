/*
 * Defines the login-result event as a TrackEvent, marked non-real-time with an Action type.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * Each field defaults to an empty string or zero, so any of them may be omitted.
 */
@Keep
@Track(isRealTime = false, md_eid = "login_result", md_etype = LogType.Action)
data class TrackLoginResult(
    val platform: String = "",
    val errcode: Int = 0,
    val errmsg: String = "",
    val is_new: Int = 0,
    val enter: String = ""
) : TrackEvent()
