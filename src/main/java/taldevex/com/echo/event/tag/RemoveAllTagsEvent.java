/*
 * Has only a static handler name and is not a BaseEvent subclass.
 */
package taldevex.com.echo.event.tag;

public class RemoveAllTagsEvent {
    public static String handlerName() {
        return "remove-all-tags";
    }
}
