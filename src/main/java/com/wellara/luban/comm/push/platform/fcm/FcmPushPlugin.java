/*
 * Connects Firebase Cloud Messaging to the shared PushTokenManager. initPush logs how ready the
 * device is, turns on FCM auto-init and fetches the token asynchronously. When the token arrives
 * it is stored, the device is registered and the token is reported, the same order
 * LubanFcmMessagingService.onNewToken uses when FCM rotates the token. bindUser and unbindUser
 * forward to the manager, and unbinding also reports the token again.
 */
package com.wellara.luban.comm.push.platform.fcm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellara.luban.comm.protocol.VendorPushPlugin;

import shared.platform.sdk.comm.push.log.PushLog;
import shared.platform.sdk.comm.push.token.store.PushTokenManager;

/**
 * Fcm推送plugin
 */
public class FcmPushPlugin implements VendorPushPlugin {

    @Override
    public void registerDevice(Context context) {
        PushLog.log(name(), "registerByDeviceId");
        // The flag is set before registerDevice, so that call already sees device-id registration
        // turned on.
        PushTokenManager.getInstance().setRegisterByDeviceId(true);
        PushTokenManager.getInstance().registerDevice(context);
    }

    @Override
    public void initPush(Context context) {
        PushLog.log(name(), "init");

        printPushStatus(context);

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // The token arrives later on this callback, so initPush returns before it is known; a
        // failed fetch is only logged, with no retry here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    PushLog.log(name(), "Fetching FCM token failed: \n" + task.getException());
                } else {
                    String token = task.getResult();
                    PushLog.log(name(), "Fetching FCM token: " + token);
                    // setToken runs before registerDevice and reportToken, so both are called only
                    // once the manager holds this token.
                    PushTokenManager.getInstance().setToken(token);
                    PushTokenManager.getInstance().registerDevice(context);
                    PushTokenManager.getInstance().reportToken(context);
                }
            }
        });
    }

    @Override
    public void bindUser(Context context, long uid) {
        PushTokenManager.getInstance().bindUser(context, uid);
    }

    @Override
    public void unbindUser(Context context, long uid) {
        PushTokenManager.getInstance().unbindUser(uid);
        // After the user is unbound, the token is reported again; unbindUser takes no context,
        // while reportToken needs one.
        PushTokenManager.getInstance().reportToken(context);
    }

    /** 打印当前手机对 fcm 的情况 */
    public final void printPushStatus(Context context) {
        // The raw availability code from GoogleApiAvailability, logged as an int.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        boolean isBackgroundRestricted = false;
        // isBackgroundRestricted exists only from API 28, so older devices always log false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          ActivityManager activityManager =
              (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          if (activityManager != null) {
            isBackgroundRestricted = activityManager.isBackgroundRestricted();
          }
        }

        StringBuilder builder =
            new StringBuilder("\n========== FcmPushStatus ==========\n")
                .append("google service status: ")
                .append(status)
                .append("\n")
                .append("isBackgroundRestricted: ")
                .append(isBackgroundRestricted);
        if (isBackgroundRestricted) {
            // The appended note says FCM won't deliver messages to an app the user has
            // background-restricted.
            builder.append(", FCM 将不会向被用户实施了后台限制的应用传送消息\n");
        } else {
            builder.append("\n");
        }

        builder.append("================================");

        PushLog.log(name(), builder.toString());
    }

    @Override
    public String name() {
        return "FcmPushPlugin";
    }
}
