/*
 * Loads the xcrash native library when the object is first used, passes device facts and
 * crash-dump settings to native code through init, and receives native crash reports in
 * crashCallback, which native code calls. The callback splits the emergency text at the
 * "backtrace:" marker into a diagnosis and backtrace lines, takes the first .so file name it
 * finds, pairs it with the Java stack of the crashed thread, and hands the report to
 * CommonAbnormalManager right away. Calls must follow an order: init does nothing unless the
 * library loaded, and crashCallback reports only while isRunning is true.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import android.os.Build
import android.os.Looper
import android.text.TextUtils

import androidx.annotation.Keep

import app.apm.util.collectEnvInfo
import app.apm.util.formatStackTrace
import app.apm.util.hashStackClassNames
import app.apm.util.isStarted
import app.apm.util.tryStart
import app.apm.util.tryStop
import apm.cache.Schedulable
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.quavatro.ingkee.logger.IKLog

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * native崩溃Hdnalder
 */
@Keep
object NativeCrashHandler : Schedulable {

    /**
     * Flag behind the Schedulable contract; start, stop and isRunning pass this object to the
     * tryStart, tryStop and isStarted helpers, and crashCallback drops every report unless
     * isRunning returns true.
     */
    override val state: AtomicBoolean = AtomicBoolean(false)

    /**
     * Captures the file name without its directory, for example "#00 pc 0001
     * /data/app/lib/arm64/libfoo.so (bar+8)" gives "libfoo.so"; lazy so the pattern is compiled
     * only when the first crash is parsed.
     */
    private val nativeSoFileRegex: Regex by lazy {
        Regex("([^\\s/]+\\.so)")
    }

    /**
     * No work on start or stop; the running flag alone decides whether crashCallback reports.
     */
    override fun onStart() {
    }

    override fun onStop() {
    }

    fun isRunning(): Boolean {
        return isStarted(this)
    }

    fun start(): Boolean {
        return tryStart(this)
    }

    fun stop(): Boolean {
        return tryStop(this)
    }

    /**
     * For the main thread it reads the main looper's thread; otherwise it takes the first live
     * thread whose name equals threadName, so threads with duplicate names resolve to whichever
     * the map yields first. An unknown or null name, or any Exception (which is logged), gives a
     * pair of nulls.
     */
    private fun getJavaStackTraceByThreadName(isMainThread: Boolean, threadName: String?): Pair<Thread?, Array<StackTraceElement>?> {
        return try {
            if (isMainThread) {
                Looper.getMainLooper().thread to Looper.getMainLooper().thread.stackTrace
            } else {
                val allStackTraces = Thread.getAllStackTraces()
                val pair =
                    allStackTraces.toList().firstOrNull { it.first.name == threadName } //找到对应的java堆栈
                pair?.first to pair?.second
            }
        } catch (t: Exception) {
            IKLog.e("APM_CRASH", "Find Stack Track error: $t")
            null to null
        }

    }

    /**
     * native 初始化
     */
    private external fun nativeInit(
        apiLevel: Int,
        osVersion: String,
        abiList: String,
        manufacturer: String,
        brand: String,
        model: String,
        fingerprint: String,
        appId: String,
        version: String,
        nativeLibDir: String,
        crashFileRootDir: String,
        enableJavaCallback: Boolean,
        rethrow: Boolean,
        logcatSystemLines: Int,
        logcatEventsLines: Int,
        logcatMainLines: Int,
        dumpElfHash: Boolean,
        dumpMap: Boolean,
        dumpFds: Boolean,
        dumpNetworkInfo: Boolean,
        dumpAllThreads: Boolean,
        dumpAllThreadsCountMax: Int,
        dumpAllThreadsWhiteList: Array<String>?,
        backup_crash_log_asl: Boolean,
        backup_crash_log_maxrotatecnt: Boolean,
        backup_crash_log_ver: Int,
        emergency_buffer_type: Int,
        emergency_buffer_size: Int,
        emergency_buffer_write_interval_sec: Boolean,
        emergency_buffer_flush_count_threshold: Boolean
    ): Int


