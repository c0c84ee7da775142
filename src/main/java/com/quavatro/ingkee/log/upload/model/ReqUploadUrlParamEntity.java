package com.quavatro.ingkee.log.upload.model;

/** One file of the token request's "resource" list. */
public class ReqUploadUrlParamEntity {
    public String type;
    public long length;
    public String md5;
    public String task;
}
