/*
 * Converts between JSON objects and CommonEnvExtraData, reading and writing the keys sdkVersion,
 * isTestEnv, businessHost and bundleId. fromJson matches each key against the shared options table
 * and decodes it with a per-field adapter. It also records in a bit mask which keys were seen. The
 * mask decides whether the plain constructor is used or the reflective default-argument
 * constructor, which is looked up once and cached in constructorRef. toJson writes the four fields
 * back in the same order.
 */
package com.galleza.common.apm.apmcore.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class CommonEnvExtraDataJsonAdapter(moshi: Moshi) : JsonAdapter<CommonEnvExtraData>() {

    private val options: JsonReader.Options =
        JsonReader.Options.of("sdkVersion", "isTestEnv", "businessHost", "bundleId")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "sdkVersion")

    private val booleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(
            Boolean::class.javaObjectType,
            emptySet(),
            "isTestEnv"
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "businessHost")

    /**
     * Cached across calls and threads; a race only costs a repeated lookup, since each thread
     * stores an equivalent constructor.
     */
    @Volatile
    private var constructorRef: Constructor<CommonEnvExtraData>? = null

    override fun toString(): String = "GeneratedJsonAdapter(CommonEnvExtraData)"

    override fun fromJson(reader: JsonReader): CommonEnvExtraData {
        reader.beginObject()
        var sdkVersion: String? = null
        var isTestEnv: Boolean? = null
        var businessHost: String? = null
        var bundleId: String? = null
        // Starts with every bit set; keys 0 to 3 clear bits 1, 2, 4 and 8, so a bit still set
        // marks a parameter that takes its Kotlin default.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for sdkVersion is rejected, while a null for any other key is
                    // kept as null and still clears its bit, overriding the default.
                    sdkVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "sdkVersion",
                            "sdkVersion",
                            reader
                        )
                    mask = mask and 0x0000001.inv()
                }
                1 -> {
                    isTestEnv = booleanAdapter.fromJson(reader)
                    mask = mask and 0x0000002.inv()
                }
                2 -> {
                    businessHost = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000004.inv()
                }
                3 -> {
                    bundleId = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0x0000008.inv()
                }
                -1 -> {
                    // Unknown keys are dropped without error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -16 means the four low bits are all cleared, so every key was present; the !! then holds
        // because sdkVersion's bit clears only after a non-null read.
        return if (mask == -0x0000010) {
            CommonEnvExtraData(sdkVersion!!, isTestEnv, businessHost, bundleId)
        } else {
            val localConstructor: Constructor<CommonEnvExtraData> = constructorRef
                ?: CommonEnvExtraData::class.java.getDeclaredConstructor(
                    String::class.java,
                    Boolean::class.javaObjectType,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                ).also { constructorRef = it }
            // Example: JSON with only sdkVersion leaves mask at -2, so isTestEnv, businessHost and
            // bundleId take the defaults from IKApm and DomainManager, evaluated at this call.
            localConstructor.newInstance(sdkVersion, isTestEnv, businessHost, bundleId, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: CommonEnvExtraData?) {
        // A null value throws instead of writing a JSON null; callers that need null output must
        // wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("sdkVersion")
        stringAdapter.toJson(writer, value.sdkVersion)
        writer.name("isTestEnv")
        booleanAdapter.toJson(writer, value.isTestEnv)
        writer.name("businessHost")
        nullableStringAdapter.toJson(writer, value.businessHost)
        writer.name("bundleId")
        nullableStringAdapter.toJson(writer, value.bundleId)
        writer.endObject()
    }
}
