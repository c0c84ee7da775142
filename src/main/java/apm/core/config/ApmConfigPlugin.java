/*
 * Listens on the socket for messages of type "apm.manager.conf" in group "c.proxy.kaiming". Each
 * matching message makes IKApm request its config again; the message must be non-null, but its
 * content is never read.
 */
package apm.core.config;

import app.monitor.socket.SocketEventListener;

import com.galleza.common.apm.apmcore.IKApm;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class ApmConfigPlugin implements SocketEventListener {
    public final List<String> allowedGroups = Collections.singletonList("c.proxy.kaiming");
    public final List<String> allowedTypes = Collections.singletonList("apm.manager.conf");

    @Override
    public List<String> getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    public List<String> getAllowedGroups() {
        return allowedGroups;
    }

    @Override
    public void onReceive(String type, String tag, String id, JSONObject msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        IKApm.INSTANCE.requestConfigAndCheckState(true);
    }
}
