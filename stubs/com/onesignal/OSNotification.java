// Stand-in for the push library's OSNotification: a notification the device received.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
