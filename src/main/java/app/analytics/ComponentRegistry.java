/*
 * Holds the fixed, ordered component list and passes app-ready and logout events to it. start runs
 * its body at most once per process because of the compareAndSet on initialized. It enables
 * trackers, sends an install track when the stored app_cv differs from KsAtomManager's cv, and
 * then calls onAppReady on each component. logout clears the session before notifying components.
 */
package app.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.quavatro.ingkee.tracker.Trackers;
import app.prefs.PreferenceStores;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.verse.components.AppFlyerComponent;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;
import com.pridalin.lovetigresse.verse.model.track.TrackBasicInstall;

import app.pay.billing.LoginStateListener;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ComponentRegistry {
    public static final ComponentRegistry instance = new ComponentRegistry();
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static volatile boolean ready;
    /**
     * onAppReady and onLogout run in this list order, so LogComponent comes first and
     * AtomComponent comes before NetComponent and AutoTrackComponent.
     */
    public static final List<ComponentLifecycle> components = CollectionsKt.listOf(new ComponentLifecycle[]{new LogComponent(), new AtomComponent(), new NetComponent(), new AutoTrackComponent(), ApmInitializer.INSTANCE, new LoginStateListener(), PushMessenger.INSTANCE, new AppFlyerComponent()});

    public final boolean start(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        boolean z = false;
        // Later or concurrent calls fail the compareAndSet and return false without doing
        // anything.
        if (initialized.compareAndSet(false, true)) {
            Trackers.getInstance().setEnable(true);
            PreferenceStores.StringStore ofString = PreferenceStores.ofString("app_cv", "");
            String str = ofString.get();
            // For example, a stored "" against cv "1.2" sends TrackBasicInstall, stores "1.2" and
            // makes start return true; a later process with the same cv returns false.
            if (!TextUtils.equals(str, KsAtomManager.getInstance().getCv())) {
                new TrackBasicInstall().sendTrack();
                ofString.set(KsAtomManager.getInstance().getCv());
                z = true;
            }
            Iterator<ComponentLifecycle> it = components.iterator();
            while (it.hasNext()) {
                it.next().onAppReady(application);
            }
        }
        return z;
    }

    public final void logout() {
        ready = false;
        // The uid is read before the session is reset, so every component receives the departing
        // user's id.
        long j = UserManager.getUserInfo().uid;
        UserManager.getUserInfo().loggedIn = false;
        UserManager.getUserInfo().updateSession(0, "");
        Iterator<ComponentLifecycle> it = components.iterator();
        while (it.hasNext()) {
            it.next().onLogout(j);
        }
    }
}
