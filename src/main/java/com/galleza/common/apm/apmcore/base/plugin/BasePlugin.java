/*
 * Base class for monitoring plugins. It tracks each plugin's life cycle in an atomic state, moving
 * from Inited or Stopped to Started in start() and from Started to Stopped in stop(). It calls the
 * onStart and onStop hooks only after it wins that transition. While started, the plugin sits in
 * AppLifecycleManager's observer collection as a ForegroundListener. Logging goes to IKLog and to
 * ApmLogPrinterManager only when a subclass supplies both a tag and a log type.
 */
package com.galleza.common.apm.apmcore.base.plugin;

import android.app.Application;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.quavatro.ingkee.logger.IKLog;

import app.monitor.core.ForegroundListener;
import app.monitor.core.PrinterLogType;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 描述:所有监控插件的基类
 */
public class BasePlugin implements ForegroundListener {

    public enum PluginState {
        NotInit, Inited, Started, Stopped
    }

    /**
     * Starts at NotInit, and nothing in this class moves it to Inited, so start() returns false
     * until a caller sets Inited.
     */
    public final AtomicReference<PluginState> state = new AtomicReference<>(PluginState.NotInit);

    /**
     * 监控插件的初始化，子类若有监控初始化操作，重载此方法并实现即可。
     */
    public void init(final Application application) {
    }

    /**
     * 监控插件的开始，子类若有监控启动操作，重载此方法并实现即可。
     */
    public void onStart() {
    }

    /**
     * 监控插件的停止，子类若有监控停止操作，重载此方法并实现即可。
     */
    public void onStop() {
    }

    /**
     * 监控插件的启动过程，仅在IKApm已初始化且插件处于已初始化或已停止状态时启动
     *
     * @return 是否成功启动
     */
    public boolean start() {
        final boolean initialized = IKApm.INSTANCE.getInitData() != null;
        if (!initialized) {
            return false;
        }
        // Compare-and-set lets only one of several concurrent callers win the move to Started, so
        // the observer is added and onStart runs once per start; a second start() while Started
        // returns false.
        if (state.compareAndSet(PluginState.Inited, PluginState.Started)
                || state.compareAndSet(PluginState.Stopped, PluginState.Started)) {
             AppLifecycleManager.INSTANCE.getAppStateObservers().add(this);
             onStart();
             return true;
        } else {
             return false;
        }
    }

    /**
     * 监控插件的停止过程
     *
     * @return 是否成功停止
     */
    public boolean stop() {
        // Only a Started plugin can stop, and the plugin is removed from the observer collection
        // before onStop runs.
        if (state.compareAndSet(PluginState.Started, PluginState.Stopped)) {
            AppLifecycleManager.INSTANCE.getAppStateObservers().remove(this);
            onStop();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
    }

    /**
     * 获取给监控插件做日志输出的TAG
     *
     * @return 日志输出的TAG字符串，为null的情况下不输出日志
     */
    public String getLogTag() {
        return null;
    }

    /**
     * 获取给监控插件做日志输出的类型
     *
     * @return 日志类型，为null的情况下不输出日志
     */
    public PrinterLogType getLogType() {
        return null;
    }

    /**
     * 日志输出
     */
    public final void log(final String msg) {
        log(msg, false);
    }

    /**
     * 日志输出
     *
     * @param isWarning 为true时以错误级别输出
     */
    public final void log(final String msg, final boolean isWarning) {
        final String tag = getLogTag();
        final PrinterLogType logType = getLogType();
        // Both getters return null by default, so logging stays off unless a subclass overrides
        // both of them.
        if (tag == null || logType == null) {
            return;
        }
        if (isWarning) {
            IKLog.e(tag, msg);
        } else {
            IKLog.d(tag, msg);
        }
        ApmLogPrinterManager.INSTANCE.printLog(logType, msg, isWarning);
    }

    public void onConfig(final ConfigResponse configResponse) {

    }
}
