package tv.evrorio

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** Réglages partagés, persistés entre les vues et les relances. */
object Reglages {

    /**
     * Every setting shares this one private file, so parDefaut clears all of it, including the
     * multilingual marks and the rejection notice.
     */
    private const val FICHIER = "reglages"

    const val AUTO = "auto"
    const val TS = "ts"
    const val HLS = "m3u8"

    /** Filtre de langues restreint, id stable. */
    const val LANGUES_CLIENTS = "fr_en_af"

    /** « Tout », l'absence de filtre. Id stable pour la clé de préférence : « tout ». */
    const val LANGUES_TOUT = "tout"

    /** Format de flux préféré : [AUTO], [TS] ou [HLS]. */
    fun format(ctx: Context): String =
        prefs(ctx).getString("format", AUTO) ?: AUTO

    fun poserFormat(ctx: Context, v: String) {
        prefs(ctx).edit { putString("format", v) }
    }

    /** Langues retenues pour la liste, parmi [LANGUES_TOUT] et [LANGUES_CLIENTS]. */
    fun langues(ctx: Context): String =
        langueDe(prefs(ctx).getString("langues", null))

    /** Vrai si le filtre [LANGUES_CLIENTS] est actif. */
    fun filtreLangues(ctx: Context): Boolean = langues(ctx) == LANGUES_CLIENTS

    /** Normalise une valeur de préférence : ne reste valable que les modes connus. */
    fun langueDe(brut: String?): String =
        if (brut == LANGUES_CLIENTS) LANGUES_CLIENTS else LANGUES_TOUT

    /**
     * Any string is stored as given, but langues() reads back anything other than LANGUES_CLIENTS
     * as LANGUES_TOUT.
     */
    fun poserLangues(ctx: Context, v: String) {
        prefs(ctx).edit { putString("langues", v) }
    }

    /** Clés des seuils de tampon, effacées ensemble quand les valeurs stockées sont refusées. */
    private val CLES_TAMPONS = arrayOf(
        "tampon_min", "tampon_max", "tampon_depart", "tampon_reprise",
    )

    /**
     * Réglages de tampon (ms), valeurs d'usine par défaut. Des valeurs stockées refusées
     * par [Tampons.motifRefus] sont effacées et remplacées par [Tampons.USINE].
     */
    fun tampons(ctx: Context): Tampons.Valeurs {
        val u = Tampons.USINE
        val p = prefs(ctx)
        val v = Tampons.Valeurs(
            min = p.getInt("tampon_min", u.min),
            max = p.getInt("tampon_max", u.max),
            depart = p.getInt("tampon_depart", u.depart),
            reprise = p.getInt("tampon_reprise", u.reprise),
        )
        // Accepted stored values are returned exactly as read, and nothing is written.
        val motif = Tampons.motifRefus(v) ?: return v
        // Des valeurs refusées immobiliseraient la lecture : on les efface pour
        // repartir sur USINE, et on note le refus pour que l'utilisateur sache
        // pourquoi ses réglages ont disparu.
        p.edit {
            // All four keys are removed in one edit so they fall back to USINE together, never a
            // mix of stored and factory thresholds.
            CLES_TAMPONS.forEach { remove(it) }
            putString(
                "tampons_rejetes",
                "Vos réglages de tampon (minimal ${v.min}, maximal ${v.max}, " +
                    "départ ${v.depart} ms) empêchaient toute lecture — $motif " +
                    "Ils ont été remis aux valeurs d'usine.",
            )
        }
        // USINE is returned directly instead of reading the preferences again after the edit. The
        // notice stays stored until poserTampons accepts a new set.
        return Tampons.USINE
    }

    /**
     * Raison du dernier rejet des tampons stockés, ou null si aucun rejet n'a
     * eu lieu depuis le dernier réglage accepté.
     */
    fun tamponsRejetes(ctx: Context): String? =
        prefs(ctx).getString("tampons_rejetes", null)

    /**
     * Pose les seuils — retire automatiquement un éventuel avertissement résiduel.
     * Renvoie null si accepté, sinon la raison du refus, et rien n'est écrit.
     */
    fun poserTampons(ctx: Context, v: Tampons.Valeurs): String? {
        val motif = Tampons.motifRefus(v)
        // A refused set writes nothing and leaves any earlier rejection notice in place.
        if (motif != null) return motif
        prefs(ctx).edit {
            putInt("tampon_min", v.min)
            putInt("tampon_max", v.max)
            putInt("tampon_depart", v.depart)
            putInt("tampon_reprise", v.reprise)
            // The notice is removed in the same edit as the new values, so the two change
            // together.
            remove("tampons_rejetes")
        }
        return null
    }

    /** Délai de connexion (ms), 20 s par défaut. */
    fun delaiConnexion(ctx: Context): Int =
        prefs(ctx).getInt("delai_connexion", 20_000)

    /** Délai de lecture (ms), 25 s par défaut. */
    fun delaiLecture(ctx: Context): Int =
        prefs(ctx).getInt("delai_lecture", 25_000)

    /**
     * Both delays are stored without any range check.
     */
    fun poserDelais(ctx: Context, connexion: Int, lecture: Int) {
        prefs(ctx).edit {
            putInt("delai_connexion", connexion)
            putInt("delai_lecture", lecture)
        }
    }

