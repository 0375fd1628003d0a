/*
 * Gives upgrade views a shared FrameLayout base. It holds the purchase listener that subclasses
 * call from their click handlers, and declares the close, privacy and terms listeners that each
 * subclass must wire. It also makes every IUpgradeView setter a no-op, so each subclass overrides
 * only the product layout it shows.
 */
package com.melrolin.premium

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class UpgradeViewBase @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), IUpgradeView {
    /**
     * Nullable; subclass handlers call it with ?. so a tap before a listener is set does nothing.
     */
    internal var purchaseProductListener: PurchaseProductListener? = null

    fun setPurchaseProductListener(purchaseProductListener: PurchaseProductListener?) {
        this.purchaseProductListener = purchaseProductListener
    }

    abstract fun setCloseOnClickListener(listener: OnClickListener)

    abstract fun setPrivacyPolicyOnClickListener(listener: OnClickListener)

    abstract fun setTermsOfServiceOnClickListener(listener: OnClickListener)

    override fun setDiscountProductDetails(productId: String, price: String, priceAmountMicros: Long, introductoryPrice: String, introductoryPriceAmountMicros: Long, discountPercentage: Int) {
    }

    override fun setPrimaryProductDetails(productId: String, price: String) {}
    override fun setSecondaryProductDetails(productId: String, price: String) {}

    interface PurchaseProductListener {
        fun purchaseProduct(sku: String)
    }
}
