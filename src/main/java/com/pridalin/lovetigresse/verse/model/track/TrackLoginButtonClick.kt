/*
 * Records a login_button_click click event naming the pressed button as a string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep

import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType

import app.common.base.support.track.TrackEvent

/**
 * Its Click log type sets it apart from the page-show visit events.
 */
@Track(isRealTime = false, md_eid = "login_button_click", md_etype = LogType.Click)
@Keep
data class TrackLoginButtonClick(
    val button: String? = ""
) : TrackEvent()
