package com.calteto.arka.launcher.miniapps.research

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Drives one [WebView] through search result pages and articles, and reads
 * their content through injected JavaScript.
 */
class ResearchBrowser(context: Context) {

    enum class Engine(val label: String) { GOOGLE("Google"), BING("Bing") }

    private val _url = MutableStateFlow("")
    val url: StateFlow<String> = _url

    private var loaded: CompletableDeferred<Unit>? = null

    /** The WebView that loads and reads the pages. */
    val view: WebView = WebView(context.applicationContext).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkImage = true
        settings.mediaPlaybackRequiresUserGesture = true
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setGeolocationEnabled(false)
        // Drop the WebView marker from the user agent.
        settings.userAgentString = settings.userAgentString.replace("; wv", "")

        webViewClient = object : WebViewClient() {
            // Only public URLs may be navigated to.
            override fun shouldOverrideUrlLoading(
                v: WebView,
                req: WebResourceRequest,
            ): Boolean = !ResearchText.isPublicUrl(req.url.toString())

            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                _url.value = url ?: ""
            }

            override fun onPageFinished(v: WebView, url: String?) {
                _url.value = url ?: ""
                // The deferred is completed only once progress reaches 100. Completing it again is
                // a no-op.
                if (v.progress >= 100) loaded?.complete(Unit)
            }
        }
    }

    fun showImages(on: Boolean) { view.settings.blockNetworkImage = !on }

    // ── navigation ─────────────────────────────────────────────────────────

    private suspend fun load(url: String, timeoutMs: Long = 20_000): Unit? {
        val d = CompletableDeferred<Unit>()
        // Each load installs a fresh deferred. An earlier caller's deferred is then never
        // completed and ends only by its own timeout.
        loaded = d
        view.stopLoading()   // stop whatever is still loading
        view.loadUrl(url)
        // Returns null on timeout, and the page may still be loading.
        return withTimeoutOrNull(timeoutMs) { d.await() }
    }

    // ── JavaScript ─────────────────────────────────────────────────────────

    /** Run a snippet that returns a JSON string and decode its result. */
    private suspend fun js(script: String): String? = suspendCancellableCoroutine { cont ->
        view.evaluateJavascript(script) { s ->
            val parsed = runCatching { JSONTokener(s).nextValue() as? String }.getOrNull()
            // A cancelled caller is not resumed.
            if (cont.isActive) cont.resume(parsed)
        }
    }

    private suspend fun href(): String = js("JSON.stringify(location.href)")
        ?.let { runCatching { JSONTokener(it).nextValue() as String }.getOrNull() } ?: ""

    // ── what we're on ──────────────────────────────────────────────────────
    // True on a bot check or a consent page.

    suspend fun blocked(): Boolean = js(
        "JSON.stringify(String(" +
        "location.pathname.startsWith('/sorry') || " +
        "!!document.querySelector('#captcha-form, form[action*=\"sorry\"], iframe[src*=\"recaptcha\"]') || " +
        "location.host.startsWith('consent.')))",
    ) == "\"true\""

    // ── search ─────────────────────────────────────────────────────────────

    /** Open a search results page. */
    suspend fun openSearch(engine: Engine, keywords: String) {
        val q = Uri.encode(keywords)
        val target = when (engine) {
            // Indonesian interface and region.
            Engine.GOOGLE -> "https://www.google.com/search?q=$q&hl=id&gl=id&num=10"
            Engine.BING   -> "https://www.bing.com/search?q=$q&setlang=id&cc=ID"
        }
        load(target)
        // Let the results page settle before it is read.
        delay(600)
    }

    suspend fun results(engine: Engine): List<Hit> {
        val raw = js(if (engine == Engine.GOOGLE) GOOGLE_JS else BING_JS) ?: return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = ArrayList<Hit>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val u = o.optString("u")
            // Resolve the engine's link to the real page, or skip it.
            val real = when (engine) {
                Engine.GOOGLE -> ResearchText.googleTarget(u)
                Engine.BING   -> ResearchText.bingTarget(u)
            } ?: continue
            // Prefer the domain shown in the result over the target's.
            val domain = ResearchText.domainInText(o.optString("a"))
                .ifEmpty { if ("google.com/goto" in real) "" else ResearchText.domain(real) }
            if (domain.isEmpty()) continue   // unknown origin
            out += Hit(real, o.optString("t").trim(), domain, o.optString("s").trim().take(300))
        }
        // The script dedupes raw hrefs, but different hrefs can resolve to the same page. The
        // first occurrence is kept.
        return out.distinctBy { it.url }
    }

    // ── one page ───────────────────────────────────────────────────────────

    suspend fun read(url: String): Page? {
        load(url)
        // Wait, for up to 16 checks, until the page has left the search engine.
        var u = href()
        var hops = 0
        // A non-http href (for example about:blank) also counts as not arrived yet. At most 16
        // delays of 500 ms, about 8 s, then it reads whatever page it is on.
        while (!u.startsWith("http") || ResearchText.domain(u).let {
                it.startsWith("google.") || it.endsWith("bing.com") }) {
            delay(500)
            if (++hops >= 16) break
            u = href()
        }
        // Wait up to 15 s for the page to finish loading.
        withTimeoutOrNull(15_000) { while (view.progress < 100) delay(250) }

        // A page that is not public, or still on Google (e.g. a consent page),
        // is not read.
        val landed = href()
        if (!ResearchText.isPublicUrl(landed) || ResearchText.domain(landed).startsWith("google.")) return null

        // Decline a cookie banner if one is shown.
        delay(1200)
        js(REJECT_COOKIES_JS)
        delay(400)

        val raw = js(EXTRACT_JS) ?: return null
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val finalUrl = o.optString("url").ifEmpty { landed }
        return Page(finalUrl, o.optString("title"), o.optString("text"))
    }

    fun stop() = view.stopLoading()

    /** Detach from the view tree and release the WebView's native resources. */
    fun destroy() {
        view.stopLoading()
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    private companion object {
        // ── injected extraction scripts ──────────────────────────────────────
        // Every script returns a JSON string, which [js] decodes.
        const val GOOGLE_JS = """(function(){var out=[],seen={};
document.querySelectorAll('a h3, a [role=heading]').forEach(function(h){
 var a=h.closest('a'); if(!a) return; var u=a.getAttribute('href')||''; if(!u||seen[u]) return; seen[u]=1;
 var box=a; for(var i=0;i<6&&box.parentElement;i++){ box=box.parentElement; if((box.innerText||'').length>(a.innerText||'').length+60) break; }
 var at=a.innerText||''; var s=(box.innerText||'').replace(at,'').replace(/\s+/g,' ').trim();
 out.push({u:u,t:h.innerText||'',a:at+' '+(a.href||''),s:s.slice(0,400)});
});
return JSON.stringify(out.slice(0,15));})()"""

        const val BING_JS = """(function(){var out=[];
document.querySelectorAll('li.b_algo').forEach(function(li){
 var a=li.querySelector('h2 a'); if(!a) return;
 var cite=li.querySelector('cite'); var p=li.querySelector('.b_caption p, p');
 out.push({u:a.href,t:a.innerText||'',a:cite?('https://'+cite.innerText.replace(/^https?:\/\//,'')):'',s:p?p.innerText.slice(0,400):''});
});
return JSON.stringify(out.slice(0,15));})()"""

        const val EXTRACT_JS = """(function(){
var pick=document.querySelector('article')||document.querySelector('main')||document.querySelector('[role=main]');
var body=document.body?document.body.innerText:'';
var t=(pick&&pick.innerText&&pick.innerText.length>Math.min(1500,body.length*0.3))?pick.innerText:body;
return JSON.stringify({url:location.href,title:document.title||'',text:(t||'').replace(/[ \t]+/g,' ').replace(/\n{3,}/g,'\n\n').slice(0,60000)});})()"""

        /**
         * Matches whole trimmed labels only, case-insensitive. Returns 'ok' when it clicks,
         * otherwise ''; read ignores the result.
         */
        const val REJECT_COOKIES_JS = """(function(){var re=/^(tolak( semua)?|reject( all)?|decline( all)?|only necessary|hanya yang diperlukan|necessary only)$/i;
var b=[].slice.call(document.querySelectorAll('button, [role=button], a')).find(function(x){return re.test((x.innerText||'').trim());});
if(b){b.click();return JSON.stringify('ok');} return JSON.stringify('');})()"""
    }
}
