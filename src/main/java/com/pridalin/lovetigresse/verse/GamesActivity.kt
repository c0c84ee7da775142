/*
 * Runs a Unity player as the whole screen and forwards input, lifecycle, configuration and memory
 * events to it. It also serves as the IUnityLinks bridge that Unity calls into. onCreate wires
 * shared singletons: the Google Play purchase listener, the Facebook and Google sign-in callbacks,
 * and a domain update listener. onDestroy and lifecycle observers clear several of these again.
 * Purchase results, PayPal events and push clicks reach Unity through LinksUnity. Unity's string
 * calls get order-check, session and atom data back synchronously, while its void calls run as
 * main-thread coroutines. A timer sends a heartbeat track every minute and drops repeated
 * background beats.
 */
package com.pridalin.lovetigresse.verse

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import app.common.base.support.json.BackgroundState
import app.device.info.GamesActivityRefreshListener
import app.agent.web.EventBusWebActivity
import app.domain.DomainHolder
import app.net.event.MessageEvent
import app.analytics.ComponentRegistry
import app.analytics.PushMessenger
import app.login2.FacebookLoginCallback
import app.login.LoginController
import app.login2.FacebookCallbackHolder
import app.login2.GoogleSignManager
import app.login2.LoginResultCallback
import app.device.info.LoginResultReporter
import app.pay.billing.OrderTokenStore
import app.json.JsonUtils
import app.brilador.RefreshDomainsTask
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.galleza.common.brilador.BrilaDor
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.quavatro.ingkee.atom.AtomManager
import app.lifecycle.AppStateMonitor
import com.quavatro.ingkee.tracker.utils.ActivityHelper
import com.quavatro.ingkee.logger.IKLog
import com.tencent.mmkv.MMKV
import com.pridalin.core.manager.InAppUpdateManager
import com.pridalin.lovetigresse.common.UserManager
import com.pridalin.lovetigresse.common.entity.CopyPurchase
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager
import com.pridalin.lovetigresse.sdk.pay.track.TrackPayResult
import com.pridalin.lovetigresse.verse.links.IUnityLinks
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.AndroidCmd
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd
import com.pridalin.lovetigresse.verse.manager.KsAtomManager
import com.pridalin.lovetigresse.verse.model.AtomInfo
import com.pridalin.lovetigresse.verse.model.PayResult
import com.pridalin.lovetigresse.verse.model.track.TrackBasicHeartbeat
import com.pridalin.lovetigresse.verse.utils.Reflect
import com.pridalin.lovetigresse.verse.utils.gson
import com.unity3d.player.IUnityPlayerLifecycleEvents
import com.unity3d.player.MultiWindowSupport
import com.unity3d.player.UnityPlayer
import com.vincent.loveselected.loveverse.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class GamesActivity : EventBusWebActivity(), IUnityPlayerLifecycleEvents, IUnityLinks {

    // Unity引擎的入口点

    private var unityPlayer: UnityPlayer? = null

    /**
     * Stays false until the first onResume, so syncPurchases runs only on later resumes and not on
     * the one that follows onCreate.
     */
    private var hasResumed = false

    /**
     * The Facebook callback manager sees the result first so its registered login callback can
     * fire; it is null until onCreate creates it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // FB 整合登入回调
        FacebookCallbackHolder.callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 创建主要Unity播放器对象，并设置该Activity的内容。
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature must run before any content is added, which is why it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        IKLog.i("GamesActivity_LOG", "onCreate")

        // Rewrites the "unity" extra so that it is never missing; an absent extra becomes an empty
        // string before the player is created.
        intent.putExtra("unity", intent.getStringExtra("unity") ?: "")
        // The activity is both the context and the IUnityPlayerLifecycleEvents listener, so
        // onUnityPlayerUnloaded and onUnityPlayerQuitted come back to this class.
        unityPlayer = UnityPlayer(this, this)
        setContentView(unityPlayer)
        // The player view takes focus so that key events are delivered to it.
        unityPlayer!!.requestFocus()

        //channel for payment with google play
        registerPayCallback()

        // One reporter instance is shared by LoginController, the Facebook callback and the Google
        // sign-in launcher, so every login path reports through the same object.
        val loginCallBack = LoginResultReporter()
        InAppUpdateManager(this)
        LoginController.listener = loginCallBack

        //|--------------------------
        // FB 整合登入
        //|--------------------------
        FacebookCallbackHolder.callbackManager = CallbackManager.Factory.create()
        // The callback is registered on the manager created on the line above; each onCreate
        // replaces the shared manager with a fresh one.
        LoginManager.getInstance().registerCallback(
            FacebookCallbackHolder.callbackManager,
            FacebookLoginCallback(loginCallBack, this)
        )
        //|--------------------------
        // google 整合登入
        //|--------------------------
        GoogleSignManager.activity = this
        GoogleSignManager.loginCallback = loginCallBack
        // signInOptions must be set before getClient reads it below.
        GoogleSignManager.signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_request_id_token))
                .build()
        // Clears the static activity reference when this screen is destroyed, so GoogleSignManager
        // does not keep a destroyed activity.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                GoogleSignManager.activity = null
            }
        })
        GoogleSignManager.googleSignInClient = GoogleSignIn.getClient(this, GoogleSignManager.signInOptions)
        // registerForActivityResult has to be called before the activity reaches STARTED, and
        // calling it in onCreate meets that rule.
        GoogleSignManager.signInLauncher = registerForActivityResult(
            GoogleSignManager.SignInContract(GoogleSignManager.googleSignInClient!!.signInIntent),
            LoginResultCallback(loginCallBack)
        )

        // 刷新动态域名并监听域名更新
        BrilaDor.impl.get()?.let { ik ->
            ik.executor.execute(RefreshDomainsTask(ik))
        }
        val refreshListener = GamesActivityRefreshListener(this)
        // The listener is added to a shared list and removed again by the ON_DESTROY observer
        // below, so domain updates stop reaching this instance once it is gone.
        BrilaDor.updateListeners.add(refreshListener)
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                BrilaDor.updateListeners.remove(refreshListener)
            }
        })

        // 前台后台事件统计
        heartbeatTimer.schedule(heartBeatTask, 5000, 60000)

        // 若本进程已在前台而埋点仍记录为后台，则修正前台状态
        try {
            // Reads AppStateMonitor's foregroundCount through reflection, for logging only; any
            // exception here skips the correction below and lands in the catch.
            IKLog.e("AutoTrackComponent", "设置前-trackers-foregroundCount:" + Reflect(AppStateMonitor::class.java).getValue<Int>("foregroundCount"))
            IKLog.e("AutoTrackComponent", "设置前-trackers-isBackground:" + ActivityHelper.getInstance().isBackground)
            val application = this@GamesActivity.application
            val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

            // runningAppProcesses may be null, and the == true comparison turns that case into
            // false.
            val isMyProcessInForeground = activityManager?.runningAppProcesses?.any {
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == application.packageName
            } == true
            // Corrects the background flag only when the system lists this package as a
            // foreground process while the tracker still says background. The count stays as
            // AppStateMonitor keeps it: it counts from the app's start, so it also counts this
            // screen's start. Any reflection failure is only printed, so onCreate continues.
            if (isMyProcessInForeground && ActivityHelper.getInstance().isBackground) {
                AppStateMonitor.instance.isBackground = false
                IKLog.d("AutoTrackComponent", "设置完成...")
            }
            IKLog.e("AutoTrackComponent", "设置后-trackers-foregroundCount:" + Reflect(AppStateMonitor::class.java).getValue<Int>("foregroundCount"))
            IKLog.e("AutoTrackComponent", "设置后-trackers-isBackground:" + ActivityHelper.getInstance().isBackground)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Replaces any earlier purchase listener; onDestroy sets it back to null. CHECK_ORDER also
     * calls this listener directly to replay cached purchases.
     */
    private fun registerPayCallback() {
        GpBillingManager.purchaseListener = object : GpBillingManager.PurchaseListener {
            // The order id, the purchase (as JSON) and its signature go to Unity, which hands them
            // back with confirmOrderResult.
            override fun onPurchaseResult(code: Int, orderId: String?, purchase: CopyPurchase?) {
                // Only code 1 counts as success. A null purchase sends null JSON and a null
                // signature; for example, code 1, orderId "A" and no purchase send ("GooglePay",
                // true, "A", null, null, "").
                LinksUnity
                    .getInstance()
                    .sendMessageToUnity(
                        UnityCmd.ON_PAY_RESULT,
                        PayResult("GooglePay", code == 1, orderId, purchase?.let { gson.toJson(it) }, purchase?.signature, "")
                    )
            }
        }
    }

    /**
     * Clears the shared callbacks first, then stops the heartbeat timer (no further runs start),
     * then destroys the Unity player before super.onDestroy.
     */
    override fun onDestroy() {
        DomainHolder.initCallback = null
        DomainHolder.loadCallback = null
        DomainHolder.showCallback = null
        GpBillingManager.purchaseListener = null
        heartbeatTimer.cancel()
        unityPlayer?.destroy()
        super.onDestroy()

        IKLog.i("GamesActivity_LOG", "onDestroy")
    }

    //region -----------------IUnityLinks

    override fun getContext(): Context {
        return this
    }

    /**
     * Looks up the command by methodName; any command not listed returns an empty string.
     */
    override fun onReturnStringCall(linksInfo: LinksInfo): String {
        return when (AndroidCmd.fromCmdName(linksInfo.methodName)) {
            AndroidCmd.GET_SMID_CV -> {
                // Joins the two values with a colon, in the form "smid:cv".
                KsAtomManager.getInstance().getSmid() + ":" + KsAtomManager.getInstance().getCv()
            }
            AndroidCmd.CHECK_ORDER -> {
                // Allows one local pass per 6000 ms. For example, after a pass at t=10000, a call
                // at 15000 (difference 5000) returns "false" without loading tokens, while a call
                // at 16001 runs. Because the timestamp starts at 0, the first call always runs.
                val currentTime = System.currentTimeMillis()
                val needSupply =
                    if (currentTime - lastCheckOrderTime > 6 * 1000L) {
                        lastCheckOrderTime = currentTime
                        // 本地已支付未确认的订单，尝试从缓存补单
                        val orderTokens = OrderTokenStore.loadOrderTokens()
                        IKLog.i("[GpBilling] 本地已支付未确认订单：${JsonUtils.toJson(orderTokens)}")
                        if (orderTokens.isNotEmpty()) {
                            var needSyncPurchase = false
                            orderTokens.entries.forEach {
                                val token = it.value
                                val purchaseData: CopyPurchase? =
                                    if (OrderTokenStore.currentUserId >= 0) {
                                        val json = MMKV.defaultMMKV().decodeString(OrderTokenStore.getConsumedOrderKey(token), null)
                                        if (!json.isNullOrEmpty()) gson.fromJson(json, CopyPurchase::class.java) else null
                                    } else {
                                        null
                                    }

                                // A missing cache entry is tracked with code "1011" and sets a
                                // flag, so a single queryPurchases runs after the loop however
                                // many entries were missing.
                                if (purchaseData == null) {
                                    IKLog.e(
                                        "[GpBilling] 未找到Purchase缓存，orderId: ${it.value}, gpToken: ${it.key}"
                                    )
                                    TrackPayResult(
                                        "",
                                        "queryNotConfirm_1.0",
                                        token,
                                        0,
                                        "1011",
                                        "未找到Purchase缓存，orderId: ${it.value}, gpToken: ${it.key}"
                                    ).sendTrack()
                                    needSyncPurchase = true
                                } else {
                                    // Clears pendingPayInfo and replays the cached purchase as a
                                    // success, which sends ON_PAY_RESULT to Unity as if it were a
                                    // new purchase; if the listener was cleared by onDestroy,
                                    // nothing is sent.
                                    GpBillingManager.pendingPayInfo = null
                                    GpBillingManager.purchaseListener?.onPurchaseResult(
                                        1,
                                        token,
                                        purchaseData
                                    )
                                }
                            }

                            if (needSyncPurchase) {
                                IKLog.e("[GpBilling] 本地补单未找到Purchase缓存，转查询未消费订单")
                                GpBillingManager.queryPurchases("", "")
                            }
                        }
                        // True whenever any tokens existed, even if all were missing. For example,
                        // two tokens with no cache give "true" plus one query.
                        orderTokens.isNotEmpty()
                    } else {
                        false
                    }
                IKLog.d("GamesActivity_LOG", "校验补单，是否有补单订单：$needSupply")
                if (needSupply) "true" else "false"
            }
            AndroidCmd.GET_ATOM_INFO -> {
                // A null methodParams leaves atomInfo null; the session update is then skipped,
                // but the atom string is still returned.
                val atomInfo = linksInfo.methodParams?.let { JsonUtils.fromJsonClass(it, AtomInfo::class.java) }
                IKLog.d("GamesActivity_LOG", "GET_ATOM_INFO 原子参数：$atomInfo")
                atomInfo?.let {
                    //判断用户是否变化
                    val oldUid = UserManager.getUserInfo().uid
                    // uid 0 is handled as a guest: the session is updated, but there is no logout
                    // and no login notification.
                    if (it.uid != 0) {
                        //更新token并且判断用户是否更换
                        if (oldUid != it.uid && oldUid != 0) {
                            ComponentRegistry.instance.logout()
                        }

                        UserManager.getUserInfo().updateSession(it.uid, it.sessionId)
                        val uid = it.uid.toLong()
                        // The ready flag makes component onLogin and the first heartbeat happen
                        // only once, until something resets ComponentRegistry.ready.
                        if (!ComponentRegistry.ready) {
                            ComponentRegistry.ready = true
                            for (listener in ComponentRegistry.components) {
                                listener.onLogin(uid)
                            }
                            // Heartbeat state is 1 in the foreground and 0 in the background, the
                            // same encoding the timer task uses.
                            TrackBasicHeartbeat(if (!BackgroundState.inBackground) 1 else 0).sendTrack()
                        }
                    } else {
                        //游客，仅更新用户信息
                        UserManager.getUserInfo().updateSession(it.uid, it.sessionId)
                    }

                    //更新原子
                    val uidString = it.uid.toString()
                    val sessionId = it.sessionId
                    // The uid string from an Int is never empty, so the check depends on
                    // sessionId; a guest with a session still writes uid "0".
                    if (uidString.isNotEmpty() && !sessionId.isNullOrEmpty()) {
                        AtomManager.Updater().setUidSid(uidString, sessionId).apply()
                    }
                }
                // Returns the built atom string in every case, whether or not the atom was updated
                // above.
                KsAtomManager.getInstance().buildAtomString().also {
                    IKLog.i("GamesActivity_LOG", "atomData=${it}")
                }
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Returns at once; the action runs later on the main thread in lifecycleScope, so it is
     * cancelled if the activity is destroyed before it runs.
     */
    override fun onVoidCall(linksInfo: LinksInfo) {
        lifecycleScope.launch(Dispatchers.Main) {
            OnVoidCallAction(linksInfo, this@GamesActivity).invoke()
        }
    }
    //endregion

    override fun handleEvent(event: MessageEvent<Any>) {
        // Only this event code with String data is forwarded, as a PayPal success carrying the
        // string in the last field; all other events are ignored.
        if (event.code == 1118482
            && event.data is String
        ) {
            LinksUnity
                .getInstance()
                .sendMessageToUnity(
                    UnityCmd.ON_PAY_RESULT,
                    PayResult("PaypalPay", true, "", "", "", event.data as String)
                )
        }
    }

    // 推播点击事件
    fun handlePushClick(intent: Intent) {
        // The payload goes to Unity as raw text and is then parsed as JSON for push tracking; an
        // intent without a payload does nothing.
        val payload = intent.getStringExtra("payload")
        if (payload != null) {
            IKLog.d("LV_FCM", "Activity received fcm msg : $payload")
            LinksUnity.getInstance().sendMessageToUnity(UnityCmd.SATELLITE_PUSH_MESSAGE_CLICKED, payload)
            PushMessenger.trackPushMessage(application, true, "14", JSONObject(payload))
        }
    }

    override fun isEventBusEnabled() = true

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // ACTION_MULTIPLE events go straight to Unity; other key events take normal dispatch,
        // which reaches onKeyDown and onKeyUp, and those inject them too.
        return if (event.action == KeyEvent.ACTION_MULTIPLE) unityPlayer?.injectEvent(event) == true
        else super.dispatchKeyEvent(event)
    }

    override fun getClassName(): String {
        return "com.pridalin.lovetigresse.verse.GamesActivity"
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        IKLog.i("GamesActivity_LOG", "onConfigurationChanged")
        unityPlayer?.configurationChanged(newConfig)
    }

    override fun onGenericMotionEvent(motionEvent: MotionEvent): Boolean {
        // Returns Unity's result, or false when there is no player, so the event is reported as
        // unhandled.
        return unityPlayer?.injectEvent(motionEvent) == true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return unityPlayer?.injectEvent(event) == true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return unityPlayer?.injectEvent(event) == true
    }

    override fun onLowMemory() {
        super.onLowMemory()

        IKLog.i("GamesActivity_LOG", "onLowMemory")
        unityPlayer?.lowMemory()
    }

    override fun onNewIntent(intent: Intent) {
        // 替换为最新收到的Intent，供Unity读取
        super.onNewIntent(intent)

        IKLog.i("GamesActivity_LOG", "onNewIntent ${intent.extras}")
        // Replaces the stored intent so that later getIntent calls, including Unity's, read the
        // new extras.
        this.intent = intent
        unityPlayer?.newIntent(intent)
        handlePushClick(intent)
    }

    override fun onPause() {
        super.onPause()

        IKLog.i("GamesActivity_LOG", "onPause")
        // When resizable windows are allowed, pausing moves to onStop and resuming to onStart, so
        // the game keeps running while visible but unfocused in multi-window mode.
        if (!MultiWindowSupport.getAllowResizableWindow(this)) unityPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()

        IKLog.i("GamesActivity_LOG", "onResume")
        if (!MultiWindowSupport.getAllowResizableWindow(this)) unityPlayer?.resume()
        if (hasResumed)
            // Runs on every resume after the first, such as coming back from the background or
            // from a purchase screen.
            GpBillingManager.syncPurchases()
        hasResumed = true

    }

    override fun onStart() {
        super.onStart()
        if (MultiWindowSupport.getAllowResizableWindow(this)) unityPlayer?.resume()
    }

    override fun onStop() {
        super.onStop()
        if (MultiWindowSupport.getAllowResizableWindow(this)) unityPlayer?.pause()
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        return unityPlayer?.injectEvent(motionEvent) == true
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        IKLog.i("GamesActivity_LOG", "onTrimMemory")
        // Only TRIM_MEMORY_RUNNING_CRITICAL is passed on to Unity as low memory; all other trim
        // levels are only logged.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            unityPlayer?.lowMemory()
        }
    }

    override fun onUnityPlayerQuitted() {
        // Ends the whole process, not just this activity, when the Unity player quits.
        Process.killProcess(Process.myPid())
    }

    override fun onUnityPlayerUnloaded() {
        // 将任务移到后台
        moveTaskToBack(true)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        IKLog.i("GamesActivity_LOG", "onWindowFocusChanged")
        unityPlayer?.windowFocusChanged(hasFocus)
    }

    /** Set once the first domain refresh has sent basic_start. */
    @JvmField
    val isInitialized = AtomicBoolean(false)

    /** Set once the engine's first initDone has been handled. */
    var unityInitDone = false

    /** When checkOrder last ran its local pass; its fallback query keeps GpBillingManager's own throttle. */
    private var lastCheckOrderTime = 0L

    @Volatile
    private var isSessionActive = false

    /**
     * Read and written only by the timer thread inside heartBeatTask.
     */
    private var lastHeartbeatBackground = false

    /**
     * Runs heartBeatTask on its own background thread, first after 5 s and then every 60 s, as
     * scheduled in onCreate.
     */
    private val heartbeatTimer = Timer()

    private val heartBeatTask: TimerTask = object : TimerTask() {
        override fun run() {
            IKLog.i("GamesActivity_LOG", "startHeartBeatTrack")
            val state = if (!BackgroundState.inBackground) 1 else 0
            // 连续2次的后台心跳埋点，过滤掉，连续的后台心跳埋点只上传一次
            if (lastHeartbeatBackground && state == 0) {
                IKLog.i("GamesActivity_LOG", "连续2次的后台心跳埋点，过滤掉，连续的后台心跳埋点只上传一次")
                return
            }
            TrackBasicHeartbeat(state).sendTrack()

            // Updated only after a send, so skipped beats leave it true. For example, states
            // F,B,B,B,F send 1, then 0, skip twice, then send 1.
            lastHeartbeatBackground = state == 0
        }
    }

    companion object {
        val ZERO_VALUE = 0  //基本恒定值 0

    }
}
