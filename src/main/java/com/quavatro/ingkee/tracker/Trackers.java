/*
 * Holds the single process-wide tracker that, once init has run, turns event objects into
 * TrackerData records and hands them to a real-time or a batched send strategy. init wires
 * persistence, both send strategies and the storage monitor to one shared single-thread
 * ScheduledThreadPoolExecutor, then starts the send and storage monitors. Every public
 * sendTrackData overload ends in the seven-argument one, which builds one record through
 * TrackerDataFactory; the private array overload then picks the strategy by the real-time flag.
 * The enable flag lives in mEnable and reaches both strategies whether it is set before or after
 * init. Send calls made before init only log an error and drop the event.
 */
package com.quavatro.ingkee.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.wellara.core.network.IKNetworkManager;
import com.quavatro.ingkee.tracker.annotation.Track;
import com.quavatro.ingkee.tracker.data.TrackerDataFactory;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.monitor.SendMonitor;
import com.quavatro.ingkee.tracker.monitor.StorageMonitor;
import com.quavatro.ingkee.tracker.send.OptimizedUnrealSendStrategy;
import com.quavatro.ingkee.tracker.send.RealTimeSendStrategy;
import com.quavatro.ingkee.tracker.send.UnrealTimeSendStrategy;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataStorageTrimStrategy;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;
import com.quavatro.ingkee.tracker.utils.MMKVHelper;
import com.quavatro.ingkee.tracker.utils.SessionManager;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.quavatro.ingkee.tracker.utils.UrlHelper;

import app.atom.id.util.ByteEncoder;
import app.tracker.TrackerThreadFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import okhttp3.OkHttpClient;

public class Trackers
{
    public static final int DEFAULT_STATUS = 0;
    private static final String INITIALIZED_CHECK_TIP = "iktrack has not been initialized!";

    /**
     * Created eagerly by the static initializer at the end of the class. The Context it later
     * holds is the application context when one is available, which is why the static-Context lint
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Trackers sTrackers;

    private Context           mContext;
    private TrackerConfig     mTrackerConfig;
    private UnrealTimeSendStrategy mUnrealTimeSendStrategy;
    private RealTimeSendStrategy mRealTimeSendStrategy;
    private TrackerDataPersistenceStrategy mDataPersistenceStrategy;
    private TrackerDataStorageTrimStrategy mStorageTrimStrategy;
    private SendMonitor mSendMonitor;
    /**
     * Defaults to true and is copied into both strategies by init, so a setEnable(false) made
     * before init still takes effect once they exist.
     */
    private boolean mEnable = true;  // Whether allow send track

    private Trackers()
    {
    }

    /**
     * The message shows which argument was null, e.g. "context is null: false , config is null:
     * true" when only the config is missing.
     */
    private void checkInitArguments(Context context, TrackerConfig config)
    {
        if (context == null || config == null)
        {
            throw new RuntimeException(String.format("context is null: %s , config is null: %s", context == null, config == null));
        }
    }

    public static Trackers getInstance()
    {
        return sTrackers;
    }

    /**
     * The priority is passed through unchanged, and the third argument to send is always null
     * here. The init check matters because the strategy fields stay null until init runs.
     */
    private void sendTrackData(TrackerData[] trackDatas, boolean isRealTime, TrackerPriority priority)
    {
        if (!isInitialized())
        {
            TrackerLogger.e(Trackers.INITIALIZED_CHECK_TIP);
            return;
        }
        if (isRealTime)
        {
            mRealTimeSendStrategy.send(trackDatas, priority, null);
        }
        else
        {
            mUnrealTimeSendStrategy.send(trackDatas, priority, null);
        }
    }


    public Context getContext()
    {
        return mContext;
    }

    public SendMonitor getSendMonitor()
    {
        return mSendMonitor;
    }

    public TrackerConfig getTrackerConfig()
    {
        return mTrackerConfig;
    }

