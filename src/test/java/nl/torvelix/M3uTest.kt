/*
 * Feeds M3u.parse a playlist that mixes every entry shape and expects exactly four channels,
 * checking the name, group, logo, URL and id that each rule should give.
 */
package nl.torvelix

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uTest {
    @Test fun parseRules() {
        val text = """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/a.png" TVG-ID="x" group-title="Nieuws, Lokaal",Een
            http://s/1
            #EXTINF:-1 tvg-name="Twee" group-title="",
            #EXTGRP:Sport
            http://s/2
            #EXTINF:-1,Drie
            http://s/3
            http://s/los.ts
            zwerfregel
            #EXTGRP:Genegeerd
            rtmp://s/4
        """.trimIndent()
        val l = M3u.parse(text.reader().buffered())
        // Twee gets its name from tvg-name because the title after the comma is empty, a bare http
        // line is named after its last path segment, and the stray line and the rtmp URL give no
        // channel.
        assertEquals(listOf("Een", "Twee", "Drie", "los.ts"), l.map { it.name })
        assertEquals(listOf("Nieuws, Lokaal", "Sport", "Overig", "Overig"), l.map { it.group })
        assertEquals(listOf("http://l/a.png", "", "", ""), l.map { it.logo })
        assertEquals(listOf("http://s/1", "http://s/2", "http://s/3", "http://s/los.ts"), l.map { it.url })
        assertEquals(l.map { it.url }, l.map { it.id })
    }
}
