package app.network.http;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * The base OkHttpClient that NetComponent builds, for the tracker's uploads; set and read under lock.
 */
public final class ClientHolder {
    public static final Object lock = new Object();
    public static OkHttpClient client;
    public static Context context;

    public static OkHttpClient getClient() {
        synchronized (lock) {
            return client;
        }
    }
}
