/*
 * Holds one shared Facebook CallbackManager in a static field.
 */
package app.login2;

import com.facebook.CallbackManager;

public final class FacebookCallbackHolder {

    public static CallbackManager callbackManager;
}
