/*
 * Maps SlaReportRequest to and from a JSON object of the form {"data":[...]}, where data is a list
 * of SlaReportData. The list adapter is requested from Moshi with a parameterized
 * List<SlaReportData> type. Each element is therefore converted by whatever adapter Moshi supplies
 * for SlaReportData. Reading requires the data key with a non-null value and skips every other
 * key.
 */
package com.galleza.common.apm.apmsla.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.internal.Util;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class SlaReportRequestJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<List<SlaReportData>> dataAdapter;

  public SlaReportRequestJsonAdapter(Moshi moshi) {
    super();
    JsonReader.Options opts = JsonReader.Options.of(new String[] { "data" });
    Intrinsics.checkNotNullExpressionValue(opts, "of(\"data\")");
    this.options = opts;
    // Types.newParameterizedType keeps the element type, so Moshi can pick the right element
    // adapter. The cast is unchecked because moshi.adapter returns an adapter for the requested
    // Type.
    @SuppressWarnings("unchecked")
    JsonAdapter<List<SlaReportData>> listAdapter = (JsonAdapter<List<SlaReportData>>) moshi.adapter(
        Types.newParameterizedType(List.class, SlaReportData.class), EmptySet.INSTANCE, "data");
    Intrinsics.checkNotNullExpressionValue(listAdapter, "moshi.adapter(Types.newP…      emptySet(), \"data\")");
    this.dataAdapter = listAdapter;
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    List<SlaReportData> data = null;
    while (reader.hasNext()) {
      int index = reader.selectName(this.options);
      if (index != -1) {
        if (index == 0) {
          @SuppressWarnings("unchecked")
          List<SlaReportData> parsed = (List<SlaReportData>) this.dataAdapter.fromJson(reader);
          if (parsed == null) {
            // The error names the property "data_", while the JSON name given is "data".
            JsonDataException e = Util.unexpectedNull("data_", "data", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"data_\", \"data\", reader)");
            throw e;
          }

          // An empty array [] is accepted as an empty list, and only a null value is rejected.
          data = parsed;
        }
      } else {
        reader.skipName();
        reader.skipValue();
      }
    }
    reader.endObject();
    // The value is null here only when the data key was absent, because a JSON null has already
    // thrown inside the loop.
    if (data == null) {
      JsonDataException e = Util.missingProperty("data_", "data", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"data_\", \"data\", reader)");
      throw e;
    } else {
      return new SlaReportRequest(data);
    }
  }

  /** @noinspection unchecked*/
  @Override
  public void toJson(JsonWriter writer, Object obj) throws IOException {
    SlaReportRequest slaReportRequest = (SlaReportRequest)obj;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(slaReportRequest, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("data");
    // The list is written through dataAdapter, so each element goes through the SlaReportData
    // adapter.
    this.dataAdapter.toJson(writer, slaReportRequest.getData());
    writer.endObject();
  }

  @Override
  public String toString() {
    String result = "GeneratedJsonAdapter(" + "SlaReportRequest" + ')';
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }
}
