/*
 * Reads and writes LagData as a JSON object with the single string key javaAnrStack, using Moshi.
 * The constructor prepares the key options and a String adapter. fromJson walks the object's keys,
 * keeps javaAnrStack, skips all others, and then requires that the key was present. toJson writes
 * that one key back through the same String adapter.
 */
package com.galleza.common.apm.apmlag.model;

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

public final class LagDataJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<String> javaAnrStackAdapter;

  public LagDataJsonAdapter(Moshi moshi) {
    super();
    JsonReader.Options opts = JsonReader.Options.of(new String[] { "javaAnrStack" });
    Intrinsics.checkNotNullExpressionValue(opts, "of(\"javaAnrStack\")");
    this.options = opts;
    JsonAdapter<String> stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "javaAnrStack");
    Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl…(),\n      \"javaAnrStack\")");
    this.javaAnrStackAdapter = stringAdapter;
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    String javaAnrStack = null;
    while (reader.hasNext()) {
      // selectName returns 0 for javaAnrStack and -1 for any other name.
      int index = reader.selectName(this.options);
      if (index != -1) {
        if (index == 0) {
          javaAnrStack = (String)this.javaAnrStackAdapter.fromJson(reader);
          // An explicit "javaAnrStack":null fails here with unexpectedNull, which is a different
          // error from the one for a missing key.
          if (javaAnrStack == null) {
            JsonDataException e = Util.unexpectedNull("javaAnrStack", "javaAnrStack", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"javaAnrS…, \"javaAnrStack\", reader)");
            throw e;
          }
        }
      } else {
        reader.skipName();
        reader.skipValue();
      }
    }
    reader.endObject();
    // Input such as {} or {"other":1} reaches this point with javaAnrStack still null and fails
    // with missingProperty.
    if (javaAnrStack == null) {
      JsonDataException e = Util.missingProperty("javaAnrStack", "javaAnrStack", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"javaAnr…ack\",\n            reader)");
      throw e;
    } else {
      return new LagData((String)javaAnrStack);
    }
  }

  /** @noinspection unchecked*/
  @Override
  public void toJson(JsonWriter writer, Object obj) throws IOException {
    LagData lagData = (LagData)obj;
    Intrinsics.checkNotNullParameter(writer, "writer");
    // Null objects are refused, and nullable output needs a nullSafe() wrapper around this
    // adapter.
    Objects.requireNonNull(lagData, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("javaAnrStack");
    this.javaAnrStackAdapter.toJson(writer, lagData.getJavaAnrStack());
    writer.endObject();
  }

  @Override
  public String toString() {
    // Yields "GeneratedJsonAdapter(LagData)".
    String result = "GeneratedJsonAdapter(" + "LagData" + ')';
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }
}
