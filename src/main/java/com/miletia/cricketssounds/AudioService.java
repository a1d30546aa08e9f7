/*
 * Stand-in for the app's audio player service, which is not part of this project: only the two
 * hand-offs the playlist manager calls. Each keeps the playlist it is handed for the player.
 */
package com.miletia.cricketssounds;

public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
