/*
 * Checks that the activity's WebView sits in a CustomRelativeLayout that passes the WebView only
 * the bottom system window inset: left, top and right are set to zero.
 */
package taldevex.com.echo.util;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import taldevex.com.echo.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomRelativeLayoutTest {

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void theActivityRootPassesOnlyTheBottomSystemInset() {
        AppHost.start();
        View webView = AppHost.webView();
        View root = (View) webView.getParent();
        final WindowInsets[] seen = new WindowInsets[1];
        // Records the insets the WebView receives and returns them unchanged.
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            seen[0] = insets;
            return insets;
        });

        // Insets of 10, 20, 30 and 40 (left, top, right, bottom) must reach the WebView as 0, 0, 0
        // and 40.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());

        assertTrue(root instanceof CustomRelativeLayout);
        assertEquals(Insets.of(0, 0, 0, 40), seen[0].getSystemWindowInsets());
    }
}
