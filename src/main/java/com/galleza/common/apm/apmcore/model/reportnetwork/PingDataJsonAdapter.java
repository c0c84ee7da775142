/*
 * Converts a PingData value to and from a JSON object with a string "host" and an int "times". The
 * constructor asks the given Moshi for one adapter per field type and keeps them alongside the
 * name table. fromJson walks the object's members, collecting each known field into a local, and
 * only after the closing brace checks that both were seen before building the value. toJson writes
 * the two fields back in a fixed order using the same per-field adapters.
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

public final class PingDataJsonAdapter extends JsonAdapter {
  /**
   * Name table matched against member names; the index returned by selectName follows this order,
   * 0 for "host" and 1 for "times".
   */
  public final JsonReader.Options options;

  public final JsonAdapter<String> stringAdapter;

  public final JsonAdapter<Integer> intAdapter;

  public PingDataJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options names = JsonReader.Options.of("host", "times");
    Intrinsics.checkNotNullExpressionValue(names, "of(\"host\", \"times\")");
    this.options = names;
    EmptySet emptySet = EmptySet.INSTANCE;
    JsonAdapter<String> hostAdapter = moshi.adapter(String.class, emptySet, "host");
    Intrinsics.checkNotNullExpressionValue(hostAdapter, "moshi.adapter(String::cl…emptySet(),\n      \"host\")");
    this.stringAdapter = hostAdapter;
    // int.class requests the primitive int adapter; the value read is unboxed with intValue()
    // before PingData is constructed.
    JsonAdapter<Integer> timesAdapter = moshi.adapter(int.class, emptySet, "times");
    Intrinsics.checkNotNullExpressionValue(timesAdapter, "moshi.adapter(Int::class…ava, emptySet(), \"times\")");
    this.intAdapter = timesAdapter;
  }

  @Override
  public Object fromJson(JsonReader jsonReader) throws IOException {
    Intrinsics.checkNotNullParameter(jsonReader, "reader");
    jsonReader.beginObject();
    String str = null;
    Integer num = null;
    // Fields may come in any order; if a key appears twice, the later value overwrites the earlier
    // one.
    while (jsonReader.hasNext()) {
      int index = jsonReader.selectName(this.options);
      // selectName leaves an unmatched name unread, so it is skipped before its value; unknown
      // members are thus ignored.
      if (index == -1) {
        jsonReader.skipName();
        jsonReader.skipValue();
      } else if (index == 0) {
        // An explicit JSON null is rejected at once with an error naming the field, rather than
        // being treated as absent.
        str = this.stringAdapter.fromJson(jsonReader);
        if (str == null) {
          JsonDataException error = Util.unexpectedNull("host", "host", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"host\", \"host\",\n            reader)");
          throw error;
        }
      } else if (index == 1) {
        num = this.intAdapter.fromJson(jsonReader);
        if (num == null) {
          JsonDataException error = Util.unexpectedNull("times", "times", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"times\", …mes\",\n            reader)");
          throw error;
        }
      }
    }
    jsonReader.endObject();
    // Required checks run after the object is closed, host first, so {"times":2} fails on host and
    // {"host":"a"} fails on times; {"host":"a","times":2,"x":1} gives PingData("a", 2).
    if (str == null) {
      JsonDataException error = Util.missingProperty("host", "host", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"host\", \"host\", reader)");
      throw error;
    } else if (num != null) {
      return new PingData(str, num.intValue());
    } else {
      JsonDataException error = Util.missingProperty("times", "times", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"times\", \"times\", reader)");
      throw error;
    }
  }

  @Override
  public void toJson(JsonWriter jsonWriter, Object obj) throws IOException {
    PingData pingData = (PingData) obj;
    Intrinsics.checkNotNullParameter(jsonWriter, "writer");
    // A null value is refused with a NullPointerException; callers wanting null output must wrap
    // the adapter with nullSafe().
    Objects.requireNonNull(pingData, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    jsonWriter.beginObject();
    jsonWriter.name("host");
    this.stringAdapter.toJson(jsonWriter, pingData.getHost());
    jsonWriter.name("times");
    this.intAdapter.toJson(jsonWriter, Integer.valueOf(pingData.getTimes()));
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Returns a fixed label naming the handled type, which is what appears when the adapter is
    // printed or logged.
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(PingData)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(PingData)";
  }
}
