/*
 * Carries one ad reward's details; every field except the ad unit id defaults to empty or zero.
 */
package com.pridalin.core.isolate.admob

import androidx.annotation.Keep

@Keep
data class GoogleRewardData @JvmOverloads constructor(
    val adUnitId: String?,
    val adMetadata: String? = "",
    val rewardItemType: String? = "",
    val rewardItemAmount: Int = 0,
    val responseId: String? = "",
    val loadedAdapterResponseInfo: String? = ""
)
