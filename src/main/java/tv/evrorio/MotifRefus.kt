/*
 * Turns a player error into a short French reason and a flag saying whether retrying is pointless.
 * hote and adresseInvalide inspect the address, verificationUtile decides whether the Xtream panel
 * should be asked about the subscription, and verdict combines the cause, HTTP code, server
 * message and optional Abonnement into a Verdict. The server's message comes first, then the
 * subscription state, then the error cause.
 */
package tv.evrorio

import androidx.media3.common.PlaybackException
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pourquoi un flux a été refusé, ce qu'on en dit à l'écran et s'il vaut la peine de réessayer.
 */
object MotifRefus {

    /** La nature d'une erreur du lecteur (voir `LecteurActivity.causeDe`). */
    enum class Cause { ADRESSE, HTTP, RESEAU, ILLISIBLE, DECODEUR_DEFINITIF, DECODEUR_REJOUABLE, AUTRE }

    /** L'état de l'abonnement selon le panneau Xtream (`user_info`). [fin] : secondes Unix, ou null. */
    sealed class Abonnement {
        /**
         * Three panel answers: credentials rejected, an account with a status other than active,
         * or an active account whose end date may still have passed.
         */
        object IdentifiantsRefuses : Abonnement()
        class Inactif(val statut: String, val fin: Long?) : Abonnement()
        class Actif(val fin: Long?) : Abonnement()
    }

    /** Ce qu'on dit du refus, et s'il est sans appel ([definitif] : rien n'est réessayé). */
    class Verdict(val motif: String, val definitif: Boolean)

    /** L'hôte d'une adresse ; "" s'il n'y en a pas ou si l'adresse ne se lit pas. */
    fun hote(adresse: String): String = try {
        /**
         * Trimming first keeps surrounding spaces from making URI throw; a relative or opaque
         * address has no host and gives an empty string.
         */
        URI(adresse.trim()).host ?: ""
    } catch (_: Exception) {
        ""
    }

    /**
     * Vrai si l'adresse elle-même est inutilisable : elle ne se lit pas comme une adresse http(s)
     * avec un hôte, ou le lecteur n'a pas su l'ouvrir comme telle. Aucun nouvel essai n'y peut
     * rien.
     */
    fun adresseInvalide(e: PlaybackException, adresse: String): Boolean {
        // The player's HTTP source reads the address with java.net.URL, so the same reader is
        // used here.
        val url = try { URL(adresse.trim()) } catch (_: Exception) { return true }
        // Schemes other than http or https, such as rtmp or file, count as invalid.
        if (!url.protocol.equals("http", true) && !url.protocol.equals("https", true)) return true
        if (url.host.isNullOrEmpty()) return true
        // Le lecteur a pu refuser l'adresse lui-même : on le cherche dans toute la chaîne des causes.
        var t: Throwable? = e
        while (t != null) {
            if (t is MalformedURLException) return true
            t = t.cause
        }
        return false
    }

    /**
     * Vrai si le refus vaut une vérification de l'abonnement auprès du panneau Xtream : un refus
     * HTTP qu'un abonnement échu, suspendu ou aux identifiants faux explique (401, 403, ou 404
     * sur un direct encore dans son format normal), sans motif donné par le serveur.
     */
    fun verificationUtile(
        cause: Cause, codeHttp: Int, xtream: Boolean, refusNet: Boolean, motifServeur: String,
    ): Boolean =
        xtream && cause == Cause.HTTP && motifServeur.isBlank() &&
            (codeHttp == 401 || codeHttp == 403 || (codeHttp == 404 && refusNet))

    /**
     * Le verdict d'un refus. [motif] se lit dans « <chaîne> — <motif>. » comme dans
     * « <motif> — nouvel essai (1/3)… » : en minuscule, sans point final.
     */
    fun verdict(
        cause: Cause, codeHttp: Int, motifServeur: String, abonnement: Abonnement?,
        refusNet: Boolean, codecKO: String,
    ): Verdict {
        // The server's own reason wins. Its final period is dropped, since the player adds one.
        val duServeur = motifServeur.trim().trimEnd('.', ' ')
        // A non-empty server message always gives a final verdict, whatever the cause or
        // subscription, e.g. " Compte bloqué. " becomes "Compte bloqué".
        if (duServeur.isNotEmpty()) return Verdict(duServeur, true)

        // Ce que le panneau Xtream a dit de l'abonnement.
        when (abonnement) {
            // A subscription answer that explains the refusal makes the verdict final; an inactive
            // account with a null or zero end omits the date, e.g. status Banned gives "abonnement
            // inactif (Banned)".
            Abonnement.IdentifiantsRefuses ->
                return Verdict("identifiants refusés par le serveur", true)
            is Abonnement.Inactif ->
                return Verdict("abonnement inactif (${abonnement.statut}" +
                    (abonnement.fin?.takeIf { it > 0 }?.let { ", fin le ${date(it)}" } ?: "") + ")", true)
            is Abonnement.Actif -> {
                // A panel can still say "Active" after the end date; a date of 0 means none.
                val fin = abonnement.fin?.takeIf { it > 0 }
                // fin is in seconds and is compared in milliseconds; a past end date is final,
                // while a future or missing one falls through to the cause.
                if (fin != null && fin * 1000 < System.currentTimeMillis())
                    return Verdict("abonnement échu depuis le ${date(fin)}", true)
            }
            // Without a panel answer, only the cause decides.
            null -> {}
        }

        // Only ADRESSE and DECODEUR_DEFINITIF are final here; HTTP, network, unreadable, transient
        // decoder and other errors may be retried.
        return when (cause) {
            Cause.ADRESSE -> Verdict("adresse invalide", true)
            Cause.DECODEUR_DEFINITIF ->
                Verdict("cet appareil ne sait pas décoder ${codecKO.ifEmpty { "ce flux" }}", true)
            // The cases run in order, so a 404 with refusNet gets the format wording before the
            // plain 404, and 401 or 403 comes before the >= 500 and > 0 cases; a code of 0 or less
            // gives the bare reason.
            Cause.HTTP -> Verdict(when {
                // A 404 on a direct still in its normal format: `rattraper` tries the other one.
                codeHttp == 404 && refusNet -> "flux introuvable dans ce format (HTTP 404)"
                codeHttp == 404 -> "flux introuvable (HTTP 404)"
                codeHttp == 401 || codeHttp == 403 -> "accès refusé par le serveur (HTTP $codeHttp)"
                codeHttp >= 500 -> "le serveur est en difficulté (HTTP $codeHttp)"
                // e.g. a 429 lands here as "refus du serveur (HTTP 429)".
                codeHttp > 0 -> "refus du serveur (HTTP $codeHttp)"
                else -> "refus du serveur"
            }, false)
            Cause.RESEAU -> Verdict("serveur injoignable", false)
            Cause.ILLISIBLE -> Verdict("flux illisible", false)
            Cause.DECODEUR_REJOUABLE ->
                Verdict("décodage momentanément impossible pour ${codecKO.ifEmpty { "ce flux" }}", false)
            Cause.AUTRE -> Verdict("erreur de lecture", false)
        }
    }

    /** Une date lisible, depuis des secondes Unix. */
    private fun date(secondes: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(secondes * 1000))
}
