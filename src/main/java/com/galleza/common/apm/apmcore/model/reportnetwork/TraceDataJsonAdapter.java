/*
 * Converts TraceData objects to and from JSON objects with six fields: host and proto as strings,
 * and maxTtl, port, verbose and waittime as ints. The constructor builds a name table and asks the
 * given Moshi for a String adapter and an int adapter, which toJson and fromJson then share across
 * fields. toJson writes all six names in one fixed order. fromJson accepts them in any order,
 * skips unknown names and rejects JSON null for each of the six. After the object closes, it
 * requires each of the six to have appeared before it builds the TraceData.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.collections.EmptySet;
import java.io.IOException;
import kotlin.jvm.internal.Intrinsics;

/**
 * JsonAdapter for [TraceData].
 */
public final class TraceDataJsonAdapter extends JsonAdapter {
    /**
     * Name table whose positions 0 to 5 are the case numbers in fromJson's switch, so reordering
     * the names here without renumbering the cases would store values in the wrong variables.
     */
    public final JsonReader.Options options;
    /**
     * One String adapter serves both host and proto.
     */
    public final JsonAdapter<String> stringAdapter;
    /**
     * Adapter for the primitive int type, shared by maxTtl, port, verbose and waittime.
     */
    public final JsonAdapter<Integer> intAdapter;

    public TraceDataJsonAdapter(Moshi moshi) {
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        JsonReader.Options options = JsonReader.Options.of("host", "maxTtl", "port", "proto", "verbose", "waittime");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"host\", \"maxTtl\", \"po\u2026   \"verbose\", \"waittime\")");
        this.options = options;
        // The last argument names the field in Moshi's error message if the lookup fails; the
        // adapter returned is reused for proto as well.
        JsonAdapter<String> stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "host");
        Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl\u2026emptySet(),\n      \"host\")");
        this.stringAdapter = stringAdapter;
        JsonAdapter<Integer> intAdapter = moshi.adapter(Integer.TYPE, EmptySet.INSTANCE, "maxTtl");
        Intrinsics.checkNotNullExpressionValue(intAdapter, "moshi.adapter(Int::class\u2026va, emptySet(), \"maxTtl\")");
        this.intAdapter = intAdapter;
    }

    @Override
    public void toJson(JsonWriter writer, Object value) throws IOException {
        // The cast runs before any check, so a value of another type fails with
        // ClassCastException, while null passes through to the explicit null test below.
        TraceData value_ = (TraceData)value;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null TraceData is refused rather than written as JSON null; the message points callers
        // to nullSafe(), which wraps this adapter so that null is handled before it gets here.
        if (value_ == null) {
            throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
        }
        // Output order is set by these calls, not by how the object was read. For example, host
        // "a", maxTtl 30, port 80, proto "udp", verbose 0 and waittime 5 give
        // {"host":"a","maxTtl":30,"port":80,"proto":"udp","verbose":0,"waittime":5}.
        writer.beginObject();
        writer.name("host");
        this.stringAdapter.toJson(writer, value_.getHost());
        writer.name("maxTtl");
        this.intAdapter.toJson(writer, value_.getMaxTtl());
        writer.name("port");
        this.intAdapter.toJson(writer, value_.getPort());
        writer.name("proto");
        this.stringAdapter.toJson(writer, value_.getProto());
        writer.name("verbose");
        this.intAdapter.toJson(writer, value_.getVerbose());
        writer.name("waittime");
        this.intAdapter.toJson(writer, value_.getWaittime());
        writer.endObject();
    }

    @Override
    public String toString() {
        Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(TraceData)", "StringBuilder(capacity).\u2026builderAction).toString()");
        return "GeneratedJsonAdapter(TraceData)";
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        reader.beginObject();
        // Each local stays null until its name is read, which lets the checks after the loop tell
        // a missing field from a present one. If a name appears twice, the later value overwrites
        // the earlier.
        Integer maxTtl = null;
        String host = null;
        String proto = null;
        Integer verbose = null;
        Integer waittime = null;
        Integer port = null;
        while (reader.hasNext()) {
            // selectName returns the position of the current name in options, or -1 when the name
            // is none of the six.
            switch(reader.selectName(this.options)) {
            case -1:
                // An unknown pair such as "extra":1 is dropped together with its value, so extra
                // fields never fail the read.
                reader.skipName();
                reader.skipValue();
                break;
            case 0:
                host = (String)this.stringAdapter.fromJson(reader);
                // A JSON null for host is an error rather than being left unset; the exception
                // reports both the property name and the JSON key.
                if (host == null) {
                    JsonDataException exception = Util.unexpectedNull("host", "host", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"host\", \"host\",\n            reader)");
                    throw exception;
                }
                break;
            case 1:
                maxTtl = (Integer)this.intAdapter.fromJson(reader);
                if (maxTtl == null) {
                    JsonDataException exception = Util.unexpectedNull("maxTtl", "maxTtl", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"maxTtl\",\u2026Ttl\",\n            reader)");
                    throw exception;
                }
                break;
            case 2:
                port = (Integer)this.intAdapter.fromJson(reader);
                if (port == null) {
                    JsonDataException exception = Util.unexpectedNull("port", "port", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"port\", \"port\", reader)");
                    throw exception;
                }
                break;
            case 3:
                proto = (String)this.stringAdapter.fromJson(reader);
                if (proto == null) {
                    JsonDataException exception = Util.unexpectedNull("proto", "proto", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"proto\", \u2026oto\",\n            reader)");
                    throw exception;
                }
                break;
            case 4:
                verbose = (Integer)this.intAdapter.fromJson(reader);
                if (verbose == null) {
                    JsonDataException exception = Util.unexpectedNull("verbose", "verbose", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"verbose\"\u2026       \"verbose\", reader)");
                    throw exception;
                }
                break;
            case 5:
                waittime = (Integer)this.intAdapter.fromJson(reader);
                if (waittime == null) {
                    JsonDataException exception = Util.unexpectedNull("waittime", "waittime", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"waittime\u2026      \"waittime\", reader)");
                    throw exception;
                }
                break;
            default:
                break;
            }
        }
        // Missing-field checks run only after the closing brace is consumed, so the whole object
        // has been read first. They go in a fixed order, so if both port and proto are absent the
        // error names port.
        reader.endObject();
        if (host == null) {
            JsonDataException exception = Util.missingProperty("host", "host", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"host\", \"host\", reader)");
            throw exception;
        } else if (maxTtl == null) {
            JsonDataException exception = Util.missingProperty("maxTtl", "maxTtl", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"maxTtl\", \"maxTtl\", reader)");
            throw exception;
        } else if (port == null) {
            JsonDataException exception = Util.missingProperty("port", "port", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"port\", \"port\", reader)");
            throw exception;
        } else if (proto == null) {
            JsonDataException exception = Util.missingProperty("proto", "proto", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"proto\", \"proto\", reader)");
            throw exception;
        } else if (verbose == null) {
            JsonDataException exception = Util.missingProperty("verbose", "verbose", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"verbose\", \"verbose\", reader)");
            throw exception;
        } else if (waittime == null) {
            JsonDataException exception = Util.missingProperty("waittime", "waittime", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"waittime\", \"waittime\", reader)");
            throw exception;
        } else {
            // Reached only when all six values were read and none was null. The boxed Integers are
            // passed straight to the TraceData constructor.
            return new TraceData(host, maxTtl, port, proto, verbose, waittime);
        }
    }
}
