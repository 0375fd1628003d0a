/*
 * Base activity that creates a BillingProcessorHelper in onCreate and passes onResume and
 * onDestroy to it, so subclasses receive billing callbacks without wiring them. The callback
 * overrides do nothing and are meant to be replaced. Subclasses must state whether owned products
 * are validated automatically.
 */
package com.melrolin.billing

import android.os.Bundle

import com.android.billingclient.api.ProductDetails
import com.melrolin.BaseActivity

abstract class BillingActivity : BaseActivity(), BillingProcessorHelper.IBillingProcessorHelperCallbacks {
	private lateinit var billingProcessorHelper: BillingProcessorHelper

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		billingProcessorHelper = BillingProcessorHelper(this, this)
		billingProcessorHelper.setAutoValidateOwnedProducts(autoValidateOwnedProducts())
	}

	override fun onResume() {
		super.onResume()
		billingProcessorHelper.onResume()
	}

	override fun onDestroy() {
		billingProcessorHelper.onDestroy()
		super.onDestroy()
	}

	/**
	 * Valid only after onCreate, because the helper is lateinit.
	 */
	fun initiateSubscriptionFlow(subscriptionProductId: String) {
		billingProcessorHelper.purchaseSubscription(subscriptionProductId)
	}

	override fun onInAppPurchaseLost() {
		// override
	}

	override fun onInAppPurchaseRestored() {
		// override
	}

	override fun onInAppPurchaseDetailLoaded(details: ProductDetails) {
		// override
	}

	override fun onOwnedPurchasesLoaded(purchases: List<String>, isAlreadyValidated: Boolean) {
		// override
	}

	abstract fun autoValidateOwnedProducts(): Boolean
}
