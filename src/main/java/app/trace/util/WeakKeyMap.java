/*
 * Holds its keys weakly, storing each entry in a ConcurrentHashMap slot addressed by the key's
 * hashCode. The walks over the slots (entries, liveKeys, liveValues) and get drop slots whose key
 * was collected. size, entrySet, keySet, values, isEmpty and containsValue are built on those
 * walks, so they see only live keys. Lookup uses the hash alone: two keys with equal hashCode
 * share one slot, and a later put replaces the earlier entry.
 */
package app.trace.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class WeakKeyMap<K, V> implements java.util.Map<K, V> {
  // keyed by the key's hashCode; each slot holds the key weakly together with its value
  public final ConcurrentHashMap<Integer, WeakSlot> realMap;

  public WeakKeyMap() {
    super();
    this.realMap = new ConcurrentHashMap<>();
  }

  // only for entries
  public final class WeakEntry<K, V> implements Map.Entry<K, V> {
    public final K key;
    public V value;

    public WeakEntry(K key, V value) {
      super();
      this.key = key;
      this.value = value;
    }

    @Override
    public V setValue(V value) {
      V oldValue = this.value;
      this.value = value;
      return oldValue;
    }

    @Override
    public K getKey() {
      return this.key;
    }

    @Override
    public V getValue() {
      return this.value;
    }
  }

  // for realMap
  public final class WeakSlot {
    public final WeakReference<K> keyRef;
    public final V value;

    public WeakSlot(WeakReference<K> key, V value) {
      super();
      Intrinsics.checkNotNullParameter(key, "key");
      this.keyRef = key;
      this.value = value;
    }
  }

  // use realMap to construct WeakEntry List; slots whose key was collected are removed
  public final List<WeakEntry<K, V>> entries() {
    Set<Map.Entry<Integer, WeakSlot>> entries = this.realMap.entrySet();
    Intrinsics.checkNotNullExpressionValue(entries, "realMap.entries");
    List<WeakEntry<K, V>> result = new ArrayList<>();
    for (Map.Entry<Integer, WeakSlot> tuple : entries) {
      Intrinsics.checkNotNullExpressionValue(tuple, "(hashCode, readData)");
      Integer integerKey = tuple.getKey();
      WeakSlot value = tuple.getValue();
      K keyObj = value.keyRef.get();
      WeakEntry<K, V> entry;
      if (keyObj == null) {
        // ConcurrentHashMap allows removal during iteration of its entry view, so pruning here
        // does not throw ConcurrentModificationException.
        realMap.remove(integerKey);
        entry = null;
      } else {
        entry = new WeakEntry<K, V>(keyObj, value.value);
      }
      if (entry != null) {
        result.add(entry);
      }
    }
    return result;
  }

  public final List<K> liveKeys() {
    Set<Map.Entry<Integer, WeakSlot>> entries = this.realMap.entrySet();
    Intrinsics.checkNotNullExpressionValue(entries, "realMap.entries");
    List<K> result = new ArrayList<>();
    for (Map.Entry<Integer, WeakSlot> tuple : entries) {
      Intrinsics.checkNotNullExpressionValue(tuple, "(hashCode, readData)");
      Integer integerKey = tuple.getKey();
      K keyObj = tuple.getValue().keyRef.get();
      if (keyObj == null) {
        realMap.remove(integerKey);
      }
      if (keyObj != null) {
        result.add(keyObj);
      }
    }
    return result;
  }

  public final List<V> liveValues() {
    Set<Map.Entry<Integer, WeakSlot>> entries = this.realMap.entrySet();
    Intrinsics.checkNotNullExpressionValue(entries, "realMap.entries");
    List<V> result = new ArrayList<>();
    for (Map.Entry<Integer, WeakSlot> tuple : entries) {
      Intrinsics.checkNotNullExpressionValue(tuple, "(hashCode, readData)");
      Integer integerKey = tuple.getKey();
      WeakSlot value = tuple.getValue();
      V v;
      // A null value is skipped the same way as a dead key, so values stored as null never appear
      // in values() or containsValue.
      if (value.keyRef.get() == null) {
        realMap.remove(integerKey);
        v = null;
      } else {
        v = value.value;
      }

      if (v != null) {
        result.add(v);
      }
    }
    return result;
  }

  @Override
  public final Set<Map.Entry<K, V>> entrySet() {
    return CollectionsKt.toSet(entries());
  }

  @Override
  public V get(Object obj) {
    // A null key uses hash 0, the same slot as any key whose hashCode is 0, such as the Integer 0.
    int hashCode = obj == null ? 0 : obj.hashCode();
    WeakSlot value = this.realMap.get(hashCode);
    V v = null;

    Object keyObj = value == null ? null : value.keyRef.get();
    // An empty slot and a collected key both return null; in the collected case the slot is also
    // cleared.
    if (keyObj == null) {
      this.realMap.remove(Integer.valueOf(hashCode));
    } else {
      v = value.value;
    }
    return v;
  }

  @Override
  public final Set<K> keySet() {
    return CollectionsKt.toSet(liveKeys());
  }

  // 将 Key 对应的 Value 存储在 WeakSlot 中，并写入 realMap
  @Override
  public V put(K k, V v) {
    // Example: putting keys a and then b whose hashCodes are both 7 leaves only b's slot, and this
    // put returns a's value.
    int hashCode = k == null ? 0 : k.hashCode();
    WeakReference<K> wk = new WeakReference<>(k);
    WeakSlot ws = new WeakSlot(wk, v);
    ws = this.realMap.put(hashCode, ws);
    if (ws == null) {
      return null;
    }
    return ws.value;
  }

  @Override
  public void putAll(java.util.Map<? extends K, ? extends V> from) {
    Intrinsics.checkNotNullParameter(from, "from");
    ArrayList<Pair<Integer, WeakSlot>> result = new ArrayList<>(from.size());
    for (Map.Entry<? extends K, ? extends V> entry : from.entrySet()) {
      K key = entry.getKey();
      V v = entry.getValue();
      Integer hashCode = key == null ? 0 : key.hashCode();
      WeakSlot ws = new WeakSlot(new WeakReference<K>(key), v);
      result.add(new Pair<Integer, WeakSlot>(hashCode, ws));
    }
    // toMap keeps the last pair for each hash, so within one call a later source entry wins over
    // an earlier one with an equal hashCode.
    Map inMap = MapsKt.toMap(result);

    this.realMap.putAll(inMap);
  }

  @Override
  public V remove(Object obj) {
    // Removes whatever slot sits at that hash, even one holding a different key with the same
    // hashCode, and returns its value.
    WeakSlot value = this.realMap.remove(Integer.valueOf(obj == null ? 0 : obj.hashCode()));
    if (value == null) {
      return null;
    }
    return value.value;
  }

  @Override
  public final int size() {
    // Each call walks and prunes every slot, so size costs a full pass.
    return entries().size();
  }

  @Override
  public java.util.Collection<V> values() {
    return CollectionsKt.toList(liveValues());
  }

  @Override
  public void clear() {
    this.realMap.clear();
  }

  @Override
  public boolean containsKey(Object obj) {
    ConcurrentHashMap<Integer, WeakSlot> realMap = this.realMap;
    // Checks only that the hash slot exists; unlike get, it does not test whether the weak key is
    // still live.
    Integer hashcode = Integer.valueOf(obj == null ? 0 : obj.hashCode());
    return realMap.containsKey(hashcode);
  }

  @Override
  public boolean containsValue(Object v) {
    return liveValues().contains(v);
  }

  @Override
  public boolean isEmpty() {
    List<K> liveKeys = liveKeys();
    return liveKeys.isEmpty();
  }
}
