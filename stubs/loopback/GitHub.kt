/*
 * Stand-in for GitHub's tree API and raw files: `api.github.com/repos/<owner>/<repo>/git/trees/<branch>` lists every
 * file and folder under `<root>/<owner>/<repo>/`, and `raw.githubusercontent.com/<owner>/<repo>/<branch>/<path>`
 * answers with that file (every branch sees the same files; tests and the start fill [GitHub.root]).
 */
package loopback

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object GitHub : HttpHandler {
    /** A folder per repository, `<owner>/<repo>/<path>`. */
    @Volatile
    var root = File("target/github")

    override fun handle(ex: HttpExchange) {
        val tree = Regex("/repos/([^/]+/[^/]+)/git/trees/[^/]+").matchEntire(ex.path)
        if (ex.requestURI.path.startsWith("/api.github.com/")) {
            val repo = tree?.let { File(root, it.groupValues[1]) }?.takeIf { it.isDirectory }
                ?: return ex.reply(404, """{"message":"Not Found"}""", "application/json")
            val entries = repo.walkTopDown().drop(1).map { f ->
                JSONObject().put("path", f.relativeTo(repo).invariantSeparatorsPath).put("type", if (f.isDirectory) "tree" else "blob")
            }
            return ex.reply(200, JSONObject().put("tree", JSONArray(entries.toList())).put("truncated", false).toString(), "application/json")
        }
        val file = Regex("/([^/]+/[^/]+)/[^/]+/(.+)").matchEntire(ex.path)?.let { File(root, "${it.groupValues[1]}/${it.groupValues[2]}") }
        if (file == null || !file.isFile) return ex.reply(404, "404: Not Found")
        ex.reply(200, file.readBytes(), "text/plain; charset=utf-8")
    }
}
