/*
 * Shows a single discounted plan. setDiscountProductDetails fills the price texts and picks which
 * offer views appear, depending on whether an introductory price exists. It then binds three tap
 * targets to buy that product through the inherited listener. The close, privacy and terms
 * listeners go straight to the inflated binding, and the primary and secondary setters stay no-ops
 * from the base.
 */
package com.melrolin.premium

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import com.melrolin.R
import com.melrolin.databinding.UpgradeViewDiscountBinding

class UpgradeViewDiscount @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : UpgradeViewBase(context, attrs, defStyle) {

    private val binding = UpgradeViewDiscountBinding.inflate(LayoutInflater.from(context), this)

    override fun setCloseOnClickListener(listener: OnClickListener) {
        binding.buttonClose.setOnClickListener(listener)
    }

    override fun setDiscountProductDetails(productId: String, price: String, priceAmountMicros: Long, introductoryPrice: String, introductoryPriceAmountMicros: Long, discountPercentage: Int) {
        // An empty introductoryPrice means there is no intro offer, so only the regular price
        // shows; priceAmountMicros and introductoryPriceAmountMicros are not read in either
        // branch.
        if (introductoryPrice.isNotEmpty()) {
            binding.saveBadgeText.text = context.getString(R.string.upgrade_discount_save_percentage, discountPercentage)
            binding.premiumFullPrice.text = context.getString(R.string.yearly_price, price)
            binding.premiumPrice.text = introductoryPrice
            binding.premiumPriceFirstBillingCycle.setText(R.string.billing_price_for_first_year)
            binding.discountOfferBillingCycleText.text = context.getString(R.string.billing_price_per_year_with_introductory_price, introductoryPrice, price)

            binding.saveBadgeText.visibility = View.VISIBLE
            binding.premiumFullPriceContainer.visibility = View.VISIBLE
            binding.premiumPriceFirstBillingCycle.visibility = View.VISIBLE
            binding.discountOfferBillingCycleText.visibility = View.VISIBLE
        } else {
            binding.premiumPrice.text = price
            binding.saveBadgeText.visibility = View.GONE
            // INVISIBLE keeps the space of the full-price and billing rows so the layout does not
            // shift, while the save badge is GONE.
            binding.premiumFullPriceContainer.visibility = View.INVISIBLE
            binding.premiumPriceFirstBillingCycle.visibility = View.INVISIBLE
            binding.discountOfferBillingCycleText.visibility = View.INVISIBLE
        }
        // Each tap target buys the productId captured in this call; a later call replaces all
        // three listeners.
        binding.saveBadgeText.setOnClickListener { purchaseProductListener?.purchaseProduct(productId) }
        binding.premiumPriceContainer.setOnClickListener { purchaseProductListener?.purchaseProduct(productId) }
        binding.upgradeButton.setOnClickListener { purchaseProductListener?.purchaseProduct(productId) }
    }

    override fun setPrivacyPolicyOnClickListener(listener: OnClickListener) {
        binding.privacyPolicy.setOnClickListener(listener)
    }

    override fun setTermsOfServiceOnClickListener(listener: OnClickListener) {
        binding.termsOfService.setOnClickListener(listener)
    }
}
