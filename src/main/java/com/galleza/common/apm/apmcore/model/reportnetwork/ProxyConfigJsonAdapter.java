/*
 * Maps a ProxyConfig to and from a JSON object whose "switch" int and "ev" string are required,
 * while "switch_threshold" and "allow_path_v2" are optional and may be null. The constructor looks
 * up four adapters from Moshi; the last two JSON names differ from the properties they fill,
 * errorLimit and allowPath. fromJson collects members into locals, rejecting a null only for the
 * required ones, and checks presence after the object ends. toJson writes all four in table order.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.internal.Util;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class ProxyConfigJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  public final JsonAdapter<Integer> intAdapter;

  public final JsonAdapter<String> stringAdapter;

  /**
   * Requested for the boxed Integer class rather than the primitive, so a JSON null is read as
   * null instead of failing.
   */
  public final JsonAdapter<Integer> errorLimitAdapter;

  /**
   * Adapter for a list of HtsAllowPath elements, built from a parameterized List type; each
   * element is read by whatever adapter Moshi has for that class.
   */
  public final JsonAdapter<List<HtsAllowPath>> allowPathAdapter;

  public ProxyConfigJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options names = JsonReader.Options.of("switch", "ev", "switch_threshold", "allow_path_v2");
    Intrinsics.checkNotNullExpressionValue(names, "of(\"switch\", \"ev\",\n     …eshold\", \"allow_path_v2\")");
    this.options = names;
    EmptySet emptySet = EmptySet.INSTANCE;
    JsonAdapter<Integer> switchAdapter = moshi.adapter(Integer.TYPE, emptySet, "switch");
    Intrinsics.checkNotNullExpressionValue(switchAdapter, "moshi.adapter(Int::class…va, emptySet(), \"switch\")");
    this.intAdapter = switchAdapter;
    JsonAdapter<String> evAdapter = moshi.adapter(String.class, emptySet, "ev");
    Intrinsics.checkNotNullExpressionValue(evAdapter, "moshi.adapter(String::cl…, emptySet(),\n      \"ev\")");
    this.stringAdapter = evAdapter;
    JsonAdapter<Integer> thresholdAdapter = moshi.adapter(Integer.class, emptySet, "errorLimit");
    Intrinsics.checkNotNullExpressionValue(thresholdAdapter, "moshi.adapter(Int::class…emptySet(), \"errorLimit\")");
    this.errorLimitAdapter = thresholdAdapter;
    JsonAdapter<List<HtsAllowPath>> pathListAdapter = moshi.adapter(Types.newParameterizedType(List.class, HtsAllowPath.class), emptySet, "allowPath");
    Intrinsics.checkNotNullExpressionValue(pathListAdapter, "moshi.adapter(Types.newP… emptySet(), \"allowPath\")");
    this.allowPathAdapter = pathListAdapter;
  }

  @Override
  public Object fromJson(JsonReader jsonReader) throws IOException {
    Intrinsics.checkNotNullParameter(jsonReader, "reader");
    jsonReader.beginObject();
    Integer num = null;
    String str = null;
    // errorLimit and list carry no null checks: absent, or given as JSON null, they reach the
    // constructor as null.
    Integer errorLimit = null;
    List<HtsAllowPath> list = null;
    while (jsonReader.hasNext()) {
      int index = jsonReader.selectName(this.options);
      if (index == -1) {
        jsonReader.skipName();
        jsonReader.skipValue();
      } else if (index == 0) {
        num = this.intAdapter.fromJson(jsonReader);
        if (num == null) {
          JsonDataException error = Util.unexpectedNull("switch", "switch", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"switch\",…tch\",\n            reader)");
          throw error;
        }
      } else if (index == 1) {
        str = this.stringAdapter.fromJson(jsonReader);
        if (str == null) {
          JsonDataException error = Util.unexpectedNull("ev", "ev", jsonReader);
          Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"ev\", \"ev\", reader)");
          throw error;
        }
      } else if (index == 2) {
        // A later duplicate, even an explicit null, overwrites an earlier value here.
        errorLimit = this.errorLimitAdapter.fromJson(jsonReader);
      } else if (index == 3) {
        list = this.allowPathAdapter.fromJson(jsonReader);
      }
    }
    jsonReader.endObject();
    // switch is checked before ev, so {} reports "switch" missing; {"switch":1,"ev":"e"} gives
    // ProxyConfig(1, "e", null, null).
    if (num == null) {
      JsonDataException error = Util.missingProperty("switch", "switch", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"switch\", \"switch\", reader)");
      throw error;
    } else if (str != null) {
      return new ProxyConfig(num.intValue(), str, errorLimit, list);
    } else {
      JsonDataException error = Util.missingProperty("ev", "ev", jsonReader);
      Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"ev\", \"ev\", reader)");
      throw error;
    }
  }

  @Override
  public void toJson(JsonWriter jsonWriter, Object obj) throws IOException {
    ProxyConfig proxyConfig = (ProxyConfig) obj;
    Intrinsics.checkNotNullParameter(jsonWriter, "writer");
    // The value must be non-null; nullSafe() wrapping is needed for null output.
    Objects.requireNonNull(proxyConfig, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    jsonWriter.beginObject();
    jsonWriter.name("switch");
    this.intAdapter.toJson(jsonWriter, Integer.valueOf(proxyConfig.getSwitch()));
    jsonWriter.name("ev");
    this.stringAdapter.toJson(jsonWriter, proxyConfig.getEv());
    jsonWriter.name("switch_threshold");
    // A null errorLimit or allowPath goes through the nullable adapter; whether the key then
    // appears with null or is dropped depends on the writer's serializeNulls setting.
    this.errorLimitAdapter.toJson(jsonWriter, proxyConfig.getErrorLimit());
    jsonWriter.name("allow_path_v2");
    this.allowPathAdapter.toJson(jsonWriter, proxyConfig.getAllowPath());
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Fixed label naming the handled type, shown when the adapter is printed.
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(ProxyConfig)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(ProxyConfig)";
  }
}
