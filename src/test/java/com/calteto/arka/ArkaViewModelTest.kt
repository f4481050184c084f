package com.calteto.arka

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArkaViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun chat() {
        installModel(app, "halo => Halo juga! Ada yang bisa dibantu?")
        val vm = ArkaViewModel(app)
        vm.activate()
        until("ready") { vm.uiState.value.phase == AppPhase.READY }
        vm.sendTyped("halo ARKA")
        until("reply") { vm.uiState.value.status == ArkaStatus.IDLE && vm.uiState.value.messages.any { it.role == ArkaRole.ARKA } }
        println(vm.uiState.value.messages)
        println(vm.uiState.value)
    }
}
