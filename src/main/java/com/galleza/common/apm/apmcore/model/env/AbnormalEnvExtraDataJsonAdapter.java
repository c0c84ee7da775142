/*
 * Converts AbnormalEnvExtraData to and from a JSON object with five keys. Each key is handled by a
 * Moshi adapter resolved in the constructor: a Map of strings, EnvCommonInfo, a List of strings,
 * EnvTraceInfo and Object, in that order. fromJson accepts keys in any order and skips unknown
 * ones. It requires customInfo, logs and trackInfo, while commonInfo and abnormalInfo may be
 * absent or null. toJson writes all five keys in a fixed order from the model's getters.
 */
package com.galleza.common.apm.apmcore.model.env;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.EmptySet;

public final class AbnormalEnvExtraDataJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;
  public final JsonAdapter<Map<String, String>> customInfoAdapter;
  public final JsonAdapter<EnvCommonInfo> commonInfoAdapter;
  public final JsonAdapter<List<String>> logsAdapter;
  public final JsonAdapter<EnvTraceInfo> trackInfoAdapter;
  /**
   * Adapter for an untyped value; Moshi's Object adapter yields maps, lists, strings, numbers,
   * booleans or null depending on the JSON it finds.
   */
  public final JsonAdapter<Object> abnormalInfoAdapter;

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    Map<String, String> customInfo = null;
    EnvCommonInfo commonInfo = null;
    List logs = null;
    EnvTraceInfo trackInfo = null;
    Object abnormalInfo = null;

    while(reader.hasNext()) {
      // Indexes 0 to 4 follow the key order given to Options.of in the constructor; -1 covers
      // every other key, whose name and value are skipped.
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          customInfo = (Map<String, String>)this.customInfoAdapter.fromJson(reader);
          // A customInfo that is present but null fails at once; an absent one is detected only
          // after the loop.
          if (customInfo == null) {
            JsonDataException exception = Util.unexpectedNull("customInfo", "customInfo", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"customInfo\", \"customInfo\", reader)");
            throw exception;
          }
          break;
        case 1:
          // There is no null check here, so commonInfo may be null or absent and still reach the
          // constructor as null.
          commonInfo = (EnvCommonInfo)this.commonInfoAdapter.fromJson(reader);
          break;
        case 2:
          logs = (List)this.logsAdapter.fromJson(reader);
          if (logs == null) {
            JsonDataException exception = Util.unexpectedNull("logs", "logs", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"logs\",\n            \"logs\", reader)");
            throw exception;
          }
          break;
        case 3:
          trackInfo = (EnvTraceInfo)this.trackInfoAdapter.fromJson(reader);
          if (trackInfo == null) {
            JsonDataException exception = Util.unexpectedNull("trackInfo", "trackInfo", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"trackInfo\", \"trackInfo\", reader)");
            throw exception;
          }
          break;
        case 4:
          // abnormalInfo is likewise optional; when a key repeats in the object, only its last
          // value is kept.
          abnormalInfo = this.abnormalInfoAdapter.fromJson(reader);
      }
    }

    reader.endObject();
    // Checks run in the order customInfo, logs, trackInfo, so {"commonInfo":null} with nothing
    // else reports customInfo as missing and never mentions the other two.
    if (customInfo == null) {
      JsonDataException exception = Util.missingProperty("customInfo", "customInfo", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"customI…o\", \"customInfo\", reader)");
      throw exception;
    } else if (logs == null) {
      JsonDataException exception = Util.missingProperty("logs", "logs", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"logs\", \"logs\", reader)");
      throw exception;
    } else if (trackInfo == null) {
      JsonDataException exception = Util.missingProperty("trackInfo", "trackInfo", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"trackInfo\", \"trackInfo\", reader)");
      throw exception;
    } else {
      // The raw List is passed straight through; it was produced by the adapter built for
      // List<String>, so its elements are strings.
      AbnormalEnvExtraData abnormalEnvExtraData = new AbnormalEnvExtraData(customInfo, commonInfo, (List)logs, trackInfo, abnormalInfo);
      return abnormalEnvExtraData;
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    AbnormalEnvExtraData data = (AbnormalEnvExtraData)value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    // The cast above lets null through, so this line is the null guard, raising
    // NullPointerException with a hint to use nullSafe().
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("customInfo");
    this.customInfoAdapter.toJson(writer, data.getCustomInfo());
    // Both optional fields are written unconditionally, so how a null is emitted depends on the
    // adapters Moshi returned for them.
    writer.name("commonInfo");
    this.commonInfoAdapter.toJson(writer, data.getCommonInfo());
    writer.name("logs");
    this.logsAdapter.toJson(writer, data.getLogs());
    writer.name("trackInfo");
    this.trackInfoAdapter.toJson(writer, data.getTrackInfo());
    writer.name("abnormalInfo");
    this.abnormalInfoAdapter.toJson(writer, data.getAbnormalInfo());
    writer.endObject();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(53);
    builder.append("GeneratedJsonAdapter(");
    builder.append("AbnormalEnvExtraData");
    builder.append(')');
    String result = builder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }

  public AbnormalEnvExtraDataJsonAdapter(Moshi moshi) {
    super();
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // The key order here defines the case numbers in fromJson; changing one requires changing the
    // other.
    JsonReader.Options options = JsonReader.Options.of("customInfo", "commonInfo", "logs", "trackInfo", "abnormalInfo");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"customInfo\", \"common…ackInfo\", \"abnormalInfo\")");
    this.options = options;
    // Parameterized types carry the element types, so customInfo is read as a string-to-string map
    // and logs as a list of strings rather than raw collections.
    ParameterizedType customInfoType = Types.newParameterizedType(Map.class, String.class, String.class);
    EmptySet set = EmptySet.INSTANCE;
    JsonAdapter adapter = moshi.adapter(customInfoType, set, "customInfo");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Types.newP\u2026emptySet(), \"customInfo\")");
    this.customInfoAdapter = adapter;
    Class type = EnvCommonInfo.class;
    adapter = moshi.adapter(type, set, "commonInfo");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(EnvCommonI\u2026emptySet(), \"commonInfo\")");
    this.commonInfoAdapter = adapter;
    ParameterizedType logsType = Types.newParameterizedType(List.class, String.class);
    adapter = moshi.adapter(logsType, set, "logs");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Types.newP\u2026emptySet(),\n      \"logs\")");
    this.logsAdapter = adapter;
    type = EnvTraceInfo.class;
    adapter = moshi.adapter(type, set, "trackInfo");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(EnvTraceIn\u2026 emptySet(), \"trackInfo\")");
    this.trackInfoAdapter = adapter;
    // Object.class gives an adapter that accepts any JSON value for abnormalInfo.
    type = Object.class;
    adapter = moshi.adapter(type, set, "abnormalInfo");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Any::class\u2026(),\n      \"abnormalInfo\")");
    this.abnormalInfoAdapter = adapter;
  }
}