    /**
     * init native Crash Handler
     */
    fun init(params: NativeCrashParameters) {
        // Without libxcrash there is nothing to initialise; the Java handler works on its own.
        if (!libraryLoaded) return
        val apiLevel = Build.VERSION.SDK_INT
        val osVersion = Build.VERSION.RELEASE
        // Below API 21 an empty array is joined, so abiList becomes an empty string.
        val abiList =
            TextUtils.join(",", if (Build.VERSION.SDK_INT >= 21) android.os.Build.SUPPORTED_ABIS else arrayOfNulls<String>(0))
        val manufacturer = Build.MANUFACTURER
        val brand = Build.BRAND
        var model = ""
        val RO_MIUI_VERSION_NAME = "ro.miui.ui.version.name"
        // SystemProperties is read by reflection; any of the four caught failures prints the trace
        // and yields "", which sends model to Build.MODEL below.
        val miuiVersion = try {
            val clz = Class.forName("android.os.SystemProperties")
            val getMethod =
                clz.getMethod("get", String::class.java, String::class.java)
            // 获取版本号
            getMethod.invoke(clz, RO_MIUI_VERSION_NAME, "") as String
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            ""
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            ""
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            ""
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            ""
        }
        // A non-empty MIUI version name makes the model come from ro.product.marketname, falling
        // back to ro.product.model when that is empty; if reflection fails here, model stays "".
        if (miuiVersion.isNotEmpty()) {
            try {
                val clazz = Class.forName("android.os.SystemProperties")
                val method: Method = clazz.getDeclaredMethod("get", String::class.java, String::class.java)
                model = method.invoke(clazz, "ro.product.marketname", "") as String
                if (TextUtils.isEmpty(model)) {
                    model = method.invoke(clazz, "ro.product.model", "") as String
                }

            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
        } else {
            model = Build.MODEL
        }
        val fingerprint = Build.FINGERPRINT
        val appId = params.appId
        val appVersion = params.appVersion

        val application = IKApm.application
        // Falls back to an empty path when IKApm has no application yet.
        val nativeLibDir = application?.applicationInfo?.nativeLibraryDir ?: ""

        // The last seven arguments are fixed values rather than settings from params.
        nativeInit(
            apiLevel = apiLevel,
            osVersion = osVersion,
            abiList = abiList,
            manufacturer = manufacturer,
            brand = brand,
            model = model,
            fingerprint = fingerprint,
            appId = appId,
            version = appVersion,
            nativeLibDir = nativeLibDir,
            crashFileRootDir = params.logDir,
            enableJavaCallback = params.enableNativeCrashHandler,
            rethrow = params.nativeRethrow,
            logcatSystemLines = params.nativeLogcatSystemLines,
            logcatEventsLines = params.nativeLogcatEventsLines,
            logcatMainLines = params.nativeLogcatMainLines,
            dumpElfHash = params.nativeDumpElfHash,
            dumpMap = params.nativeDumpMap,
            dumpFds = params.nativeDumpFds,
            dumpNetworkInfo = params.nativeDumpNetworkInfo,
            dumpAllThreads = params.nativeDumpAllThreads,
            dumpAllThreadsCountMax = params.nativeDumpAllThreadsCountMax,
            dumpAllThreadsWhiteList = params.nativeDumpAllThreadsWhiteList,
            backup_crash_log_asl = false,
            backup_crash_log_maxrotatecnt = true,
            backup_crash_log_ver = 0,
            emergency_buffer_type = 0,
            emergency_buffer_size = 0,
            emergency_buffer_write_interval_sec = false,
            emergency_buffer_flush_count_threshold = false
        )

    }

    /**
     * 主动通知
     */
    private external fun nativeNotifyJavaCrashed()

    /**
     * 测试native崩溃
     */
    external fun nativeTestCrash(mode: Int)

    /**
     * native 发生崩溃回调
     */
    @Keep
    @JvmStatic
    private fun crashCallback(
        logPath: String?,
        emergency: String?,
        dumpJavaStack: Boolean,
        isMainThread: Boolean,
        threadName: String?
    ) {
        // Runs on the thread that native code calls back on; a null or empty emergency text, or a
        // stopped handler, produces no report.
        if (!emergency.isNullOrEmpty() && isRunning()) {
            val lines = emergency.lines()
            val nativeSb = StringBuilder()
            val backtraceLines = mutableListOf<String>()
            var backtraceFlag = false
            // Lines before the first line containing "backtrace:" go to the diagnosis, each
            // followed by a newline, and later lines go to the backtrace; every line containing
            // the marker is itself dropped. Example: "signal 11\nbacktrace:\n#00 pc libfoo.so"
            // gives diagnosis "signal 11\n" and one backtrace line.
            lines.forEach {
                if (it.contains("backtrace:")) {
                    backtraceFlag = true
                    return@forEach
                }
                if (!backtraceFlag) {
                    nativeSb.append(it).appendLine()
                } else {
                    backtraceLines.add(it)
                }
            }
            val nativeStr = nativeSb.toString()

            // Text that held nothing but marker lines has nothing to report.
            if (nativeStr.isEmpty() && backtraceLines.isEmpty()) return

            val backtraceStr = backtraceLines.joinToString("\n", "", "")

            /**取到发生崩溃的栈堆 */
            val (crashThread, javaStack) = getJavaStackTraceByThreadName(isMainThread, threadName)
            // The .so name feeds both the hash and the title, so crashes in the same library with
            // the same Java stack group together; with a match the title is
            // "native_crash_libfoo.so", without one it is "native_crash".
            val file = findFirstCrashSoFile(backtraceLines)
            val hash = hashStackClassNames(javaStack, 0, 0, file)
            val formatStack = javaStack.formatStackTrace(0, 0, false)

            val title = file?.let {
                "${NATIVE_CRASH_TITLE}_$it"
            } ?: NATIVE_CRASH_TITLE

            val reportData = ApmReportData(
                reportType = "CRASH",
                title = title,
                diagnosis = nativeStr,
                abnormalHash = hash
            )

            val crashAbnormalInfo = NativeCrashAbnormalInfo(
                nativeCrashInfo = NativeThreadInfo(
                    index = crashThread?.id ?: Thread.currentThread().id,
                    name = crashThread?.name ?: threadName ?: "",
                    contents = backtraceStr + formatStack
                ),
                threads = Thread.getAllStackTraces().mapNotNull {
                    if (it.value.isNotEmpty()) {
                        NativeThreadInfo(
                            index = it.key.id,
                            name = it.key.name,
                            contents = it.value.formatStackTrace(0, 0, false) ?: ""
                        )
                    } else {
                        null
                    }
                }
            )
            val extraData = collectEnvInfo(crashAbnormalInfo)

            // ReportNow sends the report without waiting for a batch.
            CommonAbnormalManager.handleAbnormal(reportData, extraData, CommonAbnormalManager.AbnormalDealStrategy.ReportNow)
        }
    }

    /**
     * 找到发生崩溃的.so文件
     */
    private fun findFirstCrashSoFile(lines: List<String>): String? {
        // Scans in backtrace order, so the topmost frame naming a .so wins; an empty list or no
        // match gives null.
        for (line in lines) {
            val matchResult = nativeSoFileRegex.find(line)
            val soFile = matchResult?.groupValues?.getOrNull(1)
            if (soFile != null) {
                return soFile
            }
        }
        return null
    }

    /**
     * Declared before the init block, so its false initializer runs first and cannot overwrite the
     * true set after a successful load.
     */
    private var libraryLoaded = false

    /**
     * A load failure is only logged, and init then skips the native setup.
     */
    init {
        try {
            // Loads libxcrash.so from the app's native library directory; catching Throwable also
            // covers UnsatisfiedLinkError.
            System.loadLibrary("xcrash")
            libraryLoaded = true
        } catch (t: Throwable) {
            IKLog.e("APM_CRASH", "NativeCrash handler 初始化失败: ${t.message}")
        }

    }

    /**
     * Base title that crashCallback extends with the crashing .so name when one is found.
     */
    private const val NATIVE_CRASH_TITLE = "native_crash"

}
