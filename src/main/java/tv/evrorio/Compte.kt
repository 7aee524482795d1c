package tv.evrorio

import org.json.JSONObject

/**
 * Un compte de catalogue.
 */
data class Compte(
    val id: String,
    val nom: String,
    val genre: Genre,
    val serveur: String,
    val utilisateur: String = "",
    val motDePasse: String = "",
    // Vide : appareil inconnu. Sinon, nom de l'appareil dont vient le compte.
    val appareil: String = "",
) {
    /**
     * Vrai si le compte vient d'un appareil connu et différent de [appareilActuel].
     * Un compte sans appareil n'est jamais considéré comme venu d'ailleurs.
     */
    fun venuDAilleurs(appareilActuel: String): Boolean = appareil.isNotEmpty() && appareil != appareilActuel

    fun versJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("nom", nom)
        put("genre", genre.name)
        put("serveur", serveur)
        put("utilisateur", utilisateur)
        put("motDePasse", motDePasse)
        // The key is left out when empty. optString reads a missing key back as an empty string,
        // so the value survives a round trip.
        if (appareil.isNotEmpty()) put("appareil", appareil)
    }

    companion object {
        fun depuisJson(o: JSONObject): Compte = Compte(
            id = o.optString("id"),
            nom = o.optString("nom"),
            genre = if (o.optString("genre") == "M3U") Genre.M3U else Genre.XTREAM,
            serveur = o.optString("serveur"),
            utilisateur = o.optString("utilisateur"),
            motDePasse = o.optString("motDePasse"),
            appareil = o.optString("appareil"),
        )
    }
}
