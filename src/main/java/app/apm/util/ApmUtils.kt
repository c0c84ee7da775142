package app.apm.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Proxy
import android.os.Build
import android.os.StatFs
import android.os.StrictMode
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.model.env.AbnormalEnvExtraData
import com.galleza.common.apm.apmcore.model.env.EnvCommonInfo
import com.galleza.common.apm.apmcore.model.env.EnvTraceInfo
import com.galleza.common.apm.apmcore.utils.hex
import com.galleza.common.apm.apmdiagnosis.HttpDiagnosis
import com.galleza.common.apm.apmdiagnosis.PingDiagnosis
import com.galleza.common.apm.apmdiagnosis.TraceRouteDiagnosis
import com.quavatro.ingkee.logger.IKLog

import apm.core.config.ApmSettings
import apm.cache.Schedulable
import apm.cache.database.DbColumn
import apm.cache.database.DbTable
import app.device.DeviceType
import app.monitor.core.LogBuffer
import app.monitor.core.LogPrinter
import app.monitor.core.PrinterLogType
import app.brilador.DomainConfig
import app.brilador.DomainResult

import f.f.b.b.h.b
import f.f.b.b.h.d_2
import f.f.b.d.a.a0.a.t
import f.f.b.d.a.w.a.q
import f.f.b.d.a.w.a.r
import f.f.b.d.a.w.a.s3
import f.f.b.d.a.w.c.o1
import f.f.b.d.a.w.c.u0
import f.f.b.d.j.a.e70
import f.f.b.d.j.a.fd0
import f.f.b.d.j.a.hb2
import f.f.b.d.j.a.lm2
import f.f.b.d.j.a.og1
import f.f.b.d.j.a.ps
import f.f.b.d.j.a.vc0
import f.f.b.d.j.a.wb2
import f.f.b.d.j.a.wc0
import f.f.b.d.j.a.wl2
import f.f.b.d.j.a.yg1
import f.f.b.d.j.a.yt

import java.io.File
import java.io.FileReader
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Callable
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

fun isStarted(schedulable: Schedulable): Boolean {
    return schedulable.state.get()
}

/**
 * onStart runs only for the caller whose compareAndSet flips state from false to true. A
 * concurrent or repeated start returns false and does nothing.
 */
fun startSchedulable(schedulable: Schedulable): Boolean {
    val state = schedulable.state
    var started = false
    if (state.compareAndSet(false, true)) {
        schedulable.onStart()
        started = true
    }
    return started
}

/**
 * onStop runs only when this call flips state from true to false. Stopping an already stopped
 * schedulable returns false.
 */
fun stopSchedulable(schedulable: Schedulable): Boolean {
    val state = schedulable.state
    var stopped = true
    if (state.compareAndSet(true, false)) {
        schedulable.onStop()
    } else {
        stopped = false
    }
    return stopped
}

/**
 * String.format runs only when the tag is loggable, so disabled levels cost no formatting.
 */
fun logDebug(sourceClass: String, format: String, arg: Any?) {
    val tag = buildLogTag(sourceClass)
    if (Log.isLoggable(tag, Log.DEBUG)) {
        Log.d(tag, String.format(format, arg))
    }
}

fun logDebugArgs(sourceClass: String, format: String, vararg arg: Any?) {
    val tag = buildLogTag(sourceClass)
    if (Log.isLoggable(tag, Log.DEBUG)) {
        Log.d(tag, String.format(format, *arg))
    }
}

fun logInfo(sourceClass: String, format: String, arg: Any?) {
    val tag = buildLogTag(sourceClass)
    if (Log.isLoggable(tag, Log.INFO)) {
        Log.i(tag, String.format(format, arg))
    }
}

fun logError(sourceClass: String, message: String, t: Throwable) {
    val tag = buildLogTag(sourceClass)
    if (Log.isLoggable(tag, Log.ERROR)) {
        Log.e(tag, message, t)
    }
}
/**
 * Disk reads and writes are permitted on this thread only while the callable runs, and the old
 * policy is restored in finally. Any throwable is reported and becomes null.
 */
@Deprecated("")
fun runWithLaxStrictMode(context: Context?, callable: Callable<*>): Any? {
    return try {
        val oldStrictMode = StrictMode.getThreadPolicy()
        try {
            val tempPolicy = StrictMode.ThreadPolicy.Builder(oldStrictMode)
                .permitDiskReads()
                .permitDiskWrites()
                .build()
            StrictMode.setThreadPolicy(tempPolicy)
            return callable.call()
        } finally {
            StrictMode.setThreadPolicy(oldStrictMode)
        }
    } catch (t: Throwable) {
        wc0.e("Unexpected exception.", t)
        e70.c(context)
            .a(t, "StrictModeUtil.runWithLaxStrictMode")
        return null
    }
}

/**
 * Null or empty gives "unspecified", the eight requester_type_N strings map to their digit, and
 * anything else passes through unchanged.
 */
fun normalizeRequesterType(requesterType: String?): String? {
    if (TextUtils.isEmpty(requesterType)) {
        return "unspecified"
    }
    return when (requesterType) {
        "requester_type_0" -> "0"
        "requester_type_1" -> "1"
        "requester_type_2" -> "2"
        "requester_type_3" -> "3"
        "requester_type_4" -> "4"
        "requester_type_5" -> "5"
        "requester_type_6" -> "6"
        "requester_type_7" -> "7"
        else -> requesterType
    }
}

