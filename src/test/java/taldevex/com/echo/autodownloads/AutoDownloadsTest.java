/*
 * Runs AutoDownloadsService end to end against a MockWebServer that answers both the API and the
 * mp3 requests. The JVM-wide http.proxyHost/Port properties route the app's API requests to it,
 * and NetworkService's singleton is cleared so it is rebuilt through that proxy. Each test seeds
 * StorageUtil with stored downloads, a deleted list, a token and an expiration time, then starts
 * the service and waits on AppHost until downloads finish. It then checks the stored list, the
 * files in filesDir and the downloads-updated calls sent to the page. Teardown cancels
 * AudioStorage tasks before stopping the host and clears the proxy settings.
 */
package taldevex.com.echo.autodownloads;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import taldevex.com.echo.AppHost;
import taldevex.com.echo.model.program.ProgramJs;
import taldevex.com.echo.util.AudioStorage;
import taldevex.com.echo.util.NetworkService;
import taldevex.com.echo.util.StorageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadsTest {

    /**
     * The fresh_at the backend reports for every subscription; the first test expects it back on
     * the downloaded ProgramJs as epoch millis.
     */
    private static final String FRESH = "2026-01-02T00:00:00";
    /**
     * Has no zone in its pattern, so timestamps are parsed and formatted in the JVM's default time
     * zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final MockWebServer backend = new MockWebServer();
    /** When sub 8's newest program was approved. */
    private volatile String approvedP8 = "2026-01-01T00:00:00";
    private Application app;
    private StorageUtil storage;

    @Before
    public void setUp() throws Exception {
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // API requests come through the proxy, so their target is a full URL that
                // HttpUrl.parse can read path and query from. The mp3 targets are plain paths, as
                // the expected body "mp3 /p7.mp3" shows.
                String target = request.getRequestLine().split(" ")[1];
                if (target.endsWith(".mp3")) {
                    return new MockResponse().setBody("mp3 " + target);
                }
                HttpUrl url = HttpUrl.parse(target);
                StringBuilder json = new StringBuilder("{\"content\":[");
                // Subscriptions are listed only for token "t": ids 7 to 11 are Program
                // subscriptions and 12 is a Person, all with the same fresh_at. Any other request
                // outside the two API paths gets an empty content list.
                if (url.encodedPath().equals("/api/subscriptions.json") && "t".equals(url.queryParameter("token"))) {
                    for (int id = 7; id <= 12; id++) {
                        json.append(id > 7 ? "," : "").append("{\"id\":").append(id).append(",\"sub_id\":").append(id)
                                .append(",\"sub_type\":\"").append(id == 12 ? "Person" : "Program")
                                .append("\",\"details\":{\"fresh_at\":\"" + FRESH + "\"}}");
                    }
                } else if (url.encodedPath().equals("/api/bcasts.json")) {
                    // Each program gets two broadcasts, newest first: "p<id>", and "p<id>-old"
                    // approved 2025-12-01. The newest is approved 2026-01-01, except program 10
                    // (2020, before the 2025-06-01 start used in the first test) and program 8
                    // (approvedP8).
                    String id = url.queryParameter("search[program_id]");
                    json.append(program(id.equals("10") ? "2020-01-01T00:00:00" : id.equals("8") ? approvedP8 : "2026-01-01T00:00:00", "p" + id))
                            .append(",").append(program("2025-12-01T00:00:00", "p" + id + "-old"));
                }
                return new MockResponse().setBody(json.append("]}").toString());
            }
        });
        // Port 0 picks a free port; url() and file() read it back, so stored URLs match what the
        // dispatcher serves.
        backend.start(InetAddress.getByName("127.0.0.1"), 0);
        // JVM-wide proxy properties send the app's default-base-URL API calls to the mock server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        // Also run in teardown, after the properties are cleared, so a later getInstance() builds
        // a new instance instead of keeping this test's proxy set-up.
        resetNetworkService();
        app = RuntimeEnvironment.getApplication();
        storage = new StorageUtil(app);
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // Cancels pending AudioStorage downloads before the host stops.
        AudioStorage.shared.cancelAll();
        AppHost.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        resetNetworkService();
        backend.shutdown();
    }

    /** The singleton keeps the base URL it was made with; a fresh one takes the default, reached through the proxy. */
    private static void resetNetworkService() throws Exception {
        // Nulling the private static field by reflection makes the next getInstance() build a new
        // instance.
        Field instance = NetworkService.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * One broadcast JSON whose single sound URL points at this server's mp3 path for the name.
     */
    private String program(String approvedAt, String name) {
        return "{\"approved_at\":\"" + approvedAt + "\",\"guests\":false,\"title\":\"" + name
                + "\",\"sound\":[{\"url\":\"" + url(name) + "\"}]}";
    }

    private String url(String name) {
        return "http://127.0.0.1:" + backend.getPort() + "/" + name + ".mp3";
    }

    private File file(String name) {
        // The local file name the tests expect for a download: the full URL with ':' replaced by
        // 'Д' and '/' by 'С', inside filesDir.
        return new File(app.getFilesDir(), url(name).replace(':', 'Д').replace('/', 'С'));
    }

    /**
     * Builds a stored download record and creates its empty file; the assert fails the test if
     * that file already exists.
     */
    private ProgramJs stored(String name, int sub, long freshAt, boolean forever, long downloadedAt) throws Exception {
        ProgramJs program = new ProgramJs();
        program.setUrl(url(name));
        program.setId_sub(sub);
        program.setFresh_at(freshAt);
        program.setSave_forever(forever);
        program.setDownloaded_at_millis(downloadedAt);
        assertTrue(file(name).createNewFile());
        return program;
    }

    /**
     * Returns null when no stored download has that URL, so a poll on find(...) != null waits
     * until the record appears.
     */
    private ProgramJs find(String name) {
        for (ProgramJs program : storage.getCurrentDownloads()) {
            if (program.getUrl().equals(url(name))) {
                return program;
            }
        }
        return null;
    }

    private Set<String> filesOnDisk() {
        Set<String> names = new HashSet<>();
        for (File file : app.getFilesDir().listFiles()) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /**
     * Creates the service with the intent and delivers one onStartCommand with flags 0 and start
     * id 1, returning the instance for shadow checks.
     */
    private AutoDownloadsService runService(Intent intent) {
        return Robolectric.buildService(AutoDownloadsService.class, intent).create().startCommand(0, 1).get();
    }

    /** The downloads list of each downloads-updated call to the page, oldest first. */
    private static List<String> downloadsUpdated() {
        List<String> lists = new ArrayList<>();
        try {
            // Each call's "data" is a JSON string whose "downloads" value is kept as a raw string,
            // so checks are substring matches on URLs.
            for (JSONObject call : AppHost.calls("downloads-updated")) {
                lists.add(new JSONObject(call.getString("data")).getString("downloads"));
            }
        } catch (JSONException e) {
            // JSON errors become an unchecked AssertionError, so the helper can run inside await
            // lambdas.
            throw new AssertionError(e);
        }
        return lists;
    }

    private boolean pageToldOf(String name) {
        for (String list : downloadsUpdated()) {
            if (list.contains(url(name))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsNewestProgramOfNewProgramSubscriptions() throws Exception {
        long fresh = sdf.parse(FRESH).getTime();
        long now = System.currentTimeMillis();
        // Sub 8 is in the deleted list, sub 9 already holds p9-prev with the same fresh_at, and
        // sub 10's newest broadcast is from 2020, before the start. Sub 11 already has p11 and sub
        // 12 is a Person, so only p7 is expected to be fetched. "expired" was downloaded two days
        // ago against a one-day expiration.
        storage.saveNewDownloads(Arrays.asList(stored("p9-prev", 9, fresh, false, now), stored("p11", 11, 0, false, now),
                stored("expired", 99, 0, false, now - 2 * 86400000L)));
        storage.saveNewDeletedListPrograms(Arrays.asList(url("p8"), url("gone")));
        storage.setTimeAutoDownload(sdf.parse("2025-06-01T00:00:00").getTime());
        storage.setDownloadToken("t");
        storage.setExpirationTime(86400000L);

        AutoDownloadsService service = runService(new Intent(app, AutoDownloadsService.class));
        // The service's background work ends by dropping "expired"; only then may the main looper run the
        // download callbacks, which rewrite the same stored list.
        for (int i = 0; i < 200 && !storage.getDeletedProgramsList().contains(url("expired")); i++) {
            // At most 200 polls of 50 ms, about ten seconds; after that the await below runs
            // regardless.
            Thread.sleep(50);
        }
        // Downloading is over once p7's record exists and AudioStorage has no tasks left.
        assertTrue(AppHost.await(() -> find("p7") != null && AudioStorage.shared.getTasksSize() == 0));

        ProgramJs p7 = find("p7");
        assertEquals(7, p7.getId_sub());
        assertEquals(fresh, (long) p7.getFresh_at());
        assertFalse(p7.getSave_forever());
        assertTrue(pageToldOf("p7"));
        assertEquals("mp3 /p7.mp3", new String(Files.readAllBytes(file("p7").toPath()), "UTF-8"));
        assertEquals(new HashSet<>(Arrays.asList(file("p7").getName(), file("p9-prev").getName(), file("p11").getName())),
                filesOnDisk());
        // p11's file is still the empty one created by stored(), so the existing download was not
        // fetched again.
        assertEquals(0, file("p11").length());
        assertEquals(3, storage.getCurrentDownloads().size());
        // "gone" drops out of the deleted list and "expired" is appended after p8.
        assertEquals(Arrays.asList(url("p8"), url("expired")), storage.getDeletedProgramsList());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void subscriptionsAnsweredOnTheMainThreadAsOnAndroid() throws Exception {
        // Android's Retrofit calls back on the main thread, where Android refuses network calls.
        Retrofit android = new Retrofit.Builder().baseUrl("http://backend.example/")
                .client(new OkHttpClient.Builder().addInterceptor(chain -> {
                    // Reproduces Android's rule that a request on the main looper throws
                    // NetworkOnMainThreadException, with callbacks posted to the main looper. p7
                    // can be downloaded only if the requests the service makes after the
                    // subscriptions answer run off the main thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        throw new NetworkOnMainThreadException();
                    }
                    return chain.proceed(chain.request());
                }).build())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Swapped into the NetworkService singleton by reflection; its backend.example host is
        // reached through the proxy set in setUp.
        Field retrofit = NetworkService.class.getDeclaredField("retrofit");
        retrofit.setAccessible(true);
        retrofit.set(NetworkService.getInstance(), android);
        storage.setTimeAutoDownload(sdf.parse("2025-06-01T00:00:00").getTime());
        storage.setDownloadToken("t");
        storage.setExpirationTime(86400000L);

        runService(new Intent(app, AutoDownloadsService.class));

        assertTrue(AppHost.await(() -> find("p7") != null && AudioStorage.shared.getTasksSize() == 0));
    }

    @Test
    public void expirationZeroClearsAutoDownloadsOnly() throws Exception {
        // With expiration 0, the test expects the auto download "auto" and its file removed and
        // "kept" (save_forever) untouched. It also expects the deleted list cleared, the
        // auto-download time reset to 0 and no request sent to the backend.
        storage.saveNewDownloads(Arrays.asList(stored("auto", 7, 0, false, System.currentTimeMillis()),
                stored("kept", -1, 0, true, 0)));
        // A file with no stored record; since filesOnDisk ends holding only "kept", it is removed
        // as well.
        assertTrue(file("stray").createNewFile());
        storage.saveNewDeletedListPrograms(Collections.singletonList(url("p8")));
        storage.setTimeAutoDownload(5L);
        storage.setDownloadToken("t");
        storage.setExpirationTime(0L);

        AutoDownloadsService service = runService(new Intent(app, AutoDownloadsService.class));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Collections.singleton(file("kept").getName()), filesOnDisk());
        assertEquals(1, storage.getCurrentDownloads().size());
        assertTrue(find("kept").getSave_forever());
        assertTrue(storage.getDeletedProgramsList().isEmpty());
        assertEquals(0, storage.getAutoDownloadTime());
        List<String> told = downloadsUpdated();
        // The last notification is the one that reflects the final list.
        assertTrue(told.get(told.size() - 1).contains(url("kept")));
        assertFalse(told.get(told.size() - 1).contains(url("auto")));
        assertEquals(0, backend.getRequestCount());
    }

    @Test
    public void pageSettingsScheduleTheAlarmThatDownloads() throws Exception {
        // The settings carry the download token and expirationTime in milliseconds, one day here.
        String settings = "{\"command\":\"download_settings\",\"content\":{\"token\":\"t\",\"expirationTime\":86400000}}";
        long before = System.currentTimeMillis();
        AppHost.call("internal-command", settings);
        // The first settings call sets the auto-download start to the current time.
        long start = storage.getAutoDownloadTime();
        assertTrue(start >= before && start <= System.currentTimeMillis());
        // Waiting a second means p8's approval, formatted to whole seconds, is not earlier than
        // the start time in milliseconds.
        Thread.sleep(1000);
        approvedP8 = sdf.format(new java.util.Date());
        AppHost.call("internal-command", settings);
        // A repeated call keeps the first start time, while the token and expiration still hold
        // the sent values.
        assertEquals(start, storage.getAutoDownloadTime());
        assertEquals("t", storage.getDownloadToken());
        assertEquals(86400000L, (long) storage.getExpirationTime());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The settings also schedule an hourly repeating alarm. Its saved intent is fed to
        // ReminderAlarmManager to check that this starts AutoDownloadsService.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        // Cleared so that getNextStartedService returns the service the receiver starts, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        new ReminderAlarmManager().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AutoDownloadsService.class.getName(), started.getComponent().getClassName());
        runService(started);

        assertTrue(AppHost.await(() -> pageToldOf("p8") && AudioStorage.shared.getTasksSize() == 0));
        assertTrue(file("p8").exists());
        assertFalse(file("p7").exists());
    }
}
