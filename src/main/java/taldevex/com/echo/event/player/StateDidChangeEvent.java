/*
 * Event that bundles a Playlist with a track and a progress value, both boxed Integers that may be
 * null.
 */
package taldevex.com.echo.event.player;

import taldevex.com.echo.event.BaseEvent;
import taldevex.com.echo.model.Playlist;

public class StateDidChangeEvent extends BaseEvent {

    public Playlist playlist;
    public Integer track;
    public Integer progress;

    /**
     * Stores all three references as given, with no range or null checks and no copying of the
     * playlist.
     */
    public StateDidChangeEvent(Playlist playlist, Integer track, Integer progress) {
        this.playlist = playlist;
        this.track = track;
        this.progress = progress;
    }

    public static String handlerName() {
        return "state-did-change";
    }
}
