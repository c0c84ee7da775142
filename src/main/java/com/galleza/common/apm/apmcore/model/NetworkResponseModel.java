/*
 * Immutable response envelope pairing an integer error code and a non-null error message with an
 * optional payload of any type Data; the @Json names tie each field to its JSON key, and equality,
 * hashing and text form all use the same three fields.
 */
package com.galleza.common.apm.apmcore.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

import kotlin.jvm.internal.Intrinsics;

@JsonClass(generateAdapter = true)
public final class NetworkResponseModel<Data> {
  public final int dmError;
  public final String errorMsg;
  public final Data data;

  /**
   * A null errorMsg is rejected with Kotlin's null-parameter exception before any field is set;
   * data may be null.
   */
  public NetworkResponseModel(@Json(name = "dm_error") int dmError,
                       @Json(name = "error_msg") String errorMsg,
                       @Json(name = "data") Data data) {
    Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
    this.dmError = dmError;
    this.errorMsg = errorMsg;
    this.data = data;
  }

  public final NetworkResponseModel<Data> copy(@Json(name = "dm_error") int dmError,
                                        @Json(name = "error_msg") String errorMsg,
                                        @Json(name = "data") Data data) {
    Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
    return new NetworkResponseModel<>(dmError, errorMsg, data);
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    } else if (!(object instanceof NetworkResponseModel<?>)) {
      return false;
    } else {
      // Fields are compared in the order dmError, errorMsg, data, stopping at the first
      // difference; areEqual treats two nulls as equal.
      NetworkResponseModel<?> model = (NetworkResponseModel)object;
      if (this.dmError != model.dmError) {
        return false;
      } else if (!Intrinsics.areEqual(this.errorMsg, model.errorMsg)) {
        return false;
      } else if (!Intrinsics.areEqual(this.data, model.data)) {
        return false;
      } else {
        return true;
      }
    }
  }

  @Override
  public int hashCode() {
    // With dmError 2 this starts at 62, becomes (62 + errorMsg hash) * 31, then adds the data
    // hash, or 0 when data is null; overflow wraps silently.
    int result = this.dmError * 31;
    result = (result + this.errorMsg.hashCode()) * 31;
    Object value = this.data;
    return result + (value == null ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    return new StringBuilder("NetworkResponseModel(dmError=").append(this.dmError).append(", errorMsg=").append(this.errorMsg).append(", data=").append(this.data).append(')').toString();
  }
}
