/*
 * Turns a BaseRequest's body map, or raw bytes, into an OkHttp RequestBody: JSON, form fields,
 * JSON labelled as plain text, or an octet stream.
 */
package com.wellara.core.network.http;

import com.wellara.core.network.model.BaseRequest;

import java.util.Map;

import app.json.JsonUtils;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds the POST body for each IKNetworkManager.BUILD_TYPE.
 */
public class RequestBodyConvert {

    public static RequestBody convertForJSON(BaseRequest req) {
        return RequestBody.create(JsonUtils.toJson(req.reqBody), MediaType.parse("application/json; charset=utf-8"));
    }

    public static RequestBody convertForForm(BaseRequest req) {
        FormBody.Builder builder = new FormBody.Builder();
        if (req.reqBody != null) {
            for (Map.Entry<String, Object> entry : req.reqBody.entrySet()) {
                // Each value goes through String.valueOf, so a null value is sent as the text
                // "null" and other objects as their toString form.
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }

    public static RequestBody mapForBody(Map<String, Object> body) {
        // Produces the same JSON text as convertForJSON, but labelled text/plain.
        return RequestBody.create(JsonUtils.toJson(body), MediaType.parse("text/plain; charset=utf-8"));
    }

    public static RequestBody convertForByte(byte[] bytes) {
        // A null array is sent as an empty body instead of failing.
        return RequestBody.create(bytes == null ? new byte[0] : bytes, MediaType.parse("application/octet-stream"));
    }
}
