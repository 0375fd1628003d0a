/*
 * Builds the main settings screen: each row opens a sub-screen, a picker or a dialog, and the
 * sleep row cycles through preset timer lengths, writing the chosen trigger time to Playback.sleep
 * and to preferences. onCreate inflates the binding, fills the interval list, sets up the carousel
 * and wires the clicks, so the binding exists before any handler can run. loadSettings refreshes
 * row descriptions and visibility from current state. When the carousel is shown, onResume
 * registers a scroll listener and onPause removes it, and the carousel plays only while it is
 * visible inside the scroll view.
 */
package com.melrolin.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AlertDialog;

import helpers.SubscriptionHelper;
import helpers.ViewUtils;

import com.melrolin.AbstractBridge;
import com.melrolin.App;
import com.melrolin.Bridge;
import com.melrolin.R;
import com.melrolin.databinding.ActivitySettingsBinding;
import com.melrolin.languages.AppLanguageHelper;
import com.melrolin.media.playback.Playback;
import com.melrolin.premium.MembershipUtils;
import com.melrolin.premium.PremiumHelper;
import com.melrolin.themes.ThemesPickerHelper;
import com.melrolin.trumpet.TrumpetHelper;
import com.melrolin.utils.CircleList;
import com.squareup.phrase.Phrase;

public class SettingsActivity extends SettingsBaseActivity {

    private ActivitySettingsBinding binding;

    /**
     * Sleep timer choices in milliseconds, filled in onCreate; Long.MAX_VALUE stands for the timer
     * being off.
     */
    private final CircleList<Long> sleepTimerIntervals = new CircleList<>();
    /**
     * Read once when the activity is constructed and checked by every carousel method, so a later
     * change in TrumpetHelper's answer only takes effect on a new instance.
     */
    private boolean showTrumpetCarousel = TrumpetHelper.showTrumpetCarouselOnSettingsScreen();
    /**
     * Last visibility seen by the scroll listener, so resume and pause run only when visibility
     * flips rather than on every scroll event.
     */
    private boolean trumpetCarouselVisibleOnScreen = false;
    private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangeListener = () -> {
        boolean visibleOnScreenNow = isTrumpetCarouselVisibleOnScreen();
        // Scroll events arrive many times per gesture; comparing with the stored state keeps the
        // carousel from being resumed or paused over and over.
        if (trumpetCarouselVisibleOnScreen != visibleOnScreenNow) {
            trumpetCarouselVisibleOnScreen = visibleOnScreenNow;
            if (visibleOnScreenNow) {
                binding.trumpetCarousel.resume();
            } else {
                binding.trumpetCarousel.pause();
            }
        }
    };

    private void aboutClicked() {
        startActivity(new Intent(this, AboutSettingsActivity.class));
    }

    private void appThemeClicked() {
        ThemesPickerHelper.showThemePicker(this);
    }

    private void automationClicked() {
        startActivity(new Intent(this, AutomationSettingsActivity.class));
    }

    private void customizationClicked() {
        startActivity(new Intent(this, CustomizationSettingsActivity.class));
    }

