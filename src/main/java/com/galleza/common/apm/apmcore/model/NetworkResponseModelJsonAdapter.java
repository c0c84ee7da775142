/*
 * Reads and writes NetworkResponseModel as a JSON object with keys dm_error, error_msg and data,
 * delegating each value to a per-field Moshi adapter built once in the constructor. The
 * constructor needs exactly one Type for Data and resolves the data adapter from it, so one
 * instance serves one parameterization. fromJson collects values in locals while scanning keys in
 * any order, then checks the required fields after the object closes. toJson writes all three keys
 * in a fixed order.
 */
package com.galleza.common.apm.apmcore.model;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

import kotlin.collections.EmptySet;

public final class NetworkResponseModelJsonAdapter<Data> extends JsonAdapter  {
  public final JsonReader.Options options;
  public final JsonAdapter<Integer> dmErrorAdapter;
  public final JsonAdapter<String> errorMsgAdapter;
  public final JsonAdapter<Data> dataAdapter;

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    Integer dmError = null;
    String errorMsg = null;
    Object data = null;

    while(reader.hasNext()) {
      // selectName returns 0, 1 or 2 for a known key in Options order and -1 for any other key,
      // whose name and value are skipped so unknown keys never fail the read.
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          dmError = (Integer)this.dmErrorAdapter.fromJson(reader);
          // An explicit JSON null for dm_error fails here with unexpectedNull, which differs from
          // the key being absent; absence is reported only after the loop.
          if (dmError == null) {
            JsonDataException exception = Util.unexpectedNull("dmError", "dm_error", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"dmError\"\u2026      \"dm_error\", reader)");
            throw exception;
          }
          break;
        case 1:
          errorMsg = (String)this.errorMsgAdapter.fromJson(reader);
          if (errorMsg == null) {
            JsonDataException exception = Util.unexpectedNull("errorMsg", "error_msg", reader);
            Intrinsics.checkNotNullExpressionValue(exception, "unexpectedNull(\"errorMsg\u2026     \"error_msg\", reader)");
            throw exception;
          }
          break;
        // data is nullable, so a null value is kept as is; if a key repeats, the later value
        // overwrites the earlier one.
        case 2:
          data = this.dataAdapter.fromJson(reader);
      }
    }

    reader.endObject();
    int dmErrorValue;
    // Required fields are checked after endObject in declaration order, so an object with neither
    // key reports only dmError as missing.
    if (dmError == null) {
      JsonDataException exception = Util.missingProperty("dmError", "dm_error", reader);
      Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"dmError\", \"dm_error\", reader)");
      throw exception;
    } else {
      dmErrorValue = dmError;
      if (errorMsg == null) {
        JsonDataException exception = Util.missingProperty("errorMsg", "error_msg", reader);
        Intrinsics.checkNotNullExpressionValue(exception, "missingProperty(\"errorMsg\", \"error_msg\", reader)");
        throw exception;
      } else {
        return new NetworkResponseModel(dmErrorValue, errorMsg, data);
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    NetworkResponseModel model = (NetworkResponseModel)value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    // The cast above succeeds on null, so this check is what rejects a null model, throwing
    // NullPointerException with the given message.
    Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("dm_error");
    // dmError is boxed to Integer to pass through the adapter built for the primitive int type.
    this.dmErrorAdapter.toJson(writer, model.dmError);
    writer.name("error_msg");
    this.errorMsgAdapter.toJson(writer, model.errorMsg);
    writer.name("data");
    this.dataAdapter.toJson(writer, (Data)model.data);
    writer.endObject();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder(53);
    builder.append("GeneratedJsonAdapter(");
    builder.append("NetworkResponseModel");
    builder.append(')');
    String result = builder.toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }

  public NetworkResponseModelJsonAdapter(Moshi moshi, Type[] types) {
    super();
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    Intrinsics.checkNotNullParameter(types, "types");
    // A parameterization with two type arguments fails here, and the message ends "but received
    // 2".
    if (!(types.length == 1)) {
      StringBuilder builder = new StringBuilder();
      builder.append("TypeVariable mismatch: Expecting ");
      builder.append(1);
      builder.append(" type for generic type variables [Data], but received ");
      builder.append((Object)types.length);
      String message = builder.toString();
      Intrinsics.checkNotNullExpressionValue(message, "StringBuilder().apply(builderAction).toString()");
      throw new IllegalArgumentException(message.toString());
    } else {
      // The order of these keys fixes the indexes 0, 1 and 2 that the switch in fromJson matches;
      // reordering one without the other sends values to the wrong fields.
      JsonReader.Options options = JsonReader.Options.of("dm_error", "error_msg", "data");
      Intrinsics.checkNotNullExpressionValue(options, "of(\"dm_error\", \"error_msg\", \"data\")");
      this.options = options;
      Class dmErrorType = Integer.TYPE;
      EmptySet set = EmptySet.INSTANCE;
      JsonAdapter adapter = moshi.adapter(dmErrorType, set, "dmError");
      Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(Int::class\u2026a, emptySet(), \"dmError\")");
      this.dmErrorAdapter = adapter;
      adapter = moshi.adapter(String.class, set, "errorMsg");
      Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(String::cl\u2026ySet(),\n      \"errorMsg\")");
      this.errorMsgAdapter = adapter;
      // types[0] is the concrete type bound to Data, so the payload is parsed with whatever
      // adapter Moshi holds for that type.
      adapter = moshi.adapter(types[0], set, "data");
      Intrinsics.checkNotNullExpressionValue(adapter, "moshi.adapter(types[0],\n      emptySet(), \"data\")");
      this.dataAdapter = adapter;
    }
  }
}
