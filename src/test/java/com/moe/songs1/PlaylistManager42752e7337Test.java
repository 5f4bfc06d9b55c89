/*
 * Runs every shared playlist-manager test against one manager service by binding each abstract
 * hook to that class's static members. The test class, the action prefix, the current playlist,
 * the load intent and the status read all come from that class. busy packs three separate checks,
 * for loading, expanding and saving, in the order the shared status test asserts them.
 */
package com.moe.songs1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager42752e7337Test extends PlaylistManagerTest {
    Class<? extends IntentService> manager() {
        return Audioplayer_1603733572_42752e7337_PlaylistManager.class;
    }

    String prefix() {
        return Audioplayer_1603733572_42752e7337_PlaylistManager.getPrefix();
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1603733572_42752e7337_PlaylistManager.setCurrentPlaylist(playlist);
    }

    Playlist getPlaylist() {
        return Audioplayer_1603733572_42752e7337_PlaylistManager.getCurrentPlaylist();
    }

    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1603733572_42752e7337_PlaylistManager.createLoadIntent(context, filename);
    }

    PlaylistStatus readStatus(ContextWrapper context) {
        return Audioplayer_1603733572_42752e7337_PlaylistManager.readStatus(context);
    }

    /**
     * Each flag comes from its own check, so the shared test requires all three to be true when
     * the stored status is EXPANDING.
     */
    boolean[] busy(ContextWrapper context) {
        return new boolean[] {Audioplayer_1603733572_42752e7337_PlaylistManager.isLoading(context),
                Audioplayer_1603733572_42752e7337_PlaylistManager.isExpanding(context),
                Audioplayer_1603733572_42752e7337_PlaylistManager.isSaving(context)};
    }
}
