/*
 * Receives traceroute results, failures with an int and a message, and log updates.
 */
package com.galleza.common.traceroute;

import androidx.annotation.Keep;

/**
 * 回调
 */
@Keep
public interface TraceRouteCallback {
    void onSuccess(TraceRouteResult result);
    void onFailed(int fd,String msg);
    void onUpdate(String log);
}
