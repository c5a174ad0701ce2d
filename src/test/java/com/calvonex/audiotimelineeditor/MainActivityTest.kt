package com.calvonex.audiotimelineeditor

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsBehindTheGate() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("بررسی دوره آزمایشی ممکن نیست")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("TODO").assertDoesNotExist()
    }
}
