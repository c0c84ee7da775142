/*
 * Holds the current user id and builds per-user MMKV keys for order tokens and consumed orders. A
 * value of -1, set at class load and on logout, means no user. Without a user, loads return empty
 * maps and saves are dropped.
 */
package app.pay.billing;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;
import com.pridalin.lovetigresse.verse.utils.GsonExtensionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OrderTokenStore {
    public static int currentUserId;

    static {
        OrderTokenStore.currentUserId = -1;
    }

    // Order tokens are kept per user as a JSON map under "<userId>_ORDER_TOKEN".
    public static final Map<String, String> loadOrderTokens() {
        // With no user, the key is never read and the caller gets a fresh, empty, mutable map.
        if (OrderTokenStore.currentUserId < 0) {
            return new LinkedHashMap<String, String>();
        }
        final String json = MMKV.defaultMMKV().decodeString(OrderTokenStore.currentUserId + "_ORDER_TOKEN", "");
        if (json == null) {
            return new LinkedHashMap<String, String>();
        }
        final Gson gson = GsonExtensionsKt.getGson();
        Map map = null;
        try {
            final Type type = new TypeToken<Map<String, String>>() {}.getType();
            Intrinsics.checkNotNullExpressionValue((Object)type, "object : TypeToken<T>() {}.type");
            // A parse exception is caught and printed. A result that is not a Map, or is a
            // read-only Kotlin map, is discarded; either way the caller gets a new LinkedHashMap.
            final Object parsed = gson.fromJson(json, type);
            map = (Map) ((parsed instanceof Map
                    && (!(parsed instanceof KMappedMarker) || parsed instanceof KMutableMap) ? 1 : 0) == 0 ? null : parsed);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return map == null ? new LinkedHashMap<String, String>() : map;
    }

    public static final void saveOrderTokens(final Map<String, String> orderTokens) {
        // Without a user the map is silently not written.
        if (OrderTokenStore.currentUserId >= 0) {
            MMKV.defaultMMKV().encode(OrderTokenStore.currentUserId + "_ORDER_TOKEN", GsonExtensionsKt.getGson().toJson(orderTokens));
        }
    }

    /**
     * True once a user is set, so that the user's keys can be written.
     */
    public static final boolean isInitialized() {
        return OrderTokenStore.currentUserId >= 0;
    }

    // The consumed purchase of an order is kept under "<userId>_CONSUMED<orderId>".
    public static final String getConsumedOrderKey(final String orderId) {
        // Does not check for a user: with id -1 and order "A1" the key is "-1_CONSUMEDA1".
        return OrderTokenStore.currentUserId + "_CONSUMED" + orderId;
    }
}
