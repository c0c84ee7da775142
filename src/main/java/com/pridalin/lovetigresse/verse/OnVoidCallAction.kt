/*
 * Routes one command from Unity, a method name plus optional JSON params held in linksInfo, to the
 * matching Android action. An OnVoidCallAction is built with the hosting GamesActivity and run by
 * calling it as a suspend function. Most branches parse the params with Gson inside
 * withContext(Dispatchers.Default), then resume in the caller's context to call the activity, SDKs
 * or UI. Replies go to Unity through LinksUnity.sendMessageToUnity. INIT_DONE also sends on the
 * messages held in AnalyticsBridge.atomParams and clears them.
 */
package com.pridalin.lovetigresse.verse

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import app.login.LoginController
import app.ads.google.GoogleAdState
import app.login2.GoogleSignManager
import app.login2.GoogleSignOutListener
import com.app.isolate.update.UpdateEntity
import app.device.info.LoadingDialog
import app.device.info.LogUploadCallback
import app.device.info.DnsIpReporter
import app.analytics.ComponentRegistry
import app.domain.DomainFlags
import app.domain.DomainHolder
import app.net.AnalyticsBridge
import com.facebook.login.LoginManager
import com.galleza.common.apm.apmsla.SlaInterceptor
import com.galleza.common.brilador.BrilaDor
import com.google.gson.Gson
import com.quavatro.ingkee.log.upload.manager.IKLogUploadManager
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.core.model.LoginType
import com.pridalin.lovetigresse.common.entity.CopyPurchase
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager
import com.pridalin.lovetigresse.sdk.pay.PayInfo
import com.pridalin.lovetigresse.sdk.pay.track.TrackGetOrder
import com.pridalin.lovetigresse.verse.components.NetComponent
import com.pridalin.lovetigresse.verse.links.LinksInfo
import com.pridalin.lovetigresse.verse.links.LinksUnity
import com.pridalin.lovetigresse.verse.links.cmd.AndroidCmd
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd
import com.pridalin.lovetigresse.verse.manager.KsAtomManager
import com.pridalin.lovetigresse.verse.model.GoogleADEntity
import com.pridalin.lovetigresse.verse.model.LoginAction
import com.pridalin.lovetigresse.verse.model.MessageModel
import com.pridalin.lovetigresse.verse.model.PayParams
import com.pridalin.lovetigresse.verse.model.PayResult
import com.pridalin.lovetigresse.verse.model.SlaInfo
import com.pridalin.lovetigresse.verse.model.UnityLog
import com.pridalin.lovetigresse.verse.model.UploadUnityLog
import androidx.core.app.NotificationManagerCompat
import app.web.ServiceUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds one Unity command and the activity it acts on; the shared state it touches lives in
 * singletons such as AnalyticsBridge, DomainHolder and GpBillingManager.
 */
