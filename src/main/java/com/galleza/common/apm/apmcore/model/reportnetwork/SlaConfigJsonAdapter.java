/*
 * Converts a SlaConfig to and from a JSON object with an optional "path_cfg" list of PathConfig
 * and an optional "master_switch" integer. Neither field is required or null-checked, so fromJson
 * never fails for a missing member. toJson writes both under their JSON names.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.Intrinsics;

public final class SlaConfigJsonAdapter extends JsonAdapter {
  public final JsonReader.Options options;

  /**
   * Element adapter for PathConfig comes from the Moshi registry via a parameterized List type.
   */
  public final JsonAdapter<List<PathConfig>> pathConfigListAdapter;

  public final JsonAdapter<Integer> intAdapter;

  public SlaConfigJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options names = JsonReader.Options.of("path_cfg", "master_switch");
    Intrinsics.checkNotNullExpressionValue(names, "of(\"path_cfg\", \"master_switch\")");
    this.options = names;
    JsonAdapter<List<PathConfig>> pathListAdapter = moshi.adapter(Types.newParameterizedType(List.class, PathConfig.class), EmptySet.INSTANCE, "pathConfig");
    Intrinsics.checkNotNullExpressionValue(pathListAdapter, "moshi.adapter(Types.newP…emptySet(), \"pathConfig\")");
    this.pathConfigListAdapter = pathListAdapter;
    // Boxed Integer adapter, so a JSON null for "master_switch" reads as null.
    JsonAdapter<Integer> switchAdapter = moshi.adapter(Integer.class, EmptySet.INSTANCE, "switch");
    Intrinsics.checkNotNullExpressionValue(switchAdapter, "moshi.adapter(Int::class…    emptySet(), \"switch\")");
    this.intAdapter = switchAdapter;
  }

  @Override
  public Object fromJson(JsonReader jsonReader) throws IOException {
    Intrinsics.checkNotNullParameter(jsonReader, "reader");
    jsonReader.beginObject();
    List<PathConfig> list = null;
    Integer num = null;
    // Unknown members are skipped with skipName and skipValue, since selectName leaves an
    // unmatched name unread; duplicates overwrite.
    while (jsonReader.hasNext()) {
      int index = jsonReader.selectName(this.options);
      if (index == -1) {
        jsonReader.skipName();
        jsonReader.skipValue();
      } else if (index == 0) {
        list = this.pathConfigListAdapter.fromJson(jsonReader);
      } else if (index == 1) {
        num = this.intAdapter.fromJson(jsonReader);
      }
    }
    jsonReader.endObject();
    // An empty object {} produces SlaConfig(null, null); {"master_switch":1} produces
    // SlaConfig(null, 1).
    return new SlaConfig(list, num);
  }

  @Override
  public void toJson(JsonWriter jsonWriter, Object obj) throws IOException {
    SlaConfig slaConfig = (SlaConfig) obj;
    Intrinsics.checkNotNullParameter(jsonWriter, "writer");
    // Only the container must be non-null; its fields may be null.
    Objects.requireNonNull(slaConfig, "value_ was null! Wrap in .nullSafe() to write nullable values.");
    jsonWriter.beginObject();
    jsonWriter.name("path_cfg");
    this.pathConfigListAdapter.toJson(jsonWriter, slaConfig.getPathConfig());
    jsonWriter.name("master_switch");
    // The JSON name is "master_switch" although the getter is getSwitch.
    this.intAdapter.toJson(jsonWriter, slaConfig.getSwitch());
    jsonWriter.endObject();
  }

  @Override
  public String toString() {
    // Fixed label naming the handled type, shown when the adapter is printed.
    Intrinsics.checkNotNullExpressionValue("GeneratedJsonAdapter(SlaConfig)", "StringBuilder(capacity).…builderAction).toString()");
    return "GeneratedJsonAdapter(SlaConfig)";
  }
}
