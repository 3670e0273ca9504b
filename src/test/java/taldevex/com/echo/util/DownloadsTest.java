/*
 * Tests the page's download handlers through AppHost against a local MockWebServer that serves
 * "audio" for /a.mp3 and 404 for any other path. An added download ends up as a file in the app's
 * files dir, as a StorageUtil record with its JSON and save_forever flag, and in a
 * downloads-updated message to the page. Removing one deletes the file and the record and adds the
 * URL to the deleted list. The server is started before the host and shut down after the host
 * stops.
 */
package taldevex.com.echo.util;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import taldevex.com.echo.AppHost;
import taldevex.com.echo.model.program.ProgramJs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private final MockWebServer files = new MockWebServer();
    private Application app;
    private StorageUtil storage;

    @Before
    public void setUp() throws Exception {
        files.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().equals("/a.mp3") ? new MockResponse().setBody("audio")
                        : new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port, which url() reads back.
        files.start(InetAddress.getByName("127.0.0.1"), 0);
        app = RuntimeEnvironment.getApplication();
        storage = new StorageUtil(app);
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
        files.shutdown();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + files.getPort() + "/" + name;
    }

    private static File file(Application app, String url) {
        // Each ':' and each '/' of the URL is replaced by a fixed letter, which flattens the whole
        // URL into one file name directly inside the files dir.
        return new File(app.getFilesDir(), url.replace(':', 'Д').replace('/', 'С'));
    }

    private String addDownload(String url) throws Exception {
        // send returns the call's id without waiting. await polls until an answer for that id
        // exists, and the lambda wraps answer's checked exception because the predicate cannot
        // throw it.
        String id = AppHost.send("add-download", new JSONObject().put("url", url).put("json", "{\"id\":5}").toString());
        AppHost.await(() -> {
            try {
                return AppHost.answer(id) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return AppHost.answer(id);
    }

    private static String lastDownloadsUpdated() throws Exception {
        List<JSONObject> calls = AppHost.calls("downloads-updated");
        // Gives "" when no downloads-updated call was made, so the contains checks fail instead of
        // throwing.
        return calls.isEmpty() ? "" : new JSONObject(calls.get(calls.size() - 1).getString("data")).getString("downloads");
    }

    @Test
    public void addListAndRemoveDownload() throws Exception {
        String url = url("a.mp3");
        File file = file(app, url);

        // The download answers success, writes the served body to the file and is announced to the
        // page. It is stored with the page's JSON and with save_forever set.
        assertEquals("{\"success\":true}", addDownload(url));
        assertEquals("audio", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(lastDownloadsUpdated(), lastDownloadsUpdated().contains("\"url\":\"" + url + "\""));
        List<ProgramJs> stored = storage.getCurrentDownloads();
        assertEquals(1, stored.size());
        assertEquals(url, stored.get(0).getUrl());
        assertEquals("{\"id\":5}", stored.get(0).getJson());
        assertTrue(stored.get(0).getSave_forever());

        JSONArray listed = new JSONObject(AppHost.call("get-downloads", "{}")).getJSONArray("downloads");
        assertEquals(1, listed.length());
        assertEquals(url, listed.getJSONObject(0).getString("url"));
        assertEquals("file://" + file.getAbsolutePath(), listed.getJSONObject(0).getString("filePath"));

        // Remove is not awaited: these checks rely on its effects being done when send returns.
        AppHost.send("remove-download", new JSONObject().put("url", url).toString());
        assertFalse(file.exists());
        assertTrue(storage.getCurrentDownloads().isEmpty());
        assertEquals(Collections.singletonList(url), storage.getDeletedProgramsList());
    }

    @Test
    public void failedDownloadAnswersFalseAndKeepsNothing() throws Exception {
        // The server answers 404 for this path, so the add fails and leaves no entry in either
        // store.
        assertEquals("{\"success\":false}", addDownload(url("missing.mp3")));
        assertEquals(0, AudioStorage.shared.getDownloads().size());
        assertTrue(storage.getCurrentDownloads().isEmpty());
    }

    @Test
    public void addingAnAutoDownloadKeepsItForever() throws Exception {
        // A record with a download time stands for a file that is already saved, so adding its URL
        // only sets save_forever; the request count of 0 shows nothing was fetched.
        ProgramJs auto = new ProgramJs();
        auto.setUrl(url("auto.mp3"));
        auto.setDownloaded_at_millis(System.currentTimeMillis());
        storage.saveDownload(auto);

        assertEquals("{\"success\":true}", addDownload(auto.getUrl()));
        assertTrue(storage.getCurrentDownloads().get(0).getSave_forever());
        assertTrue(lastDownloadsUpdated().contains("\"save_forever\":true"));
        assertEquals(0, files.getRequestCount());
    }
}
