/*
 * Builds and sends the HTTP requests that register push tokens with the backend. Every request
 * comes from buildRequest, which fills a JSON POST body with app, device, ROM and notification
 * facts. Before that, appendQueryParams adds the config's atom parameters to the register or
 * device-register URL. reportToken and registerDeviceToken add a one-element meta list with the
 * push type and token, while unregisterUser sends the user body without it. Network work runs
 * through PushUtils.runInBackground, and each callback only logs the outcome.
 */
package com.wellara.luban.comm.push.register;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.luban.comm.push.utils.BuildProps;
import com.quavatro.ingkee.logger.IKLog;

import shared.platform.sdk.comm.push.PushCenter;
import shared.platform.sdk.comm.push.log.PushLog;
import shared.platform.sdk.comm.push.util.PushUtils;
import shared.tools.data.json.JsonUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 *     desc   : 注册推送相关
 * </pre>
 */
public class RegisterHelper {

    /**
     * 组装注册推送信息请求
     *
     * @param context 上下文
     * @param uid     uid
     * @return BaseRequest
     */
    public static BaseRequest buildRegisterRequest(Context context, long uid) {
        // User registration uses the register URL with the atom parameters appended, and passes
        // the uid on so the body carries an id.
        String formatUrl = appendQueryParams(getAppConfig().getRegisterUrl(), getAppConfig().getAtomMap());
        return buildRequest(context, formatUrl, uid);
    }

    public static BaseRequest buildDeviceRegisterRequest(Context context) {
        String formatUrl = appendQueryParams(getAppConfig().getDeviceRegisterUrl(), getAppConfig().getAtomMap());
        // Device registration passes uid 0, so buildRequest leaves out the id field.
        return buildRequest(context, formatUrl, 0);
    }

    public static BaseRequest buildRequest(Context context, @NonNull String formatUrl, long uid) {
        BaseRequest baseRequest = new BaseRequest();
        baseRequest.reqUrl = formatUrl;
        baseRequest.reqType = IKNetworkManager.REQ_TYPE.POST;
        baseRequest.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        HashMap<String, Object> reqBody = new HashMap<>();
        reqBody.put("platform", 2);
        reqBody.put("app_id", getAppConfig().getAppId());
        // A number derived from versionName by getAppVersionCode, not the package's own version
        // code.
        reqBody.put("version", getAppVersionCode(context));
        reqBody.put("model", Build.BRAND);
        // uid 0 means no user, so the id key is omitted; a nonzero uid is sent as a string.
        if (uid != 0) {
            reqBody.put("id", String.valueOf(uid));
        }
        reqBody.put("device_id", getAppConfig().getSmid());

        BuildProps.RomInfo romInfo = BuildProps.getRomInfo();
        // The ROM info gets the reflective support check before it is serialized into the rom
        // field as a JSON string.
        romInfo.setSupportOpush(isOppoPushSupported());
        reqBody.put("rom", JsonUtils.toJson(romInfo));
        reqBody.put("notify_enable", PushUtils.isNotificationEnabled(context) ? 1 : 0);
        PushLog.log("RegisterHelper", "buildRequest reqBody:" + reqBody);
        baseRequest.reqBody = reqBody;

        return baseRequest;
    }

    public static PushCenter.Config getAppConfig() {
        return PushCenter.getInstance().getConfig();
    }

    /**
     * Packs versionName into an int. The first segment is kept, each later one-character segment
     * gets a leading zero, and longer segments are appended as they are; for example 3.12.5
     * becomes 3 + 12 + 05 = 31205.
     */
    public static int getAppVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();

        // A missing PackageManager gives 0. Any failure below, such as a null versionName, a
        // segment that is not a number or a result beyond int range, gives 1.
        if (packageManager == null) {
            return 0;
        }

