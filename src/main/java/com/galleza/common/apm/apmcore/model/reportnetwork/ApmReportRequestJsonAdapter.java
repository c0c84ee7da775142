/*
 * Reads and writes an ApmReportRequest as a JSON object with one required property, data, which
 * holds a list of ApmReportData. The constructor sets up the name table and a list adapter that
 * fromJson and toJson share. List elements are handled by whatever adapter Moshi supplies for
 * ApmReportData. Unknown names are skipped, and a null or missing data list ends in a
 * JsonDataException.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import com.squareup.moshi.Types;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class ApmReportRequestJsonAdapter extends JsonAdapter{
    public final JsonAdapter<List<ApmReportData>> dataAdapter;
    public final JsonReader.Options options;

    public ApmReportRequestJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        // A one-name table: data is index 0, and every other name yields -1.
        options = JsonReader.Options.of("data");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"data\")");

        // The list adapter is requested with an empty qualifier set, so Moshi builds it from the
        // element type alone.
        dataAdapter = moshi.adapter(Types.newParameterizedType(List.class, ApmReportData.class), EmptySet.INSTANCE, "data");
        Intrinsics.checkNotNullExpressionValue(dataAdapter, "moshi.adapter(Types.newP\u2026      emptySet(), \"data\")");
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        reader.beginObject();
        List<ApmReportData> data = null;
        // Names may repeat; a later data entry replaces the list read from an earlier one.
        while (reader.hasNext()) {
            switch (reader.selectName(options)) {
                case -1:
                    // Unknown name: skip it and its value.
                    reader.skipName();
                    reader.skipValue();
                    break;
                case 0:
                    data = dataAdapter.fromJson(reader);
                    // An explicit JSON null is rejected here at once, while a missing key is
                    // caught after the object ends. Both errors name the property data_ with JSON
                    // name data.
                    if (data == null) {
                        JsonDataException unexpectedNull = Util.unexpectedNull("data_", "data", reader);
                        Intrinsics.checkNotNullExpressionValue(unexpectedNull, "unexpectedNull(\"data_\", \"data\", reader)");
                        throw unexpectedNull;
                    }
                    break;
                // This branch is not reached, because a one-name table makes selectName return
                // only -1 or 0.
                default:
                    break;

            }
        }
        reader.endObject();
        // For example, {} or {"other":1} reaches this point with data still null and fails.
        if (data == null) {
            JsonDataException missing = Util.missingProperty("data_", "data", reader);
            Intrinsics.checkNotNullExpressionValue(missing, "missingProperty(\"data_\", \"data\", reader)");
            throw missing;
        }
        return new ApmReportRequest(data);
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        ApmReportRequest value = (ApmReportRequest) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null request is rejected before the object is opened on the writer.
        Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("data");
        dataAdapter.toJson(writer, value.getData());
        writer.endObject();
    }

    @Override
    public String toString() {
        // Builds the label GeneratedJsonAdapter(ApmReportRequest); 40 is only the starting
        // capacity, and the builder grows if the text is longer.
        StringBuilder builder = new StringBuilder(40);
        builder.append("GeneratedJsonAdapter").append("(").append("ApmReportRequest").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
