package com.calteto.arka.launcher.miniapps.reader

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset

/**
 * Fetches a web page and pulls the readable text out of it.
 *
 * Pages that yield too little text are reported as an error rather than returned.
 */
object ArticleFetcher {

    /** Cap on what we read off the wire. */
    private const val MAX_BYTES = 3 * 1024 * 1024

    /** Throws [FetchException] with a message fit for the user. */
    fun fetch(url: String): Article {
        // Any failure building the connection, such as a malformed URL or a scheme whose
        // connection fails the HttpURLConnection cast, is reported as an invalid link.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "text/html,text/plain;q=0.9,*/*;q=0.5")
            }
        } catch (e: Exception) {
            throw FetchException("Link tidak valid.")
        }

        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw FetchException("Halaman tidak bisa dibuka (HTTP $code).")
            }
            val type = (connection.contentType ?: "").lowercase()
            // An empty Content-Type is let through and parsed as HTML.
            if (type.isNotEmpty() && "html" !in type && "text/plain" !in type) {
                throw FetchException(
                    if ("pdf" in type) "PDF belum didukung. Salin teksnya lalu tempel di sini."
                    else "Link ini bukan halaman teks ($type)."
                )
            }

            // At most MAX_BYTES are read; a longer page is cut short, not rejected.
            val bytes = connection.inputStream.use { it.readNBytes(MAX_BYTES) }
            val charset = charsetOf(type, bytes)
            val body = String(bytes, charset)

            val article = if ("text/plain" in type) {
                Article(titleFor(body), body.trim())
            } else {
                ArticleExtractor.extract(body)
            }
            // The 200-character floor applies to plain text as well as extracted HTML.
            if (article.text.length < 200) {
                throw FetchException("Tidak menemukan teks artikel di halaman ini. Coba salin teksnya lalu tempel.")
            }
            return article
        } catch (e: FetchException) {
            throw e
        } catch (e: UnknownHostException) {
            throw FetchException("Tidak ada koneksi internet, atau alamatnya salah.")
        } catch (e: SocketTimeoutException) {
            throw FetchException("Halaman terlalu lama merespons.")
        } catch (e: Exception) {
            throw FetchException("Gagal mengambil halaman: ${e.message}")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Charset name from the Content-Type header, else from a meta tag sniffed out of the
     * first 4 KiB, else UTF-8. A name that is not a known charset also falls back to UTF-8.
     */
    private fun charsetOf(contentType: String, bytes: ByteArray): Charset {
        // ISO-8859-1 maps each byte to one char, so this decode never fails and ASCII markup reads
        // as itself.
        val head = String(bytes, 0, minOf(bytes.size, 4096), Charsets.ISO_8859_1)
        // The header wins over the meta tag; e.g. "text/html; charset=windows-1252" gives
        // windows-1252.
        val name = Regex("charset=([\\w-]+)").find(contentType)?.groupValues?.get(1)
            ?: META_CHARSET.find(head)?.groupValues?.get(1)
            ?: "UTF-8"

        return runCatching { Charset.forName(name) }.getOrDefault(Charsets.UTF_8)
    }

    private val META_CHARSET =
        Regex("""<meta[^>]+charset=["']?([\w-]+)""", RegexOption.IGNORE_CASE)

    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36"

    class FetchException(message: String) : Exception(message)
}
