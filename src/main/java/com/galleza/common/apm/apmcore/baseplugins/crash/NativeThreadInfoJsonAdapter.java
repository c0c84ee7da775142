/*
 * Moshi JSON adapter for NativeThreadInfo, read and written as an object with a required long
 * index and required name and contents strings. fromJson gathers the values from recognised keys,
 * ignores the rest, and constructs the result only when all three are present and non-null. toJson
 * emits index, name and contents in that fixed order.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash;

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

public final class NativeThreadInfoJsonAdapter extends JsonAdapter<NativeThreadInfo> {
  public final JsonReader.Options options;

  /**
   * Adapter for primitive long. Reading keeps its result in a boxed Long so that null marks a key
   * not yet seen.
   */
  public final JsonAdapter<Long> longAdapter;

  /**
   * Used for both name and contents.
   */
  public final JsonAdapter<String> stringAdapter;

  public NativeThreadInfoJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // Option positions map to the switch cases: 0 is index, 1 is name and 2 is contents.
    JsonReader.Options of = JsonReader.Options.of("index", "name", "contents");
    Intrinsics.checkNotNullExpressionValue(of, "of(\"index\", \"name\", \"contents\")");
    this.options = of;
    JsonAdapter<Long> adapter = moshi.adapter(Long.TYPE, EmptySet.INSTANCE, "index");
    Intrinsics.checkNotNullExpressionValue(adapter,
        "moshi.adapter(Long::clas…ava, emptySet(), \"index\")");
    this.longAdapter = adapter;
    JsonAdapter<String> nameAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "name");
    Intrinsics.checkNotNullExpressionValue(nameAdapter,
        "moshi.adapter(String::cl…emptySet(),\n      \"name\")");
    this.stringAdapter = nameAdapter;
  }

  @Override
  public NativeThreadInfo fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    Long index = null;
    String name = null;
    String contents = null;

    while (reader.hasNext()) {
      switch (reader.selectName(options)) {
        case -1:
        // Unrecognised keys are skipped together with their values.
        reader.skipName();
        reader.skipValue();
        break;
        case 0:
        index = longAdapter.fromJson(reader);
        // An explicit null fails right away; if a key appears twice, the later value replaces the
        // earlier one.
        if (index == null) {
          JsonDataException exception = Util.unexpectedNull("index", "index",
              reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "unexpectedNull(\"index\", …dex\",\n            reader)");
          throw exception;
        }
        break;
        case 1:
        name = stringAdapter.fromJson(reader);
        if (name == null) {
          JsonDataException exception = Util.unexpectedNull("name", "name",
              reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "unexpectedNull(\"name\", \"name\",\n            reader)");
          throw exception;
        }
        break;
        case 2:
        contents = stringAdapter.fromJson(reader);
        if (contents == null) {
          JsonDataException exception = Util.unexpectedNull("contents",
              "contents", reader);
          Intrinsics.checkNotNullExpressionValue(exception,
              "unexpectedNull(\"contents…      \"contents\", reader)");
          throw exception;
        }
        break;
      }
    }

    reader.endObject();
    // Absence is checked in the order index, name, contents, so the first missing key is the one
    // reported. For example, {"index":7,"name":"RenderThread","contents":"#00 pc"} gives
    // NativeThreadInfo(7, "RenderThread", "#00 pc"), and {"index":7} fails on name.
    if (index == null) {
      JsonDataException exception = Util.missingProperty("index", "index", reader);
      Intrinsics.checkNotNullExpressionValue(exception,
          "missingProperty(\"index\", \"index\", reader)");
      throw exception;
    } else {
      // Reached only after index has been checked for null, so this unboxing cannot throw.
      long longValue = index;
      if (name == null) {
        JsonDataException exception = Util.missingProperty("name", "name", reader);
        Intrinsics.checkNotNullExpressionValue(exception,
            "missingProperty(\"name\", \"name\", reader)");
        throw exception;
      } else if (contents == null) {
        JsonDataException exception = Util.missingProperty("contents", "contents", reader);
        Intrinsics.checkNotNullExpressionValue(exception,
            "missingProperty(\"contents\", \"contents\", reader)");
        throw exception;
      } else {
        return new NativeThreadInfo(longValue, name, contents);
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, NativeThreadInfo value) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    // Null values are refused here; callers need nullSafe() to write them.
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("index");
    longAdapter.toJson(writer, value.getIndex());
    writer.name("name");
    stringAdapter.toJson(writer, value.getName());
    writer.name("contents");
    stringAdapter.toJson(writer, value.getContents());
    writer.endObject();
  }

  @Override
  public String toString() {
    // Returns a fixed label naming the target type; the capacity only presizes the builder.
    StringBuilder stringBuilder = new StringBuilder(44);
    stringBuilder.append("GeneratedJsonAdapter(NativeThreadInfo)");
    String result = stringBuilder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }
}
