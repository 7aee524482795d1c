package tv.evrorio

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import org.json.JSONObject

/**
 * Activation « une app, un code » via le backend EVRORIO.
 * L'écran TV affiche un code ; une fois le code validé côté panneau, l'écran
 * interroge l'état jusqu'à recevoir le compte, qu'il remet ensuite à l'appelant.
 */
object Activation {

    private const val PANNEAU = "https://panneau.example/api/panneau"
    private const val VIE_MS = 15 * 60 * 1000L // mémoire de secours (le serveur fait foi)
    private const val PAS_MS = 5_000L          // interrogation chaque 5 s

    /** État d'un code demandé. */
    sealed class Etat {
        object Attente : Etat()
        object Expire : Etat()
        data class Pret(val compte: Compte) : Etat()
    }

    /** Code en cours d'activation. */
    class Session(val code: String, val jusqu: Long)

    private fun identifiant(ctx: Context): String = try {
        /**
         * An empty identifier is sent when ANDROID_ID is null or cannot be read.
         */
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    } catch (e: Exception) { "" }

    private fun poster(action: String, champs: Map<String, String>): JSONObject? {
        val corps = JSONObject().apply {
            put("action", action)
            champs.forEach { (k, v) -> put(k, v) }
        }
        return try {
            JSONObject(Reseau.poste(PANNEAU, corps.toString()))
        } catch (e: Exception) { null } // réseau HS → on réessaiera au prochain passage
    }

    /** Demande un code ; renvoie une [Session], ou null en cas d'échec réseau. */
    fun demander(ctx: Context): Session? {
        val rep = poster("code_nouveau", mapOf(
            "mac" to identifiant(ctx),
            "plateforme" to "android",
            "modele" to (Build.MODEL ?: "")
        )) ?: return null
        val code = rep.optString("code", "")
        if (code.isEmpty()) return null
        // expire_dans is in seconds: 900 gives 900 000 ms, the same as the 15-minute fallback used
        // when the field is absent.
        val vie = if (rep.has("expire_dans")) rep.optLong("expire_dans") * 1000L else VIE_MS
        return Session(code, System.currentTimeMillis() + vie)
    }

    /** Interroge l'état d'un code déjà demandé. */
    fun interroger(s: Session): Etat {
        // A network failure or a server error counts as waiting, so polling continues on the next
        // tick instead of stopping.
        val rep = poster("code_etat", mapOf("code" to s.code)) ?: return Etat.Attente
        if (rep.has("erreur")) return Etat.Attente
        if (rep.optBoolean("expire")) return Etat.Expire
        if (!rep.optBoolean("lie")) return Etat.Attente
        if (rep.optBoolean("libre")) {
            val server = rep.optString("serveur", "")
            if (server.isEmpty()) return Etat.Attente
            // Any genre other than "m3u", including a missing one, gives XTREAM.
            val type = if (rep.optString("genre", "") == "m3u") Genre.M3U else Genre.XTREAM
            return Etat.Pret(
                Compte(
                    id = "libre-${System.currentTimeMillis()}",
                    nom = server.removePrefix("https://").removePrefix("http://").take(28),
                    genre = type,
                    serveur = server,
                    utilisateur = rep.optString("utilisateur", ""),
                    motDePasse = rep.optString("motdepasse", "")
                )
            )
        }
        val id = rep.optString("identifiant", "")
        if (id.isEmpty()) return Etat.Attente
        return Etat.Pret(
            Compte(
                id = "evrorio-$id",
                nom = "Wakanda IPTV",
                genre = Genre.XTREAM,
                serveur = "https://panneau.example",
                utilisateur = id,
                motDePasse = rep.optString("mot_de_passe", "")
            )
        )
    }

    /**
     * Interroge en boucle (sur un fil d'arrière-plan) tant que le code n'est ni lié ni
     * expiré, puis s'arrête. [surEtat] reçoit chaque mise à jour (appelée sur le
     * fil principal, à partir de rappels empilés — pas de boucle qui mange l'UI).
     */
    class Veille(
        private val activite: Activity,
        private val session: Session,
        private val surEtat: (Etat) -> Unit
    ) {
        private val principal = Handler(Looper.getMainLooper())
        private var vivante = true

        private val battement = object : Runnable {
            override fun run() {
                if (!vivante || activite.isFinishing || activite.isDestroyed) return
                Thread {
                    // The local deadline is checked before any request, so an expired code stops
                    // polling even if the server never reports it expired.
                    val etat = if (System.currentTimeMillis() > session.jusqu)
                        Etat.Expire else interroger(session)
                    principal.post {
                        // Checked again on the main thread because arreter may run while the
                        // request is in flight, and removeCallbacks cannot cancel a thread already
                        // started.
                        if (!vivante || activite.isFinishing) return@post
                        surEtat(etat)
                        // Attente → on repasse ; Pret/Expire → on s'arrête
                        if (etat is Etat.Attente) principal.postDelayed(this, PAS_MS)
                    }
                }.start()
            }
        }

        fun partir() {
            // The first poll runs at once; later ones are reposted every PAS_MS while the state
            // stays Attente.
            principal.post(battement)
        }

        fun arreter() {
            vivante = false
            principal.removeCallbacks(battement)
        }
    }
}
