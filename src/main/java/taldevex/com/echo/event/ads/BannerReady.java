/*
 * BaseEvent subclass with no payload whose only member is a fixed handler name.
 */
package taldevex.com.echo.event.ads;

import taldevex.com.echo.event.BaseEvent;

public class BannerReady extends BaseEvent {
    public static String handlerName() {
        return "banner-ready";
    }
}
