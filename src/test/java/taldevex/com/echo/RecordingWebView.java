package taldevex.com.echo;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow of WebView (set in robolectric.properties) that keeps every loaded url, so a
 * test or run can read all that native code sent to the page, not only the last.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public static final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        synchronized (urls) {
            urls.add(url);
        }
    }
}