    public TrackerDataPersistenceStrategy getTrackerDataPersistenceStrategy()
    {
        return mDataPersistenceStrategy;
    }

    public TrackerDataStorageTrimStrategy getTrackerDataStorageTrimStrategy()
    {
        return mStorageTrimStrategy;
    }

    /**
     * Synchronized with isInitialized, so concurrent calls cannot both build strategies. A second
     * call returns early and keeps the first context and config.
     */
    public synchronized void init(Context context, final TrackerConfig config)
    {
        checkInitArguments(context, config);
        if (isInitialized())
        {
            TrackerLogger.w("");
            return;
        }

        // Falls back to the given context only when getApplicationContext returns null.
        Context _context = context.getApplicationContext();
        if (_context != null)
        {
            context = _context;
        }

        mContext = context;
        mTrackerConfig = config;
        MMKVHelper.initMMKVIfNeed(mContext);
        ActivityHelper.getInstance().initIfNeed(context);

        // The network manager is initialized only when the config supplies a client; otherwise it
        // is left as it is.
        OkHttpClient client = config.getOkHttpClient();
        if (client != null)
        {
            // Init network when caller assigns 'client'
            IKNetworkManager.getInstance().init(client);
        }

        TrackerAtomManager.getInstance().init(context);

        // Each new session id joins two 16-character slices, indexes 8 to 23, of encoded MD5
        // digests. The first comes from the config's cv value and stays the same for a given cv.
        // The second comes from a fresh random UUID. The result is 32 characters.
        SessionManager.setSessionGenerator(context, new SessionManager.SessionGenerator()
        {
            @Override
            public String newSession()
            {
                String sessionPrefix = ByteEncoder.encode(TrackerMd5Utils.encode(config.getCv().getBytes()).getBytes());

                String sessionSuffix = ByteEncoder.encode(TrackerMd5Utils.encode(UUID.randomUUID().toString().getBytes()).getBytes());

                return sessionPrefix.substring(8, 24) + sessionSuffix.substring(8, 24);
            }
        });

        // A single worker thread means persistence, sending and storage checks run one after
        // another rather than in parallel.
        ScheduledThreadPoolExecutor workHandler = new ScheduledThreadPoolExecutor(1, TrackerThreadFactory.INSTANCE);
        mStorageTrimStrategy = new TrackerDataStorageTrimStrategy();
        mDataPersistenceStrategy = new TrackerDataPersistenceStrategy(context, workHandler);
        mUnrealTimeSendStrategy = new OptimizedUnrealSendStrategy(workHandler);
        mUnrealTimeSendStrategy.setEnable(mEnable);
        // The real-time strategy is built on top of the batched one, so the batched one must be
        // created first.
        mRealTimeSendStrategy = new RealTimeSendStrategy(mUnrealTimeSendStrategy, workHandler);
        mRealTimeSendStrategy.setEnable(mEnable);

        // The monitor covers both strategies, listed batched first, then real-time.
        mSendMonitor = new SendMonitor(
                new SendStrategy[] { mUnrealTimeSendStrategy, mRealTimeSendStrategy }
        );
        mSendMonitor.startMonitor();

        new StorageMonitor(workHandler).startMonitor();

        TrackerLogger.i("");
    }

    public boolean isBackground()
    {
        return ActivityHelper.getInstance().isBackground();
    }

    public synchronized boolean isEnable()
    {
        return mEnable;
    }

    /**
     * Both fields are set only in init and nothing shown clears them, so once this is true it
     * stays true.
     */
    public synchronized boolean isInitialized()
    {
        return mContext != null && mTrackerConfig != null;
    }

    @Deprecated
    @SafeVarargs
    public final String makeUrl(String url, Map<String, String>... mapArray)
    {
        return UrlHelper.makeUrl(url, mapArray);
    }

