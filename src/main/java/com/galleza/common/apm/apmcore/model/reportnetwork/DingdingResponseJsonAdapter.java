/*
 * Reads and writes DingdingResponse objects as JSON with the keys errcode and errmsg, which map to
 * the errCode and errMsg properties. fromJson requires both keys and rejects explicit nulls by
 * throwing a JsonDataException that names both the property and the JSON key. toJson writes both
 * keys in a fixed order. The two value adapters are resolved once in the constructor and reused on
 * every call.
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

public final class DingdingResponseJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<Integer> errCodeAdapter;

  public final JsonAdapter<String> errMsgAdapter;

  public DingdingResponseJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    this.options = JsonReader.Options.of("errcode", "errmsg");
    Intrinsics.checkNotNullExpressionValue(options, "of(\"errcode\", \"errmsg\")");
    // int.class asks Moshi for the primitive int adapter. Its result is held in a boxed Integer
    // local, so a local that is still null after the loop shows the key never appeared.
    this.errCodeAdapter = moshi.adapter(int.class, EmptySet.INSTANCE,
        "errCode");
    Intrinsics.checkNotNullExpressionValue(errCodeAdapter, "moshi.adapter(Int::class…a, emptySet(), \"errCode\")");
    this.errMsgAdapter = moshi.adapter(String.class, EmptySet.INSTANCE,
        "errMsg");
    Intrinsics.checkNotNullExpressionValue(errMsgAdapter, "moshi.adapter(String::cl…ptySet(),\n      \"errMsg\")");
  }

  @Override
  public String toString() {
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(DingdingResponse)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(DingdingResponse)";
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    Integer errCode = null;
    String errMsg = null;
    while(reader.hasNext()) {
      // Case numbers follow the Options.of order: 0 is errcode and 1 is errmsg. -1 is an
      // unrecognised name, which is skipped together with its value.
      switch(reader.selectName(this.options)) {
        case -1:
          reader.skipName();
          reader.skipValue();
          break;
        case 0:
          errCode = this.errCodeAdapter.fromJson(reader);
          // A key that is present but reads as null is reported as unexpectedNull. This is
          // separate from the missingProperty error raised after the loop for a key that never
          // appeared.
          if (errCode == null) {
            JsonDataException e = Util.unexpectedNull("errCode", "errcode", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"errCode\"…       \"errcode\", reader)");
            throw e;
          }
          break;
        case 1:
          errMsg = this.errMsgAdapter.fromJson(reader);
          if (errMsg == null) {
            JsonDataException e = Util.unexpectedNull("errMsg", "errmsg", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"errMsg\",…        \"errmsg\", reader)");
            throw e;
          }
          break;
        default:
          break;
      }
    }

    reader.endObject();
    // Presence is checked for errcode first, so for input {} the error names errCode/errcode even
    // though errmsg is also missing.
    if (errCode == null) {
      JsonDataException e = Util.missingProperty("errCode", "errcode", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"errCode\", \"errcode\", reader)");
      throw e;
    } else {
      // Unboxed because the constructor takes a primitive int. The null check just above
      // guarantees the unboxing cannot throw.
      int errCodeValue = errCode;
      if (errMsg == null) {
        JsonDataException e = Util.missingProperty("errMsg", "errmsg", reader);
        Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"errMsg\", \"errmsg\", reader)");
        throw e;
      } else {
        return new DingdingResponse(errCodeValue, errMsg);
      }
    }
  }

  @Override
  public void toJson(JsonWriter writer, Object value) throws IOException {
    // The cast runs before any check. A value that is not a DingdingResponse fails with
    // ClassCastException, while null passes the cast and is rejected by requireNonNull with the
    // nullSafe() hint.
    DingdingResponse response = (DingdingResponse) value;
    Intrinsics.checkNotNullParameter(writer, "writer");
    Objects.requireNonNull(response, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("errcode");
    this.errCodeAdapter.toJson(writer, response.getErrCode());
    writer.name("errmsg");
    this.errMsgAdapter.toJson(writer, response.getErrMsg());
    writer.endObject();
  }
}
