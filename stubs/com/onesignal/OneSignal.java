// Stand-in for the push library's OneSignal: the app's push setup and this device's tags.
// startInit(context)...init() registers the opened-notification handler; the push service side hands
// it an opened notification through handleNotificationOpened(additionalData).
// Tags are kept on the device, as JSON text in SharedPreferences of the context given to startInit.
// sendTags stores the given tags (an empty-string value removes that tag), deleteTag removes one,
// getTags answers the stored tags (an empty object when none). Their answers (onSuccess with all tags
// now stored, tagsAvailable) are posted to the main looper. Before init there is nowhere to keep tags:
// sendTags and deleteTag answer onFailure, getTags an empty object.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public final class OneSignal {

    private static final String PREFS_NAME = "com.onesignal.tags";
    private static final String KEY_TAGS = "tags";

    private static Context appContext;
    private static NotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface ChangeTagsUpdateHandler {
        void onSuccess(JSONObject tags);

        void onFailure(SendTagsError error);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    /** Why tags could not be changed. */
    public static class SendTagsError {

        private final String message;

        SendTagsError(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static final class Builder {

        private final Context context;
        private NotificationOpenedHandler notificationOpenedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public void init() {
            Context application = context.getApplicationContext();
            appContext = application != null ? application : context;
            OneSignal.notificationOpenedHandler = notificationOpenedHandler;
        }
    }

    /**
     * What the push service does when the user opens a notification carrying additionalData: hands
     * it to the handler that init registered (nothing happens without one).
     */
    public static void handleNotificationOpened(JSONObject additionalData) {
        NotificationOpenedHandler handler = notificationOpenedHandler;
        if (handler == null) {
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        handler.notificationOpened(result);
    }

    public static void sendTags(JSONObject keyValues, final ChangeTagsUpdateHandler handler) {
        if (appContext == null) {
            failLater(handler, "OneSignal.init was not called");
            return;
        }
        JSONObject tags = readTags();
        try {
            for (Iterator<String> keys = keyValues.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = keyValues.get(key);
                if ("".equals(value)) {
                    tags.remove(key);
                } else {
                    tags.put(key, value);
                }
            }
        } catch (JSONException e) {
            failLater(handler, e.getMessage());
            return;
        }
        writeTags(tags);
        succeedLater(handler, tags);
    }

    public static void deleteTag(String key, final ChangeTagsUpdateHandler handler) {
        if (appContext == null) {
            failLater(handler, "OneSignal.init was not called");
            return;
        }
        JSONObject tags = readTags();
        tags.remove(key);
        writeTags(tags);
        succeedLater(handler, tags);
    }

    public static void getTags(final GetTagsHandler handler) {
        final JSONObject tags = appContext == null ? new JSONObject() : readTags();
        postToMain(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(tags);
            }
        });
    }

    // Internal

    private static SharedPreferences preferences() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** A fresh object with the stored tags. */
    private static JSONObject readTags() {
        try {
            return new JSONObject(preferences().getString(KEY_TAGS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void writeTags(JSONObject tags) {
        preferences().edit().putString(KEY_TAGS, tags.toString()).apply();
    }

    private static void succeedLater(final ChangeTagsUpdateHandler handler, final JSONObject tags) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(tags);
            }
        });
    }

    private static void failLater(final ChangeTagsUpdateHandler handler, String message) {
        final SendTagsError error = new SendTagsError(message);
        postToMain(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(error);
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
