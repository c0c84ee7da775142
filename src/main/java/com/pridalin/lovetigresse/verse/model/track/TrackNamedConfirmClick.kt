/*
 * Defines a Click-type event for the named confirm action, carrying one result string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * Keep stops code shrinking from stripping or renaming the class.
 */
@Keep
@Track(isRealTime = false, md_eid = "named_confirm_click", md_etype = LogType.Click)
data class TrackNamedConfirmClick(
    val result: String = ""
) : TrackEvent()
