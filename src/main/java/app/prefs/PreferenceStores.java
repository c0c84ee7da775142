/*
 * Provides string preferences backed by one lazily created SharedPreferences file named
 * "PreferenceStore". The memoized supplier finds the running Application by reflection on its
 * first get() and caches the file it opens. Each StringStore made by ofString therefore shares
 * that file. StringStore reads with its default as the fallback, and it writes only when the new
 * value differs from what get() returns.
 */
package app.prefs;

import android.app.Application;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.lang.reflect.Method;

public class PreferenceStores {

  /**
   * Suppliers.memoize runs the lambda once, on the first get(), and returns the same
   * SharedPreferences after that, so callers never pass a Context.
   */
  public static final Supplier<SharedPreferences> prefsSupplier = Suppliers.memoize(() -> {
    Application application = null;
    try {
      Class<?> activityThread = Class.forName("android.app.ActivityThread");
      Method method = activityThread.getMethod("currentApplication");
      application = (Application) method.invoke(null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences preferences = application.getSharedPreferences("PreferenceStore", 0);
    return preferences;
  });

  /** The string under key in the shared "PreferenceStore" file, defaultValue while unset. */
  public static StringStore ofString(String key, String defaultValue) {
    return new StringStore(prefsSupplier.get(), key, defaultValue);
  }

  public static class StringStore {
    public final String defaultValue;
    public final SharedPreferences pref;
    public final String key;

    public StringStore(SharedPreferences pref, String key, String defaultValue) {
      this.pref = pref;
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public String get() {
      return pref.getString(key, defaultValue);
    }

    public void set(final String value) {
      // TextUtils.equals treats two nulls as equal. A value equal to the default while the key is
      // unset is also skipped, so the key stays absent.
      if (TextUtils.equals(value, get())) {
        return;
      }

      // apply() updates memory at once and writes to disk asynchronously, so the next get()
      // already sees the value.
      pref.edit().putString(key, value).apply();
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("StringStore{");
      sb.append("defaultValue='").append(defaultValue).append('\'');
      sb.append(", pref=").append(pref);
      sb.append(", key='").append(key).append('\'');
      sb.append('}');
      return sb.toString();
    }
  }
}
