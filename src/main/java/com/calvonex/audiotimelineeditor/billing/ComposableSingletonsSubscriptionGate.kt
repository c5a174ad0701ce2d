/*
 * Holds stateless composable lambdas that draw the fixed button labels and a centered notice for
 * the subscription gate. Each one is created once in this object, so callers that pass them as
 * content slots reuse the same instance on every recomposition. The RowScope receivers fit
 * Row-based slots such as material3 button content.
 */
package com.calvonex.audiotimelineeditor.billing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Shared, non-capturing composable lambdas used as button contents and message text
 * in the subscription gate UI.
 */
internal object ComposableSingletonsSubscriptionGate {

    /**
     * The only label with an explicit 11.sp size; the others use the default text style.
     */
    val goAnnualLabel: @Composable RowScope.() -> Unit = {
        Text("Go Annual", fontSize = 11.sp)
    }
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("تأیید")
    }
    /**
     * Has no RowScope receiver, so it fits any composable slot. fillMaxWidth lets TextAlign.Center
     * center the text across the parent.
     */
    val activeMessage: @Composable () -> Unit = {
        Text(
            "سه روز اشتراک رایگان برای شما فعال شد",
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
    val trialErrorRecheckLabel: @Composable RowScope.() -> Unit = {
        Text("بررسی مجدد")
    }

    val trialErrorBuyLabel: @Composable RowScope.() -> Unit = {
        Text("خرید اشتراک سالانه")
    }
    /**
     * Same text as trialErrorBuyLabel, kept as a separate instance.
     */
    val subscriptionBuyLabel: @Composable RowScope.() -> Unit = {
        Text("خرید اشتراک سالانه")
    }
    /**
     * Same text as trialErrorRecheckLabel, kept as a separate instance.
     */
    val subscriptionRecheckLabel: @Composable RowScope.() -> Unit = {
        Text("بررسی مجدد")
    }
}
