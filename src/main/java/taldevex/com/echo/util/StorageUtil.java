/*
 * Keeps playback and download state in one private SharedPreferences file: the current playlist,
 * the track index and progress, a JSON list of downloaded programs, a list of deleted program IDs,
 * and a few single values. Lists and playlist fields are stored as Gson JSON strings and read back
 * with matching TypeTokens, so every list change reads, modifies and rewrites the whole string.
 * Download entries are keyed by URL. Entries not flagged save_forever are auto downloads, which
 * removeAllAutoDownloads and removeExpiredAutoDownloads delete from the list, returning their
 * URLs.
 */
package taldevex.com.echo.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import taldevex.com.echo.model.Playlist;
import taldevex.com.echo.model.Track;
import taldevex.com.echo.model.program.ProgramJs;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    private Context context;
    private SharedPreferences preferences;
    /**
     * Name of the preferences file; the other constants and the Preference enum are keys inside
     * it.
     */
    private final String STORAGE = "taldevex.com.echo.player.STORAGE";
    private final String DOWNLOADS_TABLE_STORAGE = "downloads.table.storage2";
    private final String EXPIRATION_TIME = "expiration.time";
    private final String DOWNLOAD_TOKEN = "download.token";
    private final String TIME_AUTODOWNLOAD = "time.autodownload";
    private final String DELETED_AUDIOS = "deleted.last.audio";
    private final String FULL_ANIMATION_DAY = "full.animation.day";

    private Gson gson = new Gson();

    public StorageUtil(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storePlaylist(Playlist playlist) {

        // A new playlist always starts at its first track with no progress; these resets are
        // written before the playlist keys.
        storeTrackIndex(0);
        storeTrackProgress(0);

        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);

        // сохранение
        SharedPreferences.Editor editor = preferences.edit();

        // Each field is stored as JSON text, e.g. an id of 5 as "5" and a type of news as
        // "\"news\"", and loadPlaylist parses it back.
        String tracks = gson.toJson(playlist.tracks);
        editor.putString(Preference.tracks.getName(), tracks);

        String id = gson.toJson(playlist.id);
        editor.putString(Preference.id.getName(), id);

        String type = gson.toJson(playlist.type);
        editor.putString(Preference.type.getName(), type);

        editor.apply();
    }

    public Playlist loadPlaylist() {

        Log.i("Track Progress", "load playlist ");

        // Before any playlist is stored, these strings are null, and Gson returns null for null
        // input, so the returned playlist then has null tracks, id and type.
        String tracks = preferences.getString(Preference.tracks.getName(), null);
        Type tracksType = new TypeToken<ArrayList<Track>>(){}.getType();


        String id = preferences.getString(Preference.id.getName(), null);
        Type integerType = new TypeToken<Integer>(){}.getType();

        String type = preferences.getString(Preference.type.getName(), null);
        Type stringType = new TypeToken<String>(){}.getType();

        Playlist playlist = new Playlist();

        playlist.tracks = gson.fromJson(tracks, tracksType);
        playlist.id = gson.fromJson(id, integerType);
        playlist.type = gson.fromJson(type, stringType);

        return playlist;
    }

    public void storeTrackIndex(int index) {
        Log.i("Track Progress", "store track index " + index);
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Preference.index.getName(), index);
        editor.apply();
    }

    public int loadTrackIndex() {
        Log.i("Track Progress", "load track index");
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);

        return preferences.getInt(Preference.index.getName(), 0);
    }

    public void storeTrackProgress(int progress) {

        Log.i("Track Progress", "store progress: " + Preference.progress.getName() + " progress " + progress);

        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(Preference.progress.getName(), progress);
        editor.apply();
    }

    public int loadTrackProgress() {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);

        return preferences.getInt(Preference.progress.getName(), 0);
    }


    public void saveDownload(ProgramJs program) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);

        // A URL already in the list isn't added twice. Saving it again marks the stored entry
        // save_forever instead, which keeps it out of the auto-download cleanups.
        List<ProgramJs> oldDownloads = getCurrentDownloads();
        if(!containsDownload(program.getUrl(), oldDownloads)) {
            oldDownloads.add(program);
            saveNewDownloads(oldDownloads);
        } else {
            changeFlagIfFound(program.getUrl());
        }
    }

    public void removeByUrl(String url) {

        int idx = -1;

        List<ProgramJs> oldDownloads = getCurrentDownloads();
        // Keeps the last match's index, so with duplicate URLs only the last one is removed. The
        // list is rewritten even when nothing matched.
        for (int i = 0; i < oldDownloads.size(); i++) {
            ProgramJs download = oldDownloads.get(i);
            if (download.getUrl().equals(url)) {
                idx = i;
            }
        }

        if (idx != -1) {
            oldDownloads.remove(idx);
        }

        saveNewDownloads(oldDownloads);
    }

    public Boolean changeFlagIfFound(String url) {
        List<ProgramJs> oldDownloads = getCurrentDownloads();
        Boolean foundUrl = false;

        for (int i = 0;i < oldDownloads.size(); i++) {
            ProgramJs download = oldDownloads.get(i);

            // Every entry with the URL is flagged, and the return value tells whether any existed.
            if (download.getUrl().equals(url)) {
                foundUrl = true;
                download.setSave_forever(true);
            }

        }

        saveNewDownloads(oldDownloads);

        return foundUrl;
    }

    public List<String> removeAllAutoDownloads() {
        List<ProgramJs> oldDownloads = getCurrentDownloads();

        List<String> urls = new ArrayList<>();

        // Walks the list read at the start, while each removeByUrl reads and rewrites the stored
        // list, which apply() updates in memory at once. E.g. stored [A auto, B saved, C auto]
        // becomes [B, C], then [B], and [A, C] is returned.
        for (int i = 0;i < oldDownloads.size(); i++) {

            ProgramJs download = oldDownloads.get(i);

            if (!download.getSave_forever()) {
                // перезаписать стек с обновленным списком
                urls.add(download.getUrl());
                removeByUrl(download.getUrl());
                Log.i("remove all auto", "remove: " + download.getUrl());
            }

        }

        return urls;

    }

    public List<String> removeExpiredAutoDownloads(Long expirationTime) {
        List<ProgramJs> oldDownloads = getCurrentDownloads();

        Long timeDiffMillis;
        List<String> urls = new ArrayList<>();

        Long currentDate = System.currentTimeMillis();

        for (int i = 0;i < oldDownloads.size(); i++) {

            ProgramJs download = oldDownloads.get(i);

            if (!download.getSave_forever()) {

                // expirationTime and the download timestamp are both in milliseconds. E.g.
                // downloaded at 1,000 and now 4,600 gives 3,600, which an expirationTime of 3,600
                // counts as expired. An expirationTime of 0 expires every auto download.
                timeDiffMillis = currentDate - download.getDownloaded_at_millis();

                if (timeDiffMillis >= expirationTime ) {
                    urls.add(download.getUrl());
                    Log.i("Expired", "is expired: " + download.getUrl());
                }
            }

        }

        // Each URL is removed through removeByUrl, one stored rewrite per URL.
        for (String url: urls) {
            // перезаписать стек с обновленным списком
            removeByUrl(url);
        }

        return urls;

    }

    private boolean containsDownload(String url, List<ProgramJs> programs) {
        ProgramJs program;

        for (int i = 0;i < programs.size(); i++) {
            program = programs.get(i);

            if (program.getUrl().equals(url)) {
                return true;
            }

        }

        return false;
    }

    public List<ProgramJs> getCurrentDownloads() {

        // The "[]" default yields an empty list rather than null when no downloads were ever
        // saved.
        String storedDownloads = preferences.getString(DOWNLOADS_TABLE_STORAGE, "[]");

        ArrayList<ProgramJs> downloads = gson.fromJson(storedDownloads, new TypeToken<List<ProgramJs>>() {}.getType());

        Log.i("Get current downloads ", " size: " + downloads.size());

        return downloads;
    }

    public String getCurrentDownloadsString() {
        String storedDownloads = preferences.getString(DOWNLOADS_TABLE_STORAGE, "[]");

        Log.i("Current downloads string: ", storedDownloads);

        return storedDownloads;
    }

    public void saveNewDownloads(List<ProgramJs> newDownloads) {

        String storeString = gson.toJson(newDownloads, new TypeToken<List<ProgramJs>>() {}.getType());
        // apply() updates the in-memory values at once, and commit() then writes them to disk
        // before returning, so a following read sees the new list.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DOWNLOADS_TABLE_STORAGE, storeString);
        editor.apply();
        editor.commit();

    }

    public void setTimeAutoDownload(Long timeMillis) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(TIME_AUTODOWNLOAD, timeMillis);
        editor.apply();
        editor.commit();

    }

    /**
     * This time and the expiration time both default to 0 when never set.
     */
    public long getAutoDownloadTime() {
        return preferences.getLong(TIME_AUTODOWNLOAD, 0);
    }

    public Long getExpirationTime() {
        return preferences.getLong(EXPIRATION_TIME, 0);
    }

    public String getDownloadToken() {
        return preferences.getString(DOWNLOAD_TOKEN, "");
    }

    public void setExpirationTime(Long time) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(EXPIRATION_TIME, time);
        editor.apply();
        editor.commit();

    }

    public void setDownloadToken(String token) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DOWNLOAD_TOKEN, token);
        editor.apply();
        editor.commit();

    }

    public List<String> getDeletedProgramsList() {
        // Gives an empty JSON list when nothing was stored, so the caller can add to the result.
        String jsonList = preferences.getString(DELETED_AUDIOS, "[]");

        List<String> deletedProgramsList = gson.fromJson(jsonList, new TypeToken<List<String>>() {
        }.getType());

        return deletedProgramsList;
    }

    /**
     * Replaces the whole stored list, unlike saveDeletedProgram, which appends one ID.
     */
    public void saveNewDeletedListPrograms(List<String> deletedProgramsJsonList) {
        String storeString = gson.toJson(deletedProgramsJsonList, new TypeToken<List<String>>() {
        }.getType());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DELETED_AUDIOS, storeString);
        editor.apply();
        editor.commit();
    }

    public void saveDeletedProgram(String newId) {
        List<String> deletedPrograms = getDeletedProgramsList();
        Boolean contains = false;

        // The list is written back only when the ID is new, so this method adds no duplicates.
        for (String id : deletedPrograms) {
            if (newId.equals(id)) {
                contains = true;
            }
        }

        if (!contains) {
            deletedPrograms.add(newId);
            String storeString = gson.toJson(deletedPrograms, new TypeToken<List<String>>() {
            }.getType());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(DELETED_AUDIOS, storeString);
            editor.apply();
            editor.commit();
        }
    }

    public void setLastAnimationDay(int date) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(FULL_ANIMATION_DAY, date);
        editor.apply();
        editor.commit();

    }

    public int getLastAnimationDay() {

        // -1 means no day has been stored yet.
        return preferences.getInt(FULL_ANIMATION_DAY, -1);

    }

    /**
     * Keys for the playlist and track position values; each enum constant carries its preference
     * key string.
     */
    public static enum Preference {

        tracks("playlist.tracks"),
        id("playlist.id"),
        type("playlist.type"),
        index("track.index"),
        progress("track.progress");


        private String name;

        public String getName() {
            return name;
        }

        Preference(String name){
            this.name = name;
        }
    }

}
