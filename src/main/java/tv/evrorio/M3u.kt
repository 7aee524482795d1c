package tv.evrorio

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.io.StringReader
import java.net.URI
import java.net.URISyntaxException

/**
 * Lecture et écriture de playlists M3U.
 *
 * - conserve en plus de l'URL/nom/logo les champs M3U « riches » (tvg-id, tvg-chno,
 *   options VLC/Kodi), via [Origine] ;
 * - un manifeste HLS brut donne une seule chaîne dont l'URL est la source elle-même,
 *   rangée dans « Sans catégorie ».
 */
object M3u {

    private val SCHEMA = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

    fun lire(source: Reader, base: String? = null): List<Chaine> = analyser(source, base).chaines

    fun analyser(texte: String, base: String? = null): Playlist = analyser(StringReader(texte), base)

    /** `base` (l'URL de la playlist) sert à résoudre les URL relatives des entrées. */
    fun analyser(source: Reader, base: String? = null): Playlist {
        // An existing BufferedReader is reused instead of being wrapped again.
        val r = source as? BufferedReader ?: BufferedReader(source)
        val entete = LinkedHashMap<String, String>()
        val chaines = ArrayList<Chaine>()

        var attr = emptyMap<String, String>()
        var nom = ""
        var groupe: String? = null
        val options = LinkedHashMap<String, String>()

        // Keys and group names repeat across thousands of entries, so equal strings share one
        // instance.
        val cache = HashMap<String, String>()
        fun commun(v: String) = cache.getOrPut(v) { v }

        val baseUri = base?.let { try { URI(it) } catch (e: URISyntaxException) { null } }
        fun resoudre(adresse: String): String {
            // A URL with a scheme is already absolute and is kept as written. Without a usable
            // base, relative URLs also stay as written.
            if (baseUri == null || SCHEMA.containsMatchIn(adresse)) return adresse
            return try { baseUri.resolve(adresse).toString() } catch (e: IllegalArgumentException) { adresse }
        }

        r.lineSequence().forEach { ligneBrute ->
            val ligne = ligneBrute.replace("\uFEFF", "").trim()
            if (ligne.isEmpty()) return@forEach

            when {
                // A raw HLS manifest discards every channel read so far and stops reading at once.
                // Without a base URL the playlist comes back empty, keeping only the header read
                // before this line.
                ligne.startsWith("#EXT-X-STREAM-INF") || ligne.startsWith("#EXT-X-TARGETDURATION") -> {
                    // Manifeste HLS brut : une unique chaîne dont l'URL est la source courante.
                    chaines.clear()
                    if (base != null) {
                        val hote = baseUri?.host ?: base
                        chaines.add(
                            Chaine(
                                id = 1L, nom = hote, groupe = SANS_CATEGORIE, url = base, logo = null,
                                null, null, 0.0,
                                origine = Origine(
                                    position = 0, nom = hote, groupe = null, epg = null, numero = null,
                                    attributs = emptyMap(), options = emptyMap()
                                ),
                            )
                        )
                    }
                    return Playlist(entete, chaines)
                }
                ligne.startsWith("#EXTM3U") ->
                    entete.putAll(attributsDe(ligne.removePrefix("#EXTM3U")).first)
                ligne.startsWith("#EXTINF:") -> {
                    val corps = ligne.removePrefix("#EXTINF:")
                    // The duration ends at the first space or comma. For "-1 tvg-id=\"a\",News",
                    // sep is 2 and the attributes are read from " tvg-id=\"a\",News". With neither
                    // character there are no attributes and the name is empty.
                    val sep = corps.indexOfFirst { it == ' ' || it == ',' }
                    val atrBrut = if (sep < 0) "" else corps.substring(sep)
                    val (attrs, titre) = attributsDe(atrBrut, ::commun)
                    attr = Attributs.de(attrs, titre)
                    nom = titre
                }
                ligne.startsWith("#EXTGRP:") -> groupe = commun(ligne.removePrefix("#EXTGRP:").trim())
                ligne.startsWith("#EXTVLCOPT:") -> {
                    val opt = ligne.removePrefix("#EXTVLCOPT:")
                    val i = opt.indexOf('=')
                    if (i > 0) options[opt.substring(0, i).trim()] = opt.substring(i + 1).trim()
                }
                ligne.startsWith("#KODIPROP:") -> {
                    // Préfixe kodiprop: pour les distinguer des options VLC à l'écriture.
                    val prop = ligne.removePrefix("#KODIPROP:")
                    val i = prop.indexOf('=')
                    if (i > 0) options["kodiprop:${prop.substring(0, i).trim()}"] = prop.substring(i + 1).trim()
                }
                // Unknown directives leave the pending entry's attributes, group and options
                // untouched.
                ligne.startsWith('#') -> Unit   // autres directives ignorées
                else -> {
                    // Un #EXTGRP peut précéder l'URL ; group-title prime sur lui.
                    val grp = attr["group-title"] ?: groupe
                    val tvgId = attr["tvg-id"]?.takeIf { it.isNotEmpty() }
                    val tvgChno = attr["tvg-chno"]?.takeIf { it.isNotEmpty() }
                    val o = Origine(
                        position = chaines.size, nom = nom, groupe = grp, epg = tvgId, numero = tvgChno,
                        attributs = attr, options = if (options.isEmpty()) emptyMap() else LinkedHashMap(options)
                    )
                    chaines.add(
                        Chaine(
                            id = attr["stream_id"]?.toLongOrNull() ?: chaines.size.toLong(),
                            nom = nom.trim().ifEmpty { "sans nom" },
                            groupe = grp?.takeIf { it.isNotEmpty() } ?: SANS_CATEGORIE,
                            url = resoudre(ligne),
                            logo = attr["tvg-logo"]?.takeIf { it.isNotEmpty() },
                            null, null, 0.0,
                            origine = o,
                        )
                    )
                    // Clears the per-entry state so tags from this entry do not carry over to the
                    // next URL.
                    attr = emptyMap(); nom = ""; groupe = null; options.clear()
                }
            }
        }
        return Playlist(entete, chaines)
    }

