/*
 * BaseEvent subclass with no payload that exposes only a fixed handler name.
 */
package taldevex.com.echo.event.ads;

import taldevex.com.echo.event.BaseEvent;

public class BannerDidHide extends BaseEvent {
    public static String handlerName() {
        return "banner-did-hide";
    }
}