fun getQueryInfoType(request: s3): String? {
    // Missing extras give "unspecified", but extras without the key give null.
    val extras = request.c ?: return "unspecified"
    return extras.getString("query_info_type")
}

fun getRequestTypeCode(request: wb2): Int {
    if (request.q) {
        return 2
    }
    val requestParcel = request.d
    val adConfig = requestParcel.I
    if (adConfig == null && requestParcel.N == null) {
        return 1
    }
    if (adConfig != null && requestParcel.N != null) {
        return 5
    }
    if (adConfig != null) {
        return 3
    }
    return 4
}

/**
 * a must be as long as b or exactly one character longer, or an IllegalArgumentException is
 * thrown. For example, ("ace", "bd") gives "abcde".
 */
fun interleave(a: String, b: String): String {
    val diff = a.length - b.length
    require(!(diff < 0 || diff > 1)) { "Invalid input received" }
    val sb = StringBuilder(a.length + b.length)
    for (i in a.indices) {
        sb.append(a[i])
        if (b.length > i) {
            sb.append(b[i])
        }
    }
    return sb.toString()
}

fun initFirstEnvExtraData(
    v: Any?
): AbnormalEnvExtraData {
    val params: Map<String, String> = IKApm.initData?.dataAccessor?.extraParams
        ?: emptyMap()
    val startup = IKApm.initData
    // Milliseconds between the recorded startupUpTimestamp and now, or 0 while IKApm.initData is
    // null.
    val startupUpTimestamp =
        if (startup == null) 0L else SystemClock.uptimeMillis() - startup.startupUpTimestamp
    val fields = EnvCommonInfo(
        startupUpTimestamp = startupUpTimestamp,
        cpuInfo = Build.SUPPORTED_ABIS.joinToString() + "(" + Runtime.getRuntime().availableProcessors() + " Cores)"
    )
    // The log buffer is a ring of 200 lines; read it oldest first, starting at the write index.
    val (bufferedLogs, startIndex) = synchronized(LogBuffer.logs) {
        // The copy and the index are read inside one synchronized block on LogBuffer.logs, so a
        // writer holding that lock cannot move the index between them.
        LogBuffer.logs.copyOf() to LogBuffer.writeIndex.get()
    }
    val lastLines = ArrayList<String>()
    var index = startIndex
    // Walks all 200 slots once and wraps from 199 back to 0, dropping null or empty slots. With a
    // write index of 150 the order is 150..199, then 0..149.
    repeat(200) {
        val line = bufferedLogs[index]
        if (!line.isNullOrEmpty()) {
            lastLines.add(line)
        }
        index = if (index + 1 >= 200) 0 else index + 1
    }
    // Reversed copy, so the order is the opposite of AppLifecycleManager's list.
    val activityTraces = AppLifecycleManager.activitiesTraceInfo.toList().asReversed()
    var memoryInfo = ""
    val context: Context? = IKApm.application
    val validContext = context
    if (validContext != null) {
        val activityManager: ActivityManager? = ContextCompat.getSystemService(validContext, ActivityManager::class.java)
        if (activityManager != null) {
            val systemMemory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(systemMemory)
            // For example, availMem of 3221225472 bytes out of 8 GiB total gives "ALL: 3072MB
            // (37.5%)".
            val systemFreeMb = systemMemory.availMem / 1024 / 1024
            val percentFree = systemMemory.availMem.toDouble() / systemMemory.totalMem * 100.0
            val systemPart = String.format(Locale.US, "ALL: %dMB (%.1f%%)", systemFreeMb, percentFree)
            val runtime = Runtime.getRuntime()
            val maxHeapMb = runtime.maxMemory() / 1024.0 / 1024.0
            val totalMb = runtime.totalMemory() / 1024.0 / 1024.0
            val freeMb = runtime.freeMemory() / 1024.0 / 1024.0
            // Free JVM heap is the headroom up to maxMemory, not just freeMemory. With max 512,
            // total 200 and free 50 this gives 512 - 150 = 362MB, about 70.7%.
            val jvmFreeMb = maxHeapMb - (totalMb - freeMb)
            val jvmPart = String.format(Locale.US, "JVM: %dMB (%.1f%%)", jvmFreeMb.toLong(), jvmFreeMb / maxHeapMb * 100.0)
            memoryInfo = systemPart + '\n' + jvmPart
        }
    }
    var availStorage = ""
    val context2: Context? = IKApm.application
    val validContext2 = context2
    if (validContext2 != null) {
        val appDir = validContext2.filesDir?.absolutePath
        if (appDir != null) {
            val stat = StatFs(appDir)
            // Measures the volume holding filesDir. For example, 16 GiB available of 64 GiB gives
            // "16.0GB (25.0%)".
            val availGb = stat.availableBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
            val percentAvail = stat.availableBytes.toDouble() / stat.totalBytes * 100.0
            availStorage = String.format(Locale.US, "%.1fGB (%.1f%%)", availGb, percentAvail)
        }
    }
    // True if an su file exists in any of these directories. Only existence is checked.
    val rooted = listOf(
        "/sbin/", "/system/bin/", "/system/xbin/",
        "/data/local/xbin/", "/data/local/bin/",
        "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
    ).any { File(it + "su").exists() }

    val fdDir = File("/proc/${android.os.Process.myPid()}/fd")
    // Produces "open/limit", for example "143/32768": the entry count of this process's fd
    // directory, then the Max open files limit. Either side becomes the text "null" when it cannot
    // be read, because appending null writes "null".
    val maxFdsStr = buildString {
        append(if (fdDir.isDirectory && fdDir.canRead()) fdDir.listFiles()?.size else null)
        append('/')
        append(
            try {
                FileReader(File("/proc/${android.os.Process.myPid()}/limits")).use { it.readLines() }
            } catch (ignored: Exception) {
                emptyList<String>()
            }.lastOrNull { "Max open files" in it }?.let {
                val pairs =
                    Regex("Max open files\\s+([0-9]+)\\s+([0-9]+).*").find(it)?.groupValues
                // Group 1 is the soft limit and group 2 the hard limit. A number that fails to
                // parse becomes 0, and only the soft limit is kept.
                if (pairs != null && pairs.size > 2) (pairs[1].toIntOrNull() ?: 0) to (pairs[2].toIntOrNull()
                    ?: 0) else null
            }?.first
        )
    }
    val dynamicInfo =
        EnvTraceInfo(
            activityName = activityTraces,
            memoryInfo = memoryInfo,
            availStorage = availStorage,
            isRoot = rooted,
            maxFds = maxFdsStr
        )
    return AbnormalEnvExtraData(params, fields, lastLines, dynamicInfo, v)
}

