/*
 * Converts EnvTraceInfo to and from a JSON object with five required keys: page as a list of
 * strings, memory, disk and fd as strings, and root as a boolean. One String adapter serves all
 * three string fields. An Options table built in the constructor routes each key to its case in
 * fromJson. Reading accepts any key order and skips unknown keys, but any missing or null required
 * value throws JsonDataException. toJson writes the five keys in a fixed order.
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
import java.util.Objects;

import kotlin.collections.EmptySet;

public final class EnvTraceInfoJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;
  public final JsonAdapter<List<String>> pageAdapter;
  /**
   * Shared by memory, disk and fd, though it was requested from Moshi under the field name memory.
   */
  public final JsonAdapter<String> stringAdapter;
  public final JsonAdapter<Boolean> rootAdapter;

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    List page = null;
    String memory = null;
    String disk = null;
    Boolean root = null;
    String fd = null;

    while(reader.hasNext()) {
      // Cases 0 to 4 match page, memory, disk, root and fd in Options.of order; -1 skips the name
      // and value of any other key.
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          page = (List)this.pageAdapter.fromJson(reader);
          // Each required field throws unexpectedNull on an explicit JSON null, naming the field,
          // so {"page":null} fails here before any later keys are read.
          if (page == null) {
            JsonDataException exception = Util.unexpectedNull("page", "page", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"page\",\n            \"page\", reader)");
            throw exception;
          }
          break;
        case 1:
          memory = (String)this.stringAdapter.fromJson(reader);
          if (memory == null) {
            JsonDataException exception = Util.unexpectedNull("memory", "memory", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"memory\",…        \"memory\", reader)");
            throw exception;
          }
          break;
        case 2:
          disk = (String)this.stringAdapter.fromJson(reader);
          if (disk == null) {
            JsonDataException exception = Util.unexpectedNull("disk", "disk", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"disk\", \"disk\",\n            reader)");
            throw exception;
          }
          break;
        case 3:
          // root is held in the Boolean wrapper so that unset (null) can be told apart from false
          // until the checks below.
          root = (Boolean)this.rootAdapter.fromJson(reader);
          if (root == null) {
            JsonDataException exception = Util.unexpectedNull("root", "root", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"root\", \"root\",\n            reader)");
            throw exception;
          }
          break;
        case 4:
          fd = (String)this.stringAdapter.fromJson(reader);
          if (fd == null) {
            JsonDataException exception = Util.unexpectedNull("fd", "fd", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"fd\", \"fd\", reader)");
            throw exception;
          }
      }
    }

    // endObject consumes the closing brace before the presence checks, which go page, memory,
    // disk, root, fd; only the first absent key is reported.
    reader.endObject();
    JsonDataException exception;
    // For {"page":[],"root":true}, page passes and memory is reported as missing, even though disk
    // and fd are absent too.
    if (page == null) {
      exception = Util.missingProperty("page", "page", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"page\", \"page\", reader)");
      throw exception;
    } else if (memory == null) {
      exception = Util.missingProperty("memory", "memory", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"memory\", \"memory\", reader)");
      throw exception;
    } else if (disk == null) {
      exception = Util.missingProperty("disk", "disk", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"disk\", \"disk\", reader)");
      throw exception;
    } else {
      boolean rootValue;
      if (root == null) {
        exception = Util.missingProperty("root", "root", reader);
        Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"root\", \"root\", reader)");
        throw exception;
      } else {
        // Unboxing to boolean happens only after root is known to be non-null.
        rootValue = root;
        if (fd == null) {
          JsonDataException fdException = Util.missingProperty("fd", "fd", reader);
          Intrinsics.checkNotNullExpressionValue(fdException, "missingProperty(\"fd\", \"fd\", reader)");
          throw fdException;
        } else {
          // The raw page list is passed on exactly as the List<String> adapter returned it.
          return new EnvTraceInfo(page, memory, disk, rootValue, fd);
        }
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    EnvTraceInfo info = (EnvTraceInfo)value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    // The null check comes after the cast, which cannot fail on null, so a null value ends here
    // with NullPointerException.
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("page");
    this.pageAdapter.toJson(writer, info.getPage());
    writer.name("memory");
    this.stringAdapter.toJson(writer, info.getMemory());
    writer.name("disk");
    this.stringAdapter.toJson(writer, info.getDisk());
    writer.name("root");
    // getRoot's value is written through the boolean adapter as a JSON true or false.
    this.rootAdapter.toJson(writer, info.getRoot());
    writer.name("fd");
    this.stringAdapter.toJson(writer, info.getFd());
    writer.endObject();
  }

  @Override
  public String toString() {
    // Capacity 45 only presizes the builder; the text is GeneratedJsonAdapter(EnvTraceInfo).
    StringBuilder builder = new StringBuilder(45);
    builder.append("GeneratedJsonAdapter(");
    builder.append("EnvTraceInfo");
    builder.append(')');
    String result = builder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }

  public EnvTraceInfoJsonAdapter(Moshi moshi) {
    super();
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options options = JsonReader.Options.of("page", "memory", "disk", "root", "fd");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"page\", \"memory\", \"disk\", \"root\",\n      \"fd\")");
    this.options = options;
    // Declaring List<String> as a parameterized type makes page's elements parse as strings.
    ParameterizedType pageType = Types.newParameterizedType(List.class, String.class);
    EmptySet set = EmptySet.INSTANCE;
    JsonAdapter adapter = moshi.adapter(pageType, set, "page");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Types.newP\u2026emptySet(),\n      \"page\")");
    this.pageAdapter = adapter;
    Class type = String.class;
    adapter = moshi.adapter(type, set, "memory");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(String::cl…ptySet(),\n      \"memory\")");
    // Stored once and reused for disk and fd, so no separate adapters are requested for them.
    this.stringAdapter = adapter;
    // Boolean.TYPE is the primitive boolean class, matching the unboxed root value the constructor
    // receives.
    type = Boolean.TYPE;
    adapter = moshi.adapter(type, set, "root");
    Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Boolean::c…emptySet(),\n      \"root\")");
    this.rootAdapter = adapter;
  }
}
