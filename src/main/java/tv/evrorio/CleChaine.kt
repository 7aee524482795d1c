package tv.evrorio

import java.security.MessageDigest

/**
 * La clé qui identifie une chaîne d'un catalogue, pour le repérage des favoris.
 */
object CleChaine {

    /**
     * Xtream : clé `"xl:ID"` / `"xv:ID"` / `"xs:ID"` selon la nature, basée sur l'id
     * de série s'il existe, sinon sur l'id de flux.
     *
     * Autres sources : les séries passent par [Repartition.cleSerie], le reste par
     * l'empreinte de l'URL (`"m:EMPREINTE"`).
     */
    fun de(c: Chaine, genre: Genre): String = when (genre) {
        Genre.XTREAM -> {
            val k = when (c.nature) {
                Nature.DIRECT -> "l"
                Nature.FILM -> "v"
                Nature.SERIE -> "s"
            }
            "x$k:${c.serie ?: c.id}"
        }
        else -> {
            if (c.nature == Nature.SERIE) {
                Repartition.cleSerie(c.groupe, c.nom)
            } else {
                "m:${empreinte(c.url)}"
            }
        }
    }

    /** Écarte les doublons en gardant la première occurrence : par (nature, id) pour
     *  Xtream, par groupe et nom pour les séries et par URL sinon. */
    fun dedoublonner(l: List<Chaine>, genre: Genre): List<Chaine> {
        val vues = HashSet<Any>()
        val gardees = ArrayList<Chaine>()
        if (genre == Genre.XTREAM) {
            for (c in l) {
                // Pairing the id with the nature keeps a live stream and a film that share an id
                // apart. Episodes of one series share the series id, so only the first is kept.
                if (vues.add(c.nature to (c.serie ?: c.id))) gardees.add(c)
            }
        } else {
            for (c in l) {
                // The group must match exactly, while the name ignores case. The newline keeps the
                // group and the name from running together.
                val cle: Any = if (c.nature == Nature.SERIE) "${c.groupe}\n${c.nom.lowercase()}" else c.url
                if (vues.add(cle)) gardees.add(c)
            }
        }
        return gardees
    }

    /** Les chaînes susceptibles de correspondre aux entrées de favoris.
     *
     *  Xtream : celles dont l'id figure dans une clé, dont le nom est celui d'une
     *  entrée, ou dont l'epg d'origine est connu. Autres sources : toute la liste. */
    fun candidates(
        l: List<Chaine>,
        genre: Genre,
        entrees: List<RegleFavoris.Entree>,
    ): List<Chaine> {
        if (genre != Genre.XTREAM) return l
        // Only the part after the first colon is used, so "xv:42" gives 42 whatever the nature.
        // Keys with a non-numeric tail are dropped.
        val ids = entrees.mapNotNull { it.cle?.substringAfter(':')?.toLongOrNull() }.toHashSet()
        val epgConnu = entrees.mapNotNull { it.epg }.toHashSet()
        // Les entrées sans clé ni epg se retrouvent par le nom.
        val noms = entrees.map { it.nom }.toHashSet()
        return l.filter {
            (it.serie ?: it.id) in ids || it.nom in noms ||
                it.origine?.epg?.let { x -> x in epgConnu } == true
        }
    }

    /** Les 16 premiers caractères hexadécimaux du SHA-1 de [s]. */
    fun empreinte(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        // This keeps eight of the twenty SHA-1 bytes, at two hex digits per byte.
        return d.joinToString("") { "%02x".format(it) }.take(16)
    }
}
