/*
 * Runs Google Play purchases for the app from one shared object. The init block registers a
 * ResultCallback with BillingManager and starts connecting. pay queries product details and hands
 * off to BillingFlowLauncher, and purchase updates come back to ResultCallback. That callback
 * consumes in-app items or acknowledges other items, and both outcomes go through
 * handleConsumeResponse. handleConsumeResponse maps the purchase token to a backend order id and
 * reports to purchaseListener. Shared state ties these steps together: pendingPayInfo set by
 * setPendingPayment, and orderTokenMap saved through OrderTokenStore. queryPurchases needs a user
 * id from setUserId and a ready connection.
 */
package com.pridalin.lovetigresse.sdk.pay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.web.ServiceUtils
import app.common.base.support.callback.PurchaseCallback
import app.common.base.support.callback.PurchaseListener as QueryPurchasesListener
import app.common.base.support.callback.ResultListener
import app.common.base.support.callback.StartErrorListener
import app.pay.billing.BillingFlowLauncher
import app.pay.billing.OrderTokenStore
import app.pay.billing.PurchaseResultCallback
import app.billing.bridge.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase.PurchaseState
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.quavatro.ingkee.logger.IKLog
import com.tencent.mmkv.MMKV
import com.pridalin.lovetigresse.common.entity.CopyPurchase
import com.pridalin.lovetigresse.sdk.pay.track.TrackPayResult
import com.pridalin.lovetigresse.verse.utils.gson
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * As a Kotlin object, its init block runs on the first access to any member. So the first call,
 * such as setUserId or pay, also registers the purchase callback and starts the connection.
 */
object GpBillingManager {
    @JvmField
    var activityRef: WeakReference<Activity>? = null
    /**
     * Maps a Google purchase token to the backend order id. consumePurchases adds entries and
     * onOrderConfirmed removes them, and each change is saved through OrderTokenStore.
     */
    private var orderTokenMap: MutableMap<String, String> = OrderTokenStore.loadOrderTokens()

    // 当前正在发起的支付信息（用于在 onPurchases 回调中获取 orderId）
    @JvmField
    var pendingPayInfo: PayInfo? = null

    /**
     * Receives every result sent through notifyPurchaseResult; while it is null, results are
     * dropped.
     */
    var purchaseListener: PurchaseListener? = null

    /**
     * Set when queryPurchases runs before login, so that setUserId can send the query again once a
     * positive user id arrives.
     */
    private var needQueryOnLogin = false
    /**
     * Start time in milliseconds of the last query that passed every check; it drives the 4500 ms
     * throttle in queryPurchases.
     */
    var lastQueryTime = 0L
    private var lastSetupTime = 0L
    
    // ⭐ 主线程 Handler
    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** 谷歌支付剩余重连次数 */
    private var reconnectCount = 3

    // 支付状态标志

    @JvmField
    val purchasing = AtomicBoolean(false)

    /**
     * -1 means no user. queryPurchases refuses only negative ids, while setUserId reloads stored
     * tokens only for positive ids.
     */
    private var userId: Int = -1

    init {
        // The ResultCallback is registered before connecting, so purchase updates have a receiver
        // from the start.
        BillingManager.init(
            getContext(), ResultCallback()
        )
        connectGooglePlay()
    }


    /**
     * Called on login or logout. Any id of zero or below swaps in an empty in-memory token map and
     * saves nothing.
     */
    fun setUserId(newUserId: Int) {
        userId = newUserId
        orderTokenMap = if (userId > 0) OrderTokenStore.loadOrderTokens() else mutableMapOf()
        // 登录状态变化后，如果有待查询的交易，补发查询
        if (userId > 0 && needQueryOnLogin) {
            needQueryOnLogin = false
            // The deferred query still goes through the throttle and readiness checks, so it may
            // be skipped if the connection is not ready yet.
            queryPurchases("", "")
        }
    }

