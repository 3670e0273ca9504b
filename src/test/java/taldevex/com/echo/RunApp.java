package taldevex.com.echo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: launches MainActivity with Robolectric as the host and keeps the app and
 * its main looper running for -Drun.seconds (60 by default), printing the app's log. Run it with
 * mvn test -Dtest=RunApp; surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        AppHost.start();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
        System.out.println("RunApp: the app is running; web server http://127.0.0.1:18801/index.html, proxy on 18814");
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            AppHost.idleFor(100);
        }
        AppHost.stop();
    }
}
