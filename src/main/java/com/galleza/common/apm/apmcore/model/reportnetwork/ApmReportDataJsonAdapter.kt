/*
 * Converts ApmReportData to and from JSON with Moshi. It maps the JSON keys "event_desc",
 * "event_diagnosis", "statck_hash" and "statck_file" to title, diagnosis, abnormalHash and
 * extraFileUrl, and maps "data" to data. fromJson reads keys in any order into local variables and
 * records in a bit mask which properties with defaults were seen. It then builds the object
 * through the primary constructor or through a defaults-aware constructor found by reflection and
 * cached in constructorRef. toJson writes every property under its JSON key in one fixed order,
 * and both directions share the adapters created once from the Moshi instance.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

class ApmReportDataJsonAdapter(moshi: Moshi) : JsonAdapter<ApmReportData>() {
    /**
     * selectName returns a key's index in this list, and the when branches and the mask bits in
     * fromJson are tied to those indexes, so inserting or reordering a key means renumbering both.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("reportType", "event_desc",
          "event_diagnosis", "duration", "statck_hash",
          "statck_file", "appName", "appVersion", "system"
          , "platform", "machine", "appFirstStartTime", "time",
          "userId", "area", "sdkVersion", "data")

    /**
     * Used for the required String properties; each read checks the result for null and throws, so
     * an explicit JSON null fails with both the property name and the JSON key.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "reportType")

    /**
     * Shared by the four nullable String properties, where an explicit JSON null is kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "title")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "duration")

    /**
     * Primitive adapters for platform and userId; a JSON null still reaches the elvis throw in
     * fromJson.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "platform")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "userId")

    @Volatile
    private var constructorRef: Constructor<ApmReportData>? = null

    override fun fromJson(reader: JsonReader): ApmReportData {
        var result: ApmReportData
        // Starts with every bit set, and reading the key at index i clears bit i (1 shl i) for i
        // from 1 to 16. Bits left set mark the properties whose Kotlin default must be used. Bit
        // 0, for reportType, is never cleared because reportType has no default.
        var mask0 = -1
        var reportType: String? = null
        var title: String? = null
        var diagnosis: String? = null
        var duration: Long? = null
        var abnormalHash: String? = null
        var extraFileUrl: String? = null
        var appName: String? = null
        var appVersion: String? = null
        var system: String? = null
        // platform and userId start at 0 only to fill their primitive constructor slots; if their
        // keys are absent, their mask bits stay set and the constructor substitutes the declared
        // defaults.
        var platform: Int? = 0
        var machine: String? = null
        var appFirstStartTime: String? = null
        var time: String? = null
        var userId: Long? = 0
        var area: String? = null
        var sdkVersion: String? = null
        var data_: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    reportType = stringAdapter.fromJson(reader)
                    // A present but null reportType fails here; an absent one is caught after the
                    // loop by missingProperty.
                    if (reportType == null) {
                        throw Util.unexpectedNull("reportType", "reportType", reader)
                    }
                }
                1 -> {
                    title = nullableStringAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit JSON
                    // null keeps null instead of falling back to the property's default.
                    mask0 = mask0 and 2.inv()
                }
                2 -> {
                    diagnosis = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 4.inv()
                }
                3 -> {
                    duration = nullableLongAdapter.fromJson(reader)

                    mask0 = mask0 and 8.inv()
                }
                4 -> {
                    abnormalHash = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16.inv()
                }
                5 -> {
                    extraFileUrl = nullableStringAdapter.fromJson(reader)

                    mask0 = mask0 and 32.inv()
                }
                6 -> {
                    appName = stringAdapter.fromJson(reader)
                    if (appName == null) {
                        throw Util.unexpectedNull("appName", "appName", reader)
                    }

                    mask0 = mask0 and 64.inv()
                }
                7 -> {
                    appVersion = stringAdapter.fromJson(reader)
                    if (appVersion == null) {
                        throw Util.unexpectedNull("appVersion", "appVersion", reader)
                    }

                    mask0 = mask0 and 128.inv()
                }
                8 -> {
                    system = stringAdapter.fromJson(reader)
                    if (system == null) {
                        throw Util.unexpectedNull("system", "system", reader)
                    }

                    mask0 = mask0 and 256.inv()
                }
                9 -> {
                    platform = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "platform",
                            "platform",
                            reader
                        )

                    mask0 = mask0 and 512.inv()
                }
                10 -> {
                    machine = stringAdapter.fromJson(reader)
                    if (machine == null) {
                        throw Util.unexpectedNull("machine", "machine", reader)
                    }

                    mask0 = mask0 and 1024.inv()
                }
                11 -> {
                    appFirstStartTime = stringAdapter.fromJson(reader)
                    if (appFirstStartTime == null) {
                        throw Util.unexpectedNull(
                            "appFirstStartTime",
                            "appFirstStartTime",
                            reader
                        )
                    }

                    mask0 = mask0 and 2048.inv()
                }
                12 -> {
                    time = stringAdapter.fromJson(reader)
                    if (time == null) {
                        throw Util.unexpectedNull("time", "time", reader)
                    }

                    mask0 = mask0 and 4096.inv()
                }
                13 -> {
                    userId = longAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "userId",
                            "userId",
                            reader
                        )

                    mask0 = mask0 and 8192.inv()
                }
                14 -> {
                    area = stringAdapter.fromJson(reader)
                    if (area == null) {
                        throw Util.unexpectedNull("area", "area", reader)
                    }

                    mask0 = mask0 and 16384.inv()
                }
                15 -> {
                    sdkVersion = stringAdapter.fromJson(reader)
                    if (sdkVersion == null) {
                        throw Util.unexpectedNull("sdkVersion", "sdkVersion", reader)
                    }

                    mask0 = mask0 and 32768.inv()
                }
                16 -> {
                    data_ = stringAdapter.fromJson(reader)
                    if (data_ == null) {
                        throw Util.unexpectedNull("data_", "data", reader)
                    }

                    mask0 = mask0 and 65536.inv()
                }
                -1 -> {
                    // Unknown keys are skipped as a name and value pair, so the reader stays
                    // aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
                else -> Unit
            }
        }
        // Fails if the object has not been fully consumed, so the reader must be positioned at the
        // end of the object here.
        reader.endObject()
        // Every defaulted property was read, so the primary constructor can be used directly
        if (mask0 == 0xFFFE0001.toInt()) {
            // reportType is not tracked by the mask, so its absence must be checked separately in
            // both branches.
            if (reportType == null) {
                throw Util.missingProperty("reportType", "reportType", reader)
            } else {
                // The !! operators cannot fail here: each required branch throws on null before
                // clearing its bit, and the mask equality shows every key was read.
                result = ApmReportData(
                    reportType,
                    title,
                    diagnosis,
                    duration,
                    abnormalHash,
                    extraFileUrl,
                    appName!!,
                    appVersion!!,
                    system!!,
                    platform!!,
                    machine!!,
                    appFirstStartTime!!,
                    time!!,
                    userId!!,
                    area!!,
                    sdkVersion!!,
                    data_!!
                )
            }
        } else {
            // Example: if only "duration" is missing, bit 3 (value 8) stays set, so mask0 is
            // 0xFFFE0009. That does not match, so this branch runs, and the constructor fills
            // duration with its default.
            var constructorRef = this.constructorRef
            if (constructorRef == null) {
                // The signature is the 17 property types followed by an Int mask and the marker
                // type, which is the shape Kotlin gives a constructor with default arguments. A
                // change to ApmReportData's parameters must be mirrored here or the lookup throws.
                constructorRef = ApmReportData::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Integer.TYPE,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                this.constructorRef = constructorRef
            }
            // The array order must match the looked-up signature exactly: seventeen values, then
            // mask0, then null for the marker slot.
            val localInstance = if (reportType == null) throw Util.missingProperty("reportType",
              "reportType", reader) else arrayOf(
                reportType, title, diagnosis, duration, abnormalHash,
                extraFileUrl, appName, appVersion, system, platform,
                machine, appFirstStartTime, time, userId, area,
                sdkVersion, data_, mask0, null
            )

            // Uses a local copy of the reference, so a concurrent write to the field cannot change
            // the constructor mid-call.
            result = constructorRef.newInstance(*localInstance)
        }
        return result
    }

    /**
     * Nullable properties go through the nullable adapters, and every other property goes through
     * a non-null adapter; the keys come out in the same order as the options list.
     */
    override fun toJson(writer: JsonWriter, value_: ApmReportData?) {
        if (value_ == null) {
            // A null value is rejected rather than written as JSON null; callers that need null
            // must wrap this adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("reportType")
            stringAdapter.toJson(writer, value_.reportType)
            writer.name("event_desc")
            nullableStringAdapter.toJson(writer, value_.title)
            writer.name("event_diagnosis")
            nullableStringAdapter.toJson(writer, value_.diagnosis)
            writer.name("duration")
            nullableLongAdapter.toJson(writer, value_.duration)
            writer.name("statck_hash")
            nullableStringAdapter.toJson(writer, value_.abnormalHash)
            writer.name("statck_file")
            nullableStringAdapter.toJson(writer, value_.extraFileUrl)
            writer.name("appName")
            stringAdapter.toJson(writer, value_.appName)
            writer.name("appVersion")
            stringAdapter.toJson(writer, value_.appVersion)
            writer.name("system")
            stringAdapter.toJson(writer, value_.system)
            writer.name("platform")
            intAdapter.toJson(writer, value_.platform)
            writer.name("machine")
            stringAdapter.toJson(writer, value_.machine)
            writer.name("appFirstStartTime")
            stringAdapter.toJson(writer, value_.appFirstStartTime)
            writer.name("time")
            stringAdapter.toJson(writer, value_.time)
            writer.name("userId")
            longAdapter.toJson(writer, value_.userId)
            writer.name("area")
            stringAdapter.toJson(writer, value_.area)
            writer.name("sdkVersion")
            stringAdapter.toJson(writer, value_.sdkVersion)
            writer.name("data")
            stringAdapter.toJson(writer, value_.data)
            writer.endObject()
        }
    }

    /**
     * Returns "GeneratedJsonAdapter(ApmReportData)", which identifies this adapter when it is
     * printed or logged.
     */
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("GeneratedJsonAdapter(").append("ApmReportData").append(')')
        return stringBuilder.toString()
    }
}
