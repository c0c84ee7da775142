/*
 * Keeps three shared, mutable listener slots for init, load and show results, each null until
 * something assigns it.
 */
package app.domain;

import app.common.base.support.callback.GoogleResultListener;

public final class DomainHolder {

    public static GoogleResultListener initCallback = null;
    public static GoogleResultListener loadCallback = null;
    public static GoogleResultListener showCallback = null;

}
