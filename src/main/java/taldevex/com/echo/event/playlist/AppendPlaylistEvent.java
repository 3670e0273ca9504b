/*
 * Event that carries a list of Track models. The constructor keeps the caller's list reference, so
 * later changes to that list are visible through this event.
 */
package taldevex.com.echo.event.playlist;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Track;

import java.util.ArrayList;

public class AppendPlaylistEvent extends BaseEvent {
    public ArrayList<Track> tracks;

    public AppendPlaylistEvent(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    public static String handlerName() {
        return "append-playlist";
    }
}
