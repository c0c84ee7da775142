/*
 * Single-method callback for connection results; CODE_SUCCESS is 0, and empty is a no-op used
 * wherever a null callback is passed.
 */
package com.wellara.luban.comm.api;

import org.json.JSONObject;

public interface ConnCallback {
    public static final int CODE_SUCCESS = 0;

    public static final ConnCallback empty = (code, message, data) -> { };

    void onResponse(int code, String message, JSONObject data);
}
