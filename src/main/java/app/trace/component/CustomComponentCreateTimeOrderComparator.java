/*
 * Orders CustomComponentInfo items by create time, handing both values to g.a.z.f.a.I and
 * returning its result as the comparison.
 */
package app.trace.component;

import com.wellara.behaviortrace.models.CustomComponentInfo;

import java.util.Comparator;

public final class CustomComponentCreateTimeOrderComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return g.a.z.f.a.I(((CustomComponentInfo) first).getCreateTime(), ((CustomComponentInfo) second).getCreateTime());
    }
}
