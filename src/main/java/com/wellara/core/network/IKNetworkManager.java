/*
 * Wraps a single shared OkHttpClient to send asynchronous GET, POST and PUT requests and hand
 * results to callbacks that expect raw strings, byte arrays, JSON-parsed models or upload
 * progress. Each send method first ensures a client exists, lazily creating one from the current
 * Application if needed, then turns the request model into an OkHttp Request through buildRequest
 * or buildPutRequest. It enqueues the call and, on OkHttp's callback thread, reads the body
 * through getResponseBody or getResponseByteBody. Failures reach callers as one of five integer
 * codes, and trace ids come from a response header.
 */
package com.wellara.core.network;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.wellara.core.network.api.NetworkCallbackV2;
import com.wellara.core.network.api.NetworkCallbackV3;
import com.wellara.core.network.api.ProgressListenerV3;
import com.wellara.core.network.http.ProgressListener;
import com.wellara.core.network.http.ProgressListenerV2;
import com.wellara.core.network.http.ProgressRequestBody;
import com.wellara.core.network.http.Progressive;
import com.wellara.core.network.http.RequestBodyConvert;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.wellara.core.network.utils.NetworkLogger;
import com.wellara.core.network.utils.ReflectUtils;

import app.json.JsonUtils;
import app.sign.SignInterceptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * IKNetworkManager is a facade of OkHttp.
 */

public class IKNetworkManager {

    /**
     * Failure codes passed to callbacks: transport failure or unreadable bytes (1001), non-2xx
     * upload result (1002), parse failure (1003), request construction failure (1004) and missing
     * client (1005).
     */
    private final static int HTTP_EXCEPTION = 1001;
    private final static int RESULT_EXCEPTION = 1002;
    private final static int PARSE_EXCEPTION = 1003;
    private final static int BUILD_REQUEST_EXCEPTION = 1004;
    private final static int INIT_STATE_EXCEPTION = 1005;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one client.
     */
    private static final IKNetworkManager sInstance = new IKNetworkManager();
    /**
     * Volatile so a client set by init on one thread is seen by send methods running on other
     * threads. It stays null until some init succeeds, and every send method checks for null.
     */
    private volatile OkHttpClient mOkHttpClient;

    private IKNetworkManager() {
        // Empty Statement
    }

    public static IKNetworkManager getInstance() {
        return sInstance;
    }

