package app.appsflyer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.appsflyer.AppsFlyerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppsFlyerHelperTest {

    @Test
    public void loginSetsTheUidAndLogoutTheSmidAsCustomerUserId() {
        Application app = RuntimeEnvironment.getApplication();
        AppsFlyerHelper.onLogin(app, "42");
        assertEquals("42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        AppsFlyerHelper.onLogout(app, "smid-1");
        assertEquals("smid-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }
}
