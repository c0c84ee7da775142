/*
 * Groups three static methods for the smid, oaid and uid identifiers, each taking an
 * AtomManager.AtomCallback and an id string.
 */
package app.atom.id;

import com.quavatro.ingkee.atom.AtomManager;

public final class IdNotifier {

    public static void notifySmid(final AtomManager.AtomCallback callback, final String id) {
    }

    public static void notifyOaid(final AtomManager.AtomCallback callback, final String id) {
    }

    public static void notifyUid(final AtomManager.AtomCallback callback, final String id) {
    }
}
