/*
 * Defines a Visit-type event for the role homepage, with one enter string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * The empty default lets the event be built with no arguments.
 */
@Keep
@Track(isRealTime = false, md_eid = "role_homepage_show", md_etype = LogType.Visit)
data class TrackRoleHomepageShow(
    val enter: String = ""
) : TrackEvent()
