/*
 * Event for a back press that carries a boxed handle_native flag, which may be null, and a fixed
 * handler name.
 */
package taldevex.com.echo.event;

public class UserDidPressBackEvent extends BaseEvent {

    public Boolean handle_native;

    public UserDidPressBackEvent(Boolean handle_native) {
        this.handle_native = handle_native;
    }

    public static String handlerName() {
        return "user-did-press-back";
    }
}
