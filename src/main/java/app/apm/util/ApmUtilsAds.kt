/*
 * Java callers see these top-level functions as static methods of one ApmUtils class, merged with
 * the other files that declare the same multifile facade. They turn ad views into JSON signals
 * (asset frames, visible bounds, lock-screen state, scroll containment, native template type) and
 * map ad requests to small integer codes. Behaviour is gated on values read through r.d.c.a with
 * ps keys, cast to Boolean, Int or String at each call. The view builders return an empty
 * JSONObject when their view argument is null, and log through wc0 instead of throwing when an
 * exception stops them partway. followRedirects repeats a call while each response names a
 * redirect URL, up to a limit.
 */
@file:JvmName("ApmUtils")
@file:JvmMultifileClass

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

@Deprecated("")
fun runWithLaxStrictMode(context: Context?, callable: Callable<*>): Any? {
    // Any Throwable, from the callable or from changing the policy, is logged through wc0 and
    // reported via e70.c(context) with a tag, and null is returned, so a caller cannot tell a null
    // result from a failure.
    return try {
        // The old policy is captured before the change so the finally block can restore it even
        // when call() throws; without that the thread would keep permitting disk I/O afterwards.
        val oldStrictMode = StrictMode.getThreadPolicy()
        try {
            // Building from oldStrictMode keeps every other rule of the current policy and only
            // adds permission for disk reads and writes.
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

fun getQueryInfoType(request: s3): String? {
    // A request whose c is null yields "unspecified"; a present Bundle that lacks the key yields
    // null from getString instead.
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

fun createOverlayLayoutParams(): WindowManager.LayoutParams {
    val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        0,
        0,
        PixelFormat.TRANSPARENT
    )
    // The flags are an Int read via ps.Y5, so the cast throws if that value is not an Int; the
    // params wrap content at offset 0,0 with a transparent format.
    params.flags = r.d.c.a(ps.Y5) as Int
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION
    // With this gravity, any x and y offsets later set are counted from the top-start corner.
    params.gravity = Gravity.START or Gravity.TOP
    return params
}

fun updateAdDebugLogging(context: Context) {
    val lock: Any = vc0.b
    var debugSetting = false
    // The developer-settings switch is only read when yt.a.e() is true; otherwise debugSetting
    // stays false and the function returns at the next check.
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
    // Only a true setting goes on, so an update is requested only when developer settings are on
    // and vc0.c is not already true.
    if (!debugSetting) {
        return  // No need for this update.
    }
    var needUpdate = false
    // Check if the current ad debug logging is up to date.
    synchronized(lock) {
        // vc0.c is compared while holding the object from vc0.b; the lock is released before the
        // update call below.
        if (vc0.c != debugSetting) {
            needUpdate = true
        }
    }
    if (!needUpdate) {
        return  // No need for this update.
    }
    // The result of u0(context).b() is passed with a tag to f.f.b.d.d.a.h1; this function does not
    // wait for it or check its outcome.
    val futureAdDebugSetting = u0(context).b()
    wc0.f("Updating ad debug logging enablement.")
    f.f.b.d.d.a.h1(futureAdDebugSetting, "AdDebugLogUpdater.updateEnablement")
}

fun buildClickSignals(
    assetId: String, context: Context, downEvent: Point, upEvent: Point
): JSONObject? {
    // Null is returned only if creating the outer object throws; a failure while building the
    // point leaves clickPoint null.
    var clickSignals: JSONObject? = null
    try {
        clickSignals = JSONObject()
        var clickPoint: JSONObject? = null
        try {
            val point = JSONObject()
            val metrics = q.f
            // x and y come from the up event and start_x and start_y from the down event, each
            // passed through metrics.a.b with the context.
            point.put("x", metrics.a.b(context, upEvent.x))
            point.put("y", metrics.a.b(context, upEvent.y))
            point.put("start_x", metrics.a.b(context, downEvent.x))
            point.put("start_y", metrics.a.b(context, downEvent.y))
            clickPoint = point
        } catch (exception: JSONException) {
            wc0.e("Error occurred while putting signals into JSON object.", exception)
        }
        // JSONObject.put with a null value removes the key, so after a point failure click_point
        // is absent while asset_id is still written.
        clickSignals.put("click_point", clickPoint)
        clickSignals.put("asset_id", assetId)
    } catch (exception: Exception) {
        wc0.e("Error occurred while grabbing click signals.", exception)
    }
    return clickSignals
}

fun sendSignalAsync(
    source: yg1?, destination: og1?, eventType: String?, vararg pairs: android.util.Pair<*, *>
) {
    // Nothing happens unless the Boolean read via ps.q5 is true; the t task then runs on fd0.a, so
    // its errors do not reach this caller.
    if (r.d.c.a(ps.q5) as Boolean) {
        fd0.a.execute(t(source, destination, eventType, pairs))
    }
}

fun buildAssetViewsJson(
    context: Context,
    assetViews: Map<String, WeakReference<View>>?,
    allClickableAssetViews: Map<String, *>?,
    adView: View?
): JSONObject {
    val assetViewsJson = JSONObject()
    // Each surviving entry becomes key mapped to frame, visible_bounds, optional matrix and text
    // fields, and is_clickable; a JSONException drops only that entry, and the loop continues.
    if (assetViews == null || adView == null) {
        return assetViewsJson
    }
    // Asset positions are stored relative to the ad view: an ad view at screen (100, 400) and an
    // asset at (130, 460) give raw offsets 30 and 60 before conversion by q.f.a.b.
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
            // getLocalVisibleRect returns false when no part of the view is visible, so a zero
            // size is recorded at the asset's offset instead.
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
            // The matrix string is added only for the key "3010" and only while the Boolean read
            // via ps.V5 is true.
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
            // True only if the key is in allClickableAssetViews and the view itself is clickable;
            // a null map makes every asset false.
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
            // is_keyguard_locked stays false when context is null or the service is not a
            // KeyguardManager; can_show_on_lock_screen is whatever o1.x(view) returns.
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
        // The Boolean read via ps.U5 picks the test: true walks the parents for any ScrollView
        // ancestor; false needs an AdapterView ancestor that reports a valid position for this
        // view.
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
        // Any exception, including a non-Boolean flag value, leaves the object empty rather than
        // false.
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
        // The maximum visible size is the measured size clipped by every ViewGroup ancestor's
        // measured size: a 400x900 view inside a 1080x600 parent gives 400x600.
        val viewSize = intArrayOf(nativeAdView.measuredWidth, nativeAdView.measuredHeight)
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
        // x and y are the screen location from getScreenLocation, labelled relative to the window,
        // unlike asset frames, which are relative to the ad view.
        frameJson.put("x", q.f.a.b(context, viewLocation[0]))
        frameJson.put("y", q.f.a.b(context, viewLocation[1]))
        frameJson.put("maximum_visible_width", q.f.a.b(context, viewSize[0]))
        frameJson.put("maximum_visible_height", q.f.a.b(context, viewSize[1]))
        frameJson.put("relative_to", "window")
        nativeAdViewJson.put("frame", frameJson)
        val visibleBoundsJson: JSONObject
        val visibleBounds = Rect()
        // getGlobalVisibleRect returns false when none of the view is visible; a zero size at the
        // view's location is recorded instead.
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
    // Unless ps.B4 reads true, only frame and visible_bounds are returned and no template signal
    // is added.
    if (!(r.d.c.a(ps.B4) as Boolean)) {
        return nativeAdViewJson
    }
    var templateType = ""
    val parent = nativeAdView.parent
    if (parent != null) {
        try {
            // The parent is probed by reflection; a parent without getTemplateTypeName leaves
            // templateType empty, which maps to 0.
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
    // "small_template" gives 1, "medium_template" gives 2, and any other name, including empty,
    // gives 0.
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

fun isPackageWhitelisted(context: Context?, hb: hb2): Boolean {
    // A false hb.O always yields false, before any flag is read.
    if (!hb.O) {
        return false
    }
    // While ps.W5 reads true, the answer is simply the Boolean read via ps.Z5 and the package list
    // is not consulted.
    if (r.d.c.a(ps.W5) as Boolean) {
        return r.d.c.a(ps.Z5) as Boolean
    }
    // Otherwise ps.X5 holds the list, passed with ';' to lm2 and wl2; an empty string or a null
    // context gives false, and matching needs exact equality with the app's package name.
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

fun isVersionAllowed(version: Int): Boolean {
    // Versions above 15299999 are refused only while ps.r2 reads true and ps.s2 reads false:
    // 15300000 then gives false; any other flag setting allows every version.
    if (r.d.c.a(ps.r2) as Boolean) {
        if (!(r.d.c.a(ps.s2) as Boolean) && version > 15299999) {
            return false
        }
    }
    return true
}

fun buildRectJson(context: Context, rect: Rect): JSONObject {
    val rectJson = JSONObject()
    // Width and height come from the rect's edges and x and y from its left and top, each passed
    // through q.f.a.b; the object is labelled "self".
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


@Suppress("UNCHECKED_CAST")
fun <TInput, TResult, TException : Throwable> followRedirects(
    maxRedirects: Int,
    input: TInput,
    function: b<TInput, TResult, TException>,
    retryStrategy: f.f.b.b.i.b0.a<TInput, TResult>
): TResult {
    // Below 1, the function is called once and any redirect in the result is not followed.
    if (maxRedirects < 1) {
        return function.a(input)
    }
    var currentInput: TInput? = input
    var currentResponse: TResult
    var redirectsLeft = maxRedirects
    // Redirects are followed inline; the retry strategy is not consulted.
    do {
        currentResponse = function.a(currentInput as TInput)
        // These checked casts make the loop work only with d_2.a inputs and d_2.b results; any
        // other types throw ClassCastException.
        val request = currentInput as d_2.a
        val response = currentResponse as d_2.b
        val redirectUrl: URL? = response.b
        if (redirectUrl != null) {
            logDebug("CctTransportBackend", "Following redirect to: %s", redirectUrl)
            // The next request keeps request.b and request.c and replaces only the URL with
            // response.b.
            currentInput = d_2.a(response.b, request.b, request.c) as TInput
        } else {
            currentInput = null
        }
    } while (currentInput != null && --redirectsLeft >= 1)
    return currentResponse
}
