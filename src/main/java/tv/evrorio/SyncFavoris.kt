package tv.evrorio

import android.content.Context
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Synchronisation des favoris avec le carnet du compte, côté serveur.
 */
object SyncFavoris {

    /** Adresse du carnet, seulement si le serveur est celui des comptes. */
    private fun adresse(c: Compte): String? {
        val base = c.serveur.trimEnd('/')
        if (base.isEmpty() || c.utilisateur.isEmpty()) return null
        // Credentials are only sent to servers that Xtream.notre accepts. Otherwise no request is
        // made.
        if (!Xtream.notre(base)) return null
        return "$base/favoris.json"
    }

    /** Un échange avec le carnet : ses identifiants + une action et ses données. */
    private fun echanger(c: Compte, action: String, remplir: JSONObject.() -> Unit): List<String>? {
        val adresse = adresse(c) ?: return null
        return try {
            val corps = JSONObject().apply {
                put("u", c.utilisateur); put("p", c.motDePasse)
                put("action", action); put("plateforme", "android")
                remplir()
            }
            val reponse = JSONObject(Reseau.poste(adresse, corps.toString()))
            // A missing "ok" field counts as failure.
            if (!reponse.optBoolean("ok", false)) return null
            val tab = reponse.optJSONArray("noms") ?: return null
            (0 until tab.length()).map { tab.getString(it) }.filter { it.isNotEmpty() }
        } catch (e: Exception) {
            // Network or JSON errors become null, the same as a refusal.
            null
        }
    }

    /**
     * Envoie les favoris de l'appareil au carnet et pose sur l'appareil la liste
     * qu'il renvoie. Renvoie true si les favoris locaux ont changé.
     */
    fun fusionner(ctx: Context, c: Compte): Boolean {
        val mes = Favoris.tous(ctx, c.id)
        val distants = echanger(c, "fusionner") {
            put("noms", JSONArray().also { tab -> mes.forEach { tab.put(it) } })
        } ?: return false                      // échec : rien ne bouge
        // The server's list replaces the local one. Local names it did not return are removed.
        val fusion = distants.toSet()
        if (fusion == mes) return false        // déjà identiques : ni écriture, ni relecture
        Favoris.poser(ctx, c.id, fusion)
        return true
    }

    /** Pousse un favori (ou son retrait) vers le carnet. */
    fun pousser(c: Compte, nom: String, ajoute: Boolean) {
        // The result is ignored, so a failed push is silent.
        echanger(c, if (ajoute) "ajouter" else "retirer") {
            put("nom", nom)
        }
    }

    /** Les envois partent un à un, dans l'ordre des appels. */
    private val file = Executors.newSingleThreadExecutor()

    /** Version fire-and-forget, sur un thread à part. */
    fun pousserDetache(c: Compte, nom: String, ajoute: Boolean) {
        // One thread for all calls, so the server receives successive pushes in order.
        file.execute { pousser(c, nom, ajoute) }
    }
}
