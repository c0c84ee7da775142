package app.agent.web;

import android.util.Log;

import app.web.w0;

import java.util.Arrays;

/**
 * 权限拦截器：WebView拦截
 */
public final class PermissionInterceptor implements w0 {
    /**
     * Shared, stateless instance.
     */
    public static final PermissionInterceptor INSTANCE = new PermissionInterceptor();

    @Override
    public final boolean a(String url, String[] permissions, String action) {
        Log.i("BaseAgentWebFragment", "url = " + url + "  permissions = " + Arrays.toString(permissions) + "  action = " + action);
        return true;
    }
}
