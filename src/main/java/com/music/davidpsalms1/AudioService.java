/*
 * Both callbacks only replace the volatile field, so the last playlist reported wins, and readers
 * on other threads see it without locking.
 */
package com.music.davidpsalms1;

/**
 * The player's side of the PlaylistManager: it is told of each playlist that is loaded or
 * expanded and keeps it as the playlist it plays.
 */
final class AudioService {

    /** The playlist the player plays; set from the PlaylistManager's worker thread. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Gives the expanded playlist, which is the PlaylistManager's current playlist once
     * PLAYLIST_EXPANDED is sent.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
