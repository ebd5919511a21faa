/*
 * Tests run the PlaylistManager intent service for each of its actions (save, load, expand and
 * cancel) and check the local broadcasts it sends, the status strings and extras those broadcasts
 * carry, and the status stored for the app. setUp clears the static current playlist and registers
 * a receiver that appends every broadcast to received; tearDown unregisters it so that receivers
 * do not pile up between tests. handle creates a fresh service, runs the intent and then drains
 * the main looper so its broadcasts arrive before any assertion. content flattens a playlist and
 * its tracks into one string so that two playlists can be compared field by field.
 */
package com.bravorio.lagumegizoffln;

import static com.bravorio.lagumegizoffln.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcasts are kept in arrival order; last and the expand test read them from the end.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and shared between tests, so each test starts with none.
        setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // The filter only matches broadcasts whose categories all appear in it, so the default
        // category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private PlaylistManager handle(final Intent intent) {
        // buildIntentService followed by handleIntent runs the intent synchronously on a newly
        // created service.
        final PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static Intent intent(final String action, final String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent last(final String action) {
        final Intent broadcast = received.get(received.size() - 1);
        // last also checks that the newest broadcast has the expected action.
        assertEquals(action, broadcast.getAction());
        return broadcast;
    }

    private static String status(final Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    private static String content(final Playlist p) {
        final StringBuilder text = new StringBuilder(p.playlistId + "|" + p.ownerName + "|" + p.sourceName + "|" + p.title + "|" + p.description + "|" + p.trackType);
        for (Playlist.Track t : p.tracks) {
            text.append(" [").append(t.file).append("|").append(t.title).append("|").append(t.description).append("|").append(t.trackType).append("]");
        }
        return text.toString();
    }

    private static Playlist savedPlaylist() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "owner");
        expander.sourceName = "source";
        expander.title = "Title";
        expander.trackType = "audio";
        // The arrays have different lengths (two files, one title, no descriptions, two track
        // types), so the builder is given partial metadata.
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, new String[0], new String[] {"x", "y"}).build();
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAMissingFilename() {
        setCurrentPlaylist(savedPlaylist());
        handle(intent(ACTION_SAVE, "list.json"));
        // The saved broadcast carries back the filename it was given.
        assertEquals("list.json", last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // A save without a filename ends in an error broadcast with status ERROR_SAVING.
        handle(new Intent(ACTION_SAVE));
        assertEquals("ERROR_SAVING", status(last(BROADCAST_ERROR)));
    }

    @Test
    public void loadReadsASavedPlaylistUnlessStaleMissingOrInvalid() throws Exception {
        final Playlist playlist = savedPlaylist();
        setCurrentPlaylist(playlist);
        handle(intent(ACTION_SAVE, "list.json"));
        setCurrentPlaylist(null);
        // createLoadIntent builds the load request for the file saved just above.
        handle(createLoadIntent(app, "list.json"));
        assertEquals("id1", last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(content(playlist), content(getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age set on the next load,
        // so the load reports STALE.
        Thread.sleep(5);
        handle(intent(ACTION_LOAD, "list.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(last(BROADCAST_PLAYLIST_NOT_LOADED)));
        handle(intent(ACTION_LOAD, "missing.json"));
        assertEquals("NOT_FOUND", status(last(BROADCAST_PLAYLIST_NOT_LOADED)));
        // An empty filename produces an error broadcast rather than NOT_FOUND.
        handle(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", status(last(BROADCAST_ERROR)));

        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // The file goes into the app's private files directory, where the load requests look
            // for their filename.
            out.write("{not json".getBytes("UTF-8"));
        }
        handle(intent(ACTION_LOAD, "bad.json"));
        last(BROADCAST_PLAYLIST_NOT_LOADED);
        // A store that failed without an exception leaves the status at LOADING
        assertTrue(isLoading(app));
    }

    @Test
    public void expandAddsTheTracksOfTheArraysAndSaves() throws Exception {
        setCurrentPlaylist(new Playlist.PlaylistExpander("id2", "owner").build());
        handle(intent(ACTION_EXPAND, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files).putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types));
        // The expanded broadcast comes second to last, just before the saved broadcast that
        // EXTRA_SAVE_AFTER_EXPANDING triggers.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(received.size() - 2).getAction());
        assertEquals("id2", received.get(received.size() - 2).getStringExtra(EXTRA_PLAYLIST_ID));
        last(BROADCAST_PLAYLIST_SAVED);
        final Playlist expanded = getCurrentPlaylist();
        // AudioService's static playlist field is read by reflection to check that it holds the
        // same expanded instance.
        final java.lang.reflect.Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(expanded, played.get(null));
        final String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        // The last track must match the last entry of the files and titles arrays.
        final Playlist.Track track = expanded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], track.file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[files.length - 1], track.title);
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        setCurrentPlaylist(null);
        handle(new Intent(ACTION_EXPAND));
        // With no current playlist and no resource ids, expand reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(last(BROADCAST_ERROR)));
    }

    @Test
    public void cancelStopsTheNextLoadAndStatusQueriesFollowTheStoredStatus() {
        setCurrentPlaylist(savedPlaylist());
        final PlaylistManager service = handle(intent(ACTION_SAVE, "list.json"));
        // After a finished save, none of the three status queries reports work in progress.
        assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));

        // The cancel goes through onStartCommand, and the load that follows on the same service
        // sees it and stops.
        service.onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
        service.onHandleIntent(intent(ACTION_LOAD, "list.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", status(last(BROADCAST_ERROR)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));

        setCurrentPlaylist(savedPlaylist());
        try {
            // Without the resource ids, getStringArray throws while the status is EXPANDING
            handle(new Intent(ACTION_EXPAND));
            fail();
        } catch (RuntimeException expected) {
            // With the status left at EXPANDING, all three queries return true at once.
            assertTrue(isExpanding(app) && isLoading(app) && isSaving(app));
        }
    }
}
