/*
 * Event that reports a changed reachability value as a boxed Boolean, which may be null.
 */
package taldevex.com.echo.event;

public class ReachabilityDidChange extends BaseEvent {
    public Boolean value;

    public ReachabilityDidChange(Boolean value) {
        this.value = value;
    }

    public static String handlerName() {
        return "reachability-did-change";
    }
}
