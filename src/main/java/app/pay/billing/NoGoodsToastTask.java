/*
 * Shows the activity's no-goods string as a long toast through the application context; a null or
 * empty string shows nothing.
 */
package app.pay.billing;

import android.app.Activity;
import android.widget.Toast;

import com.vincent.loveselected.loveverse.R;

import app.web.ServiceUtils;

import kotlin.jvm.internal.Intrinsics;

public final class NoGoodsToastTask implements Runnable {
    public final Activity activity;

    @Override
    public final void run() {
        Activity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "$activity");
        String string = activity.getString(R.string.user_charge_no_goods);
        boolean no_goods = string == null || string.length() == 0;
        if (!no_goods) {
            Toast.makeText(ServiceUtils.appContext, string, Toast.LENGTH_LONG).show();
        }
    }

    public NoGoodsToastTask(Activity activity) {
        this.activity = activity;
    }
}
