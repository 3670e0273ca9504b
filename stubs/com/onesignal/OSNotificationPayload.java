// Stand-in for the push library's OSNotificationPayload: what a notification carries; here the
// sender's extra data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;
}
