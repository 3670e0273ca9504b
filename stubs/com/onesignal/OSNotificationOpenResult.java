// Stand-in for the push library's OSNotificationOpenResult: the notification the user opened, as
// handed to OneSignal.NotificationOpenedHandler.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
}
