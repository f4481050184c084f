/*
 * Stand-in for the outside hosts the app names (huggingface.co, api.open-meteo.com, api.github.com, …): no machine
 * here reaches them, so one loopback HTTP server (the JDK's com.sun.net.httpserver) answers for them, one handler per
 * host, each registered by the stand-in that plays that host. [install] sends those hosts' https URLs to the server
 * (once per JVM); a host that no handler plays stays unknown, as it would be offline. Robolectric loads this class
 * again in each sandbox, so the host table lives in the JVM's system properties, where every copy finds it.
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object Loopback {
    @Suppress("UNCHECKED_CAST")
    private val hosts = System.getProperties().getOrPut("loopback.hosts") { ConcurrentHashMap<String, HttpHandler>() }
        as ConcurrentHashMap<String, HttpHandler>

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "loopback").apply { isDaemon = true } }
            createContext("/") { ex ->
                val host = ex.requestURI.path.split('/')[1]
                try {
                    hosts[host]?.handle(ex) ?: ex.reply(404, "no host $host")
                } catch (e: Exception) {
                    runCatching { ex.reply(500, e.toString()) }
                } finally {
                    ex.close()
                }
            }
            start()
        }
    }

    /** Plays [host]: its https requests reach [handler], with [HttpExchange.path] relative to the host. */
    fun host(host: String, handler: HttpHandler) {
        hosts[host] = handler
    }

    /** Plays the stand-ins' hosts (this sandbox's copies) and sends their https URLs to the loopback server, once per JVM. */
    @Synchronized
    fun install() {
        // One line per played host: host("example.org", ExampleOrg)
        host(McpServers.HOST, McpServers)
        host("mcp.context7.com", McpServers)
        host("registry.modelcontextprotocol.io", McpRegistry)
        host("api.github.com", GitHub)
        host("raw.githubusercontent.com", GitHub)
        host("huggingface.co", HuggingFace)
        host("example.com", WebPages)
        host("api.open-meteo.com", OpenMeteo)
        if (System.getProperties().put("loopback.installed", true) != null) return
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    // A host that no stand-in plays is offline: it fails on connecting, as a real connection does.
                    if (!hosts.containsKey(u.host)) return object : HttpURLConnection(u) {
                        override fun connect() = throw UnknownHostException(u.host)
                        override fun getInputStream(): InputStream = throw UnknownHostException(u.host)
                        override fun disconnect() {}
                        override fun usingProxy() = false
                    }
                    val a = server.address
                    return URL("http", a.hostString, a.port, "/${u.host}${u.file}").openConnection()
                }
            }
        }
    }
}

/** The request path below the host: `/org/model/resolve/main/a.bin`. */
val HttpExchange.path: String get() = requestURI.rawPath.substringAfter('/').let { "/" + it.substringAfter('/') }

fun HttpExchange.reply(code: Int, body: String, type: String = "text/plain; charset=utf-8") =
    reply(code, body.toByteArray(), type)

fun HttpExchange.reply(code: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (requestMethod == "HEAD" || body.isEmpty()) -1 else body.size.toLong())
    if (requestMethod != "HEAD") responseBody.write(body)
}