/**
 * Only NameNotFoundException is turned into null; other exceptions from getString propagate.
 */
fun getAppLabel(context: Context): String? {
    val packageManager = context.packageManager
    var appName = ""
    try {
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val labelRes = packageInfo.applicationInfo.labelRes
        appName = context.resources.getString(labelRes)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        return null
    }
    return appName
}

fun getAppVersionName(context: Context): String {
    val versionName: String
    versionName = try {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        packageInfo.versionName
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    return versionName
}

fun isNullOrEmpty(str: CharSequence?): Boolean {
    return str == null || str.isEmpty()
}

/**
 * Returns null without ACCESS_NETWORK_STATE and "UNKNOWN" with no connected network. A mobile
 * network gives "WAP" when a default proxy host is set, otherwise a generation, or "no permission"
 * without READ_PHONE_STATE. Other transport names give null.
 */
@SuppressLint("MissingPermission")
fun getNetworkType(context: Context): String? {
    var netType: String? = null
    val connectionManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val permission = ContextCompat.checkSelfPermission(
        context,
        "android.permission.ACCESS_NETWORK_STATE"
    )
    if (permission != 0) return netType
    val networkInfo = connectionManager.activeNetworkInfo
    if (networkInfo == null || !networkInfo.isConnected) {
        return "UNKNOWN"
    }
    val netName = networkInfo.typeName
    if (netName.equals("WIFI", ignoreCase = true)) {
        netType = "WIFI"
    } else if (netName.equals("MOBILE", ignoreCase = true)) {
        val proxyHost = Proxy.getDefaultHost()
        val isWapConn = !TextUtils.isEmpty(proxyHost)
        if (isWapConn) {
            netType = "WAP"
        } else {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE)
            var tm: TelephonyManager? = null
            if (telephonyManager is TelephonyManager) {
                tm = telephonyManager
            }
            if (tm == null) {
                netType = "TM==null"
            } else {
                val permission2 = ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.READ_PHONE_STATE"
                ) == 0
                netType = if (permission2) {
                    // Any code not in these lists is reported as "4G".
                    when (tm.networkType) {
                        1, 2, 4, 7, 11 -> "2G"
                        3, 5, 6, 8, 9, 10, 12, 14, 15 -> "3G"
                        13 -> "4G"
                        0 -> "mobile-unknow"
                        else -> "4G"
                    }
                } else {
                    "no permission"
                }
            }
        }
    }
    return netType
}

/**
 * Before API 24, Log.isLoggable throws for tags over 23 characters, so the tag is cut there. For
 * example, "TRuntime.SchedulerManager" becomes "TRuntime.SchedulerManag".
 */
fun buildLogTag(sourceClass: String): String {
    if (Build.VERSION.SDK_INT < 24) {
        val tag = "TRuntime.$sourceClass"
        return if (tag.length > 23) tag.substring(0, 23) else tag
    }
    return "TRuntime.$sourceClass"
}

fun createOverlayLayoutParams(): WindowManager.LayoutParams {
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        0,
        0,
        PixelFormat.TRANSPARENT
    )
    params.flags = r.d.c.a(ps.Y5) as Int
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION
    params.gravity = Gravity.START or Gravity.TOP
    return params
}

/**
 * Returns early unless yt.a is enabled, developer options are on and vc0.c differs from true. So
 * this path only starts an update toward enabling, never toward disabling.
 */
fun updateAdDebugLogging(context: Context) {
    val lock: Any = vc0.b
    var debugSetting = false
    if (yt.a.e() as Boolean) {
        debugSetting = try {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) != 0
        } catch (ex: Exception) {
            wc0.h("Fail to determine debug setting.", ex)
            false
        }
    }
    if (!debugSetting) {
        return  // No need for this update.
    }
    var needUpdate = false
    // Check if the current ad debug logging is up to date.
    synchronized(lock) {
        if (vc0.c != debugSetting) {
            needUpdate = true
        }
    }
    if (!needUpdate) {
        return  // No need for this update.
    }
    val futureAdDebugSetting = u0(context).b()
    wc0.f("Updating ad debug logging enablement.")
    f.f.b.d.d.a.h1(futureAdDebugSetting, "AdDebugLogUpdater.updateEnablement")
}

