/*
 * Converts between UploadFileResponse values and JSON objects with the keys dm_error, error_msg
 * and url, using Moshi. The constructor builds a key lookup table and gets an Int adapter and a
 * String adapter from the given Moshi instance. fromJson and toJson pass each field's value
 * through those two adapters. Reading needs all three keys with non-null values and skips unknown
 * keys. Writing emits all three keys in a fixed order.
 */
package com.galleza.common.apm.apmcore.model.uploadnetwork;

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

public final class UploadFileResponseJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<Integer> dmErrorAdapter;

  public final JsonAdapter<String> errorMsgAdapter;

  public UploadFileResponseJsonAdapter(Moshi moshi) {
    super();
    // The order of these names sets the indices that selectName returns (0 for dm_error, 1 for
    // error_msg, 2 for url), and the nested branches in fromJson depend on that order.
    JsonReader.Options opts = JsonReader.Options.of(new String[] { "dm_error", "error_msg", "url" });
    Intrinsics.checkNotNullExpressionValue(opts, "of(\"dm_error\", \"error_msg\", \"url\")");
    this.options = opts;
    JsonAdapter<Integer> intAdapter = moshi.adapter(Integer.TYPE, EmptySet.INSTANCE, "dmError");
    Intrinsics.checkNotNullExpressionValue(intAdapter, "moshi.adapter(Int::class…a, emptySet(), \"dmError\")");
    this.dmErrorAdapter = intAdapter;
    // The same String adapter is later used for url as well, since both error_msg and url are
    // plain strings.
    JsonAdapter<String> stringAdapter = moshi.adapter(String.class, EmptySet.INSTANCE, "errorMsg");
    Intrinsics.checkNotNullExpressionValue(stringAdapter, "moshi.adapter(String::cl…ySet(),\n      \"errorMsg\")");
    this.errorMsgAdapter = stringAdapter;
  }

  @Override
  public Object fromJson(JsonReader reader) throws IOException {
    Intrinsics.checkNotNullParameter(reader, "reader");
    reader.beginObject();
    // The locals start as null so that after the loop a null can only mean the key never appeared,
    // because an explicit JSON null throws inside the loop.
    Integer dmError = null;
    String errorMsg = null;
    String url = null;
    while (reader.hasNext()) {
      int index = reader.selectName(this.options);
      // The index -1 means the name is not in options, so the else branch skips both the name and
      // its value; for example, "extra":{"a":1} is ignored whole.
      if (index != -1) {
        if (index != 0) {
          if (index != 1) {
            if (index == 2) {
              url = (String)this.errorMsgAdapter.fromJson(reader);
              if (url == null) {
                JsonDataException e = Util.unexpectedNull("url", "url", reader);
                Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"url\", \"url\", reader)");
                throw e;
              }
            }
          } else {
            errorMsg = (String)this.errorMsgAdapter.fromJson(reader);
            if (errorMsg == null) {
              JsonDataException e = Util.unexpectedNull("errorMsg", "error_msg", reader);
              Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"errorMsg…     \"error_msg\", reader)");
              throw e;
            }
          }
        } else {
          // If a key appears twice, the later value overwrites the earlier one, so the last
          // occurrence wins.
          dmError = (Integer)this.dmErrorAdapter.fromJson(reader);
          if (dmError == null) {
            JsonDataException e = Util.unexpectedNull("dmError", "dm_error", reader);
            Intrinsics.checkNotNullExpressionValue(e, "unexpectedNull(\"dmError\"…      \"dm_error\", reader)");
            throw e;
          }
        }
      } else {
        reader.skipName();
        reader.skipValue();
      }
    }
    reader.endObject();
    // The checks run in field order, so an object missing both dm_error and url reports only
    // dm_error.
    if (dmError == null) {
      JsonDataException e = Util.missingProperty("dmError", "dm_error", reader);
      Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"dmError\", \"dm_error\", reader)");
      throw e;
    } else {
      int dmErrorInt = dmError;
      if (errorMsg == null) {
        JsonDataException e = Util.missingProperty("errorMsg", "error_msg", reader);
        Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"errorMsg\", \"error_msg\", reader)");
        throw e;
      } else {
        if (url == null) {
          JsonDataException e = Util.missingProperty("url", "url", reader);
          Intrinsics.checkNotNullExpressionValue(e, "missingProperty(\"url\", \"url\", reader)");
          throw e;
        } else {
          return new UploadFileResponse(dmErrorInt, (String)errorMsg, (String)url);
        }
      }
    }
  }

  /** @noinspection unchecked*/
  @Override
  public void toJson(JsonWriter writer, Object obj) throws IOException {
    UploadFileResponse uploadFileResponse = (UploadFileResponse)obj;
    Intrinsics.checkNotNullParameter(writer, "writer");
    // A null value is rejected here, so callers that need to write null must wrap this adapter
    // with nullSafe().
    Objects.requireNonNull(uploadFileResponse, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    writer.beginObject();
    writer.name("dm_error");
    this.dmErrorAdapter.toJson(writer, uploadFileResponse.getDmError());
    writer.name("error_msg");
    this.errorMsgAdapter.toJson(writer, uploadFileResponse.getErrorMsg());
    writer.name("url");
    this.errorMsgAdapter.toJson(writer, uploadFileResponse.getUrl());
    writer.endObject();
  }

  @Override
  public String toString() {
    // Yields "GeneratedJsonAdapter(UploadFileResponse)", the text shown whenever this adapter is
    // printed.
    String result = "GeneratedJsonAdapter(" + "UploadFileResponse" + ')';
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
    return result;
  }
}
