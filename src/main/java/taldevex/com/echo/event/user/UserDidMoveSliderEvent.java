/*
 * Event that carries a slider value as a boxed Double, stored without any range check and possibly
 * null.
 */
package taldevex.com.echo.event.user;

import taldevex.com.echo.event.BaseEvent;

public class UserDidMoveSliderEvent extends BaseEvent {

    public Double value;

    public UserDidMoveSliderEvent(Double value) {
        this.value = value;
    }

    public static String handlerName() {
        return "user-did-move-slider";
    }
}
