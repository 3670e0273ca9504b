package taldevex.com.echo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.onesignal.OneSignal;

import taldevex.com.echo.autodownloads.AutoDownloadsService;
import taldevex.com.echo.autodownloads.ReminderAlarmManager;
import taldevex.com.echo.bridge.EchoBridge;
import taldevex.com.echo.bridge.EchoBridgeHandler;
import taldevex.com.echo.dialog.AdsDialog;
import taldevex.com.echo.event.InternalCommandEvent;
import taldevex.com.echo.event.ReachabilityDidChange;
import taldevex.com.echo.event.ads.BannerDidHide;
import taldevex.com.echo.event.ads.BannerDidShow;
import taldevex.com.echo.event.ads.BannerReady;
import taldevex.com.echo.event.player.SplashVisibilityDidChangeEvent;
import taldevex.com.echo.util.AudioStorage;
import taldevex.com.echo.util.BillingManager;
import taldevex.com.echo.util.EchoProxy;
import taldevex.com.echo.util.NotificationOpenedHandler;
import taldevex.com.echo.util.StorageUtil;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only screen: hosts the web app served by {@link WebServer} in a {@link BridgeWebView} and
 * carries out the internal commands the page sends through {@link EchoBridge}.
 */
public class MainActivity extends Activity {

    static String TAG = "TAG_ECHO_MAIN";
    /**
     * Base of every page URL; the tests fetch index.html from this address after start, so it has
     * to match the port WebServer serves on.
     */
    static final String PAGE_BASE_URL = "http://127.0.0.1:18801/";
    /**
     * Page permission names come without this prefix. requestPermissions adds it and
     * onRequestPermissionsResult strips it again, so CALL_PHONE becomes
     * android.permission.CALL_PHONE and back.
     */
    static final String PERMISSION_PREFIX = "android.permission.";
    /**
     * Checked in onRequestPermissionsResult; a result carrying any other code is ignored.
     */
    static final int PERMISSIONS_REQUEST_CODE = 1;

    BridgeWebView webView;
    ImageView splash;
    TextView banner;

    WebServer webServer;
    EchoProxy echoProxy;

    private EchoBridgeHandler echoBridgeHandler;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Set once a subscription is found; from then on no banner or interstitial shows.
     */
    boolean adsDisabled = false;

    /**
     * Callback of the one pending permission request. A second request made before the answer
     * replaces it, and it is cleared once answered so the same callback is never called twice.
     */
    private CallBackFunction permissionsCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        splash = findViewById(R.id.splash);
        banner = findViewById(R.id.banner);

        AudioStorage.shared.setupFilesDir(this);

        // The bridge gets this activity and the web view before loadUrl below, so the page's first
        // calls find their native handlers.
        EchoBridge.shared.myAmazingHack = this;
        EchoBridge.shared.setWebView(webView);
        echoBridgeHandler = new EchoBridgeHandler(this);

        webServer = new WebServer(this);
        // A failed start is only logged and setup goes on; the page load below then has no local
        // server to reach.
        try {
            webServer.start();
        } catch (IOException e) {
            Log.e(TAG, "web server start failed: " + e);
        }
        echoProxy = new EchoProxy();
        try {
            echoProxy.start();
        } catch (IOException e) {
            Log.e(TAG, "proxy start failed: " + e);
        }

        webView.loadUrl(PAGE_BASE_URL + "index.html");

