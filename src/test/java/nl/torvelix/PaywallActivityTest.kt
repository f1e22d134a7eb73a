/*
 * Opens PaywallActivity the way the main screen does. It checks the trial text, the plan
 * selection, the mail intent for the chosen plan, and that a refused code never leaves the licence
 * owned and re-enables the button.
 */
package nl.torvelix

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The premium page as the main screen opens it; activation against the licence stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {
    @Before fun setUp() = freshStore()

    /**
     * With an empty store MainActivity first requests SourceActivity. That request is taken off so
     * the next started activity is the paywall opened by btnPremium.
     */
    private fun open(): PaywallActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).nextStartedActivityForResult
        main.findViewById<View>(R.id.btnPremium).performClick()
        return Robolectric.buildActivity(PaywallActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }
    private fun PaywallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PaywallActivity.view(id: Int) = findViewById<View>(id)

    @Test fun statusAndPlanChoice() {
        val a = open()
        // A fresh store has all seven trial days left.
        assertEquals("Nog 7 dag(en) gratis proberen", a.text(R.id.pwStatus))
        assertTrue(a.view(R.id.planLife).isSelected)
        a.view(R.id.planYear).performClick()
        assertTrue(a.view(R.id.planYear).isSelected && !a.view(R.id.planLife).isSelected)

        // With exactly seven days gone trialLeft is 0, and a new page is opened to read the status
        // again.
        Store.sp.edit().putLong("trial_start", System.currentTimeMillis() - 7 * 86_400_000L).commit()
        assertEquals("Je gratis proefperiode is voorbij", open().text(R.id.pwStatus))
    }

    @Test fun mailsTheChosenPlan() {
        val a = open()
        a.view(R.id.planYear).performClick()
        a.view(R.id.mail).performClick()
        val i = shadowOf(a).nextStartedActivity
        // The plan name and price go into both the subject and the body of a SENDTO mailto intent.
        assertEquals(Intent.ACTION_SENDTO, i.action)
        assertEquals("mailto:", i.dataString)
        assertEquals("TorveLix Premium – Jaar (€ 15)", i.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Jaar (€ 15)"))
    }

    @Test fun refusedActivation() {
        val a = open()
        val activate = a.view(R.id.activate)
        // An empty code gets a message at once, and the button stays enabled.
        activate.performClick()
        assertEquals("Vul eerst je code in.", a.text(R.id.codeMsg))
        assertTrue(activate.isEnabled)
        a.findViewById<EditText>(R.id.code).setText("abc-0000")
        activate.performClick()
        // A typed code disables the button while the check runs in the background. The refusal
        // message re-enables it.
        assertFalse(activate.isEnabled)
        until("refusal") { a.text(R.id.codeMsg) == "Deze code klopt niet. Controleer of je hem goed hebt overgenomen." }
        assertTrue(activate.isEnabled)
        assertFalse(Premium.owned())
    }
}
