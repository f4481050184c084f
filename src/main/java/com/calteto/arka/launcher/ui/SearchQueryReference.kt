package com.calteto.arka.launcher.ui

import com.calteto.arka.launcher.LauncherViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference to LauncherViewModel.search(String); the receiver is fixed at
 * construction.
 */
private class SearchQueryReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, LauncherViewModel::class.java, "search", "search(Ljava/lang/String;)V", 0), (String) -> Unit {
    /**
     * A receiver that is not a LauncherViewModel throws ClassCastException here.
     */
    override fun invoke(query: String) {
        (receiver as LauncherViewModel).search(query)
    }
}
