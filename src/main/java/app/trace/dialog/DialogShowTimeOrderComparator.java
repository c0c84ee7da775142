package app.trace.dialog;

import com.wellara.behaviortrace.models.DialogInfo;

import java.util.Comparator;

/**
 * Elements must be DialogInfo or the cast throws; only their show times are compared.
 */
public final class DialogShowTimeOrderComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return g.a.z.f.a.I(((DialogInfo) first).getShowTime(), ((DialogInfo) second).getShowTime());
    }
}