    /**
     * The same listener instance must be added and removed, because removeOnScrollChangedListener
     * matches by reference; that is why the listener is kept in a field instead of being a new
     * lambda on each call.
     */
    private void enableDisableOnScrollChangedListener(boolean enable) {
        if (enable) {
            binding.scrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangeListener);
        } else {
            binding.scrollView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangeListener);
        }
    }

    private void getPremiumClicked() {
        PremiumHelper.showUpgradeScreen(this);
    }

    private void importFromFreeVersionClicked() {
        new Bridge(getApplicationContext()).startImportActivity(this);
    }

    private boolean isTrumpetCarouselVisibleOnScreen() {
        // When the carousel is not shown its container is GONE, so visibility is reported as false
        // without measuring.
        if (!showTrumpetCarousel) return false;
        return ViewUtils.isVisibleInScrollView(binding.trumpetCarousel, binding.scrollView);
    }

    private void languageClicked() {
        AppLanguageHelper.showAppLanguagePickerDialog(this);
    }

    private void manageSubscriptionClicked() {
        SubscriptionHelper.manageSubscription(this);
    }

    private void observeUi() {
        binding.sleep.setOnClickListener(v -> sleepTimerClicked());
        binding.appTheme.setOnClickListener(v -> appThemeClicked());
        binding.playlistsAndTabs.setOnClickListener(v -> playlistsAndTabsClicked());
        binding.customization.setOnClickListener(v -> customizationClicked());
        binding.storageAndBackup.setOnClickListener(v -> storageAndBackupClicked());
        binding.automation.setOnClickListener(v -> automationClicked());
        binding.manageSubscription.setOnClickListener(v -> manageSubscriptionClicked());
        binding.importFromFree.setOnClickListener(v -> importFromFreeVersionClicked());
        binding.localeLang.setOnClickListener(v -> languageClicked());
        binding.about.setOnClickListener(v -> aboutClicked());
        binding.getPremium.setOnClickListener(v -> getPremiumClicked());
        binding.transcripts.setOnClickListener(v -> onTranscriptsClicked());
    }

    private void onTranscriptsClicked() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.transcripts_explanation)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void playlistsAndTabsClicked() {
        startActivity(new Intent(this, PlaylistsAndTabsSettingsActivity.class));
    }

    /**
     * Long.MAX_VALUE means off and shows the off string in upper case; any other value is an
     * absolute end time in epoch milliseconds. Remaining minutes are rounded, e.g. an end
     * 1,799,990 ms from now gives 1799990 / 60000.0 = 29.9998, shown as 30.
     */
    private void setSleepTimerDescription(long sleep) {
        if (sleep == Long.MAX_VALUE) {
            binding.sleep.setDescription(getString(R.string.settings_off).toUpperCase());
        } else {
            binding.sleep.setDescription(Phrase.from(getString(R.string.settings_sleep_timer_on))
                    .put("duration_value", String.valueOf(Math.round((sleep - System.currentTimeMillis()) / 60000.0)))
                    .put("end_time", DateUtils.formatDateTime(this, sleep, 129))
                    .format()
            );
        }
    }

    private void setupTrumpetCarousel() {
        if (!showTrumpetCarousel) {
            binding.trumpetCarouselContainer.setVisibility(View.GONE);
            return;
        }
        binding.trumpetCarouselContainer.setVisibility(View.VISIBLE);
        TrumpetHelper.setupSettingsScreenCarousel(binding.trumpetCarousel);
    }

    /**
     * The value returned by next() only decides between off and on; the on time is built from
     * current(), so an interval of 900000 ms chosen at time T stores T + 900000. The result is
     * saved as a string in preferences and the description is redrawn.
     */
    private void sleepTimerClicked() {
        long newTimer = sleepTimerIntervals.next();
        if (newTimer == Long.MAX_VALUE) {
            Playback.sleep = Long.MAX_VALUE;
        } else {
            Playback.sleep = System.currentTimeMillis() + sleepTimerIntervals.current();
        }
        PrefUtils.setSleepTriggerTime(this, String.valueOf(Playback.sleep));
        setSleepTimerDescription(Playback.sleep);
    }

    private void storageAndBackupClicked() {
        startActivity(new Intent(this, StorageAndBackupSettingsActivity.class));
    }

    @Override
    protected void loadSettings() {
        // The description is rebuilt from the stored Playback.sleep value, not from the interval
        // list.
        setSleepTimerDescription(Playback.sleep);

        AbstractBridge bridge = new Bridge(getApplicationContext());
        binding.importFromFree.setVisibility(
                App.PRO_VERSION && bridge.isAitPodkaInstalled() && !bridge.isAitPodkaClassicInstalled() ? View.VISIBLE : View.GONE);

        // An empty stored language falls back to "en" when looking up the language name for the
        // title.
        String language = PrefUtils.getAppLanguage(this);
        String title = getString(R.string.setting_app_language_title,
                AppLanguageHelper.getLanguageName(TextUtils.isEmpty(language) ? "en" : language));
        binding.localeLang.setTitle(title);

        // Premium members lose the upgrade row, and only premium subscribers see the
        // manage-subscription row, so both, one or neither can show.
        binding.getPremium.setVisibility(MembershipUtils.isPremiumMember(getApplicationContext()) ? View.GONE : View.VISIBLE);
        binding.manageSubscription.setVisibility(MembershipUtils.isPremiumSubscriber(getApplicationContext()) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Entries are appended in this order: off first, then 15, 30, 45, 60, 90 and 120 minutes
        // in milliseconds, e.g. 15 * 60 * 1000 = 900000.
        sleepTimerIntervals.add(Long.MAX_VALUE);
        sleepTimerIntervals.add(15 * 60 * 1000L);
        sleepTimerIntervals.add(30 * 60 * 1000L);
        sleepTimerIntervals.add(45 * 60 * 1000L);
        sleepTimerIntervals.add(60 * 60 * 1000L);
        sleepTimerIntervals.add(90 * 60 * 1000L);
        sleepTimerIntervals.add(2 * 60 * 60 * 1000L);

        // Carousel setup and click wiring use the inflated binding, so they follow setContentView.
        setupTrumpetCarousel();
        observeUi();
    }

    @Override
    protected void onPause() {
        // Carousel playback stops while the screen is not in the foreground, and the listener is
        // removed so scroll events can no longer resume it.
        enableDisableOnScrollChangedListener(false);
        binding.trumpetCarousel.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showTrumpetCarousel) {
            enableDisableOnScrollChangedListener(true);
            // The stored state is resynced on each resume because the layout or scroll position
            // may have changed while paused, and the listener only reacts to differences.
            trumpetCarouselVisibleOnScreen = isTrumpetCarouselVisibleOnScreen();
            if (trumpetCarouselVisibleOnScreen) {
                binding.trumpetCarousel.resume();
            }
        }
    }
}
