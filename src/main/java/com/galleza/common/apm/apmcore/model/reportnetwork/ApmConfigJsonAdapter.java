/*
 * Converts the APM configuration object between JSON and ApmConfig with Moshi. It maps
 * is_open_switch to isOpen, allowed_report_types to allowedReportTypes and user_info_list to
 * behaviorScenes. The constructor builds the name table and one delegate adapter per field type,
 * and fromJson and toJson both rely on them. The order of names in options fixes the index
 * selectName returns for each one. Reading accepts the fields in any order, skips unknown names
 * and then checks the two required ones; writing emits all three names in a fixed order.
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

public final class ApmConfigJsonAdapter extends JsonAdapter {
    /**
     * Indices 0, 1 and 2 of this table match the switch cases in fromJson, so reordering the names
     * means renumbering those cases.
     */
    public final JsonReader.Options options;

    /**
     * Delegate for is_open_switch, requested for the primitive int type with an empty qualifier
     * set.
     */
    public final JsonAdapter<Integer> isOpenAdapter;

    /**
     * Delegate for allowed_report_types; it reads the whole JSON array and relies on Moshi's
     * adapter for each SubType element.
     */
    public final JsonAdapter<List<SubType>> allowedReportTypesAdapter;

    /**
     * Delegate for user_info_list, read and written as a list of BehaviorScene.
     */
    public final JsonAdapter<List<BehaviorScene>> behaviorScenesAdapter;

    public ApmConfigJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        JsonReader.Options options = JsonReader.Options.of("is_open_switch", "allowed_report_types", "user_info_list");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"is_open_switch\",\n   \u2026types\", \"user_info_list\")");
        this.options = options;
        JsonAdapter adapter = moshi.adapter(int.class, EmptySet.INSTANCE, "isOpen");
        Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Int::class\u2026va, emptySet(), \"isOpen\")");
        this.isOpenAdapter = adapter;
        JsonAdapter adapter2 = moshi.adapter(Types.newParameterizedType(List.class, SubType.class), EmptySet.INSTANCE, "allowedReportTypes");
        Intrinsics.checkNotNullExpressionValue(adapter2, "moshi.adapter(Types.newP\u2026    \"allowedReportTypes\")");
        this.allowedReportTypesAdapter = adapter2;
        JsonAdapter adapter3 = moshi.adapter(Types.newParameterizedType(List.class, BehaviorScene.class), EmptySet.INSTANCE, "behaviorScenes");
        Intrinsics.checkNotNullExpressionValue(adapter3, "moshi.adapter(Types.newP\u2026ySet(), \"behaviorScenes\")");
        this.behaviorScenesAdapter = adapter3;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        // Each local stays null until its name is seen, so null after the loop means the property
        // was absent; the checks after endObject rely on this.
        Integer isOpen = null;
        List<SubType> allowedReportTypes = null;
        List<BehaviorScene> behaviorScenes = null;

        reader.beginObject();
        // The outer loop runs once, because every path after the inner loop either returns or
        // throws.
        while (true) {
            while (reader.hasNext()) {
                // selectName returns the position of the next name in options, or -1 when the name
                // is not one of them.
                switch (reader.selectName(this.options)) {
                    case -1:
                        // Unknown name: skip it and its value.
                        reader.skipName();
                        reader.skipValue();
                        break;
                    case 0:
                        isOpen = this.isOpenAdapter.fromJson(reader);
                        // continue goes on to the next name, while a null result for
                        // is_open_switch falls through to the throw below.
                        if (isOpen != null) continue;
                        JsonDataException exp1 = Util.unexpectedNull("isOpen", "is_open_switch", reader);
                        Intrinsics.checkNotNullExpressionValue(exp1, "unexpectedNull(\"isOpen\",\u2026\"is_open_switch\", reader)");
                        throw exp1;
                    case 1:
                        allowedReportTypes = this.allowedReportTypesAdapter.fromJson(reader);
                        // A JSON null for allowed_report_types is rejected at once, before the
                        // rest of the object is read.
                        if (allowedReportTypes != null) continue;
                        JsonDataException exp2 = Util.unexpectedNull("allowedReportTypes", "allowed_report_types", reader);
                        Intrinsics.checkNotNullExpressionValue(exp2, "unexpectedNull(\"allowedR\u2026ed_report_types\", reader)");
                        throw exp2;
                    case 2:
                        // user_info_list is optional: a null value or an absent key leaves
                        // behaviorScenes null, and it is passed on as read.
                        behaviorScenes = this.behaviorScenesAdapter.fromJson(reader);
                        break;
                }
            }

            reader.endObject();
            // isOpen is checked before allowedReportTypes, so an object missing both reports only
            // is_open_switch. For example, {"is_open_switch":1} passes this check and then fails
            // on allowed_report_types.
            if (isOpen == null) {
                JsonDataException exp3 = Util.missingProperty("isOpen", "is_open_switch", reader);
                Intrinsics.checkNotNullExpressionValue(exp3, "missingProperty(\"isOpen\"\u2026\"is_open_switch\", reader)");
                throw exp3;
            } else {
                // Unboxing is safe here because the null case has already thrown.
                int isOpenValue = isOpen;
                if (allowedReportTypes == null) {
                    JsonDataException exp4 = Util.missingProperty("allowedReportTypes", "allowed_report_types", reader);
                    Intrinsics.checkNotNullExpressionValue(exp4, "missingProperty(\"allowed\u2026ed_report_types\", reader)");
                    throw exp4;
                } else {
                    return new ApmConfig(isOpenValue, allowedReportTypes, behaviorScenes);
                }
            }
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        ApmConfig config = (ApmConfig) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null value is rejected before anything is written, so no half-opened object is left on
        // the writer.
        Objects.requireNonNull(config, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("is_open_switch");
        this.isOpenAdapter.toJson(writer, config.isOpen());
        writer.name("allowed_report_types");
        this.allowedReportTypesAdapter.toJson(writer, config.getAllowedReportTypes());
        writer.name("user_info_list");
        // behaviorScenes is handed to its delegate even when it is null; how that is rendered
        // depends on the delegate and the writer.
        this.behaviorScenesAdapter.toJson(writer, config.getBehaviorScenes());
        writer.endObject();
    }

    @Override
    public String toString() {
        // Returns a fixed label naming the adapter and its target type, for display only.
        String value = "GeneratedJsonAdapter(ApmConfig)";
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
