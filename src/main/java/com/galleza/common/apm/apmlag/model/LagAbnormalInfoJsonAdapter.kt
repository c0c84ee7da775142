/*
 * Converts LagAbnormalInfo to and from a JSON object with keys ROM and anrLagInfo using Moshi.
 * Reading tracks in a bit mask whether ROM appeared, so an absent ROM falls back to the Kotlin
 * default through the defaults constructor. A missing or null anrLagInfo throws. Writing emits
 * both keys in fixed order and rejects a null value.
 */
package com.galleza.common.apm.apmlag.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LagAbnormalInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<LagAbnormalInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of("ROM", "anrLagInfo")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ROM")

    private val lagDataAdapter: JsonAdapter<LagData> = moshi.adapter(LagData::class.java, emptySet(), "anrLagInfo")

    @Volatile
    private var constructorRef: Constructor<LagAbnormalInfo>? = null

    override fun fromJson(reader: JsonReader): LagAbnormalInfo {
        var rom: String? = null
        var anrLagInfo: LagData? = null
        // Bit 0 stands for the ROM parameter; all bits start set, meaning every defaulted argument
        // is still missing.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    rom = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "ROM",
                        "ROM", reader
                    )
                    // Clearing bit 0 marks ROM as supplied, e.g. -1 becomes 0xfffffffe.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    anrLagInfo = lagDataAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "anrLagInfo",
                            "anrLagInfo", reader
                        )
                }
                -1 -> {
                    // Unknown keys are skipped together with their values rather than rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Equality holds only when ROM was read, so the plain constructor can take rom as
        // non-null.
        return if (mask == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            LagAbnormalInfo(
                ROM = rom as String,
                anrLagInfo = anrLagInfo ?: throw Util.missingProperty(
                    "anrLagInfo",
                    "anrLagInfo", reader
                )
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            val localConstructor: Constructor<LagAbnormalInfo> =
                this.constructorRef ?: LagAbnormalInfo::class.java.getDeclaredConstructor(String::class.java, LagData::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // Cached after the first reflective lookup; the field is volatile so other
                    // threads see the stored constructor, and a race only repeats the lookup.
                    this.constructorRef = it
                }
            // Passing the mask with bit 0 still set and rom as null makes the defaults constructor
            // use getDeviceType() for ROM.
            localConstructor.newInstance(
                rom,
                anrLagInfo ?: throw Util.missingProperty(
                    "anrLagInfo",
                    "anrLagInfo", reader
                ),
                mask, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: LagAbnormalInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ROM")
        stringAdapter.toJson(writer, value_.ROM)
        writer.name("anrLagInfo")
        lagDataAdapter.toJson(writer, value_.anrLagInfo)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(LagAbnormalInfo)"
}
