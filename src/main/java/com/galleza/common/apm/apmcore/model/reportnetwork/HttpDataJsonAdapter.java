/*
 * Serializes HttpData, made of a body, headers, a method and a url, to and from JSON objects. One
 * String adapter is shared by body, method and url, and headers go through a Map<String, String>
 * adapter; both are built once in the constructor. fromJson collects the four values in any order
 * and skips unknown keys. It then requires every value to be present and non-null before
 * constructing HttpData. toJson writes the values back in the fixed order body, headers, method,
 * url.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import com.squareup.moshi.Types;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;
import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class HttpDataJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<String> stringAdapter;

  public final JsonAdapter<Map<String, String>> headersAdapter;

  public HttpDataJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // Positions 0 to 3 in this table (body, headers, method, url) are the case labels used in
    // fromJson.
    this.options = JsonReader.Options.of("body", "headers", "method",
        "url");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"body\", \"headers\", \"method\",\n      \"url\")");
    // One String adapter is reused for every string field: body, method and url.
    this.stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "body");
    Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl…emptySet(),\n      \"body\")");
    // Headers are decoded as Map<String, String>. A header value that is not a string therefore
    // fails inside the map's value adapter rather than in this class.
    this.headersAdapter = moshi.adapter(Types.newParameterizedType(Map.class, String.class, String.class), EmptySet.INSTANCE, "headers");
    Intrinsics.checkNotNullExpressionValue(headersAdapter, "moshi.adapter(Types.newP…), emptySet(), \"headers\")");
  }

  @Override
  public String toString() {
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(HttpData)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(HttpData)";
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    String body = null;
    // Declared as a raw Map to match the cast at case 1. All four locals stay null until their key
    // is read, and a repeated key keeps the last value.
    Map headers = null;
    String method = null;
    String url = null;
    while(reader.hasNext()) {
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          body = this.stringAdapter.fromJson(reader);
          // The same pattern repeats for each field: a present key whose value comes back null is
          // rejected at once with unexpectedNull, naming both the field and the key.
          if (body == null) {
            JsonDataException e = Util.unexpectedNull("body", "body", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"body\", \"body\",\n            reader)");
            throw e;
          }
          break;
        case 1:
          headers = (Map)this.headersAdapter.fromJson(reader);
          if (headers == null) {
            JsonDataException e = Util.unexpectedNull("headers", "headers", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"headers\", \"headers\", reader)");
            throw e;
          }
          break;
        case 2:
          method = this.stringAdapter.fromJson(reader);
          if (method == null) {
            JsonDataException e = Util.unexpectedNull("method", "method", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"method\",…        \"method\", reader)");
            throw e;
          }
          break;
        case 3:
          url = this.stringAdapter.fromJson(reader);
          if (url == null) {
            JsonDataException e = Util.unexpectedNull("url", "url", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"url\", \"url\", reader)");
            throw e;
          }
          break;
        default:
          break;
      }
    }

    reader.endObject();
    // Missing keys are reported in the fixed order body, headers, method, url. Input containing
    // only a url key therefore fails on body, the first check.
    if (body == null) {
      JsonDataException e = Util.missingProperty("body", "body", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"body\", \"body\", reader)");
      throw e;
    } else if (headers == null) {
      JsonDataException e = Util.missingProperty("headers", "headers", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"headers\", \"headers\", reader)");
      throw e;
    } else if (method == null) {
      JsonDataException e = Util.missingProperty("method", "method", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"method\", \"method\", reader)");
      throw e;
    } else if (url == null) {
      JsonDataException e = Util.missingProperty("url", "url", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"url\", \"url\", reader)");
      throw e;
    } else {
      // Reached only when all four locals are non-null.
      return new HttpData(body, headers, method, url);
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    // A wrong runtime type fails at this cast with ClassCastException. A null value passes the
    // cast and is stopped by requireNonNull below.
    HttpData data = (HttpData) value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(data, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("body");
    // Keys are written in declaration order whatever order they were read in, so a round trip
    // keeps the values but may reorder the keys.
    this.stringAdapter.toJson(writer, data.getBody());
    writer.name("headers");
    this.headersAdapter.toJson(writer, data.getHeaders());
    writer.name("method");
    this.stringAdapter.toJson(writer, data.getMethod());
    writer.name("url");
    this.stringAdapter.toJson(writer, data.getUrl());
    writer.endObject();
  }
}
