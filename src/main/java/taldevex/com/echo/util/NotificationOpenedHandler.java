/*
 * Hands the extra data of an opened OneSignal notification to the shared EchoBridge; when the
 * payload has none, it does nothing.
 */
package taldevex.com.echo.util;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import taldevex.com.echo.bridge.EchoBridge;

import org.json.JSONObject;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        JSONObject data = result.notification.payload.additionalData;

        if (data == null) {
            return;
        }

        // With no bridge instance yet, the data is dropped.
        if (EchoBridge.shared != null) {
            EchoBridge.shared.setNotificationData(data);
        }

    }

}
