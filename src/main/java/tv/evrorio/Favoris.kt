package tv.evrorio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Favoris par compte, persistés localement. Pour chaque chaîne on garde une
 * clé calculée par CleChaine, son nom et son nom de guide.
 *
 * La manipulation des entrées elle-même est dans RegleFavoris. Ce qui suit
 * ne fait que la persistance et les listes de chaînes vues et de titres.
 */
object Favoris {

    // Cache en mémoire, par compte, pour ne pas relire les SharedPreferences
    // à chaque appel.
    private val memoire = HashMap<String, List<RegleFavoris.Entree>>()

    private fun p(ctx: Context, compte: String): SharedPreferences =
        ctx.getSharedPreferences("favoris_$compte", Context.MODE_PRIVATE)

    /**
     * Les favoris d'un compte : clé, nom et nom de guide de chaque chaîne.
     * Lus une fois, puis servis depuis la mémoire.
     */
    @Synchronized
    fun entrees(ctx: Context, compte: String): List<RegleFavoris.Entree> {
        // Returns the cached list as is; changes made to the same preferences by other means are
        // not seen until the process restarts.
        memoire[compte]?.let { return it }
        val sp = p(ctx, compte)
        val s = sp.getString("favoris2", null)
        val l = if (s != null) {
            val arr = JSONArray(s)
            (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                RegleFavoris.Entree(
                    it.optString("cle").takeIf { c -> c.isNotEmpty() },
                    it.getString("nom"),
                    it.optString("epg").takeIf { c -> c.isNotEmpty() },
                )
            }
        } else {
            // Ancien format : des noms seuls, repris sans clé ni nom de guide.
            // Les clés viendront à mesure, à chaque bascule.
            sp.getStringSet("noms", emptySet()).orEmpty().sorted()
                .map { RegleFavoris.Entree(null, it, null) }
        }
        memoire[compte] = l
        return l
    }

    @Synchronized
    private fun ecrire(ctx: Context, compte: String, l: List<RegleFavoris.Entree>) {
        // The cache is updated before apply() finishes writing in the background, so the next read
        // sees the new list at once.
        memoire[compte] = l
        val arr = JSONArray()
        l.forEach { arr.put(JSONObject()
            .put("cle", it.cle ?: "").put("nom", it.nom).put("epg", it.epg ?: "")) }
        // Les noms nus restent aussi écrits sous l'ancienne clé « noms ».
        p(ctx, compte).edit().putString("favoris2", arr.toString())
            .putStringSet("noms", l.map { it.nom }.toHashSet()).apply()
    }

    /** La cible adressable d'une chaîne : sa clé, son nom et son nom de guide. */
    fun cible(c: Chaine, genre: Genre) = RegleFavoris.Cible(
        cle = CleChaine.de(c, genre), nom = c.nom, epg = c.origine?.epg,
    )

    /**
     * Une chaîne est favorite si une entrée porte sa clé, ou si une entrée
     * sans clé porte son nom.
     */
    fun estFavori(ctx: Context, cp: Compte, c: Chaine): Boolean {
        val k = CleChaine.de(c, cp.genre)
        // && binds tighter than ||, so a name match counts only for an entry without a key.
        return entrees(ctx, cp.id).any { it.cle == k || it.cle == null && it.nom == c.nom }
    }

    /**
     * Ajoute ou retire la chaîne des favoris ; renvoie vrai si elle a été
     * ajoutée. Les entrées sans clé que la chaîne résout sont d'abord adressées.
     */
    @Synchronized
    fun basculer(ctx: Context, cp: Compte, c: Chaine): Boolean {
        val l = entrees(ctx, cp.id)
        val (cles, apres) = RegleFavoris.resoudre(l, listOf(cible(c, cp.genre)))
        // Only keyless entries take their resolved form, so RegleFavoris.basculer finds the chaîne
        // by key instead of by name alone.
        val amorcees = l.mapIndexed { i, e -> if (e.cle == null && cles[i] != null) apres[i] else e }
        val (nouveau, ajoute) = RegleFavoris.basculer(amorcees, cible(c, cp.genre))
        ecrire(ctx, cp.id, nouveau)
        return ajoute
    }

