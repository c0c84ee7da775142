/*
 * Loads and caches a service-info JSON document and a server list for one service URL. The
 * constructor derives an asset file name and a preferences name from the URL host, checks the
 * bundled asset, and builds two StringStores over one preferences file. loadServiceInfo prefers
 * the cached JSON and falls back to the asset when the cache gives no valid model. loadServers
 * decodes the cached server set. readAsset and readStream return an empty string on failure and
 * report through ServiceUtils, and every asset read needs ServiceInfoManager.INSTANCE to hold a
 * context.
 */
package app.serviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Supplier;
import com.google.gson.reflect.TypeToken;
import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import app.json.JsonUtils;
import app.prefs.PreferenceStores;
import app.prefs.PreferenceStores.StringStore;
import app.web.ServiceUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ServiceInfoStore {

  public final String fileName;
  public final StringStore infoStore;
  public final StringStore serverStore;

  public ServiceInfoStore(String url) {
    final ServiceInfoManager manager = ServiceInfoManager.INSTANCE;

    final Context appCtx = manager.getContext();

    final String host = Uri.parse(url).getHost();
    // Example: host "a.b.c" gives "a_b_c.json"; a URL without a host gives "", which the check
    // below rejects.
    final String fileName = null == host ? "" : host.replace(".", "_") + ".json";

    final String host2 = Uri.parse(url).getHost();
    final String suffix = null == host2 ? "" : host2.replace(".", "_");
    // The same host gives "service_info_cache_a_b_c", used both as the preferences file name and
    // as the key of the info JSON.
    final String storageKey = "service_info_cache_" + suffix;

    // 服务器列表的存储 key
    final String lastStorageKey = storageKey + "_diff_key";

    ServiceUtils.checkPreCondition(null != appCtx, "Service info manager need initialize first.");
    ServiceUtils.checkPreCondition(!TextUtils.isEmpty(fileName), "Can't get default file!");
    ServiceUtils.checkPreCondition(!TextUtils.isEmpty(storageKey), "Storage key is empty!");

    this.fileName = fileName;

    // Must follow the fileName assignment, because it reads the asset through that field; in debug
    // mode an invalid asset throws AssertionError and construction stops here.
    assertAssetFile();

    if (null != appCtx) {
      final SharedPreferences pref = appCtx.getSharedPreferences(storageKey, 0);
      final String defaultInfo = readAsset(fileName);
      // 只读取，不使用
      final Supplier<SharedPreferences> sharedPrefs = PreferenceStores.prefsSupplier;
      // Both stores share one file: the info JSON defaults to the asset content, and the server
      // list, under the "_diff_key" key, defaults to "".
      this.infoStore = new StringStore(pref, storageKey, defaultInfo);
      this.serverStore = new StringStore(pref, lastStorageKey, "");
    } else {
      // Reached only without a context, so the shared "PreferenceStore" file holds both keys.
      final String defaultInfo = readAsset(fileName);
      final Supplier<SharedPreferences> sharedPrefs = PreferenceStores.prefsSupplier;
      this.infoStore = new StringStore(sharedPrefs.get(), storageKey, defaultInfo);
      this.serverStore = new StringStore(sharedPrefs.get(), lastStorageKey, "");
    }
  }

  public Set<ServerModel> loadServers() {
    final String json = serverStore.get();

    // Returns null rather than an empty set when no server list was ever stored.
    if (TextUtils.isEmpty(json)) {
      return null;
    }

    // 构造 HashSet<ServerModel> 的类型
    final Type model = TypeToken.getParameterized(HashSet.class, ServerModel.class).getType();
    // The unchecked cast holds because the TypeToken above describes HashSet<ServerModel>.
    final Set<ServerModel> servers = (Set<ServerModel>) JsonUtils.fromJson(json, model);

    return servers;
  }

  public ServiceInfoModel loadServiceInfo() {
    String json = infoStore.get();
    ServiceInfoModel info = ServiceInfoModel.fromJson(json);

    // The asset copy is parsed only when the cached JSON gives no valid model; the cache itself is
    // left unchanged.
    if (!ServiceInfoModel.isValid(info)) {
      json = readAsset(fileName);
      info = ServiceInfoModel.fromJson(json);
    }

    // After the fallback, json is empty only when the asset read also produced "".
    ServiceUtils.checkPostCondition(!TextUtils.isEmpty(json),
        "Can't find a valid json from sp or assert file!");

    {
      final String err = "POST-CONDITION ERROR";
      // Debug builds throw with the error report; otherwise the problem is logged and the invalid
      // info is still returned.
      final boolean valid = ServiceInfoModel.isValid(info);
      final ServiceInfoErrorReport report = new ServiceInfoErrorReport(this);
      if (ServiceInfoManager.INSTANCE.debug) {
        if (!valid) {
          throw new AssertionError(report.describe());
        }
      } else {
        if (!valid) {
          ServiceUtils.logError(err, (String) report.describe());
        }
      }
    }

    return info;
  }

  public static String readAsset(String fileName) {
    final Context ctx = ServiceInfoManager.INSTANCE.getContext();
    ServiceUtils.checkPreCondition(null != ctx, "init service info manager first.");

    // Stops a missing context from reaching getAssets when the check above lets execution
    // continue.
    if (null == ctx) {
      return "";
    }

    final AssetManager assets = ctx.getAssets();

    if (null == assets) {
      ServiceUtils.checkPostCondition(false, "read assert file failed. Caused by can't get assertManager.");
      return "";
    }

    try {
      // readStream closes this stream through the BufferedReader that wraps it.
      final InputStream is = assets.open(fileName);
      final String str = readStream(is);
      return str;
    } catch (Exception e) {
      final Class<? extends Exception> aClass = e.getClass();
      final Throwable cause = e.getCause();
      ServiceUtils.checkPostCondition(false, "read assert file failed. Caused by "
          + aClass
          + " -> "
          + cause);
      e.printStackTrace();
    }

    return "";
  }

  public static String readStream(InputStream is) {
    try {
      try (final BufferedReader r = new BufferedReader(
          new InputStreamReader(is)
      )) {
        final StringBuilder sb = new StringBuilder();

        char[] buff = new char[1024];
        int readCnt = 0;

        // Appending only readCnt chars keeps leftovers of the previous chunk out; for example, a
        // final read of 300 chars appends just those 300.
        while ((readCnt = r.read(buff)) != -1) {
          sb.append(buff, 0, readCnt);
        }

        return sb.toString();
      }
    } catch (Exception e) {
      final Class<? extends Exception> aClass = e.getClass();
      final Throwable cause = e.getCause();
      ServiceUtils.checkPostCondition(false, "Read Input Stream Error! Caused by "
          + aClass + " -> " + cause);
      e.printStackTrace();
    }

    return "";
  }

  private void assertAssetFile() {
    final boolean debug = ServiceInfoManager.INSTANCE.debug;
    // The asset is read once here and read again only to build the error message.
    final ServiceInfoModel serviceInfo = ServiceInfoModel.fromJson(readAsset(fileName));

    {
      final boolean success = ServiceInfoModel.isValid(serviceInfo);
      final String d = "Assert file has no service info";

      // In debug mode the message also carries the whole asset content.
      if (debug) {
        if (!success) {
          throw new AssertionError(ServiceInfoManager.INSTANCE.debug
              ? d + " \t  file content is -> " + readAsset(fileName)
              : d);
        }
      } else {
        if (!success) {
          ServiceUtils.logError("PRE-CONDITION ERROR", ServiceInfoManager.INSTANCE.debug
              ? d + " \t  file content is -> " + readAsset(fileName)
              : d);
        }
      }
    }
  }
}