    public void sendTrackData(Object obj)
    {
        if (!isInitialized())
        {
            TrackerLogger.e(Trackers.INITIALIZED_CHECK_TIP);
            return;
        }

        Class<?> clazz = obj.getClass();
        if (!clazz.isAnnotationPresent(Track.class))
        {
            throw new IllegalArgumentException("对象没有标注@Track, 不能作为埋点发送");
        }
        Track annotation = clazz.getAnnotation(Track.class);

        if (annotation == null)
        {
            return;
        }

        sendTrackData(
                obj,
                mTrackerConfig.getBiz(),
                annotation.md_eid(),
                annotation.md_etype().getName(),
                annotation.isRealTime(),
                annotation.md_priority(),
                annotation.needMdPath()
        );
    }

    /**
     * Defaults to real-time sending; the four-argument overload adds the config biz, Normal
     * priority and the md path.
     */
    public void sendTrackData(Object obj, String eventId, String eventType)
    {
        sendTrackData(obj, eventId, eventType, true);
    }

    /**
     * @param obj        Tracker model
     * @param biz        Biz, prefixed to the event id
     * @param eventId    Event id
     * @param eventType  Event type
     * @param isRealTime Whether to send the track in real time
     */
    public void sendTrackData(Object obj, String biz, String eventId, String eventType, boolean isRealTime)
    {
        sendTrackData(obj, biz, eventId, eventType, isRealTime, TrackerPriority.Normal, true);
    }

    /**
     * The biz becomes a prefix on the event id, e.g. biz "live" and eventId "click" give
     * "live_click". A null or empty biz leaves "click". A null record from the factory means the
     * config was missing, and the event is dropped.
     */
    public void sendTrackData(Object obj, String biz, String eventId, String eventType, boolean isRealTime, TrackerPriority priority, boolean needMdPath)
    {
        if (!isInitialized())
        {
            TrackerLogger.e(Trackers.INITIALIZED_CHECK_TIP);
            return;
        }

        TrackerData trackData = TrackerDataFactory.createTrackData(
                obj,
                (TextUtils.isEmpty(biz) ? eventId : biz + "_" + eventId),
                eventType,
                needMdPath
        );

        if (trackData == null)
        {
            return;
        }

        sendTrackData(new TrackerData[] { trackData }, isRealTime, priority);
    }

    /**
     * @param obj        Tracker model
     * @param eventId    Event id
     * @param eventType  Event type
     * @param isRealTime Whether to send the track in real time
     */
    public void sendTrackData(Object obj, String eventId, String eventType, boolean isRealTime)
    {
        if (!isInitialized())
        {
            TrackerLogger.e(Trackers.INITIALIZED_CHECK_TIP);
            return;
        }
        sendTrackData(obj, mTrackerConfig.getBiz(), eventId, eventType, isRealTime, TrackerPriority.Normal, true);
    }

    public void sendTrackData(Object obj, String eventId, String eventType, boolean isRealTime, TrackerPriority priority, boolean needMdPath)
    {
        if (!isInitialized())
        {
            TrackerLogger.e(Trackers.INITIALIZED_CHECK_TIP);
            return;
        }
        sendTrackData(obj, mTrackerConfig.getBiz(), eventId, eventType, isRealTime, priority, needMdPath);
    }

    /**
     * The strategies exist only after init, so before init only mEnable changes; init later
     * applies it to both.
     */
    public synchronized void setEnable(boolean enable)
    {
        TrackerLogger.i(String.format("iktrack %s to send track!", enable ? "enable" : "disable"));
        if (isInitialized())
        {
            if (mUnrealTimeSendStrategy != null)
            {
                mUnrealTimeSendStrategy.setEnable(enable);
            }

            if (mRealTimeSendStrategy != null)
            {
                mRealTimeSendStrategy.setEnable(enable);
            }
        }
        mEnable = enable;
    }

    /**
     * Runs when the class loads, so getInstance never returns null.
     */
    static
    {
        sTrackers = new Trackers();
    }
}
