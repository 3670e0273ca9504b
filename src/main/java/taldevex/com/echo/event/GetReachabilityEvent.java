/*
 * Event that holds a reachability flag as a boxed Boolean, which may be null, along with its fixed
 * handler name.
 */
package taldevex.com.echo.event;

public class GetReachabilityEvent extends BaseEvent {
    public Boolean reachable;

    public GetReachabilityEvent(Boolean reachable) {
        this.reachable = reachable;
    }

    public static String handlerName() {
        return "get-reachability";
    }
}
