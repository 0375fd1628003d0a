/*
 * Declares the setters a presenter calls to push product ids and formatted prices into an upgrade
 * screen.
 */
package com.melrolin.premium

interface IUpgradeView {
    fun setPrimaryProductDetails(productId: String, price: String)
    fun setSecondaryProductDetails(productId: String, price: String)
    fun setDiscountProductDetails(productId: String, price: String, priceAmountMicros: Long, introductoryPrice: String, introductoryPriceAmountMicros: Long, discountPercentage: Int)
}
