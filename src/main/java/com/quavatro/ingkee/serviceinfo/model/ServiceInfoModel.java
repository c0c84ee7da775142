/*
 * Turns a service-info response JSON into a model holding an error code, a message and a
 * ServersModel, and writes the model back to JSON. Both directions use one Gson that GsonHolder
 * builds lazily, on first use, and then reuses. The builder registers an adapter under the
 * server-list type. The abstract list adapter in GsonHolder reads and writes a server array one
 * entry at a time through that same shared Gson. getMd5 and isValid let callers inspect a parsed
 * model without null checks of their own.
 */
package com.quavatro.ingkee.serviceinfo.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.quavatro.ingkee.logger.IKLog;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import app.serviceinfo.types.ServerListTypeToken;
import app.serviceinfo.types.ServerModelAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * json到bean解析器
 */
public class ServiceInfoModel implements Serializable {

    @SerializedName("dm_error")
    public int dm_error;
    @SerializedName("error_msg")
    public String error_msg;
    @SerializedName("data")
    public ServersModel data;

    /**
     * Returns null for null or empty input and for malformed JSON, which is logged with the input.
     * Gson exceptions other than JsonSyntaxException are not caught here.
     */
    public static ServiceInfoModel fromJson(String json) {
        ServiceInfoModel model = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                model = GsonHolder.gsonSupplier.get().fromJson(json, ServiceInfoModel.class);
            } catch (JsonSyntaxException exception) {
                IKLog.e("ServiceInfo", "Parse json failed!  Caused by " + JsonSyntaxException.class + " -> " + exception.getCause() + "\njson content is -> " + json +"\n");
                exception.printStackTrace();
            }
        }
        return model;
    }

    /**
     * Any exception during serialization is logged and gives an empty string instead of JSON.
     */
    public String toJson() {
        String json = "";
        try {
            json = GsonHolder.gsonSupplier.get().toJson(this);
        } catch (Exception exception) {
            IKLog.e("ServiceInfo", String.format("ServiceInfo model convert to json failed! Caused by %s -> %s \njson content is -> %s\n", exception.getClass(), exception.getCause(), toString()));
            exception.printStackTrace();
        }
        return json;
    }

    /**
     * Returns "" whenever the model, its data or the md5 is null, so the result is never null.
     */
    public static String getMd5(ServiceInfoModel model) {
        String md5 = "";
        if (model != null) {
            if (model.data != null) {

                if (model.data.md5 != null) {
                    md5 = model.data.md5;
                }
            }
        }
        return md5;
    }

    /**
     * A model is valid only when dm_error is 0 and at least one server is present. For example,
     * dm_error 0 with "server": [] is invalid.
     */
    public static boolean isValid(ServiceInfoModel model) {
        return (model != null) && (model.dm_error == 0) && (model.data != null)
                && (model.data.servers != null) && (model.data.servers.size() != 0);
    }

    @Override
    public String toString() {
        return "ServiceInfoModel{" + "dm_error="
                + dm_error + ", "  + "error_msg='"
                + error_msg + '\'' + ", "
                + "data=" + data + '}';
    }


    public static class GsonHolder {

        /**
         * memoize runs the inner get once and keeps its result, and the synchronized wrapper puts
         * every get call under one lock. Concurrent first callers therefore all receive the same
         * Gson.
         */
        public static final Supplier<Gson> gsonSupplier = Suppliers.synchronizedSupplier(Suppliers.memoize(new Supplier<Gson>() {

            @Override
            public Gson get() {
                // The token's type is the key under which the adapter below is registered.
                TypeToken<List<ServerModel>> token = new ServerListTypeToken(this);
                Type supplier = token.getType();

                ServerModelAdapter adapter = new ServerModelAdapter(this);
                GsonBuilder builder = new GsonBuilder();
                return builder
                        .registerTypeAdapter(supplier, adapter)
                        .create();
            }
        }));


        // 服务器列表的读写适配器
        public abstract static class ServerModelListAdapter<T> extends TypeAdapter {

            @Override
            public T read(JsonReader in) throws IOException {
                List<ServerModel> servers = new ArrayList<>();
                // A JSON null yields null rather than an empty list. nextNull consumes the token
                // so the reader moves past it.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                in.beginArray();
                while (in.hasNext()) {
                    // Each element goes through the shared Gson's ServerModel adapter. get returns
                    // the memoized instance, so no Gson is built per element.
                    servers.add(gsonSupplier.get().getAdapter(ServerModel.class).read(in));
                }
                in.endArray();
                // This is an unchecked cast, so T has to be a list-of-ServerModel type for callers
                // to receive what they expect.
                return (T) servers;
            }

            @Override
            public void write(JsonWriter out, Object v) throws IOException {
                // Any value passed in must be a List of ServerModel, or this cast throws
                // ClassCastException.
                List<ServerModel> servers = (List<ServerModel>) v;
                // A null list is written as a JSON null, with no array brackets.
                if (servers == null) {
                    out.nullValue();
                    return;
                }
                out.beginArray();
                // Entries are written with the same adapter that read uses, so writing a list and
                // reading it back gives the same array shape.
                for (ServerModel server : servers) {
                    gsonSupplier.get().getAdapter(ServerModel.class).write(out, server);
                }
                out.endArray();
            }
        }
    }
}