    /**
     * onStart is treated as a disconnect. onError carries the setup response code, including OK,
     * so both success and failure arrive through it.
     */
    private class ConnectCallback(
        private val enter: String? = "",
        private val orderId: String? = ""
    ) : StartErrorListener {
        override fun onStart() {
            // Each disconnect uses up one attempt from reconnectCount through retryConnect.
            retryConnect()
            IKLog.d("[GpBilling] 谷歌支付断开")
            trackPayEvent(enter, "connectGP_1.1", orderId, 0, "1004", "谷歌支付断开")
        }

        override fun onError(
            int: Int,
            msg: String
        ) {
            IKLog.i("[GpBilling] onBillingSetupFinished:rsp=${int},msg=$msg")
            when (int) {
                BillingClient.BillingResponseCode.OK -> {
                    // A successful setup restores the full retry budget of 3.
                    reconnectCount = 3
                    // After each successful connect, leftover purchases are checked, keeping the
                    // caller's enter and orderId for tracking.
                    queryPurchases(enter, orderId)
                }

                // DEVELOPER_ERROR is not retried; it is only logged and tracked.
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                    IKLog.e("[GpBilling] 谷歌支付多次重连：${int}")
                    trackPayEvent(enter, "connectGP_1.2", orderId, 0, "$int", msg)
                }

                else -> {
                    IKLog.e("[GpBilling] 连接谷歌支付失败：${int}")
                    // Any other failure uses up one reconnect attempt.
                    retryConnect()
                    trackPayEvent(enter, "connectGP_1.2", orderId, 0, "$int", msg)
                }
            }
        }
    }

    /**
     * Keeps enter and orderId so that tracking from the subscription query carries the caller's
     * context.
     */
    private class SubsQueryCallback(private val enter: String? = "",
                                    private val orderId: String? = "") : QueryPurchasesListener {
        override fun onPurchases(int: Int, msg: String, purchases: List<CopyPurchase>) {
            // 1：订阅
            queryPurchasesResult(1, int, msg, purchases, enter, orderId)
        }
    }

    private class InAppQueryCallback(private val enter: String? = "",
                                     private val orderId: String? = "") : QueryPurchasesListener {
        override fun onPurchases(int: Int, msg: String, purchases: List<CopyPurchase>) {
            // 0：应用内商品
            queryPurchasesResult(0, int, msg, purchases,enter, orderId)
        }
    }

    /**
     * Checks Play services first and stops when they are missing. Each call that gets past both
     * checks makes a new ConnectCallback.
     */
    fun connectGooglePlay(enter: String? = "", orderId: String? = "") {
        val context = getContext()
        val playServicesClient = GoogleApiAvailability.getInstance()
        val resultCode = playServicesClient.isGooglePlayServicesAvailable(
            context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
        )
        // For example, a device without Play services gets a code other than SUCCESS. That code
        // and its text are tracked as connectGP_1.0, and no billing connection is tried.
        if (resultCode != ConnectionResult.SUCCESS) {
            val errorMsg: String = playServicesClient.getErrorString(resultCode)
            IKLog.e("[GpBilling] Google play connect fail,errorCode:$resultCode,errorMsg:$errorMsg")
            trackPayEvent(enter, "connectGP_1.0", orderId, 0, "$resultCode", errorMsg)
            return
        }

        // 如果已经连接，不重复连接
        if (BillingManager.isReady()) return

        val startCallback = ConnectCallback(enter, orderId)
        BillingManager.startConnection(startCallback)
    }

    /**
     * Starts a Google Play purchase: without a connection it reconnects and reports -2, else it queries
     * the product and BillingFlowLauncher opens the purchase screen.
     */
    fun pay(activity: Activity, payInfo: PayInfo) {
        activityRef = WeakReference(activity)
        if (!BillingManager.isReady()) {
            connectGooglePlay(payInfo.enter, payInfo.orderId)
            // Reports -2 right away. A successful reconnect then only runs queryPurchases and does
            // not resume this payment, so the caller must call pay again.
            notifyPurchaseResult(-2, payInfo.orderId)
            return
        }
        // productType is passed on as given; consumePurchases later compares it with "inapp" to
        // choose consume or acknowledge.
        BillingManager.queryProductDetails(payInfo.productId, payInfo.productType, BillingFlowLauncher(payInfo))
    }

    /** Connects if needed and handles the purchases left unconsumed or unacknowledged. */
    fun syncPurchases() {
        connectGooglePlay()
        // If the connection is not ready yet, this query returns early; the ConnectCallback runs
        // the query once setup reports OK.
        queryPurchases("", "")
    }

    fun queryPurchases(enter: String? = "", orderId: String? = "") {
        // 检查登录状态
        if (userId < 0) {
            IKLog.i("[GpBilling] 未登录，暂不查询交易缓存")
            trackPayEvent(enter, "queryPurchases_1.0", orderId, 0, "1005", "未登录，暂不查询交易缓存")
            needQueryOnLogin = true
            return
        }
        // 限流检查 - 防止短时间内重复查询
        val now = System.currentTimeMillis()
        // For example, with the last query at 7000 and now at 10000, the gap is 3000 ms, which is
        // under 4500, so the call returns silently.
        if (now - lastQueryTime < 4500L) {
            return
        }

        // 连接状态检查
        if (!BillingManager.isReady()) {
            // Returns before lastQueryTime is updated, so a call made after connecting is not
            // throttled by this attempt.
            return
        }
        lastQueryTime = now
        IKLog.i("[GpBilling] 开始查询交易缓存")
        val inAppCallback = InAppQueryCallback(enter, orderId)
        val subsCallback = SubsQueryCallback(enter, orderId)

        // Both product types are queried on every pass, and their results arrive separately
        // through the two callbacks.
        BillingManager.queryPurchases("inapp", inAppCallback)
        BillingManager.queryPurchases("subs", subsCallback)
    }

    /**
     * int is the type tag set by the callbacks (0 in-app, 1 subscription); rsp is the billing
     * response code.
     */
    private fun queryPurchasesResult(
        int: Int,
        @BillingClient.BillingResponseCode rsp: Int, msg: String,
        list: List<CopyPurchase>,enter: String? = "", orderId: String? = ""
    ) {
        if (rsp == BillingClient.BillingResponseCode.OK) {
            IKLog.i("[GpBilling] 查询到的交易数量: ${list.size}")
            list.forEach { purchase ->
                IKLog.i("[GpBilling] gpId: ${purchase.gpOrderId}, 交易商品: ${purchase.skus.joinToString(", ")}")
                // Purchases in any state other than PURCHASED are only logged, so they stay
                // unhandled until a later query.
                if (purchase.purchaseState == PurchaseState.PURCHASED) {
                    when (int) {
                        // 应用内商品：消耗
                        0 -> {
                            val token = purchase.purchaseToken
                            IKLog.i("[GpBilling] 开始消耗已购买项目，gpId: ${purchase.gpOrderId}")
                            // These are leftover purchases, so no PayInfo is passed and
                            // handleConsumeResponse must find the order id from the token map or
                            // financeOrderId.
                            BillingManager.consumePurchase(
                                token,
                                PurchaseResultCallback(purchase,enter, null)
                            )
                        }

                        // 订阅：确认
                        1 -> {
                            if (!purchase.isAcknowledged) {
                                acknowledgePurchase(purchase,null,enter = enter)
                            } else {
                                IKLog.w("[GpBilling] 已订阅购买过，code:${purchase.gpOrderId}}")
                            }
                        }
                    }
                } else {
                    IKLog.w("[GpBilling] 该订单已消费过，code:${purchase.purchaseState}}")
                }
            }
        } else {
            trackPayEvent(
                enter,
                "queryPurchases_1.1",
                orderId,
                0,
                "$rsp",
                msg
            )
        }
    }


    /**
     * The first PURCHASED item takes pendingPayInfo and clears it. Any later items in the same
     * list therefore see a null payInfo and go to the acknowledge branch, even if they are in-app.
     */
    fun consumePurchases(purchases: List<CopyPurchase>?) {
        purchases?.forEach { purchase ->
            if (purchase.purchaseState == PurchaseState.PURCHASED) {
                val payInfo = pendingPayInfo
                if (payInfo != null) {
                    // Saving token to order id before consuming lets handleConsumeResponse find
                    // the backend order id, even after a restart.
                    orderTokenMap[purchase.purchaseToken] = payInfo.orderId
                    OrderTokenStore.saveOrderTokens(orderTokenMap)
                    pendingPayInfo = null
                }
                // A null payInfo, for example when nothing is pending, also falls into the
                // acknowledge branch.
                when (payInfo?.productType) {
                    "inapp" -> {
                        val enter = payInfo?.enter
                        IKLog.i("[GpBilling] 开始消耗已购买项目，gpId: ${purchase.gpOrderId}")
                        BillingManager.consumePurchase(
                            purchase.purchaseToken,
                            PurchaseResultCallback(purchase,enter,payInfo)
                        )
                    }

                    else -> {
                        if (!purchase.isAcknowledged) {
                            acknowledgePurchase(purchase, payInfo,payInfo?.enter)
                        } else {
                            IKLog.w("[GpBilling] 已订阅购买过，code:${purchase.gpOrderId}}")
                        }
                    }
                }
            } else {
                IKLog.w("[GpBilling] 支付成功，非该订单，code:${purchase.purchaseState}}")
                val errorMsg = "不可消费订单 status=${purchase.purchaseState}"
                // The purchase is tracked with its gpOrderId in place of a backend order id.
                TrackPayResult("","consumePurchaseList_1.0",
                    purchase.gpOrderId,0,"1010",errorMsg).sendTrack()
            }
        }
    }

    /**
     * Sends the acknowledge result to handleConsumeResponse, so consumed and acknowledged
     * purchases share one outcome path.
     */
    private class AcknowledgeCallback(private val purchase: CopyPurchase,
                                      private val enter : String?,
                                      private val info: PayInfo?  ) : ResultListener {
        override fun onResult(rsp: Int, msg: String?, gpToken: String) {
            handleConsumeResponse(rsp,msg,gpToken,purchase,enter,info)
        }
    }

    private fun acknowledgePurchase(
        purchase: CopyPurchase,
        info:PayInfo?,
        enter: String?
    ) {
        IKLog.i("[GpBilling] 开始消耗订阅项目，gpId: ${purchase.gpOrderId}")
        val acknowledgeCallback = AcknowledgeCallback(purchase,enter,info)
        BillingManager.acknowledgePurchase(purchase,acknowledgeCallback)
    }

    /**
     * The order id comes from the token map first, with purchase.financeOrderId as the fallback.
     * Results: 1 with the purchase when an id is found after OK; -3 when no id is found or on any
     * failure.
     */
    fun handleConsumeResponse(
        int: Int,
        msg: String?,
        gpToken: String,
        purchase: CopyPurchase,
        enter: String?,
        info:PayInfo?
    ) {
        IKLog.i("[GpBilling] onConsumeResponse:rsp=$int,msg=$msg")
        
        // ✅ 优先从 orderToken 映射中获取 orderId
        val orderId = orderTokenMap[gpToken] ?: purchase.financeOrderId
        
        if (int == BillingClient.BillingResponseCode.OK) {
            IKLog.i("[GpBilling] 订单已消耗，gpId: ${purchase.gpOrderId}")
            trackPayEvent("$enter","consumePurchase_1.2",
                purchase.gpOrderId,1,"0","订单已消耗，gpId: ${purchase.gpOrderId}")
            
            if (!orderId.isNullOrEmpty()) {
                // ✅ 缓存订单消耗状态
                if (OrderTokenStore.isInitialized()) {
                    // Keeps the purchase as JSON under its consumed-order key until
                    // onOrderConfirmed removes it. This only happens when OrderTokenStore reports
                    // it is initialized.
                    MMKV.defaultMMKV().encode(
                        OrderTokenStore.getConsumedOrderKey(orderId),
                        gson.toJson(purchase)
                    )
                }
                // ✅ 通知支付成功，附带 purchase
                notifyPurchaseResult(1, orderId, purchase)
            } else {
                IKLog.w("[GpBilling] 未找到本地后台的orderId, gpToken: ${purchase.purchaseToken}")
                // orderId is null or empty here, so an empty string is reported.
                notifyPurchaseResult(-3, orderId ?: "")
                trackPayEvent("$enter","consumePurchase_1.1",
                    info?.orderId.toString(),0,"1006","未找到本地后台的orderId, gpToken: ${purchase.purchaseToken}")
            }
        } else {
            IKLog.e("[GpBilling] 订单消耗失败，gpId: ${purchase.gpOrderId}，orderId: $orderId")
            // A failed consume or acknowledge reports -3, and the token mapping is left in place
            // for a later retry.
            notifyPurchaseResult(-3, orderId ?: "")
            trackPayEvent("$enter","consumePurchase_1.0",
                purchase.gpOrderId,0,"$int",msg)
        }
    }

    /**
     * Registered once in init; receives the result of every purchase flow.
     */
    private class ResultCallback(
       ) : PurchaseCallback {
        override fun onPurchases(
            @BillingClient.BillingResponseCode int: Int,
            msg: String,
            list: List<CopyPurchase>?
        ) {
            IKLog.i("[GpBilling] onReceivePurchasesUpdated:rsp=${int},msg=$msg")
            // ⭐ 支付流程结束，重置标志
            purchasing.set(false)
            when (int) {
                BillingClient.BillingResponseCode.OK -> {
                    // consumePurchases reads pendingPayInfo, which is still set at this point
                    // because no notify call has run yet.
                    consumePurchases(list)
                }

                else -> {
                    IKLog.e("[GpBilling] 支付失败.${int}")
                    trackPayEvent(
                        "${pendingPayInfo?.enter}", "onReceivePurchasesUpdated", "${pendingPayInfo?.orderId}",
                        if (int == BillingClient.BillingResponseCode.OK) 1 else 0, "$int", msg
                    )
                    // The order id is read before notifyPurchaseResult clears pendingPayInfo.
                    val orderId = pendingPayInfo?.orderId ?: ""
                    when (int) {
                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            // ✅ 用户取消
                            notifyPurchaseResult(-4, orderId)
                        }

                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            // ✅ 商品已拥有，继续处理返回的交易
                            notifyPurchaseResult(-3, orderId)
                            consumePurchases(list)
                        }

                        else -> {
                            // ✅ 其他错误
                            notifyPurchaseResult(-3, orderId)
                        }
                    }
                }
            }
        }
    }

    /**
     * The check is >= 0, so starting from 3 it allows four more attempts (3, 2, 1, 0) before
     * stopping until a setup succeeds.
     */
    private fun retryConnect() {
        if (reconnectCount >= 0) {
            IKLog.d("[GpBilling] 谷歌支付重联：$reconnectCount")
            reconnectCount--
            connectGooglePlay()
        }
    }

    /**
     * 设置当前发起的支付信息
     */
    fun setPendingPayment(payInfo: PayInfo) {
        // Must be called before the purchase update arrives; otherwise consumePurchases records no
        // token mapping for this order.
        pendingPayInfo = payInfo
    }

    /**
     * Every result ends the pending payment by clearing pendingPayInfo, whatever the code.
     */
    fun notifyPurchaseResult(code: Int, orderId: String, purchase: CopyPurchase? = null) {
        pendingPayInfo = null
        purchaseListener?.onPurchaseResult(code, orderId, purchase)
    }

    /**
     * Returns silently if either argument is null. On success it removes the token mapping and the
     * cached consumed purchase; on failure it keeps both.
     */
    fun onOrderConfirmed(orderId: String?,purchase: CopyPurchase?, confirmed: Boolean) {
        if (orderId == null) return
        if (purchase == null) return
        if (confirmed) {
            IKLog.i("[GpBilling] 订单已确认，orderId: $orderId")
            // pendingPayInfo has usually been cleared by then, so enter is tracked as the text
            // "null".
            trackPayEvent("${pendingPayInfo?.enter}","onOrderConfirm_1.1",orderId,1,"0",
                "订单已确认，orderId: $orderId")
            orderTokenMap.remove(purchase.purchaseToken)
            OrderTokenStore.saveOrderTokens(orderTokenMap)
            if (OrderTokenStore.isInitialized()) {
                MMKV.defaultMMKV().removeValueForKey(OrderTokenStore.getConsumedOrderKey(orderId))
            }
        } else {
            IKLog.e("GpBilling:确认订单失败, $orderId")
            trackPayEvent("${pendingPayInfo?.enter}","onOrderConfirm_1.0",
                orderId,0,"1007","确认订单失败")

        }
    }

    /**
     * pay can also report -2 when the billing connection is not ready.
     */
    interface PurchaseListener {
        /**
         * 支付结果回调
         * @param resultCode 结果码（1=成功，-4=用户取消，-3=支付失败）
         * @param orderId 后台订单号
         */
        fun onPurchaseResult(resultCode: Int, orderId: String?, purchase: CopyPurchase? )
    }

    fun trackPayEvent(enter: String?, event: String, orderId: String?, status: Int, code: String, msg : String?) {
        TrackPayResult(enter,event,orderId,status,code,msg).sendTrack()
    }

    /**
     * Uses the application context, so no activity is held through this object.
     */
    private fun getContext(): Context{
        return ServiceUtils.application
    }
}
