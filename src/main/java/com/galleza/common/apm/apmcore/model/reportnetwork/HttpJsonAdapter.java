/*
 * Converts Http records to and from JSON. Each record pairs an HttpData payload with four long
 * timing fields and two string identifiers. The constructor builds three adapters that cover every
 * field: the HttpData adapter for data, one long adapter shared by delay, endTime, schedule and
 * startTime, and one String adapter shared by diagnosisId and tp. fromJson accepts the seven keys
 * in any order and skips any others. It then checks each field for presence, unboxing the longs as
 * it goes, before calling the Http constructor. toJson writes the seven keys in a fixed order.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class HttpJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<HttpData> dataAdapter;

  public final JsonAdapter<Long> longAdapter;

  public final JsonAdapter<String> stringAdapter;

  public HttpJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // These seven names, in this order, give switch cases 0 to 6: data, delay, diagnosisId,
    // endTime, schedule, startTime, tp.
    this.options = JsonReader.Options.of("data", "delay", "diagnosisId", "endTime",
        "schedule", "startTime", "tp");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"data\", \"delay\", \"dia…dule\", \"startTime\", \"tp\")");
    // The nested data object is parsed by whatever adapter Moshi resolves for HttpData. Errors
    // inside that object are therefore raised by that adapter while this reader is partway through
    // its own object.
    this.dataAdapter = moshi.adapter(HttpData.class, EmptySet.INSTANCE, "data");
    Intrinsics.checkNotNullExpressionValue(dataAdapter, "moshi.adapter(HttpData::…      emptySet(), \"data\")");
    // A single primitive long adapter serves all four numeric keys. Its results go into boxed Long
    // locals, so null can mark a key that was never read.
    this.longAdapter = moshi.adapter(long.class, EmptySet.INSTANCE,
        "delay");
    Intrinsics.checkNotNullExpressionValue(longAdapter, "moshi.adapter(Long::clas…ava, emptySet(), \"delay\")");
    this.stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "diagnosisId");
    Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl…t(),\n      \"diagnosisId\")");
  }

  @Override
  public String toString() {
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(Http)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(Http)";
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    // All seven locals start as null. Each case overwrites only its own local, so a duplicated key
    // keeps the last value seen.
    Long delay = null;
    Long endTime = null;
    Long schedule = null;
    Long startTime = null;
    HttpData data = null;
    String diagnosisId = null;
    String tp = null;
    while(reader.hasNext()) {
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          data = this.dataAdapter.fromJson(reader);
          // For data, the property is reported as data_ while the JSON key is data; both names
          // appear in the exception message.
          if (data == null) {
            JsonDataException e = Util.unexpectedNull("data_", "data", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"data_\", …ata\",\n            reader)");
            throw e;
          }
          break;
        case 1:
          delay = this.longAdapter.fromJson(reader);
          if (delay == null) {
            JsonDataException e = Util.unexpectedNull("delay", "delay", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"delay\", …lay\",\n            reader)");
            throw e;
          }
          break;
        case 2:
          diagnosisId = this.stringAdapter.fromJson(reader);
          if (diagnosisId == null) {
            JsonDataException e = Util.unexpectedNull("diagnosisId", "diagnosisId", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"diagnosi…\", \"diagnosisId\", reader)");
            throw e;
          }
          break;
        case 3:
          endTime = this.longAdapter.fromJson(reader);
          if (endTime == null) {
            JsonDataException e = Util.unexpectedNull("endTime", "endTime", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"endTime\"…       \"endTime\", reader)");
            throw e;
          }
          break;
        case 4:
          schedule = this.longAdapter.fromJson(reader);
          if (schedule == null) {
            JsonDataException e = Util.unexpectedNull("schedule", "schedule", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"schedule…      \"schedule\", reader)");
            throw e;
          }
          break;
        case 5:
          startTime = this.longAdapter.fromJson(reader);
          if (startTime == null) {
            JsonDataException e = Util.unexpectedNull("startTime", "startTime", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"startTim…     \"startTime\", reader)");
            throw e;
          }
          break;
        case 6:
          tp = this.stringAdapter.fromJson(reader);
          if (tp == null) {
            JsonDataException e = Util.unexpectedNull("tp", "tp", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"tp\", \"tp\", reader)");
            throw e;
          }
          break;
        default:
          break;
      }
    }

    reader.endObject();
    // The checks are nested so that each long is unboxed as soon as it is known to be non-null.
    // They run in the order data, delay, diagnosisId, endTime, schedule, startTime, tp, and only
    // the first gap found is reported. For example, JSON containing only data and tp fails on
    // delay.
    if (data == null) {
      JsonDataException e = Util.missingProperty("data_", "data", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"data_\", \"data\", reader)");
      throw e;
    } else if (delay == null) {
      JsonDataException e = Util.missingProperty("delay", "delay", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"delay\", \"delay\", reader)");
      throw e;
    } else {
      // This unboxing cannot throw, because the preceding branch proved delay non-null.
      long delayValue = delay;
      if (diagnosisId == null) {
        JsonDataException e = Util.missingProperty("diagnosisId", "diagnosisId", reader);
        Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"diagnos…sId\",\n            reader)");
        throw e;
      } else if (endTime == null) {
        JsonDataException e = Util.missingProperty("endTime", "endTime", reader);
        Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"endTime\", \"endTime\", reader)");
        throw e;
      } else {
        long endTimeValue = endTime;
        if (schedule == null) {
          JsonDataException e = Util.missingProperty("schedule", "schedule", reader);
          Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"schedule\", \"schedule\", reader)");
          throw e;
        } else {
          long scheduleValue = schedule;
          if (startTime == null) {
            JsonDataException e = Util.missingProperty("startTime", "startTime", reader);
            Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"startTime\", \"startTime\", reader)");
            throw e;
          } else {
            long startTimeValue = startTime;
            if (tp == null) {
              JsonDataException e = Util.missingProperty("tp", "tp", reader);
              Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"tp\", \"tp\", reader)");
              throw e;
            } else {
              // Arguments follow the Http constructor order: data, delay, diagnosisId, endTime,
              // schedule, startTime, tp, with the four long values already unboxed.
              return new Http(data, delayValue, diagnosisId, endTimeValue, scheduleValue, startTimeValue, tp);
            }
          }
        }
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    // The cast precedes the checks, so a value of the wrong type throws ClassCastException. Only
    // null reaches requireNonNull below.
    Http http = (Http) value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(http, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("data");
    // Written through the resolved HttpData adapter, which produces a nested object under the data
    // key.
    this.dataAdapter.toJson(writer, http.getData());
    writer.name("delay");
    // The same long adapter is reused for delay, endTime, schedule and startTime, and the string
    // adapter for diagnosisId and tp.
    this.longAdapter.toJson(writer, http.getDelay());
    writer.name("diagnosisId");
    this.stringAdapter.toJson(writer, http.getDiagnosisId());
    writer.name("endTime");
    this.longAdapter.toJson(writer, http.getEndTime());
    writer.name("schedule");
    this.longAdapter.toJson(writer, http.getSchedule());
    writer.name("startTime");
    this.longAdapter.toJson(writer, http.getStartTime());
    writer.name("tp");
    this.stringAdapter.toJson(writer, http.getTp());
    writer.endObject();
  }
}
