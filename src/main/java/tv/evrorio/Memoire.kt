package tv.evrorio

/**
 * Catalogue gardé en mémoire pour toute la durée du processus.
 */
object Memoire {
    /** Compte auquel ces données appartiennent, ou null. */
    var compte: String? = null

    /** Catalogue direct. */
    var direct: List<Chaine> = emptyList()

    /** Titres, indexés par [cle]. */
    val titres = HashMap<String, List<Chaine>>()

    /** Clé de cache par compte et par état du filtre de langues. */
    fun cle(compteId: String, filtre: Boolean) = "$compteId|${if (filtre) "fr-en-af" else "tout"}"
}
