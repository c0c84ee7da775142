package com.pridalin.lovetigresse.verse.model.track;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;

import app.common.base.support.track.TrackEvent;

/***
 * 协议页停留总时长
 */
@Keep
@Track(md_eid = "policy_page_show", md_etype = LogType.Visit, isRealTime = false)
public final class TrackPolicyPageShow extends TrackEvent {
}
