/*
 * Stand-in for huggingface.co's file store: `/<owner>/<repo>/resolve/<revision>/<path>` answers from the file
 * `<root>/<owner>/<repo>/<path>` (tests and the start fill [HuggingFace.root]; every revision sees the same files):
 * HEAD with its Content-Length, GET whole (200) or from a `Range: bytes=a-[b]` (206 with Content-Range).
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.Channels

object HuggingFace : HttpHandler {
    /** The store: a folder per repository, `<owner>/<repo>/<path>`. */
    @Volatile
    var root = File("target/huggingface")

    override fun handle(ex: HttpExchange) {
        val m = Regex("/([^/]+/[^/]+)/resolve/[^/]+/(.+)").matchEntire(ex.path)
        val file = m?.let { File(root, "${it.groupValues[1]}/${it.groupValues[2]}") }
        if (file == null || !file.isFile) return ex.reply(404, "Entry not found")
        val size = file.length()
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        val from = range?.groupValues?.get(1)?.toLong() ?: 0L
        val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        val headers = ex.responseHeaders
        headers.set("Accept-Ranges", "bytes")
        if (range != null && from >= size) {
            headers.set("Content-Range", "bytes */$size")
            return ex.reply(416, "")
        }
        if (range != null) headers.set("Content-Range", "bytes $from-$to/$size")
        headers.set("Content-Type", "application/octet-stream")
        val length = to - from + 1
        val head = ex.requestMethod == "HEAD"
        headers.set("Content-Length", "$length")
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (head || length == 0L) -1 else length)
        if (!head) RandomAccessFile(file, "r").use {
            it.channel.transferTo(from, length, Channels.newChannel(ex.responseBody))
        }
    }
}
