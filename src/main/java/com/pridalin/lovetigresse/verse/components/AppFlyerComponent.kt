/*
 * Connects AppsFlyer attribution to the app's component lifecycle. When the app is created, the
 * SDK is set up only if this call is the one that flips AppsFlyerHelper.initialized from false to
 * true, and the smid is used as the customer user id. On a first launch only, the attribution
 * callback flattens the conversion data into an AFReportReqBody, stores its JSON in reportJson and
 * runs an AttributionReporter for this component on the IO dispatcher. onAppReady schedules
 * another reporter. Login and logout pass the uid or smid on to AppsFlyerHelper.
 */
package com.pridalin.lovetigresse.verse.components

import android.app.Application
import androidx.annotation.Keep
import app.web.ServiceUtils
import app.analytics.AttributionReporter
import app.analytics.ComponentLifecycle
import app.common.base.support.json.JsonConfig
import app.appsflyer.AppsFlyerHelper
import app.appsflyer.AttributionListener
import com.appsflyer.AppsFlyerLib
import com.google.gson.annotations.SerializedName
import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.lovetigresse.common.UserManager
import com.pridalin.lovetigresse.verse.manager.KsAtomManager
import com.vincent.loveselected.loveverse.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import java.util.concurrent.atomic.AtomicReference

class AppFlyerComponent : ComponentLifecycle() {

    @JvmField
    val reportJson: AtomicReference<String?> = AtomicReference(null)

    companion object {

        // @Keep and the @SerializedName keys keep Gson's JSON names stable; every string field is
        // "" rather than null when its key is missing, and uid is numeric.
        @Keep
        data class AFReportReqBody(
            @SerializedName("advertising_id")
            val adId: String,
            @SerializedName("af_prt")
            val afPrt: String,
            @SerializedName("ad_group")
            val adGroup: String,
            @SerializedName("ad_group_id")
            val adGroupId: String,
            @SerializedName("ad_set")
            val adSet: String,
            @SerializedName("ad_set_id")
            val adSetId: String,
            @SerializedName("campaign")
            val adCampaign: String,
            @SerializedName("campaign_id")
            val adCampaignId: String,
            @SerializedName("media_source")
            val mediaSource: String,
            @SerializedName("af_status")
            val afStatus: String,
            @SerializedName("af_id")
            val afId: String,
            @SerializedName("install_time")
            val installTime: String,
            @SerializedName("sms_recall")
            val smsRecall: String,
            @SerializedName("smsid_af")
            val smsId: String,
            @SerializedName("uid_af")
            val uid: Long
        )
    }

    override fun onAppCreate(application: Application) {
        super.onAppCreate(application)
        initAppsFlyer(application)
    }

    private fun initAppsFlyer(application: Application) {
        val smid = KsAtomManager.getInstance().getSmid()
        // Skips the whole block, including start, when initialized is already true, so a repeated
        // onAppCreate never initializes or starts the SDK twice.
        if (AppsFlyerHelper.initialized.compareAndSet(false, true)) {
            IKLog.i("AppsFlyer", "initAppsFlyer smid=$smid")

            AppsFlyerLib.getInstance().apply {
                setDebugLog(false)
                // Zero lets every launch count as a new session, however soon it follows the last
                // one.
                setMinTimeBetweenSessions(0)
                setCustomerUserId(smid)
                init(
                    application.getString(R.string.appsflyer_key),
                    AttributionListener { data ->
                        // Attribution is only reported on the first launch.
                        if (data?.get("is_first_launch") != true) return@AttributionListener
                        // Each value is read with toString and defaults to "", so a map without
                        // "campaign" gives adCampaign "". Note the key renames such as af_ad to
                        // ad_group and af_adset to ad_set.
                        val adId = data["advertising_id"]?.toString() ?: ""
                        val afPrt = data["af_prt"]?.toString() ?: ""
                        val adGroup = data["af_ad"]?.toString() ?: ""
                        val adGroupId = data["af_ad_id"]?.toString() ?: ""
                        val adSet = data["af_adset"]?.toString() ?: ""
                        val adSetId = data["af_adset_id"]?.toString() ?: ""
                        val adCampaign = data["campaign"]?.toString() ?: ""
                        val adCampaignId = data["campaign_id"]?.toString() ?: ""
                        val mediaSource = data["media_source"]?.toString() ?: ""
                        val afStatus = data["af_status"]?.toString() ?: ""
                        val afId = AppsFlyerHelper.getAppFlyerId(application) ?: ""
                        val installTime = data["install_time"]?.toString() ?: ""
                        val smsRecall = data["sms_recall"]?.toString() ?: ""
                        // Read again at callback time, so this can differ from the smid captured
                        // before init if it changed in between.
                        val smsId = KsAtomManager.getInstance().getSmid()
                        // Taken from the current user info, not from the attribution data.
                        val uid = UserManager.getUserInfo().uid.toLong()
                        val body = AFReportReqBody(
                            adId, afPrt, adGroup, adGroupId, adSet, adSetId, adCampaign,
                            adCampaignId, mediaSource, afStatus, afId, installTime, smsRecall,
                            smsId, uid
                        )
                        // A null GSON or a throwing toJson leaves null here, replacing any earlier
                        // value, and the reporter below is still scheduled.
                        reportJson.set(
                            try {
                                JsonConfig.GSON?.toJson(body, AFReportReqBody::class.java)
                            } catch (e: Throwable) {
                                IKLog.e("Gson 序列化失败, $e")
                                e.printStackTrace()
                                null
                            }
                        )
                        // Runs the reporter on the IO dispatcher rather than on the SDK callback's
                        // thread.
                        Dispatchers.IO.asExecutor().execute(AttributionReporter(this@AppFlyerComponent))
                    },
                    application
                )
                // Must follow init, which registers the key and the listener.
                start(application)
            }
        }
    }

    override fun onAppReady(application: Application) {
        super.onAppReady(application)
        // Scheduled on every app-ready, whether or not attribution has arrived, so reportJson may
        // still be null at this point.
        Dispatchers.IO.asExecutor().execute(AttributionReporter(this))
    }

    override fun onLogin(userId: Long) {
        super.onLogin(userId)
        // Sends the uid from UserManager, not the userId parameter.
        AppsFlyerHelper.onLogin(ServiceUtils.appContext, UserManager.getUserInfo().uid.toString())
    }

    override fun onLogout(userId: Long) {
        super.onLogout(userId)
        // Sends the smid from AtomManager, whereas init uses KsAtomManager.
        AppsFlyerHelper.onLogout(ServiceUtils.appContext, AtomManager.instance.model.smid)
    }
}
