/*
 * Stand-in for Tencent's MMKV (com.tencent:mmkv), whose native library does not load on the JVM that hosts
 * the app here. It keeps each store's values for real, in a properties file under the root directory given
 * to initialize, with the members that the app calls under their public names.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    /** Loads MMKV's native library; the stand-in has none to load. */
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static final Map<String, MMKV> opened = new HashMap<>();
    private static String rootDir;
    private static MMKVHandler handler;

    private final String mmapID;
    private final File file;
    private final Properties values = new Properties();

    private MMKV(String mmapID, File file) {
        this.mmapID = mmapID;
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                values.clear();
            }
        }
    }

    public static String initialize(Context context) {
        return initialize(context, context.getFilesDir().getAbsolutePath() + "/mmkv", null, MMKVLogLevel.LevelInfo);
    }

    public static synchronized String initialize(Context context, String root, LibLoader loader, MMKVLogLevel logLevel) {
        // A new root (a new process's files, as each test under Robolectric has) starts with no store open.
        if (!root.equals(rootDir)) {
            new File(root).mkdirs();
            rootDir = root;
            opened.clear();
        }
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static void registerHandler(MMKVHandler mmkvHandler) {
        handler = mmkvHandler;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    public static MMKV mmkvWithID(String mmapID) {
        return mmkvWithID(mmapID, SINGLE_PROCESS_MODE, null, null);
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String rootPath) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File dir = new File(rootPath != null ? rootPath : rootDir);
        File file = new File(dir, mmapID + ".properties");
        String key = file.getAbsolutePath();
        MMKV kv = opened.get(key);
        if (kv == null) {
            dir.mkdirs();
            kv = new MMKV(mmapID, file);
            opened.put(key, kv);
        }
        return kv;
    }

    public String mmapID() {
        return mmapID;
    }

    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
        return save();
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return decodeString(key, defaultValue);
    }

    public MMKV putString(String key, String value) {
        encode(key, value);
        return this;
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public MMKV putBoolean(String key, boolean value) {
        encode(key, String.valueOf(value));
        return this;
    }

    public MMKV remove(String key) {
        removeValueForKey(key);
        return this;
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        save();
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) {
            values.remove(key);
        }
        save();
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    public synchronized String[] allKeys() {
        return values.stringPropertyNames().toArray(new String[0]);
    }

    public synchronized long count() {
        return values.size();
    }

    /** The bytes that the values take in the file. */
    public synchronized long actualSize() {
        return file.length();
    }

    /** The size of the file. */
    public synchronized long totalSize() {
        return file.length();
    }

    /** Writes the values out; they are written at each change already. */
    public void apply() {
        save();
    }

    /** The file holds no unused space to give back. */
    public void trim() {
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            if (handler != null) {
                handler.mmkvLog(MMKVLogLevel.LevelError, file.getName(), 0, "save", e.toString());
            }
            return false;
        }
    }
}
