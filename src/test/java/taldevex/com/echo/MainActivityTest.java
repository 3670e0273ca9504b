/*
 * Runs the whole app under Robolectric through AppHost and drives MainActivity the way the page
 * would, by sending bridge commands. Each test then checks views, started intents, dialogs and the
 * messages native code sent back. Every test begins with a fresh start in setUp, and tearDown
 * stops the app and clears billing test purchases so no test sees another's state. Answers and
 * native calls are read from every URL that RecordingWebView collected since start, so counts such
 * as banner-did-show cover all calls in the test.
 */
package taldevex.com.echo;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
        // Test purchases are held statically; without this reset, a purchase added in one test
        // would disable ads in the next.
        BillingClient.resetForTest();
    }

    /**
     * Every internal command goes through the internal-command handler; most callers ignore the
     * answer.
     */
    private static String command(String json) throws Exception {
        return AppHost.call("internal-command", json);
    }

    private static int count(String handlerName) throws Exception {
        return AppHost.calls(handlerName).size();
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        // NO_PROXY sends the request straight to the local servers rather than through any proxy
        // set for the JVM.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(method);
        return connection;
    }

    @Test
    public void startRegistersHandlersLoadsPageAndStartsServers() throws Exception {
        // A non-null answer shows the bridge handlers were registered during start.
        assertNotNull(AppHost.call("get-reachability", ""));
        assertTrue(RecordingWebView.urls.contains("http://127.0.0.1:18801/index.html"));
        assertEquals(200, open("http://127.0.0.1:18801/index.html", "GET").getResponseCode());
        // Port 18814 is the proxy; an OPTIONS request gets 200 with the wildcard CORS origin.
        HttpURLConnection proxy = open("http://127.0.0.1:18814/api", "OPTIONS");
        assertEquals(200, proxy.getResponseCode());
        assertEquals("*", proxy.getHeaderField("Access-Control-Allow-Origin"));
    }

    @Test
    public void hideSplashHidesItAndTellsThePage() throws Exception {
        command("{\"command\":\"hide_splash\"}");
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        List<JSONObject> calls = AppHost.calls("splash-visibility-did-change");
        assertEquals(1, calls.size());
        // The call's data is a JSON string, so it is parsed again to read visibility.
        assertFalse(new JSONObject(calls.get(0).getString("data")).getBoolean("visibility"));
    }

    @Test
    public void bannerCommandsReportToThePageUntilAPurchaseDisablesAds() throws Exception {
        View banner = activity.findViewById(R.id.banner);
        command("{\"command\":\"show_banner\"}");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, count("banner-did-show"));
        command("{\"command\":\"hide_banner\"}");
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(1, count("banner-did-hide"));
        command("{\"command\":\"reload_banner\"}");
        assertEquals(1, count("banner-ready"));

        // This show counts, making two banner-did-show in all; the show sent after the purchase is
        // dropped.
        command("{\"command\":\"show_banner\"}");
        BillingClient.addPurchaseForTest(new Purchase(
                "{\"productId\":\"sku_id_echo_one_month\",\"purchaseTime\":1614945600000,\"autoRenewing\":true}"));
        // Restore connects to billing, finds the test purchase and calls disableAds, which hides
        // the visible banner.
        command("{\"command\":\"restore_purchase\"}");
        assertEquals(View.GONE, banner.getVisibility());
        command("{\"command\":\"show_banner\"}");
        command("{\"command\":\"show_interstitial\"}");
        assertEquals(View.GONE, banner.getVisibility());
        // Still two, because show_banner after the purchase posted nothing, and no dialog shows
        // that show_interstitial was skipped as well.
        assertEquals(2, count("banner-did-show"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void interstitialIsADialogClosedByATap() throws Exception {
        command("{\"command\":\"show_interstitial\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareOpenAndNavigate() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        command("{\"command\":\"share\",\"content\":{\"url\":\"http://backend.example/p/1\"}}");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://backend.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));

        command("{\"command\":\"open\",\"content\":{\"url\":\"https://backend.example/x\"}}");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://backend.example/x", view.getDataString());

        // The leading slash is stripped before the page URL is built.
        command("{\"command\":\"user_navigate_page\",\"page\":\"/programs.html\"}");
        assertTrue(RecordingWebView.urls.contains("http://127.0.0.1:18801/programs.html"));
    }

    private void pressBack() {
        // Both down and up are sent, since Android triggers back handling on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
    }

    @Test
    public void backKeyAsksThePageWhetherToHandleIt() throws Exception {
        pressBack();
        List<JSONObject> calls = AppHost.calls("user-did-press-back");
        assertEquals(1, calls.size());
        // Replying false, whether as handle_native false or as a bare false, leaves the activity
        // running.
        AppHost.respond(calls.get(0), "{\"handle_native\":false}");
        assertFalse(activity.isFinishing());
        pressBack();
        AppHost.respond(AppHost.calls("user-did-press-back").get(1), "false");
        assertFalse(activity.isFinishing());

        pressBack();
        calls = AppHost.calls("user-did-press-back");
        assertEquals(3, calls.size());
        // Only handle_native true lets the default back run, which finishes the activity.
        AppHost.respond(calls.get(2), "{\"handle_native\":true}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAnswerTheGrantedOnes() throws Exception {
        // Only CALL_PHONE is granted, so get-permissions lists it alone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        assertEquals("{\"permissions\":[\"CALL_PHONE\"]}", AppHost.call("get-permissions", ""));

        String id = AppHost.send("request-permissions", "{\"permissions\":[\"CALL_PHONE\",\"SEND_SMS\"]}");
        // No answer yet, because the callback waits for the permission result.
        assertEquals(null, AppHost.answer(id));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        assertEquals(2, asked.length);
        int[] results = new int[asked.length];
        // Results come from the real grant state, so SEND_SMS comes back denied.
        for (int i = 0; i < asked.length; i++) {
            results[i] = activity.checkSelfPermission(asked[i]);
        }
        assertEquals(PackageManager.PERMISSION_DENIED, results[1]);
        // Delivered by hand as the system would; the answer is posted to the UI thread, so the
        // looper runs before it is read.
        activity.onRequestPermissionsResult(request.requestCode, asked, results);
        AppHost.idle();
        assertEquals("{\"permissions\":[\"CALL_PHONE\"]}", AppHost.answer(id));
    }
}
