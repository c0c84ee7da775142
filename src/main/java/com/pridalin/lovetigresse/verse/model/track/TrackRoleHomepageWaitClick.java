package com.pridalin.lovetigresse.verse.model.track;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.model.LogType;

import app.common.base.support.track.TrackEvent;

/***
 * 等待页按钮点击
 */
@Keep
@Track(md_eid = "role_homepage_wait_click", md_etype = LogType.Click, isRealTime = false)
public final class TrackRoleHomepageWaitClick extends TrackEvent {
}
