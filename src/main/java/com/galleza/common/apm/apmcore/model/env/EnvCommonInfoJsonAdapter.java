/*
 * Maps EnvCommonInfo to and from a two-key JSON object, with userTime as a long and cpuArch as a
 * string, using adapters Moshi resolves once in the constructor. Both keys are required and must
 * be non-null on read; unknown keys are skipped and duplicate keys keep the last value. toJson
 * writes userTime and then cpuArch.
 */
package com.galleza.common.apm.apmcore.model.env;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.Objects;

import kotlin.collections.EmptySet;

public final class EnvCommonInfoJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;
  public final JsonAdapter<Long> userTimeAdapter;
  public final JsonAdapter<String> cpuArchAdapter;

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    Long userTime = null;
    String cpuArch = null;

    while(reader.hasNext()) {
      // Case 0 is userTime and case 1 is cpuArch, matching the Options.of order; the last case
      // needs no break because nothing follows it.
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          userTime = (Long)this.userTimeAdapter.fromJson(reader);
          // A JSON null that reaches here is reported by unexpectedNull with both the field name
          // and the JSON key.
          if (userTime == null) {
            JsonDataException exception = Util.unexpectedNull("userTime", "userTime", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"userTime\u2026      \"userTime\", reader)");
            throw exception;
          }
          break;
        case 1:
          cpuArch = (String)this.cpuArchAdapter.fromJson(reader);
          if (cpuArch == null) {
            JsonDataException exception = Util.unexpectedNull("cpuArch", "cpuArch", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"cpuArch\"…       \"cpuArch\", reader)");
            throw exception;
          }
      }
    }

    reader.endObject();
    long userTimeValue;
    JsonDataException exception;
    // Presence is checked only after endObject, userTime first; {"cpuArch":"x"} therefore fails on
    // userTime, and so does {}, which never gets to cpuArch.
    if (userTime == null) {
      exception = Util.missingProperty("userTime", "userTime", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"userTime\", \"userTime\", reader)");
      throw exception;
    } else {
      // Unboxing cannot throw here, because the null case has already ended in an exception above.
      userTimeValue = userTime;
      if (cpuArch == null) {
        exception = Util.missingProperty("cpuArch", "cpuArch", reader);
        Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"cpuArch\", \"cpuArch\", reader)");
        throw exception;
      } else {
        return new EnvCommonInfo(userTimeValue, cpuArch);
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    EnvCommonInfo info = (EnvCommonInfo)value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    // The cast above lets null through, so this is where a null value is rejected with
    // NullPointerException.
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("userTime");
    // getUserTime's result goes through the long adapter, boxed as needed; the keys are always
    // written in this fixed order.
    this.userTimeAdapter.toJson(writer, info.getUserTime());
    writer.name("cpuArch");
    this.cpuArchAdapter.toJson(writer, info.getCpuArch());
    writer.endObject();
  }

  @Override
  public String toString() {
    // Capacity 45 only presizes the builder; the result is GeneratedJsonAdapter(EnvCommonInfo).
    StringBuilder builder = new StringBuilder(45);
    builder.append("GeneratedJsonAdapter(");
    builder.append("EnvCommonInfo");
    builder.append(')');
    String result = builder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }

  public EnvCommonInfoJsonAdapter(Moshi moshi) {
    super();
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options options = JsonReader.Options.of("userTime", "cpuArch");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"userTime\", \"cpuArch\")");
    this.options = options;
    // Long.TYPE is the primitive long class, so the adapter reads JSON numbers into long values.
    Class type = Long.TYPE;
    EmptySet set = EmptySet.INSTANCE;
    JsonAdapter adapter = moshi.adapter(type, set, "userTime");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Long::clas…ySet(),\n      \"userTime\")");
    this.userTimeAdapter = adapter;
    type = String.class;
    adapter = moshi.adapter(type, set, "cpuArch");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(String::cl…tySet(),\n      \"cpuArch\")");
    this.cpuArchAdapter = adapter;
  }
}
