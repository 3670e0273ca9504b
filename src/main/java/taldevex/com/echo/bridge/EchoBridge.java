/*
 * Connects a JavaScript page running in a BridgeWebView to the native Android side. setWebView
 * registers named handlers that the page calls with JSON strings. Most of them parse the request
 * with Jackson and post an EventBus event; the rest answer directly about downloads, tags,
 * permissions, connectivity or ping. The public methods go the other way: they turn native events
 * into JSONObjects and call the page's handlers, doing nothing while webView is null. A ready
 * flag, set only when the page sends the hide_splash command, holds back one push payload and one
 * reachability change until it is set. setReady then replays them. onDestroy clears that state for
 * the next page.
 */
package taldevex.com.echo.bridge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.onesignal.OneSignal;

import taldevex.com.echo.MainActivity;
import taldevex.com.echo.event.DownloadsUpdatedEvent;
import taldevex.com.echo.event.GetReachabilityEvent;
import taldevex.com.echo.event.InternalCommandEvent;
import taldevex.com.echo.event.PingEvent;
import taldevex.com.echo.event.ReachabilityDidChange;
import taldevex.com.echo.event.ReceivePushEvent;
import taldevex.com.echo.event.UserDidPressBackEvent;
import taldevex.com.echo.event.ads.BannerDidHide;
import taldevex.com.echo.event.ads.BannerDidShow;
import taldevex.com.echo.event.ads.BannerReady;
import taldevex.com.echo.event.download.AddDownloadEvent;
import taldevex.com.echo.event.download.GetDownloadsEvent;
import taldevex.com.echo.event.download.RemoveDownloadEvent;
import taldevex.com.echo.event.permission.GetPermissionsEvent;
import taldevex.com.echo.event.permission.RequestPermissonsEvent;
import taldevex.com.echo.event.player.PlayerStateDidChangeEvent;
import taldevex.com.echo.event.player.ProgressDidChangeEvent;
import taldevex.com.echo.event.player.SplashVisibilityDidChangeEvent;
import taldevex.com.echo.event.player.StateDidChangeEvent;
import taldevex.com.echo.event.player.TrackDidChangeEvent;
import taldevex.com.echo.event.playlist.AppendPlaylistEvent;
import taldevex.com.echo.event.playlist.PlaylistAddTrackEvent;
import taldevex.com.echo.event.playlist.PlaylistDeleteTrackEvent;
import taldevex.com.echo.event.playlist.PlaylistDidChangeEvent;
import taldevex.com.echo.event.playlist.PlaylistMoveTrackEvent;
import taldevex.com.echo.event.tag.AddTagsEvent;
import taldevex.com.echo.event.tag.GetAllTagsEvent;
import taldevex.com.echo.event.tag.RemoveAllTagsEvent;
import taldevex.com.echo.event.tag.RemoveTagEvent;
import taldevex.com.echo.event.user.UserDidMoveSliderEvent;
import taldevex.com.echo.event.user.UserDidPressButtonEvent;
import taldevex.com.echo.model.Download;
import taldevex.com.echo.model.InternalCommand;
import taldevex.com.echo.model.PlayerButton;
import taldevex.com.echo.model.Playlist;
import taldevex.com.echo.model.Track;
import taldevex.com.echo.model.program.ProgramJs;
import taldevex.com.echo.util.AudioStorage;
import taldevex.com.echo.util.StorageUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through the static shared instance; the download handler reaches this class through shared
 * rather than this, so handlers and shared should be the same object.
 */
public class EchoBridge {

    /**
     * Log tag for most messages written by this class.
     */
    static String TAG = "BRIDGE_TAG_ECHO";
    /**
     * Single instance created when the class loads. Other code and the add-download handler reach
     * the bridge through it.
     */
    public static EchoBridge shared = new EchoBridge();
    /**
     * Null until setWebView and again after clearWebView; every outgoing method checks it before
     * calling into the page.
     */
    public BridgeWebView webView;
    /**
     * Activity used as Context for storage, permission checks, connectivity and runOnUiThread.
     * Some handlers skip their work when it is null. isOnline and the download handlers use it
     * directly, so it must be set before the page can reach them. onDestroy clears it.
     */
    public MainActivity myAmazingHack;
    /**
     * Push payload held while the bridge is not ready. Only one is kept: a second push before
     * readiness replaces the first.
     */
    private JSONObject notificationData;
    /**
     * False until the page sends hide_splash. onDestroy resets it to false, so each new page must
     * send hide_splash again before pushes and reachability changes flow.
     */
    private Boolean ready = false;
    /**
     * Latest reachability change seen before readiness; earlier ones are overwritten and never
     * delivered.
     */
    ReachabilityDidChange reachabilityData = null;


