/*
 * Defines a Click-type event for the update button, carrying one button string.
 */
package com.pridalin.lovetigresse.verse.model.track

import androidx.annotation.Keep
import com.quavatro.ingkee.tracker.annotation.Track
import com.quavatro.ingkee.tracker.model.LogType
import app.common.base.support.track.TrackEvent

/**
 * Only the button value varies; the id and type are fixed by the annotation.
 */
@Keep
@Track(isRealTime = false, md_eid = "update_button_click", md_etype = LogType.Click)
data class TrackUpdateButtonClick(
    val button: String = ""
) : TrackEvent()
