package tv.evrorio

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.net.URLEncoder

/** Panneau Xtream Codes (API JSON à plat, type player_api.php). Les pièces
 *  destinées aux serveurs Evrorio sont marquées du préfixe d'identité ; les
 *  autres serveurs Xtream reçoivent une URL nue, inchangée. Les listes de flux
 *  sont lues en flux (JsonReader). */
object Xtream {

    /** Hôtes Evrorio : les pièces d'identité expédiées au panneau ne vont qu'à
     *  ceux-ci ; n'importe quel autre serveur Xtream reçoit une URL nue. */
    private val NOTRES = setOf(
        "tele-alpha.example",
        "tele-beta.example"
    )

    /**
     * URLEncoder turns a space into "+" and escapes "&", "=" and "/", so credentials cannot split
     * the query string or the path.
     */
    fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /** Pour un segment de chemin, où « + » se lit tel quel : l'espace y devient %20. */
    private fun encChemin(s: String) = enc(s).replace("+", "%20")
    private fun base(c: Compte) = c.serveur.trimEnd('/')

    /** Pièces d'identité de l'appareil (mac = android_id, plateforme, modèle) ;
     *  vide tant que l'appareil ne l'a pas donné. */
    var identite: String = ""
        private set

    /** Prend l'android_id lu par le système (local, sans réseau). */
    fun poserIdentite(ctx: android.content.Context) {
        val id = try {
            android.provider.Settings.Secure.getString(
                ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
        } catch (_: Exception) { "" }
        // An empty android_id leaves identite empty, so no identity pieces are appended anywhere.
        // When set, it always starts with "&" so it can be added straight after the credentials.
        identite = if (id.isEmpty()) "" else "&mac=${enc(id)}&plateforme=android&modele=${enc(android.os.Build.MODEL.orEmpty())}"
    }

    /** Un compte est-il pour un serveur Evrorio ? Tout autre panneau Xtream
     *  reçoit une URL nue. */
    fun notre(serveur: String): Boolean {
        // An unparsable address counts as foreign. A URI without a host gives "", which is never
        // in NOTRES.
        val h = try { java.net.URI(serveur.trim()).host.orEmpty() } catch (_: Exception) { return false }
        return h in NOTRES || h == java.net.URI("https://" + NOTRES.first()).host
    }

    /**
     * Identity pieces are added only for Evrorio hosts. Any other panel gets only username and
     * password.
     */
    private fun auth(c: Compte) =
        "username=${enc(c.utilisateur)}&password=${enc(c.motDePasse)}" +
        (if (notre(c.serveur)) identite else "")

    /** `filtre` : rubriques passées par FiltreLangues ; si des rubriques en sont
     *  retirées, leurs chaînes tombent avec. */
    fun chaines(c: Compte, filtre: Boolean = false): List<Chaine> {
        val base = base(c); val au = auth(c)
        val rb = rubriques("$base/player_api.php?$au&action=get_live_categories")
        val filtré = FiltreLangues.rubriques(rb, filtre)
        // The filter is applied only when it actually removed categories. Otherwise items with an
        // unknown category_id are kept and fall into the default group.
        val appliquer = filtré.size < rb.size

        // Format des items live accepté par le panneau, lu une fois.
        val format = formatDuPanneau(base, au)

        // This counts only the items that pass every check, because it is incremented inside the
        // constructor call. Positions are therefore consecutive in panel order, before the sort by
        // category.
        var ordre = 0
        return liste("$base/player_api.php?$au&action=get_live_streams", 60000,
            fun(r): Chaine? {
            // A missing or non-numeric stream_id reads as -1, and the item is dropped.
            val id = r.optLong("stream_id", -1); if (id < 0) return null
            // Lien que le panneau donne lui-même ; sinon fabriqué d'après l'item.
            val direct = r.optString("direct_source", "")
            // This swaps identite's leading "&" for "?", e.g. "&mac=X&plateforme=android" becomes
            // "?mac=X&plateforme=android". It is appended only to built URLs, never to
            // direct_source.
            val pied = if (identite.isEmpty() || !notre(base)) "" else "?" + identite.substring(1)
            val url = if (direct.isNotEmpty()) direct
                      else "$base/live/${encChemin(c.utilisateur)}/${encChemin(c.motDePasse)}/$id.$format$pied"
            val cat = r.optString("category_id")
            // Rubrique retirée par le filtre langues : la chaîne tombe avec.
            if (appliquer && filtré[cat] == null) return null
            // Archive keys are copied only when tv_archive is exactly "1".
            val clés = if (r.optString("tv_archive") == "1")
                mapOf("category_id" to cat, "tv_archive" to "1",
                      "tv_archive_duration" to r.optString("tv_archive_duration"))
            else mapOf("category_id" to cat)
            val extra = (clés + ("stream_id" to id.toString()))
                .let { if (r.optString("is_adult") == "1") it + ("is_adult" to "1") else it }
            val nomBrut = r.optString("name")
            // The name is trimmed for display, while nomBrut keeps the panel's exact text in
            // Origine.
            val nom = nomBrut.trim().ifEmpty { "sans nom" }
            return Chaine(
                id, nom, filtré[cat] ?: SANS_CATEGORIE, url,
                r.optString("stream_icon", "").ifEmpty { null }, null, null, 0.0,
                origine = Origine(
                    position = ordre++,
                    nom = nomBrut,
                    groupe = filtré[cat],
                    epg = r.optString("epg_channel_id").ifEmpty { null },
                    numero = r.optString("num").ifEmpty { null },
                    attributs = extra
                )
            )
        }).dansLOrdre(filtré)
    }

    /** Même chose côté films (get_vod_streams). */
    fun films(c: Compte, filtre: Boolean = false): List<Chaine> {
        val base = base(c); val au = auth(c)
        val rb = rubriques("$base/player_api.php?$au&action=get_vod_categories")
        val filtré = FiltreLangues.rubriques(rb, filtre)
        val appliquer = filtré.size < rb.size
        return liste("$base/player_api.php?$au&action=get_vod_streams", 60000, fun(r): Chaine? {
            val id = r.optLong("stream_id", -1); if (id < 0) return null
            val cat = r.optString("category_id")
            if (appliquer && filtré[cat] == null) return null
            // The default only covers a missing key. An empty container_extension also falls back
            // to "mp4".
            val ext = r.optString("container_extension", "mp4").ifEmpty { "mp4" }
            val nom = r.optString("name", "sans titre")
            val groupe = filtré[cat] ?: "Films"
            val urlVod = "$base/movie/${encChemin(c.utilisateur)}/${encChemin(c.motDePasse)}/$id.$ext"
            return Chaine(
                id, nom, groupe, urlVod,
                r.optString("stream_icon", "").ifEmpty { null }, null, null, 0.0,
                nature = Nature.FILM, extension = ext,
                resume = r.optString("plot", "").ifEmpty { null },
                annee = r.optString("releasedate", r.optString("releaseDate", "")).ifEmpty { null },
                note = r.optString("rating", "").ifEmpty { null },
                ajout = r.optString("added", "0").toLongOrNull() ?: 0L,
                origine = if (r.optString("is_adult") == "1")
                    Origine(position = 0, nom = r.optString("name"), groupe = filtré[cat],
                            epg = null, numero = null,
                            attributs = mapOf("is_adult" to "1")) else null
            )
        }).dansLOrdre(filtré)
    }

    /** Même chose côté séries (get_series) ; URL de flux vide : les épisodes
     *  se lisent à part (episodes). */
    fun series(c: Compte, filtre: Boolean = false): List<Chaine> {
        val base = base(c); val au = auth(c)
        val rb = rubriques("$base/player_api.php?$au&action=get_series_categories")
        val filtré = FiltreLangues.rubriques(rb, filtre)
        val appliquer = filtré.size < rb.size
        return liste("$base/player_api.php?$au&action=get_series", 60000, fun(r): Chaine? {
            val srid = r.optLong("series_id", -1); if (srid < 0) return null
            val cat = r.optString("category_id")
            if (appliquer && filtré[cat] == null) return null
            return Chaine(
                srid, r.optString("name", "sans titre"), filtré[cat] ?: "Séries",
                "", r.optString("cover", "").ifEmpty { null }, null, null, 0.0,
                nature = Nature.SERIE, serie = srid,
                resume = r.optString("plot", "").ifEmpty { null },
                annee = r.optString("releasedate", r.optString("releaseDate", "")).ifEmpty { null },
                note = r.optString("rating", "").ifEmpty { null },
                ajout = r.optString("last_modified", "0").toLongOrNull() ?: 0L
            )
        }).dansLOrdre(filtré)
    }

    /** Les épisodes d'une série, détail du panneau (get_series_info). Une seule
     *  requête, arbre mis à plat : groupe "Saison N", flux = l'id d'épisode sur le
     *  même format que les films. (Objet JSON : la voie streaming ne s'y applique pas.) */
    fun episodes(c: Compte, serieId: Long): List<Chaine> {
        val base = base(c); val au = auth(c)
        val detail = org.json.JSONObject(
            Reseau.texte("$base/player_api.php?$au&action=get_series_info&series_id=$serieId", delaiMs = 40000))
        val grille = detail.optJSONObject("episodes") ?: return emptyList()
        val sorties = mutableListOf<Chaine>()
        // Saisons dans l'ordre numérique ("2" avant "10")
        val saisons = grille.keys().asSequence().toList().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
        for (saison in saisons) {
            val liste = grille.optJSONArray(saison) ?: continue
            for (i in 0 until liste.length()) {
                val ep = liste.optJSONObject(i) ?: continue
                val eid = ep.optString("id", "")
                if (eid.isEmpty()) continue
                val ext = ep.optString("container_extension", "mp4").ifEmpty { "mp4" }
                // With no episode_num, the number is the 1-based position in the season's list.
                val num = ep.optString("episode_num", (i + 1).toString())
                val titre = ep.optString("title", "").ifEmpty { "Épisode $num" }
                sorties += Chaine(
                    eid.toLongOrNull() ?: i.toLong(), titre, "Saison $saison",
                    "$base/series/${encChemin(c.utilisateur)}/${encChemin(c.motDePasse)}/$eid.$ext",
                    ep.optJSONObject("info")?.optString("movie_image")?.ifEmpty { null },
                    null, null, 0.0, nature = Nature.FILM, extension = ext
                )
            }
        }
        return sorties
    }

    /** Trie par rubrique, dans l'ordre des rubriques ; tri stable : l'ordre du
     *  panneau est gardé à l'intérieur d'une rubrique. */
    private fun List<Chaine>.dansLOrdre(rub: Map<String, String>): List<Chaine> {
        val rang = HashMap<String, Int>()
        // putIfAbsent keeps the first rank when several ids share a name. For example, values
        // Sport, News, Sport give Sport=0 and News=1.
        for (c in rub.values) rang.putIfAbsent(c, rang.size)
        // Groups missing from the map, such as "Sans catégorie", get Int.MAX_VALUE and sort last.
        // sortedBy is stable.
        return sortedBy { rang[it.groupe] ?: Int.MAX_VALUE }
    }

    /** Extension des items live, lue dans player_api.php (user_info.allowed_output_formats
     *  du panneau). "ts" seulement si le panneau l'autorise sans autoriser "m3u8" ;
     *  sinon "m3u8". Panneau muet = "m3u8". */
    private fun formatDuPanneau(base: String, au: String): String {
        val formats = try {
            val texte = Reseau.texte("$base/player_api.php?$au")
            val autorises = org.json.JSONObject(texte).optJSONObject("user_info")
                ?.optJSONArray("allowed_output_formats")
            buildList {
                if (autorises != null) {
                    for (i in 0 until autorises.length())
                        add(autorises.optString(i).lowercase())
                }
            }
        } catch (e: Exception) {
            Log.w("evrorio-diag", "formats du panneau inconnus : ${Reseau.motif(e)}")
            emptyList()
        }
        // Examples: ["ts"] gives "ts"; ["m3u8","ts"] gives "m3u8"; [] or a failed read gives
        // "m3u8".
        return if (formats.isNotEmpty() && "m3u8" !in formats && "ts" in formats) "ts" else "m3u8"
    }

    /** Liste JSON de photos plates, lue en flux : la photo ne garde que les
     *  scalaires de l'item. `faire` répond null pour ignorer l'item. */
    private fun <T> liste(url: String, delai: Int, faire: (Objet) -> T?): List<T> =
        Reseau.lire(url, delaiMs = delai) { r ->
            val sorties = mutableListOf<T>()
            val lecteur = JsonReader(r)
            // A top-level value that is not an array is rejected with an exception instead of
            // being read as an empty list.
            if (lecteur.peek() != JsonToken.BEGIN_ARRAY)
                throw org.json.JSONException("liste attendue, reçu ${lecteur.peek()}")
            lecteur.beginArray()
            while (lecteur.hasNext()) {
                // Array elements that are not objects are skipped without stopping the read.
                if (lecteur.peek() != JsonToken.BEGIN_OBJECT) {
                    lecteur.skipValue(); continue
                }
                val photo = HashMap<String, String>(32)
                lecteur.beginObject()
                while (lecteur.hasNext()) {
                    val cle = lecteur.nextName()
                    when (lecteur.peek()) {
                        JsonToken.STRING, JsonToken.NUMBER ->
                            photo[cle] = lecteur.nextString()  // NUMBER : texte tel quel
                        JsonToken.BOOLEAN -> photo[cle] = lecteur.nextBoolean().toString()
                        else -> lecteur.skipValue()  // null, tableaux, objets
                    }
                }
                lecteur.endObject()
                // A null result from faire drops the item.
                faire(Objet(photo))?.let { sorties += it }
            }
            lecteur.endArray()
            sorties
        }

    /** ID de catégorie → nom, dans l'ordre du panneau ; vide si illisible. */
    private fun rubriques(url: String): Map<String, String> {
        val carte = LinkedHashMap<String, String>()
        try {
            val tableau = org.json.JSONArray(Reseau.texte(url))
            for (i in 0 until tableau.length()) {
                val cat = tableau.getJSONObject(i)
                carte[cat.optString("category_id")] =
                    cat.optString("category_name").ifEmpty { SANS_CATEGORIE }
            }
        } catch (e: Exception) {
            // Only the part after "action=" is logged, which keeps the username and password in
            // the query out of the log. The map read up to the failure is still returned.
            Log.w("evrorio-diag", "rubriques ${url.substringAfter("action=")} illisibles : ${Reseau.motif(e)}")
        }
        return carte
    }

    /** Vérifie le compte : null si OK, sinon motif humain. */
    fun verifier(c: Compte): String? = try {
        val ui = org.json.JSONObject(Reseau.texte("${base(c)}/player_api.php?${auth(c)}"))
            .optJSONObject("user_info")
        when {
            ui == null -> "Réponse inattendue du serveur."
            // auth must be exactly 1. A missing auth counts as refused.
            ui.optInt("auth", 0) != 1 -> "Identifiants refusés."
            // An empty status counts as active. "Active" is compared without regard to case.
            ui.optString("status", "").let { it.isNotEmpty() && !it.equals("Active", true) } ->
                "Abonnement ${ui.optString("status")}."
            else -> null
        }
    } catch (e: Exception) {
        Reseau.motif(e)
    }

    /** État de l'abonnement depuis `user_info` (date de fin : exp_date).
     *  null si le compte n'a pas pu être lu. */
    fun abonnement(c: Compte): MotifRefus.Abonnement? = try {
        val ui = org.json.JSONObject(Reseau.texte("${base(c)}/player_api.php?${auth(c)}", 1, 8000))
            .optJSONObject("user_info")
        // A reply without user_info gives null, as an unreadable account does, rather than a
        // refusal.
        if (ui == null) null else when {
            ui.optInt("auth", 0) != 1 -> MotifRefus.Abonnement.IdentifiantsRefuses
            ui.optString("status", "").let { it.isNotEmpty() && !it.equals("Active", true) } ->
                MotifRefus.Abonnement.Inactif(ui.optString("status"),
                    ui.optString("exp_date", "").toLongOrNull())
            else -> MotifRefus.Abonnement.Actif(ui.optString("exp_date", "").toLongOrNull())
        }
    } catch (e: Exception) {
        Log.w("evrorio-diag", "état de l'abonnement illisible : ${Reseau.motif(e)}")
        null
    }

    /** Une photo plate (les seules valeurs qui comptent sont des scalaires),
     *  lecture typée à la JSONObject avec repli. */
    private class Objet(private val m: HashMap<String, String>) {
        fun optString(k: String, def: String = ""): String = m[k] ?: def
        /**
         * Examples: "12" gives 12, "12.7" gives 12, "abc" or a missing key gives def.
         */
        fun optLong(k: String, def: Long): Long = m[k]?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: def
    }
}
