/*
 * Plays Store.playing built from the panel's live list. It checks the overlay and EPG, the
 * fallback to the alternative URL, the failure toast, and zapping by keys and by swipe. It also
 * covers the menu-key favourite as the main screen then shows it, and play state across stop and
 * start.
 */
package nl.torvelix

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The player against the stand-ins (stubs/start), on the live list of the panel. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Before fun setUp() { freshStore(); xtreamSource() }

    /**
     * The list loads synchronously on the test thread. Only the controller is built, so each test
     * chooses its own lifecycle steps.
     */
    private fun play(pos: Int): ActivityController<PlayerActivity> {
        Store.playing = Store.xtream().load(true).second
        return Robolectric.buildActivity(PlayerActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("pos", pos))
    }
    private val Activity.player get() = findViewById<PlayerView>(R.id.player).player!!
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reaching STATE_ENDED on that URL shows the stream was read to its end.
     */
    private fun Activity.played(url: String) = until("$url played") {
        player.currentMediaItem?.localConfiguration?.uri.toString() == url && player.playbackState == Player.STATE_ENDED
    }

    @Test fun playsWithOverlayAndEpg() {
        val a = play(0).setup().get()
        assertEquals("NL Nieuws", a.text(R.id.chName))
        // The EPG loads in the background, and the second line ends with the next programme.
        until("epg") { a.text(R.id.chEpg).lines().size == 2 }
        assertTrue(a.text(R.id.chEpg), a.text(R.id.chEpg).endsWith("Weerbericht"))
        a.played("$PANEL/live/demo/geheim/101.ts")
        // After five seconds of clock the info overlay is hidden.
        idle(5000)
        assertEquals(View.GONE, a.findViewById<View>(R.id.info).visibility)
    }

    @Test fun fallsBackToAltThenNamesTheFailure() {
        // Regio TV must end up on its .m3u8 URL. Muziek Live fails, and the toast names the
        // channel and the player's error code name.
        play(1).setup().get().played("$PANEL/live/demo/geheim/102.m3u8")
        play(3).setup()
        until("toast") { ShadowToast.getTextOfLatestToast() == "Muziek Live speelt niet af (ERROR_CODE_IO_BAD_HTTP_STATUS)" }
    }

    @Test fun zapsAndTogglesTheFavourite() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The player is opened from a tap on row 0 of the main screen, so it gets the intent that
        // MainActivity builds.
        until("list") { main.get().findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 4 }
        idle()
        main.get().findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        val a = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        fun key(code: Int, repeat: Int = 0) = a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        // CHANNEL_DOWN from position 0 wraps to the last entry. CHANNEL_UP returns to position 0,
        // and DPAD_DOWN with the controller hidden moves to position 1.
        key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("Muziek Live", a.text(R.id.chName))
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        a.findViewById<PlayerView>(R.id.player).hideController()
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Regio TV", a.text(R.id.chName))
        val t = SystemClock.uptimeMillis()
        // An upward swipe of 300 px in 200 ms moves on to the next entry, Sport 1.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 120f, 100f, 0))
        assertEquals("Sport 1", a.text(R.id.chName))
        a.played("$PANEL/live/demo/geheim/201.ts")

        // A MENU down followed by its repeat toggles the current channel only once, so only l201
        // is a favourite.
        key(KeyEvent.KEYCODE_MENU); key(KeyEvent.KEYCODE_MENU, repeat = 1)
        assertEquals(setOf("l201"), Store.favs())
        assertEquals("★ Favoriet", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming the main screen runs refresh(), so Sport 1's row shows the star.
        main.pause().resume()
        idle()
        val row = main.get().findViewById<RecyclerView>(R.id.list).getChildAt(2)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.star).visibility)
    }

    @Test fun stopPausesAndStartResumes() {
        val c = play(0).setup()
        // Stopping clears playWhenReady, and starting again sets it.
        c.pause().stop()
        assertFalse(c.get().player.playWhenReady)
        c.restart().start().resume()
        assertTrue(c.get().player.playWhenReady)

        // With an empty list the player finishes during creation.
        Store.playing = emptyList()
        assertTrue(Robolectric.buildActivity(PlayerActivity::class.java).setup().get().isFinishing)
    }
}
