/*
 * Runs one refresh cycle when a listener is set. It takes the md5 of the service info that is
 * currently loaded and submits a fetch task to the IO pool. An updater reports the result to a
 * ThrottleCallback bound to the same State.
 */
package app.serviceinfo.refresh;

import android.text.TextUtils;

import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import app.common.executor.ThreadPools;
import app.serviceinfo.ServiceInfoCache;
import app.serviceinfo.ServiceInfoFetchTask;
import app.serviceinfo.ServiceInfoFetcher;
import app.serviceinfo.ServiceInfoLoader;
import app.serviceinfo.ServiceInfoUpdater;
import app.web.ServiceUtils;

import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;

public final class RefreshTask implements Runnable {
  public final ServiceRefresher.State state;

  public RefreshTask(ServiceRefresher.State state) {
    this.state = state;
  }

  @Override
  final public void run() {
    if (null != this.state.listener) {
      // Only the first run that has a listener sets startTime; later runs keep it.
      if (this.state.startTime == 0) {
        this.state.startTime = System.currentTimeMillis();
      }
      final Refreshable.Listener2 listener =
          new ThrottleCallback(this.state);
      final Refreshable refreshable = this.state.listener;
      // The cast needs the listener to be a ServiceInfoLoader, and any other Refreshable throws
      // ClassCastException.
      final ServiceInfoCache cache = ((ServiceInfoLoader) refreshable).cache;
      final String md5 = ServiceInfoModel.getMd5(cache.store.loadServiceInfo());
      ServiceUtils.checkPostCondition(!TextUtils.isEmpty(md5), "Can't get md5 or got an empty md5!");
      final ServiceInfoFetcher fetcher = cache.fetcher;
      final ServiceInfoUpdater updater = new ServiceInfoUpdater(cache, listener);
      Objects.requireNonNull(fetcher);
      final ThreadPoolExecutor executor = ThreadPools.IO_THREAD_POOL.get();
      // Without a pool, the failure is reported to the updater at once, on the calling thread.
      if (executor == null) {
        updater.onUpdateFailed("Can't get thread pool");
      } else {
        executor.submit(new ServiceInfoFetchTask(fetcher, md5, updater));
      }
    }
  }
}
