package com.pridalin.lovetigresse.verse.model.track;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;

import app.common.base.support.track.TrackEvent;

/***
 * 同意页协议按钮点击
 */
@Keep
@Track(md_eid = "policy_agree_click", md_etype = LogType.Click, isRealTime = false)
public final class TrackPolicyAgreeClick extends TrackEvent {
}
