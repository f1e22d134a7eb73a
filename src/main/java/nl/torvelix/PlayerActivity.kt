/*
 * Plays the channel list Store.playing full screen, starting at the intent's "pos" extra.
 * ExoPlayer fetches streams through an HTTP source that sends a VLC user agent and follows
 * cross-protocol redirects. pos and triedAlt are the shared playback state: play sets them, and
 * onError reads them to choose between rejoining the live edge, retrying once with the channel's
 * alt URL, or reporting failure. Vertical swipes, D-pad and channel keys move pos cyclically
 * through zap, and the menu or bookmark key toggles the current channel's favorite. The player is
 * paused on stop, resumed on start and released on destroy.
 */
package nl.torvelix

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlin.concurrent.thread

class PlayerActivity : Activity() {

    /**
     * Read once from Store.playing; an empty list finishes the activity at once, so all later
     * indexing can assume at least one channel.
     */
    private lateinit var list: List<Channel>
    private var pos = 0
    /**
     * True while the current channel plays its alternate URL; this keeps onError from retrying the
     * alt more than once per channel.
     */
    private var triedAlt = false
    private lateinit var player: ExoPlayer
    private lateinit var view: PlayerView
    private lateinit var info: View
    private lateinit var name: TextView
    private lateinit var epg: TextView
    /**
     * Posts hide so the channel overlay clears 5 seconds after it appears.
     */
    private val h = Handler(Looper.getMainLooper())
    private val hide = Runnable { info.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store.init(this)
        list = Store.playing
        // Returning here leaves player uninitialized, which is why onStart, onStop and onDestroy
        // check isInitialized.
        if (list.isEmpty()) { finish(); return }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        view = findViewById(R.id.player)
        info = findViewById(R.id.info)
        name = findViewById(R.id.chName)
        epg = findViewById(R.id.chEpg)

        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
            .setAllowCrossProtocolRedirects(true)   // http/https redirects
            .setConnectTimeoutMs(15000)
            .setReadTimeoutMs(30000)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http))
            )
            .build()
        view.player = player
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = onError(error)
        })

        // Clamps a bad extra: with 3 channels, 7 becomes 2 and -1 becomes 0; the range is valid
        // because list is non-empty.
        pos = intent.getIntExtra("pos", 0).coerceIn(0, list.size - 1)
        play(false)
    }

    private fun play(alt: Boolean) {
        val c = list[pos]
        triedAlt = alt
        // If alt is requested but the channel has none, the primary url is reused.
        val url = if (alt) c.alt ?: c.url else c.url
        val item = MediaItem.Builder().setUri(url)
        // The query string is cut off before the check, so "live/x.M3U8?token=1" is still forced
        // to the HLS MIME type; other URLs leave type detection to ExoPlayer.
        if (url.substringBefore('?').endsWith(".m3u8", true))
            item.setMimeType("application/x-mpegURL")
        player.setMediaItem(item.build())
        player.prepare()
        player.playWhenReady = true
        // The overlay appears only for a freshly chosen channel, not when quietly falling back to
        // the alt URL.
        if (!alt) showInfo(c)
    }

    private fun onError(e: PlaybackException) {
        // Fell behind the live window: jump back to the live edge and keep watching
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            player.prepare()
            return
        }
        // Any other error retries once with the alt URL if there is one; otherwise a toast names
        // the channel and error code, and playback stays stopped.
        val c = list[pos]
        if (!triedAlt && c.alt != null) { play(true); return }
        Toast.makeText(this, "${c.name} speelt niet af (${e.errorCodeName})", Toast.LENGTH_LONG).show()
    }

    private fun zap(d: Int) {
        if (list.size < 2) return
        // Adding list.size before the modulo keeps the index non-negative: with 5 channels, pos 0
        // and d -1 gives (0 - 1 + 5) % 5 = 4.
        pos = (pos + d + list.size) % list.size
        play(false)
    }

    private fun showInfo(c: Channel) {
        name.text = c.name
        epg.text = ""
        info.visibility = View.VISIBLE
        // Restarts the 5-second timer so quick zapping does not hide the new overlay early.
        h.removeCallbacks(hide)
        h.postDelayed(hide, 5000)

        // EPG text is fetched only for live channels of an xtream source; a failed fetch shows an
        // empty line.
        if (Store.type == "xtream" && c.live) {
            thread {
                val now = try { Store.xtream().epg(c.streamId) } catch (e: Exception) { "" }
                runOnUiThread {
                    // The identity check drops a late EPG result if the user has zapped to another
                    // channel meanwhile.
                    if (!isFinishing && list.getOrNull(pos) === c) epg.text = now
                }
            }
        }
    }

    /**
     * Position and time of the touch-down, kept for the swipe test on release.
     */
    private var downX = 0f
    private var downY = 0f
    private var downT = 0L

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y; downT = ev.eventTime
            }
            MotionEvent.ACTION_UP -> {
                val dy = ev.y - downY
                val dx = ev.x - downX
                // A swipe needs more than 90 dp of vertical travel, at least 1.5 times the
                // horizontal travel, and under 700 ms. At density 2, a 200 px upward move with 40
                // px sideways in 300 ms zaps forward.
                val th = 90 * resources.displayMetrics.density
                if (Math.abs(dy) > th && Math.abs(dy) > Math.abs(dx) * 1.5f &&
                    ev.eventTime - downT < 700) {
                    // up = next channel, down = previous
                    zap(if (dy < 0) 1 else -1)
                    // Passing the UP on as CANCEL keeps the player view from also treating the
                    // swipe as a tap.
                    ev.action = MotionEvent.ACTION_CANCEL
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // While the controller is fully shown, up and down keep their normal role of moving
        // between its buttons.
        val fullyVisible = view.isControllerFullyVisible
        // channel keys always zap; up/down zap only while the controller is hidden
        val zap = when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> if (fullyVisible) 0 else -1
            KeyEvent.KEYCODE_DPAD_DOWN -> if (fullyVisible) 0 else 1
            KeyEvent.KEYCODE_CHANNEL_UP -> 1
            KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
            else -> 0
        }
        if (zap != 0) {
            // Both down and up events are consumed, but only ACTION_DOWN zaps; a held key sends
            // repeated downs and keeps zapping.
            if (e.action == KeyEvent.ACTION_DOWN) zap(zap)
            return true
        }
        // Menu or bookmark key toggles the favorite of the current channel
        if (e.keyCode == KeyEvent.KEYCODE_MENU || e.keyCode == KeyEvent.KEYCODE_BOOKMARK) {
            // repeatCount 0 makes a held key toggle the favorite only once.
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                val c = list[pos]
                val fav = Store.toggleFav(c.id)
                Toast.makeText(this, if (fav) "★ Favoriet" else "Uit favorieten",
                    Toast.LENGTH_SHORT).show()
            }
            return true
        }
        return super.dispatchKeyEvent(e)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied on every focus gain, so the window returns to immersive full screen whenever
        // it gets focus back.
        if (hasFocus) window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onStart() {
        super.onStart()
        // A false playWhenReady means onStop paused playback; the first onStart after onCreate
        // finds it true and changes nothing.
        if (::player.isInitialized && !player.playWhenReady) {
            // returning from background: live jumps to the current position
            if (list.getOrNull(pos)?.live == true) player.seekToDefaultPosition()
            player.playWhenReady = true
        }
    }

    override fun onStop() {
        super.onStop()
        if (::player.isInitialized) player.playWhenReady = false
    }

    override fun onDestroy() {
        // Drops the pending hide so it cannot run after the activity is destroyed.
        h.removeCallbacksAndMessages(null)
        if (::player.isInitialized) player.release()
        super.onDestroy()
    }
}
