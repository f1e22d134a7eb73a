/*
 * Checks Premium's rules. Each refused code gets its own message, and a refusal clears the stored
 * licence only when it holds that code. Trial days count down from trial_start, and owned() needs
 * both a code and an expiry that has not passed.
 */
package nl.torvelix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Premium's rules; activate against the licence stand-in (stubs/start), which always refuses. */
@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val day = 86_400_000L

    @Before fun setUp() = freshStore()

    private fun licence(code: String, expires: Long) =
        Store.sp.edit().putString("lic_code", code).putLong("lic_expires", expires).commit()

    @Test fun refusedActivation() {
        val wrong = "Deze code klopt niet. Controleer of je hem goed hebt overgenomen."
        assertEquals(wrong, Premium.activate(app, "abc-0000"))
        // A blank code gets the wrong-code message, and a code with a trailing space gets the same
        // expired answer as without it.
        assertEquals(wrong, Premium.activate(app, " "))
        assertEquals("Deze code is geblokkeerd. Neem contact op via info@vendor.example.", Premium.activate(app, "blok-1234"))
        assertEquals("Deze code is verlopen. Verleng via info@vendor.example.", Premium.activate(app, "OUD-5678 "))
        assertEquals("Deze code is al op 2 toestellen in gebruik. Neem contact op via info@vendor.example.",
            Premium.activate(app, "VOL-9012"))
        assertFalse(Premium.owned())
        assertEquals("", Premium.code())
    }

    @Test fun refusalClearsOnlyItsOwnCode() {
        // An expiry of 0 still counts as owned, and refusing a different code leaves GOED-1 in
        // place.
        licence("GOED-1", 0L)
        Premium.activate(app, "OUD-5678")
        assertTrue(Premium.owned())
        licence("OUD-5678", 0L)
        // The lower-case code still clears the stored OUD-5678.
        Premium.activate(app, "oud-5678")
        assertFalse(Premium.owned())
        assertEquals("", Premium.code())
    }

    @Test fun trialDays() {
        assertEquals(7, Premium.trialLeft())
        // With 3.5 days gone, 4 days are left, so part of a day counts as a whole one. At seven
        // days none are left, and without a licence Premium is inactive.
        Store.sp.edit().putLong("trial_start", System.currentTimeMillis() - 3 * day - day / 2).commit()
        assertEquals(4, Premium.trialLeft())
        Store.sp.edit().putLong("trial_start", System.currentTimeMillis() - 7 * day).commit()
        assertEquals(0, Premium.trialLeft())
        assertFalse(Premium.active())
    }

    @Test fun ownedUntilExpiry() {
        // An expiry with no code is not owned. A code counts as owned only while its expiry lies
        // ahead.
        Store.sp.edit().putLong("lic_expires", System.currentTimeMillis() + day).commit()
        assertFalse(Premium.owned())
        licence("JAAR-1", System.currentTimeMillis() + day)
        assertTrue(Premium.owned())
        licence("JAAR-1", System.currentTimeMillis() - day)
        assertFalse(Premium.owned())
    }
}
