/*
 * Entry point of the probing side, held as a lazily created singleton. initializeWithCallback
 * stores the application context, builds one scheduler from Schedulers.defaultProvider, hands it
 * to ConfigManager and DetectTaskManager, then starts ConfigManager. Later calls only log.
 * requireAppContext throws LubanRadarException until a context is stored. updateAuthStatus passes
 * the flag to both managers.
 */
package com.wellara.luban.radar

import android.content.Context
import com.wellara.luban.radar.core.exception.LubanRadarException
import com.wellara.luban.radar.core.scheduler.Schedulers
import com.quavatro.ingkee.logger.IKLog
import radar.sdk.core.api.RadarConfigProvider
import radar.sdk.core.api.config.ConfigManager
import radar.sdk.core.api.dispatch.DetectTaskManager
import kotlin.LazyThreadSafetyMode

/**
 * @desc 鲁班网络雷达(探测端门面)，调用入口
 */
class LuBanRadar private constructor() {

    /**
     * LuBanRadar 是Application的全局单例
     */
    companion object {
        @JvmStatic
        val instance: LuBanRadar by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LuBanRadar() }
    }

    /**
     * Null until the first initialize call; a non-null value marks initialization as done.
     */
    private var appContext: Context? = null

    @Throws(LubanRadarException::class)
    fun requireAppContext(): Context = appContext ?: throw LubanRadarException("LuBanRadar未初始化，请先初始化!!!")



    fun initialize(context: Context) {
        initializeWithCallback(context, null)
    }

    /**
     * 主动拨测模块初始化
     */
    fun initializeWithCallback(context: Context, configProvider: RadarConfigProvider?) {
        if (appContext != null) {
            IKLog.i("LuBanRadar", "LuBanRadar has already been initialized")
            return
        }
        // Uses the given context itself when its applicationContext is null.
        appContext = context.applicationContext ?: context
        // 获取调度器
        val scheduler = Schedulers.defaultProvider.invoke()
        // 未传入配置时使用默认配置
        val realCallback = configProvider ?: DefaultRadarConfig()

        // 使用调度器参数
        ConfigManager.getInstance().init(context, scheduler, realCallback)

        // Both managers share this one scheduler, and ConfigManager.start runs only after both
        // init calls.
        DetectTaskManager.getInstance().init(scheduler)

        ConfigManager.getInstance().start()

        IKLog.i("LuBanRadar", "LuBanRadar is initialized")
    }

    // 动态更新授权状态
    fun updateAuthStatus(isAuthorized: Boolean) {
        ConfigManager.getInstance().updateAuthStatus(isAuthorized)
        DetectTaskManager.getInstance().updateAuthStatus(isAuthorized)
        IKLog.i("LuBanRadar", "LuBanRadar updateAuthStatus: $isAuthorized")
    }

    class DefaultRadarConfig : RadarConfigProvider


}
