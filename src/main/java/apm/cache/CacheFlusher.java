/*
 * Moves entries from an in-memory map, keyed by creation time with the content as value, into the
 * SQLite cache table. Callers fill getMemoryCache(). flush() turns each entry into a SimpleCache
 * row tagged with cacheType, removes those keys from the map, and inserts the rows through a
 * lazily created SimpleCacheDao. It passes limit as a row cap only when limit is positive.
 */
package apm.cache;

import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao;
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

/**
 * 将缓存从内存同步到磁盘中
 */
public final class CacheFlusher {

    public final int batchSize;
    public final int limit; // 数据库存的条数
    public final int minSize; // 大于 0 时才会同步
    public final String cacheType;

    // defaultMask 中置位的参数使用默认值
    public CacheFlusher(@NotNull String cacheType, int limit, int batchSize, int minSize, int defaultMask) {
        // Bit 2 resets limit to -1 (no cap), bit 4 sets batchSize to 50, and bit 8 sets minSize to
        // 0; cacheType is never defaulted. Example: mask 12 keeps limit but defaults batchSize and
        // minSize.
        this.limit = (defaultMask & 2) != 0 ? -1 : limit;
        this.batchSize = (defaultMask & 4) != 0 ? 50 : batchSize;
        this.minSize = (defaultMask & 8) != 0 ? 0 : minSize;
        this.cacheType = cacheType;
    }

    /**
     * 同步缓存到sqlite磁盘
     *
     * @return 数据在sqlite中的id
     */
    @NotNull
    public final List<Long> flush() {
        // minSize only gates syncing: any positive value enables it, and the map size is compared
        // with 0, not with minSize. With minSize 0 the result is always empty.
        if (minSize > 0 && getMemoryCache().size() > 0) {
            // Works from a snapshot list, so entries added to the map after this point stay in
            // memory for the next flush.
            Iterable pairs = MapsKt.toList(getMemoryCache());
            ArrayList<SimpleCache> caches = new ArrayList<>();
            for (Object item : pairs) {
                Pair it = (Pair) item;
                long createTime = ((Number) it.component1()).longValue();
                String content = (String) it.component2();
                String type = this.cacheType;
                SimpleCache simpleCache = new SimpleCache(null, createTime, type, content);
                caches.add(simpleCache);
            }
            // Keys are removed before insertion, so if the insert throws, those entries are gone
            // from memory as well.
            for (SimpleCache cache : caches) {
                getMemoryCache().remove(Long.valueOf(cache.getCreateTime()));
            }
            return insertCaches(caches);
        } else {
            return (List) EmptyList.INSTANCE;
        }
    }

    public final List<Long> insertCaches(List<SimpleCache> data) {
        SimpleCacheDao dao = getDao();
        int it = this.limit;
        // A non-positive limit passes null for the cap; for example, limit 500 passes 500.
        return dao.insert(data, it > 0 ? Integer.valueOf(it) : null);
    }

    public final ConcurrentHashMap<Long, String> getMemoryCache() {
        return (ConcurrentHashMap) this.memoryCacheLazy.getValue();
    }

    public final Lazy memoryCacheLazy = LazyKt.lazy(ConcurrentHashMap::new);

    public final Lazy daoLazy = LazyKt.lazy(SimpleCacheDao::new);

    public final SimpleCacheDao getDao() {
        return (SimpleCacheDao) this.daoLazy.getValue();
    }

}
