/*
 * Serves files bundled under the app's "web" assets folder over HTTP on a fixed local port. The
 * constructor loads a table from file extension to MIME type from an asset properties file. serve
 * rejects any URI that has a ".." segment and opens the asset at "web" plus the URI. It answers
 * with that stream, its exact length and a content type looked up by extension, falling back to
 * text/html. If the asset can't be opened or read, the answer is an empty 404.
 */
package taldevex.com.echo;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

class WebServer extends NanoHTTPD {

    private HashMap<String, String> mimes = new HashMap<>();
    private Context context;

    WebServer(Context context) {
        // loadMimes must run after context is assigned, because it reads the assets through it.
        super(18801);
        this.context = context;
        loadMimes();
    }

    @Override
    public Response handle(IHTTPSession session) {

        return super.handle(session);
    }

    private void loadMimes(){
        try {

            Properties p = new Properties();
            InputStream is = null;
            try {
                is = context.getAssets().open("default-mimetypes.properties");
                p.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                safeClose(is);
            }

            // Properties is a raw Object map, so the cast lets putAll copy its entries; if loading
            // failed, p is empty and every response falls back to text/html.
            mimes.putAll((Map) p);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Response serve(IHTTPSession session) {
        Log.v("IHTTPSession", session.getUri());

        InputStream fileStream = null;
        Long file_size = -1L;

        try {

            if (!isInsideWebFolder(session.getUri())) {
                return Response.newFixedLengthResponse(Status.NOT_FOUND, "", "");
            }
            String path = "web" + session.getUri();
            byte[] buffer = new byte[1024 * 4];
            int len;
            // The asset is read fully once only to count its bytes, then opened again at 88 so the
            // response gets an unread stream from the start together with an exact length.
            InputStream is = context.getAssets().open(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            safeClose(is);

            fileStream = context.getAssets().open(path);
            file_size = (long) baos.toByteArray().length;

        } catch (Exception e) {
            e.printStackTrace();
            return Response.newFixedLengthResponse(Status.NOT_FOUND, "", "");
        }
        String mimetype = "text/html";
        // The text after the last dot is the key, e.g. "/js/app.js" gives "js"; with no dot,
        // lastIndexOf is -1, so the whole URI becomes the key.
        String fileExtension = session.getUri().substring(session.getUri().lastIndexOf(".") + 1);
        if (mimes.containsKey(fileExtension))
            mimetype = mimes.get(fileExtension);

        return Response.newFixedLengthResponse(Status.OK, mimetype, fileStream, file_size);
    }

    private static boolean isInsideWebFolder(String uri) {
        if (uri == null) {
            return false;
        }
        // Splits on both slash and backslash, so "/a/../b" yields "", "a", "..", "b" and is
        // rejected; a null URI is rejected too.
        for (String segment : uri.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
