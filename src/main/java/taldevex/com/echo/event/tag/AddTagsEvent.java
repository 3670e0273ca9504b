/*
 * Holds only a handler name; unlike most of the event classes, it does not extend BaseEvent.
 */
package taldevex.com.echo.event.tag;

public class AddTagsEvent {
    public static String handlerName() {
        return "add-tags";
    }
}
