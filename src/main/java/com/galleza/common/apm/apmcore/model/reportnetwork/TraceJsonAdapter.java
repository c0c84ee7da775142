/*
 * Converts Trace objects to and from JSON objects with seven fields: data as a nested TraceData,
 * delay, endTime, schedule and startTime as longs, and diagnosisId and tp as strings. The
 * constructor fetches from the given Moshi an adapter for TraceData, one for long and one for
 * String, and toJson and fromJson share them across fields. Everything inside data is read and
 * written by the TraceData adapter Moshi returns. toJson writes the seven names in a fixed order.
 * fromJson accepts any order, skips unknown names, rejects JSON null for each known field, and
 * builds a Trace only after the closing brace, once all seven have been seen.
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
 * JsonAdapter for [Trace].
 */
public final class TraceJsonAdapter extends JsonAdapter {
    /**
     * Positions 0 to 6 match the case numbers in fromJson, so the names here and the cases there
     * must be kept in step.
     */
    public final JsonReader.Options options;
    /**
     * Whatever adapter Moshi resolves for TraceData; both reading and writing of the data field
     * delegate to it, including its own rules for nulls and missing fields.
     */
    public final JsonAdapter<TraceData> traceDataAdapter;
    /**
     * Adapter for primitive long, shared by delay, endTime, schedule and startTime.
     */
    public final JsonAdapter<Long> longAdapter;
    /**
     * One String adapter serves both diagnosisId and tp.
     */
    public final JsonAdapter<String> stringAdapter;

