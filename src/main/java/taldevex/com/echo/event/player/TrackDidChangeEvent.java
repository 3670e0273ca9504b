/*
 * Event that carries a track index and a progress value as boxed Integers. The constructor stores
 * both without any range or null checks.
 */
package taldevex.com.echo.event.player;

import taldevex.com.echo.event.BaseEvent;

public class TrackDidChangeEvent extends BaseEvent {

    public Integer index;
    public Integer progress;

    public TrackDidChangeEvent(Integer index, Integer progress) {
        this.index = index;
        this.progress = progress;
    }

    public static String handlerName() {
        return "track-did-change";
    }
}
