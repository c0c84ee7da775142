/*
 * Reports login outcomes to the LinksUnity instance as UnityCmd.ON_LOGIN_RESULT messages, each
 * carrying a LoginResults built from the login type's value.
 */
package app.device.info;

import com.pridalin.core.model.LoginType;
import com.pridalin.lovetigresse.verse.links.LinksUnity;
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd;
import com.pridalin.lovetigresse.verse.model.LoginResults;

import app.login.LoginListener;

/**
 * 发送登录结果给Unity
 */
public final class LoginResultReporter implements LoginListener {

    @Override
    public void onLoginSuccess(LoginType loginType, String token) {
        LinksUnity.Companion.getInstance().sendMessageToUnity(UnityCmd.ON_LOGIN_RESULT,
                new LoginResults(loginType.getType(), true, token));
    }

    @Override
    public void onLoginCancel(LoginType loginType) {
        // A cancel sends success false with an empty token; a null loginType would throw at
        // getType.
        LinksUnity.Companion.getInstance().sendMessageToUnity(UnityCmd.ON_LOGIN_RESULT,
                new LoginResults(loginType.getType(), false, ""));
    }
}
