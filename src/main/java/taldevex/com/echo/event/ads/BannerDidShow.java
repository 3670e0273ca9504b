/*
 * BaseEvent subclass with no fields that exposes only its fixed handler name.
 */
package taldevex.com.echo.event.ads;

import taldevex.com.echo.event.BaseEvent;

public class BannerDidShow extends BaseEvent {
    public static String handlerName() {
        return "banner-did-show";
    }
}
