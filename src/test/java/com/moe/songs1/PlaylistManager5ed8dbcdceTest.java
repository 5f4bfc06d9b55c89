/*
 * Runs every shared playlist-manager test against the other manager service by binding each
 * abstract hook to that class's static members. Its prefix, load-intent builder and playlist
 * accessors go by different names but fill the same roles. In busy, the first and third flags come
 * from combined checks, loading-or-expanding and saving-or-expanding, which is how the stored
 * status EXPANDING yields three true values.
 */
package com.moe.songs1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManager5ed8dbcdceTest extends PlaylistManagerTest {
    Class<? extends IntentService> manager() {
        return Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.class;
    }

    String prefix() {
        return Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.getActionPrefix();
    }

    void setPlaylist(Playlist playlist) {
        Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.setLoadedPlaylist(playlist);
    }

    Playlist getPlaylist() {
        return Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.getLoadedPlaylist();
    }

    Intent loadIntent(Context context, String filename) {
        return Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.newLoadIntent(context, filename);
    }

    PlaylistStatus readStatus(ContextWrapper context) {
        return Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.readStatus(context);
    }

    boolean[] busy(ContextWrapper context) {
        // The order must stay loading, expanding, saving to match the arrays the shared status
        // test compares.
        return new boolean[] {Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.isLoadingOrExpanding(context),
                Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.isExpanding(context),
                Audioplayer_1603736483_5ed8dbcdce_PlaylistManager.isSavingOrExpanding(context)};
    }
}
