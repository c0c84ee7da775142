package app.monitor.socket;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives socket messages with their type and parsed JSON, and exposes the message types and
 * groups it takes.
 */
public interface SocketEventListener {
    void onReceive(String tag, String msg, String type, JSONObject jsonObject);

    List<String> getAllowedTypes();

    List<String> getAllowedGroups();
}
