package com.quavatro.ingkee.tracker.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** Free bytes where path lies, or in the app's files directory while path does not exist yet. */
    public static long getUsableSpace(String path, Context context) {
        File dir = new File(path);
        return (dir.exists() ? dir : context.getFilesDir()).getUsableSpace();
    }
}
