/*
 * Builds Xtream request URLs and stream URLs from a server address and credentials, then parses
 * the JSON answers fetched through Net.text. auth checks the account. load reads the categories
 * first, then the streams, mapping each stream to a Channel with playable URLs under its category
 * name. epg turns up to two programme entries into short display lines.
 */
package nl.torvelix

import android.util.Base64
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException

/** Client voor de standaard Xtream-codes-API. */
class Xtream(server: String, private val user: String, private val pass: String) {
    private val base: String = run {
        var s = server.trim().trimEnd('/')
        if (!s.startsWith("http", true)) s = "http://$s"
        s
    }

    // URL-codering die spaties als %20 houdt
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun api(action: String?, extra: String = ""): String {
        val u = enc(user); val p = enc(pass)
        // A null action asks for the bare account info that auth needs; extra is appended as-is
        // and must start with &.
        val a = if (action == null) "" else "&action=$action"
        return "$base/player_api.php?username=$u&password=$p$a$extra"
    }

    /**
     * Any answer that is not a JSON array, such as an error object, becomes an empty array, so
     * load yields empty lists instead of failing.
     */
    private fun arr(t: String): JSONArray = when (val v = JSONTokener(t).nextValue()) {
        is JSONArray -> v; else -> JSONArray()
    }

    /** Controleert server + gegevens. Geeft bij succes de vervaldatum in het nl-NL-
     *  datumformaat, of null als er geen vervaldatum is. Gooit bij een mislukking een
     *  IOException met een melding. */
    fun auth(): String? {
        val root = JSONTokener(Net.text(api(null))).nextValue() as? JSONObject
            ?: throw IOException("geen geldig antwoord van de server")
        val ui = root.optJSONObject("user_info") ?: throw IOException("geen geldig Xtream-antwoord")
        if (ui.optInt("auth", 0) != 1) throw IOException("inloggen mislukt, controleer je gegevens")
        val exp = ui.optString("exp_date")
        // exp_date holds epoch seconds; an empty or non-numeric value gives null, meaning no
        // expiry.
        return exp.toLongOrNull()?.let {
            java.text.SimpleDateFormat("d MMM yyyy", java.util.Locale("nl", "NL"))
                .format(java.util.Date(it * 1000))
        }
    }

    /** Levert (categorieen, kanalen) voor live ("get_live_streams") of film/serie ("get_vod_streams"). */
    fun load(live: Boolean): Pair<List<String>, List<Channel>> {
        val catAction = if (live) "get_live_categories" else "get_vod_categories"
        val catArr = arr(Net.text(api(catAction)))
        // The LinkedHashMap keeps the server's category order for the returned names; a repeated
        // category id overwrites the name but keeps its first position.
        val names = LinkedHashMap<String, String>()
        for (i in 0 until catArr.length()) {
            val o = catArr.optJSONObject(i) ?: continue
            names[o.optString("category_id")] = o.optString("category_name")
        }
        val listAction = if (live) "get_live_streams" else "get_vod_streams"
        val itemArr = arr(Net.text(api(listAction)))
        // Credentials are encoded once here and placed as path segments in every stream URL.
        val u = enc(user); val p = enc(pass)
        val list = ArrayList<Channel>(itemArr.length())
        for (i in 0 until itemArr.length()) {
            val o = itemArr.optJSONObject(i) ?: continue
            val id = o.optInt("stream_id")
            // Streams whose category id is absent from the category list go under "Overig", which
            // is not added to the returned names.
            val cat = names[o.optString("category_id")] ?: "Overig"
            // The l and v prefixes keep live and VOD ids apart when one stream_id occurs in both
            // lists; VOD URLs use container_extension, or mp4 when it is blank.
            list.add(if (live)
                Channel("l$id", o.optString("name"), o.optString("stream_icon"), cat,
                    url = "$base/live/$u/$p/$id.ts",
                    alt = "$base/live/$u/$p/$id.m3u8", streamId = id, live = true)
            else
                Channel("v$id", o.optString("name"), o.optString("stream_icon"), cat,
                    url = "$base/movie/$u/$p/$id.${o.optString("container_extension").ifBlank { "mp4" }}",
                    alt = null, streamId = id, live = false)
            )
        }
        return names.values.toList() to list
    }

    /** Huidig + volgend EPG-programma voor een live-kanaal, samengevat. */
    fun epg(streamId: Int): String {
        val t = Net.text(api("get_short_epg", "&stream_id=$streamId&limit=2"))
        val root = JSONTokener(t).nextValue() as? JSONObject ?: return ""
        val arr = root.optJSONArray("epg_listings") ?: return ""
        val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Titles arrive Base64-encoded; if decoding fails the raw text is shown.
            val title = try { String(Base64.decode(o.optString("title"), Base64.DEFAULT), Charsets.UTF_8) }
                        catch (e: Exception) { o.optString("title") }
            val start = fmt.format(java.util.Date(o.optLong("start_timestamp") * 1000))
            val stop = fmt.format(java.util.Date(o.optLong("stop_timestamp") * 1000))
            // The request asks for two entries: the first one kept is labelled "Nu" and all later
            // ones "Straks", with times from epoch seconds in local HH:mm.
            out.add((if (out.isEmpty()) "Nu   " else "Straks   ") + "$start–$stop   $title")
        }
        return out.joinToString("\n")
    }
}
