package com.calteto.arka

/** Jalankan aksi tertunda. */
internal suspend fun runPendingAction(action: PendingAction): ArkaToolEvent =
    action.run()
