/*
 * Wires the app to the promo library behind PromoManager and styles the carousels it shows.
 * initialize sets the library up once with the app's name, package, ad-free state and locale, then
 * builds the ads provider that isBannerAdInterceptedByTrumpet later reads. premiumStatusChanged
 * pushes a recomputed ad-free flag to the same PromoManager instance. Each setup method tags a
 * carousel with a placement, applies the shared styling in updateCarouselStyle, then layers its
 * own screen's colours, sizes and padding on top. The show methods gate every placement on the app
 * not being the pro build and on a remote-config flag.
 */
package com.melrolin.trumpet

import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.torverel.trumpet.ui.carousel.TrumpetCarouselView
import com.melrolin.App
import com.melrolin.R
import com.melrolin.ads.AdsEngine
import com.melrolin.config.RemoteConfig
import com.melrolin.utils.UiUtils
import promo.PromoManager
import util.DisplayUtils

/**
 * Stateless apart from adsProvider, so every entry point is static for callers.
 */
object TrumpetHelper {

    /**
     * Placement keys passed to setPlacement; only the home and settings ones are used here.
     */
    const val PLACEMENT_HOME_SCREEN = "home"
    const val PLACEMENT_HOME_SCREEN_MENU = "homeMenu"
    const val PLACEMENT_SETTINGS_SCREEN = "settings"

    /**
     * Stays null until initialize runs.
     */
    private var adsProvider: TrumpetAdsProvider? = null

    @JvmStatic
    fun initialize(application: Application) {
        // Runs before getInstance below, which reads the instance that setup prepares.
        PromoManager.setup(application)
        val context = application.applicationContext
        adsProvider = TrumpetAdsProvider(context)
        val locale = application.resources.configuration.locale
        // Ads being unavailable counts as ad-free, so premium users are reported with this flag
        // true.
        val hasAdsDisabled = !AdsEngine.canShowAds(application)

        PromoManager.getInstance().apply {
            val app = com.torverel.trumpet.model.App(
                if (App.PRO_VERSION) "Melrolin Pro" else "Melrolin",
                this.context().packageName,
                hasAdsDisabled,
                locale.country,
                locale.language
            )
            // adsProvider is a mutable property and cannot be smart-cast, so the elvis yields a
            // non-null value; it was just assigned, so the return is not reached here.
            start(application, app, TrumpetAnalyticsProvider, adsProvider ?: return)
            refresh()
        }
    }

    /**
     * Answers false before initialize has created the provider.
     */
    @JvmStatic
    fun isBannerAdInterceptedByTrumpet(): Boolean {
        return adsProvider?.isBannerAdInterceptedByTrumpet ?: false
    }

    /**
     * Recomputes the ad-free flag the same way initialize does, so the library sees the current
     * state after a purchase or restore.
     */
    @JvmStatic
    fun premiumStatusChanged(context: Context) {
        val hasAdsDisabled = !AdsEngine.canShowAds(context)
        PromoManager.getInstance().apply {
            updatePremiumStatus(hasAdsDisabled)
        }
    }

    @JvmStatic
    fun setupHomeScreenCarousel(carousel: TrumpetCarouselView) {
        // Resolved once from the carousel's theme and captured by the style blocks below.
        val textColor = UiUtils.attributeToColor(carousel.context, R.attr.themedBodyText1Color)

        carousel.apply {
            setPlacement(TrumpetHelper.PLACEMENT_HOME_SCREEN)
            J(true)

            setNotificationBadgeEnabled(true)

            // Shared look first, the home screen overrides parts of it below
            updateCarouselStyle(carousel)

            setTitleContainerStyle {
                setBackgroundResource(R.drawable.trumpet_carousel_divider)
            }

            setIconStyle {
                setIconColor(textColor)
            }

            setTitleStyle {
                textSize = 13.5f
                setTextColor(textColor)
                typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            }

            setCollapseExpandButtonStyle {
                imageTintList = ColorStateList.valueOf(textColor)
            }

            setCarouselStyle {
                // 10dp top and bottom, converted to pixels for the current screen density; start
                // and end keep their existing values.
                val padding = DisplayUtils.dpToPx(context, 10f)
                setPaddingRelative(paddingStart, padding, paddingEnd, padding)
                setBackgroundResource(R.drawable.trumpet_carousel_divider)
            }
        }
    }

