/*
 * Holds product IDs and the rules for accepted trials and entitling products.
 */
package com.calvonex.audiotimelineeditor.billing

object SubscriptionPolicy {
    const val ANNUAL_PRODUCT_ID = "mp3_timeline_annual"
    const val DEVELOPER_TEST_PRODUCT_ID = "mp3_timeline_test"
    const val REQUIRED_TRIAL_DAYS = 3
    /**
     * A trial counts only if available and exactly 3 days long, so a 7-day offer returns false.
     */
    fun isExpectedTrial(isAvailable: Boolean, trialPeriodDays: Int): Boolean =
        isAvailable && trialPeriodDays == REQUIRED_TRIAL_DAYS
    /**
     * Blank IDs and the developer test product never entitle.
     */
    fun isEntitlingProduct(productId: String): Boolean =
        productId.isNotBlank() && productId != DEVELOPER_TEST_PRODUCT_ID
}
