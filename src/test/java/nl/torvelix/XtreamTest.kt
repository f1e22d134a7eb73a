/*
 * Runs Xtream and Net against the panel at PANEL. It checks the account's auth answer, the live
 * and film lists with their categories, the EPG text and the error raised for an HTTP error
 * status.
 */
package nl.torvelix

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Xtream and Net against the panel stand-in (stubs/start). */
@RunWith(RobolectricTestRunner::class)
class XtreamTest {
    /**
     * The server ends in a slash, yet the expected URLs below have a single slash after PANEL.
     */
    private val x = Xtream("$PANEL/", "demo", "geheim")

    @Test fun auth() {
        assertEquals("1 jan. 2031", x.auth())
        // Account gast gets null instead of an expiry text, while a wrong password throws with the
        // message that MainActivity shows.
        assertNull(Xtream(PANEL, "gast", "welkom").auth())
        val e = assertThrows(IOException::class.java) { Xtream(PANEL, "demo", "fout").auth() }
        assertEquals("inloggen mislukt, controleer je gegevens", e.message)
    }

    @Test fun loadLive() {
        val (cats, l) = x.load(true)
        assertEquals(listOf("Nieuws", "Sport"), cats)
        assertEquals(listOf("l101", "l102", "l201", "l301"), l.map { it.id })
        // A stream without a known category is grouped under Overig, which is not added to the
        // category list.
        assertEquals(listOf("Nieuws", "Nieuws", "Sport", "Overig"), l.map { it.group })
        // Live entries carry an l-prefixed id, a .ts URL with a .m3u8 alternative, the stream
        // number and true. Films carry a v-prefixed id, an .mp4 URL, null, the number and false.
        assertEquals(Channel("l101", "NL Nieuws", "$PANEL/logos/101.png", "Nieuws",
            "$PANEL/live/demo/geheim/101.ts", "$PANEL/live/demo/geheim/101.m3u8", 101, true), l[0])
    }

    @Test fun loadFilms() {
        val (cats, l) = x.load(false)
        assertEquals(listOf("Drama", "Komedie"), cats)
        assertEquals(listOf("v501", "v502"), l.map { it.id })
        assertEquals(Channel("v502", "Stille Nacht", "$PANEL/logos/502.png", "Komedie",
            "$PANEL/movie/demo/geheim/502.mp4", null, 502, false), l[1])
    }

    @Test fun epg() {
        val lines = x.epg(101).lines()
        assertEquals(2, lines.size)
        // The times change with the clock, so each line is matched by pattern: Nu or Straks, a
        // time span and the title. Stream 102 has no guide and gives an empty string.
        assert(Regex("Nu   \\d\\d:\\d\\d–\\d\\d:\\d\\d   Journaal").matches(lines[0])) { lines[0] }
        assert(Regex("Straks   \\d\\d:\\d\\d–\\d\\d:\\d\\d   Weerbericht").matches(lines[1])) { lines[1] }
        assertEquals("", x.epg(102))
    }

    @Test fun netErrorStatus() {
        // A path that the panel does not serve makes Net.text throw an IOException.
        assertThrows(IOException::class.java) { Net.text("$PANEL/bestaat-niet") }
    }
}