    /** En-tête User-Agent, le premier de [AGENTS] par défaut. */
    fun agent(ctx: Context): String =
        prefs(ctx).getString("agent", null) ?: AGENTS[0]

    /**
     * Any string is accepted, not only one from AGENTS.
     */
    fun poserAgent(ctx: Context, v: String) {
        prefs(ctx).edit { putString("agent", v) }
    }

    /** Référent envoyé, vide par défaut. */
    fun referent(ctx: Context): String =
        prefs(ctx).getString("referent", "") ?: ""

    fun poserReferent(ctx: Context, v: String) {
        prefs(ctx).edit { putString("referent", v) }
    }

    /** Nombre de tentatives, trois par défaut. */
    fun essais(ctx: Context): Int =
        prefs(ctx).getInt("essais", 3)

    fun poserEssais(ctx: Context, v: Int) {
        prefs(ctx).edit { putInt("essais", v) }
    }

    /** Repli sur un autre décodeur accepté, activé par défaut. */
    fun repliDecodeur(ctx: Context): Boolean =
        prefs(ctx).getBoolean("repli_decodeur", true)

    fun poserRepliDecodeur(ctx: Context, v: Boolean) {
        prefs(ctx).edit { putBoolean("repli_decodeur", v) }
    }

    /** Reprise de la dernière chaîne à l'ouverture, activée par défaut. */
    fun reprendreDerniere(ctx: Context): Boolean =
        prefs(ctx).getBoolean("reprendre", true)

    fun poserReprendreDerniere(ctx: Context, v: Boolean) {
        prefs(ctx).edit { putBoolean("reprendre", v) }
    }

    /** Langue audio préférée, vide par défaut. */
    fun langueAudio(ctx: Context): String =
        prefs(ctx).getString("langue_audio", "") ?: ""

    fun poserLangueAudio(ctx: Context, v: String) {
        prefs(ctx).edit { putString("langue_audio", v) }
    }

    /** Ligne marquée multilingue, repérée par son URL. */
    fun multilingue(ctx: Context, url: String): Boolean =
        url in (prefs(ctx).getStringSet("multilingues", null) ?: emptySet())

    fun poserMultilingue(ctx: Context, url: String, oui: Boolean) {
        // The set returned by getStringSet must not be modified, so a copy is edited and stored.
        // Adding a URL already present or removing one that is absent leaves the set unchanged.
        val ens = HashSet(prefs(ctx).getStringSet("multilingues", null) ?: emptySet())
        if (oui) ens.add(url) else ens.remove(url)
        prefs(ctx).edit { putStringSet("multilingues", ens) }
    }

    /** Sous-titres, vide par défaut. */
    fun sousTitres(ctx: Context): String =
        prefs(ctx).getString("sous_titres", "") ?: ""

    fun poserSousTitres(ctx: Context, v: String) {
        prefs(ctx).edit { putString("sous_titres", v) }
    }

    /** Mode d'image, 0 par défaut. */
    fun formatImage(ctx: Context): Int =
        prefs(ctx).getInt("format_image", 0)

    fun poserFormatImage(ctx: Context, v: Int) {
        prefs(ctx).edit { putInt("format_image", v) }
    }

    /** Trois profils prédéfinis : tampons, délais et nombre d'essais. */
    val PROFILS = listOf(
        Profil("standard", Tampons.USINE, 20_000, 25_000, 3),
        Profil("lente", Tampons.Valeurs(30_000, 120_000, 5_000, 10_000), 30_000, 45_000, 5),
        Profil("rapide", Tampons.Valeurs(10_000, 40_000, 1_500, 3_000), 15_000, 20_000, 2),
    )

    /** Profil qui correspond exactement aux réglages actuels, ou null. */
    fun profil(ctx: Context): Profil? {
        // Reading through tampons() can erase refused stored thresholds as a side effect. If any
        // one of the four values differs from every profile, the result is null.
        val actuel = tampons(ctx)
        return PROFILS.firstOrNull {
            it.tampons == actuel &&
                it.connexion == delaiConnexion(ctx) &&
                it.lecture == delaiLecture(ctx) &&
                it.essais == essais(ctx)
        }
    }

    fun poserProfil(ctx: Context, pr: Profil) {
        // A refused profile throws IllegalStateException before the delays, retry count or decoder
        // fallback are written.
        check(poserTampons(ctx, pr.tampons) == null) { "profil ${pr.cle} refusé par Media3" }
        poserDelais(ctx, pr.connexion, pr.lecture)
        poserEssais(ctx, pr.essais)
        // Un profil réactive toujours le repli de décodeur.
        poserRepliDecodeur(ctx, true)
    }

    /**
     * Profil is compared field by field in profil(), not as a whole.
     */
    class Profil(
        val cle: String,
        val tampons: Tampons.Valeurs,
        val connexion: Int,
        val lecture: Int,
        val essais: Int,
    )

    /**
     * After clearing, every getter returns its default and tampons() returns USINE.
     */
    fun parDefaut(ctx: Context) {
        prefs(ctx).edit { clear() }
    }

    /** User-Agents proposés ; le premier est la valeur par défaut. */
    val AGENTS = listOf(
        "Lavf/58.29.100",
        "VLC/3.0.20 LibVLC/3.0.20",
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120 Mobile Safari/537.36",
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FICHIER, Context.MODE_PRIVATE)
}
