package com.quavatro.ingkee.autotrack.model;

import com.wellara.core.network.model.BaseModel;

import java.util.List;

/** The auto-track config: regexes of the page names and view paths that may be uploaded. */
public class AutoTrackConfigModel extends BaseModel {
    public List<String> upload_event;
}
