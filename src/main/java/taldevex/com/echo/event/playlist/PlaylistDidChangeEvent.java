/*
 * Event that carries a Playlist reference, stored as given and not copied, under its fixed handler
 * name.
 */
package taldevex.com.echo.event.playlist;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Playlist;

public class PlaylistDidChangeEvent extends BaseEvent {
    public Playlist playlist;

    public PlaylistDidChangeEvent(Playlist playlist) {
        this.playlist = playlist;
    }

    public static String handlerName() {
        return "playlist-did-change";
    }
}