    /**
     * Follows the same order as the home setup: placement, shared styling, then screen-specific
     * overrides.
     */
    @JvmStatic
    fun setupSettingsScreenCarousel(carousel: TrumpetCarouselView) {
        // The accent colour is used for both the icon and the title on this screen.
        val accentColor = UiUtils.attributeToColor(carousel.context, R.attr.themedAccentColor)

        carousel.apply {
            setPlacement(TrumpetHelper.PLACEMENT_SETTINGS_SCREEN)

            updateCarouselStyle(carousel)

            setIconStyle {
                setIconColor(accentColor)
            }

            setTitleStyle {
                textSize = 14f
                setTextColor(accentColor)
            }

            setCarouselStyle {
                // Top padding is set to 0 and only the bottom gets 5dp.
                val bottomPadding = DisplayUtils.dpToPx(context, 5f)

                setPaddingRelative(
                    paddingStart,
                    0,
                    paddingEnd,
                    bottomPadding
                )
                setBackgroundResource(R.drawable.trumpet_carousel_divider)
            }
        }
    }

    @JvmStatic
    fun showTrumpetButtonInHomeScreenMenu(): Boolean {
        return !App.PRO_VERSION && RemoteConfig.showTrumpetButtonSettings()
    }

    @JvmStatic
    fun showTrumpetCarouselOnHomeScreen(): Boolean {
        return !App.PRO_VERSION && RemoteConfig.showTrumpetCarouselHome()
    }

    @JvmStatic
    fun showTrumpetCarouselOnSettingsScreen(): Boolean {
        return !App.PRO_VERSION && RemoteConfig.showTrumpetButtonSettings()
    }

    /**
     * Holds the styling both screens share; callers run it before their own style blocks.
     */
    private fun updateCarouselStyle(view: TrumpetCarouselView) {
        view.apply {
            setNotificationBadgeEnabled(true)

            setTitleContainerStyle {
                // The same dimension drives the carousel's start padding below, keeping the title
                // and items aligned.
                val horizontalPadding = resources.getDimensionPixelSize(R.dimen.main_content_horizontal_padding)
                setPaddingRelative(
                    horizontalPadding,
                    DisplayUtils.dpToPx(context, 12f),
                    DisplayUtils.dpToPx(context, 5f),
                    DisplayUtils.dpToPx(context, 12f)
                )
            }

            setIconStyle {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = DisplayUtils.dpToPx(this@setIconStyle.context, 26f)
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    marginEnd = 0
                    // Assigning layoutParams back makes the view apply the edited width and
                    // margin.
                    this@setIconStyle.layoutParams = this
                }

                setIconDrawableResource(R.drawable.ic_trumpet)

                setIconStyle {
                    (layoutParams as FrameLayout.LayoutParams).apply {
                        width = DisplayUtils.dpToPx(this@setIconStyle.context, 18f)
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        this@setIconStyle.layoutParams = this
                    }

                    scaleType = ImageView.ScaleType.FIT_CENTER
                    adjustViewBounds = true
                }

                setNotificationDotStyle {
                    (layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = 0
                        marginEnd = DisplayUtils.dpToPx(this@setNotificationDotStyle.context, 4f)
                        this@setNotificationDotStyle.layoutParams = this
                    }
                }
            }

            setTitleStyle {
                includeFontPadding = false
                typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
            }

            setCarouselStyle {
                overScrollMode = View.OVER_SCROLL_NEVER

                val horizontalPadding = resources.getDimensionPixelSize(R.dimen.main_content_horizontal_padding)
                // The start padding is reduced by 14dp; with a 16dp content padding, for example,
                // the carousel starts 2dp from the edge.
                setPaddingRelative(horizontalPadding - DisplayUtils.dpToPx(context, 14f), paddingTop, paddingEnd, paddingBottom)
                setBackgroundResource(R.drawable.trumpet_carousel_divider)
            }
        }
    }
}
