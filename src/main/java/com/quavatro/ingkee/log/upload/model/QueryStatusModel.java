package com.quavatro.ingkee.log.upload.model;

import com.wellara.core.network.model.BaseModel;

/** The answer to the status query; status 1 asks for an upload. */
public class QueryStatusModel extends BaseModel {
    public Data data;

    public static class Data {
        public int status;
    }
}