    /**
     * Lit `clé="valeur"` en respectant les guillemets (simples ou doubles).
     * Les clés, ainsi que la valeur de group-title, passent par [commun].
     *
     * Renvoie les attributs et le nom d'affichage, c'est-à-dire tout ce qui suit la première
     * virgule rencontrée hors d'une valeur.
     */
    private fun attributsDe(s: String, commun: (String) -> String = { it }): Pair<Map<String, String>, String> {
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c == ',') return out to s.substring(i + 1).trim()
            if (c.isWhitespace()) { i++; continue }
            val eq = s.indexOf('=', i)
            // Une virgule avant le `=` suivant : on saute jusqu'à elle, le nom d'affichage
            // commence là.
            val virgule = s.indexOf(',', i)
            // A token without `=` before the next comma is skipped, and reading resumes at that
            // comma.
            if (eq < 0 || (virgule >= 0 && virgule < eq)) {
                i = if (virgule >= 0) virgule else s.length
                continue
            }
            val cle = s.substring(i, eq).trim()
            var j = eq + 1
            val valeur = if (j < s.length && (s[j] == '"' || s[j] == '\'')) {
                val q = s[j]; j++
                val fin = s.indexOf(q, j)
                // An unclosed quote takes the rest of the line as the value, so no display name
                // follows.
                if (fin < 0) s.substring(j).also { i = s.length }
                else { s.substring(j, fin).also { i = fin + 1 } }
            } else {
                val start = j
                while (j < s.length && !s[j].isWhitespace() && s[j] != ',') j++
                i = j
                s.substring(start, j)
            }
            // Entries with empty keys are dropped. Of the values, only group-title goes through
            // the cache.
            if (cle.isNotEmpty()) out[commun(cle)] = if (cle == "group-title") commun(valeur) else valeur
        }
        return out to ""
    }

    /** Sérialise des chaînes en M3U. Les champs riches réinjectés depuis [Chaine.origine]. */
    @Throws(IOException::class)
    fun ecrire(chaines: List<Chaine>): String = buildString { ecrire(chaines, this) }

    @Throws(IOException::class)
    fun ecrire(chaines: List<Chaine>, b: Appendable) {
        b.append("#EXTM3U\n")
        for (c in chaines) {
            val o = c.origine
            // The duration is always written as -1, whatever the input had.
            b.append("#EXTINF:-1")
            if (o == null) {
                // Chaîne sans origine M3U : seuls logo, groupe et nom sont écrits.
                c.logo?.let { b.append(" tvg-logo=").append(cite(it)) }
                b.append(" group-title=").append(cite(c.groupe)).append(',').append(c.nom).append('\n')
            } else {
                for ((cle, v) in o.attributs) b.append(' ').append(cle).append('=').append(cite(v))
                b.append(',').append(o.nom).append('\n')
                // Groupe différent de group-title : il venait d'un #EXTGRP.
                if (o.groupe != null && o.attributs["group-title"] != o.groupe) {
                    b.append("#EXTGRP:").append(o.groupe).append('\n')
                }
                for ((cle, v) in o.options) {
                    // The "kodiprop:" prefix added on reading is what sends an option back to
                    // #KODIPROP rather than #EXTVLCOPT.
                    if (cle.startsWith("kodiprop:"))
                        b.append("#KODIPROP:").append(cle.removePrefix("kodiprop:"))
                    else
                        b.append("#EXTVLCOPT:").append(cle)
                    b.append('=').append(v).append('\n')
                }
            }
            b.append(c.url).append('\n')
        }
    }

    private fun cite(v: String): String {
        // Single quotes are used when the value contains a double quote, which attributsDe reads
        // back the same way.
        val q = if (v.contains('"')) "'" else "\""
        return "$q$v$q"
    }

    class Playlist(val entete: Map<String, String>, val chaines: List<Chaine>)
}
