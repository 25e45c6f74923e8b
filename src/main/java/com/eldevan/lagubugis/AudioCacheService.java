package com.eldevan.lagubugis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheMap cache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads;

    private String currentCacheName = "";
    private String queuedCacheName = "";
    private String savingFilename;
    private String loadingFilename;
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * This map is static, so caches are shared with the saver and loader services in the same
     * process. putCache and getCache are the only path by which a map reaches those services,
     * since an intent does not carry it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String filename, boolean success)
        {
            if (success)
            {
                AudioCacheService.this.broadcastDeleted(key, filename);
            }
            else
            {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * An empty or null name is ignored. A null cache removes the entry. The map is created lazily
     * and is concurrent because the separate services read it.
     */
    public static void putCache(String cacheName, AudioCacheMap audioCache)
    {
        if (cacheName != null && cacheName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (audioCache != null)
                {
                    cacheMaps.put(cacheName, audioCache);
                }
                else
                {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String cacheName)
    {
        AudioCacheMap result = null;
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(cacheName);
        }
        return result;
    }

    /**
     * The flag is stored as "notfound_" plus the file name in the "AudioCacheService" preferences.
     * mergeAndDelete reads it back to skip caches that cannot or should not be loaded again.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            // Every status change bumps lastChangeTime. hasChanged compares it with lastSaveTime,
            // so any change after the last successful save triggers another save.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheListener.StatusListener listener;

    /**
     * A map is built in the constructor, and onCreate replaces it only if it is missing or is
     * AudioCacheMap.EMPTY.
     */
    public AudioCacheService()
    {
        this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Older versions use the channel id
        // "audio_cache" in the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // statusListener is attached in onCreate, not in the constructor, because the listener
        // broadcasts through broadcastManager, which is only set here.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
        {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
        }
        this.cache.statusListener = this.statusListener;
        if (this.downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.lagubugis.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.eldevan.lagubugis.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.eldevan.lagubugis.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.eldevan.lagubugis.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.eldevan.lagubugis.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.lagubugis.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.eldevan.lagubugis.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.eldevan.lagubugis.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // savingFilename starts empty, so the first startSaver for any name is accepted.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.lagubugis.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.eldevan.lagubugis.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.eldevan.lagubugis.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.eldevan.lagubugis.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Receivers are unregistered before the final save. The save result is therefore never
        // received here, and lastSaveTime stays unchanged.
        this.saveIfChanged();
        if (this.cache != null)
        {
            // The listeners are detached so that a map kept in the static cacheMaps no longer
            // calls back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or a missing action throws here. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.eldevan.lagubugis.AudioCache.action.START"))
        {
            // Job done in onCreate
        }
        else if (action.equals("com.eldevan.lagubugis.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                // An empty FILENAME extra falls back to the current cache name. If both are empty,
                // startLoader and startSaver ignore the call.
                if (this.currentCacheName != null && this.currentCacheName.length() > 0)
                {
                    filename = this.currentCacheName;
                }
            }
            this.startLoader(filename);
        }
        else if (action.equals("com.eldevan.lagubugis.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (this.currentCacheName != null && this.currentCacheName.length() > 0)
                {
                    filename = this.currentCacheName;
                }
            }
            if (intent.getBooleanExtra("com.eldevan.lagubugis.extra.ONLY_IF_CHANGED", false))
            {
                if (this.hasChanged())
                {
                    this.saveCache(filename);
                }
            }
            else
            {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.eldevan.lagubugis.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
            boolean reload = intent.getBooleanExtra("com.eldevan.lagubugis.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.eldevan.lagubugis.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.eldevan.lagubugis.extra.AUTOPLAY_INTENT");
            this.startDownload(fromUri, reload, autoplay, autoplayIntent);
        }
        else if (action.equals("com.eldevan.lagubugis.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
            this.deleteItem(fromUri);
        }
        else if (action.equals("com.eldevan.lagubugis.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        // The service is not restarted after being killed. Any queued download or save request is
        // lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    static int defaultCacheSize()
    {
        // This is the initial size passed to every new AudioCacheMap.
        return 1024;
    }

    /**
     * Starts the saver service for the current cache under the given name.
     *
     * @param cacheName The filename to use for the saved cache.
     */
    private void saveCache(String cacheName)
    {
        this.startSaver(cacheName, this.cache);
    }

    /** Checks whether there are unsaved changes to the audio cache, and saves if there are.
     *
     */
    private void saveIfChanged()
    {
        if (this.hasChanged())
        {
            // The save uses currentCacheName. When that is empty, startSaver drops the request and
            // the changes stay unsaved.
            this.startSaver(this.currentCacheName, this.cache);
        }
    }

    /** Checks whether there have been any changes to the cache since the last save.
     *
     * @return true if the cache has changed and not yet been saved.
     */
    private boolean hasChanged()
    {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /** Starts an intent to asynchronously save the given cache. A request for the cache that is
     *  already being saved is ignored.
     *
     * @param filename the file to save the cache in
     * @param cache the cache to save
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Check cache
        if (filename != null && filename.length() > 0 && cache != null)
        {
            // Check not already saving this cache
            if (!filename.equals(this.savingFilename))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Put the cache in the static field so it can be picked up by the saver service
                putCache(filename, cache);
                saveIntent.putExtra("com.eldevan.lagubugis.extra.FILENAME", filename);
                // Remember the filename so the receiver can relate the completion back to this cache
                this.savingFilename = filename;
                this.savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Starts an intent to asynchronously load a cache, unless the loader is already working on it.
     *
     * @param cacheName The name of the cache to start async loading for.
     */
    final void startLoader(String cacheName)
    {
        // Check cache
        if (cacheName != null && cacheName.length() > 0)
        {
            // Is the loader already working on it?
            if (!cacheName.equals(this.loadingFilename))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.eldevan.lagubugis.extra.FILENAME", cacheName);
                this.loadingFilename = cacheName;
                this.startService(loadIntent);
                if (cacheName.equals(this.queuedCacheName))
                {
                    this.queuedCacheName = "";
                }
            }
        }
    }

    /**
     * Sets the progress for the given key.
     *
     * @param key       The resource uri of the entry.
     * @param progress  byte count successfully downloaded.
     */
    public final void setItemProgress(String key, int progress)
    {
        if (this.cache != null)
        {
            this.cache.setProgress(key, progress);
        }
    }

    /**
     * Sets the status of the item with the given key.
     *
     * @param key       The resource uri of the entry.
     * @param status    New status to assign.
     */
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (this.cache != null)
        {
            this.cache.setStatus(key, status);
        }
    }

    /**
     * Sets the status of the item with the given key, as well as its progress.
     *
     * @param key       The resource uri of the entry.
     * @param status    New status to assign.
     * @param progress     Byte count so far in case status is incomplete.
     */
    public final void setItemStatusWithProgress(String key, int progress, CacheItem.Status status)
    {
        if (this.cache != null)
        {
            this.cache.setStatusWithProgress(key, progress, status);
        }
    }

    /**
     * Set the complete flag to the given value.
     *
     * @param key       The from Uri of the download.
     * @param complete  Whether the item is downloaded or not.
     */
    public final void setItemComplete(String key, boolean complete)
    {
        if (this.cache != null)
        {
            this.cache.setComplete(key, complete);
        }
    }

    /**
     * Gets the cache item corresponding to the given resource key.
     *
     * @param key   The resource key (from uri).
     * @return      The cache item.
     */
    public final CacheItem getItem(String key)
    {
        return (this.cache != null) ? this.cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Determines whether the given key is in the cache already.
     *
     * @param key   The resource key (from uri).
     * @return      True if it is in the cache already
     */
    public final boolean hasItem(String key)
    {
        boolean result = false;
        if (this.cache != null)
        {
            result = this.cache.hasItem(key);
        }
        return result;
    }

    /**
     * Determines whether the item with the given key is completely downloaded or not.
     *
     * @param key   The resource key (from uri).
     * @return      True if the item is downloaded, otherwise false.
     */
    public final boolean isDownloaded(String key)
    {
        boolean result = false;
        if (this.cache != null)
        {
            result = this.cache.isDownloaded(key);
        }
        return result;
    }

    /**
     * Returns the local path where the downloaded file will be saved on the device,
     * or empty string if there is no cache.
     *
     * @param key       The resource Uri (from Uri)
     * @return          The local file path where it is saved.
     */
    public final String getItemPath(String key)
    {
        return (this.cache != null) ? this.cache.getPath(key) : "";
    }

    /**
     * Returns the local path where the temp file is saved, or empty string if there is no cache.
     *
     * @param key       The resource Uri (from Uri)
     * @return          The local file path where it is temporarily saved.
     */
    public final String getItemTempPath(String key)
    {
        return (this.cache != null) ? this.cache.getTempPath(key) : "";
    }

    /**
     * Returns the directory where the cache files are stored. If there is no cache,
     * returns an empty string
     *
     * @return          The local file path of the cache directory.
     */
    public final String getCacheDirectory()
    {
        return (this.cache != null) ? this.cache.getDirectory() : "";
    }

    /** Loads the named cache to merge it with the current cache and delete its file. Caches that
     *  were earlier marked as not found, and the current cache, are skipped.
     *
     * @param cacheName The name of the cache to merge and delete.
     */
    public final void mergeAndDelete(String cacheName)
    {
        // A null cacheName throws here, and switchCache behaves the same.
        if (cacheName.length() > 0)
        {
            boolean marked = false;
            if (cacheName.length() > 0)
            {
                // Check shared preference cache for whether cache file previously couldn't be loaded.
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    marked = prefs.getBoolean("notfound_" + cacheName, false);
                }
            }
            // The current cache is never merged into and deleted from under itself.
            if (!marked && !cacheName.equals(this.currentCacheName))
            {
                // The merge and delete happens when the loader reports back.
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.eldevan.lagubugis.extra.FILENAME", cacheName);
                loadIntent.putExtra("com.eldevan.lagubugis.extra.MERGE_AND_DELETE", true);
                this.startService(loadIntent);
            }
        }
    }

    /**
     * Sets the current cache that will be used to control audio file caching. The previous cache is
     * kept in the static map of caches and saved before switching. If there was no current cache name,
     * the current contents are merged into the new cache.
     *
     * @param cacheName Name of the file to use as the base for the cache settings.
     */
    public final void switchCache(String cacheName)
    {
        // When there is no current name, the existing contents are merged into the target cache
        // and no save is started, because there is nothing to save them under.
        if (cacheName.length() > 0)
        {
            if (this.cache != null)
            {
                // If the cache is the same, do nothing.
                if (cacheName.equals(this.currentCacheName))
                {
                    return;
                }
                // A different cache was specified. Store the current cache in the map and save it.
                if ((this.currentCacheName != null) && (this.currentCacheName.length() > 0))
                {
                    // The old map is stored under its name before the switch, so a later switch
                    // back can reuse it without reloading from file.
                    AudioCacheService.putCache(currentCacheName, this.cache);
                    this.saveCache(this.currentCacheName);
                }
                else
                {
                    this.activateCache(cacheName, true);
                    return;
                }
            }
            this.activateCache(cacheName, false);
        }
    }

    /**
     * Makes the named cache the current one. A stored map for the name is used if there is one,
     * otherwise a new map is created and the cache is loaded from its file.
     *
     * @param newCacheName  The name of the cache to activate.
     * @param doMerge       If true, merge the current cache into the stored or new cache.
     */
    private void activateCache(String newCacheName, boolean doMerge)
    {
        // See if we already have a stored version of the cache. If not, create a new one and
        // start loading it from file.
        AudioCacheMap cache = AudioCacheService.getCache(newCacheName);
        if (cache == null)
        {
            // A fresh map becomes current at once, holding the current entries when merging is
            // requested. Until the loader reports LOADED, lookups see none of the file's items.
            cache = new AudioCacheMap(defaultCacheSize(), this.cacheCallback);
            if (doMerge && this.cache != null)
            {
                cache.merge(this.cache);
            }
            this.cache = cache;
            this.cache.statusListener = this.statusListener;
            AudioCacheService.putCache(newCacheName, this.cache);
            this.startLoader(newCacheName);
        }
        else
        {
            // Replace the current cache with the stored cache, merging the current one into it if requested.
            cache.deleteCallback = this.cacheCallback;
            cache.statusListener = this.statusListener;
            // When a stored map is reused and merging is requested, the current map is folded into
            // it so that nothing added since is lost. Checking identity prevents merging a map
            // into itself.
            if (doMerge && this.cache != null && cache != this.cache)
            {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        this.currentCacheName = newCacheName;
    }

    /**
     * Adds the item with the fromUri to the background download queue.
     *
     * @param fromUri  The Uri of the file to download.
     * @param forceDownload     Whether to download even if it already exists in the cache.
     * @param autoplay          Whether to set the autoplay flag for this download
     * @param autoplayIntent    The intent to call when autoplays (if autoplay == true)
     * @return                  True if the item is already pending, already cached or queued now.
     */
    public final boolean startDownload(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // A key that is already pending returns true without calling showForeground, so a repeated
        // request does not raise activeDownloads a second time.
        if (this.isPending(fromUri))
        {
            // already queued
            result = true;
        }
        else
        {
            // set up notification for download of (possible) multiple files
            NotificationCompat.Builder builder = this.getNotificationBuilder();
            Notification notification = builder.setContentText("").build();

            if (this.cache != null && fromUri != null && fromUri.length() > 0)
            {
                // Check it isn't in the cache already
                String filePath = "";
                boolean alreadyCached = false;
                if (!forceDownload)
                {
                    // A stale entry marked as downloaded, whose file no longer exists, is
                    // downloaded again instead of being reported as already cached.
                    if (cache.isDownloaded(fromUri))
                    {
                        filePath = cache.getPath(fromUri);
                        // Now check the file might actually exist, in which case we don't need
                        // to download this file.
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            alreadyCached = true;
                        }
                    }
                }
                if (alreadyCached)
                {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    this.broadcastAlreadyCached(fromUri, filePath);
                    result = true;
                }
                else
                {
                    // Without a network the item is neither queued nor marked pending, and false
                    // is returned. Only a queued download raises the foreground state, which its
                    // completion ends.
                    if (ConnectivityUtils.isNetworkAvailable())
                    {
                        this.showForeground(notification);
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // Create the cache directory if it doesn't exist
                        File cacheDir = new File(this.cache.getDirectory());
                        cacheDir.mkdirs();

                        // Set the file name for this item
                        String sourceFileName = cache.generateFileName(fromUri);
                        // The file name is set before TO_PATH is read, so getPath returns the path
                        // for this generated name.
                        cache.setFileName(fromUri, sourceFileName);

                        // Build the intent
                        Intent fetchIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.FROM_URI", fromUri);
                        // Save the file at the item's path in the cache
                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.TO_PATH", cache.getPath(fromUri));
                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.ACCEPT_HEADER", "audio/*");
                        // Set whether this item should play as soon as it is downloaded
                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.AUTOPLAY", autoplay);

                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            fetchIntent.putExtra("com.eldevan.lagubugis.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // Don't overwrite the file if it already exists.
                        fetchIntent.putExtra("com.eldevan.lagubugis.extra.OVERWRITE", false);
                        ArrayList<String> list = new ArrayList<>();
                        list.add("text/html");
                        fetchIntent.putStringArrayListExtra("com.eldevan.lagubugis.extra.UNACCEPTABLE_MIME_TYPES", list);

                        this.startService(fetchIntent);

                        // Track this download so its completion can end the foreground state.
                        this.markPending(fromUri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Initiates the cancellation operation for the given download.
     *
     * @param fromUri  The Uri of the file to download.
     */
    public final void cancelDownload(String fromUri)
    {
        if (this.cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(fromUri);
            // Only queued or downloading items are cancelled. For other statuses this call does
            // nothing.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.eldevan.lagubugis.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.eldevan.lagubugis.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.eldevan.lagubugis.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.eldevan.lagubugis.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes the cached file of the given item, if it exists locally.
     *
     * @param fromUri   The Uri of the item to delete.
     * @return  True if the item is downloaded and the request was handled, otherwise false.
     */
    public final boolean deleteItem(String fromUri)
    {
        boolean result = false;
        if (this.cache != null && fromUri != null && fromUri.length() > 0)
        {
            // Deleting a local file is refused without a network, and false is returned.
            if (ConnectivityUtils.isNetworkAvailable())
            {
                if (this.cache.isDownloaded(fromUri))
                {
                    final String path = this.cache.getPath(fromUri);

                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            final FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean done) {
                                    if (done)
                                    {
                                        // The deletion runs asynchronously. The item is marked
                                        // incomplete only after the file is actually gone. A
                                        // failure leaves the cache entry unchanged and broadcasts
                                        // an error.
                                        AudioCacheService.this.cache.setComplete(fromUri, false);
                                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        AudioCacheService.this.broadcastErrorMessage(fromUri,
                                                AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        }
                        else
                        {
                            // The file didn't exist, so no error. Just set status to undownloaded.
                            this.cache.setComplete(fromUri, false);
                            this.cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    // true means the item was marked downloaded. It is returned even when the path
                    // is empty and nothing was changed.
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Receives the progress and result broadcasts of FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.AUDIO_CACHE_FILENAME");
            // Download broadcasts carry the cache name that was current when the request was made.
            // That name can differ from currentCacheName after switchCache, so each branch also
            // accepts keys that the current map already holds.
            boolean isCurrentCache = ((cacheName != null) && cacheName.equals(AudioCacheService.this.currentCacheName));

            if ("com.eldevan.lagubugis.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Exclude anything that is neither from the current cache nor in it.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.eldevan.lagubugis.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Announce downloading to anyone who cares
                        AudioCacheService.this.markPending(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.eldevan.lagubugis.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Exclude anything that is neither from the current cache nor in it.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.eldevan.lagubugis.extra.TO_PATH");
                        AudioCacheService.this.cache.setComplete(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.eldevan.lagubugis.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // Fire off that pending intent if there was one
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.eldevan.lagubugis.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // ignore
                                }
                            }
                        }

                        // Don't decrement counts for any cache other than current, unless the item itself is pending
                        boolean doDecrement = (isCurrentCache || AudioCacheService.this.isPending(fromUri));
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                // The set is dropped to null once it is empty. markPending
                                // recreates it, and every reader checks it for null first.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Announce downloaded to anyone who cares
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // Decrement downloads, save the cache and stop foregrounding
                        if (doDecrement)
                        {
                            AudioCacheService.this.activeDownloads--;
                            // The count can go below zero when a completion arrives for a download
                            // that never passed through showForeground. It is reset to zero so the
                            // next download starts counting from a clean base. Saving and leaving
                            // the foreground happen only once the last tracked download has
                            // finished.
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // If the downloaded item is not from the current cache, the updater service records
                    // the download in the cache it belongs to.
                    if (!isCurrentCache)
                    {
                        String toPath = intent.getStringExtra("com.eldevan.lagubugis.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.eldevan.lagubugis.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first. AudioCacheUpdaterReceiver can
                                // then fire autoplay after the record is saved. The three puts
                                // that follow override any keys of the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.eldevan.lagubugis.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updateIntent.putExtra("com.eldevan.lagubugis.extra.KEY", fromUri);
                            updateIntent.putExtra("com.eldevan.lagubugis.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.eldevan.lagubugis.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // push progress update to task bar
                String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Exclude anything that is neither from the current cache nor in it.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))
                    {
                        long progress = intent.getLongExtra("com.eldevan.lagubugis.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.eldevan.lagubugis.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.eldevan.lagubugis.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null)
                        {
                            // Only the last path segment is shown. For example,
                            // "/data/cache/abc.mp3" shows "abc.mp3". Backslash is tried only when
                            // there is no forward slash.
                            int last = toPath.lastIndexOf('/');
                            if (last < 0)
                            {
                                last = toPath.lastIndexOf('\\');
                            }
                            if (last >= 0)
                            {
                                filename = toPath.substring(last + 1);
                            }
                            else
                            {
                                filename = toPath;
                            }
                        }
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                        // Complete the progress bar notification accordingly
                        Notification notification = builder.setContentText(filename).setProgress((int) total,
                                (int) progress, false).build();
                        // Push update to the notification manager
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.eldevan.lagubugis.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Exclude anything that is neither from the current cache nor in it.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))
                    {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean doDecrement = (isCurrentCache || AudioCacheService.this.isPending(fromUri));
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (doDecrement) {
                            // Decrement downloads, save the cache and stop foregrounding
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.eldevan.lagubugis.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Exclude anything that is neither from the current cache nor in it.
                    if (isCurrentCache || AudioCacheService.this.cache.hasItem(fromUri))
                    {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.eldevan.lagubugis.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.eldevan.lagubugis.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.eldevan.lagubugis.extra.FILE", fromUri);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean doDecrement = (isCurrentCache || AudioCacheService.this.isPending(fromUri));
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                            {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (doDecrement) {
                            // Decrement downloads, save the cache and stop foregrounding
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean queueDownload(String fromUri)
    {
        return this.startDownload(fromUri,false, false, null);
    }


    /**
    *  Broadcast a status change of an item.
    *
    *  @param fromUri   The resource key of the item
    *  @param status    The new status
    */
    private void broadcastStatus(String fromUri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers must parse it with valueOf on the same
        // enum. A null status throws here.
        intent.putExtra("com.eldevan.lagubugis.extra.STATUS", status.name());
        intent.putExtra("com.eldevan.lagubugis.extra.FILE", fromUri);
        this.broadcastManager.sendBroadcast(intent);

    }

    /**
     *  Broadcast download complete - the fromUri and toPath are the same as the download
     *  started request.
     *
     *  @param fromUri  The Uri of the downloaded file
     *  @param toPath   The local path of the downloaded file
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Announce that a specific File is downloaded
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FROM_URI", fromUri);
        intent.putExtra("com.eldevan.lagubugis.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Broadcast download started.
     *
     *  @param fromUri  The Uri of the file being downloaded
     *  @param toPath   The local path of the file being downloaded
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        // Announce that a specific File is downloading
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FROM_URI", fromUri);
        intent.putExtra("com.eldevan.lagubugis.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Broadcast that a requested file is already in the cache.
     *
     *  @param fromUri  The Uri of the requested file
     *  @param toPath   The local path of the cached file
     */
    private void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FROM_URI", fromUri);
        intent.putExtra("com.eldevan.lagubugis.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Broadcast a file removal.
     *
     *  @param fromUri  The Uri of the removed item
     *  @param toPath   The local path of the removed file
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FROM_URI", fromUri);
        intent.putExtra("com.eldevan.lagubugis.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Broadcast cancellation of a save or load operation.
     *
     *  @param cacheName    The name of the cache file
     */
    final void broadcastCancelled(String cacheName)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FILENAME", cacheName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Broadcast a completed cache load.
     *
     *  @param cacheName    The name of the loaded cache file
     */
    final void broadcastLoaded(String cacheName)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FILENAME", cacheName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Basic error broadcast without a file or message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to a particular item.
        intent.putExtra("com.eldevan.lagubugis.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     *  Broadcast an error message for a particular key.
     *
     *  @param key      The resource key (Uri) of the item or attempted item
     *  @param message  The message associated with the key.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.eldevan.lagubugis.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }


    /** Broadcast receiver for when an async cache load finishes.
     *
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevan.lagubugis.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                // The requested cache is now locally cached and ready for use.
                if (cacheName != null && cacheName.length() > 0) {
                    // Check to see if the cache is only required just to get rid of it.
                    if (intent.getBooleanExtra("com.eldevan.lagubugis.extra.MERGE_AND_DELETE", false))
                    {
                        // The current map is merged into the loaded map, which becomes the current cache,
                        // and the loaded cache file is deleted.
                        boolean done = false;
                        // The merge branch never targets the current cache. Merging a map into
                        // itself and then deleting its file would lose the current cache.
                        if (cacheName != null && cacheName.length() > 0 && !cacheName.equals(AudioCacheService.this.currentCacheName)) {
                            AudioCacheMap thisCache = AudioCacheService.getCache(cacheName);
                            if (thisCache != null) {
                                thisCache.deleteCallback = AudioCacheService.this.cacheCallback;
                                thisCache.statusListener = AudioCacheService.this.statusListener;
                                if (thisCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    thisCache.merge(AudioCacheService.this.cache);
                                }
                                // The loaded map absorbs the current entries and becomes the
                                // working cache. It is then stored under currentCacheName, not
                                // cacheName, because cacheName is removed from cacheMaps just
                                // below.
                                AudioCacheService.this.cache = thisCache;
                                // Store the merged cache under the current name
                                putCache(AudioCacheService.this.currentCacheName, AudioCacheService.this.cache);
                                // Delete the file associated with the cache.
                                File file = AudioCacheService.this.getFileStreamPath(cacheName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the file in the background.
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean done)
                                        {
                                            // The result is ignored
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Once the cache is merged and deleted, its name is marked
                                // not-found. mergeAndDelete will then skip it on later calls, even
                                // though the file was never actually missing.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                                if (cacheName != null && cacheName.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(cacheName);
                                }
                                // It is finished
                                done = true;
                            }
                        }
                        if (done)
                        {
                            // Merged cache so update the map with the new values
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(cacheName);
                        }
                    }
                    else if (cacheName.equals(AudioCacheService.this.currentCacheName))
                    {
                        // doMerge is true, so entries added to the placeholder map while the file
                        // was loading are folded into the loaded map rather than lost. The loader
                        // is expected to have stored the loaded map with putCache.
                        AudioCacheService.this.activateCache(cacheName, true);
                        // Clear the queued request to load the cache..
                        if (cacheName.equals(AudioCacheService.this.queuedCacheName))
                        {
                            AudioCacheService.this.queuedCacheName = "";
                        }
                        // Broadcast the updated cache change
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(cacheName);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            if ("com.eldevan.lagubugis.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                // Loader results are matched against loadingFilename. Results for a name other
                // than the one last requested are ignored, so a stale load cannot clear the marker
                // of a newer one.
                if (cacheName != null && cacheName.equals(AudioCacheService.this.loadingFilename))
                {
                    AudioCacheService.this.broadcastCancelled(cacheName);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            if ("com.eldevan.lagubugis.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                // A missing merge source is only marked. loadingFilename is left alone, because
                // the merge load never set it.
                boolean doDelete = intent.getBooleanExtra("com.eldevan.lagubugis.extra.MERGE_AND_DELETE", false);
                // A missing cache for merging is remembered so it isn't requested again.
                if (doDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                }
                else if (cacheName != null && cacheName.equals(AudioCacheService.this.loadingFilename))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            if ("com.eldevan.lagubugis.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                boolean doDelete = intent.getBooleanExtra("com.eldevan.lagubugis.extra.MERGE_AND_DELETE", false);
                // A failed merge load is neither marked nor reported, so a later mergeAndDelete
                // will try it again.
                if (doDelete)
                {
                    // Errors while loading for a merge are not reported.
                }
                else if (cacheName != null && cacheName.equals(AudioCacheService.this.loadingFilename))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /** Broadcast receiver for when an async cache save finishes.
     *
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.eldevan.lagubugis.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                // Save results are matched the same way against savingFilename. lastSaveTime moves
                // forward only for the matching save, and only to when that save started, which
                // keeps hasChanged true for any change made since.
                if (cacheName != null && cacheName.equals(AudioCacheService.this.savingFilename))
                {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    AudioCacheService.this.broadcastSaved(cacheName);
                    AudioCacheService.this.savingFilename = "";
                    // A cache load queued during a save runs only after the save finishes, is
                    // cancelled or fails. The queue slot is cleared here, and startLoader clears
                    // it too when the names match.
                    if (AudioCacheService.this.queuedCacheName != null && AudioCacheService.this.queuedCacheName.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedCacheName);
                        AudioCacheService.this.queuedCacheName = "";
                    }
                }
            }
            if ("com.eldevan.lagubugis.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                if (cacheName != null && cacheName.equals(AudioCacheService.this.savingFilename))
                {
                    AudioCacheService.this.broadcastCancelled(cacheName);
                    AudioCacheService.this.savingFilename = "";
                    // Check to see if a new request is pending, and execute it immediately.
                    if (AudioCacheService.this.queuedCacheName != null && AudioCacheService.this.queuedCacheName.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedCacheName);
                        AudioCacheService.this.queuedCacheName = "";
                    }
                }
            }
            if ("com.eldevan.lagubugis.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String cacheName = intent.getStringExtra("com.eldevan.lagubugis.extra.FILENAME");
                if (cacheName != null && cacheName.equals(AudioCacheService.this.savingFilename))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedCacheName != null && AudioCacheService.this.queuedCacheName.length() > 0)
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedCacheName);
                        AudioCacheService.this.queuedCacheName = "";
                    }
                }
            }
        }
    }

    /** Broadcast a saved cache filename
     *
     * @param cacheName The name of the saved cache file
     */
    private void broadcastSaved(String cacheName)
    {
        Intent intent = new Intent();
        intent.setAction("com.eldevan.lagubugis.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.eldevan.lagubugis.extra.FILENAME", cacheName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast receiver for when the updater has recorded a download in a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.eldevan.lagubugis.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.eldevan.lagubugis.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.eldevan.lagubugis.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.eldevan.lagubugis.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {
                                // ignore
                            }
                        }
                    }
                    // Only downloads tracked by markPending lower activeDownloads here. Others
                    // just re-announce the completion, so counts for other caches stay untouched.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Decrement downloads, save the cache and stop foregrounding
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not a pending download - just provide the broadcast that it is completed
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancellations only matter for pending downloads
                String key = intent.getStringExtra("com.eldevan.lagubugis.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Decrement downloads, save the cache and stop foregrounding
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.eldevan.lagubugis.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Errors only matter for pending downloads
                String key = intent.getStringExtra("com.eldevan.lagubugis.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Decrement downloads, save the cache and stop foregrounding
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final boolean isPending(String fromUri)
    {
        // A null set or a null key counts as not pending.
        return (this.pendingDownloads != null && fromUri != null &&
                this.pendingDownloads.contains(fromUri));
    }

    private void markPending(String fromUri)
    {
        if (this.pendingDownloads == null)
        {
            // ArraySet is used because the pending set is small. It is not thread-safe, so it is
            // touched only on the main thread from receivers and service calls.
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // One builder is shared by the foreground notification and the progress updates, so
        // setContentText and setProgress carry over between uses.
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void showForeground(Notification notification)
    {
        // Each download that startDownload queues raises activeDownloads. Only completions of
        // pending items or of the current cache lower it again. The counter is clamped at zero
        // rather than checked for balance.
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }
}
