/*
 * Event that pairs a Track with a position. Both are stored unchecked, so either may be null and
 * the position is not compared against any playlist length.
 */
package taldevex.com.echo.event.playlist;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Track;

public class PlaylistDeleteTrackEvent extends BaseEvent {
    public Track track;
    public Integer position;

    public PlaylistDeleteTrackEvent(Track track, Integer position) {
        this.track = track;
        this.position = position;
    }

    public static String handlerName() {
        return "playlist-delete-track";
    }
}
