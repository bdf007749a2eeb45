/*
 * Keeps a map of cached audio items and their states inside an Android service, and hands the
 * heavy work to three other services: FileDownloader fetches files, AudioCacheSaver writes the map
 * to a named cache file, and AudioCacheLoader reads one back. Requests arrive either through the
 * bound binder's AudioCache methods or as start-command actions. Results come back as
 * package-restricted broadcasts caught by three inner receivers, which update the map and
 * rebroadcast AudioCache events. savingFileName and loadingFileName match each reply to the
 * request this service started, and pendingFileName holds a cache file to load once the current
 * save finishes.
 */
package com.jaldelio.abuchaarikhwan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Name of the cache file whose contents are in cacheMap; set only when a load succeeds, and
     * while empty queueSave loads directly instead of saving first.
     */
    private String cacheFileName = "";
    /**
     * Cache file currently handed to AudioCacheSaver; saver replies naming any other file are
     * ignored, and saveCache refuses to start a second save of this same name until a reply clears
     * it.
     */
    private String savingFileName;
    /**
     * Cache file currently handed to AudioCacheLoader; loader replies naming any other file are
     * ignored and loadCache skips a repeat request for it. Null until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * Cache file to load once the running save replies, whatever its outcome; cleared when that
     * load starts or when the same file finishes loading.
     */
    private String pendingFileName = "";
    private boolean saving;
    /**
     * True from starting a load until the loader replies; queueSave reads it to decide whether the
     * current cache can stand.
     */
    private boolean loading;

    /**
     * The three receivers are registered in onCreate and unregistered and nulled in onDestroy; the
     * null checks there keep each registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Replaced wholesale when a load succeeds and set to null in onDestroy, which is why each
     * delegating method checks it for null.
     */
    private AudioCache cacheMap = new AudioCacheMap();
    /**
     * Optional callback for a bound client, called after the status broadcast for each change the
     * map reports.
     */
    private StatusListener listener;

    private final Handler handler = new Handler();

    /**
     * Turns FileDownloader broadcasts into map state, keyed by the FROM_URI extra; a missing or
     * empty URI, or one the map does not contain, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cacheMap.contains(fileName))
                    return;

                String path = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH");
                // Status goes to DOWNLOADING, then the event is rebroadcast with the target path
                // under the AudioCache action.
                cacheMap.setStatus(fileName, CacheItem.CacheState.DOWNLOADING);
                sendVerboseBroadcast("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.DOWNLOADING",
                        fileName, path);
            }

            // A plain if rather than else-if, but the action can equal only one string, so at most
            // one branch runs.
            if ("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cacheMap.contains(fileName))
                    return;

                String path = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH");
                // Marking the item complete before changing its status means a listener fired by
                // the DOWNLOADED change already sees the item as complete.
                cacheMap.setComplete(fileName, true);
                cacheMap.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
                // Autoplay is carried through unchanged from the downloader to the AudioCache
                // DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", false);
                sendVerboseBroadcast("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.DOWNLOADED",
                        fileName, path, autoplay);
            }
            else if ("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cacheMap.contains(fileName))
                    return;
                // Only the status changes here; the map's listener is what produces the
                // STATUS_CHANGE broadcast.
                cacheMap.setStatus(fileName, CacheItem.CacheState.CANCELLED);
            }
            else if ("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
                if (fileName == null || fileName.length() <= 0 || !cacheMap.contains(fileName))
                    return;
                cacheMap.setStatus(fileName, CacheItem.CacheState.ERROR);
                // A non-empty downloader message is forwarded in the error broadcast; otherwise a
                // generic error with an empty FILE extra is sent.
                String errorMessage = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    sendErrorBroadcast(errorMessage);
                else
                    sendErrorBroadcast();
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; every outcome for the current save ends it and, if a switch
     * was queued, starts loading the pending cache file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
                if (cacheFile == null || !cacheFile.equals(savingFileName)) // we didn't send this so ignore it
                    return;
                sendVerboseBroadcast("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.SAVED", cacheFile);
                // Clearing the save state before loading lets a later save of the same name go
                // ahead instead of being refused by saveCache.
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // loadCache itself clears pendingFileName only when it starts a load; the next
                    // line clears it in every case, including when that file is already loading.
                    loadCache(pendingFileName); // load the new one
                    pendingFileName = "";
                }
            }
            else if ("com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
                if (cacheFile == null || !cacheFile.equals(savingFileName)) // we didn't send this so ignore it
                    return;
                // A cancelled save still releases the pending switch, so the next cache loads even
                // though the old one was not written.
                sendCancelledBroadcast(cacheFile);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName); // load the new one
                    pendingFileName = "";
                }
            }
            else if ("com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
                if (cacheFile == null || !cacheFile.equals(savingFileName)) // we didn't send this so ignore it
                    return;
                // The generic error carries an empty FILE extra, so listeners cannot tell which
                // cache file failed to save.
                sendErrorBroadcast();
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName); // load the new one
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies; only LOADED swaps in the new map and cache name, while
     * CANCELLED and ERROR leave the current map and cacheFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
                if (cacheFile == null || !cacheFile.equals(loadingFileName)) // we didn't send this so ignore it
                    return;
                AudioCacheService.this.cacheFileName = cacheFile; // we're changing caches so set it now
                // The map is replaced by the one parcelled in the reply; the old map, with the
                // listener attached in onCreate, is dropped.
                cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.jaldelio.abuchaarikhwan.extra.AUDIO_CACHE");
                // If the same file was queued again while loading, that request is already
                // satisfied.
                if (cacheFile.equals(pendingFileName))
                    pendingFileName = "";
                // Attaches the same forwarding as onCreate to the new map, so its status changes
                // keep producing STATUS_CHANGE broadcasts and listener calls.
                cacheMap.setListener(new AudioCache.StatusListener() {
                    @Override
                    public void onStatusChanged(String fileName, CacheItem.CacheState state) {
                        sendStatusBroadcast(fileName, state);
                        if (listener != null) listener.onStatusChanged(fileName, state);
                    }
                });
                sendVerboseBroadcast("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.LOADED", cacheFile);
                // Load state is cleared last, after the map and listener are in place and LOADED
                // has been sent.
                loading = false;
                loadingFileName = "";
            }
            else if ("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
                if (cacheFile == null || !cacheFile.equals(loadingFileName)) // we didn't send this so ignore it
                    return;
                // The old cache stays active, so cacheFileName still names the file the map came
                // from.
                sendCancelledBroadcast(cacheFile);
                loading = false;
                loadingFileName = "";
            }
            else if ("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
                if (cacheFile == null || !cacheFile.equals(loadingFileName)) // we didn't send this so ignore it
                    return;
                sendErrorBroadcast();
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Android creates the service through this no-argument constructor; setup happens in onCreate.
     */
    public AudioCacheService() {
    }

    /**
     * Like the other AudioCache methods below, this forwards to the current map and falls back to
     * an empty value once onDestroy has set it to null.
     */
    @Override
    public final CacheItem getItem(String fileName) {
        if (cacheMap != null)
            return cacheMap.getItem(fileName);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cacheMap != null)
            return cacheMap.getCacheDirPath();
        else
            return "";
    }

    /**
     * Only one listener is kept; a new call replaces the previous one and null removes it.
     */
    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setSize(String uri, int size) {
        if (cacheMap != null)
            cacheMap.setSize(uri, size);
    }

    @Override
    public final void setSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setSizeAndStatus(uri, size, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cacheMap != null)
            cacheMap.setPath(uri, path);
    }

    @Override
    public final void setComplete(String uri, boolean complete) {
        if (cacheMap != null)
            cacheMap.setComplete(uri, complete);
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * missing map, an empty URI or unavailable storage. Example: overwrite false, uri cached and
     * its file present gives READY, an ALREADY_IN_CACHE broadcast and true without any download.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return false;
        // Being marked cached is not enough; if the file has gone from disk the method falls
        // through and downloads it again.
        if (!overwrite && cacheMap.isCached(uri)) {
            String path = cacheMap.getCachePath(uri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Restricting the broadcast to this package keeps it inside the app.
                intent.setPackage(getPackageName());
                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", uri);
                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH", path);
                intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        if (CacheSettings.isStorageAvailable()) {
            // QUEUED is set before FileDownloader starts; DOWNLOADING follows only when the
            // downloader's broadcast reaches FileDownloaderReceiver.
            cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
            File path = new File(cacheMap.getCacheDirPath());
            // Creates the cache directory and any missing parents; the result is not checked.
            path.mkdirs();

            // The path is allocated and recorded in the map first so that getCachePath below
            // returns it for the TO_PATH extra.
            String filePath = cacheMap.allocatePath(uri);
            cacheMap.setPath(uri, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", uri);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH", cacheMap.getCachePath(uri));
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.jaldelio.abuchaarikhwan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            // Progress and outcome return as FileDownloader broadcasts handled by
            // FileDownloaderReceiver.
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL request to FileDownloader; QUEUED items and every
     * other status are left alone, and the outcome arrives later as a CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if (status == CacheItem.CacheState.QUEUED) {
            // queued downloads are left as they are
        }
        else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.jaldelio.abuchaarikhwan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false when there is nothing cached to delete or storage is unavailable; otherwise
     * true, even before an asynchronous delete has finished, whose result is reported only by
     * DELETED or ERROR broadcasts.
     */
    public final boolean deleteCached(final String uri) {

        if (cacheMap == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable() || !cacheMap.isCached(uri))
            return false;

        final String path = cacheMap.getCachePath(uri);
        // An empty recorded path returns true with the map left as it was.
        if (path == null || path.length() <= 0)
            return true;

        File file = new File(path);
        if (file.exists()) {
            // FileDeleteTask removes the file off the calling thread and reports through this
            // callback, which may run after the service is destroyed.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback(){
                @Override
                public void onDeleteResult(boolean result) {
                    // After onDestroy there is no map left to update.
                    if (cacheMap == null)
                        return;
                    if (result) {
                        // After a successful delete the item is no longer complete and goes back
                        // to READY, so a later download fetches it again.
                        cacheMap.setComplete(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        sendVerboseBroadcast("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.DELETED", uri, path);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The error text is formatted with the path, while the FILE extra carries
                        // the URI.
                        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.ERROR_MESSAGE", AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILE", uri);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }

                }
            });
            deleteTask.execute(path);
        }
        else {
            // The file is already gone, so the map is brought in line at once and no broadcast
            // besides the status change is sent.
            cacheMap.setComplete(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public final boolean contains(String fileName) {
        if (cacheMap != null)
            return cacheMap.contains(fileName);
        else
            return  false;
    }

    @Override
    public final boolean isCached(String fileName) {
        if (cacheMap != null)
            return cacheMap.isCached(fileName);
        else
            return  false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fileName) {
        if (cacheMap != null)
            return cacheMap.getStatus(fileName);
        else
            return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getCachePath(String fileName) {
        if (cacheMap != null)
            return cacheMap.getCachePath(fileName);
        else
            return "";
    }


    @Override
    public final String getFileName(String uri) {
        if (cacheMap != null)
            return cacheMap.getFileName(uri);
        else
            return "";
    }

    @Override
    public final String allocatePath(String uri) {
        if (cacheMap != null)
            return cacheMap.allocatePath(uri);
        else
            return "";
    }

    /**
     * Generic error with an empty FILE extra, used where no file or message is known.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILE", "");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * FROM_URI and TO_PATH form is used for per-download events such as DOWNLOADING and DELETED.
     */
    void sendVerboseBroadcast(String action, String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", fileName);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Same as the two-extra form plus AUTOPLAY, used for DOWNLOADED.
     */
    void sendVerboseBroadcast(String action, String fileName, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI", fileName);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.TO_PATH", path);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * FILENAME form is used for cache-file events, SAVED and LOADED.
     */
    void sendVerboseBroadcast(String action, String fileName) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The string goes in the FILE extra; from FileDownloaderReceiver it is the downloader's error
     * message rather than a file name.
     */
    void sendErrorBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, not as the enum value.
     */
    final void sendStatusBroadcast(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.jaldelio.abuchaarikhwan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.STATUS", status.name());
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name, a destroyed service or a file already loading; otherwise
     * records the load before starting AudioCacheLoader, so its reply can be matched in
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(final String cacheFile) {
        if (cacheFile == null || cacheFile.length() <= 0 || cacheMap == null || cacheFile.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME", cacheFile);
        loading = true;
        loadingFileName = cacheFile;
        startService(intent);
        if (cacheFile.equals(pendingFileName))
            pendingFileName = ""; // no longer pending
    }

    // switches to another cache file, saving the current one first
    public final void queueSave(String cacheFile) {
        if (cacheFile.length() <=0)
            return;
        // With no cache loaded yet there is nothing to save, so the requested file is loaded
        // straight away.
        if (cacheFileName == null || cacheFileName.length() == 0) { // first time loading so let's do it
            loadCache(cacheFile);
        }
        // The current cache stands only while no load is under way to replace it; otherwise it is
        // saved and then loaded again in that load's place.
        else if (cacheFile.equals(cacheFileName) && !loading) {

            // The requested file is already the active cache with no load under way, so any queued
            // switch is dropped.
            pendingFileName = ""; // no longer pending
        }
        else {
            // Example: with a.dat active, queueSave("b.dat") sets pending to b.dat and saves
            // a.dat; the saver's reply then calls loadCache("b.dat").
            pendingFileName = cacheFile;
            saveCache(cacheFileName); // save the old one
        }
    }

    /**
     * Skips an empty name, a destroyed service or a save of the file already being saved; the map
     * goes to AudioCacheSaver as a parcelable extra, which needs the cast to AudioCacheMap.
     */
    private void saveCache(String cacheFile) {
        if (cacheFile != null && cacheFile.length() > 0 && cacheMap != null && !cacheFile.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            intent.putExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME", cacheFile);
            saving = true;
            savingFileName = cacheFile;
            startService(intent);
        }
    }

    /**
     * Every bind returns a LocalBinder around this service, through which clients call the
     * AudioCache methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it; earlier versions register it without that flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Makes sure a real map exists, attaches the forwarding listener and registers each receiver
     * once, resetting the matching save or load state as it does.
     */
    @Override
    public void onCreate() {
        // The EMPTY map is treated like no map and replaced with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        cacheMap.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheState state) {
                sendStatusBroadcast(fileName, state);
                if (listener != null) listener.onStatusChanged(fileName, state);
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, receiverFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, receiverFilter);
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.jaldelio.abuchaarikhwan.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, receiverFilter);
                loading = false;
                loadingFileName = "";
            }
        }

    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches start actions; START and SET_ITEM do nothing, and START_NOT_STICKY means the
     * system does not restart the service to redeliver work after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jaldelio.abuchaarikhwan.AudioCache.action.START")) {
        }
        else if (action.equals("com.jaldelio.abuchaarikhwan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to the same default cache file name when none is
            // given.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.jaldelio.abuchaarikhwan_cache.dat";

            saveCache(fileName);

        }
        else if (action.equals("com.jaldelio.abuchaarikhwan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.jaldelio.abuchaarikhwan_cache.dat";

            loadCache(fileName);

        }
        else if (action.equals("com.jaldelio.abuchaarikhwan.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.jaldelio.abuchaarikhwan.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jaldelio.abuchaarikhwan.extra.AUTOPLAY", false);
            // download already rejects an empty URI; this check also keeps a null extra away from
            // it.
            if (fileName != null && fileName.length() > 0)
                download(fileName, overwrite, autoplay);
        }
        else if (action.equals("com.jaldelio.abuchaarikhwan.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.jaldelio.abuchaarikhwan.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0)
                deleteCached(fileName);
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters receivers and clears their state, requests a final save of the active cache,
     * then detaches the listener and drops the map so the delegating methods return fallbacks.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This must come before the map is nulled, since saveCache does nothing when cacheMap is
        // null and the final save would be lost.
        saveCache(cacheFileName);
        if (cacheMap != null)
            cacheMap.setListener(null);
        cacheMap = null;
    }
}
