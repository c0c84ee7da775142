/*
 * Reads and writes JavaCrashAbnormalInfo as a JSON object with keys ROM, javaCrashInfo and
 * threads, handing each value to a Moshi adapter built once per instance. fromJson matches names
 * through options and records in mask0 whether ROM was seen. It then picks the plain constructor
 * or the defaults constructor from that mask. toJson writes all three keys every time, in the same
 * order.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import com.squareup.moshi.Types
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class JavaCrashAbnormalInfoJsonAdapter(moshi: Moshi) : JsonAdapter<JavaCrashAbnormalInfo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ROM", "javaCrashInfo",
      "threads")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "ROM")

  private val javaCrashInfoAdapter: JsonAdapter<JavaThreadInfo> = moshi.adapter(JavaThreadInfo::class.java,
      emptySet(), "javaCrashInfo")

  private val threadsAdapter: JsonAdapter<List<JavaThreadInfo>> = moshi.adapter(Types.newParameterizedType(List::class.java, JavaThreadInfo::class.java), emptySet(),
      "threads")

  /**
   * The defaults constructor is looked up by reflection the first time it is needed and reused
   * afterwards.
   */
  @Volatile
  private var constructorRef: Constructor<JavaCrashAbnormalInfo>? = null

  override fun fromJson(reader: JsonReader): JavaCrashAbnormalInfo {
    reader.beginObject()
    var rOM: String? = null
    var javaCrashInfo: JavaThreadInfo? = null
    var threads: List<JavaThreadInfo>? = null
    // Bit 0 is cleared once ROM has been read
    var mask0 = -1
    while (reader.hasNext()) {
      // selectName returns the index of the name in options, or -1 for any other key.
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws here, unlike a missing key, which can fall back to the
          // default.
          rOM = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ROM", "ROM",
              reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> javaCrashInfo = javaCrashInfoAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("javaCrashInfo", "javaCrashInfo", reader)
        2 -> threads = threadsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("threads",
            "threads", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // mask0 equals 0xfffffffe only when ROM was read, so every value is present or required and
    // the primary constructor is enough.
    if (mask0 == 0xfffffffe.toInt()) {
      return JavaCrashAbnormalInfo(
          ROM = rOM as String,
          javaCrashInfo = javaCrashInfo ?: throw Util.missingProperty("javaCrashInfo",
              "javaCrashInfo", reader),
          threads = threads ?: throw Util.missingProperty("threads", "threads", reader)
      )
    } else {
      // ROM is missing: go through the synthetic defaults constructor so the class default applies
      val localConstructor: Constructor<JavaCrashAbnormalInfo> = this.constructorRef
          ?: JavaCrashAbnormalInfo::class.java.getDeclaredConstructor(String::class.java,
              JavaThreadInfo::class.java, List::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // A bit 0 still set in the mask (e.g. mask0 = -1 when ROM is absent) tells the constructor
      // to replace the null rOM with getDeviceType(). The trailing null fills the marker
      // parameter.
      return localConstructor.newInstance(
          rOM,
          javaCrashInfo ?: throw Util.missingProperty("javaCrashInfo", "javaCrashInfo", reader),
          threads ?: throw Util.missingProperty("threads", "threads", reader),
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: JavaCrashAbnormalInfo?) {
    // Null values are rejected; wrapping this adapter with nullSafe() allows them.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ROM")
    stringAdapter.toJson(writer, value_.ROM)
    writer.name("javaCrashInfo")
    javaCrashInfoAdapter.toJson(writer, value_.javaCrashInfo)
    writer.name("threads")
    threadsAdapter.toJson(writer, value_.threads)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(JavaCrashAbnormalInfo)"
}
