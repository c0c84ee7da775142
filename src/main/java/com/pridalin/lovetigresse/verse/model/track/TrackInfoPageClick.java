package com.pridalin.lovetigresse.verse.model.track;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;

import app.common.base.support.track.TrackEvent;

/***
 * 补充空间信息页点击
 */
@Keep
@Track(md_eid = "info_page_click", md_etype = LogType.Click, isRealTime = false)
public final class TrackInfoPageClick extends TrackEvent {
}
