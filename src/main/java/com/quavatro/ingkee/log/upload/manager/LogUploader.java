/*
 * Gathers every file under the configured log directories into one zip, asks a token endpoint for
 * an upload URL, then PUTs the zip to that URL. upload() starts a worker thread that runs zipLogs.
 * zipLogs collects files through the recursive getFileList and writes them with appendToZip, whose
 * onZipped callback goes on to uploadLogs on the same thread. uploadLogs sends the file's size,
 * digest and task id in a POST and, on a usable reply, issues a PUT with the returned headers.
 * Every listener callback is posted to the main thread, and failure codes 1001 to 1005 mark the
 * stage that failed.
 */
package com.quavatro.ingkee.log.upload.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.http.ProgressListener;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.log.upload.model.ReqUploadUrlModel;
import com.quavatro.ingkee.log.upload.model.ReqUploadUrlParamEntity;
import com.quavatro.ingkee.log.upload.model.TrackLogResult;
import com.quavatro.ingkee.log.upload.model.UploadFileModel;
import com.quavatro.ingkee.log.upload.model.UploadUrlResultEntity;
import com.quavatro.ingkee.log.upload.utils.IKLogMd5Utils;
import com.quavatro.ingkee.log.upload.utils.IKStorageUtils;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.Trackers;

import com.google.gson.Gson;

