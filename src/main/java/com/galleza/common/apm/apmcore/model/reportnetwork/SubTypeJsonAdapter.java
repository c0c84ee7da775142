/*
 * Reads and writes a SubType as a JSON object with three required members: a string "type", a long
 * "period" and an int "quantity". The constructor obtains one adapter per member type from Moshi.
 * fromJson records each member into a nullable local, rejects explicit nulls immediately, and
 * after the object closes requires all three in the order type, period, quantity before
 * constructing the value. toJson writes the three members back in that same order.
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

public final class SubTypeJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<String> stringAdapter;

  public final JsonAdapter<Long> longAdapter;

  public final JsonAdapter<Integer> intAdapter;

  public SubTypeJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // Index order 0 type, 1 period, 2 quantity is what fromJson's branches test against.
    JsonReader.Options names = JsonReader.Options.of("type", "period", "quantity");
    Intrinsics.checkNotNullExpressionValue(names, "of(\"type\", \"period\", \"quantity\")");
    this.options = names;
    EmptySet emptySet = EmptySet.INSTANCE;
    JsonAdapter<String> typeAdapter = moshi.adapter(String.class, emptySet, "type");
    Intrinsics.checkNotNullExpressionValue(typeAdapter, "moshi.adapter(String::cl…emptySet(),\n      \"type\")");
    this.stringAdapter = typeAdapter;
    // Long.TYPE and Integer.TYPE request primitive adapters; the values are unboxed with
    // longValue() and intValue() before construction.
    JsonAdapter<Long> periodAdapter = moshi.adapter(Long.TYPE, emptySet, "period");
    Intrinsics.checkNotNullExpressionValue(periodAdapter, "moshi.adapter(Long::clas…va, emptySet(), \"period\")");
    this.longAdapter = periodAdapter;
    JsonAdapter<Integer> quantityAdapter = moshi.adapter(Integer.TYPE, emptySet, "quantity");
    Intrinsics.checkNotNullExpressionValue(quantityAdapter, "moshi.adapter(Int::class…, emptySet(), \"quantity\")");
    this.intAdapter = quantityAdapter;
  }

  @Override
  public Object fromJson(JsonReader jsonReader) throws IOException {
    Intrinsics.checkNotNullParameter(jsonReader, "reader");
    jsonReader.beginObject();
    String str = null;
    // Boxed locals let null mean "not seen yet", since 0 is a valid period or quantity.
    Long period = null;
    Integer num = null;
    while (jsonReader.hasNext()) {
      int index = jsonReader.selectName(this.options);
      // Unmatched names stay unread after selectName, so both name and value are skipped.
      if (index == -1) {
        jsonReader.skipName();
        jsonReader.skipValue();
      } else if (index == 0) {
        str = this.stringAdapter.fromJson(jsonReader);
        if (str == null) {
          JsonDataException error = Util.unexpectedNull("type", "type", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"type\", \"type\",\n            reader)");
          throw error;
        }
      } else if (index == 1) {
        // A second "period" key replaces the first.
        period = this.longAdapter.fromJson(jsonReader);
        if (period == null) {
          JsonDataException error = Util.unexpectedNull("period", "period", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"period\",…iod\",\n            reader)");
          throw error;
        }
      } else if (index == 2) {
        num = this.intAdapter.fromJson(jsonReader);
        if (num == null) {
          JsonDataException error = Util.unexpectedNull("quantity", "quantity", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"quantity…      \"quantity\", reader)");
          throw error;
        }
      }
    }
    jsonReader.endObject();
    // The first missing member in the order type, period, quantity is reported; {"quantity":1}
    // fails on "type" even though "period" is also absent.
    if (str == null) {
      JsonDataException error = Util.missingProperty("type", "type", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"type\", \"type\", reader)");
      throw error;
    } else if (period == null) {
      JsonDataException error = Util.missingProperty("period", "period", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"period\", \"period\", reader)");
      throw error;
    } else {
      long longValue = period.longValue();
      if (num != null) {
        // Example: {"type":"a","period":60,"quantity":2} gives SubType("a", 60, 2).
        return new SubType(str, longValue, num.intValue());
      }
      JsonDataException error = Util.missingProperty("quantity", "quantity", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"quantity\", \"quantity\", reader)");
      throw error;
    }
  }

  @Override
  public void toJson(JsonWriter jsonWriter, Object obj) throws IOException {
    SubType subType = (SubType) obj;
    Intrinsics.checkNotNullParameter(jsonWriter, "writer");
    // A null value is refused; wrap with nullSafe() for null output.
    Objects.requireNonNull(subType, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    jsonWriter.beginObject();
    jsonWriter.name("type");
    this.stringAdapter.toJson(jsonWriter, subType.getType());
    jsonWriter.name("period");
    this.longAdapter.toJson(jsonWriter, Long.valueOf(subType.getPeriod()));
    jsonWriter.name("quantity");
    this.intAdapter.toJson(jsonWriter, Integer.valueOf(subType.getQuantity()));
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Fixed label naming the handled type, shown when the adapter is printed.
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(SubType)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(SubType)";
  }
}