/**
 * If building the point fails, click_point is null, and putting null removes the key, so only
 * asset_id remains.
 */
fun buildClickSignals(
    assetId: String, context: Context, downEvent: Point, upEvent: Point
): JSONObject? {
    var clickSignals: JSONObject? = null
    try {
        clickSignals = JSONObject()
        var clickPoint: JSONObject? = null
        try {
            val point = JSONObject()
            val metrics = q.f
            point.put("x", metrics.a.b(context, upEvent.x))
            point.put("y", metrics.a.b(context, upEvent.y))
            point.put("start_x", metrics.a.b(context, downEvent.x))
            point.put("start_y", metrics.a.b(context, downEvent.y))
            clickPoint = point
        } catch (exception: JSONException) {
            wc0.e("Error occurred while putting signals into JSON object.", exception)
        }
        clickSignals.put("click_point", clickPoint)
        clickSignals.put("asset_id", assetId)
    } catch (exception: Exception) {
        wc0.e("Error occurred while grabbing click signals.", exception)
    }
    return clickSignals
}

/**
 * Queued on fd0.a only while ps.q5 is true; otherwise the signal is dropped.
 */
fun sendSignalAsync(
    source: yg1?, destination: og1?, eventType: String?, vararg pairs: android.util.Pair<*, *>
) {
    if (r.d.c.a(ps.q5) as Boolean) {
        fd0.a.execute(t(source, destination, eventType, pairs))
    }
}

/**
 * Positions are relative to adView on screen. For example, an asset at (340, 900) inside an ad
 * view at (40, 600) gives 300, 300 before q.f.a.b. Returns an empty object when assetViews or
 * adView is null.
 */
fun buildAssetViewsJson(
    context: Context,
    assetViews: Map<String, WeakReference<View>>?,
    allClickableAssetViews: Map<String, *>?,
    adView: View?
): JSONObject {
    val assetViewsJson = JSONObject()
    if (assetViews == null || adView == null) {
        return assetViewsJson
    }
    val adViewLocation = getScreenLocation(adView)
    for ((key, value1) in assetViews.entries) {
        val value = value1.get()
            ?: continue  // WeakReference cleared to null, skip this entry.
        val location = getScreenLocation(value)
        val viewJson = JSONObject()
        try {
            val frameJson = JSONObject()
            frameJson.put(
                "width",
                q.f.a.b(context, value.measuredWidth)
            )
            frameJson.put(
                "height",
                q.f.a.b(context, value.measuredHeight)
            )
            frameJson.put("x", q.f.a.b(context, location[0] - adViewLocation[0]))
            frameJson.put("y", q.f.a.b(context, location[1] - adViewLocation[1]))
            frameJson.put("relative_to", "ad_view")
            viewJson.put("frame", frameJson)
            val visibleBoundsJson: JSONObject
            val visibleBounds = Rect()
            if (value.getLocalVisibleRect(visibleBounds)) {
                visibleBoundsJson = buildRectJson(context, visibleBounds)
            } else {
                // View is entirely gone.
                visibleBoundsJson = JSONObject()
                visibleBoundsJson.put("width", 0)
                visibleBoundsJson.put("height", 0)
                visibleBoundsJson.put("x", q.f.a.b(context, location[0] - adViewLocation[0]))
                visibleBoundsJson.put("y", q.f.a.b(context, location[1] - adViewLocation[1]))
                visibleBoundsJson.put("relative_to", "ad_view")
            }
            viewJson.put("visible_bounds", visibleBoundsJson)
            // The matrix is added only for key "3010" and only while ps.V5 is true.
            if (r.d.c.a(ps.V5) as Boolean && key == "3010") {
                viewJson.put(
                    "mediaview_graphics_matrix",
                    value.matrix.toShortString()
                )
            }
            if (value is TextView) {
                viewJson.put("text_color", value.currentTextColor)
                viewJson.put("font_size", value.textSize)
                viewJson.put("text", value.text)
            }
            viewJson.put(
                "is_clickable",
                allClickableAssetViews != null && allClickableAssetViews.containsKey(key) && value.isClickable
            )
            assetViewsJson.put(key, viewJson)
        } catch (exception: JSONException) {
            wc0.g("Unable to get asset views information")
        }
    }
    return assetViewsJson
}

/**
 * is_keyguard_locked is false when context is null or the keyguard service is unavailable.
 */
fun buildLockScreenJson(context: Context?, view: View?): JSONObject {
    val canShowOnLockScreenJson = JSONObject()
    if (view == null) {
        return canShowOnLockScreenJson
    }
    try {
        canShowOnLockScreenJson.put(
            "can_show_on_lock_screen",
            o1.x(view)
        )
        var isKeyguardLocked = false
        if (context != null) {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            if (keyguardManager != null && keyguardManager.isKeyguardLocked) {
                isKeyguardLocked = true
            }
        }
        canShowOnLockScreenJson.put("is_keyguard_locked", isKeyguardLocked)
    } catch (exception: JSONException) {
        wc0.g("Unable to get lock screen information")
    }
    return canShowOnLockScreenJson
}

