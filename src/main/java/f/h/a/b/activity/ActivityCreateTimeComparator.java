/*
 * Orders ActivityInfo items by create time, returning the result of g.a.z.f.a.I for the two
 * values.
 */
package f.h.a.b.activity;

import com.wellara.behaviortrace.models.ActivityInfo;

import java.util.Comparator;

public final class ActivityCreateTimeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return g.a.z.f.a.I(((ActivityInfo) first).getCreateTime(), ((ActivityInfo) second).getCreateTime());
    }
}
