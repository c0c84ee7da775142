/*
 * Maps tracking event id strings to enum constants. Each constant is paired with one event object,
 * and the constants are grouped under the startup/login flow and the role creation flow.
 * getEventObj turns a string id into a constant by exact text comparison against every eid. Any id
 * that matches nothing, including null, resolves to NONE_EVENT rather than throwing. The event
 * objects are built once when the enum class is first initialized, so repeated lookups share them.
 */
package com.pridalin.lovetigresse.verse.model

import android.text.TextUtils

import androidx.annotation.Keep

import com.pridalin.lovetigresse.verse.model.track.TrackAuthThird
import com.pridalin.lovetigresse.verse.model.track.TrackAvatarClick
import com.pridalin.lovetigresse.verse.model.track.TrackAvatarPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackConstellationClick
import com.pridalin.lovetigresse.verse.model.track.TrackConstellationPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackInfoPageClick
import com.pridalin.lovetigresse.verse.model.track.TrackInfoPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackInterestsDoneClick
import com.pridalin.lovetigresse.verse.model.track.TrackInterestsPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackLoadingPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackLoginButtonClick
import com.pridalin.lovetigresse.verse.model.track.TrackLoginPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackLoginResult
import com.pridalin.lovetigresse.verse.model.track.TrackNamedConfirmClick
import com.pridalin.lovetigresse.verse.model.track.TrackNamedPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackPolicyAgreeClick
import com.pridalin.lovetigresse.verse.model.track.TrackPolicyPageShow
import com.pridalin.lovetigresse.verse.model.track.TrackRoleHomepageShow
import com.pridalin.lovetigresse.verse.model.track.TrackRoleHomepageWaitClick
import com.pridalin.lovetigresse.verse.model.track.TrackUpdateButtonClick
import com.pridalin.lovetigresse.verse.model.track.TrackUpdatePageShow

/**
 * eventObj is typed Any, so callers must check or cast it to the specific Track class before
 * reading its fields. Each constant holds one instance, and every lookup of that constant shares
 * it.
 */
@Keep
enum class UnityTrackEid(val eid: String, val eventObj: Any) {

    //==================================== 启动流程 ====================================
    LOGIN_LOADING_PAGE_SHOW("loading_page_show", TrackLoadingPageShow()),
    LOGIN_UPDATE_PAGE_SHOW("update_page_show", TrackUpdatePageShow()),
    LOGIN_UPDATE_BUTTON_CLICK("update_button_click", TrackUpdateButtonClick()),
    LOGIN_POLICY_PAGE_SHOW("policy_page_show", TrackPolicyPageShow()),
    LOGIN_POLICY_AGREE_CLICK("policy_agree_click", TrackPolicyAgreeClick()),
    LOGIN_LOGIN_PAGE_SHOW("login_page_show", TrackLoginPageShow()),
    LOGIN_LOGIN_BUTTON_CLICK("login_button_click", TrackLoginButtonClick()),
    LOGIN_AUTH_THIRD("auth_third", TrackAuthThird()),
    LOGIN_LOGIN_RESULT("login_result", TrackLoginResult()),

    //==================================== 创角流程 ====================================
    ROLE_ROLE_HOMEPAGE_SHOW("role_homepage_show", TrackRoleHomepageShow()),
    ROLE_ROLE_HOMEPAGE_WAIT_CLICK("role_homepage_wait_click", TrackRoleHomepageWaitClick()),
    ROLE_NAMED_PAGE_SHOW("named_page_show", TrackNamedPageShow()),
    ROLE_NAMED_CONFIRM_CLICK("named_confirm_click", TrackNamedConfirmClick()),
    ROLE_AVATAR_PAGE_SHOW("avatar_page_show", TrackAvatarPageShow()),
    ROLE_AVATAR_CLICK("avatar_click", TrackAvatarClick()),
    ROLE_CONSTELLATION_PAGE_SHOW("constellation_page_show", TrackConstellationPageShow()),
    ROLE_CONSTELLATION_CLICK("constellation_click", TrackConstellationClick()),
    ROLE_INTERESTS_PAGE_SHOW("interests_page_show", TrackInterestsPageShow()),
    ROLE_INTERESTS_DONE_CLICK("interests_done_click", TrackInterestsDoneClick()),
    ROLE_INFO_PAGE_SHOW("info_page_show", TrackInfoPageShow()),
    ROLE_INFO_PAGE_CLICK("info_page_click", TrackInfoPageClick()),

    /**
     * This is the fallback for null or unmatched ids. Its event object is a plain Any with no
     * fields.
     */
    NONE_EVENT("", Any())
    /**
     * The semicolon ends the constant list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Builds a new filtered list on each call, and values() also copies the array each time.
         * No two eid strings repeat, so at most one constant matches. No eid is null, so a null
         * argument matches nothing.
         */
        fun getEventObj(eid: String?): UnityTrackEid {
            values().filter {
                TextUtils.equals(it.eid, eid)
            }.also {
                // This return exits getEventObj itself, because also is inline. filter never
                // yields null, so only the empty case picks NONE_EVENT.
                return if (it.isNullOrEmpty()) NONE_EVENT else it[0]
            }

        }
    }
}
