/*
 * Maps login provider names to enum constants, falling back to UNKNOWN.
 */
package com.pridalin.core.model

import android.text.TextUtils

enum class LoginType(val type:String) {
    FACEBOOK("Facebook"),PLAY_GAMES("PlayGames"),UNKNOWN("Unknown");


    companion object{
        /**
         * Matching is exact and case-sensitive, so "facebook" yields UNKNOWN.
         */
        fun fromType(type:String) = values().find {
            return@find TextUtils.equals(it.type,type)
        }?: UNKNOWN
    }
}
