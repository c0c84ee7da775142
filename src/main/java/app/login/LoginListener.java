/*
 * Callback contract for third-party login results, keyed by login type.
 */
package app.login;

import com.pridalin.core.model.LoginType;

public interface LoginListener {
    void onLoginSuccess(LoginType type, String token);
    void onLoginCancel(LoginType type);
}
