/*
 * Converts between JSON objects and DiagnosisConfig values using Moshi's streaming API. The
 * constructor resolves one list adapter per key, once. fromJson and toJson hand the ping, http and
 * trace values to those adapters, so the element shape comes from whatever adapters Moshi supplies
 * for Ping, Http and Trace. Reading accepts absent and unknown keys. Writing emits all three keys
 * in a fixed order.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonReader;

import com.squareup.moshi.Types;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class DiagnosisConfigJsonAdapter extends JsonAdapter {
  /**
   * Key table for selectName. The position of each name in Options.of is the case number used in
   * fromJson, so reordering the names means renumbering the switch.
   */
  public final JsonReader.Options options;

  public final JsonAdapter<List<Ping>> pingAdapter;

  public final JsonAdapter<List<Http>> httpAdapter;

  public final JsonAdapter<List<Trace>> traceAdapter;

  public DiagnosisConfigJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    this.options = JsonReader.Options.of("ping", "http", "trace");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"ping\", \"http\", \"trace\")");
    // Builds the List<Ping> type so Moshi resolves a list adapter that delegates each element to
    // the Ping adapter. EmptySet means no qualifier annotations apply.
    ParameterizedType type = Types.newParameterizedType(List.class, Ping.class);
    this.pingAdapter = moshi.adapter(type, EmptySet.INSTANCE, "ping");
    Intrinsics.checkNotNullExpressionValue(pingAdapter, "moshi.adapter(Types.newP…emptySet(),\n      \"ping\")");
    this.httpAdapter = moshi.adapter(Types.newParameterizedType(List.class, Http.class),
        EmptySet.INSTANCE, "http");
    Intrinsics.checkNotNullExpressionValue(httpAdapter, "moshi.adapter(Types.newP…emptySet(),\n      \"http\")");
    this.traceAdapter = moshi.adapter(Types.newParameterizedType(List.class, Trace.class),
        EmptySet.INSTANCE, "trace");
    Intrinsics.checkNotNullExpressionValue(traceAdapter, "moshi.adapter(Types.newP…mptySet(),\n      \"trace\")");
  }

  @Override
  public String toString() {
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(DiagnosisConfig)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(DiagnosisConfig)";
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    // Each list stays null unless its key appears, and no presence check follows, so {} yields a
    // DiagnosisConfig with three null lists. A repeated key overwrites the earlier value.
    List ping = null;
    List http = null;
    List trace = null;
    while (reader.hasNext()) {
      switch(reader.selectName(this.options)) {
        // -1 means the name matched no option and was not consumed. Both the name and its value
        // must be skipped to keep the reader positioned on the next entry.
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          ping = this.pingAdapter.fromJson(reader);
          break;
        case 1:
          http = this.httpAdapter.fromJson(reader);
          break;
        case 2:
          trace = this.traceAdapter.fromJson(reader);
          break;
        default:
          break;
      }
    }

    reader.endObject();
    return new DiagnosisConfig(ping, http, trace);
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    DiagnosisConfig config = (DiagnosisConfig) value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(config, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("ping");
    this.pingAdapter.toJson(writer, config.getPing());
    writer.name("http");
    this.httpAdapter.toJson(writer, config.getHttp());
    writer.name("trace");
    this.traceAdapter.toJson(writer, config.getTrace());
    writer.endObject();
  }
}
