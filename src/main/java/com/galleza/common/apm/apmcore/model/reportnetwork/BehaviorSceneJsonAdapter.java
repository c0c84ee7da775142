/*
 * Converts a BehaviorScene to and from JSON; its sceneName field is stored under the name event.
 * The constructor creates the one-name table and a String adapter, which fromJson and toJson
 * share. On reading, unknown names are skipped and event must be present and non-null, or a
 * JsonDataException is thrown. Writing always produces an object holding just event.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class BehaviorSceneJsonAdapter extends JsonAdapter {
    /**
     * Reads and writes the event string; the name sceneName passed to Moshi is the Kotlin property
     * name, not the JSON key.
     */
    public final JsonAdapter<String> sceneNameAdapter;
    public final JsonReader.Options options;

    public BehaviorSceneJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        // event is index 0, the only name fromJson acts on.
        options = JsonReader.Options.of("event");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"event\")");
        sceneNameAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "sceneName");
        Intrinsics.checkNotNullExpressionValue(sceneNameAdapter, "moshi.adapter(String::cl\u2026Set(),\n      \"sceneName\")");
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        reader.beginObject();
        // Null until event is read, which lets the check after endObject detect a missing key.
        String sceneName = null;

        while (reader.hasNext()) {
            switch (reader.selectName(options)) {
                case -1:
                    // Unknown name: skip it and its value.
                    reader.skipName();
                    reader.skipValue();
                    break;
                case 0:
                    sceneName = sceneNameAdapter.fromJson(reader);
                    // An explicit "event": null fails here at once and reports both sceneName and
                    // event.
                    if (sceneName == null) {
                        JsonDataException unexpectedNull = Util.unexpectedNull("sceneName", "event", reader);
                        Intrinsics.checkNotNullExpressionValue(unexpectedNull, "unexpectedNull(\"sceneNam\u2026         \"event\", reader)");
                        throw unexpectedNull;
                    }
            }
        }

        reader.endObject();
        // For example, {"event":"home"} yields a BehaviorScene named home, while {} fails here
        // with a missing-property error.
        if (sceneName == null) {
            JsonDataException missing = Util.missingProperty("sceneName", "event", reader);
            Intrinsics.checkNotNullExpressionValue(missing, "missingProperty(\"sceneName\", \"event\", reader)");
            throw missing;
        } else {
            return new BehaviorScene(sceneName);
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        BehaviorScene scene = (BehaviorScene) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null scene is rejected before the object is opened on the writer.
        Objects.requireNonNull(scene, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("event");
        sceneNameAdapter.toJson(writer, scene.getSceneName());
        writer.endObject();
    }

    @Override
    public String toString() {
        // Builds the label GeneratedJsonAdapter(BehaviorScene), used only for display.
        StringBuilder builder = new StringBuilder(40);
        builder.append("GeneratedJsonAdapter").append("(").append("BehaviorScene").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