    /**
     * Les chaînes à afficher en favoris, résolues parmi les candidates, dans
     * l'ordre des entrées et sans doublon. Les entrées modifiées par la
     * résolution sont réécrites.
     */
    @Synchronized
    fun resoudre(ctx: Context, cp: Compte, chaines: List<Chaine>): List<Chaine> {
        val l = entrees(ctx, cp.id)
        // An empty list skips the candidate lookup and never writes.
        if (l.isEmpty()) return emptyList()
        val candidates = CleChaine.candidates(chaines, cp.genre, l)
        val cibles = candidates.map { cible(it, cp.genre) }
        val (cles, resolues) = RegleFavoris.resoudre(l, cibles)
        // Here, unlike in basculer, every resolved entry is replaced, keyed ones included.
        val nouveau = l.mapIndexed { i, e -> if (cles[i] != null) resolues[i] else e }
        // The preferences are written only when the list differs, not on every display.
        if (nouveau != l) ecrire(ctx, cp.id, nouveau)
        // Pour chaque clé résolue, la première candidate qui la porte.
        val trouvees = cles.filterNotNull().toHashSet()
        // putIfAbsent keeps the first candidate for a key, so later candidates with the same key
        // are ignored.
        val parCle = HashMap<String?, Chaine>()
        cibles.forEachIndexed { i, c ->
            if (c.cle in trouvees) parCle.putIfAbsent(c.cle, candidates[i])
        }
        // Two entries resolving to the same key would yield the same chaîne twice; distinct keeps
        // the first.
        return cles.mapNotNull { k -> k?.let { parCle[it] } }.distinct()
    }

    /** Les noms de tous les favoris d'un compte. */
    fun tous(ctx: Context, compte: String): Set<String> =
        entrees(ctx, compte).map { it.nom }.toSet()

    /**
     * Remplace les favoris d'un compte par un ensemble de noms. Les entrées
     * déjà connues gardent leur clé ; les nouveaux noms s'ajoutent sans clé,
     * triés.
     */
    @Synchronized
    fun poser(ctx: Context, compte: String, noms: Set<String>) {
        val l = entrees(ctx, compte)
        val garde = l.filter { it.nom in noms }
        val connus = garde.map { it.nom }.toSet()
        // Kept entries stay in their order, and new names go after them. With l = [B, A] and noms
        // = {A, C, D}, the result is [A, C, D].
        ecrire(ctx, compte, garde + noms.filter { it !in connus }.sorted()
            .map { RegleFavoris.Entree(null, it, null) })
    }

    /** Les chaînes regardées, de la plus récente à la plus ancienne. */
    fun vues(ctx: Context, compte: String): List<String> =
        (p(ctx, compte).getString("recentes", "") ?: "").split("\n").filter { it.isNotEmpty() }

    /** On note le nom de la chaîne, en tête, sans doublon ; 20 au plus. */
    fun noterVue(ctx: Context, compte: String, nom: String) {
        // With vues = [A, B, C], noterVue(B) gives [B, A, C]. A name containing "\n" would later
        // read back as two names.
        val l = (listOf(nom) + vues(ctx, compte).filter { it != nom }).take(20)
        p(ctx, compte).edit().putString("recentes", l.joinToString("\n")).apply()
    }

    /**
     * null when nothing has been watched yet.
     */
    fun derniere(ctx: Context, compte: String) = vues(ctx, compte).firstOrNull()

    // Titres notés par compte : les plus récents en tête, sans doublon.
    fun titres(ctx: Context, compte: String): List<String> =
        (p(ctx, compte).getString("titres", "") ?: "").split("\n").filter { it.isNotEmpty() }

    fun noterTitre(ctx: Context, compte: String, nom: String) {
        // Same rule as noterVue, capped at 60.
        val l = (listOf(nom) + titres(ctx, compte).filter { it != nom }).take(60)
        p(ctx, compte).edit().putString("titres", l.joinToString("\n")).apply()
    }
}
