/*
 * Event that carries no fields; it has only a no-argument constructor and a fixed handler name
 * string.
 */
package taldevex.com.echo.event.permission;

import taldevex.com.echo.event.BaseEvent;

public class RequestPermissonsEvent extends BaseEvent {
    public RequestPermissonsEvent() {}

    public static String handlerName() {
        return "request-permissions";
    }
}
