/*
 * Converts BehaviorReportData to and from JSON objects with Moshi, matching keys by their position
 * in a fixed name table and writing all twenty-two keys back in that same order. While reading,
 * fromJson holds each value in a local variable. It also records in an int bitmask which of the
 * twelve defaulted properties, reportType through data, were present. If all twelve arrived, it
 * calls the primary constructor directly. Otherwise it calls Kotlin's synthetic defaults
 * constructor, looked up once by reflection and cached, so the absent properties take their
 * declared defaults.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull
import java.lang.reflect.Constructor

class BehaviorReportDataJsonAdapter(moshi: Moshi) : JsonAdapter<BehaviorReportData>() {

  /**
   * Key order matters because selectName returns an index into this list, and each index picks a
   * branch in fromJson. Inserting or reordering a name therefore means renumbering those branches
   * and their mask bits.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("sessionId", "createTime",
      "sceneId", "sceneName", "sceneType", "sceneActionType", "parentSceneId", "parentSceneName",
      "visibleDuration", "clickInfo", "reportType", "appName", "appVersion", "system", "platform",
      "machine", "appFirstStartTime", "time", "userId", "area", "sdkVersion", "data")

  /**
   * One non-null String adapter serves every required string property; the name argument is passed
   * to Moshi for error reporting.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "sessionId")

  /**
   * Used for the five optional scene strings, which may be absent or explicitly null in the JSON.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "sceneType")

  /**
   * Nullable as well: clickInfo stays null when its key is missing or holds null.
   */
  private val clickInfoAdapter: JsonAdapter<BehaviorClickData?> = moshi.adapter(BehaviorClickData::class.java,
      emptySet(), "clickInfo")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "platform")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "userId")

  /**
   * Caches the synthetic constructor after the first lookup. The field is volatile so other
   * threads see the stored value, and threads racing on the first call each just look it up and
   * store it.
   */
  @Volatile
  private var constructorRef: Constructor<BehaviorReportData>? = null

  override fun fromJson(reader: JsonReader): BehaviorReportData {
    var sessionId: String? = null
    var createTime: String? = null
    var sceneId: String? = null
    var sceneName: String? = null
    var sceneType: String? = null
    var sceneActionType: String? = null
    var parentSceneId: String? = null
    var parentSceneName: String? = null
    var visibleDuration: String? = null
    var clickInfo: BehaviorClickData? = null
    var reportType: String? = null
    var appName: String? = null
    var appVersion: String? = null
    var system: String? = null
    // platform and userId start at zero. When their key is absent, the mask bit stays set and the
    // constructor uses the declared default instead of this zero.
    var platform: Int = 0
    var machine: String? = null
    var appFirstStartTime: String? = null
    var time: String? = null
    var userId: Long = 0L
    var area: String? = null
    var sdkVersion: String? = null
    var data_: String? = null
    // Starts with every bit set, and reading a defaulted property clears the bit at its
    // constructor position. For example, reportType is parameter 10, so and-ing with 0xFFFFFBFF
    // clears bit 10. A bit left set means "use the default".
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Required fields without defaults throw at once on an explicit JSON null. A missing key
        // is only caught after the object ends, by missingProperty.
        0 -> sessionId = stringAdapter.fromJson(reader) ?: throw unexpectedNull("sessionId",
            "sessionId", reader)
        1 -> createTime = stringAdapter.fromJson(reader) ?: throw unexpectedNull("createTime",
            "createTime", reader)
        2 -> sceneId = stringAdapter.fromJson(reader) ?: throw unexpectedNull("sceneId", "sceneId",
            reader)
        3 -> sceneName = stringAdapter.fromJson(reader) ?: throw unexpectedNull("sceneName",
            "sceneName", reader)
        // Indexes 4 to 9 have no mask bit: the value read, or null when the key is absent, is
        // passed straight to the constructor.
        4 -> {
          sceneType = nullableStringAdapter.fromJson(reader)
        }
        5 -> {
          sceneActionType = nullableStringAdapter.fromJson(reader)
        }
        6 -> {
          parentSceneId = nullableStringAdapter.fromJson(reader)
        }
        7 -> {
          parentSceneName = nullableStringAdapter.fromJson(reader)
        }
        8 -> {
          visibleDuration = nullableStringAdapter.fromJson(reader)
        }
        9 -> {
          clickInfo = clickInfoAdapter.fromJson(reader)
        }
        // Defaulted but non-null: an explicit null still throws, and presence clears this
        // property's mask bit.
        10 -> {
          reportType = stringAdapter.fromJson(reader) ?: throw unexpectedNull("reportType",
              "reportType", reader)
          mask0 = mask0 and 0xFFFFFBFF.toInt()
        }
        11 -> {
          appName = stringAdapter.fromJson(reader) ?: throw unexpectedNull("appName",
              "appName", reader)
          mask0 = mask0 and 0xFFFFF7FF.toInt()
        }
        12 -> {
          appVersion = stringAdapter.fromJson(reader) ?: throw unexpectedNull("appVersion",
              "appVersion", reader)
          mask0 = mask0 and 0xFFFFEFFF.toInt()
        }
        13 -> {
          system = stringAdapter.fromJson(reader) ?: throw unexpectedNull("system", "system",
              reader)
          mask0 = mask0 and 0xFFFFDFFF.toInt()
        }
        14 -> {
          platform = intAdapter.fromJson(reader) ?: throw unexpectedNull("platform", "platform",
              reader)
          mask0 = mask0 and 0xFFFFBFFF.toInt()
        }
        15 -> {
          machine = stringAdapter.fromJson(reader) ?: throw unexpectedNull("machine", "machine",
              reader)
          mask0 = mask0 and 0xFFFF7FFF.toInt()
        }
        16 -> {
          appFirstStartTime = stringAdapter.fromJson(reader) ?: throw unexpectedNull(
              "appFirstStartTime", "appFirstStartTime", reader)
          mask0 = mask0 and 0xFFFEFFFF.toInt()
        }
        17 -> {
          time = stringAdapter.fromJson(reader) ?: throw unexpectedNull("time", "time", reader)
          mask0 = mask0 and 0xFFFDFFFF.toInt()
        }
        18 -> {
          userId = longAdapter.fromJson(reader) ?: throw unexpectedNull("userId", "userId", reader)
          mask0 = mask0 and 0xFFFBFFFF.toInt()
        }
        19 -> {
          area = stringAdapter.fromJson(reader) ?: throw unexpectedNull("area", "area", reader)
          mask0 = mask0 and 0xFFF7FFFF.toInt()
        }
        20 -> {
          sdkVersion = stringAdapter.fromJson(reader) ?: throw unexpectedNull("sdkVersion",
              "sdkVersion", reader)
          mask0 = mask0 and 0xFFEFFFFF.toInt()
        }
        21 -> {
          data_ = stringAdapter.fromJson(reader) ?: throw unexpectedNull("data_", "data", reader)
          mask0 = mask0 and 0xFFDFFFFF.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Valid only after skipName, because selectName does not consume an unmatched name.
          // Together the two calls drop the unknown key along with any nested value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: if every key except area arrives, bit 19 (0x80000) stays set and mask0 is
    // 0xFFC803FF. The comparison then fails, and the else branch lets area take its default.
    return if (mask0 == 0xFFC003FF.toInt()) {
      // All parameters with defaults are provided, so no need to call default constructor
      BehaviorReportData(
          sessionId = sessionId ?: throw missingProperty("sessionId", "sessionId", reader),
          createTime = createTime ?: throw missingProperty("createTime", "createTime", reader),
          sceneId = sceneId ?: throw missingProperty("sceneId", "sceneId", reader),
          sceneName = sceneName ?: throw missingProperty("sceneName", "sceneName", reader),
          sceneType = sceneType,
          sceneActionType = sceneActionType,
          parentSceneId = parentSceneId,
          parentSceneName = parentSceneName,
          visibleDuration = visibleDuration,
          clickInfo = clickInfo,
          reportType = reportType!!,
          appName = appName!!,
          appVersion = appVersion!!,
          system = system!!,
          platform = platform,
          machine = machine!!,
          appFirstStartTime = appFirstStartTime!!,
          time = time!!,
          userId = userId,
          area = area!!,
          sdkVersion = sdkVersion!!,
          data = data_!!
      )
    } else {
      // The synthetic constructor takes the 22 properties, then the int mask, then a
      // DefaultConstructorMarker. The primitive Int and Long types must match exactly for
      // getDeclaredConstructor to find it.
      val localConstructor: Constructor<BehaviorReportData> = this.constructorRef ?:
          BehaviorReportData::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          BehaviorClickData::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, Long::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Unread defaulted slots are passed as null or zero, and the constructor ignores them
      // because their mask bits are set. The four required strings are still null-checked before
      // the call.
      localConstructor.newInstance(
          sessionId ?: throw missingProperty("sessionId", "sessionId", reader),
          createTime ?: throw missingProperty("createTime", "createTime", reader),
          sceneId ?: throw missingProperty("sceneId", "sceneId", reader),
          sceneName ?: throw missingProperty("sceneName", "sceneName", reader),
          sceneType,
          sceneActionType,
          parentSceneId,
          parentSceneName,
          visibleDuration,
          clickInfo,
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
          data_,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Writes every property in the same order as the options table, including the nullable ones. No
   * mask is involved, so default values are written out like any other value.
   */
  override fun toJson(writer: JsonWriter, value_: BehaviorReportData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sessionId")
    stringAdapter.toJson(writer, value_.sessionId)
    writer.name("createTime")
    stringAdapter.toJson(writer, value_.createTime)
    writer.name("sceneId")
    stringAdapter.toJson(writer, value_.sceneId)
    writer.name("sceneName")
    stringAdapter.toJson(writer, value_.sceneName)
    writer.name("sceneType")
    // A null optional value goes through the nullable adapter; whether it appears as JSON null
    // depends on the writer's serializeNulls setting.
    nullableStringAdapter.toJson(writer, value_.sceneType)
    writer.name("sceneActionType")
    nullableStringAdapter.toJson(writer, value_.sceneActionType)
    writer.name("parentSceneId")
    nullableStringAdapter.toJson(writer, value_.parentSceneId)
    writer.name("parentSceneName")
    nullableStringAdapter.toJson(writer, value_.parentSceneName)
    writer.name("visibleDuration")
    nullableStringAdapter.toJson(writer, value_.visibleDuration)
    writer.name("clickInfo")
    clickInfoAdapter.toJson(writer, value_.clickInfo)
    writer.name("reportType")
    stringAdapter.toJson(writer, value_.reportType)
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

  /**
   * Gives the adapter a readable name for debugging; 40 is only the builder's initial capacity.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("BehaviorReportData").append(')') }
}
