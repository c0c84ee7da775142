/*
 * Singleton that collects log file paths and uploads them, either when the device is shaken or
 * when a server status query asks for it, then reports the uploaded file's url back. init checks
 * the LogUploadConfig, stores it once, and registers a lifecycle callback whose first
 * onActivityResumed triggers queryFetchTask after the main thread goes idle or after a delay.
 * queryFetchTask posts to the status url and, when the returned status equals STATE_NEED_UPLOAD,
 * calls upload, whose success url is passed to confirmFetchResult. registerShake wraps the
 * caller's listener so shake detection is paused while an upload runs and resumed when it ends.
 * upload, queryFetchTask, confirmFetchResult and registerShake each check mConfig, so init must
 * run before them.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.atom.AtomModel;
import com.quavatro.ingkee.log.upload.model.QueryStatusModel;
import com.quavatro.ingkee.log.upload.shake.IKShakeShake;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.Trackers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The config, shake detector, handler and path set all live on the single instance, so every
 * caller of getInstance shares them.
 */
public class IKLogUploadManager {

    /**
     * Fetch结果更新api字段
     */
    private static final String FIELD_URL = "url";
    /**
     * Keys of the JSON request bodies: app_name carries getBizName in both requests, and result
     * wraps a map holding the uploaded file's url in the confirmation request.
     */
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_APP_NAME = "app_name";
    /**
     * 查询Fetch状态api返回字段状态值
     */
    private static final int STATE_NEED_UPLOAD = 1;
    /**
     * Log标签
     */
    public static final String TAG = "IKLogUploadManager";
    
