/*
 * Holds the common request parameters as public fields, mostly defaulting to "", and renders them
 * in two forms: toString builds an ampersand-joined query string and toMap builds a key/value map.
 * The two forms differ in keys and encoding. toString URL-encodes ua, mtid, mtxid, smid and logid,
 * and sends the device ids as devi, imsi, imei, icc and aid. toMap instead passes those ids
 * through ServiceUtils.reverseAndEncode under evid, msid, meid, eicc and eaid. Both forms add
 * extraParams last.
 */
package com.quavatro.ingkee.atom;

import com.quavatro.ingkee.logger.IKLog;

import app.web.ServiceUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * common info
 */
public class AtomModel {
    private static final String TAG = "AtomModel";

    public String eaid = "";
    public String userAgent = "";
    public String imsi = "";
    public String imei = "";
    public String icc = "";
    public String osVersion = "";
    public String devName = "";
    public String smid = "";
    public String oaid = "";
    public String reserved = "";

    /**
     * ik_appid
     */
    public String ikAppId = "";

    /**
     * The app's token (manifest ik_token, set by AtomComponent); the log upload's task ids start
     * with it.
     */
    public String appToken = "";

    public String connType = "";
    public String mtid = "";
    public String mtxid = "";
    public String lcaLang = "";
    public String lcaCoun = "";
    public String ongd = "";
    public String atid = "";
    public String languageCode = "";
    public String clientVersion = "";
    public String countryCode = "";
    public String evid = "";
    public String vv = "";
    public String logid = "";
    public String cpu = "";
    public String ram = "";
    public String ndid = "";
    public String sourceInfo = "";
    public String proto = "";

    /**
     * 额外参数，用于某些情况的扩展
     */
    public Map<String, String> extraParams = new HashMap<>();

    /**
     * Holds the uid at index 0 and the sid at index 1, starting as two nulls. The array is
     * replaced as a whole, and readers copy the reference once, so both elements they use come
     * from the same pair.
     */
    public volatile String[] uidSid = new String[2];

    /**
     * Returns null until a uid has been set.
     */
    public String getUid() {
        return uidSid[0];
    }

    /**
     * URL-encodes the value as UTF-8. On any failure the error is logged and the original string
     * is returned unencoded.
     */
    public final String encodeParam(String param) {
        String parBak = param;
        try {
            param = URLEncoder.encode(param, "UTF-8");
        } catch (Exception e) {
            IKLog.e(TAG, "paramEncoder Error: " + parBak);
        }
        return param;
    }

    /**
     * Appends key=value pairs and puts '&' before each one only when the buffer is non-empty. Null
     * keys are skipped and null values become "". Keys and values are appended without URL
     * encoding.
     */
    public final void appendExtraParams(StringBuffer sb) {
        if (extraParams == null || extraParams.isEmpty()) {
            return;
        }

        Set<String> keys = extraParams.keySet();
        for (String key : keys) {
            if (key == null) {
                continue;
            }

            String value = extraParams.get(key);

            if (sb.length() > 0) {
                sb.append("&");
            }

            sb.append(key);
            sb.append("=");
            sb.append(value == null ? "" : value);

        }
    }

    @Override
    public String toString() {
        StringBuffer urlparams = new StringBuffer();

        // The array reference is read once, so uid and sid come from one pair even if apply swaps
        // it during the build. An unset pair renders as "uid=null&sid=null".
        String[] uidSid = this.uidSid;

        urlparams.append("lc=").append(languageCode).append("&");

        urlparams.append("cv=").append(clientVersion).append("&");

        urlparams.append("cc=").append(countryCode).append("&");

        urlparams.append("ua=").append(encodeParam(userAgent)).append("&");

        urlparams.append("uid=").append(uidSid[0]).append("&");
        urlparams.append("sid=").append(uidSid[1]).append("&");

        urlparams.append("devi=").append(evid).append("&");

        urlparams.append("imsi=").append(imsi).append("&");
        urlparams.append("imei=").append(imei).append("&");
        urlparams.append("icc=").append(icc).append("&");

        urlparams.append("conn=").append(connType).append("&");

        urlparams.append("vv=").append(vv).append("&");
        urlparams.append("aid=").append(eaid).append("&");

        urlparams.append("osversion=").append(osVersion).append("&");

        urlparams.append("mtid=").append(encodeParam(mtid)).append("&");
        urlparams.append("mtxid=").append(encodeParam(mtxid)).append("&");

        // proto closes the run of fields that end in '&'; every field after it starts with '&'
        // instead.
        urlparams.append("proto=").append(proto);

        urlparams.append("&smid=").append(encodeParam(smid));
        urlparams.append("&logid=").append(encodeParam(logid));

        urlparams.append("&cpu=").append(cpu);
        urlparams.append("&ram=").append(ram);

        urlparams.append("&ndid=").append(ndid);
        urlparams.append("&source_info=").append(sourceInfo);

        urlparams.append("&dev_name=").append(devName);

        urlparams.append("&oaid=").append(oaid);
        urlparams.append("&ik_appid=").append(ikAppId);

        urlparams.append("&atid=").append(atid);
        urlparams.append("&ongd=").append(ongd);

        urlparams.append("&lca_lang=").append(lcaLang);
        urlparams.append("&lca_coun=").append(lcaCoun);

        appendExtraParams(urlparams);

        return urlparams.toString();
    }

    /**
     * 获取公参map
     *
     * @return HashMap<String, String>
     */
    public Map<String, String> toMap() {
        // extraParams is added last with putAll, so an extra key equal to a standard one, such as
        // "cv", replaces the standard value.
        HashMap<String, String> params = new HashMap<>();
        String[] uidSid = this.uidSid;
        params.put("lc", languageCode);
        params.put("cv", clientVersion);
        params.put("cc", countryCode);
        params.put("ua", userAgent);
        params.put("uid", uidSid[0]);
        params.put("sid", uidSid[1]);
        params.put("evid", ServiceUtils.reverseAndEncode(evid));
        params.put("msid", ServiceUtils.reverseAndEncode(imsi));
        params.put("meid", ServiceUtils.reverseAndEncode(imei));
        params.put("eicc", ServiceUtils.reverseAndEncode(icc));
        params.put("conn", connType);
        params.put("vv", vv);
        params.put("eaid", ServiceUtils.reverseAndEncode(eaid));
        params.put("osversion", osVersion);
        params.put("proto", proto);
        params.put("smid", smid);
        params.put("mtid", mtid);
        params.put("mtxid", mtxid);
        params.put("logid", logid);
        params.put("cpu", cpu);
        params.put("ram", ram);
        params.put("ndid", ndid);
        params.put("source_info", sourceInfo);
        params.put("dev_name", devName);
        params.put("oaid", oaid);
        params.put("ik_appid", ikAppId);
        params.put("atid", atid);
        params.put("ongd", ongd);
        params.put("lca_lang", lcaLang);
        params.put("lca_coun", lcaCoun);
        params.putAll(extraParams);
        return params;
    }
}
