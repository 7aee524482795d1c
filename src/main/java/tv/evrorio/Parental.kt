package tv.evrorio

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom

// Contrôle parental.
//
// • Code maître (4 chiffres), haché localement avec sel — le code brut n'est jamais stocké.
// • Verrous séparés : chaque rubrique (catégorie) et chaque chaîne (clé stable origine+nom)
//   a son propre verrou.
// • Force brute : blocage progressif — après 5 erreurs, 1 min, puis 5 min, puis 15 min.

object Parental {
    const val ESSAIS = 5
    // Nombre d'itérations SHA-256 de l'empreinte.
    const val TOURS = 2000

    /** Rubriques réservées aux adultes : masquées d'office tant que le contrôle parental est actif,
     *  déverrouillées avec le code. Comparaison sur le préfixe (voir FiltreLangues) ou sur les mots entiers,
     *  en majuscules, accents pliés. */
    val PREFIXES = listOf("XX", "XXX")
    val MOTS = listOf(
        "XXX", "ADULT", "ADULTS", "ADULTE", "ADULTES",
        "PORN", "PORNO", "EROTIC", "EROTIQUE", "X-RATED", "18+", "+18",
    )

    /** Vrai si le nom de rubrique désigne du contenu adulte. */
    fun estAdulte(nomRubrique: String?): Boolean {
        // Only E accents are folded after uppercasing; any other non A–Z character later acts as a
        // word separator.
        val nom = (nomRubrique ?: "").uppercase().replace('É', 'E').replace('È', 'E').replace('Ê', 'E').replace('Ë', 'E')
        if (FiltreLangues.prefixe(nom) in PREFIXES) return true
        // Plus and hyphen stay inside words so "18+", "+18" and "X-RATED" can match, e.g. "FILMS
        // ADULTES" gives ["FILMS", "ADULTES"].
        return nom.split(Regex("[^A-Z0-9+\\-]+")).any { it in MOTS }
    }

    /** Vrai si la chaîne est une chaîne adulte, que la marque vienne du fournisseur (attribut is_adult) ou
     *  de sa rubrique (voir [estAdulte]). */
    fun estAdulte(c: Chaine): Boolean = c.origine?.attributs?.get("is_adult") == "1" || estAdulte(c.groupe)

    fun hex(b: ByteArray): String {
        val out = CharArray(b.size * 2)
        // Each byte gives two lowercase hex digits, high nibble first, e.g. 0xAF gives "af".
        for (i in b.indices) { val v = b[i].toInt() and 0xff; out[i * 2] = HEX[v ushr 4]; out[i * 2 + 1] = HEX[v and 0x0f] }
        return String(out)
    }
    private val HEX = "0123456789abcdef".toCharArray()

    /** Empreinte = SHA-256 itéré (TOURS) de "sel:code" — durcissement contre la force brute. */
    fun empreinte(sel: String, code: String, tours: Int = TOURS): String {
        var h = "$sel:$code"
        val digest = MessageDigest.getInstance("SHA-256")
        // Each round hashes the 64-character hex text of the previous digest, not the raw bytes.
        repeat(tours) { h = hex(digest.digest(h.toByteArray(Charsets.UTF_8))) }
        return h
    }

    fun estCodeValide(code: String): Boolean =
        code.length == 4 && code.all { it in '0'..'9' }

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("parental", Context.MODE_PRIVATE)

    fun actif(ctx: Context): Boolean = p(ctx).getString("empreinte", null) != null

