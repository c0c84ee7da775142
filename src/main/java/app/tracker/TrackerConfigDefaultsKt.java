package app.tracker;

import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;

import app.web.ServiceUtils;

import java.util.HashMap;

import okhttp3.OkHttpClient;

/**
 * TrackerConfig 各方法的默认实现
 */
public final class TrackerConfigDefaultsKt {

  /**
   * Each default reads AtomManager.instance.model on every call, so it returns the current value
   * rather than one cached here.
   */
  public static final String $default$getUid(TrackerConfig $this$uid) {
    return AtomManager.instance.model.getUid();
  }

  /**
   * devi, msid and meid go through ServiceUtils.reverseAndEncode. The other ids are returned
   * exactly as stored.
   */
  public static final String $default$getDevi(TrackerConfig $this$devi) {
    String devi = AtomManager.instance.model.evid;

    return ServiceUtils.reverseAndEncode(devi);
  }

  public static final String $default$getLogId(TrackerConfig $this$logId) {
    String logId = AtomManager.instance.model.logid;
    return logId;
  }

  public static final String $default$getNdid(TrackerConfig $this$ndid) {
    String ndid = AtomManager.instance.model.ndid;
    return ndid;
  }

  public static final String $default$getMsid(TrackerConfig $this$msid) {
    String msid = AtomManager.instance.model.imsi;
    return ServiceUtils.reverseAndEncode(msid);
  }

  public static final String $default$getOaid(TrackerConfig $this$oaid) {
    String oaid = AtomManager.instance.model.oaid;
    return oaid;
  }

  public static final String $default$getMeid(TrackerConfig $this$meid) {
    String meid = AtomManager.instance.model.imei;
    return ServiceUtils.reverseAndEncode(meid);
  }

  public static final String $default$getCC(TrackerConfig $this$cc) {
    String cc = AtomManager.instance.model.countryCode;
    return cc;
  }

  public static final String $default$getIcc(TrackerConfig $this$icc) {
    String icc = AtomManager.instance.model.icc;
    return icc;
  }

  public static final String $default$getMtxId(TrackerConfig $this$mtxId) {
    String mtxId = AtomManager.instance.model.mtxid;
    return mtxId;
  }

  public static final String $default$getMtId(TrackerConfig $this$mtId) {
    String mtId = AtomManager.instance.model.mtid;
    return mtId;
  }

  public static final String $default$getAid(TrackerConfig $this$aid) {
    String aid = AtomManager.instance.model.eaid;
    return aid;
  }

  public static final String $default$getLc(TrackerConfig $this$lc) {
    String lc = AtomManager.instance.model.languageCode;
    return lc;
  }

  public static final String $default$getSourceInfo(TrackerConfig $this$sourceInfo) {
    String sourceInfo = AtomManager.instance.model.sourceInfo;
    return sourceInfo;
  }

  public static final String $default$getCv(TrackerConfig $this$cv) {
    String cv = AtomManager.instance.model.clientVersion;
    return cv;
  }

  public static final String $default$getSmid(TrackerConfig $this$smid) {
    String smid = AtomManager.instance.model.smid;
    return smid;
  }

  /**
   * mdPath and biz default to "", not null.
   */
  public static final String $default$getMdPath(TrackerConfig $this$mdPath) {
    return "";
  }

  public static final int $default$getRetryInterval(TrackerConfig $this$retryInterval) {
    return 20;
  }

  public static final String $default$getBiz(TrackerConfig $this$biz) {
    return "";
  }

  /**
   * 4194304 = 4 × 1024 × 1024.
   */
  public static final long $default$getExceptedSingleFileSize(TrackerConfig $this$exceptedSingleFileSize) {
    return 4194304L;
  }

  /**
   * Extras and the client default to null, not empty values, so callers must handle null.
   */
  public static final HashMap $default$getExtras(TrackerConfig $this$extras) {
    return null;
  }

  /**
   * Debug 模式，默认 false
   */
  public static final boolean $default$isDebuggable(TrackerConfig $this$debuggable) {
    return false;
  }

  public static final OkHttpClient $default$getOkHttpClient(TrackerConfig $this$okHttpClient) {
    return null;
  }
}
