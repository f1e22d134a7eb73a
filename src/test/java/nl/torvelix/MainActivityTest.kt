/*
 * Drives MainActivity under Robolectric against the panel at PANEL. Each test puts a source in
 * Store, starts the screen and waits for the background load to replace the loading status. It
 * then reads the rows, the spinner entries or the next started activity. freshStore runs before
 * each test, so a favourite or source saved in one test never reaches the next.
 */
package nl.torvelix

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen against the stand-ins (stubs/start). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = freshStore()

    private fun m3u(link: String) { Store.type = "m3u"; Store.m3u = link }
    /**
     * setup() runs create, start and resume, so onCreate has already started load(), or
     * SourceActivity when Store.type is empty.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * load() sets "Laden…" on the UI thread before its thread starts, so calling this right after
     * a click waits for that click's result rather than returning the previous status.
     */
    private fun Activity.loaded(): String {
        val status = findViewById<TextView>(R.id.status)
        until("loading") { status.text.toString() != "Laden…" }
        return status.text.toString()
    }
    /**
     * Both helpers idle first so the RecyclerView lays out the latest submit; only laid-out
     * children are found.
     */
    private fun Activity.row(i: Int): View { idle(); return findViewById<RecyclerView>(R.id.list).getChildAt(i) }
    private fun Activity.rows(): List<String> {
        idle()
        val list = findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }
    /**
     * Each change calls refresh(); position 2 is the first category that the source returned.
     */
    private fun Activity.pick(cat: Int, search: String = "") {
        findViewById<Spinner>(R.id.cat).setSelection(cat)
        findViewById<EditText>(R.id.search).setText(search)
    }
    private fun Activity.next() = shadowOf(this).nextStartedActivity?.component?.className

    @Test fun newUserChoosesASourceFirst() {
        val a = start()
        // This takes the SourceActivity request that onCreate made because no source is stored
        // yet.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(SourceActivity::class.java.name, req.intent.component?.className)
        val src = Robolectric.buildActivity(SourceActivity::class.java, req.intent).setup().get()
        src.findViewById<View>(R.id.rM3u).performClick()
        src.findViewById<EditText>(R.id.m3u).setText("$PANEL/playlist.m3u")
        src.findViewById<View>(R.id.save).performClick()
        // Passing SourceActivity's RESULT_OK back runs onActivityResult, which loads the saved M3U
        // link.
        shadowOf(a).receiveResult(req.intent, shadowOf(src).resultCode, null)
        assertEquals("5 zenders", a.loaded())
    }

    @Test fun xtreamLiveTv() {
        xtreamSource()
        val a = start()
        assertEquals("4 zenders, geldig tot 1 jan. 2031", a.loaded())
        assertEquals(listOf("NL Nieuws", "Regio TV", "Sport 1", "Muziek Live"), a.rows())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.modeBar).visibility)
        assertTrue(a.findViewById<View>(R.id.btnLive).isSelected)
        // No row is a favourite in a fresh store, so the star stays hidden.
        assertEquals(View.GONE, a.row(0).findViewById<View>(R.id.star).visibility)

        // With the wrong password auth throws, its message becomes the status, and the list stays
        // empty because l is never assigned.
        xtreamSource("fout")
        val b = start()
        assertEquals("inloggen mislukt, controleer je gegevens", b.loaded())
        assertEquals(emptyList<String>(), b.rows())
    }

    @Test fun xtreamFilms() {
        xtreamSource()
        val a = start()
        a.loaded()
        a.findViewById<View>(R.id.btnVod).performClick()
        assertEquals("2 films, geldig tot 1 jan. 2031", a.loaded())
        assertEquals(listOf("De Storm", "Stille Nacht"), a.rows())
        assertTrue(a.findViewById<View>(R.id.btnVod).isSelected && !a.findViewById<View>(R.id.btnLive).isSelected)
        a.findViewById<View>(R.id.btnLive).performClick()
        assertEquals("4 zenders, geldig tot 1 jan. 2031", a.loaded())
    }

    @Test fun m3uPlaylist() {
        m3u("$PANEL/playlist.m3u")
        val a = start()
        assertEquals("5 zenders", a.loaded())
        assertEquals(View.GONE, a.findViewById<View>(R.id.modeBar).visibility)
        val cat = a.findViewById<Spinner>(R.id.cat)
        // The entries are Alle and Favorieten, then the distinct groups in order of first
        // appearance, so pick(5) below selects Overig.
        assertEquals(listOf("Alle", "Favorieten", "Nieuws", "Sport", "Regio", "Overig"),
            (0 until cat.count).map { cat.getItemAtPosition(it) })
        a.pick(5)
        assertEquals(listOf("Muziek Live", "501.mp4"), a.rows())

        m3u("$PANEL/weg.m3u")
        // Net.open turns the 404 into an IOException, and its message is shown as the status.
        assertEquals("HTTP 404: $PANEL/weg.m3u", start().loaded())
    }

    @Test fun categoryAndSearchFilter() {
        xtreamSource()
        val a = start()
        a.loaded()
        // In the live list position 2 is Nieuws and position 3 is Sport. The search ignores case,
        // so "s" matches NL Nieuws and Sport 1 but not Regio TV or Muziek Live.
        a.pick(3)
        assertEquals(listOf("Sport 1"), a.rows())
        a.pick(2, "REGIO")
        assertEquals(listOf("Regio TV"), a.rows())
        a.pick(0, "s")
        assertEquals(listOf("NL Nieuws", "Sport 1"), a.rows())
    }

    @Test fun longPressStarsAFavourite() {
        xtreamSource()
        val a = start()
        a.loaded()
        // The long press toggles l102. Row 0 of the favourites list is that same channel because
        // fav indexes into shown, so the second press empties the list.
        a.row(1).performLongClick()
        assertEquals(View.VISIBLE, a.row(1).findViewById<View>(R.id.star).visibility)
        a.pick(1)
        assertEquals(listOf("Regio TV"), a.rows())
        a.row(0).performLongClick()
        assertEquals(emptyList<String>(), a.rows())
    }

    @Test fun rowsShowLogos() {
        xtreamSource()
        val a = start()
        a.loaded()
        // Logos arrive asynchronously. Row 3 must still have no drawable after one more second of
        // clock.
        until("logo") { (a.row(0).findViewById<ImageView>(R.id.logo)).drawable != null }
        idle(1000)
        assertNull(a.row(3).findViewById<ImageView>(R.id.logo).drawable)
    }

    @Test fun tapPlaysTheShownList() {
        xtreamSource()
        val a = start()
        a.loaded()
        // Nieuws holds l101 and l102. The tap passes position 1 and stores the filtered list, not
        // all channels, as Store.playing.
        a.pick(2)
        a.row(1).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(1, i.getIntExtra("pos", -1))
        assertEquals(listOf("l101", "l102"), Store.playing.map { it.id })
    }

    @Test fun afterTheTrialATapOpensThePremiumPage() {
        // Eight days back is past the seven-day trial. The stored code is refused as expired, so
        // the recheck thread clears it, and until waits for that before the tap finds Premium
        // inactive.
        Store.sp.edit().putLong("trial_start", System.currentTimeMillis() - 8 * 86_400_000L)
            .putString("lic_code", "OUD-5678").commit()
        xtreamSource()
        val a = start()
        a.loaded()
        until("recheck") { Premium.code().isEmpty() }
        a.row(0).performClick()
        assertEquals(PaywallActivity::class.java.name, a.next())
        assertTrue(Store.playing.isEmpty())
    }
}
