package com.quavatro.ingkee.autotrack;

/** biz prefixes the event ids; configUrl gives the allow-list of pages and views; appid goes into source_info. */
public class AutoTrackConfig {
    public String biz;
    public String configUrl;
    public String appid;
    public boolean debuggable;

    @Override
    public String toString() {
        return "AutoTrackConfig{biz='" + biz + "', configUrl='" + configUrl + "', appid='" + appid + "', debuggable=" + debuggable + '}';
    }
}