    /**
     * Runs at the start of every send method, so explicit init calls are optional. If no
     * Application can be found, the field stays null and the caller reports INIT_STATE_EXCEPTION.
     */
    private void initIfNeed() {
        if (mOkHttpClient == null) {
            Application application;
            try {
                // Gets the process Application reflectively through
                // ActivityThread.currentApplication, a static method, so invoke is given a null
                // receiver and no arguments.
                application =
                        (Application) Class.forName("android.app.ActivityThread")
                                           .getMethod("currentApplication")
                                           .invoke(null, (Object[]) null);
                if (application != null) {
                    init(application);
                }
            } catch (Exception e) {
                // Any reflection or init failure is only printed; the null client is then reported
                // by the calling send method.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取HTTP Client
     */
    public OkHttpClient getClient() {
        // Returns null until one of the init methods has run.
        return mOkHttpClient;
    }

    /**
     * 设置HTTP Client
     */
    public void init(OkHttpClient client) {
        // Unlike init(Context), this replaces an existing client. Calls already enqueued keep the
        // client that created them. A null argument is ignored.
        if (client != null) {
            NetworkLogger.i("IKNetworkManager just changed its okhttp client.");
            this.mOkHttpClient = client;
        }
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Builds the default client only once. Later calls leave the existing client in place,
        // including one set through init(OkHttpClient).
        if (context == null) {
            NetworkLogger.e("context is null.");
            return;
        }

        if (mOkHttpClient != null) {
            NetworkLogger.w("IKNetworkManager has already been initialized.");
            return;
        }

        NetworkLogger.i("IKNetworkManager init");

        File cacheDirectory = null;
        // The response cache goes to external cache storage when it is mounted, and otherwise to
        // internal cache storage.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDirectory = context.getExternalCacheDir();
        } else {
            cacheDirectory = context.getCacheDir();
        }

        // getExternalCacheDir can return null even when storage reports mounted, so the files
        // directory is the last fallback.
        if (cacheDirectory == null) {
            cacheDirectory = context.getFilesDir();
        }

        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Added as an application interceptor, so SignInterceptor sees every request made through
        // this client, including redirected ones only once.
        httpClientBuilder.addInterceptor(new SignInterceptor(context));
        httpClientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(20L, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(20L, TimeUnit.SECONDS);
        // The disk cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB).
        httpClientBuilder.cache(new Cache(cacheDirectory.getAbsoluteFile(), 10 * 1024 * 1024));

        // Delegates to init(OkHttpClient), which publishes the built client through the volatile
        // field.
        init(httpClientBuilder.build());
    }

    /**
     * 发送GET异步请求
     */
    public <T> void getAsyncHttp(final BaseRequest req,
            final NetworkCallbackV2<T> callback) {
        // Lazy init must come before the null check; otherwise the first call in a process that
        // never called init would always fail with INIT_STATE_EXCEPTION.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION, "基础网络库未初始化", null);
            } else {
                NetworkLogger.e(
                    "IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }
            return;
        }

        Request okRequest = null;
        try {
            // This writes the default method into the caller's request object. A request that is
            // later passed to postAsyncHttp keeps GET.
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.GET;
            }
            okRequest = buildRequest(req);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "构建request时出现异常", e);
                return;
            } else {
                NetworkLogger.e("found a exception when building request: " + e.toString());
            }
        }

        // buildRequest returns null for a PUT type or a null request, so this is reported as a
        // build failure rather than sent.
        if (okRequest == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "request为空", null);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        // enqueue returns at once. Both callback methods below run later on an OkHttp dispatcher
        // thread, not the caller's thread.
        final Call call = mOkHttpClient.newCall(okRequest);
        final Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, final Response okResponse) {
                if (callback == null) {
                    return;
                }
                final String traceId = getTraceId(okResponse);
                final Headers headers = okResponse.headers();
                // With parsing off, the body is decoded as text and passed through an unchecked
                // cast, so T must be String or the caller's cast fails.
                if (!req.needParse) {
                    String rawJsonResultString = getResponseBody(okResponse);
                    callback.onSuccess(traceId, headers, (T) rawJsonResultString);
                    return;
                }
                // The first type argument of the callback's class, as resolved by ReflectUtils,
                // chooses how the body is decoded.
                ArrayList<Class> classArrayList =
                    ReflectUtils.getGenericClasses((NetworkCallbackV2) callback);
                if (classArrayList.size() > 0) {
                    final Class clz = classArrayList.get(0);
                    if (clz == null) {
                        callback.onFailure(PARSE_EXCEPTION, "无法获取需要解析的泛型类", null);
                    } else if (clz.equals(byte[].class)) {
                        byte[] byteRst = getResponseByteBody(okResponse);
                        if (byteRst == null) {
                            callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                        } else {
                            callback.onSuccess(traceId, headers, (T) byteRst);
                        }
                    } else {
                        final String rawJsonResultString = getResponseBody(okResponse);
                        // String targets get the decoded text as is. Only other classes go through
                        // JSON parsing.
                        if (clz.equals(String.class)) {
                            callback.onSuccess(traceId, headers, (T) rawJsonResultString);
                        } else {
                            // A null result from JsonUtils is treated as a parse failure, so a
                            // body that is literally null JSON is reported as a failure too.
                            final Object object = JsonUtils.fromJsonClass(rawJsonResultString, clz);
                            if (object != null) {
                                callback.onSuccess(traceId, headers, (T) object);
                            } else {
                                // The message names the target class and trace id so the failing
                                // response can be matched to server logs.
                                callback.onFailure(PARSE_EXCEPTION, String.format(
                                    "Json解析失败, 解析模型 = %s, traceId = %s",
                                    clz.getCanonicalName(), traceId), null);
                            }
                        }
                    }
                } else {
                    // An empty list means no type argument could be resolved from the callback's
                    // class.
                    callback.onFailure(PARSE_EXCEPTION,
                        "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                }
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * Same flow as the NetworkCallbackV2 overload, except that every success also carries the HTTP
     * status code, so callers can tell a 200 body from an error body.
     */
    public <T> void getAsyncHttp(final BaseRequest req,
            final NetworkCallbackV3<T> callback) {
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION, "基础网络库未初始化", null);
            } else {
                NetworkLogger.e(
                    "IKNetworkManager has been not initialized!! please init IKNetworkManager first!");
            }
            return;
        }

        Request okRequest = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.GET;
            }
            okRequest = buildRequest(req);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "构建request时出现异常", e);
                return;
            } else {
                NetworkLogger.e("found a exception when building request: " + e.toString());
            }
        }

        if (okRequest == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "request为空", null);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        final Call call = mOkHttpClient.newCall(okRequest);
        final Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, final Response okResponse) {
                if (callback == null) {
                    return;
                }
                final String traceId = getTraceId(okResponse);
                // Read before the body so the status code travels with every success result,
                // whichever decoding branch is taken.
                final int httpStatusCode = okResponse.code();
                final Headers headers = okResponse.headers();
                if (!req.needParse) {
                    String rawJsonResultString = getResponseBody(okResponse);
                    callback.onSuccess(traceId, httpStatusCode, headers, (T) rawJsonResultString);
                    return;
                }
                ArrayList<Class> classArrayList =
                    ReflectUtils.getGenericClasses((NetworkCallbackV3) callback);
                if (classArrayList.size() > 0) {
                    final Class clz = classArrayList.get(0);
                    if (clz == null) {
                        callback.onFailure(PARSE_EXCEPTION, "无法获取需要解析的泛型类", null);
                    } else if (clz.equals(byte[].class)) {
                        byte[] byteRst = getResponseByteBody(okResponse);
                        if (byteRst == null) {
                            callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                        } else {
                            callback.onSuccess(traceId, httpStatusCode, headers, (T) byteRst);
                        }
                    } else {
                        final String rawJsonResultString = getResponseBody(okResponse);
                        if (clz.equals(String.class)) {
                            callback.onSuccess(traceId, httpStatusCode, headers, (T) rawJsonResultString);
                        } else {
                            final Object object = JsonUtils.fromJsonClass(rawJsonResultString, clz);
                            if (object != null) {
                                callback.onSuccess(traceId, httpStatusCode, headers, (T) object);
                            } else {
                                callback.onFailure(PARSE_EXCEPTION, String.format(
                                    "Json解析失败, 解析模型 = %s, traceId = %s",
                                    clz.getCanonicalName(), traceId), null);
                            }
                        }
                    }
                } else {
                    callback.onFailure(PARSE_EXCEPTION,
                        "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                }
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * 发送GET异步请求
     */
    public <T extends BaseResponse> void getAsyncHttp(final BaseRequest req,
            final T baseResponse, final NetworkCallback callback) {
        // Legacy overload: the caller supplies a BaseResponse that parses the body itself, and
        // failures carry only a code with no message or cause.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }
            return;
        }

        Request okRequest = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.GET;
            }
            okRequest = buildRequest(req);
        } catch (Throwable e) {
            // Build errors are only printed here. The null request then leads to
            // BUILD_REQUEST_EXCEPTION below, even when a callback is present.
            e.printStackTrace();
        }

        if (okRequest == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        final Call call = mOkHttpClient.newCall(okRequest);
        final Callback responseCallback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION);
                }
            }

            @Override
            public void onResponse(Call call, final Response okResponse) {
                if (callback == null) {
                    return;
                }
                if (req.needParse) {
                    // A byte[] type declared by the supplied BaseResponse selects raw bytes. A
                    // null baseResponse falls through to the text branch and then fails with
                    // PARSE_EXCEPTION.
                    if (baseResponse != null && baseResponse.getType() == byte[].class) {
                        byte[] rawBytesResult = getResponseByteBody(okResponse);
                        if (rawBytesResult == null) {
                            callback.onFailure(HTTP_EXCEPTION);
                        } else {
                            callback.onSuccess(rawBytesResult);
                        }
                    } else {
                        String rawJsonResultString = getResponseBody(okResponse);
                        // parserBody both checks and stores the parsed result. getResultEntity is
                        // read only after it returns true.
                        if (baseResponse != null && baseResponse.parserBody(rawJsonResultString)) {
                            callback.onSuccess(baseResponse.getResultEntity());
                        } else {
                            callback.onFailure(PARSE_EXCEPTION);
                        }
                    }
                } else {
                    // With parsing off, baseResponse is not consulted at all and may be null.
                    String rawJsonResultString = getResponseBody(okResponse);
                    callback.onSuccess(rawJsonResultString);
                }
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * 发送POST异步请求
     */
    public <T> void postAsyncHttp(final BaseRequest req,
            final NetworkCallbackV2<T> callback) {
        // POST counterpart of the V2 GET method. Only the default method and buildRequest's POST
        // branch differ.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION, "基础网络库未初始化", null);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }
            return;
        }

        Request okRequest = null;
        try {
            if (req.reqType == null) {
                // Like the GET methods, this fills in the caller's request object, and an explicit
                // GET type is still honored here.
                req.reqType = REQ_TYPE.POST;
            }
            okRequest = buildRequest(req);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "构建request时出现异常", e);
                return;
            } else {
                NetworkLogger.e("构建request时出现异常: " + e.toString());
            }
        }

        if (okRequest == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "request为空", null);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        final Call call = mOkHttpClient.newCall(okRequest);
        final Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, final Response okResponse) {
                if (callback == null) {
                    return;
                }
                final String traceId = getTraceId(okResponse);
                final Headers headers = okResponse.headers();
                if (!req.needParse) {
                    String rawJsonResultString = getResponseBody(okResponse);
                    callback.onSuccess(traceId, headers, (T) rawJsonResultString);
                    return;
                }
                ArrayList<Class> classArrayList =
                    ReflectUtils.getGenericClasses((NetworkCallbackV2) callback);
                if (classArrayList.size() > 0) {
                    final Class clz = classArrayList.get(0);
                    if (clz == null) {
                        callback.onFailure(PARSE_EXCEPTION, "无法获取需要解析的泛型类", null);
                    } else if (clz.equals(byte[].class)) {
                        byte[] byteRst = getResponseByteBody(okResponse);
                        if (byteRst == null) {
                            callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                        } else {
                            callback.onSuccess(traceId, headers, (T) byteRst);
                        }
                    } else {
                        final String rawJsonResultString = getResponseBody(okResponse);
                        if (clz.equals(String.class)) {
                            callback.onSuccess(traceId, headers, (T) rawJsonResultString);
                        } else {
                            final Object object = JsonUtils.fromJsonClass(rawJsonResultString, clz);
                            if (object != null) {
                                callback.onSuccess(traceId, headers, (T) object);
                            } else {
                                // Unlike the GET variants, this parse-failure message carries no
                                // model name or trace id.
                                callback.onFailure(PARSE_EXCEPTION, "Json解析失败", null);
                            }
                        }
                    }
                } else {
                    callback.onFailure(PARSE_EXCEPTION,
                        "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                }
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * POST counterpart of the V3 GET method. The HTTP status code accompanies every success.
     */
    public <T> void postAsyncHttp(final BaseRequest req,
            final NetworkCallbackV3<T> callback) {
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION, "基础网络库未初始化", null);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }
            return;
        }

        Request okRequest = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.POST;
            }
            okRequest = buildRequest(req);
        } catch (Throwable e) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "构建request时出现异常", e);
                return;
            } else {
                NetworkLogger.e("构建request时出现异常: " + e.toString());
            }
        }

        if (okRequest == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION, "request为空", null);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        final Call call = mOkHttpClient.newCall(okRequest);
        final Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION, "网络请求异常", e);
                }
            }

            @Override
            public void onResponse(Call call, final Response okResponse) {
                if (callback == null) {
                    return;
                }
                // Read before the body so the status code travels with every success result,
                // whichever decoding branch is taken.
                final int httpStatusCode = okResponse.code();
                final String traceId = getTraceId(okResponse);
                final Headers headers = okResponse.headers();
                if (!req.needParse) {
                    String rawJsonResultString = getResponseBody(okResponse);
                    callback.onSuccess(traceId, httpStatusCode, headers, (T) rawJsonResultString);
                    return;
                }
                ArrayList<Class> classArrayList =
                    ReflectUtils.getGenericClasses((NetworkCallbackV3) callback);
                if (classArrayList.size() > 0) {
                    final Class clz = classArrayList.get(0);
                    if (clz == null) {
                        callback.onFailure(PARSE_EXCEPTION, "无法获取需要解析的泛型类", null);
                    } else if (clz.equals(byte[].class)) {
                        byte[] byteRst = getResponseByteBody(okResponse);
                        if (byteRst == null) {
                            callback.onFailure(HTTP_EXCEPTION, "网络请求异常", null);
                        } else {
                            callback.onSuccess(traceId, httpStatusCode, headers, (T) byteRst);
                        }
                    } else {
                        final String rawJsonResultString = getResponseBody(okResponse);
                        if (clz.equals(String.class)) {
                            callback.onSuccess(traceId, httpStatusCode, headers, (T) rawJsonResultString);
                        } else {
                            final Object object = JsonUtils.fromJsonClass(rawJsonResultString, clz);
                            if (object != null) {
                                callback.onSuccess(traceId, httpStatusCode, headers, (T) object);
                            } else {
                                callback.onFailure(PARSE_EXCEPTION, "Json解析失败", null);
                            }
                        }
                    }
                } else {
                    callback.onFailure(PARSE_EXCEPTION,
                        "无法找到需要解析的泛型类, 当前仅支持匿名类的方式来实现NetworkCallbackV2", null);
                }
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * 发送POST异步请求
     */
    public <T extends BaseResponse> void postAsyncHttp(final BaseRequest req,
            final T baseResponse, final NetworkCallback callback) {
        // Legacy POST counterpart of the BaseResponse GET method, with the same byte, parse and
        // raw branches.
        initIfNeed();
        if (mOkHttpClient == null) {
            if (callback != null) {
                callback.onFailure(INIT_STATE_EXCEPTION);
            } else {
                NetworkLogger.e("please init IKNetworkManager first!");
            }
            return;
        }

        Request okRequest = null;
        try {
            if (req.reqType == null) {
                req.reqType = REQ_TYPE.POST;
            }
            okRequest = buildRequest(req);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (okRequest == null) {
            if (callback != null) {
                callback.onFailure(BUILD_REQUEST_EXCEPTION);
            } else {
                NetworkLogger.e("request can not be null!");
            }
            return;
        }

        final Call call = mOkHttpClient.newCall(okRequest);
        final Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(HTTP_EXCEPTION);
                }
            }

            @Override
            public void onResponse(final Call call, final Response okResponse) {
                if (callback == null) {
                    return;
                }
                if (req.needParse) {
                    if (baseResponse != null && baseResponse.getType() == byte[].class) {
                        byte[] rawBytesResult = getResponseByteBody(okResponse);
                        if (rawBytesResult == null) {
                            callback.onFailure(HTTP_EXCEPTION);
                        } else {
                            callback.onSuccess(rawBytesResult);
                        }
                    } else {
                        String rawJsonResultString = getResponseBody(okResponse);
                        if (baseResponse != null && baseResponse.parserBody(rawJsonResultString)) {
                            callback.onSuccess(baseResponse.getResultEntity());
                        } else {
                            callback.onFailure(PARSE_EXCEPTION);
                        }
                    }
                } else {
                    String rawJsonResultString = getResponseBody(okResponse);
                    callback.onSuccess(rawJsonResultString);
                }
            }
        };
        call.enqueue(responseCallback);
    }

    /**
     * Uploads a local file with PUT and reports progress. Unlike the GET and POST methods, it
     * checks the HTTP status and separates 2xx results from server errors.
     */
    public void putAsyncHttp(final UploadRequest req, final ProgressListenerV3 listener) {
        initIfNeed();
        if (mOkHttpClient == null) {
            NetworkLogger.e("please init IKNetworkManager first!");
            if (listener != null) {
                listener.onFailure(INIT_STATE_EXCEPTION, "Network Not Initialized");
            }
            return;
        }

        // When the file does not exist, buildPutRequest returns null and the listener receives
        // onFailure with BUILD_REQUEST_EXCEPTION.
        final Request okRequest = buildPutRequest(req, listener);

        if (okRequest == null) {
            NetworkLogger.e("request can not be null!");
            if (listener != null) {
                listener.onFailure(BUILD_REQUEST_EXCEPTION, "Request Error");
            }
            return;
        }

        // onStart runs synchronously on the caller's thread before the call is enqueued. Later
        // callbacks arrive on OkHttp threads.
        final Call call = mOkHttpClient.newCall(okRequest);
        if (listener != null) {
            listener.onStart();
        }

        final Callback responseCallback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (listener != null) {
                    listener.onFailure(HTTP_EXCEPTION, "Network Error");
                }
            }

            @Override
            public void onResponse(Call call, final Response okResponse) {
                // An empty trace id is used when the X-Trace-Id header is absent.
                final String traceId = getTraceId(okResponse);
                // Only when okResponse.isSuccessful() is true does the listener get onFinished with the
                // response. Otherwise it gets RESULT_EXCEPTION with the trace id, and the body is
                // not read here.
                if (okResponse.isSuccessful()) {
                    if (listener != null) {
                        // The open response is handed to the listener, which takes over reading
                        // and closing its body.
                        listener.onFinished(traceId, okResponse);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(RESULT_EXCEPTION, "Result Error, traceId = " + traceId);
                    }
                    // Closed here because no listener receives this response, which releases its
                    // connection.
                    okResponse.close();
                }
            }
        };
        call.enqueue(responseCallback);
    }

    @Deprecated
    public void putAsyncHttp(final UploadRequest req, final ProgressListenerV2 listener) {
        // Adapts the older listener to ProgressListenerV3 so a single upload path serves both. A
        // null listener stays null, and the V3 method checks for that.
        final ProgressListenerV3 listenerWrapper = (listener == null) ? null :
                                                   new ProgressListenerV3() {
                                                       @Override
                                                       public void onStart() {
                                                           listener.onStart();
                                                       }

                                                       @Override
                                                       public void onProgress(long bytes,
                                                               long contentLength,
                                                               boolean isWriting,
                                                               int progress) {
                                                           listener
                                                               .onProgress(bytes, contentLength,
                                                                   isWriting, progress);
                                                       }

                                                       @Override
                                                       public void onFinished(String traceId,
                                                               Response okResponse) {
                                                           // The trace id is dropped because this listener's
                                                           // onFinished takes only the response.
                                                           listener.onFinished(okResponse);
                                                       }

                                                       @Override
                                                       public void onFailure(int code,
                                                               String errorMsg) {
                                                           listener.onFailure(code, errorMsg);
                                                       }
                                                   };
        putAsyncHttp(req, listenerWrapper);
    }

    /**
     * 发送PUT异步请求
     */
    @Deprecated
    public <T extends BaseResponse> void putAsyncHttp(final UploadRequest req,
            final ProgressListener listener) {

        // Same adapter for the oldest listener type, which is told only that the upload finished.
        final ProgressListenerV3 listenerWrapper = (listener == null) ? null :
                                                   new ProgressListenerV3() {
                                                       @Override
                                                       public void onStart() {
                                                           listener.onStart();
                                                       }

                                                       @Override
                                                       public void onProgress(long bytes,
                                                               long contentLength,
                                                               boolean isWriting,
                                                               int progress) {
                                                           listener
                                                               .onProgress(bytes, contentLength,
                                                                   isWriting, progress);
                                                       }

                                                       @Override
                                                       public void onFinished(String traceId,
                                                               Response okResponse) {
                                                           // Neither the trace id nor the response reaches this
                                                           // listener, so the response body is not read or
                                                           // closed by this path.
                                                           listener.onFinished();
                                                       }

                                                       @Override
                                                       public void onFailure(int code,
                                                               String errorMsg) {
                                                           listener.onFailure(code, errorMsg);
                                                       }
                                                   };
        putAsyncHttp(req, listenerWrapper);
    }

    @Deprecated
    public <T extends BaseResponse> void putAsyncHttp(final UploadRequest req,
            final LinkedHashMap<String, String> headers, final ProgressListener listener) {
        // Replaces any headers already on the request object, and a null map removes them, before
        // delegating.
        req.headers = headers;
        putAsyncHttp(req, listener);
    }

    /**
     * Maps a BaseRequest to an OkHttp Request. Only GET and POST are built; any other type gives
     * null, which callers report as BUILD_REQUEST_EXCEPTION.
     */
    private Request buildRequest(BaseRequest req) {
        if (req == null) {
            return null;
        }

        Request.Builder builder = null;
        RequestBody body = null;
        switch (req.reqType) {
            case GET:
                // The method is set explicitly with no body, since OkHttp rejects a body on GET.
                builder = new Request.Builder().url(req.reqUrl).method("GET", null);
                if (req.headers != null) {
                    // Headers.of replaces the builder's whole header set with the request's map,
                    // so only these headers are sent, plus any added by interceptors.
                    builder.headers(Headers.of(req.headers));
                }
                return builder.build();
            case POST:
                // buildType selects the body encoding. For BYTE only extInfo is used, and for TEXT
                // only reqBody. A value outside the four cases leaves body null.
                switch (req.buildType) {
                    case BYTE:
                        body = RequestBodyConvert.convertForByte(req.extInfo);
                        break;
                    case JSON:
                        body = RequestBodyConvert.convertForJSON(req);
                        break;
                    case FORM_DATA:
                        body = RequestBodyConvert.convertForForm(req);
                        break;
                    case TEXT:
                        body = RequestBodyConvert.mapForBody(req.reqBody);
                        break;
                    default:
                        break;
                }
                // post sets the method to POST with the chosen body. Exceptions thrown here reach
                // the caller's catch block.
                builder = new Request.Builder().url(req.reqUrl).post(body);
                if (req.headers != null) {
                    builder.headers(Headers.of(req.headers));
                }
                return builder.build();
            // Any other type, such as PUT, gives null. Uploads go through buildPutRequest instead.
            default:
                return null;
        }
    }

    private Request buildPutRequest(UploadRequest req, Progressive progressive) {
        // A missing file gives null, which putAsyncHttp reports as BUILD_REQUEST_EXCEPTION before
        // any network activity.
        final File file = new File(req.filePath);
        if (!file.exists()) {
            return null;
        }
        // The file is wrapped so bytes written during upload are reported to the listener. The
        // body's first argument is the identity hash of this File object.
        final ProgressRequestBody uploadBody =
            new ProgressRequestBody(System.identityHashCode(file), MediaType.parse(req.contentType), file,
                progressive);

        Request.Builder builder = null;
        // The content type comes from req.contentType; MediaType.parse returns null for an
        // unparseable value, and the body is then sent without a type.
        builder = new Request.Builder().url(req.reqUrl).method("PUT", uploadBody);
        if (req.headers != null) {
            builder.headers(Headers.of(req.headers));
        }
        return builder.build();
    }

    /**
     * Return the result contents with {@link String} type.
     *
     * @param okHttpResponse Response from remote.
     * @return Contents read from the remote service.
     */
    private String getResponseBody(Response okHttpResponse) {
        // Buffers the whole body and decodes it without consuming the buffered bytes. Called from
        // OkHttp callbacks after the status is known.
        if (okHttpResponse == null) {
            return null;
        }
        // UTF-8 is the default when the response declares no charset.
        final Charset charset = Charset.forName("UTF-8");
        final ResponseBody responseBody = okHttpResponse.body();
        if (responseBody == null) {
            return null;
        }
        final BufferedSource source = responseBody.source();
        try {
            // Asks the source to buffer the entire body. If reading fails partway, only the bytes
            // already buffered are decoded below.
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getBuffer exposes the source's internal buffer, which now holds the whole body.
        final Buffer buffer = source.getBuffer();
        Charset decodeCharset = charset;
        final MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            try {
                // A charset parameter in Content-Type wins over UTF-8. For example, text/plain;
                // charset=ISO-8859-1 decodes as ISO-8859-1, and plain application/json stays
                // UTF-8. If it throws UnsupportedCharsetException, UTF-8 is kept.
                decodeCharset = contentType.charset(charset);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        // Decoding a clone leaves the source's buffer intact, so the body can still be read again
        // from the response.
        return buffer.clone().readString(decodeCharset);
    }

    /**
     * Return the result contents with {@code byte[]} type.
     *
     * @param okHttpResponse response from remote.
     * @return Contents read from the remote service.
     */
    private byte[] getResponseByteBody(Response okHttpResponse) {
        // An empty array stands for an absent body; a failed read (IOException or
        // OutOfMemoryError) returns null, which callers report as HTTP_EXCEPTION.
        byte[] bytes = new byte[] {};
        // Unlike getResponseBody, this does not check the response for null, so callers always
        // pass the response from onResponse.
        ResponseBody responseBody = okHttpResponse.body();
        if (responseBody == null) {
            return bytes;
        }
        try {
            // bytes() reads the whole body into memory and closes it. A huge body can raise
            // OutOfMemoryError, which is caught below.
            bytes = responseBody.bytes();
        } catch (IOException | OutOfMemoryError e) {
            NetworkLogger.e("获取byteBody异常" + e.toString());
            return null;
        }
        return bytes;
    }

    private String getTraceId(Response okHttpResponse) {
        // The trace id is read from the X-Trace-Id response header. An empty string stands for its
        // absence, so callers never get null.
        String traceId = okHttpResponse.header("X-Trace-Id");
        if (traceId == null) {
            traceId = "";
        }
        return traceId;
    }

    /**
     * Callback for the legacy BaseResponse methods. It is used raw, so onSuccess may receive a
     * byte array, a parsed entity or a raw string depending on the branch taken.
     */
    public interface NetworkCallback<T> {
        void onSuccess(T p);

        void onFailure(int failureType);
    }

    /**
     * Selects the branch in buildRequest. PUT has no case there, so a PUT request is not built.
     */
    public enum REQ_TYPE {
        GET, POST, PUT
    }

    /**
     * Only consulted for POST bodies. GET ignores it, and PUT uploads send the file as is.
     */
    public enum BUILD_TYPE {
        FORM_DATA, BYTE, JSON, TEXT
    }
}
