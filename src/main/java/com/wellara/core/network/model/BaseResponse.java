package com.wellara.core.network.model;

import app.json.JsonUtils;

/**
 * Parses a response body into the type given at construction.
 */
public class BaseResponse<T> {
    private final Class<T> type;
    private T resultEntity;

    public BaseResponse(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    /** false when the body is empty or not JSON of the type. */
    public boolean parserBody(String json) {
        resultEntity = JsonUtils.fromJsonClass(json, type);
        return resultEntity != null;
    }

    public T getResultEntity() {
        return resultEntity;
    }
}
