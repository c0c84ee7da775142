/*
 * Supplies fallback values for a TrackerConfig: identity and device fields are read live from
 * AtomManager.instance.model, and upload settings are fixed literals. No method reads the config
 * it is given, so every result depends only on the shared model or on a constant. Three fields
 * pass through ServiceUtils.reverseAndEncode. The rest come straight from the model, so a null
 * model field is returned as null.
 */
package app.tracker;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;

import app.web.ServiceUtils;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * TrackerConfig 各方法的默认实现
 */
public final class TrackerConfigDefaults {

  /**
   * Each default reads AtomManager.instance.model on every call, so it returns the current value
   * rather than one cached here.
   */
  public static final String getUid(TrackerConfig config) {
    return AtomManager.instance.model.getUid();
  }

  /**
   * devi, msid and meid go through ServiceUtils.reverseAndEncode. The other ids are returned
   * exactly as stored.
   */
  public static final String getDevi(TrackerConfig config) {
    // The value comes from model.evid, not from a field named devi, and is then encoded. A null
    // evid is handed to reverseAndEncode as it is.
    String devi = AtomManager.instance.model.evid;

    return ServiceUtils.reverseAndEncode(devi);
  }

  public static final String getLogId(TrackerConfig config) {
    String logId = AtomManager.instance.model.logid;
    return logId;
  }

  public static final String getNdid(TrackerConfig config) {
    String ndid = AtomManager.instance.model.ndid;
    return ndid;
  }

  public static final String getMsid(TrackerConfig config) {
    // model.imsi is encoded the same way as evid before it is returned.
    String msid = AtomManager.instance.model.imsi;
    return ServiceUtils.reverseAndEncode(msid);
  }

  public static final String getOaid(TrackerConfig config) {
    String oaid = AtomManager.instance.model.oaid;
    return oaid;
  }

  public static final String getMeid(TrackerConfig config) {
    // model.imei is encoded likewise.
    String meid = AtomManager.instance.model.imei;
    return ServiceUtils.reverseAndEncode(meid);
  }

  public static final String getCC(TrackerConfig config) {
    String cc = AtomManager.instance.model.countryCode;
    return cc;
  }

  public static final String getIcc(TrackerConfig config) {
    String icc = AtomManager.instance.model.icc;
    return icc;
  }

  /**
   * mtxid and mtid are two separate model fields, each returned unchanged.
   */
  public static final String getMtxId(TrackerConfig config) {
    String mtxId = AtomManager.instance.model.mtxid;
    return mtxId;
  }

  public static final String getMtId(TrackerConfig config) {
    String mtId = AtomManager.instance.model.mtid;
    return mtId;
  }

  /**
   * The aid comes from model.eaid.
   */
  public static final String getAid(TrackerConfig config) {
    String aid = AtomManager.instance.model.eaid;
    return aid;
  }

  public static final String getLc(TrackerConfig config) {
    // languageCode and countryCode are returned raw, with no case change or check.
    String lc = AtomManager.instance.model.languageCode;
    return lc;
  }

  public static final String getSourceInfo(TrackerConfig config) {
    String sourceInfo = AtomManager.instance.model.sourceInfo;
    return sourceInfo;
  }

  public static final String getCv(TrackerConfig config) {
    String cv = AtomManager.instance.model.clientVersion;
    return cv;
  }

  public static final String getSmid(TrackerConfig config) {
    String smid = AtomManager.instance.model.smid;
    return smid;
  }

  /**
   * mdPath and biz default to "", not null.
   */
  public static final String getMdPath(TrackerConfig config) {
    return "";
  }

  /**
   * A literal 20, the same for every config passed in.
   */
  public static final int getRetryInterval(TrackerConfig config) {
    return 20;
  }

  public static final String getBiz(TrackerConfig config) {
    return "";
  }

  /**
   * 4194304 = 4 × 1024 × 1024.
   */
  public static final long getExceptedSingleFileSize(TrackerConfig config) {
    return 4194304L;
  }

  /**
   * Extras and the client default to null, not empty values, so callers must handle null.
   */
  public static final HashMap getExtras(TrackerConfig config) {
    return null;
  }

  /**
   * Debug 模式，默认 false
   */
  public static final boolean isDebuggable(TrackerConfig config) {
    return false;
  }

  public static final OkHttpClient getOkHttpClient(TrackerConfig config) {
    return null;
  }
}
