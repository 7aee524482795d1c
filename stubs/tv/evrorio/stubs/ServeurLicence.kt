// Stand-in for the Evrorio licence server (https://serveur.example/api/client?quoi=licence&op=…),
// used by Licence, LicenceActivity, DemandeCode and EnvoiRevendeur: not the real server. It never
// grants a licence: no key, no token, no activation, no trial dates.
package tv.evrorio.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random
import org.json.JSONObject

/** Le serveur de licence : appairage sans issue, refus, droit et envoi d'un revendeur. */
object ServeurLicence {

    /** Durée de vie d'une session d'appairage, en secondes. */
    @Volatile
    var vieSecondes = 600L

    /** Sessions ouvertes : id → fin (millisecondes de l'horloge). */
    private val sessions = HashMap<String, Long>()

    /** L'envoi d'un revendeur en attente (champs que lit Licence.envoiEnAttente). */
    private var envoi: JSONObject? = null

    /** Réponses reçues par envoi_repondre : id de l'envoi → accepté. */
    val reponses: MutableMap<String, Boolean> = java.util.Collections.synchronizedMap(LinkedHashMap())

    /** Ce que ferait le panneau d'un revendeur : met un abonnement en attente ; rend son id. */
    @Synchronized
    fun envoyer(identifiant: String, motDePasse: String, revendeur: String = ""): String {
        val id = UUID.randomUUID().toString()
        envoi = JSONObject().put("envoi", id).put("identifiant", identifiant)
            .put("mot_de_passe", motDePasse).put("revendeur", revendeur)
        return id
    }

    /** Jetons déconnectés à distance (ce que ferait l'équipe du serveur) : leur vérification dit de réactiver. */
    val revoques: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    /** Identifiant TV (forme d'adresse MAC) tiré de l'identifiant de l'appareil. */
    private fun identifiantTv(appareil: String): String =
        MessageDigest.getInstance("SHA-256").digest(appareil.toByteArray()).take(6)
            .joinToString(":") { "%02X".format(it) }

    private fun refus(code: String, message: String) =
        JSONObject().put("ok", false).put("code", code).put("message", message)

    /** Attente avant chaque réponse, en millisecondes : un serveur lent. */
    @Volatile
    var retardMs = 0L

    fun repondre(e: HttpExchange) {
        Thread.sleep(retardMs)
        val op = (e.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "op" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }
        if (e.requestURI.path != "/api/client" || op == null) {
            Bouchons.envoyer(e, 404, """{"ok":false,"code":"erreur"}""".toByteArray())
            return
        }
        val corps = runCatching { JSONObject(e.requestBody.readBytes().toString(Charsets.UTF_8)) }
            .getOrDefault(JSONObject())
        Bouchons.envoyer(e, 200, traiter(op, corps).toString().toByteArray())
    }

    @Synchronized
    private fun traiter(op: String, c: JSONObject): JSONObject = when (op) {
        "tv_appairage" -> {
            val id = UUID.randomUUID().toString()
            val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[Random.nextInt(32)] }.joinToString("")
            sessions[id] = System.currentTimeMillis() + vieSecondes * 1000L
            JSONObject().put("ok", true).put("session", id).put("code", code)
                .put("qr", "https://activation.example/compte?code=$code")
                .put("expire_dans", vieSecondes)
                .put("identifiant_tv", identifiantTv(c.optString("appareil")))
        }
        "tv_etat" -> {
            val fin = sessions[c.optString("session")]
            if (fin != null && System.currentTimeMillis() < fin) {
                JSONObject().put("ok", false).put("code", "en_attente")
            } else {
                sessions.remove(c.optString("session"))
                refus("expire", "Le code a expiré. Un nouveau code va s'afficher.")
            }
        }
        "tv_code" -> refus("refuse", "Ce code n'est pas valable.")
        "tv_verifier" -> refus("refuse", "Aucune licence pour cet appareil.")
            .apply { if (c.optString("jeton") in revoques) put("reactiver", true) }
        "parental_secours" -> refus("refuse", "Code de secours refusé.")
        "droit" -> JSONObject().put("ok", true)
            .put("identifiant_tv", identifiantTv(c.optString("appareil")))
            .apply { envoi?.let { put("envoi", JSONObject(it.toString())) } }
        "envoi_repondre" -> {
            val id = c.optString("envoi")
            reponses[id] = c.optBoolean("accepte")
            if (envoi?.optString("envoi") == id) envoi = null
            JSONObject().put("ok", true)
        }
        else -> refus("erreur", "Opération inconnue.")
    }
}
