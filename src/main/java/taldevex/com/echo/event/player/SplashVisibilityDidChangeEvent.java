/*
 * Event that reports splash visibility as a primitive boolean, so unlike the boxed flags in other
 * events this value can never be null.
 */
package taldevex.com.echo.event.player;

import taldevex.com.echo.event.BaseEvent;

public class SplashVisibilityDidChangeEvent extends BaseEvent {

    public boolean visibility;

    public SplashVisibilityDidChangeEvent(boolean visibility) {
        this.visibility = visibility;
    }

    public static String handlerName() {
        return "splash-visibility-did-change";
    }
}
