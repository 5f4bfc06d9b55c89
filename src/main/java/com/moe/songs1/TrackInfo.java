package com.moe.songs1;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;

    /**
     * Reads the tags of the file at path, or gives null when it has none. Runs off the main
     * thread; a file that can't be read throws.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean none = (info.artist == null) && (info.album == null) && (info.genre == null);
            return none ? null : info;
        } finally {
            retriever.release();
        }
    }
}
