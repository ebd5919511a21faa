package com.bravorio.lagumegizoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous playlist loading, expanding and saving.
 * The commands are sent using {@link Intent}s. Results are returned through broadcast {@link Intent}s.  
 *
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, which receivers can get through getPrefix().
     */
    private static final String PREFIX = "com.bravorio.lagumegizoffln.Audioplayer_1578961633_40bc2c6d8d_47cae93488.PlaylistManager.";
    // Name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.bravorio.lagumegizoffln.Audioplayer_1578961633_40bc2c6d8d_47cae93488.PlaylistManager";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.bravorio.lagumegizoffln.PlaylistManager.extra.";

    /**
     * Action for loading a playlist.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Action for expanding a playlist.
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Action for saving a playlist.
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Action for instructing to stop the work.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Broadcast Action: A requested playlist was loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast Action: A playlist was expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast Action: A playlist failed to load the requested playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast Action: A playlist was saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast Action: An error occurred.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extra for returning the filename.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra for returning the playlistId.
     */
    public static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Extra containing the status.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extra containing the maximum age in milliseconds of the playlist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; 

    /**
     * Extra containing whether to save after expanding or not.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra containing the resource id for the files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Extra containing the resource id for the titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Extra containing the resource id for the descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Extra containing the resource id for the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expand, and it is the source for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Constructor. Used to name the worker thread, important only for debugging.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates an Intent for loading the playlist from the specified file, regardless of its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 lifts the age limit. Without this extra, onHandleIntent applies a one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist whose normalized form can be found in the specified file.
     *
     * @param filename the name of the file to load
     * @param maxAgeMillisecs max age of the requested playlist in milliseconds, 0 for unlimited
     * @return a {@code Playlist} that has been loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Age is measured from the time of this request. For example, a store timestamp of
                // 1,000 and a retrieval at 90,000,000 give an age of 89,999,000 ms, which is more
                // than one day (86,400,000 ms), so the playlist is STALE.
                final long retrievalTimestamp = System.currentTimeMillis();
                playlistStore.load(PlaylistManager.this, filename);
                // On a store error or FAILED state this returns null and leaves the status
                // unchanged, so the caller decides what to report.
                if (!playlistStore.hasError() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    final long age = retrievalTimestamp - playlistStore.timestamp;
                    // Are we OK with any age or is it acceptable as is?
                    if (maxAgeMillisecs <= 0 || !(age < 0 || age > maxAgeMillisecs)) {
                            playlist = new Playlist(playlistStore, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before the caller sends the
                            // loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This must stay before the IOException catch, because FileNotFoundException is a
                // subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns whether a playlist is currently being expanded or not.
     *
     * @param context the context
     * @return {@code true} if a playlist is currently being expanded
     * {@code false} otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // The status is read from shared preferences, so it reflects the last written state even
        // when no service instance is running.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns whether a playlist is currently being loaded or expanded or not.
     *
     * @param context the context
     * @return {@code true} if a playlist is currently being loaded or expanded
     * {@code false} otherwise
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns whether a playlist is currently being saved or expanded or not.
     *
     * @param context the context
     * @return {@code true} if a playlist is currently being saved or expanded
     * {@code false} otherwise
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Read the {@link PlaylistStatus} in the storage.
     * Also for the receiver of the broadcast intents.
     *
     * @param context the context
     * @return a {@code PlaylistStatus}
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // Stored values must be PlaylistStatus constant names. After a constant is renamed,
            // valueOf throws IllegalArgumentException for values written earlier.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status; 
    }

    /**
     * Get the intent prefix.
     * Needed for the receiver of the broadcast intents.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Sets the current {@code Playlist}.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist.
     *
     * @param playlist the playlist to save
     * @param filename the file to save the normalized playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename reports ERROR_SAVING. broadcastError omits the filename extra
        // when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy leaves the store's state alone, so a save in
            // progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set status.
     *
     * @param status the status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in broadcasts, and the preference feeds readStatus. Both
        // must be updated together.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Broadcasts that the playlist was saved.
     *
     * @param filename the file the normalized playlist was saved to
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Writes the specified value to the specified key.
     *
     * @param key the key
     * @param value the value
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = PlaylistManager.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a receiver that calls readStatus after the
                // following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Writes an error to the broadcast.
     *
     * @param filename the file to save the normalized playlist to
     * @param playlistId the playlist id
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the current status field, so setStatus must be called before
        // broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns the current {@code Playlist}.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is created before any intent is handled. Every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running store or expander is cancelled, and a save in progress is
        // never interrupted.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING || playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // While the status is LOADING, isLoading() returns true for other components.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel request, a store error, or a cancelled expander in this instance
                    // takes precedence over a loaded playlist. Any of these yields
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.hasError()) || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps
                        // the previous playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the store failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a concurrent setCurrentPlaylist cannot change the
                // source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.playlistId;
                    // All four ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename. A null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id and owner. The other
                            // metadata is copied below.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.ownerName);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.sourceName = sourcePlaylist.sourceName;
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.trackType = sourcePlaylist.trackType;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } 
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel seen before expanding was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Because this runs on the main thread, a cancel takes effect while a job is still
                // running on the worker thread.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call is still needed, so that IntentService queues the intent for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    
}