    /**
     * Last known connectivity, written both by the get-reachability handler and by
     * reachabilityDidChange.
     */
    private Boolean isOnline = false;

    /**
     * The flag is assigned before the replays because reachabilityDidChange checks ready again;
     * replaying first would only store the value back into reachabilityData. The buffered push
     * goes to the page before the buffered reachability change.
     */
    private void setReady(Boolean state){
        ready = state;

        // этот метод просто что бы флаг поменялся ну и трай на нотификейшн;

        if (notificationData != null ) {
            receivePush(notificationData);
            // Cleared after delivery so a later call cannot send the same push twice.
            notificationData = null;
            Log.v(TAG, "setReady notificationData is NOT null");
        } else {
            Log.v(TAG, "setReady notificationData is null");
        }


        if (reachabilityData != null) {
            reachabilityDidChange(this.reachabilityData);
            // reachabilityDidChange does not clear the buffer itself, so it is cleared here after
            // the replay.
            reachabilityData = null;
        }

    }

    public Boolean isReady(){
        return ready;
    }

    /**
     * Pushes that arrive after hide_splash go straight to the page. Earlier ones are stored until
     * setReady replays them.
     */
    public void setNotificationData(JSONObject notificationData){
        if (isReady()){
            Log.v(TAG, "setNotificationData is ready");
            receivePush(notificationData);
        } else {
            Log.v(TAG, "setNotificationData is NOT ready");
            this.notificationData = notificationData;
        }
    }


    /**
     * Does no setup; handlers exist only after setWebView.
     */
    public EchoBridge() {
    }

    /**
     * Registers every handler on the given view, so the view must not be null. Registration is
     * repeated for each new view passed in.
     */
    public void setWebView(BridgeWebView webView) {
        Log.i("ТаСамаяОшибка", "set webview");
        this.webView = webView;
        prepareHandlers();
    }

