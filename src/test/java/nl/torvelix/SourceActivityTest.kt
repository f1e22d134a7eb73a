/*
 * Fills in SourceActivity and checks what Save writes to Store, the result code and whether the
 * screen closes. Invalid input shows a toast, keeps the screen open and leaves every Store field
 * empty.
 */
package nl.torvelix

import android.app.Activity
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SourceActivityTest {
    @Before fun setUp() = freshStore()

    private fun open() = Robolectric.buildActivity(SourceActivity::class.java).setup().get()
    private fun Activity.type(id: Int, t: String) = findViewById<EditText>(id).setText(t)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test fun xtreamSave() {
        val a = open()
        // Xtream is the type that is selected when the screen opens.
        assertTrue(a.findViewById<View>(R.id.rXtream).isSelected)
        a.type(R.id.server, " $PANEL "); a.type(R.id.user, "demo"); a.type(R.id.pass, " geheim")
        a.click(R.id.save)
        // The server loses its surrounding spaces, while the password is kept exactly as typed,
        // leading space included.
        assertEquals(listOf("xtream", PANEL, "demo", " geheim"), listOf(Store.type, Store.server, Store.user, Store.pass))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test fun m3uSave() {
        val a = open()
        a.click(R.id.rM3u)
        assertEquals(View.GONE, a.findViewById<View>(R.id.xtreamBox).visibility)
        // An upper-case scheme is accepted, and the link is stored unchanged.
        a.type(R.id.m3u, "HTTPS://host/lijst.m3u")
        a.click(R.id.save)
        assertEquals("m3u" to "HTTPS://host/lijst.m3u", Store.type to Store.m3u)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test fun invalidInputKeepsTheScreen() {
        val a = open()
        a.type(R.id.server, PANEL); a.type(R.id.user, "demo")
        // The password is missing, so Save refuses.
        a.click(R.id.save)
        assertEquals("Vul server, gebruikersnaam en wachtwoord in", ShadowToast.getTextOfLatestToast())
        // The link must start with http, so ftp is refused.
        a.click(R.id.rM3u); a.type(R.id.m3u, "ftp://host/lijst.m3u")
        a.click(R.id.save)
        assertEquals("Vul een geldige link in (begint met http)", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(listOf("", "", ""), listOf(Store.type, Store.server, Store.m3u))
    }
}
