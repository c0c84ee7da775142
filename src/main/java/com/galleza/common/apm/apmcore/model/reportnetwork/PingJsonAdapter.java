/*
 * Reads and writes a Ping as a JSON object of seven required members: a nested "data" object, four
 * long numbers ("delay", "endTime", "schedule", "startTime") and two strings ("diagnosisId",
 * "tp"). The constructor fetches three adapters from the given Moshi, one per distinct value type,
 * and the long and string adapters are shared by every field of that type. fromJson stores each
 * recognised member in a nullable local while scanning, then after the closing brace verifies
 * presence in a fixed order and builds the Ping. toJson emits the members in the same order as the
 * name table.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import java.io.IOException;
import java.util.Objects;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class PingJsonAdapter extends JsonAdapter {
  /**
   * Order here fixes the switch cases in fromJson: 0 data, 1 delay, 2 diagnosisId, 3 endTime, 4
   * schedule, 5 startTime, 6 tp.
   */
  public final JsonReader.Options options;

  /**
   * Adapter for the nested object comes from Moshi's registry, so the nested reading rules are
   * whatever adapter is registered for PingData.
   */
  public final JsonAdapter<PingData> pingDataAdapter;

  public final JsonAdapter<Long> longAdapter;

  public final JsonAdapter<String> stringAdapter;

  public PingJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options names = JsonReader.Options.of("data", "delay", "diagnosisId", "endTime", "schedule", "startTime", "tp");
    Intrinsics.checkNotNullExpressionValue(names, "of(\"data\", \"delay\", \"dia…dule\", \"startTime\", \"tp\")");
    this.options = names;
    EmptySet emptySet = EmptySet.INSTANCE;
    JsonAdapter<PingData> dataAdapter = moshi.adapter(PingData.class, emptySet, "data");
    Intrinsics.checkNotNullExpressionValue(dataAdapter, "moshi.adapter(PingData::…      emptySet(), \"data\")");
    this.pingDataAdapter = dataAdapter;
    // Long.TYPE is the primitive long; this one adapter is reused for all four timing fields even
    // though it was requested under the name "delay".
    JsonAdapter<Long> delayAdapter = moshi.adapter(Long.TYPE, emptySet, "delay");
    Intrinsics.checkNotNullExpressionValue(delayAdapter, "moshi.adapter(Long::clas…ava, emptySet(), \"delay\")");
    this.longAdapter = delayAdapter;
    // Likewise reused for "tp"; the lookup name only labels the request.
    JsonAdapter<String> diagnosisIdAdapter = moshi.adapter(String.class, emptySet, "diagnosisId");
    Intrinsics.checkNotNullExpressionValue(diagnosisIdAdapter, "moshi.adapter(String::cl…t(),\n      \"diagnosisId\")");
    this.stringAdapter = diagnosisIdAdapter;
  }

  @Override
  public Object fromJson(JsonReader jsonReader) throws IOException {
    Intrinsics.checkNotNullParameter(jsonReader, "reader");
    jsonReader.beginObject();
    // Each local stays null until its member is read, which is how absence is detected after the
    // loop; boxed types are needed because 0 is a valid value.
    PingData pingData = null;
    Long delay = null;
    String diagnosisId = null;
    Long endTime = null;
    Long schedule = null;
    Long startTime = null;
    String tp = null;
    while (jsonReader.hasNext()) {
      switch (jsonReader.selectName(this.options)) {
        // selectName returns -1 without consuming the name, so both the name and its value must be
        // skipped to keep the reader aligned on the next member.
        case -1:
          jsonReader.skipName();
          jsonReader.skipValue();
          break;
        case 0:
          // The whole nested object is consumed by this one call, leaving the reader at the next
          // member of the outer object.
          PingData readData = this.pingDataAdapter.fromJson(jsonReader);
          if (readData == null) {
            // Errors for this member use the property name "data_" and the JSON name "data", so
            // messages mention both.
            JsonDataException error = Util.unexpectedNull("data_", "data", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"data_\", …ata\",\n            reader)");
            throw error;
          }
          pingData = readData;
          break;
        case 1:
          // A repeated key replaces the earlier value, so {"delay":1,"delay":2} yields delay 2.
          Long readDelay = this.longAdapter.fromJson(jsonReader);
          if (readDelay == null) {
            JsonDataException error = Util.unexpectedNull("delay", "delay", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"delay\", …lay\",\n            reader)");
            throw error;
          }
          delay = readDelay;
          break;
        case 2:
          String readDiagnosisId = this.stringAdapter.fromJson(jsonReader);
          if (readDiagnosisId == null) {
            JsonDataException error = Util.unexpectedNull("diagnosisId", "diagnosisId", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"diagnosi…\", \"diagnosisId\", reader)");
            throw error;
          }
          diagnosisId = readDiagnosisId;
          break;
        case 3:
          Long readEndTime = this.longAdapter.fromJson(jsonReader);
          if (readEndTime == null) {
            JsonDataException error = Util.unexpectedNull("endTime", "endTime", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"endTime\"…       \"endTime\", reader)");
            throw error;
          }
          endTime = readEndTime;
          break;
        case 4:
          Long readSchedule = this.longAdapter.fromJson(jsonReader);
          if (readSchedule == null) {
            JsonDataException error = Util.unexpectedNull("schedule", "schedule", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"schedule…      \"schedule\", reader)");
            throw error;
          }
          schedule = readSchedule;
          break;
        case 5:
          Long readStartTime = this.longAdapter.fromJson(jsonReader);
          if (readStartTime == null) {
            JsonDataException error = Util.unexpectedNull("startTime", "startTime", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"startTim…     \"startTime\", reader)");
            throw error;
          }
          startTime = readStartTime;
          break;
        case 6:
          String readTp = this.stringAdapter.fromJson(jsonReader);
          if (readTp == null) {
            JsonDataException error = Util.unexpectedNull("tp", "tp", jsonReader);
            Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"tp\", \"tp\", reader)");
            throw error;
          }
          tp = readTp;
          break;
      }
    }
    jsonReader.endObject();
    // Presence is checked in the order data, delay, diagnosisId, endTime, schedule, startTime, tp,
    // and only the first missing one is reported: an object lacking both "delay" and "tp" fails
    // with "delay" missing.
    if (pingData == null) {
      JsonDataException error = Util.missingProperty("data_", "data", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"data_\", \"data\", reader)");
      throw error;
    } else if (delay == null) {
      JsonDataException error = Util.missingProperty("delay", "delay", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"delay\", \"delay\", reader)");
      throw error;
    } else {
      // Each value is unboxed as soon as it is confirmed non-null, so the constructor receives
      // primitive longs.
      long delayValue = delay.longValue();
      if (diagnosisId == null) {
        JsonDataException error = Util.missingProperty("diagnosisId", "diagnosisId", jsonReader);
        Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"diagnos…sId\",\n            reader)");
        throw error;
      } else if (endTime == null) {
        JsonDataException error = Util.missingProperty("endTime", "endTime", jsonReader);
        Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"endTime\", \"endTime\", reader)");
        throw error;
      } else {
        long endTimeValue = endTime.longValue();
        if (schedule == null) {
          JsonDataException error = Util.missingProperty("schedule", "schedule", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"schedule\", \"schedule\", reader)");
          throw error;
        }
        long scheduleValue = schedule.longValue();
        if (startTime == null) {
          JsonDataException error = Util.missingProperty("startTime", "startTime", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"startTime\", \"startTime\", reader)");
          throw error;
        }
        long startTimeValue = startTime.longValue();
        if (tp != null) {
          // Example:
          // {"data":{...},"delay":10,"diagnosisId":"d","endTime":200,"schedule":5,"startTime":100,"tp":"t"}
          // becomes Ping(data, 10, "d", 200, 5, 100, "t"); extra members are ignored.
          return new Ping(pingData, delayValue, diagnosisId, endTimeValue, scheduleValue, startTimeValue, tp);
        }
        JsonDataException error = Util.missingProperty("tp", "tp", jsonReader);
        Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"tp\", \"tp\", reader)");
        throw error;
      }
    }
  }

  @Override
  public void toJson(JsonWriter jsonWriter, Object obj) throws IOException {
    Ping ping = (Ping) obj;
    Intrinsics.checkNotNullParameter(jsonWriter, "writer");
    // The Ping itself must be non-null; wrap the adapter in nullSafe() to write null.
    Objects.requireNonNull(ping, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    jsonWriter.beginObject();
    jsonWriter.name("data");
    // Members are written in table order, so a round trip through toJson and fromJson keeps every
    // field, while unknown members skipped during reading are not written back.
    this.pingDataAdapter.toJson(jsonWriter, ping.getData());
    jsonWriter.name("delay");
    this.longAdapter.toJson(jsonWriter, Long.valueOf(ping.getDelay()));
    jsonWriter.name("diagnosisId");
    this.stringAdapter.toJson(jsonWriter, ping.getDiagnosisId());
    jsonWriter.name("endTime");
    this.longAdapter.toJson(jsonWriter, Long.valueOf(ping.getEndTime()));
    jsonWriter.name("schedule");
    this.longAdapter.toJson(jsonWriter, Long.valueOf(ping.getSchedule()));
    jsonWriter.name("startTime");
    this.longAdapter.toJson(jsonWriter, Long.valueOf(ping.getStartTime()));
    jsonWriter.name("tp");
    this.stringAdapter.toJson(jsonWriter, ping.getTp());
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Fixed label naming the handled type, shown when the adapter is printed.
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(Ping)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(Ping)";
  }
}
