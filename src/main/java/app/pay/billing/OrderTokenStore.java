package app.pay.billing;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;
import com.pridalin.lovetigresse.verse.utils.GsonExtensionsKt;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import lib.support.common.helpers.StdlibBridge;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the per-user order tokens from the default MMKV instance, keyed by currentUserId, which
 * LoginStateListener sets on login and logout.
 */
public final class OrderTokenStore {
    public static int currentUserId;

    static {
        OrderTokenStore.currentUserId = -1;
    }

    // Order tokens are kept per user as a JSON map under "<userId>_ORDER_TOKEN".
    public static final Map<String, String> loadOrderTokens() {
        // A negative id (-1 before login or after logout) returns an empty map without touching
        // MMKV.
        if (OrderTokenStore.currentUserId < 0) {
            return new LinkedHashMap<String, String>();
        }
        // User 42 reads the key "42_ORDER_TOKEN"; a missing key gives the empty default.
        final String json = MMKV.defaultMMKV().decodeString(OrderTokenStore.currentUserId + "_ORDER_TOKEN", "");
        if (json == null) {
            return new LinkedHashMap<String, String>();
        }
        final Gson gson = GsonExtensionsKt.getGson();
        final Object fallback = null;
        Object result;
        try {
            final Type type = new TypeToken<Map<String, String>>() {}.getType();
            Intrinsics.checkNotNullExpressionValue((Object)type, "object : TypeToken<T>() {}.type");
            final Object parsed = gson.fromJson(json, type);
            // Anything other than a mutable Map is treated as null.
            result = Result.constructor_impl((Map) ((parsed instanceof Map
                    && (!(parsed instanceof KMappedMarker) || parsed instanceof KMutableMap) ? 1 : 0) == 0 ? null : parsed));
        } catch (Throwable e) {
            result = Result.constructor_impl(StdlibBridge.createFailure(e));
        }
        final Throwable exceptionOrNull_impl = Result.exceptionOrNull_impl(result);
        if (exceptionOrNull_impl != null) {
            exceptionOrNull_impl.printStackTrace();
        }
        // A parse failure is printed and then treated like a missing value. Every path returns a
        // map, never null.
        Map map = (Map) (!Result.isFailure_impl(result) ? result : fallback);
        return map == null ? new LinkedHashMap<String, String>() : map;
    }
}
