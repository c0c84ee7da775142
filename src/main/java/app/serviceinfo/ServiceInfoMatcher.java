/*
 * Checks a write made by ServiceInfoUpdater by loading the model back from the cache's store and
 * comparing its JSON with the expected text.
 */
package app.serviceinfo;

import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

// for updater

public final class ServiceInfoMatcher implements ServiceInfoVerifier {
    public final ServiceInfoUpdater updater;
    public final String expectedJson;

    /**
     * 比较从写磁盘之后在读取出来的数据是否相等
     */
    public ServiceInfoMatcher(ServiceInfoUpdater updater, String expectedJson) {
        this.updater = updater;
        this.expectedJson = expectedJson;
    }

    @Override
    public final boolean verify() {
        ServiceInfoUpdater updater = this.updater;
        final String expectedJson = this.expectedJson;
        String info = "";
        ServiceInfoStore targetStore = updater.cache.store;
        ServiceInfoModel fromStore = targetStore.loadServiceInfo();
        // A model that cannot be loaded leaves info empty, so the comparison is against an empty
        // string.
        if (fromStore != null) {
            info = fromStore.toJson();
        }
        return expectedJson.equals(info);
    }
}