        try {
            String versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            StringBuilder versionNameBuilder = new StringBuilder();
            String[] split = versionName.split("\\.");
            for (int i = 0, length = split.length; i < length; i++) {
                String item = split[i];
                if (i == 0) {
                    versionNameBuilder.append(item);
                } else {
                    // Only single-character segments are padded, so 3.1.20 gives 30120 while
                    // 3.10.2 gives 31002.
                    if (item.length() == 1) {
                        versionNameBuilder.append("0").append(item);
                    } else {
                        versionNameBuilder.append(item);
                    }
                }
            }
            return Integer.parseInt(versionNameBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Returns 1 only when the class is found by name and its static isSupportPush returns true,
     * otherwise 0. The reflection lets this code run without that SDK on the classpath.
     */
    public static int isOppoPushSupported() {
        int isOppoPushSupported = 0;
        // 通过反射判断是否支持OPPO推送
        Method method = null;
        try {
            Class<?> cls = Class.forName("com.heytap.msp.push.HeytapPushManager");
            method = cls.getMethod("isSupportPush");
            Boolean isSupport = (Boolean) method.invoke(null);
            if (isSupport != null && isSupport) {
                isOppoPushSupported = 1;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            IKLog.i("RegisterHelper", "isSupportOPush: 反射失败，未集成OPPO推送， " + e.getMessage());
        } catch (Exception e2) {
            IKLog.e("RegisterHelper", "isSupportOPush: " + e2.getMessage());
            PushLog.log("RegisterHelper", "BuildProps isSupportOPush error:" + e2.getMessage());
        }
        return isOppoPushSupported;
    }

    /**
     * Appends the entries that have non-null values as name=value pairs, URL-encoding only the
     * values, in UTF-8. For example, /reg with a=1 and b=2 gives /reg?a=1&b=2, and /reg?x=1 with
     * a=1 gives /reg?x=1&a=1.
     */
    public static String appendQueryParams(String baseUrl, Map<String, String> queryParams) {
        if (TextUtils.isEmpty(baseUrl)) {
            // An empty or null URL throws IllegalAccessError, which is an Error rather than an
            // exception.
            throw new IllegalAccessError("URL为空");
        }

        StringBuilder urlBuilder = new StringBuilder();

        Uri uri = Uri.parse(baseUrl);
        Set<String> names = uri.getQueryParameterNames();
        // A URL that already has parameters is copied unchanged; otherwise a ? is added unless the
        // URL already ends with one.
        if (names.size() != 0) {
            // 已携带了query参数
            //根据"&"进行拼接
            urlBuilder.append(baseUrl);
        } else {
            //根据"?"进行拼接
            urlBuilder.append(baseUrl);
            if (baseUrl.charAt(baseUrl.length() - 1) != '?') {
                urlBuilder.append("?");
            }
        }


        if (queryParams != null) {
            for (Map.Entry<String, String> paramEntry : queryParams.entrySet()) {
                // Entries with null values are skipped completely, so no separator or bare name is
                // written for them.
                if (paramEntry.getValue() == null) {
                    continue;
                }
                String name = paramEntry.getKey();
                String value = paramEntry.getValue();
                //把已有的参数拼接上

                //如果这个url已经含有?作为query参数,则后续的拼接使用&作为分隔符
                if (urlBuilder.lastIndexOf("?") != urlBuilder.length() - 1) {
                    urlBuilder.append("&");
                }

                try {
                    urlBuilder.append(name).append("=")
                            .append(URLEncoder.encode(value, "UTF-8"));

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }


        return urlBuilder.toString();
    }

    /**
     * 上传推送信息
     *
     * @param context  context
     * @param uid      用户id
     * @param pushType 推送类型
     * @param token    token
     */
    public static void reportToken(Context context, long uid, int pushType, String token) {
        // Non-positive uids return at once, with nothing logged or sent.
        if (uid <= 0) {
            return;
        }

        Log.d("RegisterHelper", String.format(Locale.US, "uid = %d, pushType = %d, token = %s", uid, pushType, token));
        PushLog.record("RegisterHelper", String.format(Locale.US, "uid = %d, pushType = %d, token = %s", uid, pushType, token));

        // The request is built and sent off the calling thread; the lambda captures the uid, type
        // and token.
        PushUtils.runInBackground(() -> {
            BaseRequest request = buildRegisterRequest(context, uid);

            ArrayList<Meta> metaList = new ArrayList<>(1);
            // The body only exists once buildRegisterRequest returns, so meta is added afterwards,
            // as a list holding exactly one Meta.
            metaList.add(new Meta(pushType, token));
            request.reqBody.put("meta", metaList);

            IKNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse(BaseModel.class), new IKNetworkManager.NetworkCallback() {
                @Override
                public void onFailure(int errorCode) {
                    IKLog.e("RegisterHelper", String.format("register onFailure: %d ==> pushType=%d, uid=%d, token=%s", errorCode, pushType, uid, token));
                }

                @Override
                public void onSuccess(Object o) {
                    IKLog.i("RegisterHelper", String.format("register onSuccess ==> pushType=%d, uid=%d, token=%s", pushType, uid, token));
                }
            });
        });

    }

    /**
     * Unlike reportToken there is no uid check; the request uses the device-register URL and
     * carries no id.
     */
    public static void registerDeviceToken(Context context, int pushType, String token) {
        Log.d("RegisterHelper", String.format(Locale.US, "registerByDeviceId pushType = %d, token = %s", pushType, token));
        PushLog.record("RegisterHelper", String.format(Locale.US, "pushType = %d, token = %s", pushType, token));

        PushUtils.runInBackground(() -> {
            BaseRequest request = buildDeviceRegisterRequest(context);

            ArrayList<Meta> metaList = new ArrayList<>(1);
            metaList.add(new Meta(pushType, token));
            request.reqBody.put("meta", metaList);

            IKNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse(BaseModel.class), new IKNetworkManager.NetworkCallback() {
                @Override
                public void onFailure(int errorCode) {
                    IKLog.e("RegisterHelper", String.format(Locale.getDefault(), "registerByDeviceId onFailure: %d ==> pushType= %d, token=%s ", errorCode, pushType, token));
                }

                @Override
                public void onSuccess(Object o) {
                    IKLog.i("RegisterHelper", String.format(Locale.getDefault(), "registerByDeviceId onSuccess ==> pushType= %d, token=%s, resp=%s", pushType, token, o));
                }
            });
        });
    }


    /**
     * 取消绑定信息
     *
     * @param context context
     * @param uid     uid
     */
    public static void unregisterUser(Context context, int uid) {
        if (uid <= 0) {
            return;
        }

        Log.d("RegisterHelper", "unRegister: uid = " + uid);

        PushUtils.runInBackground(() -> {
            // Same URL and body as the request in reportToken, but with no meta entry.
            BaseRequest request = buildRegisterRequest(context, uid);

            IKNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse(BaseModel.class), new IKNetworkManager.NetworkCallback() {
                @Override
                public void onFailure(int errorCode) {
                    Log.e("RegisterHelper", "unRegister onFailure: " + errorCode);
                }

                @Override
                public void onSuccess(Object o) {
                    Log.d("RegisterHelper", "unRegister onSuccess: " + o);
                }
            });
        });

    }

    /**
     * One push channel entry, the push type and its token, sent as the single element of the meta
     * list.
     */
    public static class Meta implements Serializable {
        public int push_type;
        public String token;

        public Meta(int push_type, String token) {
            this.push_type = push_type;
            this.token = token;
        }
    }
}
