/*
 * Builds a ConfigResponse from a JSON object with four nested sections, apm, proxy, sla and
 * diagnosis, and writes one back. Each section is decoded and encoded by the adapter Moshi returns
 * for its own type, made once in the constructor. This class requires none of the sections: an
 * absent or null section leaves its field null, and unknown names are skipped. Rules inside a
 * section, such as required fields, are enforced by that section's adapter, so errors can still
 * come from there.
 */
package com.galleza.common.apm.apmcore.model.reportnetwork;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import kotlin.collections.EmptySet;
import java.io.IOException;

public final class ConfigResponseJsonAdapter extends JsonAdapter {
    public final JsonReader.Options options;

    public final JsonAdapter<ApmConfig> apmAdapter;

    public final JsonAdapter<ProxyConfig> proxyAdapter;

    public final JsonAdapter<SlaConfig> slaAdapter;

    public final JsonAdapter<DiagnosisConfig> diagnosisAdapter;

    public ConfigResponseJsonAdapter(Moshi moshi) {
        super();
        Intrinsics.checkNotNullParameter(moshi, "moshi");
        // Indices 0 to 3 follow this order and match the switch cases in fromJson.
        JsonReader.Options options = JsonReader.Options.of("apm", "proxy", "sla",
                "diagnosis");
        Intrinsics.checkNotNullExpressionValue(options, "of(\"apm\", \"proxy\", \"sla\",\n      \"diagnosis\")");
        this.options = options;
        // Each adapter is fetched once and reused on every call; any nested checks belong to the
        // adapter Moshi returns for that type.
        JsonAdapter<ApmConfig> apm = moshi.adapter(ApmConfig.class, EmptySet.INSTANCE, "apm");
        Intrinsics.checkNotNullExpressionValue(apm, "moshi.adapter(ApmConfig:\u2026.java, emptySet(), \"apm\")");
        this.apmAdapter = apm;
        JsonAdapter<ProxyConfig> proxy = moshi.adapter(ProxyConfig.class, EmptySet.INSTANCE, "proxy");
        Intrinsics.checkNotNullExpressionValue(proxy, "moshi.adapter(ProxyConfi\u2026ava, emptySet(), \"proxy\")");
        this.proxyAdapter = proxy;
        JsonAdapter<SlaConfig> sla = moshi.adapter(SlaConfig.class, EmptySet.INSTANCE, "sla");
        Intrinsics.checkNotNullExpressionValue(sla, "moshi.adapter(SlaConfig:\u2026.java, emptySet(), \"sla\")");
        this.slaAdapter = sla;
        JsonAdapter<DiagnosisConfig> diagnosis = moshi.adapter(DiagnosisConfig.class, EmptySet.INSTANCE, "diagnosis");
        Intrinsics.checkNotNullExpressionValue(diagnosis, "moshi.adapter(DiagnosisC\u2026 emptySet(), \"diagnosis\")");
        this.diagnosisAdapter = diagnosis;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        Intrinsics.checkNotNullParameter(reader, "reader");
        ApmConfig apm = null;
        ProxyConfig proxy = null;
        SlaConfig sla = null;
        // Every section starts null and stays null unless its name appears with a non-null value.
        DiagnosisConfig diagnosis = null;

        reader.beginObject();
        // The outer loop runs once, because the code after the inner loop always returns.
        while (true) {
            while (reader.hasNext()) {
                switch (reader.selectName(this.options)) {
                    case -1:
                        // Unknown name: skip it and its value.
                        reader.skipName();
                        reader.skipValue();
                        break;
                    case 0:
                        // The whole nested apm object is consumed by its adapter, so reading goes
                        // on at the next top-level name.
                        apm = this.apmAdapter.fromJson(reader);
                        break;
                    case 1:
                        proxy = this.proxyAdapter.fromJson(reader);
                        break;
                    case 2:
                        sla = this.slaAdapter.fromJson(reader);
                        break;
                    case 3:
                        // The last case needs no break, since nothing follows it in the switch.
                        diagnosis = this.diagnosisAdapter.fromJson(reader);
                }
            }

            reader.endObject();
            // There are no presence checks: {} gives a ConfigResponse with all four sections null.
            return new ConfigResponse(apm, proxy, sla, diagnosis);
        }
    }

    @Override
    public void toJson(JsonWriter writer, Object v) throws IOException {
        ConfigResponse response = (ConfigResponse) v;
        Intrinsics.checkNotNullParameter(writer, "writer");
        // A null response is rejected before the object is opened on the writer.
        Objects.requireNonNull(response, "value_ was null! Wrap in .nullSafe() to write nullable values.");
        writer.beginObject();
        writer.name("apm");
        // All four names are written even when a section is null, and null values are handed to
        // the section adapters as they are.
        this.apmAdapter.toJson(writer, response.getApm());
        writer.name("proxy");
        this.proxyAdapter.toJson(writer, response.getProxy());
        writer.name("sla");
        this.slaAdapter.toJson(writer, response.getSla());
        writer.name("diagnosis");
        this.diagnosisAdapter.toJson(writer, response.getDiagnosis());
        writer.endObject();
    }

    @Override
    public String toString() {
        // Builds the label GeneratedJsonAdapter(ConfigResponse); 43 is only the starting capacity.
        StringBuilder builder = new StringBuilder(43);
        builder.append("GeneratedJsonAdapter").append("(").append("ConfigResponse").append(")");
        String value = builder.toString();
        Intrinsics.checkNotNullExpressionValue(value, "StringBuilder(capacity).\u2026builderAction).toString()");
        return value;
    }
}
