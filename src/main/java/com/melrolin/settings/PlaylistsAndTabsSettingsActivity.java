/*
 * Shows playlist and tab toggles and saves each change to PrefUtils as it is made, flipping the
 * view first so the saved value is the new state. Changes to how playlists or tabs are shown, or
 * to the order of downloads, are announced on the default EventBus. Classic mode and the streams
 * playlist are linked: the streams toggle is enabled only while classic mode is off, both on load
 * and on each click.
 */
package com.melrolin.settings;

import android.os.Bundle;

import com.melrolin.CommonMethods;
import com.melrolin.databinding.ActivitySettingsPlaylistsAndTabsBinding;
import com.melrolin.utils.Events;

import de.greenrobot.event.EventBus;

public class PlaylistsAndTabsSettingsActivity extends SettingsBaseActivity {
    private ActivitySettingsPlaylistsAndTabsBinding binding;

    private void classicModeClicked() {
        binding.classicMode.toggle();
        PrefUtils.setClassicMode(this, binding.classicMode.isChecked());
        // Mirrors the rule in loadSettings. The streams toggle keeps its checked value while
        // disabled.
        binding.playlistStreams.setEnabled(!binding.classicMode.isChecked());

        EventBus.getDefault().post(new Events.PlaylistsAndTabsSettingChanged());

        // The secondary playlist is cleared on every change of classic mode, on or off, on a
        // separate thread so the screen isn't held up. Nothing waits for it, so it may still be
        // running after the event above is posted.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                CommonMethods.clearSecondaryPlaylist(getApplicationContext());
            }
        });
        t.start();
    }

    private void continuousPlayClicked() {
        binding.continuousPlay.toggle();
        PrefUtils.setContinuousPlay(this, binding.continuousPlay.isChecked());
    }

    private void deleteWhenListenedClicked() {
        binding.deleteWhenListened.toggle();
        PrefUtils.setDeleteWhenListened(this, binding.deleteWhenListened.isChecked());
    }

    private void enableStreamsPlaylistClicked() {
        binding.playlistStreams.toggle();
        PrefUtils.setPlaylistStreamsEnabled(this, binding.playlistStreams.isChecked());

        // Uses the same event type as the classic mode and navigation tab handlers.
        EventBus.getDefault().post(new Events.PlaylistsAndTabsSettingChanged());
    }

    private void observeUi() {
        binding.classicMode.setOnClickListener(view -> classicModeClicked());
        binding.showNavigationTabs.setOnClickListener(view -> showLargeNavigationTabsClicked());
        binding.playlistStreams.setOnClickListener(view -> enableStreamsPlaylistClicked());
        binding.reverseDownloadsSort.setOnClickListener(view -> reverseDownloadsSortClicked());
        binding.showPlayerInPlaylists.setOnClickListener(view -> showPlayerInPlaylistsClicked());
        binding.continuousPlay.setOnClickListener(view -> continuousPlayClicked());
        binding.deleteWhenListened.setOnClickListener(view -> deleteWhenListenedClicked());
    }

    private void reverseDownloadsSortClicked() {
        binding.reverseDownloadsSort.toggle();
        PrefUtils.setDownloadsTop(this, binding.reverseDownloadsSort.isChecked());

        // Downloads order has its own event type, separate from the playlists-and-tabs one.
        EventBus.getDefault().post(new Events.SettingReverseDownloadSortingChanged());
    }

    private void showLargeNavigationTabsClicked() {
        binding.showNavigationTabs.toggle();
        PrefUtils.setShowNavigationTabs(this, binding.showNavigationTabs.isChecked());

        EventBus.getDefault().post(new Events.PlaylistsAndTabsSettingChanged());
    }

    private void showPlayerInPlaylistsClicked() {
        binding.showPlayerInPlaylists.toggle();
        PrefUtils.setAlwaysShowPlayerInPlaylist(this, binding.showPlayerInPlaylists.isChecked());
    }

    @Override
    protected void loadSettings() {
        boolean classicMode = PrefUtils.getClassicMode(this);
        binding.classicMode.setChecked(classicMode);
        binding.showNavigationTabs.setChecked(PrefUtils.showNavigationTabs(this));
        binding.playlistStreams.setChecked(PrefUtils.playlistStreamsEnabled(this));
        // Uses the stored flag read above, not the view, so the enable rule follows the stored
        // mode.
        binding.playlistStreams.setEnabled(!classicMode);
        binding.reverseDownloadsSort.setChecked(PrefUtils.getDownloadsTop(this));
        binding.showPlayerInPlaylists.setChecked(PrefUtils.alwaysShowPlayerInPlaylist(this));
        binding.continuousPlay.setChecked(PrefUtils.getContinuousPlay(this));
        binding.deleteWhenListened.setChecked(PrefUtils.getDeleteWhenListened(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // binding must be set before observeUi, since every handler dereferences it.
        binding = ActivitySettingsPlaylistsAndTabsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        observeUi();
    }
}
