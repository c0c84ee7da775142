/*
 * Compares PopupWindowInfo elements by show time, returning whatever the helper called with both
 * values gives.
 */
package app.popup.track;

import com.wellara.behaviortrace.models.PopupWindowInfo;

import java.util.Comparator;

public final class ShowTimeOrderComparator<T> implements Comparator<T> {

  @Override
  public final int compare(T t1, T t2) {
    return g.a.z.f.a.I(((PopupWindowInfo) t1).getShowTime(), ((PopupWindowInfo) t2).getShowTime());

  }
}
