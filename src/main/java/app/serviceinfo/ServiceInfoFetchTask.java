/*
 * As a Runnable, fetches the service-info model with at most two requests made one after the
 * other. The first goes to the URL registered under "SERVICE_INFO_V2", the second to the fetcher's
 * own url if it differs. An md5 equal to expectedMd5 means nothing changed and is reported with
 * fromCache false. Otherwise a valid model is reported with true. Only when neither request yields
 * either result does onUpdateFailed run.
 */
package app.serviceinfo;

import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

public final class ServiceInfoFetchTask implements Runnable {

    public final ServiceInfoFetcher cache;
    public final String expectedMd5;
    public final ServiceInfoFetcher.FetchCallback callback;

    public ServiceInfoFetchTask(ServiceInfoFetcher cache, String expectedMd5, ServiceInfoFetcher.FetchCallback callback) {
        this.cache = cache;
        this.expectedMd5 = expectedMd5;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ServiceInfoFetcher cache = this.cache;
        final String expectedMd5 = this.expectedMd5;
        // The callback is cast to ServiceInfoUpdater at every report, so any other FetchCallback
        // implementation fails with ClassCastException.
        final ServiceInfoFetcher.FetchCallback callback = this.callback;

        // 使用的地址先决策一次。
        String compatibleUrl = "";

        /** 串行获取数据，而不是同时去请求。优先使用第一个有效的结果返回给客户端。
         *  md5 不一致的时候，转而用 modelIsValid 做二次判断。
         * */
        String url = ServiceInfoManager.INSTANCE.getUrl("SERVICE_INFO_V2");
        {
            // cache is the fetcher, and its url is the one ServiceInfoLoader.init built from
            // baseUrl.
            compatibleUrl = cache.url;
        }

        ServiceInfoModel serviceInfoModel = cache.fetch(url, expectedMd5);
        if (serviceInfoModel != null && serviceInfoModel.data != null) {
            // expectedMd5 must not be null, since it is the receiver of equals.
            if (expectedMd5.equals(serviceInfoModel.data.md5)) {
                ((ServiceInfoUpdater) callback).onUpdateSuccess(serviceInfoModel, false);
                return;
            }
        }
        if (ServiceInfoModel.isValid(serviceInfoModel)) {
            ((ServiceInfoUpdater) callback).onUpdateSuccess(serviceInfoModel, true);
            return;
        }

        // compatibleUrl 和 上面已经去过的 url 不一致的时候，再去拉一次。
        if (!url.equals(compatibleUrl)) {
            ServiceInfoModel anotherModel = cache.fetch(compatibleUrl, expectedMd5);
            if (anotherModel != null && anotherModel.data != null) {
                if (expectedMd5.equals(anotherModel.data.md5)) {
                    ((ServiceInfoUpdater) callback).onUpdateSuccess(anotherModel, false);
                    return;
                }
            }
            if (ServiceInfoModel.isValid(anotherModel)) {
                ((ServiceInfoUpdater) callback).onUpdateSuccess(anotherModel, true);
                return;
            }
        }

        // 两个地址的的结果都是不可用的。
        ((ServiceInfoUpdater) callback).onUpdateFailed("fetch failed, no valid data.");
    }
}
