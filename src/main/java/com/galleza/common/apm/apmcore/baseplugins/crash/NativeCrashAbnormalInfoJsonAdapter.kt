/*
 * Reads and writes NativeCrashAbnormalInfo as a JSON object with the keys ROM, nativeCrashInfo and
 * threads, and hands each value to an adapter taken from the given Moshi instance. fromJson uses a
 * bit mask to record whether ROM was present. If it was, the class is built through its normal
 * constructor; if not, Kotlin's synthetic default-argument constructor is found by reflection and
 * cached, so ROM gets its declared default. toJson writes all three keys.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NativeCrashAbnormalInfoJsonAdapter(moshi: Moshi) : JsonAdapter<NativeCrashAbnormalInfo>() {

    /**
     * The key order sets the indexes that selectName returns: 0 for ROM, 1 for nativeCrashInfo, 2
     * for threads.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ROM", "nativeCrashInfo", "threads")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "ROM")
    private val nativeThreadInfoAdapter: JsonAdapter<NativeThreadInfo> = moshi.adapter(NativeThreadInfo::class.java, emptySet(), "nativeCrashInfo")
    private val threadsAdapter: JsonAdapter<List<NativeThreadInfo>> = moshi.adapter(Types.newParameterizedType(List::class.java, NativeThreadInfo::class.java), emptySet(), "threads")

    @Volatile
    private var constructorRef: Constructor<NativeCrashAbnormalInfo>? = null


    override fun fromJson(reader: JsonReader): NativeCrashAbnormalInfo {
        reader.beginObject()
        var ROM: String? = null
        var nativeCrashInfo: NativeThreadInfo? = null
        var threads: List<NativeThreadInfo>? = null
        // All bits set means every defaulted parameter is still missing; clearing bit 0 marks ROM
        // as read.
        var mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null is rejected here instead of falling back to the
                    // default.
                    ROM = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ROM", "ROM", reader)
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    nativeCrashInfo = nativeThreadInfoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nativeCrashInfo", "nativeCrashInfo", reader)
                }
                2 -> {
                    threads = threadsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("threads", "threads", reader)
                }
            }
        }
        reader.endObject()
        // 0xfffffffe is -2, meaning only bit 0 was cleared, so ROM was present and no default is
        // needed.
        if (mask == 0xfffffffe.toInt()) {
            if (nativeCrashInfo == null) {
                throw Util.missingProperty("nativeCrashInfo", "nativeCrashInfo", reader)
            }
            if (threads == null) {
                throw Util.missingProperty("threads", "threads", reader)
            }
            return NativeCrashAbnormalInfo(ROM as String, nativeCrashInfo, threads)
        } else {
            // The synthetic constructor takes the three fields, the mask and a marker; with bit 0
            // still set it ignores the null ROM and calls getDeviceType(). Concurrent first calls
            // may each look it up, and either result works.
            val localConstructor = constructorRef
                    ?: NativeCrashAbnormalInfo::class.java.getDeclaredConstructor(String::class.java, NativeThreadInfo::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              constructorRef = it
            }
            return localConstructor.newInstance(ROM, nativeCrashInfo
                    ?: throw Util.missingProperty("nativeCrashInfo", "nativeCrashInfo", reader), threads
                    ?: throw Util.missingProperty("threads", "threads", reader), mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: NativeCrashAbnormalInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in a fixed order, whatever order they had when read.
        writer.beginObject()
        writer.name("ROM")
        stringAdapter.toJson(writer, value_.ROM)
        writer.name("nativeCrashInfo")
        nativeThreadInfoAdapter.toJson(writer, value_.nativeCrashInfo)
        writer.name("threads")
        threadsAdapter.toJson(writer, value_.threads)
        writer.endObject()
    }


    override fun toString(): String {
        return "GeneratedJsonAdapter(NativeCrashAbnormalInfo)"
    }
}
