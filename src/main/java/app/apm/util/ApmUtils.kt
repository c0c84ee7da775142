/*
 * Holds top-level helpers for the APM runtime, all compiled into one multifile facade class. They
 * cover start and stop switching of Schedulable objects on an atomic flag, logging gated by tag,
 * an environment snapshot for abnormal-event reports, device, app and network probes, and
 * stack-trace hashing and formatting. A small reflection-based SQLite mapper forms a chain:
 * getTableFields lists the @DbColumn fields of a @DbTable class, readColumns pulls their values
 * from the current cursor row, queryObjects builds instances from those values, and
 * toContentValues does the reverse for writes. runSqlSafely and runInTransaction wrap database
 * work, report failures through IKLog and IKApm.sendLogs, and return null instead of throwing.
 * parseConfigResponse uses parseDomains to turn a domain-config JSON reply into a DomainResult,
 * preferring a block that matches the client version.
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

import app.brilador.DomainConfig
import app.brilador.DomainResult
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmdiagnosis.HttpDiagnosis
import com.galleza.common.apm.apmdiagnosis.PingDiagnosis
import com.galleza.common.apm.apmdiagnosis.TraceRouteDiagnosis
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.model.env.AbnormalEnvExtraData
import com.galleza.common.apm.apmcore.model.env.EnvCommonInfo
import com.galleza.common.apm.apmcore.model.env.EnvTraceInfo
import com.galleza.common.apm.apmcore.utils.hex
import com.quavatro.ingkee.logger.IKLog

import apm.core.config.ApmSettings
import apm.cache.Schedulable
import apm.cache.database.DbColumn
import apm.cache.database.DbTable
import app.device.DeviceType
import app.monitor.core.LogBuffer
import app.monitor.core.LogInitializer
import app.monitor.core.PrinterLogType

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
    // Reads the same atomic flag that tryStart and tryStop swap, so it is true from a successful
    // tryStart until the next successful tryStop.
    return schedulable.state.get()
}

fun tryStart(schedulable: Schedulable): Boolean {
    val state = schedulable.state
    var started = false
    // compareAndSet lets only one of several racing callers move false to true, so onStart runs
    // once per stopped period and later calls return false. The flag is set before onStart runs,
    // so isStarted already reports true during onStart and stays true if onStart throws.
    if (state.compareAndSet(false, true)) {
        schedulable.onStart()
        started = true
    }
    return started
}

fun tryStop(schedulable: Schedulable): Boolean {
    val state = schedulable.state
    var stopped = true
    // Mirrors tryStart: only a true-to-false swap calls onStop and returns true, and stopping an
    // object that is already stopped returns false without calling onStop.
    if (state.compareAndSet(true, false)) {
        schedulable.onStop()
    } else {
        stopped = false
    }
    return stopped
}

fun logDebug(sourceClass: String, format: String, arg: Any?) {
    // The message is formatted only when Log.isLoggable allows DEBUG for the tag, so a disabled
    // level skips String.format. arg goes in as a single format argument, so an array is not
    // spread; logDebugArgs spreads its varargs instead.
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
    // Unlike the other helpers, message is logged as it is, not used as a format string, and the
    // throwable's stack is logged with it.
    val tag = buildLogTag(sourceClass)
    if (Log.isLoggable(tag, Log.ERROR)) {
        Log.e(tag, message, t)
    }
}
fun normalizeRequesterType(requesterType: String?): String? {
    // TextUtils.isEmpty is true for both null and "", so either gives "unspecified". The eight
    // known names map to their digit, so "requester_type_3" gives "3", and any other string comes
    // back unchanged.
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

fun interleave(a: String, b: String): String {
    // a must be as long as b or exactly one character longer, otherwise require throws
    // IllegalArgumentException. For example, a="ace" and b="bd" give "abcde", because the final
    // "e" has no partner when b.length > i fails at i=2.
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

fun collectEnvInfo(
    v: Any?
): AbnormalEnvExtraData {
    // Assembles the report payload: extra params, uptime since startup and CPU ABIs, buffered log
    // lines, recent activity traces, free memory, free storage, a check for su files and
    // file-descriptor usage. v is passed through unchanged as the last argument of
    // AbnormalEnvExtraData.
    val params: Map<String, String> = IKApm.initData?.dataAccessor?.extraParams
        ?: emptyMap()
    val startup = IKApm.initData
    // userTime is the uptime in milliseconds elapsed since the recorded startup timestamp, or 0
    // when IKApm.initData is null.
    val startupUpTimestamp =
        if (startup == null) 0L else SystemClock.uptimeMillis() - startup.startupUpTimestamp
    val fields = EnvCommonInfo(
        userTime = startupUpTimestamp,
        cpuArch = Build.SUPPORTED_ABIS.joinToString() + "(" + Runtime.getRuntime().availableProcessors() + " Cores)"
    )
    // The log buffer is a ring of 200 lines; read it oldest first, starting at the write index.
    val (bufferedLogs, startIndex) = synchronized(LogBuffer.buffer) {
        // The copy and the index are read inside one synchronized block on LogBuffer.buffer, so a
        // writer holding that lock cannot move the index between them.
        LogBuffer.buffer.copyOf() to LogBuffer.writeIndex.get()
    }
    val lastLines = ArrayList<String>()
    var index = startIndex
    // Visits all 200 slots exactly once and wraps to 0 after 199, so a write index of 150 reads
    // slots 150..199 and then 0..149. Null or empty slots, as in a buffer that is not yet full,
    // are skipped. The copy must hold at least 200 entries and startIndex must lie in 0..199.
    repeat(200) {
        val line = bufferedLogs[index]
        if (!line.isNullOrEmpty()) {
            lastLines.add(line)
        }
        index = if (index + 1 >= 200) 0 else index + 1
    }
    // A reversed view of a snapshot copy, so the last entry of the manager's list comes first and
    // later changes to that list don't affect it.
    val activityTraces = AppLifecycleManager.activitiesTraceInfo.toList().asReversed()
    var memoryInfo = ""
    val context: Context? = IKApm.application
    val validContext = context
    if (validContext != null) {
        val activityManager: ActivityManager? = ContextCompat.getSystemService(validContext, ActivityManager::class.java)
        if (activityManager != null) {
            val systemMemory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(systemMemory)
            // The integer divisions truncate the megabytes, so 1,610,612,736 free bytes of 4 GiB
            // gives "ALL: 1536MB (37.5%)".
            val systemFreeMb = systemMemory.availMem / 1024 / 1024
            val percentFree = systemMemory.availMem.toDouble() / systemMemory.totalMem * 100.0
            val systemPart = String.format(Locale.US, "ALL: %dMB (%.1f%%)", systemFreeMb, percentFree)
            val runtime = Runtime.getRuntime()
            val maxHeapMb = runtime.maxMemory() / 1024.0 / 1024.0
            val totalMb = runtime.totalMemory() / 1024.0 / 1024.0
            val freeMb = runtime.freeMemory() / 1024.0 / 1024.0
            // JVM free memory counts the room the heap can still grow (maxMemory − totalMemory)
            // plus the free part of the current heap. With max 512, total 200 and free 50, that is
            // 512 − 150 = 362MB, or about 70.7%.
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
            // StatFs on the files directory measures the partition that holds it, so 12.3 GiB free
            // of 64 GiB gives "12.3GB (19.2%)".
            val stat = StatFs(appDir)
            val availGb = stat.availableBytes.toDouble() / (1024.0 * 1024.0 * 1024.0)
            val percentAvail = stat.availableBytes.toDouble() / stat.totalBytes * 100.0
            availStorage = String.format(Locale.US, "%.1fGB (%.1f%%)", availGb, percentAvail)
        }
    }
    // True when a file named su exists in any of these directories; the check only tests for the
    // file and runs nothing.
    val rooted = listOf(
        "/sbin/", "/system/bin/", "/system/xbin/",
        "/data/local/xbin/", "/data/local/bin/",
        "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"
    ).any { File(it + "su").exists() }

    val fdDir = File("/proc/${android.os.Process.myPid()}/fd")
    val maxFdsStr = buildString {
        // The part before '/' is the number of entries in this process's /proc fd directory. When
        // that directory can't be listed, StringBuilder writes the text "null".
        append(if (fdDir.isDirectory && fdDir.canRead()) fdDir.listFiles()?.size else null)
        append('/')
        append(
            try {
                // Any read failure yields an empty list, so the limit below becomes null and is
                // written as "null".
                FileReader(File("/proc/${android.os.Process.myPid()}/limits")).use { it.readLines() }
            } catch (ignored: Exception) {
                emptyList<String>()
            }.lastOrNull { "Max open files" in it }?.let {
                val pairs =
                    Regex("Max open files\\s+([0-9]+)\\s+([0-9]+).*").find(it)?.groupValues
                if (pairs != null && pairs.size > 2) (pairs[1].toIntOrNull() ?: 0) to (pairs[2].toIntOrNull()
                    ?: 0) else null
            }?.first
        )
    }
    val dynamicInfo =
        EnvTraceInfo(
            page = activityTraces,
            memory = memoryInfo,
            disk = availStorage,
            root = rooted,
            fd = maxFdsStr
        )
    return AbnormalEnvExtraData(params, fields, lastLines, dynamicInfo, v)
}

fun getAppLabel(context: Context): String? {
    val packageManager = context.packageManager
    var appName = ""
    // Only NameNotFoundException is caught and turned into null. Any other exception, such as one
    // from the !! or from resolving labelRes, reaches the caller.
    try {
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val labelRes = packageInfo.applicationInfo!!.labelRes
        appName = context.resources.getString(labelRes)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        return null
    }
    return appName
}

fun getAppVersionName(context: Context): String {
    val versionName: String
    // Any exception, including a null versionName failing the !!, is caught and turned into "".
    versionName = try {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        packageInfo.versionName!!
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
    return versionName
}

fun isNullOrEmpty(str: CharSequence?): Boolean {
    return str == null || str.isEmpty()
}

@SuppressLint("MissingPermission")
fun getNetworkType(context: Context): String? {
    var netType: String? = null
    val connectionManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // checkSelfPermission returns 0 for PERMISSION_GRANTED. Without ACCESS_NETWORK_STATE the
    // result is null, and with no connected active network it is "UNKNOWN".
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
    // Only the type names WIFI and MOBILE set a value, so any other connected type, such as
    // ETHERNET, leaves the result null.
    if (netName.equals("WIFI", ignoreCase = true)) {
        netType = "WIFI"
    } else if (netName.equals("MOBILE", ignoreCase = true)) {
        val proxyHost = Proxy.getDefaultHost()
        // On a mobile connection, a non-empty default proxy host is reported as "WAP" before the
        // radio type is looked at.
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
                    // The numbers are TelephonyManager NETWORK_TYPE_* codes, where 13 is LTE and 0
                    // is unknown. Any code not listed, including ones added in later releases, is
                    // reported as "4G".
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

fun buildLogTag(sourceClass: String): String {
    // Below SDK 24 the tag is cut to 23 characters, so "TRuntime.NetworkMonitorService" becomes
    // "TRuntime.NetworkMonitor".
    if (Build.VERSION.SDK_INT < 24) {
        val tag = "TRuntime.$sourceClass"
        return if (tag.length > 23) tag.substring(0, 23) else tag
    }
    return "TRuntime.$sourceClass"
}

fun getDeviceType(): String {
    var deviceType = "Other"
    try {
        // Detect the device type once and cache it.
        if (DeviceType.cached == null) {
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

fun getScreenLocation(view: View?): IntArray {
    val xy = IntArray(2)
    // With a null view the array stays [0, 0].
    view?.getLocationOnScreen(xy)
    return xy
}

fun getRelativeTouchPoint(event: MotionEvent, view: View): Point {
    return getScreenLocation(view).let {
        val rawX = event.rawX
        val rawY = event.rawY
        // Subtracts the view's screen origin from the raw coordinates, and toInt truncates the
        // fraction. For example, raw (500.7, 900.2) over a view at (100, 300) gives Point(400,
        // 600).
        Point(rawX.toInt() - it[0], rawY.toInt() - it[1])
    }
}

fun <T> runSqlSafely(database: SQLiteDatabase, block: SQLiteDatabase.() -> T): T? {
    // Every Throwable is caught, not only SQL errors, and the caller gets null. A block that
    // returns null on purpose therefore looks the same as a failure.
    return try {
        block(database)
    } catch (e: Throwable) {
        IKLog.e("APM", "Sqlite error", e)
        // formatStackTrace(0, 0) keeps up to the first 100 frames, and an empty stack becomes the
        // text "null".
        IKApm.sendLogs("SQLITE", "ErrorMessage: ${e.message}\n${e.stackTrace.formatStackTrace(0, 0)}")
        null
    }
}

fun String.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    // The digest covers the UTF-8 bytes of the receiver, so equal strings always give equal keys.
    val bytes = digest.digest(toByteArray(Charsets.UTF_8))
    return bytes.hex()
}

fun hashStackClassNames(
    stackTraces: Array<StackTraceElement>?,
    skipHead: Int = 2,
    skipTail: Int = 2,
    suffix: String? = null
): String {
    // A null array, or one shorter than skipTail, returns "" instead of a digest.
    if (stackTraces == null || stackTraces.size < skipTail) return ""
    val sb = StringBuilder()
    var start = skipHead
    // The window is [skipHead, size − skipTail) with at most 100 frames, so 30 frames with the
    // defaults hash frames 2..27. Only class names are hashed, so changes to methods or lines
    // within the same classes keep the same key.
    var end = kotlin.math.min(stackTraces.size - skipTail, 100)
    // Too short to skip the head: hash the whole (capped) stack instead.
    if (end <= start) {
        // For example, 3 frames with the defaults give end 1, which is at most start 2, so frames
        // 0..2 are hashed.
        end = kotlin.math.min(stackTraces.size, 100)
        start = 0
    }
    for (i in start until end) {
        sb.append(stackTraces[i].className)
    }
    if (!suffix.isNullOrEmpty()) {
        // The suffix is appended before hashing, so the same stack with different suffixes gives
        // different keys.
        sb.append(suffix)
    }
    return sb.toString().md5()
}

fun Array<out StackTraceElement>?.formatStackTrace(head: Int = 2, tail: Int = 2, skipInterior: Boolean = false): String? {
    val size = this?.size ?: 0
    // Returns null when the array is null or has no more than 2×tail frames; head does not enter
    // this check. With the defaults, 4 frames give null and 5 frames print frame 2 only.
    if (this == null || size <= tail + tail) {
        return null
    } else {
        return StringBuilder().apply {
            val end = size - tail
            // With 300 frames and tail 2, this branch prints frames 2..49, a "... ..." line, and
            // then frames 250..297.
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
                // Otherwise only the first 100 frames are considered, and tail is dropped from
                // that capped window. So 300 frames print 2..97, while 50 frames print 2..47.
                val startSize = kotlin.math.min(size, 100)
                for (i in head until startSize - tail) {
                    append(this@formatStackTrace[i].toString())
                    appendLine()
                }
            }
        }.toString()
    }
}

fun <T> runInTransaction(database: SQLiteDatabase, exclusive: Boolean = true, body: (SQLiteDatabase) -> T): T? {
    try {
        // Callers of this helper that share one database instance run their transactions one at a
        // time. exclusive picks between beginTransaction and beginTransactionNonExclusive.
        synchronized(database) {
            if (exclusive) {
                database.beginTransaction()
            } else {
                database.beginTransactionNonExclusive()
            }
            try {
                val success = body(database)
                // Only a body that returns normally marks the transaction successful. If body
                // throws, endTransaction in finally rolls it back, and the outer catch logs the
                // error and returns null.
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
            // The first constructor gets placeholder arguments: zero or empty values for the
            // listed types and null for every other type, boxed ones included. Each @DbColumn
            // field is then overwritten by reflection with the row's value. use closes the cursor
            // on every path, and an exception stops reading and returns the rows built so far.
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

fun readColumns(cursor: Cursor, fields: List<Pair<DbColumn, Field>>): MutableMap<Pair<DbColumn, Field>, Any?> {
    val values = mutableMapOf<Pair<DbColumn, Field>, Any?>()
    for (pair in fields) {
        val field = pair.second
        val columnIndex = cursor.getColumnIndex(pair.first.name)
        // The getter is chosen by the field's Java type. SQL NULL gives null, and unlisted types
        // such as boxed Integer or Boolean also give null. Long is the only type matched in both
        // primitive and boxed form.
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
    // Throws IllegalStateException unless the class carries @DbTable. Only fields declared on the
    // class itself that carry @DbColumn are returned, each paired with its annotation.
    if (this.annotations.none { it is DbTable }) error("$this is not a table class")
    return declaredFields.mapNotNull {
        val column = it.annotations.firstOrNull { annotation -> annotation is DbColumn } as DbColumn?
        if (column == null) null else column to it
    }.toMutableList()
}

fun <T : Any> T.toContentValues(type: Class<T>): ContentValues = ContentValues().apply {
    val fields = type.getTableFields()
    fields.forEach { pair ->
        val column = pair.first
        val field = pair.second
        field.isAccessible = true
        // Null values, and types outside this list such as Boolean, are not put, so their columns
        // are absent from the ContentValues.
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

fun withPlugin(settings: ApmSettings, plugin: BasePlugin): ApmSettings {
    // The membership test uses equals, so a plugin already present returns the same settings
    // object and the helper can be called repeatedly.
    return if (plugin in settings.otherPlugins) settings else {
        // Mask 0x5FF takes every field from settings except otherPlugins (bit 0x200).
        ApmSettings.copy(settings, null, false, null, null, null, false, false, false, false, settings.otherPlugins + plugin, false, 0x5FF)
    }
}

fun clearDiagnosticTasks() {
    // Each Chinese log line says a config update arrived and names the task type being cleared.
    // The HTTP, ping and traceroute diagnoses are reset in that order.
    IKLog.d("APM","收到配置更新 , 清空当前Http任务")
    HttpDiagnosis.reset()
    IKLog.d("APM","收到配置更新 , 清空当前Ping任务")
    PingDiagnosis.reset()
    IKLog.d("APM","收到配置更新 , 清空当前Trace任务")
    TraceRouteDiagnosis.reset()
}

/**
 * Throws ClassCastException unless the receiver is an ApmLogPrinterManager.
 */
