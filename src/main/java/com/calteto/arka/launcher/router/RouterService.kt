package com.calteto.arka.launcher.router

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.tasks.decision.ChoiceQuestion
import com.google.mediapipe.tasks.decision.DecisionMaker
import com.google.mediapipe.tasks.decision.DecisionMakerDelegate
import com.google.mediapipe.tasks.decision.DecisionMakerOptions

/**
 * Log tag of the router service.
 */
private const val TAG = "Router"

/**
 * Arka's intent router: runs Google's **Laya** (MediaPipe `DecisionMaker`) on its own handler
 * thread to map a free-text user intent onto one of [Router.CHOICES].
 *
 * Laya is not loaded when the service is created but on the first request. The main process
 * binds, asks, and unbinds after 60 s of silence.
 *
 * The model runs on the CPU delegate.
 */
class RouterService : Service() {

    private lateinit var thread: HandlerThread
    private lateinit var messenger: Messenger
    /** Used on the handler thread and cleared in onDestroy. */
    @Volatile private var maker: DecisionMaker? = null
    private var question: ChoiceQuestion? = null

    override fun onCreate() {
        super.onCreate()
        thread = HandlerThread("router").also { it.start() }
        // Every message is handled in order on the "router" thread. Load and evaluate never
        // overlap, and model work stays off the main thread.
        messenger = Messenger(Handler(thread.looper) { msg -> handle(msg); true })
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun load(): DecisionMaker {
        // The model loads on the first request only. Later requests reuse it.
        maker?.let { return it }
        val path = Router.ASSETS.file(this, "laya_s256.task").path
        val t0 = SystemClock.elapsedRealtime()
        val m = create(path, DecisionMakerDelegate.CPU)
        // Each choice is matched by its key together with its description.
        val q = ChoiceQuestion.withDescriptions(
            Router.CHOICES.associate { (k, d, _) -> k to d },
            question = "Which tool fits the user's request?",
        )
        // A failed prewarm is ignored, and evaluation still goes ahead.
        runCatching { m.prewarm(q) } // warm up before the first evaluation
        // question is set before maker. Whenever load returns the cached maker, question is
        // already non-null, which the !! below relies on.
        question = q
        maker = m
        Log.d(TAG, "Laya loaded in ${SystemClock.elapsedRealtime() - t0} ms")
        return m
    }

    private fun create(path: String, d: DecisionMakerDelegate) = DecisionMaker.createFromOptions(
        this,
        DecisionMakerOptions.builder().setModelPath(path).setMaxNumTokens(256).setDelegate(d).build(),
    )

    private fun handle(msg: Message) {
        if (msg.what != Router.MSG_ROUTE) return
        val text = msg.data.getString("text").orEmpty()
        // Without replyTo there is nobody to answer, so nothing is evaluated.
        val replyTo = msg.replyTo ?: return
        // The query text is echoed back so the client can tie the result to its request.
        val out = Bundle().apply { putString("text", text) }
        runCatching {
            val m = load()
            val t0 = SystemClock.elapsedRealtime()
            val r = m.evaluate(text, question!!)
            val ms = SystemClock.elapsedRealtime() - t0
            Log.d(TAG, "\"$text\" → ${r.selectedKey} ${r.confidence} (${ms} ms) ${r.probabilities}")
            out.putString("key", r.selectedKey)
            out.putFloat("confidence", r.confidence)
            out.putLong("ms", ms)
        }.onFailure { e ->
            Log.e(TAG, "route", e)
            // Falls back to the exception class name when there is no message.
            out.putString("error", e.message ?: e.javaClass.simpleName)
        }
        // The asker may have unbound meanwhile; a failed reply is ignored.
        runCatching { replyTo.send(Message.obtain(null, Router.MSG_RESULT).apply { data = out }) }
    }

    override fun onDestroy() {
        // Runs on the router thread behind any queued request, so a model that such a request
        // loads is closed as well. A failure while closing is ignored so that teardown still
        // reaches quit.
        Handler(thread.looper).post {
            runCatching { maker?.close() }
            maker = null
            thread.quit()
        }
        super.onDestroy()
    }
}
