/*
 * Converts SlaReportData to and from JSON objects with Moshi, mapping 25 JSON keys to the class's
 * constructor parameters. Reading walks the object once and stores each recognized value in a
 * local. It then builds the instance with the ordinary constructor, or, when any of the last
 * twelve keys was absent, with the Kotlin synthetic defaults constructor, which is found by
 * reflection and cached. A bit mask records which of those twelve keys were seen and picks the
 * path. Writing emits every property under the same keys that reading expects.
 */
package com.galleza.common.apm.apmsla.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The delegate adapters are fetched once from the given Moshi when the adapter is built, so one
 * instance serves every later read and write.
 */
class SlaReportDataJsonAdapter(moshi: Moshi) : JsonAdapter<SlaReportData>() {

    /**
     * The position of each key here is the index selectName returns in fromJson, and for indices
     * 13 to 24 it is also the mask bit cleared. Inserting or reordering a key shifts every branch
     * below. The key "callTime" at index 1 feeds the timeCost property.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "callPath", // 0
            "callTime", // 1
            "errorCode", // 2
            "timestamp", // 3
            "netType", // 4
            "requestType", // 5
            "type", // 6
            "errorMsg", // 7
            "apmTraceId", // 8
            "remoteHost", // 9
            "httpCode", // 10
            "traceId", // 11
            "socketCode", // 12
            "reportType", // 13
            "appName", // 14
            "appVersion", // 15
            "system", // 16
            "platform", // 17
            "machine", // 18
            "appFirstStartTime", // 19
            "time", // 20
            "userId", // 21
            "area", // 22
            "sdkVersion",// 23
            "data" // 24
    )


    /**
     * Shared by every String property that must not be null; when it returns null, fromJson
     * rejects the value itself.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            kotlin.collections.emptySet(), "callPath")

    /**
     * Shared by every Long property: timeCost, timestamp, apmTraceId, socketCode and userId.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            kotlin.collections.emptySet(), "timeCost")

    /**
     * Shared by every Int property: errorCode, requestType, httpCode and platform.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "errorCode")

    /**
     * Same String type as stringAdapter, but used only for remoteHost and traceId, the two
     * properties whose JSON null is stored instead of rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "remoteHost")

    @Volatile
    private var constructorRef: Constructor<SlaReportData>? = null

    override fun toString(): String = "GeneratedJsonAdapter(SlaReportData)"

    /**
     * Reads one JSON object into a SlaReportData. It throws JsonDataException when a non-nullable
     * key holds null, or when any key from callPath to socketCode is missing, except remoteHost
     * and traceId.
     */
    override fun fromJson(reader: JsonReader): SlaReportData {
        // Locals start null so that a missing key can be told apart from a present one; the null
        // check happens only when the instance is built.
        var callPath: String? = null
        var timeCost: Long? = null
        var errorCode: Int? = null
        var timestamp: Long? = null
        var netType: String? = null
        var requestType: Int? = null
        var type: String? = null
        var errorMsg: String? = null
        var apmTraceId: Long? = null
        var remoteHost: String? = null
        var httpCode: Int? = null
        var traceId: String? = null
        var socketCode: Long? = null
        var reportType: String? = null
        var appName: String? = null
        var appVersion: String? = null
        var system: String? = null
        // Placeholder only: if "platform" is absent, bit 17 stays set and the defaults constructor
        // substitutes the class default for this 0.
        var platform: Int? = 0
        var machine: String? = null
        var appFirstStartTime: String? = null
        var time: String? = null
        // Placeholder like platform: ignored by the defaults constructor whenever bit 21 is still
        // set.
        var userId: Long? = 0L
        var area: String? = null
        var sdkVersion: String? = null
        var data: String? = null
        // Every bit starts set. Each key at indices 13 to 24 clears the bit of the same number,
        // and a bit left set tells the synthetic constructor to use the declared default for that
        // parameter. Bits 0 to 12 are never cleared; those properties are checked with
        // missingProperty instead.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order, and a repeated key overwrites its earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    // An unknown key yields -1; both its name and its value must be skipped so the
                    // reader is left at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                // A present key with a JSON null fails here at once, instead of being treated as
                // missing.
                0 -> callPath = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("callPath", "callPath", reader)
                // The JSON key "callTime" fills the property timeCost; the error message names
                // both.
                1 -> timeCost = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timeCost", "callTime", reader)
                2 -> errorCode = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("errorCode", "errorCode", reader)
                3 -> timestamp = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                4 -> netType = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("netType", "netType", reader)
                5 -> requestType = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("requestType", "requestType", reader)
                6 -> type = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("type", "type", reader)
                7 -> errorMsg = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("errorMsg", "errorMsg", reader)
                8 -> apmTraceId = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("apmTraceId", "apmTraceId", reader)
                // JSON null is accepted, and a missing key also leaves null, so the two cases end
                // the same.
                9 -> remoteHost = nullableStringAdapter.fromJson(reader)
                10 -> httpCode = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("httpCode", "httpCode", reader)
                11 -> traceId = nullableStringAdapter.fromJson(reader)
                12 -> socketCode = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("socketCode", "socketCode", reader)
                13 -> {
                    reportType = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("reportType", "reportType", reader)
                    // Clears bit 13: starting from -1 the mask becomes -8193, marking reportType
                    // as supplied.
                    mask0 = mask0 and (0x2000.inv())
                }
                14 -> {
                    appName = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appName", "appName", reader)
                    mask0 = mask0 and (0x4000.inv())
                }
                15 -> {
                    appVersion = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appVersion", "appVersion", reader)
                    mask0 = mask0 and (0x8000.inv())
                }
                16 -> {
                    system = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("system", "system", reader)
                    mask0 = mask0 and (0x10000.inv())
                }
                17 -> {
                    platform = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("platform", "platform", reader)
                    mask0 = mask0 and (0x20000.inv())
                }
                18 -> {
                    machine = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("machine", "machine", reader)
                    mask0 = mask0 and (0x40000.inv())
                }
                19 -> {
                    appFirstStartTime = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("appFirstStartTime", "appFirstStartTime", reader)
                    mask0 = mask0 and (0x80000.inv())
                }
                20 -> {
                    time = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("time", "time", reader)
                    mask0 = mask0 and (0x100000.inv())
                }
                21 -> {
                    userId = longAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "userId", reader)
                    mask0 = mask0 and (0x200000.inv())
                }
                22 -> {
                    area = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("area", "area", reader)
                    mask0 = mask0 and (0x400000.inv())
                }
                23 -> {
                    sdkVersion = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("sdkVersion", "sdkVersion", reader)
                    mask0 = mask0 and (0x800000.inv())
                }
                24 -> {
                    data = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("data_", "data", reader)
                    // Clears bit 24; 0xfeffffff is the same Int as 0x1000000.inv().
                    mask0 = mask0 and (0xfeffffff.toInt())
                }
            }
        }
        reader.endObject()
        // -33546241 is -1 with bits 13 through 24 cleared (2^25 - 2^13 = 33546240), so equality
        // holds only when all twelve keys from reportType to data were read. In that case each of
        // those locals was assigned a non-null value, so the !! below cannot fail. For example, a
        // body missing only "platform" leaves bit 17 set, the mask is -33415169, and the
        // reflective branch runs.
        if (mask0 == -33546241) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return SlaReportData(
                    callPath = callPath ?: throw Util.missingProperty("callPath", "callPath", reader),
                    timeCost = timeCost ?: throw Util.missingProperty("timeCost", "callTime", reader),
                    errorCode = errorCode ?: throw Util.missingProperty("errorCode", "errorCode", reader),
                    timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                    netType = netType ?: throw Util.missingProperty("netType", "netType", reader),
                    requestType = requestType
                            ?: throw Util.missingProperty("requestType", "requestType", reader),
                    type = type ?: throw Util.missingProperty("type", "type", reader),
                    errorMsg = errorMsg ?: throw Util.missingProperty("errorMsg", "errorMsg", reader),
                    apmTraceId = apmTraceId
                            ?: throw Util.missingProperty("apmTraceId", "apmTraceId", reader),
                    remoteHost = remoteHost,
                    httpCode = httpCode ?: throw Util.missingProperty("httpCode", "httpCode", reader),
                    traceId = traceId,
                    socketCode = socketCode
                            ?: throw Util.missingProperty("socketCode", "socketCode", reader),
                    reportType = reportType!!,
                    appName = appName!!,
                    appVersion = appVersion!!,
                    system = system!!,
                    platform = platform!!,
                    machine = machine!!,
                    appFirstStartTime = appFirstStartTime!!,
                    time = time!!,
                    userId = userId!!,
                    area = area!!,
                    sdkVersion = sdkVersion!!,
                    data = data!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor =
                    constructorRef ?: SlaReportData::class.java.getDeclaredConstructor(
                            String::class.java,
                            Long::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            Long::class.javaPrimitiveType,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            String::class.java,
                            String::class.java,
                            Long::class.javaPrimitiveType,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            String::class.java,
                            Long::class.javaPrimitiveType,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            Long::class.javaPrimitiveType,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            Int::class.javaPrimitiveType,
                            Util.DEFAULT_CONSTRUCTOR_MARKER
                    ).also { constructorRef = it }
            // The synthetic constructor takes all 25 properties in declaration order, then the
            // mask and a marker. For each parameter whose bit is still set, it uses the class's
            // declared default, so the null or placeholder locals for absent keys are never
            // stored. The type list given to getDeclaredConstructor must match SlaReportData's
            // parameters exactly, or the lookup throws. Required properties still throw
            // missingProperty here, as in the direct path.
            return localConstructor.newInstance(
                    callPath ?: throw Util.missingProperty("callPath", "callPath", reader),
                    timeCost ?: throw Util.missingProperty("timeCost", "callTime", reader),
                    errorCode ?: throw Util.missingProperty("errorCode", "errorCode", reader),
                    timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
                    netType ?: throw Util.missingProperty("netType", "netType", reader),
                    requestType ?: throw Util.missingProperty("requestType", "requestType", reader),
                    type ?: throw Util.missingProperty("type", "type", reader),
                    errorMsg ?: throw Util.missingProperty("errorMsg", "errorMsg", reader),
                    apmTraceId ?: throw Util.missingProperty("apmTraceId", "apmTraceId", reader),
                    remoteHost,
                    httpCode ?: throw Util.missingProperty("httpCode", "httpCode", reader),
                    traceId,
                    socketCode ?: throw Util.missingProperty("socketCode", "socketCode", reader),
                    reportType,
                    appName,
                    appVersion,
                    system,
                    platform,
                    machine,
                    appFirstStartTime,
                    time,
                    userId,
                    area,
                    sdkVersion,
                    data,
                    mask0,
                    /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Always writes all 25 keys in one fixed order. A null value throws NullPointerException
     * rather than writing JSON null, so nullable use must go through nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: SlaReportData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("callPath")
        stringAdapter.toJson(writer, value.callPath)
        // timeCost is written under "callTime", the same key fromJson reads it from, so a written
        // object reads back into the same field.
        writer.name("callTime")
        longAdapter.toJson(writer, value.timeCost)
        writer.name("errorCode")
        intAdapter.toJson(writer, value.errorCode)

        writer.name("timestamp")
        longAdapter.toJson(writer, value.timestamp)

        writer.name("netType")
        stringAdapter.toJson(writer, value.netType)

        writer.name("requestType")
        intAdapter.toJson(writer, value.requestType)

        writer.name("type")
        stringAdapter.toJson(writer, value.type)

        writer.name("errorMsg")
        stringAdapter.toJson(writer, value.errorMsg)

        writer.name("apmTraceId")
        longAdapter.toJson(writer, value.apmTraceId)

        // remoteHost and traceId may be null here; whether the key appears with null in the output
        // depends on the writer's serializeNulls setting.
        writer.name("remoteHost")
        nullableStringAdapter.toJson(writer, value.remoteHost)

        writer.name("httpCode")
        intAdapter.toJson(writer, value.httpCode)

        writer.name("traceId")
        nullableStringAdapter.toJson(writer, value.traceId)

        writer.name("socketCode")
        longAdapter.toJson(writer, value.socketCode)

        writer.name("reportType")
        stringAdapter.toJson(writer, value.reportType)

        writer.name("appName")
        stringAdapter.toJson(writer, value.appName)

        writer.name("appVersion")
        stringAdapter.toJson(writer, value.appVersion)

        writer.name("system")
        stringAdapter.toJson(writer, value.system)

        writer.name("platform")
        intAdapter.toJson(writer,  value.platform)

        writer.name("machine")
        stringAdapter.toJson(writer, value.machine)

        writer.name("appFirstStartTime")
        stringAdapter.toJson(writer, value.appFirstStartTime)

        writer.name("time")
        stringAdapter.toJson(writer, value.time)

        writer.name("userId")
        longAdapter.toJson(writer, value.userId)

        writer.name("area")
        stringAdapter.toJson(writer, value.area)

        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value.sdkVersion)

        // The key names written here must stay in step with the options list, or written output
        // will no longer read back.
        writer.name("data")
        stringAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
