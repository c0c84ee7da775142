/*
 * Posts a ConfigRequest to /api/cfg/config on the report domain and turns the reply into an
 * ApiResult. A reply is a success, a failure carrying the HTTP code and raw body, or an error for
 * a thrown exception or a missing domain. On success the config is logged, cached as JSON under
 * "apm_config" in IKApm.sharedPreferences and passed to the callback with false. Otherwise the
 * cached copy is read back and passed with true, or null is passed if no usable cache exists.
 * run() blocks on the network call, so the caller chooses the thread.
 */
package apm.core.config;

import android.content.SharedPreferences;

import apm.core.config.network.ApiResult;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.model.NetworkResponseModel;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigRequest;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.galleza.common.apm.apmcore.utils.HttpUtilsKt;
import com.galleza.common.apm.apmcore.utils.SerializationUtilsKt;
import com.quavatro.ingkee.logger.IKLog;

import com.squareup.moshi.Types;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ConfigFetchTask implements Runnable {
    public final String $appName;
    public final String $appSession;
    /**
     * Receives the config, which may be null, and a flag that is true when the fresh request did
     * not succeed.
     */
    public final Function2<? super ConfigResponse, ? super Boolean, Unit> $callback;

    public ConfigFetchTask(String appName, String appSession, Function2<? super ConfigResponse, ? super Boolean, Unit> callback) {
        this.$appName = appName;
        this.$appSession = appSession;
        this.$callback = callback;
    }

    @Override
    public final void run() {
        String string;
        String appName = this.$appName;
        String appSession = this.$appSession;
        Function2<? super ConfigResponse, ? super Boolean, Unit> callback = this.$callback;
        Intrinsics.checkNotNullParameter(appName, "$appName");
        Intrinsics.checkNotNullParameter(callback, "$callback");
        String str = "";
        // The module list depends on the session. With a null or empty session it asks for apm,
        // sla and diagnosis; with any other session it also asks for proxy. The client version
        // string is fixed here.
        ConfigRequest configRequest = new ConfigRequest(appName, "3.0.2-Beta06", appSession, appSession == null || appSession.length() == 0 ? Arrays.asList("apm", "sla", "diagnosis") : Arrays.asList("apm", "proxy", "sla", "diagnosis"));
        String domain = HttpUtilsKt.getReportDomain();
        ApiResult result;
        // With no report domain, no request is sent, and the error result leads to the cache
        // fallback below.
        if (domain == null) {
            result = new ApiResult.ErrorResult<>(new Throwable(Intrinsics.stringPlus("上报域名为空: ", "/api/cfg/config")));
        } else {
            try {
                String requestJson;
                try {
                    requestJson = SerializationUtilsKt.getDefaultMoshi().adapter(ConfigRequest.class).toJson(configRequest);
                }
                catch (Throwable th) {
                    // A serialization failure is logged and the request still goes out with an
                    // empty JSON body.
                    IKLog.e(configRequest + ", Json parse fail", th);
                    requestJson = "";
                }
                Response response = HttpUtilsKt.sendRequest("/api/cfg/config", "POST", domain, null, null, RequestBody.create(requestJson, MediaType.get("application/json")));
                ResponseBody responseBody = response.body();
                // The body can be consumed only once, so it is kept as a string for both parsing
                // and the failure result.
                String body = responseBody == null ? null : responseBody.string();
                NetworkResponseModel model = null;
                if (body != null) {
                    // Parses the envelope as NetworkResponseModel with ConfigResponse as its data
                    // type. A parse failure leaves model null, which makes the result a failure
                    // rather than an error.
                    ParameterizedType type = Types.newParameterizedType(NetworkResponseModel.class, ConfigResponse.class);
                    try {
                        model = (NetworkResponseModel) SerializationUtilsKt.getDefaultMoshi().adapter(type).fromJson(body);
                    }
                    catch (Throwable th) {
                        IKLog.e(Intrinsics.stringPlus(body, ", Json parse fail"), th);
                    }
                }
                // Only a successful HTTP response carrying dm_error 0 counts as success
                if (response.isSuccessful() && model != null && model.dmError == 0) {
                    result = new ApiResult.SuccessResult<>(response.code(), model);
                } else {
                    result = new ApiResult.FailureResult<>(response.code(), model, body);
                }
            }
            catch (Throwable th) {
                // Any exception from sending or reading becomes an error result carrying the
                // throwable.
                result = new ApiResult.ErrorResult<>(th);
            }
        }
        if (!(result instanceof ApiResult.SuccessResult)) {
            // Error and failure results both take the cached-fallback path.
            if ((result instanceof ApiResult.ErrorResult ? true : result instanceof ApiResult.FailureResult)) {
                String msg = Intrinsics.stringPlus("APM配置请求失败 -> ", result);
                Intrinsics.checkNotNullParameter(msg, "msg");
                IKLog.e("APM", msg, new Object[0]);
                ApmLogPrinterManager.INSTANCE.printLog(IKApm.logger, msg, true);
                // Fall back to the last cached config
                SharedPreferences sharedPreferences = IKApm.sharedPreferences;
                ConfigResponse configResponse = null;
                // Parse errors in the cached JSON are logged and leave configResponse null.
                if (sharedPreferences != null && (string = sharedPreferences.getString("apm_config", "")) != null) {
                    try {
                        configResponse = SerializationUtilsKt.getDefaultMoshi().adapter(ConfigResponse.class).fromJson(string);
                    }
                    catch (Throwable th) {
                        IKLog.e(Intrinsics.stringPlus(string, ", Json parse fail"), th);
                    }
                }
                // Without a usable cache, the failure is logged a second time; a cache hit is
                // logged at debug level instead.
                if (configResponse == null) {
                    String msg2 = Intrinsics.stringPlus("APM配置请求失败 -> ", result);
                    Intrinsics.checkNotNullParameter(msg2, "msg");
                    IKLog.e("APM", msg2, new Object[0]);
                    ApmLogPrinterManager.INSTANCE.printLog(IKApm.logger, msg2, true);
                } else {
                    String msg3 = "APM缓存配置成功.";
                    Intrinsics.checkNotNullParameter(msg3, "msg");
                    IKLog.d("APM", msg3, new Object[0]);
                    ApmLogPrinterManager.INSTANCE.printLog(IKApm.logger, msg3, false);
                }
                // true tells the callback the value did not come from a fresh request; the value
                // may be null.
                callback.invoke(configResponse, Boolean.TRUE);
            }
        } else {
            String msg4 = "APM配置请求成功";
            Intrinsics.checkNotNullParameter(msg4, "msg");
            IKLog.d("APM", msg4, new Object[0]);
            ApmLogPrinterManager.INSTANCE.printLog(IKApm.logger, msg4, false);
            NetworkResponseModel networkResponseModel = ((ApiResult.SuccessResult) result).model;
            // A success whose model carries no data yields a null config, which is still cached
            // and passed on.
            ConfigResponse configResponse2 = networkResponseModel == null ? null : (ConfigResponse) networkResponseModel.data;
            SharedPreferences sharedPreferences2 = IKApm.sharedPreferences;
            if (sharedPreferences2 != null) {
                SharedPreferences.Editor edit = sharedPreferences2.edit();
                if (edit != null) {
                    try {
                        // If serializing throws, str keeps its initial empty value and that is
                        // cached; a null config stores null.
                        str = configResponse2 == null ? null : SerializationUtilsKt.getDefaultMoshi().adapter(ConfigResponse.class).toJson(configResponse2);
                    }
                    catch (Throwable th2) {
                        IKLog.e(configResponse2 + ", Json parse fail", th2);
                    }
                    // The cache is updated before the callback, so a later failed fetch can fall
                    // back to this config; apply() writes asynchronously.
                    SharedPreferences.Editor putString = edit.putString("apm_config", str);
                    if (putString != null) {
                        putString.apply();
                    }
                }
            }
            // false marks a config fresh from the server.
            callback.invoke(configResponse2, Boolean.FALSE);
        }
    }
}
