/*
 * Converts DiagnosisReportRequest to and from a JSON object with thirteen keys, following Moshi's
 * JsonAdapter contract. fromJson walks the object's keys once, decodes each known key with one of
 * three shared value adapters, rejects JSON nulls, and records in the bitmask mask0 which of nine
 * tracked properties it saw. When all nine were seen it calls the primary constructor. Otherwise
 * it calls a reflected constructor, cached across calls, that takes the bitmask and fills each
 * unseen property from its declared default. toJson always writes all thirteen keys in one fixed
 * order.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import com.squareup.moshi.`internal`.Util.missingProperty
import com.squareup.moshi.`internal`.Util.unexpectedNull
import java.lang.reflect.Constructor

class DiagnosisReportRequestJsonAdapter(
        moshi: Moshi
): JsonAdapter<DiagnosisReportRequest>() {
    /**
     * selectName returns a key's position in this list, so this order must match the numbered
     * branches in fromJson; for example "platform" is index 8 and is decoded with intAdapter.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("diagnosisId",
            "tp",
            "act",
            "data",
            "mod",
            "appName",
            "appVersion",
            "system",
            "platform",
            "machine",
            "time",
            "userId",
            "sdkVersion")

    /**
     * One String adapter serves all eleven String properties, in both reading and writing.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "diagnosisId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "platform")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "userId")

    @Volatile
    private var constructorRef: Constructor<DiagnosisReportRequest>? = null

    override fun fromJson(reader: JsonReader): DiagnosisReportRequest {
        var diagnosisId: String? = null
        var tp: String? = null
        var act: String? = null
        var data: String? = null
        var mod: String? = null
        var appName: String? = null
        var appVersion: String? = null
        var system: String? = null
        // Starts at 0 rather than null because the reflected constructor takes a primitive int. If
        // the key never appears, bit 8 of mask0 stays set and the constructor uses its own default
        // instead of this 0.
        var platform: Int? = 0
        var machine: String? = null
        var time: String? = null
        // Same as platform: 0L fills the primitive long parameter, and bit 11 of mask0 decides
        // whether this value or the default is used.
        var userId: Long? = 0L
        var sdkVersion: String? = null
        // All bits start set. Reading mod through sdkVersion (indices 4 to 12) clears bits 4 to
        // 12, one bit per key. Bits 0 to 3 belong to the four keys without defaults and are never
        // cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1. A key that repeats in the input is decoded again, so its later
            // value wins; clearing the same bit a second time has no further effect.
            when (reader.selectName(options)) {
                0 -> {
                    diagnosisId = stringAdapter.fromJson(reader)
                    // A JSON null for any key fails at once with unexpectedNull, even for a
                    // property that would have received a default if its key were missing.
                    if (diagnosisId == null) {
                        throw unexpectedNull("diagnosisId",
                                "diagnosisId", reader)
                    }
                }
                1 -> {
                    tp = stringAdapter.fromJson(reader)
                    if (tp == null) {
                        throw unexpectedNull("tp", "tp", reader)
                    }
                }
                2 -> {
                    act = stringAdapter.fromJson(reader)
                    if (act == null) {
                        throw unexpectedNull("act", "act", reader)
                    }
                }
                3 -> {
                    data = stringAdapter.fromJson(reader)
                    if (data == null) {
                        // The first argument here is "data_" while the JSON key is "data"; every
                        // other branch passes the same name twice.
                        throw unexpectedNull("data_", "data", reader)
                    }
                }
                4 -> {
                    mod = stringAdapter.fromJson(reader)
                    if (mod == null) {
                        throw unexpectedNull("mod", "mod", reader)
                    }
                    // 0xffffffef clears only bit 4, marking mod as read. Each later branch clears
                    // the next bit up, ending with 0xffffefff for sdkVersion at bit 12.
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    appName = stringAdapter.fromJson(reader)
                    if (appName == null) {
                        throw unexpectedNull("appName", "appName", reader)
                    }
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    appVersion = stringAdapter.fromJson(reader)
                    if (appVersion == null) {
                        throw unexpectedNull("appVersion", "appVersion", reader)
                    }
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    system = stringAdapter.fromJson(reader)
                    if (system == null) {
                        throw unexpectedNull("system", "system", reader)
                    }
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    platform = intAdapter.fromJson(reader)
                    if (platform == null) {
                        throw unexpectedNull("platform", "platform", reader)
                    }
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    machine = stringAdapter.fromJson(reader)
                    if (machine == null) {
                        throw unexpectedNull("machine", "machine", reader)
                    }
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    time = stringAdapter.fromJson(reader)
                    if (time == null) {
                        throw unexpectedNull("time", "time", reader)
                    }
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    userId = longAdapter.fromJson(reader)
                    if (userId == null) {
                        throw unexpectedNull("userId", "userId", reader)
                    }
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    sdkVersion = stringAdapter.fromJson(reader)
                    if (sdkVersion == null) {
                        throw unexpectedNull("sdkVersion", "sdkVersion", reader)
                    }
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                -1 -> {
                    // Skips both the name and its value, so the next hasNext call sees the
                    // following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Clearing bits 4 to 12 of -1 gives 0xffffe00f. If only "time" is missing, bit 10 stays
        // set and mask0 is 0xffffe40f, so the else branch runs.
        reader.endObject()
        // All defaulted properties were present, so the primary constructor can be used directly
        if (mask0 == 0xffffe00f.toInt()) {
            // The first four properties have no mask bit, so their absence is caught only here and
            // in the else branch, and it raises missingProperty.
            if (diagnosisId == null) {
                throw missingProperty("diagnosisId", "diagnosisId", reader)
            }
            if (tp == null) {
                throw missingProperty("tp", "tp", reader)
            }
            if (act == null) {
                throw missingProperty("act", "act", reader)
            }
            if (data == null) {
                throw missingProperty("data_", "data", reader)
            }
            // These casts cannot fail because a matching mask means every one of those nine
            // branches ran and stored a non-null value.
            return DiagnosisReportRequest(
                    diagnosisId = diagnosisId,
                    tp = tp,
                    act = act,
                    data = data,
                    mod = mod as String,
                    appName = appName as String,
                    appVersion = appVersion as String,
                    system = system as String,
                    platform = platform as Int,
                    machine = machine as String,
                    time = time as String,
                    userId = userId as Long,
                    sdkVersion = sdkVersion as String
            )
        } else {
            // These parameter types must match the target constructor exactly and in order: the
            // thirteen property types, then an Int for the mask, then the marker type. Any
            // mismatch makes getDeclaredConstructor throw NoSuchMethodException.
            @Suppress("UNCHECKED_CAST") val constructorRef = this.constructorRef
            ?: DiagnosisReportRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it
            }
            // Arguments follow the same order as the reflected parameter types. A missing tracked
            // property is passed as null, or as 0 for platform and userId, and is replaced by its
            // default because its mask bit is set. The trailing null fills the marker parameter.
            return constructorRef.newInstance(diagnosisId ?: throw
            missingProperty("diagnosisId", "diagnosisId", reader),
                    tp ?: throw missingProperty("tp", "tp", reader),
                    act ?: throw missingProperty("act", "act", reader),
                    data ?: throw missingProperty("data_", "data", reader),
                    mod,
                    appName,
                    appVersion,
                    system,
                    platform,
                    machine,
                    time,
                    userId,
                    sdkVersion,
                    mask0,
                    null)
        }
    }

    /**
     * Writes every property unconditionally, so a value built from defaults is written with those
     * defaults present as explicit keys.
     */
    override fun toJson(writer: JsonWriter, value: DiagnosisReportRequest?) {
        if (value == null) {
            // A null value is rejected rather than written as a JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("diagnosisId")
        stringAdapter.toJson(writer, value.diagnosisId)
        writer.name("tp")
        stringAdapter.toJson(writer, value.tp)
        writer.name("act")
        stringAdapter.toJson(writer, value.act)
        writer.name("data")
        stringAdapter.toJson(writer, value.data)
        writer.name("mod")
        stringAdapter.toJson(writer, value.mod)
        writer.name("appName")
        stringAdapter.toJson(writer, value.appName)
        writer.name("appVersion")
        stringAdapter.toJson(writer, value.appVersion)
        writer.name("system")
        stringAdapter.toJson(writer, value.system)
        writer.name("platform")
        intAdapter.toJson(writer, value.platform)
        writer.name("machine")
        stringAdapter.toJson(writer, value.machine)
        writer.name("time")
        stringAdapter.toJson(writer, value.time)
        writer.name("userId")
        longAdapter.toJson(writer, value.userId)
        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value.sdkVersion)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(DiagnosisReportRequest)"
}
