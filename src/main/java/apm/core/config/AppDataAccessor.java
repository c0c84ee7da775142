/*
 * Supplies app-side extra parameters, the user id and the device id on request.
 */
package apm.core.config;

import java.util.Map;

public interface AppDataAccessor {
    Map<String, String> getExtraParams();

    Long getUserId();

    String getDeviceId();
}
