/*
 * Moshi JSON adapter that reads and writes AnrData as an object with two required string fields,
 * javaAnrStack and nativeAnrTrace. fromJson matches names against the prebuilt options table,
 * skips unknown keys, and fails with JsonDataException when a field is null or absent; toJson
 * writes both fields in a fixed order.
 */
package com.galleza.common.apm.apmcore.baseplugins.anr.module;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.Objects;

import kotlin.collections.EmptySet;

public final class AnrDataJsonAdapter extends JsonAdapter<AnrData> {
  /**
   * Names are listed in the order the fromJson switch expects: index 0 is javaAnrStack and index 1
   * is nativeAnrTrace.
   */
  public final JsonReader.Options options;

  /**
   * A single String adapter serves both fields, since they share the same type.
   */
  public final JsonAdapter<String> stringAdapter;

  public AnrDataJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options of = JsonReader.Options.of("javaAnrStack", "nativeAnrTrace");
    Intrinsics.checkNotNullExpressionValue(of,
        "of(\"javaAnrStack\", \"nativeAnrTrace\")");
    this.options = of;
    JsonAdapter<String> adapter = moshi.adapter(String.class, EmptySet.INSTANCE, "javaAnrStack");
    Intrinsics.checkNotNullExpressionValue(adapter,
        "moshi.adapter(String::cl…(),\n      \"javaAnrStack\")");
    this.stringAdapter = adapter;
  }

  @Override
  public AnrData fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    String javaAnrStack = null;
    String nativeAnrTrace = null;
    while (reader.hasNext()) {
      // selectName returns the option index of the next name, or -1 when that name is not in the
      // table.
      int selectName = reader.selectName(options);
      switch (selectName) {
        case -1:
        // Unknown keys are dropped along with their values, so extra fields in the input are
        // ignored.
        reader.skipName();
        reader.skipValue();
        break;
        case 0:
        javaAnrStack = stringAdapter.fromJson(reader);
        // An explicit JSON null is rejected here; an absent key is handled separately, after the
        // loop.
        if (javaAnrStack == null) {
          JsonDataException exception = Util.unexpectedNull("javaAnrStack", "javaAnrStack", reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "unexpectedNull(\"javaAnrS…, \"javaAnrStack\", reader)");
          throw exception;
        }
        break;
        case 1:
        nativeAnrTrace = stringAdapter.fromJson(reader);
        if (nativeAnrTrace == null) {
          JsonDataException exception = Util.unexpectedNull("nativeAnrTrace", "nativeAnrTrace", reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "unexpectedNull(\"nativeAn…\"nativeAnrTrace\", reader)");
          throw exception;
        }
        break;
      }
    }
    reader.endObject();
    // Absent keys are reported only once the whole object has been consumed; if both are missing,
    // javaAnrStack is the one named. A repeated key keeps its last value.
    if (javaAnrStack == null) {
      JsonDataException exception = Util.missingProperty("javaAnrStack", "javaAnrStack", reader);
      Intrinsics.checkNotNullExpressionValue(exception,
          "missingProperty(\"javaAnr…ack\",\n            reader)");
      throw exception;
    }
    if (nativeAnrTrace == null) {
      JsonDataException exception = Util.missingProperty("nativeAnrTrace", "nativeAnrTrace", reader);
      Intrinsics.checkNotNullExpressionValue(exception,
          "missingProperty(\"nativeA…\"nativeAnrTrace\", reader)");
      throw exception;
    }
    return new AnrData(javaAnrStack, nativeAnrTrace);
  }

  @Override
  public void toJson(JsonWriter writer, AnrData value) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    // Null values are rejected, so callers must wrap the adapter with nullSafe() to write them.
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("javaAnrStack");
    stringAdapter.toJson(writer, value.getJavaAnrStack());
    writer.name("nativeAnrTrace");
    stringAdapter.toJson(writer, value.getNativeAnrTrace());
    writer.endObject();
  }

  @Override
  public String toString() {
    // Returns a fixed label naming the target type; the capacity only presizes the builder.
    StringBuilder stringBuilder = new StringBuilder(39);
    stringBuilder.append("GeneratedJsonAdapter(AnrData)");
    String result = stringBuilder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }
}