fun buildScrollViewJson(view: View?): JSONObject {
    val scrollViewJson = JSONObject()
    if (view == null) {
        return scrollViewJson
    }
    try {
        val isContainedInScrollView: Boolean
        // When ps.U5 is true, the test is any ancestor ScrollView. Otherwise it is whether the
        // nearest ancestor AdapterView gives a valid position. If anything throws, the object
        // stays empty rather than holding false.
        if (r.d.c.a(ps.U5) as Boolean) {
            var scrollView: ViewParent? = view.parent
            while (scrollView != null && scrollView !is ScrollView) {
                scrollView = scrollView.parent
            }
            isContainedInScrollView = scrollView != null
        } else {
            var adapterView: ViewParent? = view.parent
            while (adapterView != null && adapterView !is AdapterView<*>) {
                adapterView = adapterView.parent
            }
            val position =
                if (adapterView == null) AdapterView.INVALID_POSITION else (adapterView as AdapterView<*>).getPositionForView(view)
            isContainedInScrollView = position != AdapterView.INVALID_POSITION
        }
        scrollViewJson.put("contained_in_scroll_view", isContainedInScrollView)
    } catch (exception: Exception) {
        // Ignore
    }
    return scrollViewJson
}

fun buildNativeAdViewJson(context: Context, nativeAdView: View?): JSONObject {
    val nativeAdViewJson = JSONObject()
    if (nativeAdView == null) {
        return nativeAdViewJson
    }
    try {
        val frameJson = JSONObject()
        var viewLocation = getScreenLocation(nativeAdView)
        val viewSize = intArrayOf(nativeAdView.measuredWidth, nativeAdView.measuredHeight)
        // The maximum visible size is the smallest measured size along the parent chain. A
        // 1080x600 view inside a 1080x400 parent gives 1080x400. The walk stops at the first
        // parent that is not a ViewGroup.
        var parent = nativeAdView.parent
        while (parent is ViewGroup) {
            viewSize[0] = kotlin.math.min(parent.measuredWidth, viewSize[0])
            viewSize[1] = kotlin.math.min(parent.measuredHeight, viewSize[1])
            parent = parent.parent
        }
        frameJson.put(
            "width",
            q.f.a.b(context, nativeAdView.measuredWidth)
        )
        frameJson.put(
            "height",
            q.f.a.b(context, nativeAdView.measuredHeight)
        )
        frameJson.put("x", q.f.a.b(context, viewLocation[0]))
        frameJson.put("y", q.f.a.b(context, viewLocation[1]))
        frameJson.put("maximum_visible_width", q.f.a.b(context, viewSize[0]))
        frameJson.put("maximum_visible_height", q.f.a.b(context, viewSize[1]))
        frameJson.put("relative_to", "window")
        nativeAdViewJson.put("frame", frameJson)
        val visibleBoundsJson: JSONObject
        val visibleBounds = Rect()
        if (nativeAdView.getGlobalVisibleRect(visibleBounds)) {
            visibleBoundsJson = buildRectJson(context, visibleBounds)
        } else {
            // View is entirely gone.
            visibleBoundsJson = JSONObject()
            visibleBoundsJson.put("width", 0)
            visibleBoundsJson.put("height", 0)
            visibleBoundsJson.put("x", q.f.a.b(context, viewLocation[0]))
            visibleBoundsJson.put("y", q.f.a.b(context, viewLocation[1]))
            visibleBoundsJson.put("relative_to", "window")
        }
        nativeAdViewJson.put("visible_bounds", visibleBoundsJson)
    } catch (exception: Exception) {
        wc0.g("Unable to get native ad view bounding box")
    }
    // The template type is added only while ps.B4 is true. When the lookup fails the type stays ""
    // and is reported as 0.
    if (!(r.d.c.a(ps.B4) as Boolean)) {
        return nativeAdViewJson
    }
    var templateType = ""
    val parent = nativeAdView.parent
    if (parent != null) {
        try {
            val getTemplateTypeMethod = parent.javaClass.getMethod("getTemplateTypeName")
            templateType = getTemplateTypeMethod.invoke(parent) as String
        } catch (exception: NoSuchMethodException) {
            // Ignore
        } catch (exception: SecurityException) {
            wc0.e("Cannot access method getTemplateTypeName: ", exception)
        } catch (exception: IllegalAccessException) {
            wc0.e("Cannot access method getTemplateTypeName: ", exception)
        } catch (exception: InvocationTargetException) {
            wc0.e("Cannot access method getTemplateTypeName: ", exception)
        }
    }
    var nativeTemplateEnum = 0
    nativeTemplateEnum = when (templateType) {
        "small_template" -> 1
        "medium_template" -> 2
        else -> 0
    }
    try {
        nativeAdViewJson.put("native_template_type", nativeTemplateEnum)
    } catch (exception: JSONException) {
        wc0.e("Could not log native template signal to JSON", exception)
    }
    return nativeAdViewJson
}

/**
 * False unless hb.O is set. When ps.W5 is true, ps.Z5 alone decides. Otherwise this package name
 * must exactly equal one of the entries lm2 produces from ps.X5 with ';'.
 */
fun isPackageWhitelisted(context: Context?, hb: hb2): Boolean {
    if (!hb.O) {
        return false
    }
    if (r.d.c.a(ps.W5) as Boolean) {
        return r.d.c.a(ps.Z5) as Boolean
    }
    val whitelistedString = r.d.c.a(ps.X5) as String
    if (whitelistedString.isEmpty() || context == null) {
        return false
    }
    val thisPackage = context.packageName
    val whitelistedPackages = lm2.a(wl2(';')).b(whitelistedString) as Iterable<String>
    for (packageName in whitelistedPackages) {
        if (packageName == thisPackage) {
            return true
        }
    }
    return false
}

