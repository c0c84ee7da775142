/*
 * Maps a ConfigRequest to and from a JSON object with app_name, sdk_version, session and key. The
 * constructor builds the four-name table and three delegates: a String adapter used for both
 * app_name and sdk_version, a separate String adapter for session, and a list-of-String adapter
 * for key. fromJson collects the properties in any order and skips unknown names. It then needs
 * app_name, sdk_version and key to be present and non-null, while session may be missing or null.
 * toJson always writes all four names in table order.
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

public final class ConfigRequestJsonAdapter extends JsonAdapter {

    public final JsonReader.Options options;

    /**
     * Used for app_name and for sdk_version when reading and when writing, since both are plain
     * strings without qualifiers.
     */
    public final JsonAdapter<String> appNameAdapter;

    /**
     * Delegate for session, the only nullable string property of the request.
     */
    public final JsonAdapter<String> sessionAdapter;

    /**
     * Reads and writes key as a JSON array of strings.
     */
    public final JsonAdapter<List<String>> keyAdapter;

    public ConfigRequestJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        // Indices 0 to 3 follow this order and match cases 0 to 3 in fromJson, so changing the
        // order means renumbering the switch.
        JsonReader.Options options = JsonReader.Options.of("app_name", "sdk_version", "session", "key");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"app_name\", \"sdk_vers\u2026,\n      \"session\", \"key\")");
        this.options = options;
        JsonAdapter stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "appName");
        Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl\u2026tySet(),\n      \"appName\")");
        this.appNameAdapter = stringAdapter;
        JsonAdapter<String> adapter = moshi.adapter(String.class, EmptySet.INSTANCE, "session");
        Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(String::cl\u2026   emptySet(), \"session\")");
        this.sessionAdapter = adapter;
        JsonAdapter listAdapter = moshi.adapter(Types.newParameterizedType(List.class, String.class), EmptySet.INSTANCE, "key");
        Intrinsics.checkNotNullExpressionValue(listAdapter, "moshi.adapter(Types.newP\u2026 emptySet(),\n      \"key\")");
        this.keyAdapter = listAdapter;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        // All four start null, so after the loop null means either absent or, for session, an
        // explicit null.
        String appName = null;
        String sdkVersion = null;
        String session = null;
        List<String> key = null;

        reader.beginObject();
        // The outer loop runs once, because every path after the inner loop returns or throws.
        while (true) {
            while (reader.hasNext()) {
                switch (reader.selectName(this.options)) {
                    case -1:
                        // Unknown name: skip it and its value.
                        reader.skipName();
                        reader.skipValue();
                        break;
                    case 0:
                        appName = this.appNameAdapter.fromJson(reader);
                        // continue goes on to the next name; a JSON null for app_name falls
                        // through to the throw.
                        if (appName != null) continue;
                        JsonDataException appNameNull = Util.unexpectedNull("appName", "app_name", reader);
                        Intrinsics.checkNotNullExpressionValue(appNameNull, "unexpectedNull(\"appName\"\u2026      \"app_name\", reader)");
                        throw appNameNull;
                    case 1:
                        // sdk_version is decoded with the same String adapter as app_name.
                        sdkVersion = this.appNameAdapter.fromJson(reader);
                        if (sdkVersion == null) {
                            JsonDataException sdkVersionNull = Util.unexpectedNull("sdkVersion", "sdk_version", reader);
                            Intrinsics.checkNotNullExpressionValue(sdkVersionNull, "unexpectedNull(\"sdkVersi\u2026   \"sdk_version\", reader)");
                            throw sdkVersionNull;
                        }
                        break;
                    case 2:
                        // session is not checked, so a JSON null or an absent key both leave it
                        // null.
                        session = this.sessionAdapter.fromJson(reader);
                        break;
                    case 3:
                        key = this.keyAdapter.fromJson(reader);
                        // An explicit null for key is rejected here, while a missing key is caught
                        // after endObject.
                        if (key == null) {
                            JsonDataException keyNull = Util.unexpectedNull("key", "key",
                                    reader);
                            Intrinsics.checkNotNullExpressionValue(keyNull, "unexpectedNull(\"key\", \"key\",\n            reader)");
                            throw keyNull;
                        }
                }
            }

            reader.endObject();
            // Checks run in the order app_name, sdk_version, key, and only the first missing one
            // is reported. For example, {"session":"s"} fails on app_name, and
            // {"app_name":"a","sdk_version":"1"} fails on key.
            if (appName == null) {
                JsonDataException appNameMissing = Util.missingProperty("appName", "app_name", reader);
                Intrinsics.checkNotNullExpressionValue(appNameMissing, "missingProperty(\"appName\", \"app_name\", reader)");
                throw appNameMissing;
            } else if (sdkVersion == null) {
                JsonDataException sdkVersionMissing = Util.missingProperty("sdkVersion", "sdk_version", reader);
                Intrinsics.checkNotNullExpressionValue(sdkVersionMissing, "missingProperty(\"sdkVers\u2026\", \"sdk_version\", reader)");
                throw sdkVersionMissing;
            } else if (key == null) {
                JsonDataException keyMissing = Util.missingProperty("key", "key", reader);
                Intrinsics.checkNotNullExpressionValue(keyMissing, "missingProperty(\"key\", \"key\", reader)");
                throw keyMissing;
            } else {
                // session is the one argument that may still be null here.
                return new ConfigRequest(appName, sdkVersion, session, key);
            }
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        ConfigRequest request = (ConfigRequest) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null request is rejected before the object is opened, so nothing partial is written.
        Objects.requireNonNull(request, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("app_name");
        this.appNameAdapter.toJson(writer, request.getAppName());
        writer.name("sdk_version");
        this.appNameAdapter.toJson(writer, request.getSdkVersion());
        writer.name("session");
        // session is written even when null; the delegate decides how that value appears.
        this.sessionAdapter.toJson(writer, request.getSession());
        writer.name("key");
        this.keyAdapter.toJson(writer, request.getKey());
        writer.endObject();
    }

    @Override
    public String toString() {
        // Builds the label GeneratedJsonAdapter(ConfigRequest), used only for display.
        StringBuilder builder = new StringBuilder(40);
        builder.append("GeneratedJsonAdapter").append("(").append("ConfigRequest").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
