/*
 * Checks the app's bundled web server on port 18801 by sending raw HTTP requests over sockets.
 * AppHost is started before each test and stopped after it, so each test talks to a freshly
 * launched app. One test expects the right Content-Type for HTML and JavaScript; the other expects
 * 404 for an absent file and for a path that climbs out with "..".
 */
package taldevex.com.echo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /** Sends a raw request (kept as written, e.g. with "..") and returns the whole raw answer. */
    public static String exchange(int port, String requestHead, String body) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A ten-second read timeout makes a stalled server fail the test with an exception
            // instead of hanging it.
            socket.setSoTimeout(10000);
            // Connection: close makes the server end the stream after its answer, so readAllBytes
            // returns instead of waiting for the timeout. Content-Length is added only for a
            // non-empty body.
            String request = requestHead + "\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n"
                    + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body;
            socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void servesBundledFilesWithTheirMimeTypes() throws IOException {
        String answer = exchange(18801, "GET /index.html HTTP/1.1", "");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK"));
        assertTrue(answer, answer.contains("Content-Type: text/html\r\n"));
        assertTrue(answer, answer.contains("<title>Echo Radio</title>"));
        String script = exchange(18801, "GET /app.js HTTP/1.1", "");
        assertTrue(script, script.contains("Content-Type: application/javascript\r\n"));
    }

    @Test
    public void missingFileAndParentPathGet404() throws IOException {
        String missing = exchange(18801, "GET /missing.html HTTP/1.1", "");
        assertTrue(missing, missing.startsWith("HTTP/1.1 404 "));
        // The request line is sent without normalising, so the server itself receives the ".."
        // segment.
        String parent = exchange(18801, "GET /../default-mimetypes.properties HTTP/1.1", "");
        assertTrue(parent, parent.startsWith("HTTP/1.1 404 "));
    }
}
