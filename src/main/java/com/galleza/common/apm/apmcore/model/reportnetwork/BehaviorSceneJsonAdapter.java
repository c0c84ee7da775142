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

/**
 * Reads and writes BehaviorScene. The JSON name "event" maps to sceneName, which must be present
 * and non-null.
 */
public final class BehaviorSceneJsonAdapter extends JsonAdapter {
    public final JsonAdapter<String> sceneNameAdapter;
    public final JsonReader.Options options;

    public BehaviorSceneJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        // Only "event" is matched. An input key spelled sceneName is treated as unknown and
        // skipped.
        options = JsonReader.Options.of("event");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"event\")");
        sceneNameAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "sceneName");
        Intrinsics.checkNotNullExpressionValue(sceneNameAdapter, "moshi.adapter(String::cl\u2026Set(),\n      \"sceneName\")");
    }

    @Override
    public Object fromJson(JsonReader reader) {
        Intrinsics.checkNotNullParameter(reader, "reader");
        reader.d();
        String sceneName = null;

        while (reader.k()) {
            switch (reader.J(options)) {
                case -1:
                    // Unknown name: skip it and its value.
                    reader.N();
                    reader.S();
                    break;
                // There is no break because this is the last case. A case added below it would
                // need one.
                case 0:
                    sceneName = sceneNameAdapter.fromJson(reader);
                    if (sceneName == null) {
                        JsonDataException unexpectedNull = Util.k("sceneName", "event", reader);
                        Intrinsics.checkNotNullExpressionValue(unexpectedNull, "unexpectedNull(\"sceneNam\u2026         \"event\", reader)");
                        throw unexpectedNull;
                    }
            }
        }

        // A missing "event" is detected only after the whole object is consumed.
        reader.f();
        if (sceneName == null) {
            JsonDataException missing = Util.e("sceneName", "event", reader);
            Intrinsics.checkNotNullExpressionValue(missing, "missingProperty(\"sceneName\", \"event\", reader)");
            throw missing;
        } else {
            return new BehaviorScene(sceneName);
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) {
        BehaviorScene scene = (BehaviorScene) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        Objects.requireNonNull(scene, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.d();
        // This key must stay "event" for written output to read back.
        writer.u("event");
        sceneNameAdapter.toJson(writer, scene.getSceneName());
        writer.g();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(40);
        builder.append("GeneratedJsonAdapter").append("(").append("BehaviorScene").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
