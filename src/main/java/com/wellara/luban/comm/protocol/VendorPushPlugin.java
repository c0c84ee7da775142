/*
 * Contract for each third-party push provider: device registration, push setup, binding and
 * unbinding a user id, and a name.
 */
package com.wellara.luban.comm.protocol;

import android.content.Context;

/**
 * 第三方推送插件
 */

public interface VendorPushPlugin {

    void registerDevice(Context context);

    void initPush(Context context);

    void bindUser(Context context, long uid);

    void unbindUser(Context context, long uid);

    String name();
}
