/*
 * Process-wide pool of up to 40 TrackerData records built on androidx SynchronizedPool, so callers
 * on any thread can share it. acquire never returns null, and release resets a record before
 * keeping it.
 */
package com.quavatro.ingkee.tracker.data;

import com.quavatro.ingkee.tracker.model.TrackerData;

import androidx.core.util.Pools;

public class TrackerDataPool extends Pools.SynchronizedPool<TrackerData>
{
    private TrackerDataPool(int size)
    {
        super(size);
    }

    private static final TrackerDataPool sInstance = new TrackerDataPool(40);

    public static TrackerDataPool getInstance()
    {
        return sInstance;
    }

    @Override
    public TrackerData acquire()
    {
        TrackerData trackData = super.acquire();
        // An empty pool yields a new record instead of null.
        return (trackData == null ? new TrackerData() : trackData);
    }

    @Override
    public boolean release(TrackerData instance)
    {
        // Returns false when the pool is full, or when reset or release throws, such as for a null
        // instance or one already in the pool.
        try
        {
            instance.reset();
            return super.release(instance);
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
