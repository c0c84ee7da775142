/*
 * Decodes methodParams into a PayResult, then decodes that result's nested purchaseData JSON into
 * a CopyPurchase. Each step writes to its own caller-owned holder.
 */
package com.pridalin.lovetigresse.verse

import app.json.JsonUtils
import com.pridalin.lovetigresse.common.entity.CopyPurchase
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.model.PayResult
import kotlin.jvm.internal.Ref

class PurchaseDataParser constructor(
        private val payResult: Ref.ObjectRef<PayResult?>,
        private val linksInfo: LinksInfo,
        private val purchaseData: Ref.ObjectRef<CopyPurchase?>
) {

    /**
     * Returns Unit only when both holders were assigned. Null means methodParams, the decoded
     * PayResult or its purchaseData was null.
     */
    fun parse() : Unit? {
        val methodParams = linksInfo.methodParams
        // payResult is always assigned here, so a null methodParams replaces any earlier value
        // with null.
        payResult.element = if (methodParams != null) {
            JsonUtils.fromJsonClass(methodParams, PayResult::class.java)
        } else {
            null
        }
        val payResultElement = payResult.element ?: return null
        // On this early return, purchaseData keeps whatever it held before.
        val purchaseDataElement = payResultElement.purchaseData ?: return null
        purchaseData.element = JsonUtils.fromJsonClass(purchaseDataElement, CopyPurchase::class.java)
        return Unit
    }

}
