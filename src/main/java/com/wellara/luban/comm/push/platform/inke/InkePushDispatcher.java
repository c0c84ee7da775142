/*
 * Short-lived activity that forwards the data extra of a push-click intent to ClickDispatcher and
 * closes itself; when there is no data it finishes at once.
 */
package com.wellara.luban.comm.push.platform.inke;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import shared.platform.sdk.comm.push.dispatch.activity.ClickDispatcher;
import trace.behavior.ClassNameProvider;

public class InkePushDispatcher extends Activity implements ClassNameProvider {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before any content is attached; this activity never sets a
        // content view.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final String data = getIntent().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            finish();
            return;
        }

        // The no-arg Handler binds to the main thread's looper, so the dispatch and finish run
        // after onCreate returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                ClickDispatcher.dispatch(InkePushDispatcher.this, 6, data);
                finish();
            }
        });
    }

    @Override
    public String getClassName() {
        // The fixed string is built from a char array, not from getClass(), so renaming or moving
        // this class leaves it unchanged.
        return new String(new char[] {
                'c','o','m','.','i','n','k','e','.','l','u','b','a','n','.','c','o','m','m','.','p','u','s','h','.',
                'p','l','a','t','f','o','r','m','.','i','n','k','e','.','I','n','k','e','P','u','s','h','D','i','s','p','a','t','c','h','e','r'
        });
    }
}
