/*
 * Turns M3U text into Channel records. Each #EXTINF line fills the pending name, logo and group,
 * and an optional #EXTGRP line overrides the group. The next non-comment line becomes that
 * channel's URL. The pending flag carries this state from one line to the next.
 */
package nl.torvelix

import java.io.BufferedReader

/** M3U-parser die de playlist regel voor regel leest. */
object M3u {
    /**
     * Matches key="value" pairs. The key may contain letters, digits, underscores and hyphens, and
     * the value is anything up to the next quote.
     */
    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(r: BufferedReader): List<Channel> {
        val out = ArrayList<Channel>()
        var name = ""; var logo = ""; var group = "Overig"; var pending = false
        r.forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty()) return@forEachLine
            when {
                line.startsWith("#EXTINF") -> {
                    val attrs = HashMap<String, String>()
                    // Keys are lowercased, so TVG-LOGO and tvg-logo both match. A repeated key
                    // keeps its last value.
                    attr.findAll(line).forEach { attrs[it.groupValues[1].lowercase()] = it.groupValues[2] }
                    // Stripping the attributes first keeps commas inside values out of the name
                    // search. For example, #EXTINF:-1 group-title="News, Local",One yields the
                    // name One.
                    val commaStripped = line.replace(attr, "")
                    val comma = commaStripped.indexOf(',')
                    name = if (comma >= 0) commaStripped.substring(comma + 1).trim() else ""
                    if (name.isEmpty()) name = attrs["tvg-name"] ?: "Zender"
                    logo = attrs["tvg-logo"] ?: ""
                    group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "Overig"
                    pending = true
                }
                // 8 is the length of the #EXTGRP: prefix. The tag is ignored unless an #EXTINF is
                // still waiting for its URL.
                line.startsWith("#EXTGRP:") -> if (pending) group = line.substring(8).trim()
                line.startsWith("#") -> {}
                else -> {
                    // A bare http line with no #EXTINF before it is still kept, named after its
                    // last path segment and put in Overig. Any other orphan line is dropped. The
                    // URL doubles as id, so duplicate URLs give equal ids.
                    if (pending || line.startsWith("http", true)) {
                        out.add(Channel(
                            id = line,
                            name = if (pending) name else line.substringAfterLast('/'),
                            logo = if (pending) logo else "",
                            group = if (pending) group else "Overig",
                            url = line,
                        ))
                    }
                    // Clearing pending makes each #EXTINF apply to exactly one following line.
                    pending = false
                }
            }
        }
        return out
    }
}