    public TraceJsonAdapter(Moshi moshi) {
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        JsonReader.Options options = JsonReader.Options.of("data", "delay", "diagnosisId", "endTime", "schedule", "startTime", "tp");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"data\", \"delay\", \"dia\u2026dule\", \"startTime\", \"tp\")");
        this.options = options;
        // The lookup happens once here, so every later toJson and fromJson call reuses the same
        // TraceData adapter instead of asking Moshi again.
        JsonAdapter<TraceData> traceDataAdapter = moshi.adapter(TraceData.class, EmptySet.INSTANCE, "data");
        Intrinsics.checkNotNullExpressionValue(traceDataAdapter, "moshi.adapter(TraceData:\u2026      emptySet(), \"data\")");
        this.traceDataAdapter = traceDataAdapter;
        JsonAdapter<Long> longAdapter = moshi.adapter(Long.TYPE, EmptySet.INSTANCE, "delay");
        Intrinsics.checkNotNullExpressionValue(longAdapter, "moshi.adapter(Long::clas\u2026ava, emptySet(), \"delay\")");
        this.longAdapter = longAdapter;
        JsonAdapter<String> stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "diagnosisId");
        Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl\u2026t(),\n      \"diagnosisId\")");
        this.stringAdapter = stringAdapter;
    }

    @Override
    public void toJson(JsonWriter writer, Object value) throws IOException {
        // The cast runs first, so a value of another type fails with ClassCastException, while
        // null reaches the explicit test below.
        Trace value_ = (Trace)value;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null Trace is refused rather than written as JSON null; callers who need null support
        // must wrap this adapter with nullSafe().
        if (value_ == null) {
            throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
        }
        // Field order is fixed here, giving output shaped like
        // {"data":{...},"delay":...,"diagnosisId":...,"endTime":...,"schedule":...,"startTime":...,"tp":...},
        // with the nested object written in place by the TraceData adapter.
        writer.beginObject();
        writer.name("data");
        this.traceDataAdapter.toJson(writer, value_.getData());
        writer.name("delay");
        this.longAdapter.toJson(writer, value_.getDelay());
        writer.name("diagnosisId");
        this.stringAdapter.toJson(writer, value_.getDiagnosisId());
        writer.name("endTime");
        this.longAdapter.toJson(writer, value_.getEndTime());
        writer.name("schedule");
        this.longAdapter.toJson(writer, value_.getSchedule());
        writer.name("startTime");
        this.longAdapter.toJson(writer, value_.getStartTime());
        writer.name("tp");
        this.stringAdapter.toJson(writer, value_.getTp());
        writer.endObject();
    }

    @Override
    public String toString() {
        Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(Trace)", "StringBuilder(capacity).\u2026builderAction).toString()");
        return "GeneratedJsonAdapter(Trace)";
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        reader.beginObject();
        // Each local stays null until its name is read, so the checks after the loop can detect
        // missing fields. A repeated name keeps its last value.
        Long endTime = null;
        Long delay = null;
        Long startTime = null;
        Long schedule = null;
        TraceData traceData = null;
        String tp = null;
        String diagnosisId = null;
        while (reader.hasNext()) {
            switch(reader.selectName(this.options)) {
            // Names outside the seven are skipped with their values, so unknown fields do not fail
            // the read.
            case -1:
                reader.skipName();
                reader.skipValue();
                break;
            case 0:
                // The nested call consumes the whole inner object. Any exception it throws
                // propagates out of this method unchanged, and the outer fields after it are then
                // never read.
                traceData = (TraceData)this.traceDataAdapter.fromJson(reader);
                if (traceData == null) {
                    // The error reports the property name data_ alongside the JSON key data, so
                    // {"data":null} mentions both spellings.
                    JsonDataException exception = Util.unexpectedNull("data_", "data", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"data_\", \u2026ata\",\n            reader)");
                    throw exception;
                }
                break;
            case 1:
                delay = (Long)this.longAdapter.fromJson(reader);
                if (delay == null) {
                    JsonDataException exception = Util.unexpectedNull("delay", "delay", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"delay\", \u2026lay\",\n            reader)");
                    throw exception;
                }
                break;
            case 2:
                diagnosisId = (String)this.stringAdapter.fromJson(reader);
                if (diagnosisId == null) {
                    JsonDataException exception = Util.unexpectedNull("diagnosisId", "diagnosisId", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"diagnosi\u2026\", \"diagnosisId\", reader)");
                    throw exception;
                }
                break;
            case 3:
                endTime = (Long)this.longAdapter.fromJson(reader);
                if (endTime == null) {
                    JsonDataException exception = Util.unexpectedNull("endTime", "endTime", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"endTime\"\u2026       \"endTime\", reader)");
                    throw exception;
                }
                break;
            case 4:
                schedule = (Long)this.longAdapter.fromJson(reader);
                if (schedule == null) {
                    JsonDataException exception = Util.unexpectedNull("schedule", "schedule", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"schedule\u2026      \"schedule\", reader)");
                    throw exception;
                }
                break;
            case 5:
                startTime = (Long)this.longAdapter.fromJson(reader);
                if (startTime == null) {
                    JsonDataException exception = Util.unexpectedNull("startTime", "startTime", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"startTim\u2026     \"startTime\", reader)");
                    throw exception;
                }
                break;
            case 6:
                tp = (String)this.stringAdapter.fromJson(reader);
                if (tp == null) {
                    JsonDataException exception = Util.unexpectedNull("tp", "tp", reader);
                    Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"tp\", \"tp\", reader)");
                    throw exception;
                }
                break;
            default:
                break;
            }
        }
        // Missing-field checks run after the closing brace in a fixed order. An object holding
        // only "tp" therefore reports data as missing first, not delay or the others.
        reader.endObject();
        if (traceData == null) {
            JsonDataException exception = Util.missingProperty("data_", "data", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"data_\", \"data\", reader)");
            throw exception;
        } else if (delay == null) {
            JsonDataException exception = Util.missingProperty("delay", "delay", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"delay\", \"delay\", reader)");
            throw exception;
        } else if (diagnosisId == null) {
            JsonDataException exception = Util.missingProperty("diagnosisId", "diagnosisId", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"diagnos\u2026sId\",\n            reader)");
            throw exception;
        } else if (endTime == null) {
            JsonDataException exception = Util.missingProperty("endTime", "endTime", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"endTime\", \"endTime\", reader)");
            throw exception;
        } else if (schedule == null) {
            JsonDataException exception = Util.missingProperty("schedule", "schedule", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"schedule\", \"schedule\", reader)");
            throw exception;
        } else if (startTime == null) {
            JsonDataException exception = Util.missingProperty("startTime", "startTime", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"startTime\", \"startTime\", reader)");
            throw exception;
        } else if (tp == null) {
            JsonDataException exception = Util.missingProperty("tp", "tp", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"tp\", \"tp\", reader)");
            throw exception;
        } else {
            // The boxed Longs are unboxed with longValue here, which cannot throw because each was
            // checked for null just above.
            return new Trace(traceData, delay.longValue(), diagnosisId, endTime.longValue(), schedule.longValue(), startTime.longValue(), tp);
        }
    }
}
