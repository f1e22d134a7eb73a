/*
 * Plain HTTP GETs over HttpURLConnection for the source clients and the logo loader. Redirects are
 * followed, and an HTTP error status is thrown as an IOException, so callers see one kind of
 * failure.
 */
package nl.torvelix

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object Net {
    fun open(url: String): InputStream {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000
            instanceFollowRedirects = true
        }
        val code = c.responseCode
        if (code >= 400) { c.disconnect(); throw IOException("HTTP $code: $url") }
        return c.inputStream
    }

    fun text(url: String): String = open(url).use { String(it.readBytes(), Charsets.UTF_8) }
}
