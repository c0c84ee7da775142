/*
 * Collects per-request network log entries and reports them in batches of 30 as one tracking
 * event. addLog is synchronized, so the size checks, sending and clearing run as one step for each
 * caller. The first entry of a batch stamps start_time. The 30th serializes the whole list to JSON
 * into net_infos, stamps end_time, sends it under "moni_network" and "quality", and empties the
 * list.
 */
package app.network.quality.track;

import android.util.Log;

import app.json.JsonUtils;

import com.quavatro.ingkee.network.quality.track.NetworkLogModel;
import com.quavatro.ingkee.network.quality.track.TrackMoniNetwork;
import com.quavatro.ingkee.tracker.Trackers;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkQualityTracker {

    public static final NetworkQualityTracker INSTANCE = new NetworkQualityTracker();

    /** 用来存放请求网络链路信息的一个变量 */
    public CopyOnWriteArrayList<NetworkLogModel> logs = new CopyOnWriteArrayList<>();

    public TrackMoniNetwork trackData = new TrackMoniNetwork();
    public synchronized void addLog(NetworkLogModel logModel) {

        logs.add(logModel);

        if (logs.size() <= 1) {
            trackData.start_time = String.valueOf(System.currentTimeMillis());
        } else {
            if (logs.size() >= 30) {
                CopyOnWriteArrayList<NetworkLogModel> tempList = INSTANCE.logs;
                if (tempList != null) {
                    trackData.net_infos = JsonUtils.toJson(tempList);
                    trackData.end_time = String.valueOf(System.currentTimeMillis());
                    if (Trackers.getInstance().getTrackerConfig() == null) {
                        Log.e("NetworkQuality", "Please init Trackers first!!!");
                    } else {
                        Trackers.getInstance().sendTrackData(trackData, "moni_network", "quality");
                    }
                }
                // Runs even when Trackers has no config, so that batch is dropped; the next add
                // then sees size 1 and restarts start_time.
                logs.clear();
            }
        }
    }
}
