/*
 * Supplies only a handler name string and does not extend BaseEvent.
 */
package taldevex.com.echo.event.tag;

public class GetAllTagsEvent {
    public static String handlerName() {
        return "get-all-tags";
    }
}
