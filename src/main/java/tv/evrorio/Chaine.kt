package tv.evrorio

/**
 * Une ligne de catalogue normalisée.
 *
 * [ajout] : 0 = inconnu.
 */
data class Chaine(
    val id: Long,
    val nom: String,
    val groupe: String,
    val url: String,
    val logo: String?,
    val pays: String?,
    val codec: String?,
    val demarrage: Double,
    val nature: Nature = Nature.DIRECT,
    /** l'identifiant de la série à laquelle l'entrée appartient ; null sinon. */
    val serie: Long? = null,
    /** l'extension conteneur déclarée par le catalogue ; null si absente. */
    val extension: String? = null,
    /** synopsis du catalogue ; null si le serveur n'en a pas. */
    val resume: String? = null,
    /** année de sortie. */
    val annee: String? = null,
    /** note du catalogue. */
    val note: String? = null,
    val ajout: Long = 0L,
    val origine: Origine? = null,
)