fun LogInitializer.printApmLog(type: PrinterLogType, message: String, addTimeInfo: Boolean = false) {
    (this as ApmLogPrinterManager).printLog(type, message, addTimeInfo)
}

/**
 * Returns "" only when both the main stack and traces are empty. Each trace follows a blank line
 * and its own header.
 */
fun buildStackTraceReport(currentMainStack: List<StackTraceElement>, traces: List<List<String>>): String {
    if (currentMainStack.isEmpty() && traces.isEmpty()) return ""

    return StringBuilder().apply {
        // The main-stack header is written even when currentMainStack is empty, as long as traces
        // is not. The headers read "current main thread stack below" and "stacks that took longer
        // than 300ms below".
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

fun parseConfigResponse(configs: DomainConfig, response: String): DomainResult {
    return try {
        val json = JSONObject(response)

        val storeEnable = json.optBoolean("store_enable")
        // A missing or false store_enable yields Empty before any domains are parsed.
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
                // A non-object entry makes versionObj null. The exception that follows is caught
                // below, and the whole parse returns Failure.
                val cv = versionObj.optString("cv")
                if (cv == configs.clientVersion) {
                    val items = parseDomains(versionObj,configs)
                    // A block counts only when its cv equals configs.clientVersion and its key map
                    // is non-empty. The first such block wins, while its cos list may be empty.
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
            // Falls back to the top-level object's own keys when no version block matched.
            val items = parseDomains(json, configs)
            val domainList: List<String> = items.first
            val resultMap = items.second
            if (resultMap.isNotEmpty()) {
                originalDomainList = domainList
                originalMap = resultMap
            }
        }


        // Success requires a non-empty map, and orEmpty turns a missing list into an empty one.
        if (originalMap.isNullOrEmpty()) {
            DomainResult.Failure(Throwable("Find null domains"))
        } else {
            DomainResult.Success(originalDomainList.orEmpty(), originalMap)
        }
    } catch (e: Throwable) {
        DomainResult.Failure(e)
    }
}

fun parseDomains(json: JSONObject, configs: DomainConfig): Pair<List<String>, Map<String, String>> {
    // Blank dy_domain_store entries are dropped before configs.buildCosUrls, and each resulting
    // URL is turned into a string. A missing array gives an empty list.
    val cosDomains = json.optJSONArray("dy_domain_store")?.let { domains ->
        configs.buildCosUrls(List(domains.length()) { domains.optString(it) }
            .filter { it.isNotBlank() }).map { it.toString() }
    }

    val domainMap = mutableMapOf<String, String>()
    val reserved = listOf("dy_domain_store", "store_enable", "specify_version", "cv")
    val keys = json.keys()
    val keepKeys = mutableListOf<String>()
    while (keys.hasNext()) {
        val key = keys.next()
        // The reserved keys are skipped, so a version block's cv is never taken as a domain. For
        // example, {"cv":"1.0","api":"a.x","img":""} gives an empty list and {api=a.x}.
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
