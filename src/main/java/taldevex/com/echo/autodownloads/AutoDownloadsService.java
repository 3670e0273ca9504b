/*
 * Downloads the newest episode of each program subscription in the background and prunes expired
 * automatic downloads. Each start posts a foreground notification, publishes the stored downloads
 * list and reads a token and an expiration time from StorageUtil. An empty token stops the
 * service, an expiration of zero clears all automatic downloads, and any other value fetches the
 * subscriptions asynchronously. workWithSubs then runs on a worker thread and queues qualifying
 * episode files in the shared AudioStorage. A single listener records each finished file and stops
 * the service once no tasks remain.
 */
package taldevex.com.echo.autodownloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import taldevex.com.echo.R;
import taldevex.com.echo.bridge.EchoBridge;
import taldevex.com.echo.event.DownloadsUpdatedEvent;
import taldevex.com.echo.model.Download;
import taldevex.com.echo.model.Programs;
import taldevex.com.echo.model.Subscription;
import taldevex.com.echo.model.Subscriptions;
import taldevex.com.echo.model.program.Program;
import taldevex.com.echo.model.program.ProgramJs;
import taldevex.com.echo.util.AudioStorage;
import taldevex.com.echo.util.NetworkService;
import taldevex.com.echo.util.StorageUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AutoDownloadsService extends Service {

    private StorageUtil storage;
    /**
     * The pattern has no zone field, so it parses and formats in the device's default time zone;
     * it is used both for server timestamps and for downloaded_at.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private Gson gson = new Gson();
    private String TAG = "AutoDownloadsService";

    public AutoDownloadsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so storage is ready there.
        storage = new StorageUtil(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // On Android 8.0 and later a service started with startForegroundService must call
        // startForeground soon, which createNotification does after it registers a channel; older
        // versions get a blank notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotification("Автозагрузка передач");
        } else {
            startForeground(1, new Notification());
        }

        // Publishes the stored downloads before any work, so listeners see the current state even
        // if the service stops at once.
        EchoBridge.shared.downloadsUpdatedEvent(new DownloadsUpdatedEvent(storage.getCurrentDownloadsString()));
        String token = storage.getDownloadToken();
        Long expiration_time = storage.getExpirationTime();

        if (!token.isEmpty()) {
            startDownloadSubs(token, expiration_time);
        } else {
            stopForeground(true);
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    public void startDownloadSubs(String token, Long expiration_time) {
        Log.i(TAG, "start downloads");

        // An expiration time of zero resets the auto-download time and deleted list, cancels
        // queued loads and removes files, then stops without contacting the server.
        if (expiration_time == 0) {
            //clear all
            storage.setTimeAutoDownload(0L);
            List<ProgramJs> programJsList = storage.getCurrentDownloads();
            // Deletes each AudioStorage file whose URL matches no stored current download; stored
            // automatic downloads are then removed from storage and their files deleted at 217.
            for (Download download : AudioStorage.shared.getDownloads()) {
                boolean in_memory = false;
                for (ProgramJs program : programJsList) {
                    if (program.getUrl().equals(download.getUrl())) {
                        in_memory = true;
                    }
                }
                if (!in_memory) {
                    AudioStorage.shared.removeFile(download.getUrl());
                }
            }
            storage.saveNewDeletedListPrograms(new ArrayList<String>());
            AudioStorage.shared.cancelAll();
            List<String> list = storage.removeAllAutoDownloads();
            for (String str_url : list) {
                AudioStorage.shared.removeFile(str_url);
            }

            EchoBridge.shared.downloadsUpdatedEvent(new DownloadsUpdatedEvent(storage.getCurrentDownloadsString()));
            stopForeground(true);
            stopSelf();
            return;
        }

        // Asynchronous request; each outcome that ends the run drops the foreground notification
        // and stops the service.
        NetworkService.getInstance().getEchoApi().getSubscriptions(token).enqueue(new Callback<Subscriptions>() {
            @Override
            public void onResponse(Call<Subscriptions> call, Response<Subscriptions> response) {
                if (response.isSuccessful()) {
                    // The callback runs on the main thread, where workWithSubs' synchronous
                    // requests may not run.
                    final List<Subscription> subs = response.body().getContent();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            workWithSubs(subs);
                        }
                    }).start();
                } else {
                    stopForeground(true);
                    stopSelf();
                }
            }

            @Override
            public void onFailure(Call<Subscriptions> call, Throwable t) {
                Log.i(TAG, "Error subscriptions");
                stopForeground(true);
                stopSelf();
            }
        });
    }

    /**
     * Linear scan by equals; str must not be null, or the first comparison throws.
     */
    public boolean containsInList(String str, List<String> list) {
        for (String element : list) {
            if (str.equals(element)) {
                return true;
            }
        }
        return false;
    }

    public void workWithSubs(List<Subscription> subs) {
        List<Subscription> programSubs = new ArrayList<Subscription>();
        for (Subscription sub : subs) {
            if (sub.getSubType().equals("Program")) {
                programSubs.add(sub);
            }
        }
        Log.i(TAG, "Completed subscriptions " + programSubs.size());
        Long time_to_download = storage.getAutoDownloadTime();
        List<String> deleted_urls_json = storage.getDeletedProgramsList();
        List<String> new_deleted_urls_json = new ArrayList<String>();

        List<ProgramJs> current_downloads_ProgramJs = storage.getCurrentDownloads();
        List<ProgramJs> downloadList = new ArrayList<ProgramJs>();

        //Iterate each subscription
        for (Subscription sub : programSubs) {
            //Get fresh date of a current subscription
            boolean contin = false;
            // If fresh_at is missing or doesn't parse, fresh_time stays 0, so any saved download
            // of this subscription (fresh_at at least 0) counts as up to date.
            long fresh_time = 0L;
            try {
                fresh_time = sdf.parse(sub.getDetails().getFresh_at()).getTime();
            } catch (Exception e) {

            }
            //Collect saved downloads with the same subscription id
            List<ProgramJs> savedSubDownloads = new ArrayList<ProgramJs>();

            Log.i(TAG, "in memory: " + current_downloads_ProgramJs.size());
            for (ProgramJs ld_program : current_downloads_ProgramJs) {
                if (ld_program.getId_sub() == sub.getSubId()) {
                    savedSubDownloads.add(ld_program);
                }
            }
            Log.i(TAG, "in memory from current sub: " + savedSubDownloads.size());
            try {
                //Compare fresh_date of a subscription and saved program from json

                Log.i(TAG, "11fresh sub: " + fresh_time);
                for (ProgramJs pr : savedSubDownloads) {
                    long pr_time = pr.getFresh_at();
                    // A subscription counts as current when any saved download has a fresh_at at
                    // least the subscription's own: e.g. saved 1000 against sub 1000 skips the
                    // request, while saved 900 or no saved download leaves contin false.
                    boolean fresh_true = pr_time >= fresh_time;
                    Log.i(TAG, "11continue: " + fresh_true + " | " + sub.getId());
                    if (fresh_true) {
                        contin = true;
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "11error " + e.getMessage());
            }
            //If flag contin = false - program has been updated from sub or its the first time when sub just created
            if (!contin) {
                Log.i(TAG, "load : " + contin + " | " + sub.getId());

                // Synchronous call on this worker thread; the field list limits which program
                // attributes the server returns.
                Call<String> programsCall = NetworkService.getInstance()
                        .getEchoApi().getPrograms(sub.getSubId(),"announce,approved_at,avatar,guests,has_audio,has_text,has_video,hosts,id,n_comments,n_likes,n_views,program,sound,title,type,url");
                try {
                    Response<String> programsResponse = programsCall.execute();
                    Log.i(TAG, "sib id " + sub.getSubId());
                    if (programsResponse.isSuccessful()) {
                        try {
                            Programs programs;
                            Program program;
                            String program_url;
                            // Program expects guests as an array, but the server may send false,
                            // so it is swapped for [] before Gson parses it; 359 reverses this so
                            // the stored JSON keeps the server's form.
                            String temp_json = programsResponse.body().replace("\"guests\":false", "\"guests\":[]");
                            programs = gson.fromJson(temp_json, Programs.class);
                            if (programs.getContent().size() > 0) {
                                // Only the first program in the response is considered; an empty
                                // content list moves on to the next subscription.
                                program = programs.getContent().get(0);

                            } else {
                                continue;
                            }

                            // An empty sound list throws here, and the empty catch skips this
                            // subscription.
                            program_url = program.getSound().get(0).getUrl();

                            boolean in_list = false;
                            for (ProgramJs ld_program : savedSubDownloads) {
                                if (ld_program.getUrl().equals(program_url)) {
                                    in_list = true;
                                }
                            }
                            // Deleted URLs that are still the latest program are carried into the
                            // new deleted list; deleted URLs no longer returned are dropped when
                            // the list is saved at 417.
                            boolean deleted_list = containsInList(program_url, deleted_urls_json);
                            if (deleted_list) {
                                new_deleted_urls_json.add(program_url);
                            }
                            // Old means approved before the auto-download time: with
                            // time_to_download 5000 and approved_at 4000 the difference 1000 is
                            // positive and the episode is skipped, while equal times give 0 and it
                            // is kept.
                            boolean is_old = (time_to_download - sdf.parse(program.getApprovedAt()).getTime()) > 0L;
                            if (in_list || deleted_list || is_old) {
                                continue;
                            }

                            ProgramJs programJs = new ProgramJs();
                            programJs.setDownloaded_at(sdf.format(new Date(System.currentTimeMillis())));
                            programJs.setJson(gson.toJson(program).replace("\"guests\":[]", "\"guests\":false"));
                            programJs.setSave_forever(false);
                            // Storing the subscription's fresh time lets the next run's check at
                            // 308 skip this subscription until the server reports a newer one.
                            programJs.setFresh_at(fresh_time);
                            programJs.setId_sub(sub.getSubId());
                            programJs.setUrl(program_url);
                            downloadList.add(programJs);
                        } catch (Exception e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        Log.i(TAG, " start download " +  downloadList.size());
        // The one listener set here covers every queued load; it matches each finished URL against
        // downloadList and saves that record with its finish time before publishing the updated
        // list.
        AudioStorage.shared.setListener(new AudioStorage.TotalLoadingListener() {
            @Override
            public void onLoadDidFinish(String str_url, String errorMessage) {
                try {
                    if (errorMessage == null) {
                        for (ProgramJs program : downloadList) {
                            if (program.getUrl().equals(str_url)) {
                                program.setDownloaded_at_millis(System.currentTimeMillis());
                                storage.saveDownload(program);
                                String downloads_str = storage.getCurrentDownloadsString();
                                EchoBridge.shared.downloadsUpdatedEvent(new DownloadsUpdatedEvent(downloads_str));
                            }
                        }
                    }
                    // The notification shows the remaining task count and is removed, and the
                    // service stopped, once none are left or on any error.
                    if (AudioStorage.shared.getTasksSize() == 0) {
                        stopForeground(true);
                        stopSelf();
                    } else {
                        createNotification("Автозагрузка выпусков (" + AudioStorage.shared.getTasksSize() + ")");
                    }
                } catch (Exception e) {
                    stopForeground(true);
                    stopSelf();
                }
            }
        });


        for (ProgramJs program : downloadList) {
            Log.i(TAG, " finish download start " + program.getUrl());
            // The per-file handler does nothing; saving and stopping are left to the shared
            // listener above.
            AudioStorage.shared.loadFile(program.getUrl(), new AudioStorage.LoadingHandler() {

                @Override
                public void onLoadDidFinish(String str_url, String errorMessage) {

                }
            });
        }

        // Saved after the loop, so the deleted list keeps only URLs seen during this run.
        storage.saveNewDeletedListPrograms(new_deleted_urls_json);

        // Runs before the stop checks below, so expired downloads are removed even when nothing
        // new was queued.
        syncAndUpdateDownloadsData();

        // Nothing may have been queued, in which case no listener call would remove the
        // notification or stop the service.
        if (AudioStorage.shared.getTasksSize() == 0) {
            stopForeground(true);
            stopSelf();
        }

        // Also stops when this run queued nothing, even if AudioStorage still holds tasks from
        // elsewhere.
        if (downloadList.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }


    /**
     * Creating a channel whose id already exists adds no second channel, so this may run for every
     * progress update; the fixed id 1984 lets each call replace the same notification, and errors
     * from startForeground are ignored.
     */
    private void createNotification(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = "Эхо Москвы"; // The id of the channel.

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "echoapp",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setContentText(text);

        Notification notification = mBuilder.build();
        try {
            startForeground(1984, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each URL that removeExpiredAutoDownloads returns loses its file and is recorded as deleted,
     * so a later run treats it as deleted at 348 and won't fetch it again.
     */
    void syncAndUpdateDownloadsData() {
        Long expiration_time = storage.getExpirationTime();

        List<String> urls = storage.removeExpiredAutoDownloads(expiration_time);
        for (String url: urls) {
            AudioStorage.shared.removeFile(url);
            storage.saveDeletedProgram(url);
        }

        AudioStorage.shared.getDownloads();

        String eventData = storage.getCurrentDownloadsString();
        EchoBridge.shared.downloadsUpdatedEvent(new DownloadsUpdatedEvent(eventData));
    }
}
