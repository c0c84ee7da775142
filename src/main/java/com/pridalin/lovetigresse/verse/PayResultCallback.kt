/*
 * Turns a Google Play billing purchase result into user feedback and a message for Unity. The
 * billing manager calls onPurchaseResult, and the work moves onto the activity's lifecycle scope
 * on the main thread. The two known failure codes show a long toast first, then every result,
 * success or not, is sent to Unity as a PayResult.
 */
package com.pridalin.lovetigresse.verse

import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.common.entity.CopyPurchase
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd
import com.pridalin.lovetigresse.verse.model.PayResult
import com.vincent.loveselected.loveverse.R

import framework.infra.app.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PayResultCallback(
    private val activity: GamesActivity
) : GpBillingManager.PurchaseListener {
    override fun onPurchaseResult(purchaseCode: Int, orderId: String, purchase: CopyPurchase?) {
        // Main is needed because the toasts must be shown from the UI thread; since the coroutine
        // is tied to the activity's lifecycle, a result that arrives after the activity is
        // destroyed is dropped, Unity message included.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Any code other than -2 or -1 shows no toast and goes straight on to the Unity
            // message below.
            when (purchaseCode) {
                // Billing service not ready
                -2 -> {
                    // An empty localized string skips the toast; the toast uses the application
                    // context, not the activity.
                    activity.getString(R.string.pay_google_not_ready)
                        .takeIf { it.isNotEmpty() }?.let { it ->
                            Toast.makeText(
                                application,
                                it,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                }
                // Purchase failed
                -1 -> {
                    activity.getString(R.string.gp_pay_error)
                        .takeIf { it.isNotEmpty() }
                        ?.let {
                            Toast.makeText(
                                application,
                                it,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                }
            }
            IKLog.d("GamesActivity_LOG", "发送回调给unity:$orderId，$purchase")
            // Success is judged only by whether a purchase arrived, not by purchaseCode: a null
            // purchase gives isPaySuccess false with an empty receipt and signature, while a
            // non-null one sends its originalJson and signature, with orderId as goodsCode.
            LinksUnity.getInstance()
                .sendMessageToUnity(
                    UnityCmd.ON_PAY_RESULT, PayResult(
                        appStore = "GooglePlay",
                        isPaySuccess = purchase != null,
                        goodsCode = orderId,
                        receipt = purchase?.originalJson ?: "",
                        signature = purchase?.signature ?: "",
                        goodsName = ""
                    )
                )
        }
    }
}
