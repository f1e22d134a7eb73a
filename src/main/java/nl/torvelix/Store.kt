/*
 * Holds one process-wide SharedPreferences file for source settings, favourites and the licence
 * keys, plus an in-memory play queue. init must be called before any property here, since sp is
 * lateinit.
 */
package nl.torvelix

import android.content.Context
import android.content.SharedPreferences

/** Xtream-toegangsgegevens, voorkeuren en de huidige wachtrij. */
object Store {
    lateinit var sp: SharedPreferences
    /**
     * Repeated calls are ignored, and the application context keeps the calling activity from
     * being held.
     */
    fun init(c: Context) { if (!::sp.isInitialized) sp = c.applicationContext.getSharedPreferences("torvelix", Context.MODE_PRIVATE) }

    // "xtream", "m3u" of "" (nog niet ingesteld)
    var type: String get() = s("type"); set(v) = put("type", v)
    var server: String get() = s("server"); set(v) = put("server", v)
    var user: String get() = s("user"); set(v) = put("user", v)
    var pass: String get() = s("pass"); set(v) = put("pass", v)
    var m3u: String get() = s("m3u"); set(v) = put("m3u", v)

    fun xtream() = Xtream(server, user, pass)

    /**
     * A missing key reads as an empty string.
     */
    private fun s(k: String) = sp.getString(k, "") ?: ""
    private fun put(k: String, v: String) = sp.edit().putString(k, v).apply()

    // Zenderfavorieten (id's)
    fun favs() = sp.getStringSet("favs", emptySet()) ?: emptySet()
    fun toggleFav(id: String): Boolean {   // true als nu favoriet
        // Works on a copy because the set returned by getStringSet must not be changed in place. A
        // present id is removed (false), otherwise it is added (true).
        val f = HashSet(favs())
        val nu = if (f.remove(id)) false else { f.add(id); true }
        sp.edit().putStringSet("favs", f).apply(); return nu
    }

    // Huidige wachtrij
    var playing: List<Channel> = emptyList()
}
