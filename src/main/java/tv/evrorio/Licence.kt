package tv.evrorio

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

import java.util.UUID

import org.json.JSONObject

/**
 * Activation de l'application et identité de l'appareil.
 */
object Licence {

    private const val F = "licence"
    // Adresse fixe du serveur.
    private val SERVEUR: String = "https://serveur.example".trimEnd('/')

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(F, Context.MODE_PRIVATE)

    private fun url(op: String) =
        "$SERVEUR/api/client?quoi=licence&op=$op"

    // ---------------------------------------------------------------
    // Identifiant de l'appareil et jetons
    // ---------------------------------------------------------------

    fun appareil(ctx: Context): String {
        val android = try {
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) { "" }
        if (android.isNotBlank()) return android
        // The fallback id is made once and then reused. This happens only when ANDROID_ID is blank
        // or cannot be read.
        return prefs(ctx).getString("appareil_repli", null) ?: run {
            val tire = "repli-${UUID.randomUUID()}"
            prefs(ctx).edit().putString("appareil_repli", tire).apply()
            tire
        }
    }

    fun jeton(ctx: Context) = prefs(ctx).getString("jeton", null)
    fun plan(ctx: Context) = prefs(ctx).getString("plan", "") ?: ""
    /**
     * A missing expiry defaults to 0, so a token without valide_jusqu_au is never active.
     */
    fun active(ctx: Context): Boolean =
        jeton(ctx) != null &&
            System.currentTimeMillis() < prefs(ctx).getLong("valide_jusqu_au", 0L)

    private fun garder(ctx: Context, r: JSONObject) {
        val e = prefs(ctx).edit()
        if (r.has("jeton")) e.putString("jeton", r.getString("jeton"))
        // Fields missing from the reply keep their stored values. Only non-empty plan and expiry
        // overwrite them.
        r.optString("plan").takeIf { it.isNotEmpty() }?.let { e.putString("plan", it) }
        r.optString("valide_jusqu_au").takeIf { it.isNotEmpty() }
            ?.let { e.putLong("valide_jusqu_au", Iso.enMillis(it)) }
        e.apply()
    }

    private fun oublier(ctx: Context) {
        prefs(ctx).edit().remove("jeton").remove("plan").remove("valide_jusqu_au").apply()
    }

    // ---------------------------------------------------------------
    // Appels réseau
    // ---------------------------------------------------------------

    private fun poster(op: String, corps: JSONObject): JSONObject {
        // Only the body is read; the status is ignored. An unparsable body becomes ok=false with
        // code "illisible". Exceptions from Reseau reach the caller.
        val (_, texte) = Reseau.posteReponse(url(op), corps.toString())
        return try {
            JSONObject(texte)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("code", "illisible")
                .put("message", "Réponse illisible du serveur.")
        }
    }

    // ---------------------------------------------------------------
    // Appairage de la TV
    // ---------------------------------------------------------------

    class Session(
        val id: String,
        val code: String,
        val qr: String,
        val echeance: Long,          // SystemClock.elapsedRealtime() à partir duquel c'est mort
        val identifiantTv: String,
    ) {
        /**
         * This goes negative once the session has expired.
         */
        fun resteMs(): Long = echeance - SystemClock.elapsedRealtime()
    }

    /** Ouvre une session d'appairage. Lève une exception lisible en cas d'échec. */
    fun ouvrirSession(ctx: Context): Session {
        val r = poster("tv_appairage", JSONObject()
            .put("appareil", appareil(ctx))
            .put("plateforme", "android")
            .put("fabricant", Build.MANUFACTURER.orEmpty())
            .put("modele", Build.MODEL.orEmpty())
            .put("version_os", Build.VERSION.RELEASE.orEmpty())
            .put("version_app", "${MiseAJour.versionInstallee(ctx)}")
            .put("nom", "Téléviseur")
        )
        if (!r.optBoolean("ok")) {
            throw IllegalStateException(r.optString("message", "Activation impossible pour le moment."))
        }
        return Session(
            id = r.getString("session"),
            code = r.getString("code"),
            qr = r.getString("qr"),
            echeance = SystemClock.elapsedRealtime() + r.getLong("expire_dans") * 1000L,
            identifiantTv = r.getString("identifiant_tv"),
        )
    }

