/*
 * Drives the bridge between the page and native code through AppHost: most calls answer at once,
 * while ping is sent and its answer polled by id. Connectivity is faked by setting the shadow
 * ConnectivityManager's active network, with null meaning offline. Push openings and reachability
 * changes are expected to be held until the page sends hide_splash, then delivered once each;
 * later ones arrive straight away. Tags added through the bridge show up in get-all-tags only
 * after the main looper has run for a while.
 */
package taldevex.com.echo.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import taldevex.com.echo.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EchoBridgeTest {

    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        AppHost.start();
        connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void setOnline(boolean online) {
        // Online is a connected Wi-Fi NetworkInfo; offline sets the active network to null.
        connectivity.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void hideSplash() throws Exception {
        AppHost.call("internal-command", "{\"command\":\"hide_splash\"}");
    }

    private static List<String> data(String handlerName) throws Exception {
        List<String> data = new java.util.ArrayList<>();
        for (JSONObject call : AppHost.calls(handlerName)) {
            data.add(call.getString("data"));
        }
        return data;
    }

    @Test
    public void reachabilityFollowsTheActiveNetwork() throws Exception {
        setOnline(true);
        assertEquals("{\"online\":true}", AppHost.call("get-reachability", ""));
        setOnline(false);
        assertEquals("{\"online\":false}", AppHost.call("get-reachability", ""));
    }

    @Test
    public void pingRefusesAHostThatIsAnOption() throws Exception {
        // A host that begins with "-" would be read by ping as a flag, so the bridge is expected
        // to answer success false.
        final String id = AppHost.send("ping", "{\"host\":\"-f 127.0.0.1\"}");
        // Any exception from answer counts as not yet answered.
        assertTrue(AppHost.await(() -> {
            try {
                return AppHost.answer(id) != null;
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals("{\"success\":false}", AppHost.answer(id));
    }

    @Test
    public void pushAndReachabilityWaitUntilThePageIsReady() throws Exception {
        // Both the push and the connectivity broadcast arrive before hide_splash, so no page call
        // is expected yet.
        OneSignal.handleNotificationOpened(new JSONObject("{\"program\":7}"));
        setOnline(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(0, data("receive-push").size());
        assertEquals(0, data("reachability-did-change").size());

        hideSplash();
        // hide_splash is sent twice to check that the held push and reachability events are
        // delivered once, not replayed.
        hideSplash();
        assertEquals(1, data("receive-push").size());
        assertEquals("{\"program\":7}", data("receive-push").get(0));
        assertEquals(1, data("reachability-did-change").size());
        assertEquals("{\"online\":false}", data("reachability-did-change").get(0));

        OneSignal.handleNotificationOpened(new JSONObject("{\"program\":8}"));
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals("{\"program\":8}", data("receive-push").get(1));
        assertEquals("{\"online\":true}", data("reachability-did-change").get(1));
    }

    @Test
    public void tagsAreKeptByThePushService() throws Exception {
        AppHost.call("add-tags", "{\"a\":\"1\",\"b\":\"2\"}");
        assertEquals("{}", AppHost.call("get-all-tags", ""));
        // add-tags returns before the tags are readable; three seconds of looper time lets the
        // pending update land.
        AppHost.idleFor(3000);
        assertEquals(new JSONObject("{\"a\":\"1\",\"b\":\"2\"}").toString(),
                new JSONObject(AppHost.call("get-all-tags", "")).toString());

        AppHost.call("remove-tag", "{\"key\":\"a\"}");
        assertEquals("{\"b\":\"2\"}", AppHost.call("get-all-tags", ""));

        AppHost.call("remove-all-tags", "");
        assertEquals("{}", AppHost.call("get-all-tags", ""));
    }
}
