/*
 * sendTrack passes this event object to the shared Trackers instance.
 */
package app.common.base.support.track;

import com.quavatro.ingkee.tracker.Trackers;

public class TrackEvent {
    public void sendTrack() {
        Trackers.getInstance().sendTrackData(this);
    }
}
