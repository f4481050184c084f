/*
 * Suspends while animating a pager one page forward, so it runs inside a coroutine.
 */
package com.calteto.arka.launcher.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(state: PagerState) {
    // Target is currentPage plus one; from page 2 it animates to page 3.
    state.animateScrollToPage(state.currentPage + 1)
}
