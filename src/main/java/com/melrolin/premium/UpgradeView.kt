package com.melrolin.premium

import android.content.Context
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater

import com.melrolin.R
import com.melrolin.databinding.UpgradeViewBinding
import com.melrolin.utils.CustomTypefaceSpan
import com.squareup.phrase.Phrase
import com.melrolin.utils.StringUtils
import com.melrolin.utils.Typefaces

class UpgradeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : UpgradeViewBase(context, attrs, defStyle) {

    private val binding = UpgradeViewBinding.inflate(LayoutInflater.from(context), this)

    init {
        // Skipped in the layout editor preview, where app typefaces and span helpers may not load.
        if (!isInEditMode) {
            afterViews()
        }
    }

    private fun afterViews() {
        setupTitle()
    }

    private fun setupTitle() {
        // Use Roboto Bold for the emphasized part of the Upgrade view title.
        val typeface = Typefaces.getRobotoBold(context) ?: Typeface.create(null as Typeface?, Typeface.BOLD)

        // Upgrade screen title is an rich spannable string that needs to emphasize on "Melrolin" inside the title string.
        // (1) replace "Melrolin" with "[c]Melrolin[c]" in string so that we can use (2) to set style.
        // (2) setSpanBetweenTokens applies the text color and Roboto Bold font to the text between the [c] tokens.
        val title = context.resources.getString(R.string.premium_plan_title_melrolin_play).replace("Melrolin", "[c]Melrolin[c]")

        if (typeface == null) return
        // Both spans cover the text between each pair of [c] tokens.
        binding.premiumPlanTitle.text = StringUtils.setSpanBetweenTokens(title, "[c]", ForegroundColorSpan(resources.getColor(R.color.upgrade_view_text_color)), CustomTypefaceSpan("", typeface))
    }

    override fun setCloseOnClickListener(listener: OnClickListener) {
        binding.buttonClose.setOnClickListener(listener)
    }

    override fun setPrimaryProductDetails(productId: String, price: String) {
        // Fills the "price" key of the yearly string with the store-formatted price.
        binding.upgradePrimaryPlanTitle.text = Phrase.from(context.getString(R.string.upgrade_subscription_price_yearly)).put("price", price).format()
        // The listener is read at click time, so it may be set after the prices. Clicks before
        // that do nothing.
        binding.upgradePrimaryPlan.setOnClickListener { purchaseProductListener?.purchaseProduct(productId) }
    }

    override fun setPrivacyPolicyOnClickListener(listener: OnClickListener) {
        binding.privacyPolicy.setOnClickListener(listener)
    }

    override fun setSecondaryProductDetails(productId: String, price: String) {
        // Same as the primary plan, using the monthly string.
        binding.upgradeSecondaryPlanTitle.text = Phrase.from(context.getString(R.string.upgrade_subscription_price_monthly)).put("price", price).format()
        binding.upgradeSecondaryPlan.setOnClickListener { purchaseProductListener?.purchaseProduct(productId) }
    }

    override fun setTermsOfServiceOnClickListener(listener: OnClickListener) {
        binding.termsOfService.setOnClickListener(listener)
    }
}
