/*
 * Runs a local HTTP server that relays each request to one fixed backend host and returns the
 * backend's answer with an allow-any-origin CORS header. serve() builds the target URL from the
 * request path and query, filters the incoming headers, and turns the body (JSON text, a JSON file
 * or form fields) plus the query parameters into one multipart form. It sends that form through
 * the shared OkHttp client, using appendUri to add each query pair to the URL. Preflight OPTIONS
 * requests are answered locally; failures to reach the backend become 502, and status codes
 * NanoHTTPD has no constant for become 500.
 */
package taldevex.com.echo.util;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.request.Method;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

public class EchoProxy extends NanoHTTPD {

    /**
     * Shared by all requests, so its connection pool is reused.
     */
    OkHttpClient client = new OkHttpClient();

    /**
     * Listens on port 18814 once the inherited start() has been called.
     */
    public EchoProxy() {
        super(18814);
    }

    @Override
    public Response serve(IHTTPSession session) {

        String path = session.getUri();
        Boolean useDevServer = false;

        String uriStr;

        Request.Builder  builder = new Request.Builder();

        if (useDevServer) {
            uriStr = "http://" + "dev.backend.example" + path;
        } else {
            // An "https" query parameter switches the scheme, whatever its value; e.g.
            // /a?https=1&x=1 targets https on the backend host with path /a and query x=1.
            uriStr = "backend.example" + path;

            if (session.getParameters().containsKey("https")) {
               uriStr = "https://" + uriStr;
            } else {
                uriStr = "http://" + uriStr;
            }
        }

        // Preflight requests never reach the backend; they get an empty 200 that allows any origin
        // plus the listed headers and methods.
        if (session.getMethod().name().contains("OPTIONS")) {
            final Response response = Response.newFixedLengthResponse(Status.OK, MIME_HTML, "");
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
            response.addHeader("Access-Control-Allow-Methods", "PUT, POST, GET, DELETE, PATCH, OPTIONS");
            return response;
        }

        // A path the URI parser rejects ends with the base server's default response.
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            Log.e("TAG_ECHO_SERVICE", e.toString());
            return super.serve(session);
        }

        try {
            // Every query parameter but "https" is encoded onto the target URL, with repeated
            // values joined by commas: ?a=1&a=2 becomes a=1%2C2.
            for (Map.Entry<String,List<String>> entry : session.getParameters().entrySet()) {
                if (!entry.getKey().equals("https")) {
                    uri = appendUri(uri, URLEncoder.encode(entry.getKey(), "UTF-8") + "="
                            + URLEncoder.encode(TextUtils.join(",", entry.getValue()), "UTF-8"));
                }
            }
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            Log.e("TAG_ECHO_SERVICE", e.toString());
            return super.serve(session);
        }


