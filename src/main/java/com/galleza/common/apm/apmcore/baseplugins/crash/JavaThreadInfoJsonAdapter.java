/*
 * Moshi JSON adapter for JavaThreadInfo, an object with a required long index and required name
 * and contents strings. fromJson collects the three values from known keys, skips any others, and
 * builds the object only after every one is present and non-null. toJson writes index, name and
 * contents in that order.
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

public final class JavaThreadInfoJsonAdapter extends JsonAdapter<JavaThreadInfo> {
  public final JsonReader.Options options;

  /**
   * Adapter for primitive long. Its result is held in a boxed Long while reading, so that null can
   * mean the key has not been seen yet.
   */
  public final JsonAdapter<Long> longAdapter;

  /**
   * Shared by name and contents.
   */
  public final JsonAdapter<String> stringAdapter;

  public JavaThreadInfoJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // The option order fixes the switch cases: 0 is index, 1 is name and 2 is contents.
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
  public JavaThreadInfo fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    Long index = null;
    String name = null;
    String contents = null;

    while (reader.hasNext()) {
      switch (reader.selectName(options)) {
        case -1:
        // Unknown keys and their values are skipped, so extra fields are ignored.
        reader.skipName();
        reader.skipValue();
        break;
        case 0:
        index = longAdapter.fromJson(reader);
        // A present but null value fails immediately; a repeated key simply overwrites the earlier
        // value.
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
    // Missing keys are checked in the order index, name, contents, so only the first absent one is
    // reported. For example, {"index":3,"name":"main","contents":"at x"} yields JavaThreadInfo(3,
    // "main", "at x"), while {"name":"main"} fails on index.
    if (index == null) {
      JsonDataException exception = Util.missingProperty("index", "index", reader);
      Intrinsics.checkNotNullExpressionValue(exception,
          "missingProperty(\"index\", \"index\", reader)");
      throw exception;
    } else {
      // Unboxed only after the null check above, so this conversion cannot throw.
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
        return new JavaThreadInfo(longValue, name, contents);
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, JavaThreadInfo value) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    // A null value is rejected; wrap the adapter with nullSafe() to write nulls.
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
    StringBuilder stringBuilder = new StringBuilder(42);
    stringBuilder.append("GeneratedJsonAdapter(JavaThreadInfo)");
    String result = stringBuilder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }
}
