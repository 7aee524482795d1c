package tv.evrorio

/**
 * Favoris, mémorisés à part de la liste de chaînes.
 *
 * Chaque favori est retrouvé dans la liste fraîche par sa clé, puis par son id de guide
 * (epg), puis par son nom, en secours.
 */
object RegleFavoris {

    /** Une chaîne de la liste, candidate à être retrouvée. */
    data class Cible(val cle: String, val nom: String, val epg: String?)

    /**
     * Une entrée du fichier. [cle] peut être nulle. [epg] et [nom] servent à replacer
     * la chaîne quand sa clé ne correspond plus, l'un puis l'autre.
     */
    data class Entree(val cle: String?, val nom: String, val epg: String?)

    /**
     * Chaque favori résolu contre la liste fraîche, et les entrées mises à jour de la chaîne
     * retrouvée. Une entrée par favori, dans l'ordre, pour que la ligne `i` de l'un
     * corresponde à la ligne `i` de l'autre.
     */
    fun resoudre(entrees: List<Entree>, chaines: List<Cible>): Pair<List<String?>, List<Entree>> {
        val clesAFavoris = HashSet<String>(entrees.size)
        val epgAFavoris = HashSet<String>(entrees.size)
        val nomsAFavoris = HashSet<String>(entrees.size)
        for (e in entrees) {
            e.cle?.let { clesAFavoris.add(it) }
            e.epg?.let { epgAFavoris.add(it) }
            nomsAFavoris.add(e.nom)
        }
        // Un même epg peut désigner plusieurs chaînes : on n'en retient une que si elle
        // est seule. Les clés composées sont « nature \u0000 valeur », ou « \u0000 valeur »
        // pour les entrées sans clé.
        val parCle = HashMap<String, Cible>()
        val parEpg = HashMap<String, MutableList<Cible>>()
        val parNom = HashMap<String, Cible>()
        for (c in chaines) {
            // When several channels share a key, the first in the list wins.
            if (c.cle in clesAFavoris) parCle.putIfAbsent(c.cle, c)
            c.epg?.let { if (it in epgAFavoris) {
                parEpg.getOrPut(resoudreNature(c.cle) + "\u0000" + it) { mutableListOf() }.add(c)
                parEpg.getOrPut("\u0000$it") { mutableListOf() }.add(c)
            } }
            if (c.nom in nomsAFavoris) {
                // For names, the first channel wins instead of an ambiguous match being dropped.
                parNom.putIfAbsent(resoudreNature(c.cle) + "\u0000" + c.nom, c)
                parNom.putIfAbsent("\u0000" + c.nom, c)
            }
        }
        val ids = ArrayList<String?>(entrees.size)
        val mises = ArrayList<Entree>(entrees.size)
        for (e in entrees) {
            // A null key gives an empty prefix. A key with no ':' is used whole as its prefix.
            val nat = e.cle?.let(::resoudreNature).orEmpty()
            // Par clé, puis par epg, puis par nom.
            val c = e.cle?.let(parCle::get)
                ?: e.epg?.let { parEpg[nat + "\u0000" + it] }?.singleOrNull()
                ?: parNom[nat + "\u0000" + e.nom]
            ids.add(c?.cle)
            // An unmatched entry is kept unchanged so it can still be matched against a later
            // list.
            mises.add(if (c != null) Entree(c.cle, c.nom, c.epg) else e)
        }
        return ids to mises
    }

    /** Ajoute ou retire la chaîne ; le booléen dit si elle est désormais favorite. */
    fun basculer(entrees: List<Entree>, c: Cible): Pair<List<Entree>, Boolean> {
        // Matching uses the key only, so an entry with a null key is never removed here. Only the
        // first match is removed.
        val i = entrees.indexOfFirst { it.cle == c.cle }
        return if (i >= 0) entrees.filterIndexed { j, _ -> j != i } to false
        else entrees + Entree(c.cle, c.nom, c.epg) to true
    }

    /** Partie de la clé avant le premier « : ». */
    private fun resoudreNature(cle: String): String = cle.substringBefore(':')
}
