/*
 * Event that carries the host string for a ping, along with a fixed handler name.
 */
package taldevex.com.echo.event;

public class PingEvent extends BaseEvent {

    public String host;

    public PingEvent(String host) {
        this.host = host;
    }

    public static String handlerName() {
        return "ping";
    }
}