        // Host is set to the backend name. Content-type and content-length pass only for GET,
        // because other methods get a new multipart body whose type and length OkHttp sets itself.
        for (Map.Entry<String, String> entry : session.getHeaders().entrySet()) {
            if (entry.getKey().equals("host")) {
                builder.addHeader(entry.getKey(), "backend.example");
            } else if (!entry.getKey().equals("content-type") && !entry.getKey().equals("content-length")) {
                // Accept becomes application/json for search.json URLs and is dropped for all
                // others.
                if (entry.getKey().equals("accept")) {
                    if (uriStr.contains("search.json")) {
                        builder.addHeader(entry.getKey(), "application/json");
                    }
                } else if (!entry.getKey().equals("accept-encoding") && !entry.getKey().equals("http-client-ip") && !entry.getKey().equals("origin") && !entry.getKey().equals("remote-addr") && !entry.getKey().equals("referer") && !entry.getKey().equals("x-requested-with") && !entry.getKey().equals("user-agent")) {
                    // The headers named above are dropped. Without accept-encoding, OkHttp asks
                    // for gzip itself and decompresses it, so body.string() below gets plain text.
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            } else if (session.getMethod() == Method.GET) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // Collects the fields of the body source chosen below, then the query parameters.
        MultipartBody.Builder formBuild = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        Map<String, String> data = new HashMap<>();
        try {
            // If parsing fails, the request still goes out, only without body fields.
            session.parseBody(data);
        } catch (IOException | ResponseException e) {
            Log.e("TAG_ECHO_SERVICE", e.toString());
        }

        // Only one source is used, checked in this order: postData as JSON text, then content as
        // the path of a file holding JSON, else each entry of data as a plain field.
        if (data.size() != 0) {

            // собираем postData
            String postString = data.get("postData");

            String contentString = data.get("content");

            if (postString != null) {

                ObjectMapper mapper = new ObjectMapper();

                try {
                    JsonNode actualObj = mapper.readTree(postString);

                    Iterator<Map.Entry<String, JsonNode>> nodeIterator = actualObj.fields();

                    while (nodeIterator.hasNext()) {
                        Map.Entry<String,JsonNode> node = nodeIterator.next();
                        String key = node.getKey();
                        // Each top-level field becomes one part, with containers as their JSON
                        // text and scalars as text: {"a":1,"b":[2]} gives a=1 and b=[2].
                        String value = node.getValue().isContainerNode() ? node.getValue().toString() : node.getValue().asText();

                        if (value != null) {
                            formBuild.addFormDataPart(key, value);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                RequestBody body;
                try {
                    body = formBuild.build();
                } catch (IllegalStateException e) {
                    // A form without fields can't be built; the post goes with an empty body.
                    body = RequestBody.create(null, new byte[0]);
                }

                // For POST, the method switch below sets the body again from this form with the
                // query parameters added.
                builder.post(body);

            } else if (contentString != null) {
                File file = new File(contentString);
                if (file.exists()) {
                    // The file is read into an array of its length and decoded with the platform
                    // default charset; its fields go into the form that the method switch sends.
                    byte[] fileBytes = new byte[(int) file.length()];

                    BufferedInputStream bis = null;
                    try {
                        bis = new BufferedInputStream(new FileInputStream(file));
                        bis.read(fileBytes, 0, fileBytes.length);
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String fileData = new String(fileBytes);

                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        JsonNode actualObj = mapper.readTree(fileData);

                        Iterator<Map.Entry<String, JsonNode>> nodeIterator = actualObj.fields();

                        while (nodeIterator.hasNext()) {
                            Map.Entry<String,JsonNode> node = nodeIterator.next();
                            String key = node.getKey();
                            String value = node.getValue().isContainerNode() ? node.getValue().toString() : node.getValue().asText();

                            if (value != null) {
                                formBuild.addFormDataPart(key, value);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            } else {
                for (Map.Entry<String,String> entry : data.entrySet()) {
                    formBuild.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

        }

        // Query parameters also go into the form, with only their first value: ?a=1&a=2 adds the
        // part a=1. Parameters without values are skipped.
        for (Map.Entry<String,List<String>> entry : session.getParameters().entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (!key.equals("https") && value.size() != 0) {
                formBuild.addFormDataPart(key, value.get(0));
            }
        }

        try {

            RequestBody body;
            try {
                body = formBuild.build();
            } catch (IllegalStateException e) {
                // A form without fields can't be built; the method still goes, with an empty body.
                body = RequestBody.create(null, new byte[0]);
            }

            // Only these four methods carry the form; any other method keeps OkHttp's default GET
            // with no body.
            switch (session.getMethod()) {
                case POST:
                    builder.post(body);
                    break;
                case PUT:
                    builder.put(body);
                    break;
                case PATCH:
                    builder.patch(body);
                    break;
                case DELETE:
                    builder.delete(body);
                    break;
                default:
                    break;
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        try {
            Log.v("TAG_ECHO_SERVICE", "Handle: " + uri.toString());
            builder.url(uri.toString());
        } catch (IllegalArgumentException e) {
            Log.e("TAG_ECHO_SERVICE", e.toString());
        }

        Request request = builder.build();

        // Runs synchronously on the serving thread; try-with-resources closes the OkHttp response
        // after its body is read.
        try (okhttp3.Response response = client.newCall(request).execute()){

            ResponseBody body = response.body();
            if (body != null) {

                String responseString = body.string();

                Log.v("TAG_ECHO_SERVICE", "responseString: " + responseString);

                String contentType = response.header("Content-Type", "application/json");

                // lookup gives null for codes the enum lacks, and those are answered with 500
                // instead.
                Status status = Status.lookup(response.code());

                if (status == null) {
                    return Response.newFixedLengthResponse(Status.INTERNAL_ERROR, MIME_HTML, Status.INTERNAL_ERROR.getDescription());
                }

                Response nanoResponse = Response.newFixedLengthResponse(status, contentType, responseString);
                nanoResponse.addHeader("Access-Control-Allow-Origin", "*");

                return nanoResponse;

            } else {
                Log.v("TAG_ECHO_SERVICE", "Response body is null");
            }

        } catch (IOException e) {
            Log.e("TAG_ECHO_SERVICE", e.toString());
            return Response.newFixedLengthResponse(Status.BAD_GATEWAY, MIME_HTML, Status.BAD_GATEWAY.getDescription());
        }

        // Reached only when the backend response has no body.
        return super.serve(session);
    }

    /** appendQuery is already encoded, so an escaped "&" or "=" stays part of its value. */
    public static URI appendUri(URI uri, String appendQuery) throws URISyntaxException {
        String oldQuery = uri.getRawQuery();
        String newQuery = appendQuery;

        if (oldQuery != null) {
            newQuery = oldQuery + "&" + appendQuery;
        }

        return new URI(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "?" + newQuery);
    }

}