    /**
     * Destroys the view and drops the reference. After this every outgoing call becomes a no-op
     * through its null check.
     */
    public void clearWebView() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
    }

    /**
     * Resets readiness, cached connectivity, the buffered reachability change and the activity,
     * then destroys the view. notificationData is left as it is, so a stored push still reaches
     * the next page once that page becomes ready.
     */
    public void onDestroy() {
        Log.i("ТаСамаяОшибка", "onDestroy bridge");
        // Any exception from tearing down the view is logged and swallowed.
        try {
            this.isOnline = false;
            this.ready = false;
            this.reachabilityData = null;
            this.myAmazingHack = null;
            clearWebView();
        } catch (Exception e) {
            Log.i("ТаСамаяОшибка", "onDestroy bridge exception");
            Log.i(TAG, "exception");
        }
    }

    /**
     * Each handler gets the raw string the page sent and a CallBackFunction that answers the page.
     * The common pattern is: parse with a fresh ObjectMapper, post an EventBus event, then reply
     * with a fixed "<handler name>: onCallBack" string. Handlers that skip the reply are noted
     * below.
     */
    private void prepareHandlers() {
        Log.i(TAG, "prepareHendlers start");
        // Expects {"playlist": {...}} and maps the inner object onto Playlist. Malformed JSON is
        // logged and no event is posted.
        this.webView.registerHandler(PlaylistDidChangeEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, PlaylistDidChangeEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode playlistNode = node.get("playlist");
                    Playlist playlist = mapper.treeToValue(playlistNode, Playlist.class);

                    Log.i(TAG, playlist.toString());
                    EventBus.getDefault().post(new PlaylistDidChangeEvent(playlist));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The only handler that checks the callback for null. The reply is outside the
                // try, so it is sent even when parsing failed.
                if (function != null) {
                    function.onCallBack(PlaylistDidChangeEvent.handlerName() + ": onCallBack");
                }
            }
        });
        // Both index and progress must be present. asInt turns non-numeric values into 0; for
        // example {"index": "x", "progress": 12} posts index 0 and progress 12.
        this.webView.registerHandler(TrackDidChangeEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, TrackDidChangeEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    Integer index = node.get("index").asInt();
                    Integer progress = node.get("progress").asInt();

                    Log.i(TAG, "index: " + index.toString());
                    Log.i(TAG, "progress: " + progress.toString());
                    EventBus.getDefault().post(new TrackDidChangeEvent(index, progress));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Sent whether or not an event was posted.
                function.onCallBack(TrackDidChangeEvent.handlerName() + ": onCallBack");
            }
        });
        // button_type must match a PlayerButton constant name exactly, since valueOf is
        // case-sensitive. An unknown name throws IllegalArgumentException, which is caught, and no
        // event is posted.
        this.webView.registerHandler(UserDidPressButtonEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, UserDidPressButtonEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    String buttonStr = node.get("button_type").asText();

                    // phone_number is optional; when it is absent the event carries null.
                    JsonNode phone_number_node = node.get("phone_number");
                    String phone_number = null;
                    if (phone_number_node != null) {
                        phone_number = phone_number_node.asText();
                    }

                    PlayerButton playerButton = PlayerButton.valueOf(buttonStr);
                    Log.i(TAG, "playerButton: " + playerButton.toString());
                    EventBus.getDefault().post(new UserDidPressButtonEvent(playerButton, phone_number));
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // Echoes the request string back to the page, not a fixed message.
                function.onCallBack(data);
            }
        });
        // Forwards the slider position as a Double taken with asDouble.
        this.webView.registerHandler(UserDidMoveSliderEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, UserDidMoveSliderEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode valueNode = node.get("value");
                    // Returning here skips the reply as well, so a request without "value" gets no
                    // callback.
                    if (valueNode == null) {
                        return;
                    }
                    Double value = valueNode.asDouble();
                    EventBus.getDefault().post(new UserDidMoveSliderEvent(value));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                function.onCallBack(UserDidMoveSliderEvent.handlerName() + ": onCallBack");
            }
        });
        // Adds one track at a position. When "track" is missing the handler returns before both
        // the event and the reply.
        this.webView.registerHandler(PlaylistAddTrackEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, PlaylistAddTrackEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {

                    JsonNode node = mapper.readTree(data);
                    JsonNode trackNode = node.get("track");
                    if (trackNode == null) {
                        return;
                    }

                    Track track = mapper.treeToValue(trackNode, Track.class);

                    // Position defaults to 0 when the page omits it.
                    Integer position = 0;
                    JsonNode positionNode = node.get("position");
                    if (positionNode != null) {
                        position = positionNode.asInt();
                    }

                    Log.i(TAG, track.toString());
                    Log.i(TAG, "position: " + position.toString());

                    EventBus.getDefault().post(new PlaylistAddTrackEvent(track, position));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                function.onCallBack(PlaylistAddTrackEvent.handlerName() + ": onCallBack");
            }
        });
        // Both "track" and "position" must be present; the event carries the mapped Track and the
        // position as given.
        this.webView.registerHandler(PlaylistDeleteTrackEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, PlaylistDeleteTrackEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode trackNode = node.get("track");
                    Track track = mapper.treeToValue(trackNode, Track.class);
                    Integer position = node.get("position").asInt();

                    Log.i(TAG, track.toString());
                    Log.i(TAG, "position: " + position.toString());

                    EventBus.getDefault().post(new PlaylistDeleteTrackEvent(track, position));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                function.onCallBack(PlaylistDeleteTrackEvent.handlerName() + ": onCallBack");
            }
        });
        // Same request shape as delete: a track plus a position. The handler only forwards them;
        // what the position means is decided by the EventBus subscriber.
        this.webView.registerHandler(PlaylistMoveTrackEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, PlaylistMoveTrackEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode trackNode = node.get("track");
                    Track track = mapper.treeToValue(trackNode, Track.class);
                    Integer position = node.get("position").asInt();

                    Log.i(TAG, track.toString());
                    Log.i(TAG, "position: " + position.toString());

                    EventBus.getDefault().post(new PlaylistMoveTrackEvent(track, position));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                function.onCallBack(PlaylistMoveTrackEvent.handlerName() + ": onCallBack");
            }
        });
        // Collects "tracks" into a list. If any element fails to map, the IOException skips the
        // post, so partial lists are never sent.
        this.webView.registerHandler(AppendPlaylistEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, AppendPlaylistEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                ArrayList<Track> tracks = new ArrayList<>();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode tracksNode = node.get("tracks");
                    // A non-array "tracks" value is ignored and an empty list is posted.
                    if (tracksNode.isArray()) {
                        for (final JsonNode objNode : tracksNode) {
                            tracks.add(mapper.treeToValue(objNode, Track.class));
                        }
                    }
                    Log.i(TAG, "tracks: " + tracks.toString());
                    EventBus.getDefault().post(new AppendPlaylistEvent(tracks));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                function.onCallBack(AppendPlaylistEvent.handlerName() + ": onCallBack");
            }
        });
        // The "command" text is mapped onto InternalCommand with valueOf. Unknown names throw and
        // are caught by the broad catch, so no event is posted. The echo reply is still sent.
        this.webView.registerHandler(InternalCommandEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, InternalCommandEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    InternalCommand command = InternalCommand.valueOf(node.get("command").asText());
                    Log.i("Test banner", "" + command);
                    switch (command) {
                        // Needs content.token and content.expirationTime. If either is missing or
                        // wrong, the inner catch drops the command with no event.
                        case download_settings:
                            try {
                                JsonNode contentNode = node.get("content");
                                String token = contentNode.get("token").asText();
                                Long expirationTime = contentNode.get("expirationTime").asLong();
                                EventBus.getDefault().post(new InternalCommandEvent(command, null, null, token, expirationTime));
                            } catch (Exception e) {
                                // do nothing
                            }
                            break;

                        // share and open use the same path. The url comes from content.url, and
                        // nothing is posted when content or url is absent.
                        case share:
                        case open:
                            JsonNode contentNode = node.get("content");
                            if (contentNode != null) {
                                JsonNode urlNode = contentNode.get("url");
                                if (urlNode != null) {
                                    String url = urlNode.asText();
                                    EventBus.getDefault().post(new InternalCommandEvent(command, null, url, null, null));
                                }
                            }
                            break;
                        // Marks the bridge ready before posting. Any buffered push and
                        // reachability change therefore reach the page before subscribers hear
                        // that the splash is hidden.
                        case hide_splash:
                            setReady(true);
                            EventBus.getDefault().post(new InternalCommandEvent(command));
                            break;
                        case user_navigate_page:
                            // Unlike share and open, the page name is read from a top-level "page"
                            // field rather than from content.
                            JsonNode pageNode = node.get("page");
                            if (pageNode != null) {
                                String page = pageNode.asText();
                                if (page != null) {
                                    EventBus.getDefault().post(new InternalCommandEvent(command, page, null, null, null));
                                }
                            }
                            break;
                        // Every other command is posted with no payload.
                        default:
                            EventBus.getDefault().post(new InternalCommandEvent(command));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                function.onCallBack(data);
            }
        });
        // Expects {"url": ..., "json": ...}. The reply is sent later from the branches below, not
        // at the end of the handler.
        this.webView.registerHandler(AddDownloadEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, AddDownloadEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    final String url = node.get("url").asText();
                    // Read with asText, so "json" has to be sent as a JSON string; a nested object
                    // gives Jackson's empty text for container nodes.
                    final String json = node.get("json").asText();
                    Log.i(TAG, "add download url: " + url);
                    Log.i(TAG, "add download json: " + json);
                    final StorageUtil storageUtil = new StorageUtil(myAmazingHack);
                    // A true result is treated as "already stored": no file is fetched and the
                    // page is told it succeeded.
                    boolean alreadyDownloaded = storageUtil.changeFlagIfFound(url);
                    Log.i(TAG, "add download already " + alreadyDownloaded);

                    // Replies {"success": true} at once, then pushes the current downloads list to
                    // the page.
                    if (alreadyDownloaded) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("success", true);
                            function.onCallBack(object.toString());
                            final String downloads = storageUtil.getCurrentDownloadsString();
                            EchoBridge.shared.downloadsUpdatedEvent(new DownloadsUpdatedEvent(downloads));
                        } catch (Exception e) {
                        }

                    } else {

                        // Fetches the file asynchronously. A null error means success, which
                        // triggers saving the record, pushing the updated list, and then replying.
                        AudioStorage.shared.loadFile(url, new AudioStorage.LoadingHandler() {
                            @Override
                            public void onLoadDidFinish(String filepath, String error) {
                                Log.i("DOWNLOAD MANAGER", "error: " + error);
                                JSONObject object = new JSONObject();
                                try {
                                    if (error == null) {
                                        // Formats local device time with seconds and no zone
                                        // offset, for example 9:05 in the morning as
                                        // "...T09:05:00".
                                        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        ProgramJs programJS = new ProgramJs();
                                        // The formatted time and the millisecond value come from
                                        // separate clock reads, so they can differ by a few
                                        // milliseconds.
                                        programJS.setDownloaded_at(mDateFormat.format(new Date(System.currentTimeMillis())));
                                        programJS.setJson(json);
                                        programJS.setDownloaded_at_millis(System.currentTimeMillis());
                                        // New downloads are saved with save_forever true and
                                        // id_sub -1, and keep the page's json and the url.
                                        programJS.setSave_forever(true);
                                        programJS.setId_sub(-1);
                                        programJS.setUrl(url);
                                        StorageUtil storageUtil = new StorageUtil(myAmazingHack);
                                        storageUtil.saveDownload(programJS);
                                        final String downloads = storageUtil.getCurrentDownloadsString();
                                        EchoBridge.shared.downloadsUpdatedEvent(new DownloadsUpdatedEvent(downloads));
                                        // error is null in this branch, so this stores true.
                                        object.put("success", error == null);
                                        function.onCallBack(object.toString());
                                    } else {
                                        // On a load error the page receives {"success": false} and
                                        // no record is saved.
                                        object.put("success", false);
                                        storageUtil.getCurrentDownloadsString();
                                        function.onCallBack(object.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Removes the file, its stored record, and records the url as deleted, in that order. No
        // reply is sent to the page.
        this.webView.registerHandler(RemoveDownloadEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, RemoveDownloadEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    String url = node.get("url").asText();
                    Log.i(TAG, "remove download url: " + url);
                    StorageUtil storageUtil = new StorageUtil(myAmazingHack);
                    AudioStorage.shared.removeFile(url);
                    storageUtil.removeByUrl(url);
                    storageUtil.saveDeletedProgram(url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Answers synchronously with the serialized list from AudioStorage.
        this.webView.registerHandler(GetDownloadsEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, GetDownloadsEvent.handlerName() + ": " + data);
                ArrayList<Download> downloads = AudioStorage.shared.getDownloads();
                function.onCallBack(new GetDownloadsEvent(downloads).downloadsJSON());
            }
        });

        // Recomputes connectivity, caches it in isOnline, and replies {"online": true|false}. If
        // building the JSON fails, whatever the object holds is still sent.
        this.webView.registerHandler(GetReachabilityEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i("Handler queue", "get-reachability");
                Log.i(TAG, GetReachabilityEvent.handlerName() + ": " + data);
                JSONObject object = new JSONObject();
                try {
                    isOnline = isOnline();
                    object.put("online", isOnline);
                    function.onCallBack(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                    function.onCallBack(object);
                }
            }
        });
        // Lets the page write into logcat. No reply.
        this.webView.registerHandler("log", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, "log: " + data);
            }
        });
        // Forwards the whole request body to OneSignal as the tag object after a 3000 ms (3
        // second) delay. new Handler() binds to the looper of the calling thread.
        this.webView.registerHandler(AddTagsEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, AddTagsEvent.handlerName() + ": " + data);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A body that is not a JSON object throws JSONException, which is
                            // caught, so no tags are sent. The OneSignal result is ignored and the
                            // page gets no reply.
                            OneSignal.sendTags(new JSONObject(data), new OneSignal.ChangeTagsUpdateHandler() {
                                @Override
                                public void onSuccess(JSONObject inResponse) {

                                }

                                @Override
                                public void onFailure(OneSignal.SendTagsError error) {

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, 3000);

            }
        });
        // Deletes the single tag named by "key" and returns silently when the key is absent. The
        // OneSignal result is ignored, and there is no reply.
        this.webView.registerHandler(RemoveTagEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, RemoveTagEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode keyNode = node.get("key");
                    if (keyNode == null) {
                        return;
                    }
                    String tagName = node.get("key").asText();
                    OneSignal.deleteTag(tagName, new OneSignal.ChangeTagsUpdateHandler() {
                        @Override
                        public void onSuccess(JSONObject inResponse) {

                        }

                        @Override
                        public void onFailure(OneSignal.SendTagsError error) {

                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
        });
        this.webView.registerHandler(RemoveAllTagsEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, RemoveAllTagsEvent.handlerName() + ": " + data);
                // Fetches the current tags and sends every key back with an empty string, so
                // {"a":"1","b":"2"} becomes {"a":"","b":""}. A null tag set stops here with
                // nothing sent. No reply.
                OneSignal.getTags(new OneSignal.GetTagsHandler() {
                    @Override
                    public void tagsAvailable(JSONObject tags) {
                        if (tags == null) {
                            return;
                        }
                        JSONObject empty_tags = new JSONObject();
                        for (Iterator<String> iter = tags.keys(); iter.hasNext(); ) {
                            String clearTag = iter.next();
                            try {
                                empty_tags.put(clearTag, "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        OneSignal.sendTags(empty_tags, new OneSignal.ChangeTagsUpdateHandler() {
                            @Override
                            public void onSuccess(JSONObject inResponse) {

                            }

                            @Override
                            public void onFailure(OneSignal.SendTagsError error) {

                            }
                        });
                    }
                });
            }
        });
        // Runs only while the activity is set. getTags is started on the UI thread and its result
        // is answered on the UI thread too. If the activity is gone at either step the page never
        // gets a reply.
        this.webView.registerHandler(GetAllTagsEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(final String data, final CallBackFunction function) {
                Log.i(TAG, GetAllTagsEvent.handlerName() + ": " + data);
                if (myAmazingHack != null) {
                    myAmazingHack.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OneSignal.getTags(new OneSignal.GetTagsHandler() {
                                @Override
                                public void tagsAvailable(final JSONObject tags) {
                                    if (myAmazingHack != null) {
                                        myAmazingHack.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only logs whether this runs on the main looper; it
                                                // does not change behaviour.
                                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                                    Log.i(TAG, "IS MAIN THREAD");
                                                }
                                                Log.i(TAG, "tagsAvailable.GetAllTagsEvent: " + tags.toString());
                                                function.onCallBack(tags.toString());
                                            }
                                        });

                                    }

                                }
                            });
                        }
                    });
                }

            }
        });
        // Needs "host"; without it the handler returns with no reply. ping blocks until the
        // process exits, so it runs on a new thread, and the {"success": bool} reply returns
        // through runInMain.
        this.webView.registerHandler(PingEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                Log.i(TAG, PingEvent.handlerName() + ": " + data);
                Log.i("Test ping", "test");
                ObjectMapper mapper = new ObjectMapper();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode hostNode = node.get("host");
                    if (hostNode == null) {
                        return;
                    }
                    final String host = hostNode.asText();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean status = false;
                            try {
                                status = executeCommand(host); // True means success
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            JSONObject response = new JSONObject();
                            try {
                                response.put("success", status);
                            } catch (JSONException e) {
                            }
                            runInMain(function, response);
                        }
                    };
                    new Thread(runnable).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // On API 23 and above, with an activity, it reports only those of the four permissions
        // that are granted. Below API 23, or with no activity, all four names are reported. The
        // reply is {"permissions": [...]}.
        this.webView.registerHandler(GetPermissionsEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.i(TAG, GetPermissionsEvent.handlerName() + ": " + data);
                List<String> permissions = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && myAmazingHack != null) {
                    int readPhoneState = ContextCompat.checkSelfPermission(myAmazingHack, Manifest.permission.READ_PHONE_STATE);
                    int readExternalStorage = ContextCompat.checkSelfPermission(myAmazingHack, Manifest.permission.READ_EXTERNAL_STORAGE);
                    int callPhone = ContextCompat.checkSelfPermission(myAmazingHack, Manifest.permission.CALL_PHONE);
                    int sendSms = ContextCompat.checkSelfPermission(myAmazingHack, Manifest.permission.SEND_SMS);

                    if (readPhoneState == PackageManager.PERMISSION_GRANTED) {
                        permissions.add("READ_PHONE_STATE");
                    }
                    if (readExternalStorage == PackageManager.PERMISSION_GRANTED) {
                        permissions.add("READ_EXTERNAL_STORAGE");
                    }
                    if (callPhone == PackageManager.PERMISSION_GRANTED) {
                        permissions.add("CALL_PHONE");
                    }
                    if (sendSms == PackageManager.PERMISSION_GRANTED) {
                        permissions.add("SEND_SMS");
                    }
                } else {
                    permissions.add("READ_PHONE_STATE");
                    permissions.add("READ_EXTERNAL_STORAGE");
                    permissions.add("CALL_PHONE");
                    permissions.add("SEND_SMS");
                }
                JSONObject jsonObject = new JSONObject();
                JSONArray permissionsJson = new JSONArray(permissions);

                try {
                    jsonObject.put("permissions", permissionsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                function.onCallBack(jsonObject);
            }
        });
        // Collects the "permissions" strings and hands both the list and the callback to the
        // activity, which answers the page. A missing array gets an error string. A non-array
        // value passes an empty list. With no activity there is no reply.
        this.webView.registerHandler(RequestPermissonsEvent.handlerName(), new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                Log.i(TAG, RequestPermissonsEvent.handlerName() + ": " + data);
                ObjectMapper mapper = new ObjectMapper();
                List<String> permissions = new ArrayList<>();
                try {
                    JsonNode node = mapper.readTree(data);
                    JsonNode requestPermissionsNode = node.get("permissions");
                    if (requestPermissionsNode == null) {
                        function.onCallBack("Can't find permissions array");
                        return;
                    }
                    if (requestPermissionsNode.isArray()) {
                        for (final JsonNode objNode : requestPermissionsNode) {
                            String permission = objNode.asText();
                            permissions.add(permission);
                        }
                    }
                    Log.i(TAG, "requestPermissions: " + permissions.toString());
                    if (myAmazingHack != null) {
                        myAmazingHack.requestPermissions(permissions, function);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        Log.i(TAG, "prepareHendlers end");
    }

    /**
     * Delivers the reply on the UI thread. If the activity is null, the reply is dropped.
     */
    private void runInMain(final CallBackFunction function, final JSONObject response) {
        if (myAmazingHack != null) {
            myAmazingHack.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    function.onCallBack(response);
                }
            });
        }
    }

    /**
     * Sends {"visibility": ...} to the page and ignores its reply.
     */
    public void splashVisibilityChange(SplashVisibilityDidChangeEvent event) {
        try {
            JSONObject object = new JSONObject();
            object.put("visibility", event.visibility);
            if (this.webView != null) {
                this.webView.callHandler(SplashVisibilityDidChangeEvent.handlerName(), object, new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {"playlist": {...}, "current": {"track": ..., "progress": ...}}. If building the JSON
     * throws, the partly filled object is still sent.
     */
    public void stateDidChange(StateDidChangeEvent event) {
        JSONObject object = new JSONObject();
        try {
            object.put("playlist", event.playlist.toJSONObject());
            JSONObject current = new JSONObject();
            current.put("track", event.track);
            current.put("progress", event.progress);
            object.put("current", current);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, StateDidChangeEvent.handlerName() + ": " + object.toString());
        if (this.webView != null) {
            this.webView.callHandler(StateDidChangeEvent.handlerName(), object, new CallBackFunction() {
                @Override
                public void onCallBack(JSONObject data) {

                }

                @Override
                public void onCallBack(String data) {
                    Log.i(TAG, StateDidChangeEvent.handlerName() + " onCallBack");
                }
            });
        }
    }

    /**
     * Sends {"value": ...}, but skips the call while webView.wasPaused is set, so progress updates
     * are dropped rather than queued.
     */
    public void progressDidChange(ProgressDidChangeEvent event) {
        try {
            JSONObject object = new JSONObject();
            object.put("value", event.value);
            if (this.webView != null && !(this.webView.wasPaused)) {
                this.webView.callHandler(ProgressDidChangeEvent.handlerName(), object, new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers in this class pass the string from getCurrentDownloadsString, so the page receives
     * it as a JSON string under "downloads". Updates are dropped while the view is paused.
     */
    public void downloadsUpdatedEvent(DownloadsUpdatedEvent event) {
        try {
            JSONObject object = new JSONObject();
            object.put("downloads", event.downloads);

            if (this.webView != null && !(this.webView.wasPaused)) {
                this.webView.callHandler(DownloadsUpdatedEvent.handlerName(), object, new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the page a banner is ready, with an empty payload. Any exception is logged and
     * swallowed.
     */
    public void onBannerReady(BannerReady bannerReady) {
        try {
            if (this.webView != null) {
                this.webView.callHandler(BannerReady.handlerName(), new JSONObject(), new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same empty-payload call, for the banner being hidden.
     */
    public void onBannerDidHide(BannerDidHide bannerDidHide) {
        try {
            if (this.webView != null) {
                this.webView.callHandler(BannerDidHide.handlerName(), new JSONObject(), new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same empty-payload call, for the banner being shown.
     */
    public void onBannerDidShow(BannerDidShow bannerDidShow) {
        try {
            if (this.webView != null) {
                this.webView.callHandler(BannerDidShow.handlerName(), new JSONObject(), new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the state strings in order into {"player_states": [...]}. For example, states a and b
     * become ["a","b"].
     */
    public void playerStateDidChange(PlayerStateDidChangeEvent event) {
        try {
            JSONArray states = new JSONArray();
            for (String state : event.playerStates) {
                states.put(state);
            }
            JSONObject object = new JSONObject();
            object.put("player_states", states);
            Log.i(TAG, PlayerStateDidChangeEvent.handlerName() + ": " + object.toString());
            if (this.webView != null) {
                this.webView.callHandler(PlayerStateDidChangeEvent.handlerName(), object, new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {
                        Log.i(TAG, PlayerStateDidChangeEvent.handlerName() + " onCallBack");
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before readiness only the newest change is stored for setReady to replay. After readiness
     * the value is cached in isOnline and sent as {"online": ...}.
     */
    public void reachabilityDidChange(ReachabilityDidChange reachabilityDidChange) {

        if (!this.ready) {
            this.reachabilityData = reachabilityDidChange;
            return;
        }
        try {
            Log.i("Test ping", "status send: " + reachabilityDidChange.value);
            JSONObject object = new JSONObject();
            object.put("online", reachabilityDidChange.value);
            isOnline = reachabilityDidChange.value;

            Log.i(TAG, ReachabilityDidChange.handlerName() + ": " + object.toString());
            if (this.webView != null) {
                this.webView.callHandler(ReachabilityDidChange.handlerName(), object, new CallBackFunction() {
                    @Override
                    public void onCallBack(JSONObject data) {

                    }

                    @Override
                    public void onCallBack(String data) {
                        Log.i(TAG, ReachabilityDidChange.handlerName() + " onCallBack");
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lets the caller run the native back action when the page's reply allows it.
     */
    public interface IBackPressed {
        void handleNative();
    }

    /**
     * Asks the page whether native back handling should run. The decision comes only from the
     * page's reply, so with no webView, or no reply, handleNative is never called.
     */
    public void onBackPressed(final IBackPressed callBack) {
        Log.i(TAG, UserDidPressBackEvent.handlerName());
        if (this.webView != null) {
            this.webView.callHandler(UserDidPressBackEvent.handlerName(), "", new CallBackFunction() {
                @Override
                public void onCallBack(JSONObject data) {

                }

                @Override
                public void onCallBack(String data) {
                    Log.i(TAG, UserDidPressBackEvent.handlerName() + " onCallBack");
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // Defaults to true, so an object reply without "handle_native" still runs
                        // the native action.
                        Boolean needHandle = true;
                        JsonNode dataNode = mapper.readTree(data);
                        if (dataNode == null) {
                            if (data.equals("false") || data.equals("true")) {
                                data = "{" + data + "}";
                                dataNode = mapper.readTree(data);
                                needHandle = dataNode.asBoolean();
                            }
                        } else if (dataNode.isBoolean()) {
                            needHandle = dataNode.asBoolean();
                        } else {
                            // For an object reply, {"handle_native": false} suppresses native
                            // handling and {"handle_native": true} allows it.
                            JsonNode handleNativeNode = dataNode.get("handle_native");
                            if (handleNativeNode != null) {
                                needHandle = handleNativeNode.asBoolean();
                            }
                        }
                        if (needHandle) {
                            callBack.handleNative();
                        }
                    } catch (IOException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends the push payload unchanged. It does not check ready, so callers decide when to send
     * it.
     */
    private void receivePush(JSONObject pushNotificationData) {
        Log.i(TAG, ReceivePushEvent.handlerName() + ": " + pushNotificationData);
        if (this.webView != null) {
            this.webView.callHandler(ReceivePushEvent.handlerName(), pushNotificationData, new CallBackFunction() {
                @Override
                public void onCallBack(JSONObject data) {

                }

                @Override
                public void onCallBack(String data) {
                    Log.i(TAG, ReceivePushEvent.handlerName() + " onCallBack");
                }
            });
        }
    }


    /**
     * Returns true only when an active network exists, is available, and is connected or
     * connecting. It returns false when there is no active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) myAmazingHack.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

                /* Checking if device is connected or not */
        if (netInfo != null && netInfo.isAvailable()
                && netInfo.isConnectedOrConnecting()) {

            return true;
        }

        return false;
    }

    /**
     * Called only from the ping handler's background thread, because it blocks until the ping
     * process exits.
     */
    private boolean executeCommand(String address) {

        System.out.println("executeCommand");
        // The host is trimmed first, so " -x" is also refused by the check below.
        String host = address.trim();
        if (host.startsWith("-")) {
            return false;
        }
        Runtime runtime = Runtime.getRuntime();
        int mExitValue = -1;
        try {
            // host is passed as a single argument and never starts with '-', so it cannot add extra ping options
            Process mIpAddrProcess = runtime.exec(new String[]{"/system/bin/ping", "-c", "1", host});
            // Blocks until the single ping finishes. An interrupt or an exec failure returns
            // false.
            mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue " + mExitValue);
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
            return false;
        }
        // Only exit code 0 counts as reachable. The initial -1 never reaches this line, because
        // each failure path returns false earlier.
        return mExitValue == 0;
    }

}
