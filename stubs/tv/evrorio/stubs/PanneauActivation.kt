// Stand-in for the Evrorio activation panel (https://panneau.example/api/panneau), used by
// Activation: not the real service. A code is linked to a subscription by a call on this object,
// as the user would do on the panel.
package tv.evrorio.stubs

import com.sun.net.httpserver.HttpExchange
import kotlin.random.Random
import org.json.JSONObject

/** Le panneau d'activation : codes à durée de vie, liés à un abonnement. */
object PanneauActivation {

    /** Durée de vie d'un code, en secondes. */
    @Volatile
    var vieSecondes = 900L

    /** Un code demandé : sa fin (millisecondes de l'horloge) et l'abonnement lié, s'il l'est. */
    private class Code(val fin: Long, var compte: JSONObject? = null)

    private val codes = HashMap<String, Code>()

    /** Lie un code encore valable à un abonnement Evrorio ; false si le code est inconnu ou expiré. */
    fun lier(code: String, identifiant: String, motDePasse: String): Boolean =
        lierCompte(code, JSONObject().put("identifiant", identifiant).put("mot_de_passe", motDePasse))

    /** Lie un code à un abonnement « libre » ([genre] "xtream" ou "m3u"). */
    fun lierLibre(code: String, serveur: String, utilisateur: String, motdepasse: String,
                  genre: String = "xtream"): Boolean =
        lierCompte(code, JSONObject().put("libre", true).put("serveur", serveur)
            .put("utilisateur", utilisateur).put("motdepasse", motdepasse).put("genre", genre))

    @Synchronized
    private fun lierCompte(code: String, compte: JSONObject): Boolean {
        val c = codes[code]?.takeIf { System.currentTimeMillis() < it.fin } ?: return false
        c.compte = compte
        return true
    }

    fun repondre(e: HttpExchange) {
        val corps = runCatching { JSONObject(e.requestBody.readBytes().toString(Charsets.UTF_8)) }
            .getOrDefault(JSONObject())
        val r = traiter(corps)
        Bouchons.envoyer(e, if (r.has("erreur")) 400 else 200, r.toString().toByteArray())
    }

    @Synchronized
    private fun traiter(c: JSONObject): JSONObject = when (c.optString("action")) {
        "code_nouveau" -> {
            var code: String
            do { code = "%06d".format(Random.nextInt(1_000_000)) } while (code in codes)
            codes[code] = Code(System.currentTimeMillis() + vieSecondes * 1000L)
            JSONObject().put("code", code).put("expire_dans", vieSecondes)
        }
        "code_etat" -> {
            val code = codes[c.optString("code")]
            val compte = code?.compte
            when {
                compte != null -> JSONObject(compte.toString()).put("lie", true)
                code == null || System.currentTimeMillis() >= code.fin -> JSONObject().put("expire", true)
                else -> JSONObject().put("lie", false)
            }
        }
        else -> JSONObject().put("erreur", "action inconnue")
    }
}
