/*
 * Pairs a uid with the list of files that need upload URLs.
 */
package com.quavatro.ingkee.log.upload.model;

import java.util.ArrayList;

public class ReqUploadUrlModel {
    public String uid;
    public ArrayList<UploadFileModel> entityList;
}
