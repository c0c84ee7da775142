package com.wellara.core.network.model;

import com.wellara.core.network.IKNetworkManager;

import java.util.HashMap;
import java.util.Map;

public class BaseRequest {
    public String reqUrl;
    public IKNetworkManager.REQ_TYPE reqType;
    public IKNetworkManager.BUILD_TYPE buildType;
    public HashMap<String, Object> reqBody;
    public Map<String, String> headers;
    /** The body of a BYTE request. */
    public byte[] extInfo;
    /** false hands the body text over unparsed. */
    public boolean needParse = true;
}