/**
 * Versions above 15299999 are refused only when ps.r2 is true and ps.s2 is false.
 */
fun isVersionAllowed(version: Int): Boolean {
    if (r.d.c.a(ps.r2) as Boolean) {
        if (!(r.d.c.a(ps.s2) as Boolean) && version > 15299999) {
            return false
        }
    }
    return true
}

/**
 * For example, Rect(10, 20, 110, 70) gives width 100 and height 50 before q.f.a.b.
 */
fun buildRectJson(context: Context, rect: Rect): JSONObject {
    val rectJson = JSONObject()
    rectJson.put(
        "width",
        q.f.a.b(context, rect.right - rect.left)
    )
    rectJson.put(
        "height",
        q.f.a.b(context, rect.bottom - rect.top)
    )
    rectJson.put("x", q.f.a.b(context, rect.left))
    rectJson.put("y", q.f.a.b(context, rect.top))
    rectJson.put("relative_to", "self")
    return rectJson
}

fun getDeviceType(): String {
    var deviceType = "Other"
    try {
        // Detect the device type once and cache it.
        if (DeviceType.cached == null) {
            // The second check inside the lock stops two threads that passed the first check from
            // both running detect. Any throwable yields "Other".
            synchronized(DeviceType::class.java) {
                if (DeviceType.cached == null) {
                    DeviceType.cached = DeviceType.detect(null)
                }
            }
        }
        deviceType = DeviceType.cached.name
    } catch (e: Throwable) {
        // Not able to get the DeviceType name.
    }
    return deviceType
}

/**
 * A null view gives (0, 0).
 */
fun getScreenLocation(view: View?): IntArray {
    val xy = IntArray(2)
    view?.getLocationOnScreen(xy)
    return xy
}

/**
 * Raw screen coordinates minus the view's screen position, truncated toward zero. rawX 520.7 with
 * the view at x 300 gives 220.
 */
fun getRelativeTouchPoint(event: MotionEvent, view: View): Point {
    return getScreenLocation(view).let {
        val rawX = event.rawX
        val rawY = event.rawY
        Point(rawX.toInt() - it[0], rawY.toInt() - it[1])
    }
}

/**
 * Any throwable from block is logged, reported under "SQLITE" and turned into null, so a failure
 * looks the same as a block that returned null.
 */
fun runSqlSafely(database: SQLiteDatabase, tag: Any?, block: (SQLiteDatabase) -> Any?, mask: Int): Any? {
    return try {
        block(database)
    } catch (e: Throwable) {
        IKLog.e("APM", "Sqlite error", e)
        IKApm.sendLogs("SQLITE", "ErrorMessage: ${e.message}\n${e.stackTrace.formatStackTrace(0, 0)}")
        null
    }
}

fun String.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    val bytes = digest.digest(toByteArray(Charsets.UTF_8))
    return bytes.hex()
}

/**
 * The fingerprint uses class names only, so frames that differ only in method or line hash the
 * same. With the defaults, 10 frames hash indices 2..7, and 3 frames fall back to 0..2. Returns ""
 * for null or fewer than skipTail frames.
 */
fun hashStackClassNames(
    stackTraces: Array<StackTraceElement>?,
    skipHead: Int = 2,
    skipTail: Int = 2,
    suffix: String? = null
): String {
    if (stackTraces == null || stackTraces.size < skipTail) return ""
    val sb = StringBuilder()
    var start = skipHead
    var end = kotlin.math.min(stackTraces.size - skipTail, 100)
    // Too short to skip the head: hash the whole (capped) stack instead.
    if (end <= start) {
        end = kotlin.math.min(stackTraces.size, 100)
        start = 0
    }
    for (i in start until end) {
        sb.append(stackTraces[i].className)
    }
    if (!suffix.isNullOrEmpty()) {
        sb.append(suffix)
    }
    return sb.toString().md5()
}

/**
 * Returns null for a null array or one with no more than 2 * tail frames. Without skipInterior,
 * frames from head up to min(size, 100) - tail are printed, so 30 frames with the defaults print
 * indices 2..27. The (0, 0) calls here print up to the first 100 frames.
 */
fun Array<out StackTraceElement>?.formatStackTrace(head: Int = 2, tail: Int = 2, skipInterior: Boolean = false): String? {
    val size = this?.size ?: 0
    if (this == null || size <= tail + tail) {
        return null
    } else {
        return StringBuilder().apply {
            val end = size - tail
            // Taken only when more than 100 frames lie before end - tail. For example, 200 frames
            // with the defaults print 2..49, a marker line, then 150..197.
            if (skipInterior && end - tail > 100) {
                // Keep the first and last 50 frames of a long stack.
                for (i in head until 50) {
                    append(this@formatStackTrace[i].toString())
                    appendLine()
                }
                append("... ...")
                appendLine()
                for (i in (size - 50) until end) {
                    appendLine(this@formatStackTrace[i].toString())
                }
            } else {
                val startSize = kotlin.math.min(size, 100)
                for (i in head until startSize - tail) {
                    append(this@formatStackTrace[i].toString())
                    appendLine()
                }
            }
        }.toString()
    }
}

