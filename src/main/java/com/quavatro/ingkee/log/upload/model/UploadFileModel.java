/*
 * Tracks one file for upload: its path, type, length, MD5 text, and the Item saying where to PUT
 * it.
 */
package com.quavatro.ingkee.log.upload.model;

public class UploadFileModel {
    public String filePath;
    public String type;
    public long length;
    public String task;
    public String realMd5;
    public String base64;
    public UploadUrlResultEntity.Item uploadUrlEntity;
    public int uploadState;
}
