/*
 * Logs every WebView permission request from AgentWeb, with its URL, permissions and action, and
 * answers true to each one; a single shared, stateless INSTANCE serves all callers.
 */
package app.agent.web;

import android.util.Log;

import java.util.Arrays;

/**
 * 权限拦截器：WebView拦截
 */
public final class PermissionInterceptor implements com.just.agentweb.PermissionInterceptor {
    public static final PermissionInterceptor INSTANCE = new PermissionInterceptor();

    @Override
    public final boolean intercept(String url, String[] permissions, String action) {
        Log.i("BaseAgentWebFragment", "url = " + url + "  permissions = " + Arrays.toString(permissions) + "  action = " + action);
        return true;
    }
}
