/*
 * Event that pairs a Track with an Integer position. The position is stored as given, boxed and
 * possibly null, with no bounds check against any playlist.
 */
package taldevex.com.echo.event.playlist;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Track;

public class PlaylistAddTrackEvent extends BaseEvent {
    public Track track;
    public Integer position;

    public PlaylistAddTrackEvent(Track track, Integer position) {
        this.track = track;
        this.position = position;
    }

    public static String handlerName() {
        return "playlist-add-track";
    }
}