    /** Ce que répond le serveur pour une session. */
    sealed class Etat {
        object Attente : Etat()
        class Activee(val message: String) : Etat()
        class Perdue(val message: String) : Etat()   // session expirée : on en prend une autre
    }

    fun interroger(ctx: Context, s: Session): Etat {
        val r = poster("tv_etat", JSONObject()
            .put("session", s.id)
            .put("appareil", appareil(ctx))
        )
        // Activation needs both ok and a token. An ok reply without "jeton" falls through to the
        // waiting or lost checks.
        if (r.optBoolean("ok") && r.has("jeton")) {
            garder(ctx, r)
            verifier(ctx)
            return Etat.Activee(r.optString("message", "Votre EVRORIO est maintenant activé à vie."))
        }
        // Any other code, including "illisible" for an unreadable reply, ends the session.
        return if (r.optString("code") == "en_attente") {
            Etat.Attente
        } else {
            Etat.Perdue(r.optString("message", "Le code a expiré. Un nouveau code va s'afficher."))
        }
    }

    /** Envoie un code saisi. Retourne le message d'erreur ou null si ça marche. */
    fun entrerCode(s: Session, code: String): String? {
        val r = poster("tv_code", JSONObject().put("session", s.id).put("code", code))
        return if (r.optBoolean("ok")) null
        else r.optString("message", "Ce code n'est pas valable.")
    }

    /**
     * Vérifie la licence auprès du serveur.
     * Retourne false si aucune réponse exploitable n'a été obtenue
     * (incident réseau, erreur serveur).
     */
    fun verifier(ctx: Context): Boolean {
        // An unactivated device reports success, so callers do not treat it as an outage.
        val jeton = jeton(ctx) ?: return true   // pas encore activé : ce n'est pas un échec
        val r = try {
            poster("tv_verifier", JSONObject().put("jeton", jeton).put("appareil", appareil(ctx)))
        } catch (e: Exception) {
            if (Reseau.estIncidentReseau(e)) return false   // hors ligne : on ne touche à rien
            throw e
        }
        if (r.optBoolean("ok")) {
            garder(ctx, r)
            return true
        }
        // Clearing the token and expiry makes active() false, so droit() falls back to the trial.
        if (r.optBoolean("reactiver")) oublier(ctx)   // déconnecté à distance
        // A coded refusal counts as a usable answer and returns true, even "illisible" from
        // poster. Only a missing code or "erreur" returns false.
        return r.has("code") && r.optString("code") != "erreur"
    }

    /**
     * The offset stored in rafraichirEssai gives server time on the device. If the server says
     * 10:00:00 while the device reads 09:59:30, the offset is +30000 ms.
     */
    private fun maintenantServeur(ctx: Context): Long =
        System.currentTimeMillis() + prefs(ctx).getLong("ecart_horloge", 0L)

    /** L'état du droit. */
    enum class Droit {
        /** licence active → app intégrale, plus d'essai affiché. */
        LICENCE,
        /** essai en cours (ou fin d'essai encore inconnue), licence absente/expirée. */
        ESSAI,
        /** licence absente ET essai expiré. */
        BLOQUE,
    }

    fun droit(ctx: Context): Droit {
        // Une licence valide prime sur l'essai.
        if (active(ctx)) return Droit.LICENCE
        // Pas d'échéance encore lue → essai.
        val fin = prefs(ctx).getLong("fin_essai", 0L)
        // A zero fin_essai means no server date has been stored yet, so the trial stays open until
        // then.
        if (fin == 0L) return Droit.ESSAI
        return if (maintenantServeur(ctx) < fin) Droit.ESSAI else Droit.BLOQUE
    }

    /** Jours d'essai restants (plafonné à 0), pour le décompte. -1 si inconnu. */
    fun joursEssai(ctx: Context): Int {
        val fin = prefs(ctx).getLong("fin_essai", 0L)
        if (fin == 0L) return -1
        val ms = fin - maintenantServeur(ctx)
        if (ms <= 0) return 0
        // Any part of a day counts as a whole day: 1 ms gives 1, and 86400001 ms gives 2.
        return ((ms + 86400000L - 1) / 86400000L).toInt()  // jours entiers, arrondi sup.
    }

