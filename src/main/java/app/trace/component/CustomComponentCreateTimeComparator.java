/*
 * Orders CustomComponentInfo items by ascending create time using Kotlin's compareValues; an
 * element of any other type fails the cast with ClassCastException.
 */
package app.trace.component;

import com.wellara.behaviortrace.models.CustomComponentInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CustomComponentCreateTimeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(((CustomComponentInfo) first).getCreateTime(), ((CustomComponentInfo) second).getCreateTime());
    }
}
