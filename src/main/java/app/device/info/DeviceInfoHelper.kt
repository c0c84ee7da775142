/*
 * Gathers device identity and network details into PhoneInfoConfig, and supplies helpers for a
 * WebView bridge and for RxJava-style emission and request accounting. refreshPhoneInfo resolves a
 * device id from MMKV, a cache file, telephony and build data, then normalizes the phone number,
 * records a serial via getSerialNumber and ends with localRefreshNet, which classifies the
 * connection and writes NetUtil.netApn. Bridge calls go from invokeBridgeMethod through
 * findBridgeMethod and appendBridgeArg, and rely on methodTable being filled first. The emit and
 * drain helpers share one wip counter and one AtomicThrowable per consumer, so a terminal signal
 * raised during onNext is delivered by the thread running onNext.
 */
@file:JvmName("DeviceInfoHelper")

package app.device.info

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Proxy
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.webkit.JavascriptInterface

import com.quavatro.ingkee.logger.IKLog
import com.quavatro.ingkee.tracker.utils.AndroidVersion
import com.tencent.mmkv.MMKV
import com.pridalin.lovetigresse.verse.model.PhoneInfoConfig
import com.pridalin.lovetigresse.verse.utils.NetUtil
import com.unity3d.splash.services.core.log.DeviceLog
import com.unity3d.splash.services.core.webview.bridge.WebViewBridgeError
import com.unity3d.splash.services.core.webview.bridge.WebViewCallback
import com.vincent.loveselected.loveverse.R

import app.web.ServiceUtils
import app.net.StoragePaths
import app.util.DigestUtils

import io.reactivex.Observer
import io.reactivex.exceptions.CompositeException
import io.reactivex.exceptions.MissingBackpressureException
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.exceptions.ProtocolViolationException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.internal.util.AtomicThrowable
import io.reactivex.rxjava3.plugins.RxJavaPlugins

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.io.Reader
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONException
import org.reactivestreams.Subscriber

/**
 * Lookup table for bridge methods: class name, then method name, then Arrays.deepHashCode of the
 * parameter-type array (callback type last) mapped to the Method. Being lateinit, it must be
 * assigned before findBridgeMethod runs, or reading it throws
 * UninitializedPropertyAccessException.
 */
lateinit var methodTable: HashMap<String, HashMap<String, HashMap<Int, Method>>>

/**
 * Builds the ProtocolViolationException with the consumer's class name and hands it to
 * reportUncaughtError, which delivers it to the current thread's uncaught exception handler.
 */
fun reportDuplicateSubscriber(consumer: Class<*>) {
    val name = consumer.getName()
    reportUncaughtError(ProtocolViolationException(
        "It is not allowed to subscribe with a(n) " + name + " multiple times. Please create a fresh instance of " + name + " and subscribe that to the target source instead."
    ))
}

/**
 * RxJava 3 counterpart: the error goes to RxJavaPlugins.onError instead of reportUncaughtError.
 */
fun reportDuplicateSubscriberV3(consumer: Class<*>) {
    val name = consumer.name
    RxJavaPlugins.onError(io.reactivex.rxjava3.exceptions.ProtocolViolationException(
        "It is not allowed to subscribe with a(n) $name multiple times. Please create a fresh instance of $name and subscribe that to the target source instead."
    ))
}

/**
 * Creates a new Handler on the main Looper per call; the runnable is queued and runs later on the
 * main thread, even when the caller is already on it.
 */
fun runOnMainThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
}

/**
 * Returns the SHA-256 of the whole array as 64 lowercase hex characters, or null for null input or
 * when the algorithm is unavailable.
 */
fun sha256Hex(bytes: ByteArray?): String? {
    if (bytes == null) return null
    val messageDigest: MessageDigest = try {
        MessageDigest.getInstance("SHA-256")
    } catch (e: NoSuchAlgorithmException) {
        DeviceLog.exception("SHA-256 algorithm not found", e)
        return null
    }
    messageDigest.update(bytes, 0, bytes.size)
    var hex = ""
    for (byte in messageDigest.digest()) {
        // Masking with 0xFF turns the signed byte into 0..255; values up to 15 get a leading zero
        // so each byte yields two digits, e.g. byte 0x0A gives 10, written "0a", and byte -1 gives
        // 255, written "ff".
        val value = byte.toInt() and 0xFF
        if (value <= 15) {
            hex = hex + "0"
        }
        hex = StringBuilder(hex).append(Integer.toHexString(value)).toString()
    }
    return hex
}

@Throws(NoSuchMethodException::class)
fun findBridgeMethod(className: String, methodName: String, params: Array<Any?>?): Method? {
    // A missing class or method name raises NoSuchMethodException, while a missing signature makes
    // the method return null instead.
    if (!methodTable.containsKey(className)) throw NoSuchMethodException()
    val classMethods = methodTable.get(className)!!
    if (!classMethods.containsKey(methodName)) throw NoSuchMethodException()
    val methodsBySignature = classMethods.get(methodName)!!
    // The key array has one slot more than params for the callback type; with null params it holds
    // only that slot. Each element of params must be non-null, since its runtime class becomes
    // part of the key.
    var parameterTypes = if (params == null) arrayOfNulls<Class<*>>(1) else arrayOfNulls(params.size + 1)
    if (params != null) {
        for (index in params.indices) {
            parameterTypes[index] = params[index]!!.javaClass as Class<*>?
        }
    }
    // the callback is always the last parameter of a bridge method
    parameterTypes[parameterTypes.size - 1] = WebViewCallback::class.java
    // Because runtime classes are hashed, the argument classes must match those the table was
    // built with, e.g. params ("x", 3) look up deepHashCode of [String, Integer, WebViewCallback].
    return methodsBySignature.get(Arrays.deepHashCode(parameterTypes))
}

