/*
 * Keeps the app's premium and trial state in the SharedPreferences held by Store, so Store.init
 * must run before any call here. activate posts the entered code and a hashed device id to the
 * licence API. On success it caches the code, type and expiry; on code-specific rejections it
 * clears them. recheck reruns activate with the cached code at most once every 24 hours. owned
 * reads only the cache, trialLeft counts days from a first-use timestamp it records itself, and
 * active combines both, while activate and recheck do blocking network I/O and must run off the
 * main thread.
 */
package nl.torvelix

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/** Premium activeren via de licentie-API
 *  (activeren + dagelijkse controle). */
object Premium {
    private const val API = "https://vendor.example/api/licentie"
    const val SITE = "https://vendor.example"
    const val MAIL = "info@vendor.example"
    const val TRIAL_DAYS = 7

    // ---- gecachete licentiestatus (dagelijks vernieuwd via recheck) ----
    fun code() = Store.sp.getString("lic_code", "") ?: ""
    fun type() = Store.sp.getString("lic_type", "") ?: ""
    /** Vervaldatum van de licentie, als epoch-ms. 0 = geen vervaldatum (levenslang). */
    fun expires() = Store.sp.getLong("lic_expires", 0L)

    /** Is deze app-installatie premium (licentiecode geaccepteerd)? */
    fun owned(): Boolean {
        // Without a stored code nothing else counts, not even a stored expiry date.
        if (code().isEmpty()) return false
        val e = expires()
        // e == 0: geen vervaldatum -> premium
        return e == 0L || System.currentTimeMillis() < e
    }

    fun trialLeft(): Int {
        var start = Store.sp.getLong("trial_start", 0L)
        // The trial clock starts on the first call rather than at install, so the very first call
        // stores the current time and returns the full TRIAL_DAYS.
        if (start == 0L) { start = System.currentTimeMillis(); Store.sp.edit().putLong("trial_start", start).apply() }
        // Counts whole elapsed days, rounded down: 3.5 days after the start gives used 3 and 4
        // days left, and from day 7 on the result stays at 0.
        val used = ((System.currentTimeMillis() - start) / 86_400_000L).toInt()
        return (TRIAL_DAYS - used).coerceAtLeast(0)
    }

    /** Mag de app gebruikt worden (gratis proefperiode of gekocht)? */
    fun active(): Boolean = owned() || trialLeft() > 0

    /** Tot wanneer de licentie geldt, als tekst voor in de gebruikersinterface. */
    fun expiryText(): String = if (expires() == 0L) "levenslang" else
        "tot " + java.text.SimpleDateFormat("d MMMM yyyy", java.util.Locale("nl", "NL"))
            .format(java.util.Date(expires()))

    /** Stabiele apparaatvingerafdruk (hash van het android-id). */
    private fun device(c: Context): String {
        val aid = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: "onbekend"
        // Only the 64-character hex SHA-256 digest of the prefixed id is sent to the server, and
        // it stays the same for as long as the ANDROID_ID does.
        val md = MessageDigest.getInstance("SHA-256").digest(("torvelix:$aid").toByteArray())
        return md.joinToString("") { "%02x".format(it) }
    }

    /** Activeer bij de server; bewaart bij succes status+type+einddatum.
     *  Geeft null bij succes, anders een begrijpelijke gebruikersfoutmelding. */
    fun activate(c: Context, raw: String): String? {
        // The code is trimmed before encoding; the device value is plain hex and needs no
        // encoding.
        val form = "code=" + URLEncoder.encode(raw.trim(), "UTF-8") + "&device=" + device(c)
        val obj: JSONObject = try {
            val conn = (URL(API).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15000; readTimeout = 15000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            conn.outputStream.use { it.write(form.toByteArray()) }
            // Any failure here ends in the same connection message and leaves the cached status
            // untouched. This covers a timeout, an HTTP error status (getInputStream throws for
            // those) and a body that is not a JSON object.
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            return "Geen verbinding met vendor.example. Probeer het later opnieuw."
        }
        if (obj.optBoolean("ok")) {
            // The code is stored uppercase. verloopt arrives in seconds and times 1000 gives epoch
            // ms; a missing or zero value stores 0, which owned treats as no expiry.
            Store.sp.edit()
                .putString("lic_code", raw.trim().uppercase())
                .putString("lic_type", obj.optString("type"))
                .putLong("lic_expires", obj.optLong("verloopt") * 1000)
                .apply()
            return null
        }
        // Codespecifieke afwijzingen wissen de opgeslagen status (toestellen/ongeldig
        // laat de opgeslagen status staan). Handmatige pogingen met een andere code wissen
        // NOOIT een al werkende licentie.
        val reason = obj.optString("reden")
        if (reason in setOf("onbekend", "geblokkeerd", "verlopen") &&
            raw.trim().equals(code(), true)) {
            Store.sp.edit().remove("lic_code").remove("lic_type").remove("lic_expires").apply()
        }
        // For "toestellen", "ongeldig" and any unknown reason this only picks a message and leaves
        // the cache as it was.
        return when (reason) {
            "verlopen" -> "Deze code is verlopen. Verleng via $MAIL."
            "geblokkeerd" -> "Deze code is geblokkeerd. Neem contact op via $MAIL."
            "toestellen" -> "Deze code is al op 2 toestellen in gebruik. Neem contact op via $MAIL."
            "onbekend", "ongeldig" -> "Deze code klopt niet. Controleer of je hem goed hebt overgenomen."
            else -> "Activeren lukt nu niet. Probeer het later opnieuw."
        }
    }

    /** Controleer de opgeslagen code bij de server, hoogstens een keer per dag.
     *  Bij netwerk-/serverfouten blijft de opgeslagen status staan. */
    fun recheck(c: Context) {
        val code = code().ifEmpty { return }
        val last = Store.sp.getLong("lic_checked", 0L)
        // Example: last check 10 hours ago means a return without network. A missing timestamp
        // reads as 0, so the first call always goes through.
        if (System.currentTimeMillis() - last < 86_400_000L) return
        activate(c, code)  // verversen op succes; codespecifieke afwijzing wist de gecachete status zelf
        // The timestamp is written after activate whatever its outcome, so a failed network
        // attempt also waits a full day before the next try.
        Store.sp.edit().putLong("lic_checked", System.currentTimeMillis()).apply()
    }
}