    /**
     * Interroge le serveur sur le droit de l'appareil et range ce qu'il renvoie
     * (identifiant TV, activation, envoi, fin d'essai). Un incident réseau est ignoré.
     */
    fun rafraichirEssai(ctx: Context) {
        val r = try {
            poster("droit", JSONObject().put("appareil", appareil(ctx)).put("plateforme", "android"))
        } catch (e: Exception) {
            if (Reseau.estIncidentReseau(e)) return
            throw e
        }
        // A failed reply returns before any write, so stored trial data stays as it was.
        if (!r.optBoolean("ok")) return   // panne serveur : aucun résultat, on ne touche à rien

        // An empty identifier keeps the previous "mac".
        r.optString("identifiant_tv").takeIf { it.isNotEmpty() }?.let {
            prefs(ctx).edit().putString("mac", it).apply()
        }
        (r.optJSONObject("activation"))?.let { act ->
            Licence.interroger(ctx, Licence.Session(
                id = act.optString("session"), code = act.optString("code"), qr = "",
                echeance = android.os.SystemClock.elapsedRealtime()
                    + act.optLong("expire_dans", 600L) * 1000L,
                identifiantTv = act.optString("identifiant_tv"),
            ))
        }
        // A response without "envoi" removes the stored one, so a withdrawn offer disappears
        // locally.
        prefs(ctx).edit().run {
            r.optJSONObject("envoi")?.let { putString("envoi", it.toString()) }
                ?: remove("envoi")
        }.apply()
        val fin = Iso.enMillis(r.optString("fin_essai"))
        val maintenant = Iso.enMillis(r.optString("maintenant"))
        // Both dates are stored only when both are positive. Otherwise the previous fin_essai and
        // ecart_horloge stay.
        if (fin > 0 && maintenant > 0) {
            prefs(ctx).edit().putLong("fin_essai", fin)
                .putLong("ecart_horloge", maintenant - System.currentTimeMillis()).apply()
        }
    }

    /**
     * Code de secours du contrôle parental, vérifié en ligne.
     * `reseau=true` ⇒ problème de réseau ou de serveur, ne PAS conclure "refusé".
     */
    class Secours(val bon: Boolean, val reseau: Boolean, val message: String)

    fun secoursParental(ctx: Context, code: String): Secours {
        return try {
            val r = poster("parental_secours",
                JSONObject().put("appareil", appareil(ctx)).put("code", code))
            // An unreadable reply is flagged as a network problem, not a refusal.
            if (r.optBoolean("ok")) Secours(true, false, "")
            else Secours(false, r.optString("code") == "illisible",
                r.optString("message", "Code de secours refusé."))
        } catch (e: Exception) {
            // Problème de réseau ou de serveur (à dire au client, pas « refusé »).
            val msg = if (Reseau.estIncidentReseau(e))
                "Pas de connexion au serveur : il faut Internet pour ce code de secours."
            else "Le serveur n'a pas pu vérifier ce code. Réessayez."
            Secours(false, true, msg)
        }
    }

    /** L'identifiant TV reçu du serveur. Vide avant le premier appel réussi. */
    fun mac(ctx: Context): String = prefs(ctx).getString("mac", "") ?: ""

    /** Un envoi d'identifiants en attente pour cet appareil, s'il y en a un. */
    class Envoi(val id: String, val identifiant: String,
                val motDePasse: String, val revendeur: String)

    fun envoiEnAttente(ctx: Context): Envoi? {
        val texte = prefs(ctx).getString("envoi", null) ?: return null
        val env = runCatching { JSONObject(texte) }.getOrNull() ?: return null
        /**
         * An offer without an identifier is treated as no offer.
         */
        if (env.optString("identifiant").isEmpty()) return null
        return Envoi(env.optString("envoi"), env.optString("identifiant"),
            env.optString("mot_de_passe"), env.optString("revendeur"))
    }

    /**
     * Accepte ou refuse l'envoi. L'envoi est retiré localement avant
     * de répondre au serveur.
     */
    fun repondreEnvoi(ctx: Context, e: Envoi, accepte: Boolean) {
        // The offer is removed before posting. If the post throws, it stays hidden until a later
        // rafraichirEssai stores a new "envoi".
        prefs(ctx).edit().remove("envoi").apply()
        poster("envoi_repondre", JSONObject()
            .put("appareil", appareil(ctx)).put("envoi", e.id).put("accepte", accepte))
    }
}
