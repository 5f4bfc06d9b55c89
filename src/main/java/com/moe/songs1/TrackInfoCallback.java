/*
 * Receives the tags of a track, or null when there are none.
 */
package com.moe.songs1;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
