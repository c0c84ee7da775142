/*
 * Static helpers for building a read-only ordered map from Pairs, null-safe emptiness checks, and
 * creating Pairs.
 */
package com.quavatro.ingkee.tracker.utils;

import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Deprecated
public class CollectionUtils {

    private CollectionUtils() {
        // Throwing here stops instantiation even through reflection.
        throw new AssertionError();
    }

    @SafeVarargs
    public static <K, V> Map<K, V> dict(Pair<K, V>... pairs) {
        // A LinkedHashMap keeps the order of the pairs; with a duplicate key the later value wins
        // but keeps the first position.
        LinkedHashMap d = new LinkedHashMap();
        for (Pair pair : pairs) {
            d.put(pair.first, pair.second);
        }
        return Collections.unmodifiableMap(d);
    }

    public static <V> boolean isEmpty(Collection<V> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <K, V> Pair<K, V> pair(K k, V v) {
        return Pair.create(k, v);
    }

}
