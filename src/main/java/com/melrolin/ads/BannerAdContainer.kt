/*
 * Hosts a banner ad inside a RelativeLayout next to a Remove Ads button. When inflation finishes,
 * init inflates banner_layout into this view, tints the button, moves the ad container to the
 * start edge on narrow displays, and asks AdsEngine for the banner. If no banner view exists yet,
 * a callback attaches it once loaded. adContainer and removeAdsBtn are set only in init, so every
 * other method must run after it.
 */
package com.melrolin.ads

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.melrolin.R
import com.melrolin.premium.PremiumHelper
import com.melrolin.utils.UiUtils

class BannerAdContainer : RelativeLayout {
	private lateinit var adContainer: FrameLayout
	private lateinit var removeAdsBtn: ImageView

	constructor(context: Context) : this(context, null, 0)
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
		context,
		attrs,
		defStyle
	)

	@Suppress("DEPRECATION")
	private fun getDisplayWidth(context: Context): Int {
		val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
		val size = Point()
		display.getRealSize(size)
		return size.x
	}

	// align the ad to the start when centering it would overlap the Remove Ads button
	private fun invalidateBannerPosition(context: Context) {
		val displayWidth = getDisplayWidth(context)
		val adWidth = resources.getDimensionPixelSize(R.dimen.ad_width)
		val removeAdsBtnWidth = resources.getDimensionPixelSize(R.dimen.remove_banner_ad_button_width)
		// Compares half widths. For example, a 320px ad on a 360px display with a 50px button
		// gives 160 > 180 - 50 = 130, so a centered ad would reach under the button and the ad is
		// aligned to the start instead.
		if (adWidth / 2 > displayWidth / 2 - removeAdsBtnWidth) {
			val layoutParams = adContainer.layoutParams as LayoutParams
			layoutParams.removeRule(CENTER_HORIZONTAL)
			layoutParams.addRule(ALIGN_PARENT_START)
			adContainer.layoutParams = layoutParams
		}
	}

	private fun loadBanner() {
		if (AdsEngine.canShowAds(context)) {
			if (AdsEngine.getBannerView() != null) {
				setupBanner()
			} else {
				AdsEngine.onBannerLoaded { setupBanner() }
			}
		}
	}

	private fun setupBanner() {
		AdsEngine.getBannerView()?.let { adView ->
			(adView.parent as? ViewGroup)?.removeView(adView)
			adContainer.removeAllViews()
			adContainer.addView(adView)
			AdsEngine.showBanner()
		}
	}

	private fun tintRemoveAdsButton(color: Int) {
		removeAdsBtn.imageTintList = ColorStateList.valueOf(color)
	}

	fun init() {
		// attachToRoot is true so the inflated children belong to this view, which the
		// findViewById calls below need.
		LayoutInflater.from(context).inflate(R.layout.banner_layout, this, true)
		adContainer = findViewById(R.id.ad_container)
		removeAdsBtn = findViewById(R.id.remove_ads)
		tintRemoveAdsButton(UiUtils.attributeToColor(context, R.attr.themedBodyText1Color))
		invalidateBannerPosition(context)
		removeAdsBtn.setOnClickListener { PremiumHelper.showUpgradeScreen(context.applicationContext) }
		loadBanner()
	}

	fun invalidateAd() {
		// An empty container means no banner was attached, so loading is retried; an attached
		// banner is left as it is.
		if (adContainer.childCount <= 0) {
			loadBanner()
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		init()
	}

	fun setLightMode() {
		tintRemoveAdsButton(ContextCompat.getColor(context, R.color.black))
	}
}
