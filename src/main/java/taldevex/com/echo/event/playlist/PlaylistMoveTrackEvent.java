/*
 * Event that pairs a Track with an Integer position, with the same shape as the add and delete
 * events. The position is stored unchecked and may be null.
 */
package taldevex.com.echo.event.playlist;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Track;

public class PlaylistMoveTrackEvent extends BaseEvent {
    public Track track;
    public Integer position;

    public PlaylistMoveTrackEvent(Track track, Integer position) {
        this.track = track;
        this.position = position;
    }

    public static String handlerName() {
        return "playlist-move-track";
    }
}
