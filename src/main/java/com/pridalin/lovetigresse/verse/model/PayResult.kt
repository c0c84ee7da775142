/*
 * Carries the outcome of one payment. The Google Pay fields and the PayPal field are nullable, so
 * either group may be absent.
 */
package com.pridalin.lovetigresse.verse.model

import androidx.annotation.Keep

@Keep
data class PayResult(
        val payType: String,
        val success: Boolean,
        //Google Pay
        val orderId: String?,
        val purchaseData: String?,
        val purchaseSign: String?,
        //Paypal Pay
        val paypalData: String?)
