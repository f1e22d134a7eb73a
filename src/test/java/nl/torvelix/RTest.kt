/*
 * Checks every field of the app's R and of RecyclerView's R, except styleable, against the id that
 * the runtime resource table gives for the same type and name. A committed R class whose numbers
 * drift fails here.
 */
package nl.torvelix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The committed R classes keep their numbers: each field that names a resource of the table. */
@RunWith(RobolectricTestRunner::class)
class RTest {
    @Test fun committedIdsMatchTheResourceTable() {
        val res = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for (r in listOf(R::class.java, androidx.recyclerview.R::class.java))
            for (type in r.declaredClasses) {
                if (type.simpleName == "styleable") continue
                for (f in type.declaredFields) {
                    val id = res.getIdentifier(f.name, type.simpleName, "nl.torvelix")
                    // getIdentifier gives 0 for names that are not in the table, and those fields
                    // are skipped.
                    if (id == 0) continue
                    assertEquals("${type.simpleName}/${f.name}", id, f.getInt(null)); checked++
                }
            }
        // The count guards against the loops passing while checking nothing.
        assertTrue(checked > 60)
    }
}