class OnVoidCallAction(
        private val linksInfo: LinksInfo,
        private val activity: GamesActivity
) {

    /**
     * Picks a branch from the command name; names that match no handled AndroidCmd fall to the
     * empty else and do nothing. Gson throws on malformed JSON and nothing here catches that, so a
     * parse error leaves invoke as an exception. Null or empty params make Gson return null, which
     * most branches turn into an early return.
     */
    suspend operator fun invoke() {
        // Branch on the command named by linksInfo.methodName.
        when (AndroidCmd.fromCmdName(linksInfo.methodName)) {
            AndroidCmd.INIT_DONE -> {
                // The flag makes the observer and push-click handling run once per activity, while
                // the domain and atom steps below run on every INIT_DONE.
                if (!activity.unityInitDone) {
                    activity.unityInitDone = true
                    IKLog.d("LubanCommMsg", "onUnityInitDone")
                    NetComponent.extraInfo.observe(activity, DnsIpReporter.INSTANCE)
                    activity.handlePushClick(activity.intent)
                }
                // Set before the domain sync below.
                DomainFlags.initialized = true
                if (BrilaDor.hasDomains()) {
                    AnalyticsBridge.syncDomains()
                }
                // an smid made only of zeros is not a valid id
                val smid = KsAtomManager.getInstance().getSmid().trim { it <= ' ' }
                // For example "0000" is skipped, while "0012" sends the atom params.
                if (smid.any { it != '0' }) {
                    AnalyticsBridge.sendAtomParams()
                }
                //现存的日志都补发
                // Taken and cleared under the lock that LinksUnity's IO threads write under, so a
                // later INITIAL_OK does not send the same messages again.
                val cached = synchronized(AnalyticsBridge.atomParams) {
                    AnalyticsBridge.atomParams.toMap().also { AnalyticsBridge.atomParams.clear() }
                }
                for (entity in cached) {
                    // The key part before the first dash picks the command: a key "abc-7" gives
                    // "abc", and a key with no dash is used whole.
                    val type = entity.key.split("-")[0]
                    val cmd =
                            UnityCmd.values().firstOrNull { TextUtils.equals(it.cmdName, type) } ?:
                            UnityCmd.UNKNOWN
                    LinksUnity.getInstance().sendMessageToUnity(cmd, entity.value)
                }
            }
            AndroidCmd.UNITY_TRACK -> {
                // Covers both null and empty params, so the track call never receives an empty
                // event.
                if (TextUtils.isEmpty(linksInfo.methodParams)) {
                    return
                }
                linksInfo.methodParams?.also {
                    AnalyticsBridge.trackEvent(it)
                }
            }
            AndroidCmd.TOAST_MESSAGE -> {
                // The toast is shown only after parsing, back in the caller's context, and only
                // when the message is non-empty.
                val model = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, MessageModel::class.java)
                }
                if (model != null) {
                    val message = model.message
                    if (!message.isNullOrEmpty()) {
                        Toast.makeText(ServiceUtils.appContext, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            AndroidCmd.LOGIN -> {
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, LoginAction::class.java)
                } ?: return
                val loginType = LoginType.fromType(entity.type)
                LoginController.login(activity, loginType)
            }
            AndroidCmd.LOGOUT -> {
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, LoginAction::class.java)
                } ?: return
                // Only Facebook and Play Games have an SDK sign-out here; every type, including
                // unmatched ones, still reaches the registry logout below.
                when (LoginType.fromType(entity.type)) {
                    LoginType.FACEBOOK -> {
                        LoginManager.getInstance().logOut()
                    }
                    LoginType.PLAY_GAMES -> {
                        // Sign-out is skipped without error when no Google client is set, and its
                        // result arrives later through the listener.
                        GoogleSignManager.googleSignInClient?.signOut()?.addOnCompleteListener(GoogleSignOutListener.INSTANCE)
                    }
                    else -> {
                    }
                }

                ComponentRegistry.instance.logout()
            }
            AndroidCmd.DO_PAY -> {
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, PayParams::class.java)
                } ?: return
                // The order is tracked for every pay type before the type check, so non-Google
                // orders are recorded too.
                TrackGetOrder(entity.enter, entity.orderId, entity.level, entity.gems, entity.money,
                        entity.payType, entity.paypalUrl).sendTrack()
                if (entity.payType == "GooglePay") {
                    // Missing string fields become empty strings, so PayInfo never gets a null for
                    // them.
                    val payInfo = PayInfo(
                            entity.orderId ?: "",
                            entity.skuId ?: "",
                            entity.accountId ?: "",
                            entity.price ?: "",
                            entity.currency ?: "",
                            entity.enter,
                            entity.skuType ?: ""
                    )
                    GpBillingManager.pay(activity, payInfo)
                }
            }
            AndroidCmd.REPORT_SLA_INFO -> {
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, SlaInfo::class.java)
                } ?: return
                // A missing callPath is sent as an empty string; the other fields pass through as
                // parsed.
                SlaInterceptor.submit(
                        callPath = entity.callPath ?: "",
                        cost = entity.timeCost,
                        failed = entity.isFail,
                        message = entity.message,
                        httpCode = entity.httpCode,
                        traceId = entity.traceId,
                        dmCode = entity.dmErrorCode,
                )
            }
            AndroidCmd.CONFIRM_ORDER_RESULT -> {
                // Set inside the background block, so the parsed purchase is visible after
                // withContext returns.
                var purchase: CopyPurchase? = null
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, PayResult::class.java)?.also {
                        // purchaseData is itself a JSON string holding a second document, parsed
                        // in a second pass.
                        purchase = it.purchaseData?.let { json -> Gson().fromJson(json, CopyPurchase::class.java) }
                    }
                } ?: return

                val orderId = entity.orderId
                // When purchaseData is absent, confirmation goes ahead with a null purchase and
                // the success flag alone.
                val data = if (entity.purchaseData == null) null else purchase
                GpBillingManager.onOrderConfirmed(orderId, data, entity.success)
            }

            /**
             * 启动 Goggle Play
             */
            AndroidCmd.UPDATE_VERSION -> {
                // The parsed entity is not used; it only decides whether to go on, so unparsable
                // params skip the store launch.
                withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, UpdateEntity::class.java)
                } ?: return
                val act = activity

                try {
                    val pkgName = act.applicationInfo.packageName
                    IKLog.d("launcherGoogle", "pkg: $pkgName")

                    // The market scheme plus setPackage makes the Play Store app handle the link.
                    val uri = Uri.parse("market://details?id=$pkgName")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // 跳转到应用商店后，可以选择用哪一个软件去展示应用，这里的参数是告诉系统使用 Google Play
                    intent.setPackage("com.android.vending")
                    // New-task flag so the store opens as its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // 跳转
                    act.startActivity(intent)
                } catch (e: Exception) {
                    // If the Play Store app cannot be started, the same listing opens through an
                    // https link that any browser can handle.
                    try {
                        val packageName = act.applicationInfo.packageName
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        act.startActivity(intent)
                    } catch (m: Exception) {
                        m.printStackTrace()
                    }
                    // The first error is printed after the fallback attempt, whether or not that
                    // attempt worked.
                    e.printStackTrace()
                }
            }
            AndroidCmd.PRINT_LOG -> {
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, UnityLog::class.java)
                } ?: return
                // Unity's log text goes to the local logger under a fixed tag; nothing is sent
                // back.
                IKLog.d("GamesActivity_LOG", entity.content.toString())
            }
            AndroidCmd.UPLOAD_LOG -> {
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, UploadUnityLog::class.java)
                } ?: return
                // The silent flag and an empty holder for a loading dialog go to the upload
                // callback, which decides how progress is shown.
                val isSlient = entity.silent
                val dialogRef = Ref.ObjectRef<LoadingDialog>()
                IKLogUploadManager.getInstance().upload(LogUploadCallback(isSlient, dialogRef, activity))
            }
            AndroidCmd.INIT_GOOGLE_AD_SDK -> {
                // The callback is stored in DomainHolder before initialize uses it, so the stored
                // instance is the one the SDK receives.
                DomainHolder.initCallback = GoogleAdInitCallback()
                //初始化mobile ads sdk
                GoogleAdState.initialize(activity, DomainHolder.initCallback)
            }
            AndroidCmd.GOOGLE_REQ_REWARD_AD -> {
                // The load callback is replaced before parsing, so even when the params fail to
                // parse the earlier callback is already gone.
                DomainHolder.loadCallback = GoogleAdSourceCallback()
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, GoogleADEntity::class.java)
                } ?: return
                val adUnitId = entity.adUnitId
                val act_t = activity
                GoogleAdState.loadRewardedAd(act_t, adUnitId, DomainHolder.loadCallback)
            }
            AndroidCmd.GOOGLE_SHOW_REWARD_AD -> {
                // As with loading, the show callback is swapped before the params are checked.
                DomainHolder.showCallback = GoogleShowRewardCallback()
                val entity = withContext(Dispatchers.Default) {
                    Gson().fromJson(linksInfo.methodParams, GoogleADEntity::class.java)
                } ?: return
                val act = activity
                GoogleAdState.showRewardedAD(act, entity.adUnitId, DomainHolder.showCallback)
            }

            AndroidCmd.NOTIFICATION_AUTHORIZATION -> {
                // The reply is built by hand as a one-field JSON object, for example
                // {"status":true} when notifications are allowed.
                LinksUnity.getInstance().sendMessageToUnity(UnityCmd.GET_NOTIFICATION_AUTHORIZATION,
                   "{\"status\":${NotificationManagerCompat.from(activity).areNotificationsEnabled()}}")
            }
            AndroidCmd.SET_PAST_BOARD -> {

                val orderId = try {
                    // Null params are read as "{}", so optString yields "" rather than failing.
                    JSONObject(linksInfo.methodParams?:"{}").optString("value") ?: ""
                }catch (t: Throwable) {
                    t.printStackTrace()
                    ""
                }
                (activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.also {
                    // Copied as plain text with no label.
                    it.setPrimaryClip(ClipData.newPlainText(null, orderId))
                }
            }
            else -> {
            }
        }
    }
}
