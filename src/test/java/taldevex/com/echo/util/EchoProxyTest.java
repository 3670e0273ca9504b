/*
 * Tests the app's local proxy on port 18814, which forwards the page's API calls to
 * backend.example. The JVM's http.proxyHost and http.proxyPort point at a MockWebServer, so the
 * forwarded requests land there. forwarded() takes each one and checks its Host. exchange sends
 * raw request text and returns the raw answer. The properties are set before the host starts and
 * cleared after it stops.
 */
package taldevex.com.echo.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import taldevex.com.echo.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static taldevex.com.echo.WebServerTest.exchange;

@RunWith(RobolectricTestRunner.class)
public class EchoProxyTest {

    private final MockWebServer backend = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        backend.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        backend.shutdown();
    }

    private RecordedRequest forwarded() throws InterruptedException {
        // Waits at most 10 s; when nothing arrives, request is null and the header check throws.
        RecordedRequest request = backend.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("backend.example", request.getHeader("Host"));
        return request;
    }

    @Test
    public void getGoesToBackendWithQueryAndFilteredHeaders() throws Exception {
        backend.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"news\":[]}"));
        String answer = exchange(18814, "GET /api/news.json?q=radio&page=2 HTTP/1.1\r\nUser-Agent: page"
                + "\r\nOrigin: http://127.0.0.1:18801\r\nX-Token: abc", "");

        RecordedRequest request = forwarded();
        assertEquals("GET", request.getMethod());
        // Sent through a proxy, the request line carries the absolute URL, so the query is
        // stripped to compare scheme, host and path alone.
        HttpUrl url = HttpUrl.parse(request.getRequestLine().split(" ")[1]);
        assertEquals("http://backend.example/api/news.json", url.newBuilder().query(null).build().toString());
        assertEquals("radio", url.queryParameter("q"));
        assertEquals("2", url.queryParameter("page"));
        // Custom headers pass through, Origin is dropped and the page's User-Agent is replaced.
        // The answer adds a wildcard CORS header and keeps the backend's Content-Type and body.
        assertEquals("abc", request.getHeader("X-Token"));
        assertNull(request.getHeader("Origin"));
        assertNotEquals("page", request.getHeader("User-Agent"));
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
        assertTrue(answer, answer.contains("Access-Control-Allow-Origin: *\r\n"));
        assertTrue(answer, answer.contains("Content-Type: application/json"));
        assertTrue(answer, answer.endsWith("\r\n\r\n{\"news\":[]}"));
    }

    @Test
    public void postDataGoesAsFormFields() throws Exception {
        backend.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        // Each top-level JSON field becomes a multipart form part: the regexes find a part named
        // "text" with value hi and one named "n" with value 3. The backend's 201 is passed on.
        String answer = exchange(18814, "POST /api/comments.json HTTP/1.1\r\nContent-Type: application/json",
                "{\"text\":\"hi\",\"n\":3}");

        RecordedRequest request = forwarded();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type"), request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.matches("(?s).*name=\"text\"\r\n.*\r\n\r\nhi\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"n\"\r\n.*\r\n\r\n3\r\n.*"));
        assertTrue(answer, answer.startsWith("HTTP/1.1 201 "));
    }

    @Test
    public void requestsWithoutFieldsKeepTheirMethod() throws Exception {
        // Responses are queued in request order: the 201 for the POST, then one for the DELETE.
        backend.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        backend.enqueue(new MockResponse().setBody("{}"));
        // A text/plain body that is not JSON still goes out as a POST, and the DELETE without a
        // body stays a DELETE.
        String answer = exchange(18814, "POST /api/comments.json HTTP/1.1\r\nContent-Type: text/plain", "hi");
        assertEquals("POST", forwarded().getMethod());
        assertTrue(answer, answer.startsWith("HTTP/1.1 201 "));
        exchange(18814, "DELETE /api/comments/1.json HTTP/1.1", "");
        assertEquals("DELETE", forwarded().getMethod());
    }

    @Test
    public void optionsGetsCorsAnswerWithoutBackend() throws Exception {
        // OPTIONS is answered by the proxy itself with the CORS headers, and the backend gets no
        // request.
        String answer = exchange(18814, "OPTIONS /api/comments.json HTTP/1.1", "");

        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
        assertTrue(answer, answer.contains("Access-Control-Allow-Origin: *\r\n"));
        assertTrue(answer, answer.contains("Access-Control-Allow-Methods: PUT, POST, GET, DELETE, PATCH, OPTIONS\r\n"));
        assertTrue(answer, answer.contains("Access-Control-Allow-Headers: Origin, X-Requested-With, Content-Type, Accept\r\n"));
        assertEquals(0, backend.getRequestCount());
    }
}
