/*
 * Suspends while animating a pager one page back, so it runs inside a coroutine.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(state: PagerState) {
    // Target is currentPage minus one; from page 2 it animates to page 1.
    state.animateScrollToPage(state.currentPage - 1)
}
