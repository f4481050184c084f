package com.calteto.arka.launcher.router

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

/**
 * Main-process side of [RouterService]: binds on first use, keeps the connection while requests
 * keep coming, and unbinds after a minute of quiet.
 *
 * Fire-and-forget: [route] never blocks the caller; the result arrives via [onResult] on the
 * main looper. A candidate queued before binding completes is kept in `pending`, one deep is
 * enough: the newest query supersedes the previous one anyway.
 */
class RouterClient(
    private val context: Context,
    private val onResult: (query: String, key: String, confidence: Float, ms: Long) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var service: Messenger? = null
    private var bound = false
    private var pending: String? = null

    /**
     * Replies are handled on the main looper, so onResult always runs on the main thread.
     */
    private val replies = Messenger(
        Handler(Looper.getMainLooper()) { msg ->
            if (msg.what == Router.MSG_RESULT) {
                val d = msg.data
                val key = d.getString("key")
                // A failed evaluation carries text and error but no key, so it never reaches
                // onResult.
                if (key != null) onResult(d.getString("text").orEmpty(), key, d.getFloat("confidence"), d.getLong("ms"))
            }
            true
        }
    )

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            service = Messenger(binder)
            // Sends the query that was queued while binding was in progress. Only the newest query
            // survives.
            pending?.let { send(it) }
            pending = null
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // bound stays true here, so later routes queue into pending until the system
            // reconnects.
            service = null
        }
    }

    private val unbind = Runnable { release() }

    fun route(text: String) {
        if (!Router.installed(context) || !Router.worthRouting(text)) return
        // Every accepted request pushes the idle unbind back to a full 60 s from now.
        main.removeCallbacks(unbind)
        main.postDelayed(unbind, 60_000L)
        if (service != null) send(text)
        else {
            pending = text
            // bound holds the bindService result. If binding fails, the next route tries again.
            if (!bound) bound = context.bindService(
                Intent(context, RouterService::class.java), conn, Context.BIND_AUTO_CREATE
            )
        }
    }

    private fun send(text: String) {
        // A send to a dead service is swallowed. That query then gets no reply.
        runCatching {
            service?.send(Message.obtain(null, Router.MSG_ROUTE).apply {
                data = Bundle().apply { putString("text", text) }
                replyTo = replies
            })
        }
    }

    /**
     * Repeat calls only reset state, because unbindService runs only while bound is true.
     */
    fun release() {
        main.removeCallbacks(unbind)
        if (bound) runCatching { context.unbindService(conn) }
        bound = false
        service = null
    }
}
