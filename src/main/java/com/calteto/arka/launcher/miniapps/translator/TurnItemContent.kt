package com.calteto.arka.launcher.miniapps.translator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class TurnItemContent(
    private val items: List<Turn>,
    private val vm: TranslatorViewModel,
    private val bigState: MutableState<Turn?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val turn = items[index]
        // Keyed on turn so that, when another turn lands at this index, callbacks act on it and
        // not on the old one.
        val onSpeak = remember(vm, turn) { { vm.speak(turn) } }
        val onCopy = remember(vm, turn) { { vm.copy(turn) } }
        val onBig = remember(turn) { { bigState.value = turn } }
        TurnCard(turn, onSpeak, onCopy, onBig)
    }
}
