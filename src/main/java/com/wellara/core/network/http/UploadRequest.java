/*
 * Describes a file upload: the local path, target URL, method, content type and headers kept in
 * order.
 */
package com.wellara.core.network.http;

import com.wellara.core.network.IKNetworkManager;

import java.util.LinkedHashMap;

public class UploadRequest {
    public String filePath;
    public String reqUrl;
    public String contentType;
    public IKNetworkManager.REQ_TYPE reqType;
    public LinkedHashMap<String, String> headers;
}
