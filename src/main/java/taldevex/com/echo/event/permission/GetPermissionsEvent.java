/*
 * Event with no payload that has an explicit no-argument constructor and a fixed handler name.
 */
package taldevex.com.echo.event.permission;

import taldevex.com.echo.event.BaseEvent;

public class GetPermissionsEvent extends BaseEvent {
    public GetPermissionsEvent()  {}

    public static String handlerName() {
        return "get-permissions";
    }
}
