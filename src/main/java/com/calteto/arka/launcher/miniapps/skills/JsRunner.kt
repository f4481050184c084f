package com.calteto.arka.launcher.miniapps.skills

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Menjalankan skrip index.html sebuah skill (konvensi Google AI Edge Gallery): skrip
 * mendefinisikan `window['ai_edge_gallery_get_result']`, dipanggil dengan rangkaian data lalu
 * JSONnya dikembalikan. Berjalan di WebView headless di main thread (wajib untuk WebView Android);
 * hasilnya dikembalikan lewat JavascriptInterface. Bukan sandbox — skrip punya akses internet.
 */
internal object JsRunner {
    /**
     * WebView must be created, used and destroyed on the main thread, so all WebView work is
     * posted here.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Evaluasi [page] dengan argumen [data] (JSON). Blocking; panggil dari background dispatcher.
     *  Mengembalikan string JSON hasil, atau `{"error": "..."}` kalau gagal/timeout. */
    fun run(context: Context, page: File, data: String, timeoutMs: Long = 30_000): String {
        if (!page.isFile) return JSONObject().put("error", "Skrip ${page.name} tidak ditemukan.").toString()
        var result: String? = null
        var view: WebView? = null
        val latch = CountDownLatch(1)
        // Resolved once and canonically so it matches the canonical request paths in insideFolder.
        // A null parent blocks every file load.
        val base = page.absoluteFile.parentFile?.canonicalFile
        main.post {
            val wv = WebView(context.applicationContext)
            view = wv
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Izinkan skrip memuat resourcenya dari folder yang sama.
                allowFileAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
            }
            wv.addJavascriptInterface(object {
                @JavascriptInterface fun done(r: String?) {
                    // The first result wins; later calls only count down a latch that is already
                    // open. A null result becomes "{}".
                    if (result == null) result = r ?: "{}"
                    latch.countDown()
                }
            }, "ArkaBridge")
            wv.webViewClient = object : WebViewClient() {
                private var started = false
                override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val uri = request.url
                    // File URLs outside the skill's folder get an empty body. Other schemes load
                    // normally.
                    if (uri.scheme.equals("file", ignoreCase = true) && !insideFolder(base, uri.path)) {
                        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                    }
                    return null
                }
                override fun onPageFinished(v: WebView, url: String?) {
                    // onPageFinished can fire more than once, but the entry function must run only
                    // once.
                    if (started) return; started = true
                    // Konvensi skill: aksesornya boleh sinkron atau async. Selesai ditangkap lewat bridge.
                    v.evaluateJavascript("""
                        (function () {
                          var f = window['ai_edge_gallery_get_result'];
                          if (typeof f !== 'function') { ArkaBridge.done(JSON.stringify({error: 'ai_edge_gallery_get_result tidak ada di skrip'})); return; }
                          Promise.resolve(f(${JSONObject.quote(data)}))
                            .then(function (r) { ArkaBridge.done(typeof r === 'string' ? r : JSON.stringify(r)); })
                            .catch(function (e) { ArkaBridge.done(JSON.stringify({error: String(e)})); });
                        })();
                      """.trimIndent(), null)
                }
            }
            wv.loadUrl("file://" + page.absolutePath)
        }
        // Blocks the caller. On the main thread the posted setup could not run until this returns,
        // so it would always time out.
        val done = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        main.post { view?.stopLoading(); view?.destroy() }
        // Seconds use integer division, so 1_500 ms shows as 1.
        return if (done) result ?: "" else JSONObject().put("error", "Skrip tidak selesai dalam ${timeoutMs / 1000} detik.").toString()
    }

    private fun insideFolder(base: File?, path: String?): Boolean {
        if (base == null || path == null) return false
        return try {
            // Canonical paths resolve ".." and symlinks. Path.startsWith compares whole name
            // parts, so "/a/skill2" is not inside "/a/skill". Any failure counts as outside.
            File(path).canonicalFile.toPath().startsWith(base.toPath())
        } catch (e: Exception) {
            false
        }
    }
}
