package taldevex.com.echo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import taldevex.com.echo.player.MediaPlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android starts it, with Robolectric as the host: MediaPlayerService bound as
 * Android would bind it, a media player that can play any source for trackMillis, and MainActivity
 * launched. Then plays the page's side of the bridge: calls native handlers through the
 * "AndroidBridge" JavaScript interface and reads what native code sent to the page.
 */
public class AppHost {

    public static int trackMillis = 60000;
    public static ActivityController<MainActivity> activity;
    public static ServiceController<MediaPlayerService> service;
    private static int callbackIds = 0;

    public static MainActivity start() {
        RecordingWebView.urls.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlayerService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, MediaPlayerService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), binder);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity.get();
    }

    public static void stop() {
        activity.pause().stop().destroy();
        service.destroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run, as time passes on a device. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, waiting for background work, until the condition holds or 10 s pass. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    public static BridgeWebView webView() {
        return activity.get().findViewById(R.id.webView);
    }

    /** The page calls a native handler; returns the callback id that the answer carries. */
    public static String send(String handlerName, String data) {
        String callbackId = "page_" + (++callbackIds);
        jsInterface().send(handlerName, data, callbackId);
        idle();
        return callbackId;
    }

    /** The page calls a native handler and returns its answer, or null if none came. */
    public static String call(String handlerName, String data) throws JSONException {
        return answer(send(handlerName, data));
    }

    public static String answer(String callbackId) throws JSONException {
        for (JSONObject message : messages()) {
            if (callbackId.equals(message.optString("responseId"))) {
                return message.getString("responseData");
            }
        }
        return null;
    }

    /** The page answers a call that native code made to it. */
    public static void respond(JSONObject nativeCall, String data) throws JSONException {
        jsInterface().respond(nativeCall.getString("callbackId"), data);
        idle();
    }

    /** Native calls of the page's handler name, oldest first, with "data" as sent. */
    public static List<JSONObject> calls(String handlerName) throws JSONException {
        List<JSONObject> calls = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (handlerName.equals(message.optString("handlerName"))) {
                calls.add(message);
            }
        }
        return calls;
    }

    public static List<JSONObject> messages() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        synchronized (RecordingWebView.urls) {
            for (String url : RecordingWebView.urls) {
                int start = url.indexOf("_receive(");
                if (url.startsWith("javascript:") && start >= 0) {
                    messages.add(new JSONObject(url.substring(start + 9, url.lastIndexOf(')'))));
                }
            }
        }
        return messages;
    }

    private static BridgeWebView.JsInterface jsInterface() {
        return (BridgeWebView.JsInterface) shadowOf(webView()).getJavascriptInterface("AndroidBridge");
    }
}
