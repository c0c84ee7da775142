/*
 * Maps HtsAllowPath to and from a JSON object holding a string path and a long timeout. Both keys
 * are mandatory when reading: an explicit null throws unexpectedNull and an absent key throws
 * missingProperty, both as JsonDataException. Unknown keys are skipped. Writing emits path and
 * then timeout.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class HtsAllowPathJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<String> pathAdapter;

  public final JsonAdapter<Long> timeoutAdapter;

  public HtsAllowPathJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    this.options = JsonReader.Options.of("path", "timeout");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"path\", \"timeout\")");
    this.pathAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "path");
    Intrinsics.checkNotNullExpressionValue(pathAdapter, "moshi.adapter(String::cl…emptySet(),\n      \"path\")");
    // long.class selects Moshi's primitive long adapter. The parsed value is boxed into the Long
    // local used in fromJson.
    this.timeoutAdapter = moshi.adapter(long.class, EmptySet.INSTANCE,
        "timeout");
    Intrinsics.checkNotNullExpressionValue(timeoutAdapter, "moshi.adapter(Long::clas…tySet(),\n      \"timeout\")");
  }

  @Override
  public String toString() {
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(HtsAllowPath)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(HtsAllowPath)";
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    String path = null;
    // Boxed so that null can mean the key has not been seen yet. A later duplicate key replaces
    // the earlier value rather than failing.
    Long timeout = null;
    while(reader.hasNext()) {
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          path = this.pathAdapter.fromJson(reader);
          if (path == null) {
            JsonDataException e = Util.unexpectedNull("path", "path", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"path\", \"path\",\n            reader)");
            throw e;
          }
          break;
        case 1:
          timeout = this.timeoutAdapter.fromJson(reader);
          if (timeout == null) {
            JsonDataException e = Util.unexpectedNull("timeout", "timeout", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"timeout\"…       \"timeout\", reader)");
            throw e;
          }
          break;
        default:
          break;
      }
    }

    reader.endObject();
    // path is checked before timeout, so JSON such as {"x":1} reports the missing path and never
    // reaches the timeout check.
    if (path == null) {
      JsonDataException e = Util.missingProperty("path", "path", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"path\", \"path\", reader)");
      throw e;
    } else if (timeout == null) {
      JsonDataException e = Util.missingProperty("timeout", "timeout", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"timeout\", \"timeout\", reader)");
      throw e;
    } else {
      // Both values are non-null here. timeout is passed as the boxed Long read in the loop.
      return new HtsAllowPath(path,  timeout);
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    // The cast comes before the null check. A value of the wrong type throws ClassCastException,
    // while null reaches requireNonNull and gets the nullSafe() hint.
    HtsAllowPath allowPath = (HtsAllowPath) value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(allowPath, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("path");
    this.pathAdapter.toJson(writer, allowPath.getPath());
    writer.name("timeout");
    this.timeoutAdapter.toJson(writer, allowPath.getTimeout());
    writer.endObject();
  }
}
