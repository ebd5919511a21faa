package com.bravorio.lagumegizoffln;

/**
 * A stand-in for the audio player, which is not part of this code. It only keeps the playlist the
 * player plays, as handed over by the playlist manager.
 */
public class AudioService {

    // Written by the playlist manager's worker thread
    private static volatile Playlist playlist;

    /**
     * Called when a playlist was loaded.
     *
     * @param loaded the playlist to play
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called when a playlist was expanded.
     *
     * @param expanded the playlist to play
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
