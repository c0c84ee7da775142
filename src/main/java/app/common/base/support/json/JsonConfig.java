package app.common.base.support.json;

import com.google.gson.Gson;

public final class JsonConfig {
    /** Gson with its default settings. */
    public static final Gson GSON = new Gson();
}
