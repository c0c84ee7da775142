package com.quavatro.ingkee.log.upload.model;

import com.wellara.core.network.model.BaseModel;

import java.util.List;
import java.util.Map;

/** The token answer: where to PUT each file, with which headers, and its URL once stored. */
public class UploadUrlResultEntity extends BaseModel {
    public List<Item> response;

    public static class Item {
        public String url;
        public String effect_url;
        public Map<String, List<String>> headers;
    }
}
