package com.moe.songs1;

/**
 * The outcome of resolving an AudioItem: the local file to play, or null when it failed.
 */
public class ItemResult {
    final String path;

    ItemResult(String path) {
        this.path = path;
    }
}