fun getTelephonyId(context: Context): String {
    // fails when the telephony service is not available
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val simOperator = ""
    return if (simOperator.isNotEmpty()) simOperator.substring(0, 3) else ""
}

/**
 * Tries three sources in turn and stops at the first non-empty one: Build.SERIAL when
 * AndroidVersion.AT_LEASET_11 holds, the ro.serialno system property through reflection, then
 * readCpuSerial. Each step prints its own failure and moves on, so the result is null or empty
 * only when every source fails.
 */
fun getSerialNumber(): String? {
    var serialNumber: String? = null
    try {
        if (AndroidVersion.AT_LEASET_11) try {
            serialNumber = android.os.Build.SERIAL
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(serialNumber)) try {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            // SystemProperties.get is static, so the Class passed as receiver to invoke is
            // ignored.
            serialNumber = get.invoke(systemProperties, "ro.serialno") as String?
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (TextUtils.isEmpty(serialNumber)) {
            try {
                serialNumber = readCpuSerial()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
        return serialNumber
    }
    return serialNumber
}

/**
 * Device id lookup order is the value already in PhoneInfoConfig.devi, the MMKV key PHONE_DEVI,
 * the phone.cache file, then a derived id; a source counts only when isInvalidDeviceId does not
 * reject it. A value found in the file or derived is written back to MMKV, so later calls stop at
 * the MMKV step. Afterwards it fills phoneNumber, userAgent, mechineid, network fields and
 * isDoubleSimcard.
 */
@SuppressLint("MissingPermission")
fun refreshPhoneInfo() {
    if (null == ServiceUtils.appContext.applicationContext) {
        return
    }
    val phone_mag =
        ServiceUtils.appContext.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    if (isInvalidDeviceId(PhoneInfoConfig.devi)) {
        var devi: String? =
            MMKV.defaultMMKV().decodeString("PHONE_DEVI", "")
        if (isInvalidDeviceId(devi)) {
            try {
                val value: StringBuilder = StringBuilder()
                val filePath: String = StoragePaths.phoneInfoDir + "phone.cache"
                // The whole cache file is read as UTF-8 one character at a time; any failure,
                // including a missing file, leaves devi null so derivation follows.
                val `in` = FileInputStream(filePath)
                val r: Reader = BufferedReader(InputStreamReader(`in`, "UTF-8"))
                var c = 0
                while (r.read().also { c = it } > -1) {
                    value.append(c.toChar())
                }
                r.close()
                devi = value.toString()
            } catch (e: Exception) {
                e.printStackTrace()
                devi = null
            }
            // A non-empty file value is stored in MMKV even when isInvalidDeviceId rejects it; the
            // check below still sends it to derivation, whose result overwrites the same key.
            if (!TextUtils.isEmpty(devi)) {
                MMKV.defaultMMKV().encode("PHONE_DEVI", devi)
            }
        }
        if (isInvalidDeviceId(devi)) {
            var deviceid: String? = null
            devi =
                ""
            // Derivation tries the telephony device id, then Build.SERIAL, then a digest of
            // concatenated identifiers; exceptions anywhere here leave deviceid as last assigned.
            try {
                val phone_devi = ServiceUtils.appContext
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                deviceid = if (null != phone_devi) phone_devi.deviceId else ""
                if (isInvalidDeviceId(deviceid)) {
                    deviceid = Build.SERIAL
                }
                if (isInvalidDeviceId(deviceid)) {
                    // Concatenates telephony id, serial, ANDROID_ID (a single space when null),
                    // the Build fields and the lowercase Wi-Fi MAC, then passes the text to
                    // DigestUtils.digest. StringBuilder writes a null id or MAC as the text
                    // "null", so the string is never empty.
                    val x = StringBuilder()
                    if (null != phone_devi) x.append(phone_devi.deviceId) else ""
                    x.append(Build.SERIAL)
                    val androidID: String? = Settings.Secure.getString(
                        ServiceUtils.appContext.applicationContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    )
                    val space: String = if (null != androidID) androidID else " "
                    x.append(space)
                    x.append(Build.BOARD)
                    x.append(Build.BRAND)
                    x.append(Build.CPU_ABI)
                    x.append(Build.DEVICE)
                    x.append(Build.DISPLAY)
                    x.append(Build.HOST)
                    x.append(Build.ID)
                    x.append(Build.MANUFACTURER)
                    x.append(Build.MODEL)
                    x.append(Build.PRODUCT)
                    x.append(Build.TAGS)
                    x.append(Build.TYPE)
                    x.append(Build.USER)
                    x.append(Build.FINGERPRINT)
                    var macAddress: String? = null
                    try {
                        val wifiManager =
                            ServiceUtils.appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                        macAddress = if (null != wifiManager) {
                            val wifiInfo: WifiInfo? = wifiManager.connectionInfo
                            if (null != wifiInfo) {
                                val mac: String? = wifiInfo.macAddress
                                if (null != mac) {
                                    mac.lowercase(Locale.getDefault())
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    x.append(macAddress)
                    val hardwave: String = x.toString()
                    if (!isInvalidDeviceId(hardwave)) {
                        deviceid = DigestUtils.digest(hardwave)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Last resort: 16 random lowercase letters, digested; each derivation gives a
            // different id, so it persists only through the MMKV entry written below.
            if (isInvalidDeviceId(deviceid)) {
                val hardwave = StringBuilder()
                for (i in 0..15) {
                    hardwave.append("abcdefghijklmnopqrstuvwxyz"[(Math.random() * 26).toInt()])
                }
                deviceid = DigestUtils.digest(hardwave.toString())
            }
            devi = deviceid
            MMKV.defaultMMKV().encode("PHONE_DEVI", devi)
        }
        PhoneInfoConfig.devi = devi
    }
    IKLog.d("test phont set>PhoneInfoConfig.devi>>" + PhoneInfoConfig.devi)
    // line1Number is read only when the SIM state is not SIM_STATE_ABSENT; an absent SIM clears
    // the number.
    if (TelephonyManager.SIM_STATE_ABSENT != phone_mag!!.simState) {
        try {
            PhoneInfoConfig.phoneNumber = phone_mag.line1Number
            IKLog.d("get phone line1:>>" + PhoneInfoConfig.phoneNumber)
            if (PhoneInfoConfig.phoneNumber.isNullOrEmpty()) {
                PhoneInfoConfig.phoneNumber = ""
            } else if (PhoneInfoConfig.phoneNumber!!.length >= 11) {
                PhoneInfoConfig.phoneNumber = PhoneInfoConfig.phoneNumber!!.replace("+86", "")
                PhoneInfoConfig.phoneNumber = PhoneInfoConfig.phoneNumber!!.replace("+", "")
                if (PhoneInfoConfig.phoneNumber!!.length > 11) {
                    PhoneInfoConfig.phoneNumber = PhoneInfoConfig.phoneNumber!!.substring(
                        PhoneInfoConfig.phoneNumber!!
                            .length - 11
                    )
                }
            }
        } catch (e: Throwable) {
            // Any Throwable here, such as a SecurityException from line1Number, leaves phoneNumber
            // at whatever was assigned before it.
            e.printStackTrace()
        }
    } else {
        PhoneInfoConfig.phoneNumber = ""
    }
    if (!TextUtils.isEmpty(PhoneInfoConfig.phoneNumber)) {
        if (PhoneInfoConfig.phoneNumber!!.length == 14 && PhoneInfoConfig.phoneNumber!!.startsWith(
                "+86"
            )
        ) {
            PhoneInfoConfig.phoneNumber =
                PhoneInfoConfig.phoneNumber!!.substring(3)
        }
    }
    // Manufacturer and model are joined with no separator.
    PhoneInfoConfig.userAgent = android.os.Build.MANUFACTURER + android.os.Build.MODEL
    PhoneInfoConfig.mechineid = getSerialNumber()
    IKLog.d("test phont set>getSerialNumber>>" + getSerialNumber())

    // Runs after the phone number handling; isDoubleSimcard, which localRefreshNet reads, is
    // assigned only after this call returns, so localRefreshNet sees the value it held before this
    // call.
    localRefreshNet(
        ServiceUtils.appContext.applicationContext
    )

    if (ServiceUtils.appContext.applicationContext != null) {
        PhoneInfoConfig.isDoubleSimcard = true;
    } else {
        PhoneInfoConfig.isDoubleSimcard = false;
    }
}

/**
 * Rejects null, empty and any value equal, ignoring case, to an entry of the illegal_devi
 * string-array resource; ServiceUtils.appContext must be set for the resource lookup.
 */
fun isInvalidDeviceId(deviceId: String?): Boolean {
    if (TextUtils.isEmpty(deviceId)) {
        return true
    }
    if (TextUtils.isEmpty(deviceId)) {
        return true
    }
    val illegaldevi: Array<String> =
        ServiceUtils.appContext.getResources().getStringArray(R.array.illegal_devi)
    for (s in illegaldevi) {
        if (deviceId.equals(s, ignoreCase = true)) {
            return true
        }
    }
    return false
}

/**
 * Prints the error and hands it to the current thread's uncaught exception handler,
 * wrapping errors that are not known bug types in an [UndeliverableException].
 *
 * @param error
 * the error to report, `null` is replaced by a [NullPointerException]
 */
fun reportUncaughtError(error: Throwable?) {
    var e: Throwable? = error
    if (e == null) {
        e = NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.")
    } else {
        // The listed types are passed on as they are; any other type, such as an IOException,
        // arrives wrapped in UndeliverableException.
        if (e !is OnErrorNotImplementedException && e !is MissingBackpressureException && e !is IllegalStateException && e !is NullPointerException && e !is IllegalArgumentException && e !is CompositeException) {
            e = UndeliverableException(e)
        }
    }
    e.printStackTrace()
    val thread: Thread = Thread.currentThread()
    // Calls the handler directly on the current thread; Thread.getUncaughtExceptionHandler falls
    // back to the thread group when no handler is set.
    thread.uncaughtExceptionHandler.uncaughtException(thread, e)
}

/**
 * Delivers one value under the protocol shared with drainTerminateObserver and emitError: wip goes
 * from 0 to 1 around onNext, and if a terminal call raised wip meanwhile, this thread emits the
 * terminal event.
 */
fun <T : Any> emitValueAndTerminate(
    observer: Observer<in T>,
    value: T,
    wip: AtomicInteger,
    errors: io.reactivex.internal.util.AtomicThrowable
) {
    // A non-zero wip on entry means a terminal signal has started, so the value is dropped. Trace:
    // wip 0 becomes 1, onNext runs, another thread's drainTerminateObserver bumps it to 2 without
    // emitting, the decrement here yields 1, so onError or onComplete is sent from this thread.
    if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
        observer.onNext(value)
        if (wip.decrementAndGet() != 0) {
            val ex: Throwable? = errors.terminate()
            if (ex != null) {
                observer.onError(ex)
            } else {
                observer.onComplete()
            }
        }
    }
}

/**
 * Same protocol for RxJava 3; tryTerminateConsumer picks onError or onComplete from the stored
 * error.
 */
fun <T : Any> emitValueAndTerminateV3(
    observer: io.reactivex.rxjava3.core.Observer<in T>,
    value: T,
    wip: AtomicInteger,
    errors: io.reactivex.rxjava3.internal.util.AtomicThrowable
) {
    if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
        observer.onNext(value)
        if (wip.decrementAndGet() != 0) {
            errors.tryTerminateConsumer(observer)
        }
    }
}

/**
 * Same protocol as emitValueAndTerminate, for a Reactive Streams Subscriber.
 */
fun <T> emitValueAndTerminateSubscriber(
    subscriber: Subscriber<in T>,
    value: T,
    wip: AtomicInteger,
    errors: io.reactivex.internal.util.AtomicThrowable
) {
    if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
        subscriber.onNext(value)
        if (wip.decrementAndGet() != 0) {
            val ex: Throwable? = errors.terminate()
            if (ex != null) {
                subscriber.onError(ex)
            } else {
                subscriber.onComplete()
            }
        }
    }
}

/**
 * Returns true when the value went out and no terminal signal raced it; false when the value was
 * dropped or a terminal event was delivered right after it, telling the caller to stop emitting.
 */
fun <T> tryEmitValueSubscriber(
    subscriber: Subscriber<in T>,
    value: T,
    wip: AtomicInteger,
    errors: io.reactivex.rxjava3.internal.util.AtomicThrowable
): Boolean {
    if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
        subscriber.onNext(value)
        return if (wip.decrementAndGet() == 0) {
            true
        } else {
            errors.tryTerminateConsumer(subscriber)
            false
        }
    }
    return false
}

/**
 * Removes n emitted items from the outstanding request in a CAS loop and returns the new amount;
 * Long.MAX_VALUE means unbounded and is returned unchanged. Overproduction is reported and
 * clamped: p 5 and n 7 give u -2, reported as "More produced than requested: -2", and 0 is stored.
 */
fun subtractRequested(requested: AtomicLong, n: Long): Long {
    var p: Long
    while (true) {
        p = requested.get()
        if (p == Long.MAX_VALUE) {
            break
        }

        var u = p - n
        if (u < 0) {
            reportUncaughtError(IllegalStateException("More produced than requested: $u"))
            u = 0
        }
        if (requested.compareAndSet(p, u)) {
            return u
        }
    }
    return p
}

/**
 * Same as subtractRequested, with overproduction reported through RxJavaPlugins.onError.
 */
fun subtractRequestedV3(requested: AtomicLong, n: Long): Long {
    while (true) {
        val current = requested.get()
        if (current == Long.MAX_VALUE) {
            return Long.MAX_VALUE
        }
        var update = current - n
        if (update < 0L) {
            RxJavaPlugins.onError(IllegalStateException("More produced than requested: $update"))
            update = 0
        }
        val c = requested.compareAndSet(current, update)
        if (c) {
            return update
        }
    }
}

/**
 * Like subtractRequested, but a counter at Long.MIN_VALUE is also returned as is and never changed
 * by production.
 */
fun subtractRequestedCapped(requested: AtomicLong, n: Long): Long {
    var p: Long
    while (true) {
        p = requested.get()
        if (p != Long.MIN_VALUE) {
            if (p == Long.MAX_VALUE) {
                return Long.MAX_VALUE
            }
            var u = p - n
            if (u < 0) {
                reportUncaughtError(IllegalStateException("More produced than requested: $u"))
                u = 0
            }
            if (requested.compareAndSet(p, u)) {
                return u
            }
        } else return Long.MIN_VALUE
    }
}

/**
 * RxJava 3 form of subtractRequestedCapped, reporting through RxJavaPlugins.onError.
 */
fun subtractRequestedCappedV3(requested: AtomicLong, n: Long): Long {
    while (true) {
        val current = requested.get()
        when (current) {
            Long.MIN_VALUE -> return Long.MIN_VALUE
            Long.MAX_VALUE -> return Long.MAX_VALUE
            else -> {
                var update = current - n
                if (update < 0L) {
                    RxJavaPlugins.onError(IllegalStateException("More produced than requested: $update"))
                    update = 0
                }
                val c = requested.compareAndSet(current, update)
                if (c) {
                    return update
                }
            }
        }
    }
}

/**
 * Reads the whole file into an array sized from file.length(), in chunks of at most 4096 bytes.
 * Trace for 10000 bytes: two reads of 4096 reach offset 8192, the remaining 1808 becomes the next
 * size, offset reaches 10000, size drops to 0, and the zero-length read ends the loop. An empty
 * file returns an empty array.
 */
@Throws(IOException::class)
fun readFileBytes(file: File): ByteArray {
        val stream: InputStream = FileInputStream(file)
        val bytes = ByteArray(file.length().toInt())
        var offset = 0
        var size = if (file.length() < 4096) file.length()
            .toInt() else 4096
        while (true) {
            val read = stream.read(bytes, offset, size)
            // Stops on -1 at end of stream or on 0 from a zero-length request.
            if (read <= 0) break
            offset += read
            if (file.length() - offset < 4096) size = file.length().toInt() - offset
        }
        stream.close()
        return bytes
}

/**
 * Returns the next power of two.
 * Returns the current number if it is already a power of two.
 * @param v the input value, non-positive values will return 1
 * @return the next power of two
 */
fun roundUpToPowerOfTwo(v: Int): Int {
    return 1 shl (32 - Integer.numberOfLeadingZeros(v - 1))
}

/**
 * Same formula as roundUpToPowerOfTwo: for 5, v - 1 is 4 with 29 leading zeros, so 1 shl 3 gives
 * 8; for 8, v - 1 is 7, also with 29 leading zeros, giving 8; for 1, v - 1 is 0 with 32 leading
 * zeros and the shift yields 1.
 */
fun nextPowerOfTwo(v: Int): Int {
    return 1 shl (32 - Integer.numberOfLeadingZeros(v - 1))
}

/**
 * Rethrows the Errors `StackOverflowError`, `VirtualMachineError`, `ThreadDeath` and
 * `LinkageError`.
 * @param ex the Throwable to check
 */
fun rethrowFatalErrors(ex: Throwable) {
    // StackOverflowError is a VirtualMachineError, so this check covers it; other throwables
    // return normally for the caller to handle.
    if (ex is VirtualMachineError) {
        throw ex
    }
    if (ex is ThreadDeath) {
        throw ex
    }
    if (ex is LinkageError) {
        throw ex
    }
}

/**
 * Same three checks as rethrowFatalErrors.
 */
fun rethrowFatalThrowable(ex: Throwable) {
    if (ex is VirtualMachineError) {
        throw ex
    }
    if (ex is ThreadDeath) {
        throw ex
    }
    if (ex is LinkageError) {
        throw ex
    }
}

/**
 * Writes the text as UTF-8, Kotlin's toByteArray default, replacing any existing contents. Returns
 * true only when both write and flush succeed; a failure while closing is logged but leaves the
 * result as it was.
 */
fun writeTextFile(file: File, text: String): Boolean {
    var outputStream: FileOutputStream? = null
    var success = false
    try {
        outputStream = FileOutputStream(file)
        outputStream.write(text.toByteArray())
        outputStream.flush()
        success = true
    } catch (ex: Exception) {
        DeviceLog.exception("Could not write file", ex)
    } finally {
        try {
            outputStream?.close()
        } catch (e: Exception) {
            DeviceLog.exception("Error closing FileOutputStream", e)
        }
    }
    if (success) {
        DeviceLog.debug("Wrote file: " + file.absolutePath)
    }
    return success
}

/**
 * Adds n to the request counter, saturating at Long.MAX_VALUE, and returns the value before the
 * add; a counter at MAX_VALUE stays there. E.g. r = MAX_VALUE - 1 and n = 5 overflow to a negative
 * sum, so MAX_VALUE is stored and MAX_VALUE - 1 is returned.
 */
fun getAndAddCapped(requested: AtomicLong, n: Long): Long {
    while (true) {
        val r = requested.get()
        if (r == Long.MAX_VALUE) {
            return Long.MAX_VALUE
        }
        val u = addCapped(r, n)
        if (requested.compareAndSet(r, u)) {
            return r
        }
    }
}

/**
 * Same as getAndAddCapped, using addSaturated.
 */
fun getAndAddCappedAlt(requested: AtomicLong, n: Long): Long {
    while (true) {
        val currentRequest = requested.get()
        if (currentRequest == Long.MAX_VALUE) {
            return Long.MAX_VALUE
        }
        val nextRequest = addSaturated(currentRequest, n)
        if (requested.compareAndSet(currentRequest, nextRequest)) {
            return currentRequest
        }
    }
}

/**
 * Like getAndAddCapped, but a counter at Long.MIN_VALUE is also returned and left unchanged.
 */
fun getAndAddCappedNegative(requested: AtomicLong, n: Long): Long {
    while (true) {
        val r = requested.get()
        if (r == Long.MIN_VALUE) {
            return Long.MIN_VALUE
        }
        if (r == Long.MAX_VALUE) {
            return Long.MAX_VALUE
        }
        val u: Long = addCapped(r, n)
        if (requested.compareAndSet(r, u)) {
            return r
        }
    }
}

/**
 * Same as getAndAddCappedNegative, using addSaturated.
 */
fun getAndAddCappedNegativeAlt(requested: AtomicLong, n: Long): Long {
    var r: Long
    while (true) {
        r = requested.get()
        if (r == Long.MIN_VALUE) {
            return Long.MIN_VALUE
        }
        if (r == Long.MAX_VALUE) {
            return Long.MAX_VALUE
        }
        val next = addSaturated(r, n)
        if (requested.compareAndSet(r, next)) {
            return r
        }
    }
}

/**
 * Overflow shows as a negative sum, e.g. MAX_VALUE + 1 wraps to MIN_VALUE and MAX_VALUE is
 * returned; this test holds for non-negative inputs.
 */
fun addCapped(a: Long, b: Long): Long {
    val c = a + b
    return if (c < 0) {
        java.lang.Long.MAX_VALUE
    } else c
}

/**
 * Same saturation rule as addCapped.
 */
fun addSaturated(a: Long, b: Long): Long {
    val result = a + b
    return if (result < 0) {
        java.lang.Long.MAX_VALUE
    } else result
}

/**
 * (a or b) ushr 31 is zero when both values lie in 0..2^31-1, where the product fits in 62 bits
 * and needs no check; otherwise dividing back by a detects overflow, e.g. a = b = 2^32 wraps to 0,
 * 0 / a is not b, so MAX_VALUE is returned.
 */
fun multiplyCapped(a: Long, b: Long): Long {
    val c = a * b
    val a31 = a or b ushr 31
    return if (a31 != 0L && c / a != b) {
        java.lang.Long.MAX_VALUE
    } else c
}

/**
 * Same test as multiplyCapped, written as nested ifs.
 */
fun multiplySaturated(a: Long, b: Long): Long {
    val result = a * b
    val fitsInInt = a or b ushr 31
    if (fitsInInt != 0L) {
        if (result / a != b) {
            return java.lang.Long.MAX_VALUE
        }
    }
    return result
}

/**
 * Runs cat /proc/cpuinfo and scans at most 99 lines for the first one containing "Serial",
 * returning the text after its first colon, trimmed; e.g. "Serial : ab12" gives "ab12". Without
 * such a line, or on IOException, the initial value is returned; other exceptions reach the
 * caller.
 */
fun readCpuSerial(): String {
    var cpuSerial = "0000000000000000"
    try {
        val pp = Runtime.getRuntime().exec("cat /proc/cpuinfo")
        val ir = InputStreamReader(pp.inputStream)
        val input = LineNumberReader(ir)
        try {
            for (i in 1..99) {
                val str = input.readLine() ?: break
                if (str.indexOf("Serial") > -1) {
                    cpuSerial = str.substring(str.indexOf(":") + 1, str.length).trim { it <= ' ' }
                    break
                }
            }
        } finally {
            // The reader is closed and the process destroyed even when reading throws.
            input.close()
            pp.destroy()
        }
    } catch (e: IOException) {
    }
    return cpuSerial
}

/**
 * Terminal half of the emitValueAndTerminate protocol: getAndIncrement returning 0 means no onNext
 * is running, so the stored error or completion goes out here; otherwise the increment makes the
 * running emitter deliver it. wip stays non-zero afterwards, so later values and terminals are
 * ignored.
 */
fun drainTerminateObserver(
    observer: Observer<*>,
    wip: AtomicInteger,
    errors: io.reactivex.internal.util.AtomicThrowable
) {
    if (wip.getAndIncrement() == 0) {
        val ex: Throwable? = errors.terminate()
        if (ex != null) {
            observer.onError(ex)
        } else {
            observer.onComplete()
        }
    }
}

/**
 * Subscriber form of drainTerminateObserver.
 */
fun drainTerminateSubscriber(
    subscriber: Subscriber<*>,
    wip: AtomicInteger,
    errors: io.reactivex.internal.util.AtomicThrowable
) {
    if (wip.getAndIncrement() == 0) {
        val ex: Throwable? = errors.terminate()
        if (ex != null) {
            subscriber.onError(ex)
        } else {
            subscriber.onComplete()
        }
    }
}

/**
 * RxJava 3 Subscriber form; tryTerminateConsumer chooses onError or onComplete.
 */
fun drainErrors(
    subscriber: Subscriber<*>,
    wip: AtomicInteger,
    errors: io.reactivex.rxjava3.internal.util.AtomicThrowable
) {

    if (wip.getAndIncrement() == 0) {
        errors.tryTerminateConsumer(subscriber)
    }
}

/**
 * Stores ex and, if no onNext is running, delivers the combined error. addThrowable fails once
 * errors has been terminated, and such a late error goes to reportUncaughtError instead of the
 * observer.
 */
fun emitError(
    observer: Observer<*>,
    ex: Throwable,
    wip: AtomicInteger,
    errors: io.reactivex.internal.util.AtomicThrowable
) {
    if (errors.addThrowable(ex)) {
        if (wip.getAndIncrement() == 0) {
            observer.onError(errors.terminate())
        }
    } else {
        reportUncaughtError(ex)
    }
}

/**
 * RxJava 3 form; tryAddThrowableOrReport itself sends a late error to RxJavaPlugins.onError and
 * returns false.
 */
fun emitErrorV3(
    observer: io.reactivex.rxjava3.core.Observer<*>,
    ex: Throwable,
    wip: AtomicInteger,
    errors: io.reactivex.rxjava3.internal.util.AtomicThrowable
) {
    if (errors.tryAddThrowableOrReport(ex) && wip.getAndIncrement() == 0) {
        errors.tryTerminateConsumer(observer)
    }
}

/**
 * Subscriber form of emitError.
 */
fun emitErrorSubscriber(
    subscriber: Subscriber<*>,
    ex: Throwable,
    wip: AtomicInteger,
    errors: io.reactivex.internal.util.AtomicThrowable
) {
    if (errors.addThrowable(ex)) {
        if (wip.getAndIncrement() == 0) {
            subscriber.onError(errors.terminate())
        }
    } else {
        reportUncaughtError(ex)
    }
}

/**
 * Subscriber form of emitErrorV3.
 */
fun emitErrorSubscriberV3(
    subscriber: Subscriber<*>,
    ex: Throwable,
    wip: AtomicInteger,
    errors: io.reactivex.rxjava3.internal.util.AtomicThrowable
) {
    if (errors.tryAddThrowableOrReport(ex) && wip.getAndIncrement() == 0) {
        errors.tryTerminateConsumer(subscriber)
    }
}

/**
 * Builds the invocation arguments with the callback last. Examples: params [a, b] with callback c
 * give [a, b, c]; params [a] with null callback give a copy [a]; null params with callback c give
 * [c]; null params and null callback give null.
 */
fun appendBridgeArg(params: Array<Any?>?, callback: WebViewCallback?): Array<Any?>? {
    val values = if (params == null) {
        if (callback == null) {
            return null
        }
        arrayOfNulls<Any?>(1)
    } else {
        arrayOfNulls<Any?>(params.size + if (callback == null) 0 else 1)
    }
    if (params != null) System.arraycopy(params, 0, values, 0, params.size)
    if (callback != null) {
        values[values.size - 1] = callback
    }
    return values
}

@Throws(
    IllegalAccessException::class,
    NoSuchMethodException::class,
    InvocationTargetException::class,
    JSONException::class
)
/**
 * Looks up the bridge method and invokes it statically with appendBridgeArg's arguments. Lookup
 * failures report METHOD_NOT_FOUND and invocation failures report INVOCATION_FAILED with the
 * exception message to the callback, then each exception is rethrown; these paths dereference
 * callback, so it must be non-null whenever they run.
 */
fun invokeBridgeMethod(
    className: String,
    methodName: String,
    params: Array<Any?>?,
    callback: WebViewCallback?
) {
    val method: Method?
    try {
        // A null result for an unknown signature becomes NoSuchMethodException, so all not-found
        // cases take the same path.
        method = findBridgeMethod(className, methodName, params) ?: throw NoSuchMethodException()
    } catch (ex: JSONException) {
        callback!!.error(WebViewBridgeError.METHOD_NOT_FOUND, className, methodName, params)
        throw ex
    } catch (ex: NoSuchMethodException) {
        callback!!.error(WebViewBridgeError.METHOD_NOT_FOUND, className, methodName, params)
        throw ex
    }
    try {
        // A null argument list becomes an empty array; exceptions thrown inside the target method
        // arrive wrapped in InvocationTargetException.
        method!!.invoke(null, *appendBridgeArg(params, callback) ?: arrayOfNulls(0))
    } catch (ex: JSONException) {
        callback!!.error(
            WebViewBridgeError.INVOCATION_FAILED,
            className,
            methodName,
            params,
            ex.message
        )
        throw ex
    } catch (ex: InvocationTargetException) {
        callback!!.error(
            WebViewBridgeError.INVOCATION_FAILED,
            className,
            methodName,
            params,
            ex.message
        )
        throw ex
    } catch (ex: IllegalAccessException) {
        callback!!.error(
            WebViewBridgeError.INVOCATION_FAILED,
            className,
            methodName,
            params,
            ex.message
        )
        throw ex
    } catch (ex: IllegalArgumentException) {
        callback!!.error(
            WebViewBridgeError.INVOCATION_FAILED,
            className,
            methodName,
            params,
            ex.message
        )
        throw ex
    }
}

fun isJavascriptInterface(method: Method): Boolean {
    val annotations = method.annotations
    if (annotations != null) {
        val count = annotations.size
        for (index in 0 until count) {
            val annotation = annotations[index]
            if (annotation is JavascriptInterface) return true
        }
    }
    return false
}

// Works out the current network type and APN and stores them in PhoneInfoConfig and NetUtil.
private fun localRefreshNet(context: Context) {
    // Codes used below: 1 for no or unclassified network, 6 for the types listed in the type
    // check, 2 and 3 for wap APNs, 4 and 5 for other mobile data, with 4 for gprs, edge or
    // non-evdo cdma subtypes.
    var nettype = 1
    try {
        val conMan = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = conMan.activeNetworkInfo
        if (netInfo == null) {
            nettype = 1
        } else {
            netInfo.subtypeName
            // Types 1, 6, 7, 8 and 9 are ConnectivityManager's TYPE_WIFI, TYPE_WIMAX,
            // TYPE_BLUETOOTH, TYPE_DUMMY and TYPE_ETHERNET; each gives 6, and any other active
            // type starts at 1.
            if (netInfo.type == 1 || netInfo.type == 7 || netInfo.type == 8 || netInfo.type == 9 || netInfo.type == 6) {
                nettype = 6
            } else {
                nettype = 1
            }
        }
        // Only connections still at 1 with network info go on to APN classification.
        if (nettype != 6 && netInfo != null) {
            var apn: String? = null
            var proxyStr: String = ""
            // When AT_LEASET_17 holds, APN and proxy come from extraInfo and Proxy.getDefaultHost;
            // otherwise from the preferred-APN table, where index 1 is apn and 3 is proxy per the
            // projection.
            if (AndroidVersion.AT_LEASET_17) {
                apn = netInfo.extraInfo
                proxyStr = Proxy.getDefaultHost() ?: ""
            } else {
                var cr: Cursor? = null
                try {
                    cr = context.getContentResolver()
                        .query(
                            NetUtil.PREFERRED_APN_URI,
                            arrayOf("_id", "apn", "type", "proxy"),
                            null,
                            null,
                            null
                        )
                    cr!!.moveToFirst()
                    val count = cr.getCount()
                    // The table is used only with a single SIM and at most one row; zero rows mean
                    // code 5 with no APN, while more rows or dual SIM fall back to extraInfo.
                    if (!PhoneInfoConfig.isDoubleSimcard && count <= 1) {
                        if (count != 0) {
                            if (!cr.isAfterLast()) {
                                apn = cr.getString(1)
                                proxyStr = cr.getString(3)
                            } else {
                                val userCr = context.getContentResolver()
                                    .query(NetUtil.PREFERRED_APN_URI, null, null, null, null)
                                try {
                                    userCr!!.moveToFirst()
                                    apn = userCr.getString(userCr.getColumnIndex("user"))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    if (userCr != null) {
                                        try {
                                            userCr.close()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                                proxyStr = ""
                            }
                        } else {
                            nettype = 5
                            proxyStr = ""
                        }
                    } else {
                        apn = netInfo.extraInfo
                        proxyStr = Proxy.getDefaultHost() ?: ""
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    proxyStr = ""
                } finally {
                    if (cr != null) {
                        try {
                            cr.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            // Without an APN the code stays 1. Checks run in order: a proxy with the prefix tested
            // here gives 2; a listed internet APN gives 5; ctwap gives 3; cmwap, 3gwap, uniwap or
            // any name containing "wap" gives 2; anything else gives 5. E.g. apn "CMWAP" matches
            // cmwap ignoring case and yields 2.
            if (apn != null) {
                if (!TextUtils.isEmpty(proxyStr) && proxyStr.trim { it <= ' ' }.startsWith("10.0.0.172")) {
                    nettype = 2
                    IKLog.d("手机网络有代理地址 10.0.0.172")
                } else if (!"cmnet".equals(apn, true) && !"3gnet".equals(apn, true) && !"uninet".equals(apn, true)
                    && !"#777".equals(apn, true) && !"ctnet".equals(apn, true) && !"internet".equals(apn, true)
                    && !"wap.tim.it".equals(apn, true)
                ) {
                    if ("ctwap".equals(apn, true)) {
                        nettype = 3
                    } else if ("cmwap".equals(apn, true) || "3gwap".equals(apn, true) || "uniwap".equals(apn, true)) {
                        nettype = 2
                    } else if (apn.lowercase(Locale.getDefault()).indexOf("wap") != -1) {
                        nettype = 2
                    } else {
                        nettype = 5
                    }
                } else {
                    nettype = 5
                }
            }
            val subtypeName = netInfo.subtypeName
            IKLog.d("net mNetTypeStr:%s", subtypeName)
            // Code 5 is refined by subtype: cdma without evdo, gprs or edge becomes 4. E.g. apn
            // "ctnet" with subtype "CDMA - 1xRTT" goes from 5 to 4.
            if (nettype == 5) {
                if (subtypeName != null && subtypeName.lowercase(Locale.getDefault()).indexOf("cdma") != -1) {
                    if (subtypeName.lowercase(Locale.getDefault()).indexOf("evdo") != -1) {
                        nettype = 5
                    } else {
                        nettype = 4
                    }
                } else if (subtypeName != null) {
                    if (subtypeName.lowercase(Locale.getDefault()).indexOf("gprs") == -1) {
                        if (subtypeName.lowercase(Locale.getDefault()).indexOf("edge") != -1) {
                            nettype = 4
                        }
                    } else {
                        nettype = 4
                    }
                }
            }
        }
        if (nettype == 1 && netInfo != null) {
            netInfo.isConnected
        }
        if (nettype != PhoneInfoConfig.netType) {
            PhoneInfoConfig.netType = nettype
        }
        var use_network = "wifi"
        // Maps codes to NetUtil.netApn values: 2 and 3 give "wap", 4 and 5 "net", 6 and 7 keep
        // "wifi", and 1 or any other code gives an empty string, which leaves netApn unchanged
        // below.
        when (nettype) {
            2, 3 -> use_network = "wap"
            4, 5 -> use_network = "net"
            6, 7 -> {
            }
            else -> use_network = ""
        }
        IKLog.d("net apn1:%s", use_network)
        if ("wap" != use_network) {
            "net" == use_network
        }
        IKLog.d("net PhoneInfoConfig.imsi:%s", PhoneInfoConfig.imsi)
        // China Mobile IMSI prefixes
        val useFreeFlow = if (TextUtils.isEmpty(PhoneInfoConfig.imsi)) {
            false
        } else {
            PhoneInfoConfig.imsi!!.startsWith("46000") || PhoneInfoConfig.imsi!!.startsWith("46002")
                    || PhoneInfoConfig.imsi!!.startsWith("46007")
        }
        // With a matching IMSI prefix, netApn is first defaulted to empty and replaced only when
        // it does not hold "start"; the assignment after this block still writes any non-empty
        // value.
        if (useFreeFlow) {
            if (NetUtil.netApn == null) {
                NetUtil.netApn = ""
            }
            if (!TextUtils.equals(use_network, "") && !TextUtils.equals(use_network, NetUtil.netApn)
                && !TextUtils.equals(NetUtil.netApn, "start") && "" != use_network
            ) {
                NetUtil.netApn = use_network
                IKLog.d("use FreeFlowOpen network set net_apn>>%s", use_network)
            }
            IKLog.d("net net_apn:%s", NetUtil.netApn)
        }
        if ("" != use_network) {
            NetUtil.netApn = use_network
            IKLog.d("use FreeFlowOpen network set net_apn>>%s", use_network)
        }
        IKLog.d("net net_apn2:%s", NetUtil.netApn)
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    IKLog.d("net type:%s", nettype.toString())
    // Stored even after an exception above, so netType then holds the code reached before the
    // failure.
    PhoneInfoConfig.netType = nettype
}
