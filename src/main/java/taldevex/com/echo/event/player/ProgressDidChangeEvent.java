/*
 * Event that carries a progress value as a boxed Double, which may be null, along with its handler
 * name.
 */
package taldevex.com.echo.event.player;

import taldevex.com.echo.event.BaseEvent;

public class ProgressDidChangeEvent extends BaseEvent {

    public Double value;

    public ProgressDidChangeEvent(Double value) {
        this.value = value;
    }

    public static String handlerName() {
        return "progress-did-change";
    }
}
