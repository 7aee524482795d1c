package tv.evrorio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Mémorise plusieurs comptes abonnés et garde le compte actif. */
object Comptes {
    private const val FICHIER = "comptes"
    private const val CLE = "liste"
    private const val ACTIF = "actif"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)

    private fun lire(ctx: Context): MutableList<Compte> {
        // A missing key gives an empty list, and one malformed entry or unreadable JSON also
        // discards the whole list.
        val brut = prefs(ctx).getString(CLE, null) ?: return mutableListOf()
        return try {
            val a = JSONArray(brut)
            (0 until a.length()).map { Compte.depuisJson(a.getJSONObject(it)) }.toMutableList()
        } catch (e: Exception) { mutableListOf() }
    }

    fun tous(ctx: Context): List<Compte> {
        // Les comptes restaurés d'un autre appareil (copie de sauvegarde) ne sont pas proposés ici.
        val moi = Licence.appareil(ctx)
        return lire(ctx).filter { !it.venuDAilleurs(moi) }
    }

    /**
     * Retire les comptes venus d'une restauration (ils restent dans l'appareil d'origine).
     * Le motif est consigné dans le journal des incidents, avec de quoi les distinguer :
     * combien, de quel type, et de quels serveurs.
     */
    fun purgerLesRestaures(ctx: Context): Int {
        val moi = Licence.appareil(ctx)
        val avant = lire(ctx)
        val garder = avant.filter { !it.venuDAilleurs(moi) }
        // Nothing to remove: no incident is logged and storage is left untouched.
        if (garder.size == avant.size) return 0

        // Complement of garder: exactly the accounts recorded as coming from another device.
        val retires = avant.filterNot { !it.venuDAilleurs(moi) }
        Incidents.noter(ctx, "compte restaure d'un autre appareil", resumeDesEcartes(retires))

        enregistrer(ctx, garder)
        // Le compte actif ne doit pas pointer vers un compte qu'on vient de supprimer.
        val actifId = prefs(ctx).getString(ACTIF, null)
        if (actifId != null && garder.none { it.id == actifId }) {
            prefs(ctx).edit().remove(ACTIF).apply()
        }
        return avant.size - garder.size
    }

    /** Résumé des comptes écartés : nombre, type et hôtes (cinq au plus). */
    fun resumeDesEcartes(ecartes: List<Compte>): String {
        val xtream = ecartes.count { it.genre == Genre.XTREAM }
        val m3u = ecartes.count { it.genre == Genre.M3U }
        val hotes = ecartes.map { MotifRefus.hote(it.serveur) }
            .filter { it.isNotEmpty() }.distinct().sorted().take(5)
        return "${ecartes.size} ecarte(s) : xtream=$xtream m3u=$m3u hotes=${hotes.joinToString(",")}"
    }

    fun enregistrer(ctx: Context, liste: List<Compte>) {
        val a = JSONArray(); liste.forEach { a.put(it.versJson()) }
        prefs(ctx).edit().putString(CLE, a.toString()).apply()
    }

    /** Ajoute/met à jour un compte et le rend actif. */
    fun ajouter(ctx: Context, c: Compte) {
        // On consigne la machine d'où il vient : c'est ce qui permet de le retirer un jour
        // s'il revient d'une sauvegarde restaurée sur un autre appareil.
        val depart = c.copy(appareil = Licence.appareil(ctx))
        // Built from tous, so saving here also drops accounts restored from another device,
        // without logging an incident.
        val liste = tous(ctx).filter { it.id != depart.id }.toMutableList()
        liste.add(depart)
        enregistrer(ctx, liste)
        choisir(ctx, depart.id)
    }

    fun retirer(ctx: Context, id: String) {
        // Like ajouter, rewriting from tous silently drops restored accounts too.
        enregistrer(ctx, tous(ctx).filter { it.id != id })
        if (prefs(ctx).getString(ACTIF, null) == id) prefs(ctx).edit().remove(ACTIF).apply()
    }

    fun choisir(ctx: Context, id: String) {
        prefs(ctx).edit().putString(ACTIF, id).apply()
    }

    /** Le compte actif, sinon le premier compte (null si aucun). */
    fun actif(ctx: Context): Compte? {
        val id = prefs(ctx).getString(ACTIF, null)
        // A stored id that matches no visible account falls back to the first account rather than
        // null.
        return if (id == null) tous(ctx).firstOrNull() else tous(ctx).firstOrNull { it.id == id } ?: tous(ctx).firstOrNull()
    }
}
