/*
 * Reads and writes PathConfig as a JSON object with a single path key. Reading never demands the
 * key: an absent path or an explicit null reaches PathConfig as null, and unknown keys are
 * skipped. Writing always emits the path key.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonReader;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class PathConfigJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<String> pathAdapter;

  public PathConfigJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // With only one name, selectName returns 0 for path and -1 for any other key.
    this.options = JsonReader.Options.of("path");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"path\")");
    this.pathAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "path");
    Intrinsics.checkNotNullExpressionValue(pathAdapter, "moshi.adapter(String::cl…      emptySet(), \"path\")");
  }

  @Override
  public String toString() {
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(PathConfig)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(PathConfig)";
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    String path = null;
    while(reader.hasNext()) {
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          // No null check follows, so {"path":null} and {} both produce new PathConfig(null). A
          // repeated path key keeps its last value.
          path = this.pathAdapter.fromJson(reader);
          break;
        default:
          break;
      }
    }

    reader.endObject();
    return new PathConfig(path);
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    // A non-PathConfig value fails at this cast with ClassCastException. null passes the cast and
    // is rejected by requireNonNull.
    PathConfig config = (PathConfig) value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(config, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("path");
    this.pathAdapter.toJson(writer, config.getPath());
    writer.endObject();
  }
}
