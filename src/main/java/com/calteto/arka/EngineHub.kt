package com.calteto.arka

import android.content.Context

/**
 * ONE engine, shared by every screen: switching screens never closes and reopens
 * the session. The engine is destroyed only when the last user releases it.
 */
object EngineHub {
    private var engine: GemmaEngine? = null
    private var users = 0

    /**
     * Volatile because awaitClosed() reads these without the lock.
     */
    @Volatile private var closing: Thread? = null
    @Volatile private var closingEngine: GemmaEngine? = null

    @Synchronized
    fun acquire(context: Context): GemmaEngine {
        users++
        return engine ?: GemmaEngine(context.applicationContext).also { engine = it }
    }

    /** True only while there is at least one user and the engine is loaded. */
    @Synchronized
    fun inUse(): Boolean = users > 0 && (engine?.isLoaded == true)

    @Synchronized
    fun release(e: GemmaEngine) {
        // A stale engine that was already released and replaced is ignored, so it cannot drop the
        // current engine's user count.
        if (engine !== e) return
        users = (users - 1).coerceAtLeast(0)
        if (users > 0) return
        engine = null
        // stop() runs on the caller's thread; dispose() tears the engine down on a
        // background thread so callers don't block on it.
        e.stop()
        closingEngine = e
        closing = Thread({ e.dispose() }, "arka-engine-close").also { it.start() }
    }

    /**
     * Block until a previous engine finishes tearing down. Returns at once when
     * the engine being closed is [except] or when called from the closing thread.
     */
    fun awaitClosed(timeoutMs: Long = 20_000, except: GemmaEngine? = null) {
        closing?.let {
            if (except != null && closingEngine === except) return
            // Joining its own thread would never return. After the timeout this returns even if
            // dispose() is still running.
            if (it !== Thread.currentThread()) it.join(timeoutMs)
        }
    }

}
