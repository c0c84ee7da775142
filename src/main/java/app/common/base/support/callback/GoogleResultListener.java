/*
 * Receives a GoogleResult through a single callback method.
 */
package app.common.base.support.callback;

import com.pridalin.lovetigresse.common.entity.GoogleResult;

public interface GoogleResultListener {
    void onGoogleResult(GoogleResult googleResult);
}
