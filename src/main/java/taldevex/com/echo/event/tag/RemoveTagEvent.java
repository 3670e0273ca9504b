/*
 * Holds only a handler name and does not extend BaseEvent like the payload-carrying events do.
 */
package taldevex.com.echo.event.tag;

public class RemoveTagEvent {
    public static String handlerName() {
        return "remove-tag";
    }
}
