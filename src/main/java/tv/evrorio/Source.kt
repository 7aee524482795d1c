package tv.evrorio

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException

/** Provenance d’un catalogue.  Contrat stable vers l’UI, quel que soit le genre. */
object Source {

    /**
     * Résultat de lecture d’une playlist chargée depuis la source :
     * - [tout] : toutes les entrées (Live + VOD) — vient directement de M3u.lire
     * - [parts] : la découpe par genre (Live / Films / Séries)
     */
    private class Lue(val compte: String, val tout: List<Chaine>, val parts: Repartition.Parts)
    /**
     * One immutable snapshot replaced as a whole, so readers on other threads see account, entries
     * and split together. Only one playlist is held at a time.
     */
    @Volatile private var lue: Lue? = null

    /**
     * Source embarquée : l’offre de bienvenue servie par l’API maison (Xtream).
     */
    fun offreMaison() = Compte(
        id = "evrorio",
        nom = "Evrorio IPTV",
        genre = Genre.XTREAM,
        serveur = "https://catalogue.example",
        utilisateur = "UTILISATEUR_PLACEHOLDER",
        motDePasse = "MOT_DE_PASSE_PLACEHOLDER",
    )

    /**
     * Charge le catalogue d’un compte.
     * - M3U : une seule lecture du fichier alimente le Live ET la playlist mémorisée.
     */
    fun charger(c: Compte, filtre: Boolean = false): List<Chaine> =
        when (c.genre) {
            Genre.XTREAM -> Xtream.chaines(c, filtre)
            // Only the Live part goes through the language filter. The full playlist and its split
            // are stored for films, series and episodes.
            Genre.M3U ->
                FiltreLangues.fiches(playlist(c, Reseau.lireAvecAdresse(c.serveur, delaiMs = 40000) { f, fin ->
                    M3u.lire(f, fin) }).direct, filtre)
        }

    /** Lecture maison d’un M3U d’accueil : mémorise l’entrée complète + sa
     *  découpe pour ce compte. */
    private fun playlist(c: Compte, tout: List<Chaine>): Repartition.Parts {
        val p = Repartition.repartir(tout)
        // Replaces any playlist held for another account. After this, m3uLue and parts() for that
        // account return null or reload.
        lue = Lue(c.id, tout, p)
        return p
    }

    /**
     * Parts de la playlist déjà lue pour ce compte.
     * null si cette playlist n’est pas lue (ou lue pour un autre compte).
     */
    fun m3uLue(c: Compte): Repartition.Parts? =
        lue?.takeIf { it.compte == c.id }?.parts

    /** Nombre d’entrées de la playlist lue pour ce compte ; 0 sinon. */
    fun entreesM3u(c: Compte): Int =
        lue?.takeIf { it.compte == c.id }?.tout?.size ?: 0

    fun films(c: Compte, filtre: Boolean = false): List<Chaine> =
        if (c.genre == Genre.XTREAM) Xtream.films(c, filtre)
        else FiltreLangues.fiches(parts(c).films, filtre)

    fun series(c: Compte, filtre: Boolean = false): List<Chaine> =
        if (c.genre == Genre.XTREAM) Xtream.series(c, filtre)
        else FiltreLangues.fiches(parts(c).series, filtre)

    @Throws(JSONException::class)
    fun episodes(c: Compte, serie: Long): List<Chaine> =
        if (c.genre == Genre.XTREAM) Xtream.episodes(c, serie)
        else parts(c).episodes[serie].orEmpty().map {
            // The title comes from the season: season 2 gives "Saison 2", and no season gives
            // "Épisodes".
            it.chaine.copy(groupe = it.saison?.let { s -> "Saison $s" } ?: "Épisodes")
        }

    /** Parts d’un M3U d’accueil : mémoire si la même session vient de charger
     *  la source, sinon relecture du même chemin unique [charger]. */
    private fun parts(c: Compte): Repartition.Parts =
        lue?.takeIf { it.compte == c.id }?.parts ?: run { charger(c); lue!!.parts }

    // ——— Cache local du catalogue ———

    /**
     * Dernier catalogue chargé : juste un fichier local par compte, à relire et à
     * écrire.
     */

    /** Lit le cache local du compte ; null si absent, trop mince (200 octets au
     *  plus) ou illisible (avec un journal diagnostique). */
    suspend fun cache(ctx: Context, c: Compte): List<Chaine>? = withContext(Dispatchers.IO) {
        try {
            val f = fichier(ctx, c)
            // A file of 200 bytes or less counts as having no cache.
            if (!f.exists() || f.length() <= 200) return@withContext null
            f.reader().buffered().use {
                // Accueil: relire le cache passe par le même parsing que le réseau.
                val lu = M3u.lire(it)
                // For M3U the cache holds the whole playlist. Reloading it also restores the
                // split, so films and series need no network read; its Live part goes through the
                // language filter, as on the network.
                if (c.genre == Genre.M3U) FiltreLangues.fiches(playlist(c, lu).direct, Reglages.filtreLangues(ctx)) else lu
            }
        } catch (e: Exception) {
            // Any read or parse failure makes the caller fall back as if no cache existed.
            Log.w("evrorio-diag", "cache illisible : ${e.javaClass.simpleName}")
            null
        }
    }

    /** Persiste le catalogue brut chargé, de façon atomique (écriture dans un .tmp
     *  puis renommage). */
    suspend fun poserCache(ctx: Context, c: Compte, chaines: List<Chaine>): Unit =
        withContext(Dispatchers.IO) {
            val out = fichier(ctx, c)
            val tmp = File(out.path + ".tmp")
            // Accueil M3U: la PLAYLIST ENTIÈRE (Live+VOD) lue pour ce compte ;
            // sinon les chaînes reçues.
            val tout = lue?.takeIf { c.genre == Genre.M3U && it.compte == c.id }
                ?.tout ?: chaines
            // If the held playlist belongs to another account or genre, the given chaines are
            // written instead.
            try {
                tmp.writer().buffered().use { M3u.ecrire(tout, it) }
                // A failed rename is turned into an exception so the temporary file is removed.
                // The old cache stays intact, and errors never reach the caller.
                if (!tmp.renameTo(out)) throw IOException("renommage refusé")
            } catch (e: Exception) {
                tmp.delete()
                Log.w("evrorio-diag", "cache non ecrit : ${e.javaClass.simpleName}")
            }
        }

    /**
     * Un fichier par compte (id assaini), dans le stockage privé de l’app.
     */
    private fun fichier(ctx: Context, c: Compte): File {
        // Filtre de langues : son cache a sa propre clé (même compte ↔ deux vues
        // jamais mélangées).
        val filtre = if (Reglages.filtreLangues(ctx)) "-fr-en-af" else ""
        // Only letters, digits and '-' are kept in the id. For example, id "evrorio" with the filter
        // on gives "catalogue-evrorio-fr-en-af.m3u".
        return File(ctx.filesDir, "catalogue-${c.id.filter { (it.isLetterOrDigit() || it == '-') }}$filtre.m3u")
    }
}
