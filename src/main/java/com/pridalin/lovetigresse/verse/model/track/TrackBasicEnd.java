package com.pridalin.lovetigresse.verse.model.track;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;

import app.common.base.support.track.TrackEvent;

/***
 * 游戏结束
 */
@Keep
@Track(md_eid = "basic_end", md_etype = LogType.Basic, isRealTime = true)
public final class TrackBasicEnd extends TrackEvent {
}
