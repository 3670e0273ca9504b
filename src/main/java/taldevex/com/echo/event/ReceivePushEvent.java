/*
 * Event with no payload that only supplies its fixed handler name string.
 */
package taldevex.com.echo.event;

public class ReceivePushEvent extends BaseEvent {
    public static String handlerName() {
        return "receive-push";
    }
}
