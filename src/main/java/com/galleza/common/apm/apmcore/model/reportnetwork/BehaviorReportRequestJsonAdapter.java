/*
 * Reads and writes a BehaviorReportRequest as a JSON object with one required property, data, a
 * list of BehaviorReportData. The constructor makes the name table and the list adapter; fromJson
 * and toJson use both. Reading skips unknown names and rejects data when it is JSON null or
 * absent. Writing always emits the single data property.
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

public final class BehaviorReportRequestJsonAdapter extends JsonAdapter {
    /**
     * Holds the single name data at index 0; every other name makes selectName return -1.
     */
    public final JsonReader.Options options;

    /**
     * The list adapter reads the whole JSON array, and each element goes through Moshi's adapter
     * for BehaviorReportData.
     */
    public final JsonAdapter<List<BehaviorReportData>> dataAdapter;

    public BehaviorReportRequestJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        JsonReader.Options options = JsonReader.Options.of("data");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"data\")");
        this.options = options;
        JsonAdapter adapter = moshi.adapter(Types.newParameterizedType(List.class, BehaviorReportData.class), EmptySet.INSTANCE, "data");
        Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Types.newP\u2026      emptySet(), \"data\")");
        this.dataAdapter = adapter;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        // Stays null until data is read, so null after the loop means the key was absent.
        List<BehaviorReportData> data = null;

        reader.beginObject();
        // The outer loop runs once, because the code after the inner loop either returns or
        // throws.
        while (true) {
            while (reader.hasNext()) {
                switch (reader.selectName(this.options)) {
                    case -1:
                        // Unknown name: skip it and its value.
                        reader.skipName();
                        reader.skipValue();
                        break;
                    case 0:
                        data = this.dataAdapter.fromJson(reader);
                        // continue goes on to the next name; a JSON null for data falls through to
                        // the throw below.
                        if (data != null) continue;
                        JsonDataException unexpectedNull = Util.unexpectedNull("data_", "data", reader);
                        Intrinsics.checkNotNullExpressionValue(unexpectedNull, "unexpectedNull(\"data_\", \"data\", reader)");
                        throw unexpectedNull;
                }
            }

            reader.endObject();
            // For example, {"other":[1]} skips the unknown name and then fails here because data
            // was never set.
            if (data == null) {
                JsonDataException missing = Util.missingProperty("data_", "data", reader);
                Intrinsics.checkNotNullExpressionValue(missing, "missingProperty(\"data_\", \"data\", reader)");
                throw missing;
            } else {
                return new BehaviorReportRequest(data);
            }
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        BehaviorReportRequest request = (BehaviorReportRequest) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null request is rejected before anything is written.
        Objects.requireNonNull(request, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("data");
        this.dataAdapter.toJson(writer, request.getData());
        writer.endObject();
    }

    @Override
    public String toString() {
        // Builds the label GeneratedJsonAdapter(BehaviorReportRequest), used only for display.
        StringBuilder builder = new StringBuilder(40);
        builder.append("GeneratedJsonAdapter").append("(").append("BehaviorReportRequest").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
