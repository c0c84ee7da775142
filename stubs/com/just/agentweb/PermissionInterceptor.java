/* Stand-in for AgentWeb's PermissionInterceptor (see AgentWeb.java); the stand-in asks for no permission. */
package com.just.agentweb;

public interface PermissionInterceptor {
    boolean intercept(String url, String[] permissions, String action);
}