    /**
     * 需要上传的日志路径
     */
    private final CopyOnWriteArraySet<String> mPaths;
    /**
     * 单例
     */
    private static final IKLogUploadManager ourInstance;
    /**
     * 单例创建
     */
    static {
        // Creating the instance in the static initializer gives one instance per class loader, so
        // getInstance needs no locking.
        ourInstance = new IKLogUploadManager();
    }
    /**
     * 私有构造函数
     */
    private IKLogUploadManager() {
        // The set keeps each path once, so the logger path added on every upload() call is not
        // duplicated, and its iterators work on a snapshot while other threads add paths.
        mPaths = new CopyOnWriteArraySet<>();
        // The handler is bound to the main looper; unRegisterShake clears any callbacks and
        // messages queued on it.
        mHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * 获取单例
     * @return
     */
    public static IKLogUploadManager getInstance() {
        return ourInstance;
    }

    /**
     * 配置
     */
    private LogUploadConfig mConfig;
    /**
     * handler
     * UI线程
     */
    private final Handler mHandler;
    /**
     * 摇一摇
     */
    private IKShakeShake mIKShakeShake;
    
    /**
     * 添加需要上传的路径
     * @param path
     */
    public void addPath(String path) {
        // Null or empty paths are rejected with an error log; adding a path that is already
        // present leaves the set unchanged.
        if(TextUtils.isEmpty(path)) {
            IKLog.e(TAG, "can not add an empty path.");
            return;
        }
        mPaths.add(path);
    }
    /**
     * 初始化
     * @param config
     */
    public void init(LogUploadConfig config) {
        
        // This runs before any argument check, so an incompatible atom model fails with an Error
        // even when config is null.
        checkIkAtomVersion();
        
        if(config == null) {
            throw new RuntimeException("LogUploadConfig is NULL!!!");
        }
        
        // 不为空的判断
        if(config.getContext() == null) {
            throw new IllegalArgumentException("Context is empty.");
        }
        if(TextUtils.isEmpty(config.getResultUpdateUrl())) {
            throw new IllegalArgumentException(
                    "Result update url is empty, check your 'getResultUpdateUrl' function.");
        }
        if(TextUtils.isEmpty(config.getStatusQueryUrl())) {
            throw new IllegalArgumentException(
                    "Status query url is empty, check your 'getStatusQueryUrl' function.");
        }
        
        // The repeated-init check comes after the checks above, so a second init with an invalid
        // config still throws, while a valid one is only logged and ignored and the first config
        // stays in effect.
        if(mConfig != null) {
            IKLog.w(TAG, "IKLogUploader has been initialized, reject to re-initialize.");
            return;
        }
        
        mConfig = config;
        
        // 自动查询是否有action是要log文件
        Application application = (Application)mConfig.getContext().getApplicationContext();
        // Only onActivityResumed does any work; the other lifecycle methods are empty.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // 只在第一次resume时查询一次
                Application app = (Application) mConfig.getContext().getApplicationContext();
                // The callback unregisters itself on the first resume, so the status query runs
                // once per init, whichever activity resumes first.
                app.unregisterActivityLifecycleCallbacks(this);

                // Looper.getQueue exists only from API 23, so older devices fall back to a fixed
                // 10000 ms delay on the main thread instead of waiting for idle.
                if(Build.VERSION.SDK_INT >= 23) {
                    // 6.0及以上机型延迟到ui render idle之后启动查询
                    Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            queryFetchTask();
                            // Returning false removes the idle handler after its first run, so the
                            // query is not repeated every time the queue goes idle.
                            return false;
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryFetchTask();
                        }
                    }, 10000);
                }
            }

            // 如果有需要, 可以按需去实现
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        };
        application.registerActivityLifecycleCallbacks(callbacks);

        IKLog.i(TAG, "IKLogUploader is initialized.");
    
    }
    /**
     * 检查ikatom的版本是否支持ik_appid
     */
    private void checkIkAtomVersion() {
        
        // Reading ikAppId links against that field; if the model class present at runtime lacks
        // it, the JVM throws NoSuchFieldError, which is rethrown as an Error so that init stops.
        AtomModel atomModel = AtomManager.instance.model;
        try {
            String ikAppId = atomModel.ikAppId;
            IKLog.v(TAG, "ikatom\u7684\u7248\u672c\u5df2\u901a\u8fc7\u68c0\u67e5, appId=" + ikAppId);
        } catch(NoSuchFieldError e) {
            throw new Error("\u5f53\u524dikatom\u7684\u7248\u672c\u4e0d\u652f\u6301ik_appid, \u8bf7\u5347\u7ea7\u5230\u652f\u6301\u7684\u7248\u672c", e);
        }
        
    }
    /**
     * 注册摇一摇上传
     * @param listener
     */
    public void registerShake(final LogUploadListener listener) {
        
        if(mConfig == null) {
            throw new RuntimeException("You should init 'IKLogUploadManager' First!!!");
        }
        
        // Registering again pauses the previous detector before replacing it, so only the newest
        // listener reacts to shakes.
        if(mIKShakeShake != null) {
            mIKShakeShake.onPause();
        }
        mIKShakeShake = new IKShakeShake(mConfig.getContext());
        mIKShakeShake.onResume();
        mIKShakeShake.setOnShakeListener(new IKShakeShake.OnShakeListener() {
            
            @Override
            public void onShake() {

                // 停止摇一摇, 不允许二次触发, 上传结束后再次开启
                if(mIKShakeShake != null) {
                    // Pausing first blocks a second shake while an upload runs; the wrapper below
                    // resumes detection only in onSuccess and onFailure.
                    mIKShakeShake.onPause();
                }

                // 调用包装一下的upload
                LogUploadListener uploadListener = new LogUploadListener() {
                    
                    @Override
                    public void onFailure(int errCode,String message) {
                        
                        // mIKShakeShake is read again at callback time, so if unRegisterShake ran
                        // during the upload the field is null and detection stays off.
                        if(mIKShakeShake != null) {
                            mIKShakeShake.onResume();
                        }
                        
                        if(listener != null) {
                            listener.onFailure(errCode, message);
                        }
                        
                    }
                    
                    @Override
                    public void onProgress(long total, long current) {
                        
                        if(listener != null) {
                            listener.onProgress(total, current);
                        }
                        
                    }
                    
                    @Override
                    public void onStart() {
                        
                        if(listener != null) {
                            listener.onStart();
                        }
                        
                    }
                    
                    @Override
                    public void onSuccess(final String message) {
                        
                        if(mIKShakeShake != null) {
                            mIKShakeShake.onResume();
                        }
                        
                        if(listener != null) {
                            listener.onSuccess(message);
                        }
                        
                    }
                    
                };
                
                // 开始上传
                upload(uploadListener);
                
            }

        });
        
        IKLog.i(TAG, "register shake successfully.");
        
    }
    
    /**
     * 注销摇一摇
     */
    public void unRegisterShake() {
        
        // 取消handler中所有的任务
        mHandler.removeCallbacksAndMessages(null);
        
        // Pausing and clearing the field also stops a pending upload wrapper from resuming
        // detection when its upload ends.
        if(mIKShakeShake != null) {
            mIKShakeShake.onPause();
            mIKShakeShake = null;
            IKLog.i(TAG, "unregister shake successfully.");
        } else {
            IKLog.i(TAG, "need not to unregister shake.");
        }
        
    }
    
    /**
     * 上传
     * 包含log库的日志路径
     * @param listener
     */
    public void upload(LogUploadListener listener) {
        
        String loggerFilePath = null;
        
        // When the logger config has a non-empty logPath, it is added to the shared set and stays
        // there for every later upload, including uploads made through the two-argument method.
        if(IKLog.getLoggerConfig() != null) {
            loggerFilePath = IKLog.getLoggerConfig().logPath;
        }
        
        if(mPaths != null && !TextUtils.isEmpty(loggerFilePath)) {
            mPaths.add(loggerFilePath);
        }
        
        // The shared set is passed as is, holding every path added through addPath or by earlier
        // calls.
        upload(mPaths, listener);
        
    }

    /**
     * 上传
     * @param paths
     * @param listener
     */
    public void upload(CopyOnWriteArraySet paths, LogUploadListener listener) {
        
        // Without init this only logs and returns, so the listener receives no callback at all.
        if(mConfig == null) {
            IKLog.e(TAG, "You should init loguploader First!!!");
            return;
        }
        
        // A new LogUploader is built for each call from the config, the path set and the listener.
        LogUploader logUploader = new LogUploader(mConfig, paths, listener);
        logUploader.upload();
        
    }

    /**
     * 自动查询上报的任务
     */
    public void queryFetchTask() {
        
        if(mConfig == null) {
            IKLog.e(TAG, "IKLogUploadManager is not initialized, reject to query fetch task.");
            return;
        }
        
        IKLog.d(TAG, "querying log fetch task ...");
        
        BaseRequest baseRequest = new BaseRequest();
        // The url comes from makeUrl applied to the status url and the atom model's map; the JSON
        // body holds only app_name.
        baseRequest.reqUrl = Trackers.getInstance().makeUrl(mConfig.getStatusQueryUrl(), AtomManager.instance.model.toMap());
        baseRequest.reqType = IKNetworkManager.REQ_TYPE.POST;
        baseRequest.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        baseRequest.reqBody = new HashMap<>();
        baseRequest.reqBody.put(FIELD_APP_NAME, mConfig.getBizName());
        
        final BaseResponse<QueryStatusModel> baseResponse = new BaseResponse<>(QueryStatusModel.class);
        IKNetworkManager.getInstance().postAsyncHttp(baseRequest, baseResponse, new IKNetworkManager.NetworkCallback<QueryStatusModel>() {
            @Override
            public void onSuccess(QueryStatusModel data) {
                // A missing response or missing inner data object is treated as a parse failure
                // and ends the flow without uploading.
                if(data == null || data.data == null) {
                    IKLog.e(TAG, "query log fetch task failed, caused by parse response failed!");
                    return;
                }
                // 控制是否需要调用上传文件
                boolean needUpload = data.data.status == STATE_NEED_UPLOAD;
                if(needUpload) {
                    IKLog.i(TAG, "query log fetch task successfully , be ready to upload log file.");
                    // Uses upload(listener), so the logger path and all added paths are sent; on
                    // success the returned url is confirmed to the server, while a failure is only
                    // logged and nothing is reported back.
                    upload(new LogUploadListener() {
                        @Override
                        public void onStart() {
                            IKLog.i(TAG, "Start to fetch log file.");
                        }
                        @Override
                        public void onProgress(long total, long current) {
                            // 根据需要去决定是否需要记一行log,目前不需要
                        }
                        @Override
                        public void onSuccess(String url) {
                            IKLog.i(TAG, "Fetch log file successfully.");
                            // 上报结果
                            confirmFetchResult(url);
                        }
                        @Override
                        public void onFailure(int errCode, String message) {
                            IKLog.e(TAG, "Fetch log file failed, error code: " + errCode + ", error msg: " + message);
                        }
                    });
                } else {
                    IKLog.i(TAG, "query log fetch task successfully, not need to upload log file, status: " + data.data.status + ".");
                }
            }
            @Override
            public void onFailure(int errCode) {
                IKLog.e(TAG, "query log fetch task failed, caused by network request, network error code: "+errCode+".");
            }
        });
    }

    /**
     * 确认上报结果
     * @param url
     */
    public void confirmFetchResult(String url) {
        
        if(mConfig == null) {
            IKLog.e(TAG, "IKLogFetcher is not initialized, reject to confirm fetch result.");
            return;
        }
        
        IKLog.d(TAG, "confirming log file fetch result ...");
        
        BaseRequest baseRequest = new BaseRequest();
        // Built the same way as the status query, but against the result update url.
        baseRequest.reqUrl = Trackers.getInstance().makeUrl(mConfig.getResultUpdateUrl(), AtomManager.instance.model.toMap());
        baseRequest.reqType = IKNetworkManager.REQ_TYPE.POST;
        baseRequest.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        baseRequest.reqBody = new HashMap<>();
        baseRequest.reqBody.put(FIELD_APP_NAME, mConfig.getBizName());

        // 拼装结果字段
        Map<String, String> resultMap = new HashMap<>();
        // The body becomes app_name plus result, which holds url; filling the map after putting it
        // works because the body stores a reference to the same map object.
        baseRequest.reqBody.put(FIELD_RESULT, resultMap);
        resultMap.put(FIELD_URL, url);

        BaseResponse baseResponse = new BaseResponse<>(BaseModel.class);
        IKNetworkManager.getInstance().postAsyncHttp(baseRequest, baseResponse, new IKNetworkManager.NetworkCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel data) {
                if (data == null) {
                    IKLog.e(TAG, "Confirm log file fetch result failed, no response.");
                } else if (data.dm_error == 0) {
                    IKLog.i(TAG, "Confirm log file fetch result successfully.");
                } else {
                    IKLog.e(TAG, "Confirm log file fetch result failed, error code: " + data.dm_error + ", error msg: " + data.error_msg + ".");
                }
            }
            @Override
            public void onFailure(int error) {
                IKLog.e(TAG, "Confirm log file fetch result failed, caused by network request, network error code: " + error + ".");
            }
        });
    }
    
}
