/*
 * Starts AutoDownloadsService on any broadcast it receives, as a foreground service from Android
 * 8.0 and as a plain service before. A failed start is reported to Sentry instead of being thrown.
 */
package taldevex.com.echo.autodownloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.sentry.Sentry;

public class ReminderAlarmManager extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent resetServiceIntent = new Intent(context, AutoDownloadsService.class);
        try {
            // service 실행
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(resetServiceIntent);
            } else {
                context.startService(resetServiceIntent);
            }

        } catch (Exception e) {
            Sentry.capture("handle error: " + e.getMessage());
        }
    }
}
