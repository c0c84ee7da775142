package com.quavatro.ingkee.autotrack.utils;

import com.quavatro.ingkee.atom.AtomManager;

/** Runs the action on every change of the atom ids: smid, oaid or uid. */
public class AtomChangObserver implements AtomManager.AtomCallback {
    private final Runnable action;

    public AtomChangObserver(Runnable action) {
        this.action = action;
    }

    @Override
    public void onSmidAcquired(String smid) {
        action.run();
    }

    @Override
    public void onOaidAcquired(String oaid) {
        action.run();
    }

    @Override
    public void onUidUpdated(String uid) {
        action.run();
    }
}
