/*
 * Maps BehaviorClickData to and from a JSON object with the string properties idName and textInfo.
 * One String adapter, made in the constructor, serves both properties when reading and when
 * writing. Neither property is required: an absent or null value leaves the field null, unknown
 * names are skipped, and the constructor gets whatever was read.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class BehaviorClickDataJsonAdapter extends JsonAdapter {
    public final JsonReader.Options options;

    /**
     * Shared by idName and textInfo, since both are strings with no qualifiers.
     */
    public final JsonAdapter<String> idNameAdapter;

    public BehaviorClickDataJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        // idName is index 0 and textInfo index 1, matching the switch cases in fromJson.
        JsonReader.Options options = JsonReader.Options.of("idName", "textInfo");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"idName\", \"textInfo\")");
        this.options = options;
        JsonAdapter adapter = moshi.adapter(String.class, EmptySet.INSTANCE, "idName");
        Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(String::cl\u2026    emptySet(), \"idName\")");
        this.idNameAdapter = adapter;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        // Both locals start null and are passed on unchecked, so a missing key and an explicit
        // null give the same result.
        String idName = null;
        String textInfo = null;

        reader.beginObject();
        // The outer loop runs once, because the code after the inner loop always returns.
        while (true) {
            while (reader.hasNext()) {
                switch (reader.selectName(this.options)) {
                    case -1:
                        // Unknown name: skip it and its value.
                        reader.skipName();
                        reader.skipValue();
                        break;
                    case 0:
                        idName = this.idNameAdapter.fromJson(reader);
                        break;
                    case 1:
                        // textInfo is read with the same String adapter as idName.
                        textInfo = this.idNameAdapter.fromJson(reader);
                        break;
                }
            }

            reader.endObject();
            // There are no presence checks, so {} yields a BehaviorClickData with both fields
            // null.
            return new BehaviorClickData(idName, textInfo);
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        BehaviorClickData data = (BehaviorClickData) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null value is rejected before the object is opened, so no half-written object is left
        // behind.
        Objects.requireNonNull(data, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("idName");
        this.idNameAdapter.toJson(writer, data.getIdName());
        writer.name("textInfo");
        // Both names are always written, and null fields are handed to the String adapter as they
        // are.
        this.idNameAdapter.toJson(writer, data.getTextInfo());
        writer.endObject();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(40);
        builder.append("GeneratedJsonAdapter").append("(").append("BehaviorClickData").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
