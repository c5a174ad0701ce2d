/*
 * Lists every state the subscription gate can report.
 */
package com.calvonex.audiotimelineeditor.billing

enum class SubscriptionGateStatus { CHECKING, ACTIVE, TRIAL_AVAILABLE, SUBSCRIPTION_REQUIRED, CONFIGURATION_ERROR, ERROR }
