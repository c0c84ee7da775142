/*
 * Orders PopupWindowInfo values by show time, ascending; elements of any other type fail the cast
 * in compare.
 */
package app.popup.track;

import com.wellara.behaviortrace.models.PopupWindowInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ShowTimeComparator<T> implements Comparator<T> {
  @Override
  public final int compare(T t1, T t2) {

    return ComparisonsKt.compareValues(((PopupWindowInfo) t1).getShowTime(), ((PopupWindowInfo) t2).getShowTime());
  }
}