import app.json.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
    /**
     * Directory paths to scan; the constructor keeps the caller's set itself, so later changes the
     * caller makes to it are seen by the next upload().
     */
    private CopyOnWriteArraySet<String> mPaths;
    private LogUploadConfig mConfig;
    private LogUploadListener mLogUploadListener;
    /**
     * Bound to the main looper so the listener always runs on the main thread, although zipping
     * happens on the worker thread and the network callbacks arrive from the network manager.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public LogUploader(LogUploadConfig config, CopyOnWriteArraySet<String> paths, LogUploadListener listener) {
        mConfig = config;
        mPaths = paths;
        mLogUploadListener = listener;
    }

    /***
     * 读取文件流
     *
     * @throws IOException
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Copies in 2048-byte chunks until read returns -1; neither stream is closed here, so the
        // caller keeps ownership of both.
        byte[] buffer = new byte[2048];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    /**
     * 删除文件
     *
     * @param file 文件
     */
    public static void delete(File file) {
        try {
            // File.delete reports failure by returning false, which is only logged; any exception,
            // such as a security error, is swallowed so cleanup never interrupts the caller.
            if (!file.delete()) {
                Log.w("Uploader", "delete file failed, file = " + file);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the worker thread: reports onStart, then fails with 1001 when no paths are
     * configured, or with 1002 when the paths yield no files; otherwise it hands the collected
     * files to appendToZip.
     */
    private void zipLogs(CopyOnWriteArraySet<String> paths) {
        // The logger is flushed before the directories are scanned, so the flush happens ahead of
        // file collection.
        IKLog.flush();
        if (mLogUploadListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogUploadListener.onStart();
                }
            });
        }
        if (paths != null && paths.size() > 0) {
            // The zip lives in the storage root and is named by the current milliseconds, e.g.
            // "<root>/1700000000000.zip".
            String zipPath = IKStorageUtils.getRootPath(mConfig.getContext())
                    + File.separator
                    + System.currentTimeMillis() + ".zip";
            final File zipFile = new File(zipPath);
            // A createNewFile failure is only printed, because the FileOutputStream opened in
            // appendToZip creates or truncates the file anyway.
            if (!zipFile.exists()) {
                try {
                    zipFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ArrayList<File> fileList = new ArrayList<>();
            Iterator<String> iterator = paths.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                File file = new File(path);
                // Only existing directories with a listable content go on to collection; a path
                // that names a plain file is skipped.
                if (file.exists() && file.isDirectory() && file.listFiles() != null) {
                    // Each path gets a fresh list, which is then merged into fileList, so a path
                    // whose walk returns null adds nothing.
                    ArrayList<File> currentFileList = getFileList(path, new ArrayList<File>());
                    if (currentFileList != null) {
                        fileList.addAll(currentFileList);
                    }
                }
            }
            // An empty result removes the zip file created above before failure 1002 is reported,
            // so no empty archive stays on disk.
            if (fileList.size() <= 0) {
                delete(zipFile);
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(1002, "Nothing in LogPath or LogPath is Wrong");
                        }
                    });
                }
                return;
            }
            // appendToZip runs synchronously, so onZipped, and with it uploadLogs, runs on this
            // same worker thread.
            appendToZip(zipFile, fileList, new ZipFileListener() {
                @Override
                public void onZipped(File file) {
                    uploadLogs(file);
                }

                @Override
                public void onError(Exception e) {
                    delete(zipFile);
                    if (mLogUploadListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLogUploadListener.onFailure(1003, "ZipError");
                            }
                        });
                    }
                }
            });
        } else {
            if (mLogUploadListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogUploadListener.onFailure(1001, "No LogPaths");
                    }
                });
            }
        }
    }

    /**
     * Walks the directory tree depth first and appends every regular file to the list passed in,
     * returning that same list. It returns null for an empty path, a missing path or a
     * non-directory; recursive calls ignore their return value because they add into the shared
     * list.
     */
    private ArrayList<File> getFileList(String folderPath, ArrayList<File> fileList) {
        if (TextUtils.isEmpty(folderPath)) return null;
        File realFile = new File(folderPath);
        if (!realFile.exists()) {
            IKLog.e("IKLogUploadManager", "Find a non-existent path!!!  path info: " + folderPath);
            return null;
        }
        if (!realFile.isDirectory()) {
            IKLog.e("IKLogUploadManager", "Find a path which is not dir!!!  path info: " + folderPath);
            return null;
        }
        File files[] = realFile.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File child = files[i];
                if (child.isDirectory()) {
                    getFileList(child.getAbsolutePath(), fileList);
                } else if (child.isFile()) {
                    fileList.add(child);
                }
            }
        }
        return fileList;
    }

    /**
     * Writes each non-null file as one entry of a new archive at target, replacing any earlier
     * content. It calls onZipped after the archive is complete, or onError when an IOException is
     * raised while opening or writing.
     */
    public void appendToZip(File target, Iterable<File> files, ZipFileListener listener) {
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(target));
            Iterator<File> iterator = files.iterator();
            // A running counter prefixes each entry name so that files with the same name in
            // different directories don't collide; ZipOutputStream rejects a duplicate entry name
            // with an exception. For example, /a/x.log and /b/x.log become "1_x.log" and
            // "2_x.log".
            int entryPointer = 1;
            while (iterator.hasNext()) {
                File current = iterator.next();
                if (current != null) {
                    String currentPath = current.getAbsolutePath();
                    int pos = currentPath.lastIndexOf("/");
                    if (pos != -1) {
                        currentPath = currentPath.substring(pos + 1);
                        currentPath = (entryPointer++) + "_" + currentPath;
                    }
                    // Only the file name, with its prefix, is stored, so the directory structure
                    // is flattened inside the zip.
                    zos.putNextEntry(new ZipEntry(currentPath));
                    FileInputStream fis = new FileInputStream(current);
                    try {
                        copyStream(fis, zos);
                    } finally {
                        fis.close();
                    }
                    zos.closeEntry();
                }
            }
            // finish and close write the zip's central directory before onZipped hands the file on
            // for upload; the second close in finally has no effect on an already closed stream.
            zos.finish();
            zos.close();
            if (listener != null) {
                listener.onZipped(target);
            }
        } catch (IOException e) {
            // Any IOException ends the whole archive: onError deletes the zip and reports 1003.
            if (listener != null) {
                listener.onError(e);
            }
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds a one-entry upload description for the zip, POSTs it to the token URL and, on a reply
     * that has headers, PUTs the file to the URL it returns. The zip is deleted on token failure,
     * on upload failure and when the PUT finishes.
     */
    private void uploadLogs(final File zipFile) {
        final ReqUploadUrlModel uploadReq = new ReqUploadUrlModel();
        final UploadFileModel model = new UploadFileModel();
        model.filePath = zipFile.getAbsolutePath();
        model.type = "log";
        // The length is read after appendToZip has closed the archive, so it is the final size
        // sent in the request.
        model.length = zipFile.length();
        // The task id is the app token and the current milliseconds, e.g. "key/1700000000000".
        model.task = AtomManager.instance.model.appToken + "/" + System.currentTimeMillis();
        uploadReq.uid = AtomManager.instance.model.getUid();

        // Fills realMd5 and base64 from the file's digest; the base64 form is what the request
        // sends under the "md5" key.
        generateMd5AndBase64(model, zipFile);
        ArrayList<UploadFileModel> entityList = new ArrayList<>();
        entityList.add(model);
        uploadReq.entityList = entityList;
        HashMap<String, Object> params = new HashMap<>();
        // The entity list holds exactly one model here, so getUploadRequestJson returns an array
        // rather than null.
        String requestJson = getUploadRequestJson(uploadReq.entityList).toString();
        List resources = null;
        if (!TextUtils.isEmpty(requestJson)) {
            Gson parser = JsonUtils.gson;
            if (parser != null) {
                try {
                    // The org.json array is serialized and read back through Gson as a list of
                    // ReqUploadUrlParamEntity, which becomes the "resource" body field.
                    resources = (List) parser.fromJson(requestJson, new JsonUtils.ListType(ReqUploadUrlParamEntity.class));
                } catch (Exception e) {
                    // a parse failure leaves the resource list null
                }
            }
        }
        params.put("resource", resources);
        BaseRequest request = new BaseRequest();
        // The token URL is decorated with the parameters from the shared atom model before the
        // POST is sent as a text body.
        request.reqUrl = Trackers.getInstance().makeUrl(mConfig.getTokenUrl(), AtomManager.instance.model.toMap());
        request.reqType = IKNetworkManager.REQ_TYPE.POST;
        request.buildType = IKNetworkManager.BUILD_TYPE.TEXT;
        request.reqBody = params;
        final BaseResponse<UploadUrlResultEntity> response = new BaseResponse<>(UploadUrlResultEntity.class);
        IKNetworkManager.getInstance().postAsyncHttp(request, response, new IKNetworkManager.NetworkCallback<UploadUrlResultEntity>() {

            @Override
            public void onSuccess(UploadUrlResultEntity obj) {
                // A usable reply needs at least one response entry with headers; only the first
                // entry is used, matching the single file sent.
                if (obj != null && obj.response != null && obj.response.size() != 0
                        && obj.response.get(0) != null && obj.response.get(0).headers != null) {
                    UploadFileModel uploadFileModel = uploadReq.entityList.get(0);
                    uploadFileModel.uploadUrlEntity = obj.response.get(0);
                    uploadFileModel.uploadState = 0;
                    final UploadRequest effectReq = new UploadRequest();
                    // The returned headers map names to lists of values, and only each first value
                    // is kept, e.g. {"Content-Type": ["application/zip"]} becomes "Content-Type:
                    // application/zip".
                    final LinkedHashMap<String, List<String>> temp = new LinkedHashMap<>(uploadFileModel.uploadUrlEntity.headers);
                    final LinkedHashMap<String, String> currentHeaders = new LinkedHashMap<>();
                    Set<String> paramKeySet = temp.keySet();
                    for (String key : paramKeySet) {
                        List<String> value = temp.get(key);
                        if (value != null && value.get(0) != null) {
                            currentHeaders.put(key, value.get(0));
                        }
                    }
                    effectReq.filePath = uploadFileModel.filePath;
                    effectReq.reqUrl = uploadFileModel.uploadUrlEntity.url;
                    effectReq.reqType = IKNetworkManager.REQ_TYPE.PUT;
                    // The content type comes from the returned headers and is null when they have
                    // no "Content-Type" entry.
                    effectReq.contentType = currentHeaders.get("Content-Type");

                    IKNetworkManager.getInstance().putAsyncHttp(effectReq, currentHeaders, new ProgressListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onProgress(final long totalSize, final long currSize, boolean done, int state) {
                            // Progress values are captured as finals and re-posted, so the
                            // listener gets total and current sizes on the main thread.
                            if (mLogUploadListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onProgress(totalSize, currSize);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // The zip is removed before failure 1005 is reported, so a retry
                            // starts from a fresh archive.
                            delete(zipFile);
                            if (mLogUploadListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onFailure(1005, "Upload Error");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFinished() {
                            // model is the same object stored at entityList index 0, so its
                            // uploadUrlEntity was set in onSuccess above. On success, effect_url
                            // is passed to the listener and also sent as an "app_log_result"
                            // tracking event.
                            delete(zipFile);
                            if (model != null && model.uploadUrlEntity != null) {
                                if (mLogUploadListener != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLogUploadListener.onSuccess(model.uploadUrlEntity.effect_url);
                                        }
                                    });
                                }
                                TrackLogResult logResultModel = new TrackLogResult();
                                logResultModel.url = model.uploadUrlEntity.effect_url;
                                Trackers.getInstance().sendTrackData(logResultModel, "app_log_result", "basic");
                            } else {
                                if (mLogUploadListener != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mLogUploadListener.onFailure(1005, "UploadFileModel is Empty");
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    if (mLogUploadListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLogUploadListener.onFailure(1004, "Get Token Failed");
                            }
                        });

                    }
                }
            }

            @Override
            public void onFailure(int code) {
                // A failed token request discards the zip and reports 1004, the same code used for
                // a reply without headers.
                delete(zipFile);
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(1004, "Get Token Failed");
                        }
                    });
                }
            }
        });
    }

    /**
     * When the digest is null, both realMd5 and base64 stay unset. When Base64 encoding throws,
     * base64 becomes an empty string while realMd5 keeps its value.
     */
    private void generateMd5AndBase64(final UploadFileModel fileModel, final File file) {
        final byte[] result = IKLogMd5Utils.getMd5Digest(file);
        if (result != null) {
            fileModel.realMd5 = IKLogMd5Utils.encodeToString(result);
            String base64;
            try {
                base64 = Base64.encodeToString(result, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
                base64 = "";
            }
            fileModel.base64 = base64;
        }
    }

    /**
     * 获取上传文件的请求json
     */
    private JSONArray getUploadRequestJson(List<UploadFileModel> entityList) {
        // Returns null for a null or empty list; a model whose fields can't be put into JSON is
        // left out of the array instead of failing the whole request.
        JSONArray array = null;
        List<UploadFileModel> resources = entityList;
        if (resources == null || resources.size() <= 0) {
            return array;
        }
        array = new JSONArray();
        for (UploadFileModel model : resources) {
            JSONObject object = new JSONObject();
            try {
                object.put("type", model.type);
                object.put("length", model.length);
                object.put("md5", model.base64);
                object.put("task", model.task);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Each call starts a new thread named "LogUploadTask" and returns at once; results arrive only
     * through the listener.
     */
    public void upload() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                zipLogs(mPaths);
            }
        };
        Thread thread = new Thread(runnable);
        thread.setName("LogUploadTask");
        thread.start();
    }

    /**
     * Both callbacks run synchronously on the thread that called appendToZip, before it returns.
     */
    public interface ZipFileListener {
        void onZipped(File file);

        void onError(Exception e);
    }

}
