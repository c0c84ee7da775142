/*
 * Holds one tracking event as nine public string fields plus a free-form event-info object, and
 * converts it to and from JSON through JsonUtils. toJson serializes the map from toHashMap, whose
 * keys equal the field names. reset nulls every field so a pooled instance can be reused. finalize
 * hands the instance to TrackerDataPool when the garbage collector finalizes it.
 */
package com.quavatro.ingkee.tracker.model;

import androidx.annotation.Keep;

import com.quavatro.ingkee.tracker.data.TrackerDataPool;

import app.json.JsonUtils;
import app.text.StringBuilderUtils;

import java.util.HashMap;

@Keep
public class TrackerData {
    /**
     * 事件信息
     */
    public Object md_einfo;
    /**
     * 事件id
     */
    public String md_eid;
    /**
     * 日志类型
     */
    public String md_etype;
    /**
     * 时间戳
     */
    public String md_etime;
    /**
     * 用户id
     */
    public String md_userid;
    /**
     * 模块
     */
    public String md_mod;
    /**
     * 页面路径
     */
    public String md_path;
    /**
     * session
     */
    public String md_session;
    /**
     * 校验数据
     */
    public String md_chk;
    /**
     * logid
     */
    public String md_logid;

    public static TrackerData fromJson(String json) {
        return (TrackerData) JsonUtils.fromJsonClass(json, TrackerData.class);
    }

    @Override
    public void finalize() {
        TrackerDataPool.getInstance().release(this);
    }

    /**
     * After this, toHashMap still returns all ten keys, each mapped to null, rather than an empty
     * map.
     */
    public void reset() {
        md_einfo = null;
        md_eid = null;
        md_etype = null;
        md_etime = null;
        md_userid = null;
        md_mod = null;
        md_path = null;
        md_session = null;
        md_chk = null;
        md_logid = null;
    }

    public HashMap<String, Object> toHashMap() {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("md_einfo", md_einfo);
        data.put("md_etype", md_etype);
        data.put("md_eid", md_eid);
        data.put("md_etime", md_etime);
        data.put("md_userid", md_userid);
        data.put("md_mod", md_mod);
        data.put("md_path", md_path);
        data.put("md_session", md_session);
        data.put("md_chk", md_chk);
        data.put("md_logid", md_logid);
        return data;
    }

    public String toJson() {
        return JsonUtils.toJson(toHashMap());
    }

    @Override
    public String toString() {
        // md_einfo is appended without quotes, while md_logid is closed by hand with a quote and
        // brace on the last line.
        final StringBuilder sb = StringBuilderUtils.newBuilder("TrackerData{md_einfo=");
        sb.append(md_einfo);
        sb.append(", md_eid='");
        StringBuilderUtils.appendQuoted(sb, md_eid, '\'', ", md_etype='");
        StringBuilderUtils.appendQuoted(sb, md_etype, '\'', ", md_etime='");
        StringBuilderUtils.appendQuoted(sb, md_etime, '\'', ", md_userid='");
        StringBuilderUtils.appendQuoted(sb, md_userid, '\'', ", md_mod='");
        StringBuilderUtils.appendQuoted(sb, md_mod, '\'', ", md_path='");
        StringBuilderUtils.appendQuoted(sb, md_path, '\'', ", md_session='");
        StringBuilderUtils.appendQuoted(sb, md_session, '\'', ", md_chk='");
        StringBuilderUtils.appendQuoted(sb, md_chk, '\'', ", md_logid='");
        return sb.append(md_logid).append('\'').append('}').toString();
    }
}
