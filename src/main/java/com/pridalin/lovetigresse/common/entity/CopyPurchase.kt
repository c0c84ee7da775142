package com.pridalin.lovetigresse.common.entity

import androidx.annotation.Keep

/**
 * A copy of a Play purchase that Gson can write to the consumed-order cache and to the engine's purchaseData.
 * financeOrderId is the purchase's obfuscated account id.
 */
@Keep
data class CopyPurchase(
    val gpOrderId: String,
    val purchaseToken: String,
    val purchaseState: Int,
    val originalJson: String,
    val signature: String,
    val skus: List<String>,
    val financeOrderId: String?,
    val isAcknowledged: Boolean
)