/**
 * Locks on the database object, so callers of this function in this process run one transaction at
 * a time. endTransaction always runs. If body throws, the transaction is never marked successful,
 * so it rolls back, and null is returned after the error is logged and reported.
 */
fun runInTransaction(database: SQLiteDatabase, exclusive: Boolean = true, body: (SQLiteDatabase) -> Any?): Any? {
    try {
        synchronized(database) {
            if (exclusive) {
                database.beginTransaction()
            } else {
                database.beginTransactionNonExclusive()
            }
            try {
                val success = body(database)
                database.setTransactionSuccessful()
                return success
            } finally {
                database.endTransaction()
            }
        }
    } catch (e: Throwable) {
        IKLog.e("APM","APM Sqlite error", e)
        IKApm.sendLogs("SQLITE", "ErrorMessage: ${e.message}\n${e.stackTrace.formatStackTrace(0, 0)}")
        return null
    }
}

fun <T> queryObjects(cursor: Cursor, type: Class<T>): MutableList<T> {
    val result = mutableListOf<T>()
    val fields = type.getTableFields()
    try {
        cursor.use {
            val constructor = type.constructors[0]
            // Placeholder arguments for the first public constructor; fields are set afterwards.
            val args = constructor.parameterTypes.map {
                when {
                    it == Int::class.java || it == Short::class.java || it == Byte::class.java -> 0
                    it == Long::class.java -> 0L
                    it == Float::class.java -> 0f
                    it == Double::class.java -> 0.0
                    it == String::class.java -> ""
                    it == ByteArray::class.java -> ByteArray(0)
                    else -> null
                }
            }.toTypedArray()
            while (it.moveToNext()) {
                val item = constructor.newInstance(*args)
                for((key,value) in readColumns(it, fields)) {
                    val field = key.second
                    field.isAccessible = true
                    field.set(item, value)
                }
                @Suppress("UNCHECKED_CAST")
                result.add(item as T)
            }
        }
    } catch (e: Throwable) {
        IKLog.e("APM", "Sqlite Query Error", e)
    }
    return result
}

/**
 * Columns are looked up by DbColumn name, and SQL NULL becomes null. Long accepts both its
 * primitive and boxed types. The other types match only their primitive, ByteArray or String
 * class, and any other field type yields null.
 */
fun readColumns(cursor: Cursor, fields: List<Pair<DbColumn, Field>>): MutableMap<Pair<DbColumn, Field>, Any?> {
    val values = mutableMapOf<Pair<DbColumn, Field>, Any?>()
    for (pair in fields) {
        val field = pair.second
        val columnIndex = cursor.getColumnIndex(pair.first.name)
        val value: Any? = when (field.type) {
            Int::class.javaPrimitiveType -> if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex)
            Long::class.javaPrimitiveType,Long::class.javaObjectType -> if (cursor.isNull(columnIndex)) null else cursor.getLong(columnIndex)
            Short::class.javaPrimitiveType -> if (cursor.isNull(columnIndex)) null else cursor.getShort(columnIndex)
            Byte::class.javaPrimitiveType -> if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex).toByte()
            Float::class.javaPrimitiveType -> if (cursor.isNull(columnIndex)) null else cursor.getFloat(columnIndex)
            Double::class.javaPrimitiveType -> if (cursor.isNull(columnIndex)) null else cursor.getDouble(columnIndex)
            ByteArray::class.java -> if (cursor.isNull(columnIndex)) null else cursor.getBlob(columnIndex)
            String::class.java -> if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex)
            else -> null
        }
        values += pair to value
    }
    return values
}

fun <T> Class<T>.getTableFields(): MutableList<Pair<DbColumn, Field>> {
    if (this.annotations.none { it is DbTable }) error("$this is not a table class")
    return declaredFields.mapNotNull {
        val column = it.annotations.firstOrNull { annotation -> annotation is DbColumn } as DbColumn?
        if (column == null) null else column to it
    }.toMutableList()
}

/**
 * A field whose value is null or of an unsupported type is left out, so its column is omitted
 * rather than set to NULL.
 */
fun <T : Any> T.toContentValues(type: Class<T>): ContentValues = ContentValues().apply {
    val fields = type.getTableFields()
    fields.forEach { pair ->
        val column = pair.first
        val field = pair.second
        field.isAccessible = true
        when (val value = field.get(this@toContentValues)) {
            is Int -> put(column.name, value)
            is Long -> put(column.name, value)
            is Short -> put(column.name, value)
            is Byte -> put(column.name, value)
            is Float -> put(column.name, value)
            is Double -> put(column.name, value)
            is ByteArray -> put(column.name, value)
            is String -> put(column.name, value)
        }
    }
}

/**
 * Returns the same settings if the plugin is already present, otherwise a copy with it appended.
 */
fun withPlugin(settings: ApmSettings, plugin: BasePlugin): ApmSettings {
    return if (plugin in settings.otherPlugins) settings else {
        settings.copy(otherPlugins = settings.otherPlugins + plugin)
    }
}

fun clearDiagnosticTasks() {
    IKLog.d("APM","收到配置更新 , 清空当前Http任务")
    HttpDiagnosis.reset()
    IKLog.d("APM","收到配置更新 , 清空当前Ping任务")
    PingDiagnosis.reset()
    IKLog.d("APM","收到配置更新 , 清空当前Trace任务")
    TraceRouteDiagnosis.reset()
}

/**
 * Throws ClassCastException unless printer is an ApmLogPrinterManager.
 */
