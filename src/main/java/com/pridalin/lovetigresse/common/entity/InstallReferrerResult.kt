package com.pridalin.lovetigresse.common.entity

/**
 * One install-referrer answer: the response code and its name, with the referrer details on OK.
 */
data class InstallReferrerResult(
    val code: Int,
    val message: String,
    val referrer: String? = null,
    val clickTimestamp: Long = 0,
    val installTimestamp: Long = 0,
    val isClickThrough: Boolean = false
)
