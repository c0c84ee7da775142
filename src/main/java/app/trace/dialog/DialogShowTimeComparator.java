package app.trace.dialog;

import com.wellara.behaviortrace.models.DialogInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Elements must be DialogInfo or the cast throws; only their show times are compared.
 */
public final class DialogShowTimeComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(((DialogInfo) first).getShowTime(), ((DialogInfo) second).getShowTime());
    }
}
