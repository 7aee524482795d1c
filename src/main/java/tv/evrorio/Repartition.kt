/*
 * Sorts flat M3U entries into live, film and series parts in one pass. repartir classifies each
 * entry by its path, extension and episode marker, groups episodes under series entries it creates
 * itself, and keeps series in first-seen order. cleSerie builds a stable string key for such a
 * series from its group and name.
 */
package tv.evrorio

/**
 * Découpe d'une playlist M3U en chaînes en direct, films et séries.
 *
 * Une entrée est à la demande quand son adresse le dit (chemins `/movie/` ou `/series/` à la
 * Xtream, extension de fichier vidéo) ou quand son nom porte un repère d'épisode (`S01E02`,
 * `S01 E02`). Le reste est du direct.
 */
object Repartition {

    /** Extensions de fichiers vidéo (pas « ts » ni « m3u8 », qui sont du direct). */
    private val VIDEO = setOf("mp4", "mkv", "avi", "mov", "m4v", "wmv", "flv", "webm", "mpg", "mpeg")

    /** Repère d'épisode : saison puis épisode, espace permis entre les deux. */
    private val REPERE = Regex("""\bS(\d{1,3})\s*E\d{1,4}\b""", RegexOption.IGNORE_CASE)

    /** Un épisode d'une série, avec sa saison quand le nom la donne. */
    class Episode(val chaine: Chaine, val saison: Int?)

    /**
     * La playlist découpée. [episodes] : les épisodes de chaque série, par l'id `serie` de la
     * série, dans l'ordre de la playlist.
     */
    class Parts(
        val direct: List<Chaine>,
        val films: List<Chaine>,
        val series: List<Chaine>,
        val episodes: Map<Long, List<Episode>>,
    )

    /** Chaque entrée va dans une seule part ; séries et épisodes dans l'ordre de la playlist. */
    fun repartir(tout: List<Chaine>): Parts {
        val direct = ArrayList<Chaine>()
        val films = ArrayList<Chaine>()
        val series = LinkedHashMap<String, Chaine>()
        val episodes = HashMap<Long, MutableList<Episode>>()
        for (c in tout) {
            // Query and fragment are cut off first, so a query such as ?f=a.mp4 cannot make a live
            // link look like a video file.
            val chemin = c.url.substringBefore('?').substringBefore('#')
            // The extension comes from the last path segment only, e.g. /live/a/123.ts gives ts
            // (live) and /x/film.MKV gives mkv; a segment without a dot gives "".
            val ext = chemin.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            val repere = REPERE.find(c.nom)
            // Series wins over film: a name with S01E02 makes an episode even under /movie/ or
            // with .mp4.
            when {
                "/series/" in chemin || repere != null -> {
                    // The series name is what precedes the marker, without trailing separators.
                    // Without a marker the whole name names the series.
                    val nom = repere?.let { c.nom.substring(0, it.range.first).trimEnd(' ', '-', '_', '.', ':', '|', '–') }
                        ?.ifEmpty { null } ?: c.nom
                    // Grouping is per group and lower-cased name, so Savane in two groups makes
                    // two series, while SAVANE and Savane in one group make one.
                    val cle = "${c.groupe}\n${nom.lowercase()}"
                    // Les ids de série sont les rangs d'apparition.
                    val serie = series.getOrPut(cle) {
                        // ids run 0, 1, 2… in first-seen order because the map grows by one per
                        // new series; serie points to the series itself.
                        val id = series.size.toLong()
                        Chaine(id, nom, c.groupe, "", c.logo, null, null, 0.0, nature = Nature.SERIE, serie = id)
                    }
                    // The series takes the first episode logo found.
                    if (serie.logo == null && c.logo != null) series[cle] = serie.copy(logo = c.logo)
                    // Episodes are stored as FILM entries with their extension; the season is the
                    // marker's first group, e.g. Savane S02E05 gives 2, and an entry under
                    // /series/ without a marker gets null.
                    episodes.getOrPut(serie.id) { ArrayList() } += Episode(
                        c.copy(nature = Nature.FILM, extension = ext.ifEmpty { null }),
                        repere?.groupValues?.get(1)?.toIntOrNull()
                    )
                }
                "/movie/" in chemin || ext in VIDEO ->
                    films += c.copy(nature = Nature.FILM, extension = ext.ifEmpty { null })
                else -> direct += c
            }
        }
        // series.values keeps insertion order because the map is a LinkedHashMap.
        return Parts(direct, films, series.values.toList(), episodes)
    }

    /**
     * Clé stable d'une série M3U : même groupe et même nom (casse à part), même clé, comme
     * [CleChaine.dedoublonner] les juge. Le préfixe « ms » la distingue des autres clés M3U.
     */
    fun cleSerie(groupe: String, nom: String): String =
        "ms:${CleChaine.empreinte("$groupe\n${nom.lowercase()}")}"
}
