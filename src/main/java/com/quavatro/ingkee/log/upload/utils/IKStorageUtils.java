package com.quavatro.ingkee.log.upload.utils;

import android.content.Context;

import java.io.File;

public class IKStorageUtils {

    /** Where the log upload writes its zips: the external cache, else the internal one. */
    public static String getRootPath(Context context) {
        File dir = context.getExternalCacheDir();
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }
}