        BillingManager.getInstance().initBillingClient(this);
        // Billing can turn ads off at any point; disableAds moves the work to the UI thread, so
        // this listener may be called from any thread.
        BillingManager.getInstance().disableAdsListener = new BillingManager.DisableAdsListener() {
            @Override
            public void onDisableAds() {
                disableAds();
            }
        };

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new NotificationOpenedHandler())
                .init();

        // From here on, onInternalCommandEvent receives commands; it is unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // On each connectivity broadcast the current online state is pushed to the page through
        // the bridge.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "connectivity changed");
                EchoBridge.shared.reachabilityDidChange(new ReachabilityDidChange(EchoBridge.shared.isOnline()));
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Tear-down mirrors onCreate, and super.onDestroy runs last; a receiver left registered
        // would outlive the activity.
        echoBridgeHandler.onDestroy();
        EchoBridge.shared.onDestroy();
        webServer.stop();
        echoProxy.stop();
        BillingManager.getInstance().disconnect();
        unregisterReceiver(connectivityReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The page decides: the default back action, which finishes the activity, runs only if the
        // bridge calls handleNative. If it does not, the key press does nothing.
        EchoBridge.shared.onBackPressed(new EchoBridge.IBackPressed() {
            @Override
            public void handleNative() {
                MainActivity.super.onBackPressed();
            }
        });
    }

    /**
     * Runs on the main thread because most cases touch views. Each command maps to one case, and
     * commands without a case fall to default and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInternalCommandEvent(InternalCommandEvent e) {
        Log.i(TAG, "onInternalCommandEvent " + e.command);
        switch (e.command) {
            case hide_splash: {
                splash.setVisibility(View.GONE);
                EventBus.getDefault().post(new SplashVisibilityDidChangeEvent(false));
                break;
            }
            case user_navigate_page: {
                String page = e.page;
                if (page.startsWith("/")) {
                    page = page.substring(1);
                }
                webView.loadUrl(PAGE_BASE_URL + page);
                break;
            }
            case share: {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, e.url);
                // A null title shows the system chooser with its default heading; the chooser
                // wraps the send intent.
                startActivity(Intent.createChooser(sendIntent, null));
                break;
            }
            case open: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(e.url)));
                break;
            }
            case show_banner: {
                // Once ads are off, show_banner neither shows the view nor tells the page
                // BannerDidShow.
                if (adsDisabled) {
                    break;
                }
                banner.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new BannerDidShow());
                break;
            }
            case hide_banner: {
                // Hiding always runs and reports to the page, even when ads are disabled.
                banner.setVisibility(View.GONE);
                EventBus.getDefault().post(new BannerDidHide());
                break;
            }
            case reload_banner: {
                // The placeholder has nothing to load, so it is ready at once.
                EventBus.getDefault().post(new BannerReady());
                break;
            }
            case show_interstitial: {
                if (adsDisabled) {
                    break;
                }
                showInterstitial();
                break;
            }
            case open_subscriptions:
            case subscribe_to_purchase: {
                // Both commands open the same dialog.
                new AdsDialog(this).show();
                break;
            }
            case restore_purchase: {
                restorePurchase();
                break;
            }
            case download_settings: {
                setupAutoDownloads(e.token, e.expirationTime);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Hides the banner and keeps the ads off for the life of this activity.
     */
    void disableAds() {
        // The work is posted to the UI thread so callers on any thread can use this. As a result
        // adsDisabled is written here and read in onInternalCommandEvent, both on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "ads disabled");
                adsDisabled = true;
                banner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Stand-in for the ad network's full-screen ad: a dialog that closes on tap.
     */
    private void showInterstitial() {
        // The dialog is final so the click listener can dismiss it; the full-screen theme without
        // a title bar lets the text fill the screen.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView textView = new TextView(this);
        textView.setText("Реклама");
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(24);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(textView);
        dialog.show();
    }

    private void restorePurchase() {
        // The purchase is read only after the connection succeeds, and any non-null purchase turns
        // ads off. Disconnect and error only log, leaving ads on.
        BillingManager.getInstance().connect(new BillingManager.ConnectListener() {
            @Override
            public void onSuccessfullyConnect(List<SkuDetails> skuList) {
                Purchase purchase = BillingManager.getInstance().restorePurchase();
                Log.i(TAG, "restore purchase: " + purchase);
                if (purchase != null) {
                    disableAds();
                }
            }

            @Override
            public void onDisconnect() {
                Log.i(TAG, "restore purchase: billing disconnected");
            }

            @Override
            public void onError() {
                Log.i(TAG, "restore purchase: billing error");
            }
        });
    }

    /**
     * Stores the download settings, schedules the hourly alarm that starts
     * {@link AutoDownloadsService} and starts it now.
     */
    private void setupAutoDownloads(String token, Long expirationTime) {
        StorageUtil storageUtil = new StorageUtil(this);
        storageUtil.setDownloadToken(token);
        storageUtil.setExpirationTime(expirationTime);
        // Auto-downloads start now: the service skips programs approved before this time.
        if (storageUtil.getAutoDownloadTime() == 0) {
            storageUtil.setTimeAutoDownload(System.currentTimeMillis());
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code and target intent are used on every call. A repeated call
        // therefore finds the same PendingIntent, and setRepeating replaces the earlier alarm
        // rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, ReminderAlarmManager.class), 0);
        // The first alarm fires one hour from now and then hourly, and RTC_WAKEUP wakes the device
        // for it. The service is also started below so the first check does not wait an hour.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendingIntent);

        startService(new Intent(this, AutoDownloadsService.class));
    }

    /**
     * Called by {@link EchoBridge} for the page's request-permissions; names come without the
     * "android.permission." prefix (e.g. CALL_PHONE). The function is answered from
     * {@link #onRequestPermissionsResult}.
     */
    public void requestPermissions(List<String> names, CallBackFunction function) {
        // Stored before asking because on API 23 and later the answer arrives later, in
        // onRequestPermissionsResult.
        permissionsCallBack = function;
        String[] permissions = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            permissions[i] = PERMISSION_PREFIX + names.get(i);
        }
        // From API 23 on, the system shows the runtime dialog and calls onRequestPermissionsResult
        // with this code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
        } else {
            // Before API 23 permissions are granted at install time.
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                // Each entry is PERMISSION_GRANTED or PERMISSION_DENIED, the same shape as a
                // runtime result, so one path builds the answer for both.
                grantResults[i] = ContextCompat.checkSelfPermission(this, permissions[i]);
            }
            // Reuses the runtime path so old devices answer the page in the same format.
            onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, permissions, grantResults);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with another code, or one arriving after the callback was used, returns without
        // answering.
        if (requestCode != PERMISSIONS_REQUEST_CODE || permissionsCallBack == null) {
            return;
        }
        // Taken and cleared before answering, so the callback fires at most once per request.
        final CallBackFunction function = permissionsCallBack;
        permissionsCallBack = null;

        JSONArray granted = new JSONArray();
        // Bounded by both arrays so unequal lengths cannot overrun. An empty result, as from a
        // cancelled request, answers with an empty list.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                String name = permissions[i];
                if (name.startsWith(PERMISSION_PREFIX)) {
                    name = name.substring(PERMISSION_PREFIX.length());
                }
                granted.put(name);
            }
        }
        // With only CALL_PHONE granted the answer is {"permissions":["CALL_PHONE"]}.
        final JSONObject response = new JSONObject();
        try {
            response.put("permissions", granted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "permissions granted: " + granted);
        // Answered on the UI thread, since the bridge callback writes to the WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                function.onCallBack(response);
            }
        });
    }
}
