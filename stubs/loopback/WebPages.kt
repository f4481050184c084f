/*
 * Stand-in for the web pages a user links (the reader fetches them): plays example.com and serves the files of a
 * folder that the tests or the start make, `<dir>/<host>/<path>` (a folder's index.html), typed by their names;
 * a file that isn't there is a 404.
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLConnection

object WebPages : HttpHandler {
    /** The folder of pages: target/web unless a test points it elsewhere. */
    @Volatile var dir = File("target/web")

    override fun handle(ex: HttpExchange) {
        val page = File(dir, ex.requestURI.path.split('/')[1] + ex.path).let { if (it.isDirectory) File(it, "index.html") else it }
        if (!page.isFile) return ex.reply(404, "no page ${ex.path}")
        ex.reply(200, page.readBytes(), URLConnection.guessContentTypeFromName(page.name) ?: "application/octet-stream")
    }
}
