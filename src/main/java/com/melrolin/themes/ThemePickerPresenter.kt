/*
 * Turns a theme choice from the picker into a saved preference and an app restart, allowed only
 * for premium members. Every public select method passes its theme to themeSelected. For members
 * that saves the theme's key through PrefUtils and relaunches Melrolin; non-members see the
 * upgrade screen, and nothing is saved.
 */
package com.melrolin.themes

import android.content.Context
import android.content.Intent
import com.melrolin.Melrolin
import com.melrolin.premium.MembershipUtils
import com.melrolin.premium.PremiumHelper
import com.melrolin.settings.PrefUtils

class ThemePickerPresenter(val context: Context) {
    /**
     * The membership check runs on each selection, so a user who becomes premium can pick a theme
     * without recreating the presenter.
     */
    private fun themeSelected(theme: Theme) {
        if (MembershipUtils.isPremiumMember(context)) {
            applyTheme(theme)
        } else {
            PremiumHelper.showUpgradeScreen(context)
        }
    }

    fun selectClassicTheme() {
        themeSelected(Theme.CLASSIC)
    }

    fun selectClassicLightTheme() {
        themeSelected(Theme.CLASSIC_LIGHT)
    }

    fun selectFormalTheme() {
        themeSelected(Theme.FORMAL)
    }

    fun selectPodcastAndWineTheme() {
        themeSelected(Theme.PODCAST_AND_WINE)
    }

    fun selectMintTheme() {
        themeSelected(Theme.MINT)
    }

    fun selectLunarTheme() {
        themeSelected(Theme.LUNAR)
    }

    fun selectEmpireTheme() {
        themeSelected(Theme.EMPIRE)
    }

    fun selectGraphiteTheme() {
        themeSelected(Theme.GRAPHITE)
    }

    fun selectBeachTheme() {
        themeSelected(Theme.BEACH)
    }

    private fun applyTheme(theme: Theme) {
        // Each constant maps to its own lowercase key, for example PODCAST_AND_WINE saves
        // "podcast_and_wine".
        when (theme) {
            Theme.CLASSIC -> PrefUtils.setAppTheme(context, "classic")
            Theme.CLASSIC_LIGHT -> PrefUtils.setAppTheme(context, "classic_light")
            Theme.FORMAL -> PrefUtils.setAppTheme(context, "formal")
            Theme.PODCAST_AND_WINE -> PrefUtils.setAppTheme(context, "podcast_and_wine")
            Theme.MINT -> PrefUtils.setAppTheme(context, "mint")
            Theme.LUNAR -> PrefUtils.setAppTheme(context, "lunar")
            Theme.EMPIRE -> PrefUtils.setAppTheme(context, "empire")
            Theme.GRAPHITE -> PrefUtils.setAppTheme(context, "graphite")
            Theme.BEACH -> PrefUtils.setAppTheme(context, "beach")
        }

        val intent = Intent(context, Melrolin::class.java)
        // CLEAR_TASK only takes effect together with NEW_TASK. This relaunches Melrolin as a
        // fresh task so every screen is recreated with the new theme. NEW_TASK also lets a
        // non-Activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The order of these constants has no effect; only the key assigned in applyTheme reaches
     * preferences.
     */
    private enum class Theme {
        CLASSIC, CLASSIC_LIGHT, EMPIRE, PODCAST_AND_WINE, BEACH, MINT, GRAPHITE, FORMAL, LUNAR
    }
}
