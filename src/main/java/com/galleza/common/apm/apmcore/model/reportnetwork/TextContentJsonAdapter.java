/*
 * Converts a TextContent to and from a JSON object with one required string member, "content".
 * fromJson reads the member if present, rejects an explicit null, ignores all other members, and
 * throws if "content" never appeared. toJson writes the single member back.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import java.io.IOException;
import java.util.Objects;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class TextContentJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<String> stringAdapter;

  public TextContentJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // With a single name, selectName returns 0 for "content" and -1 for anything else.
    JsonReader.Options names = JsonReader.Options.of("content");
    Intrinsics.checkNotNullExpressionValue(names, "of(\"content\")");
    this.options = names;
    JsonAdapter<String> contentAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "content");
    Intrinsics.checkNotNullExpressionValue(contentAdapter, "moshi.adapter(String::cl…tySet(),\n      \"content\")");
    this.stringAdapter = contentAdapter;
  }

  @Override
  public Object fromJson(JsonReader jsonReader) throws IOException {
    Intrinsics.checkNotNullParameter(jsonReader, "reader");
    jsonReader.beginObject();
    String str = null;
    while (jsonReader.hasNext()) {
      int index = jsonReader.selectName(this.options);
      // The unmatched name is not consumed by selectName, hence skipName before skipValue.
      if (index == -1) {
        jsonReader.skipName();
        jsonReader.skipValue();
      } else if (index == 0) {
        // With duplicates the last "content" wins.
        str = this.stringAdapter.fromJson(jsonReader);
        if (str == null) {
          JsonDataException error = Util.unexpectedNull("content", "content", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"content\"…       \"content\", reader)");
          throw error;
        }
      }
    }
    jsonReader.endObject();
    // {"content":"hi","x":1} yields TextContent("hi"); {} throws a missing-property error naming
    // "content".
    if (str != null) {
      return new TextContent(str);
    }
    JsonDataException error = Util.missingProperty("content", "content", jsonReader);
    Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"content\", \"content\", reader)");
    throw error;
  }

  @Override
  public void toJson(JsonWriter jsonWriter, Object obj) throws IOException {
    TextContent textContent = (TextContent) obj;
    Intrinsics.checkNotNullParameter(jsonWriter, "writer");
    // The value must be non-null unless the adapter is wrapped in nullSafe().
    Objects.requireNonNull(textContent, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    jsonWriter.beginObject();
    jsonWriter.name("content");
    this.stringAdapter.toJson(jsonWriter, textContent.getContent());
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Fixed label naming the handled type, shown when the adapter is printed.
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(TextContent)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(TextContent)";
  }
}