fun printApmLog(printer: LogPrinter, type: PrinterLogType, message: String, addTimeInfo: Boolean = false) {
    (printer as ApmLogPrinterManager).printLog(type, message, addTimeInfo)
}

/**
 * Returns "" only when traces is empty, even if the main stack has frames. Each trace follows a
 * blank line and its own header.
 */
fun buildStackTraceReport(currentMainStack: List<StackTraceElement>, traces: List<List<String>>): String {
    if (traces.isEmpty() && traces.isEmpty()) return ""

    return StringBuilder().apply {
        appendLine("下面是当前主线程栈:")
        currentMainStack.forEach {
            appendLine(it.toString())
        }

        traces.forEach {
            appendLine()
            appendLine("下面是耗时超过300ms的堆栈:")
            it.forEach {
                appendLine(it)
            }
        }
    }.toString()
}

/**
 * Returns Empty when store_enable is missing or false. A specify_version entry whose cv equals the
 * client version is used if it yields any domain; otherwise the top-level keys are used. The
 * result is a Failure when neither source yields a domain or the response is not valid JSON.
 */
fun parseConfigResponse(configs: DomainConfig, response: String): DomainResult {
    return try {
        val json = JSONObject(response)

        val storeEnable = json.optBoolean("store_enable")
        if (!storeEnable) {
            return DomainResult.Empty
        }

        // 解析指定版本的域名
        val versionDomains = json.optJSONArray("specify_version")

        var originalDomainList: List<String>? = null
        var originalMap: Map<String, String>? = null

        if (versionDomains != null && versionDomains.length() > 0) {
            for (i in 0 until versionDomains.length()) {
                val versionObj = versionDomains.optJSONObject(i)
                val cv = versionObj.optString("cv")
                // The first matching entry with a non-empty map wins. A match that yields an empty
                // map does not stop the search.
                if (cv == configs.clientVersion) {
                    val items = parseDomains(versionObj,configs)
                    if (items.second.isNotEmpty()) {
                        originalDomainList = items.first
                        originalMap = items.second
                        break
                    }
                }
            }
        }

        // 解析通用域名
        if (originalDomainList == null || originalMap == null) {
            val items = parseDomains(json, configs)
            val domainList: List<String> = items.first
            val resultMap = items.second
            if (resultMap.isNotEmpty()) {
                originalDomainList = domainList
                originalMap = resultMap
            }
        }


        if (originalMap.isNullOrEmpty()) {
            DomainResult.Failure(Throwable("Find null domains"))
        } else {
            // Success depends only on the map; the cos list may be empty.
            DomainResult.Success(originalDomainList.orEmpty(), originalMap)
        }
    } catch (e: Throwable) {
        DomainResult.Failure(e)
    }
}

/**
 * Every non-blank top-level key outside the four reserved names becomes an entry if its value is
 * non-blank. For example, {"api":"x","cv":"1","img":" "} gives {api=x}. Blank dy_domain_store
 * items are dropped before buildCosUrls, and a missing array gives an empty list.
 */
fun parseDomains(json: JSONObject, configs: DomainConfig): Pair<List<String>, Map<String, String>> {
    val cosDomains = json.optJSONArray("dy_domain_store")?.let { domains ->
        configs.buildCosUrls(List(domains.length()) { domains.optString(it) }
            .filter { it.isNotBlank() }).map { it.j }
    }

    val domainMap = mutableMapOf<String, String>()
    val reserved = listOf("dy_domain_store", "store_enable", "specify_version", "cv")
    val keys = json.keys()
    val keepKeys = mutableListOf<String>()
    while (keys.hasNext()) {
        val key = keys.next()
        if (key !in reserved && key.isNotBlank()) {
            keepKeys += key
        }
    }
    keepKeys.map { key ->
        val value = json.optString(key)
        if (value.isNotBlank()) {
            domainMap[key] = value
        }
    }

    return (cosDomains ?: listOf()) to domainMap
}

/**
 * With maxRedirects below 1 the function runs once and redirects are not followed. Otherwise at
 * most maxRedirects calls are made. For example, with maxRedirects 3 and a server that always
 * redirects, there are 3 calls and the third response is returned even though it is still a
 * redirect. The casts require TInput to be d_2.a and TResult to be d_2.b, or a ClassCastException
 * is thrown.
 */
@Suppress("UNCHECKED_CAST")
fun <TInput, TResult, TException : Throwable> followRedirects(
    maxRedirects: Int,
    input: TInput,
    function: b<TInput, TResult, TException>,
    retryStrategy: f.f.b.b.i.b0.a<TInput, TResult>
): TResult {
    if (maxRedirects < 1) {
        return function.a(input)
    }
    var currentInput: TInput? = input
    var currentResponse: TResult
    var redirectsLeft = maxRedirects
    // Redirects are followed inline; the retry strategy is not consulted.
    do {
        currentResponse = function.a(currentInput as TInput)
        val request = currentInput as d_2.a
        val response = currentResponse as d_2.b
        val redirectUrl: URL? = response.b
        if (redirectUrl != null) {
            logDebug("CctTransportBackend", "Following redirect to: %s", redirectUrl)
            // The next request changes only the URL to response.b and keeps request.b and
            // request.c.
            currentInput = d_2.a(response.b, request.b, request.c) as TInput
        } else {
            currentInput = null
        }
    } while (currentInput != null && --redirectsLeft >= 1)
    return currentResponse
}
