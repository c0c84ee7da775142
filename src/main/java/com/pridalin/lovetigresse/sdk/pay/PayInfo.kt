/*
 * Holds one purchase's details; orderId, account, price and currency can be reassigned.
 */
package com.pridalin.lovetigresse.sdk.pay

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class PayInfo(
    var orderId: String,
    val productId: String,
    var obfuscatedAccountId: String,
    var price: String,
    var currency: String,
    val enter: String?,
    val productType: String
)
