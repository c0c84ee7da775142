/*
 * Gives web-host activities an opt-in EventBus subscription: subclasses that return true from
 * isEventBusEnabled are registered in onStart and unregistered in onDestroy. Each MessageEvent
 * posted on the default bus is then delivered on the main thread to onMessageEvent, which forwards
 * it to the overridable handleEvent.
 */
package app.agent.web;

import com.quavatro.ingkee.logger.IKLog;

import androidx.fragment.app.FragmentActivity;

import app.net.event.MessageEvent;
import trace.behavior.ClassNameProvider;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * EventBus的订阅回调
 */
public abstract class EventBusWebActivity extends FragmentActivity implements ClassNameProvider {

    @Override
    public String getClassName() {
        // Returns a fixed name built from a char array, not the runtime class name.
        return new String(new char[]{
                'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e', 't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e',
                'r', 's', 'e', '.', 'a', 'g', 'e', 'n', 't', 'w', 'e', 'b', '.', 'B', 'a', 's', 'e', 'A', 'c', 't', 'i', 'v', 'i', 't', 'y'
        });
    }

    /**
     * 事件收发
     */
    public boolean isEventBusEnabled() {
        // Returns false by default, so a subclass must override it to return true; otherwise
        // onStart never registers and onMessageEvent is never called.
        return false;
    }

    @Override
    public void onDestroy() {
        if (isEventBusEnabled()) {
            EventBus.getDefault().unregister(this);  //注销订阅
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on each return to the foreground, but unregister happens only in onDestroy,
        // so the isRegistered check stops a second register call, which EventBus rejects.
        if (isEventBusEnabled() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 接收事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(MessageEvent<Object> event) {
        // Null events, and events that arrive while the activity is finishing or destroyed, are
        // dropped.
        if (event != null && !isFinishing() && !isDestroyed()) {
            try {
                handleEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
                IKLog.e("onMessageEvent", Intrinsics.stringPlus("msg = ", e.getMessage()), new Object[0]);
            }
        }
    }

    /**
     * 处理接收到的事件
     *
     * @param event 接收到的消息event
     */
    public void handleEvent(MessageEvent<Object> event) {
    }
}
