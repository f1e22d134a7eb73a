package nl.torvelix

/** Een enkele IPTV-zender. */
data class Channel(
    val id: String,
    val name: String,
    val logo: String,
    val group: String,
    val url: String,
    val alt: String? = null,
    val streamId: Int = 0,
    val live: Boolean = true,
)