    fun activer(ctx: Context, code: String) {
        require(estCodeValide(code))
        // 16 random bytes become a 32-character salt, new on every activation, so the same code
        // gives a different hash each time.
        val sel = hex(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val t = System.nanoTime()
        val emp = empreinte(sel, code)
        Log.i("evrorio-diag", "parental : empreinte en ${(System.nanoTime() - t) / 1_000_000} ms")
        // Activation also clears any failure count and block left from before.
        p(ctx).edit().putString("sel", sel).putString("empreinte", emp)
            .putInt("echecs", 0).putInt("serie", 0).putLong("bloque_jusqua", 0L).apply()
    }

    /**
     * Locks and names are kept, so they apply again once a new code is set.
     */
    fun desactiver(ctx: Context) {
        p(ctx).edit().remove("sel").remove("empreinte").putInt("echecs", 0).putInt("serie", 0).putLong("bloque_jusqua", 0L).apply()
    }

    /** Millisecondes restantes avant de pouvoir réessayer (0 = essai autorisé). */
    fun attenteMs(ctx: Context, maintenant: Long = System.currentTimeMillis()): Long =
        (p(ctx).getLong("bloque_jusqua", 0L) - maintenant).coerceAtLeast(0L)

    enum class Verdict { BON, FAUX, BLOQUE }

    /** Vérifie un essai de code ; remet les compteurs à zéro si bon, sinon compte l'échec et bloque si mérité. */
    fun verifier(ctx: Context, code: String, maintenant: Long = System.currentTimeMillis()): Verdict {
        // While blocked, an attempt is neither hashed nor counted.
        if (attenteMs(ctx, maintenant) > 0) return Verdict.BLOQUE
        // Without a stored salt or hash, the attempt is rejected without counting a failure.
        val sel = p(ctx).getString("sel", null) ?: return Verdict.FAUX
        val emp = p(ctx).getString("empreinte", null) ?: return Verdict.FAUX
        // A malformed code fails without hashing and still counts as a failure.
        return if (estCodeValide(code) && MessageDigest.isEqual(empreinte(sel, code).toByteArray(), emp.toByteArray())) {
            p(ctx).edit().putInt("echecs", 0).putInt("serie", 0).apply()
            Verdict.BON
        } else {
            echec(ctx, maintenant)
            // The failure that reaches the limit is reported as BLOQUE right away.
            if (attenteMs(ctx, maintenant) > 0) Verdict.BLOQUE else Verdict.FAUX
        }
    }

    fun echec(ctx: Context, maintenant: Long = System.currentTimeMillis()) {
        val n = p(ctx).getInt("echecs", 0) + 1
        // A fifth failure blocks for 1 min and restarts the count. The next five block for 5 min,
        // then 15 min each. Only success, activation or deactivation reset the series.
        if (n >= ESSAIS) {
            val serie = p(ctx).getInt("serie", 0) + 1
            p(ctx).edit().putInt("echecs", 0).putInt("serie", serie)
                .putLong("bloque_jusqua", maintenant + dureeBlocageMs(serie)).apply()
        } else {
            p(ctx).edit().putInt("echecs", n).apply()
        }
    }

    /** Essais restants avant un blocage (pour l'affichage). */
    fun essaisRestants(ctx: Context): Int = ESSAIS - p(ctx).getInt("echecs", 0)

    // ---------- Verrous par rubrique / par chaîne ----------

    private fun verrous(ctx: Context): Set<String> = p(ctx).getStringSet("verrous", emptySet()) ?: emptySet()
    fun listeVerrous(ctx: Context): List<String> = verrous(ctx).sorted()

    fun cleRubrique(nom: String) = "r:$nom"

    fun verrouiller(ctx: Context, cle: String, oui: Boolean) {
        // A fresh set is written instead of modifying the one returned by getStringSet.
        val s = verrous(ctx).toMutableSet()
        if (oui) s.add(cle) else s.remove(cle)
        p(ctx).edit().putStringSet("verrous", s).apply()
    }

    /** Vrai si cette clé précise est verrouillée à la main (sans compter le verrou adulte /
     *  de rubrique, que [verrouillee] applique en plus). */
    fun verrouilleeALaMain(ctx: Context, cle: String): Boolean = cle in verrous(ctx)

    fun nommer(ctx: Context, cle: String, nom: String) = p(ctx).edit().putString("nom:$cle", nom).apply()
    fun nom(ctx: Context, cle: String): String = p(ctx).getString("nom:$cle", null)
        ?: if (cle.startsWith("r:")) "Rubrique « ${cle.drop(2)} »" else cle

    /** Vrai si cette rubrique doit être masquée (contrôle parental actif + rubrique verrouillée, ou adulte :
     *  ces dernières le restent tant que le contrôle parental est actif, même sans verrou). */
    fun rubriqueVerrouillee(ctx: Context, nom: String): Boolean =
        actif(ctx) && (estAdulte(nom) || cleRubrique(nom) in verrous(ctx))

    /** Vrai si la chaîne doit être masquée : contrôle parental actif + [c] est une chaîne adulte ([estAdulte],
     *  marque fournisseur ou rubrique), verrouillée à la main, ou dans une rubrique verrouillée.
     *  [genre] n'est requis que pour la clé par chaîne. */
    fun verrouillee(ctx: Context, c: Chaine, genre: Genre?): Boolean {
        if (!actif(ctx)) return false
        if (estAdulte(c)) return true
        // With no manual locks, no keys need building.
        val v = verrous(ctx); if (v.isEmpty()) return false
        if (cleRubrique(c.groupe) in v) return true
        // Without a genre, only adult and rubric locks apply.
        return genre != null && CleChaine.de(c, genre) in v
    }

    /** 1 min, 5 min, puis 15 min pour chaque série suivante (toujours fini, jamais de blocage définitif). */
    fun dureeBlocageMs(serie: Int): Long = when {
        // A series of 0 or less means no block.
        serie <= 0 -> 0L
        serie == 1 -> 60_000L
        serie == 2 -> 300_000L
        else -> 900_000L
    }
}

const val CADENAS = "🔒 "
