/*
 * Puts channel logos into ImageViews. A cache hit is set at once. A miss is fetched through
 * Net.open and decoded on the pool, and the result is applied on the main thread. A URL that fails
 * once is skipped on later calls.
 */
package nl.torvelix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Laadt logo's op een pool-thread, cachet in een LRU (byte-begrensd) en downsamplet.
 */
object Logos {
    /**
     * Capacity counts bytes because sizeOf returns byteCount, so about 12 MiB of bitmaps stay
     * cached before the least recently used are evicted.
     */
    private val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(k: String, b: Bitmap) = b.byteCount
    }
    private val pool: ExecutorService = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written only inside the main-thread post. A URL in this set is skipped by load from then on.
     */
    private val failed = HashSet<String>()

    fun load(iv: ImageView, url: String) {
        // The tag records which URL the view currently wants. Rebinding a view changes its tag,
        // which lets stale loads be detected later.
        iv.tag = url
        iv.setImageDrawable(null)
        if (url.isBlank() || failed.contains(url)) return
        cache.get(url)?.let { iv.setImageBitmap(it); return }
        pool.execute {
            // If the view was rebound to another URL before the task started, the download is
            // skipped.
            if (iv.tag != url) return@execute
            val bmp = try {
                Net.open(url).use { decode(it.readBytes()) }
            } catch (e: Exception) { null }
            main.post {
                if (bmp == null) failed.add(url) else cache.put(url, bmp)
                // The bitmap is cached even if the view has moved on, but it is shown only while
                // the tag still matches.
                if (iv.tag == url && bmp != null) iv.setImageBitmap(bmp)
            }
        }
    }

    private fun decode(b: ByteArray): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        var s = 1
        // Doubles s while the next halving stays at least 160 by 96. For example, 640x384 gives
        // s=4 and decodes to about 160x96. If the bounds pass failed, outWidth is negative and s
        // stays 1.
        while (o.outWidth / (s * 2) >= 160 && o.outHeight / (s * 2) >= 96) s *= 2
        return BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = s })
    }
}
