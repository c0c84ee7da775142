package com.quavatro.ingkee.log.upload.model;

/** The event app_log_result: the URL of the uploaded logs. */
public class TrackLogResult {
    public String url;
}
