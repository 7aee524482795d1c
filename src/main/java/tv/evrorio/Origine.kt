package tv.evrorio

/** Origine d'une chaîne dans la liste M3U. */
data class Origine(
    val position: Int,
    val nom: String,
    val groupe: String?,
    val epg: String?,
    val numero: String?,
    val attributs: Map<String, String> = emptyMap(), // attributs bruts de la ligne #EXTINF (catchup, tvg-id, is_adult…)
    val options: Map<String, String> = emptyMap()
)
