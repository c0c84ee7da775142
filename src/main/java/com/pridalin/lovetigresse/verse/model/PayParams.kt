/*
 * Holds the inputs for one payment request. Every field is a nullable String, including price,
 * money and currency, so callers must parse and null-check them.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class PayParams(
        val payType: String?,
        val orderId: String?,
        val skuType: String?,
        val skuId: String?,
        val accountId: String?,
        val price: String?,
        val currency: String?,
        val enter: String?,
        val level: String?,
        val gems: String?,
        val money: String?,
        val paypalUrl: String?) {
    /**
     * These are the known payment type names; nothing in this class checks payType against them.
     */
    companion object {
        const val UNKNOWN = "Unknown"
        const val GOOGLE_PAY = "GooglePay"
        const val PAYPAL_PAY = "PaypalPay"
    }
}
