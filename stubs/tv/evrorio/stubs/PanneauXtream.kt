// Stand-in for an Xtream Codes panel (player_api.php, the get.php M3U playlist, the streams, the
// logos and the favourites notebook favoris.json), used by Xtream, M3u, SyncFavoris and the player:
// not the real server. Every answer is computed from stubs/donnees/panneau.json (keys starting
// with "_" stay on the stand-in's side) and from the request.
//
// Media in stubs/donnees, made once with ffmpeg 5.1 and committed (CI does not need ffmpeg):
//   ffmpeg -f lavfi -i testsrc2=s=160x90:r=10:d=6 -f lavfi -i sine=f=440:d=6:sample_rate=24000 \
//     -f lavfi -i sine=f=660:d=6:sample_rate=24000 -map 0:v -map 1:a -map 2:a \
//     -c:v libx264 -profile:v baseline -preset veryfast -g 20 -keyint_min 20 -sc_threshold 0 \
//     -b:v 40k -pix_fmt yuv420p -c:a mp2 -b:a 32k -ar 24000 -ac 1 \
//     -metadata:s:a:0 language=fra -metadata:s:a:1 language=eng \
//     -f segment -segment_time 2 -segment_format mpegts -reset_timestamps 0 segment%d.ts
//   ad_bumper.ts: the same with smptebars=s=160x90:r=10:d=2, sines of 880 and 990 Hz, d=2,
//     and -f mpegts ad_bumper.ts instead of the segment options;
//   ffmpeg -f lavfi -i color=c=0x2060c0:s=32x32 -frames:v 1 logo.png
package tv.evrorio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Le panneau Xtream : catalogue, playlist M3U, flux et carnet de favoris. */
object PanneauXtream {

    private val donnees = JSONObject(File("stubs/donnees/panneau.json").readText())
    private val segments = (0..2).map { File("stubs/donnees/segment$it.ts").readBytes() }
    private val bouchon = File("stubs/donnees/ad_bumper.ts").readBytes()
    private val logo = File("stubs/donnees/logo.png").readBytes()

    /** Les trois segments bout à bout : un tour de six secondes (540 000 en 90 kHz). */
    private val boucle = segments.reduce { a, b -> a + b }
    private const val TOUR = 540_000L
    /**
     * Direct HLS : segments de 2 s, fenêtre de 5, un bouchon publicitaire tous les 3 segments (le
     * lecteur part à 3 segments du bord : il en charge donc un dès l'ouverture).
     */
    private const val SEGMENT_MS = 2000L
    private const val FENETRE = 5
    private const val PUB = 3L
    /** Direct en .ts : dix minutes, puis le flux se termine. */
    private const val TOURS_DIRECT = 100

    /** Carnets de favoris, par utilisateur, en mémoire. */
    private val carnets = HashMap<String, LinkedHashSet<String>>()
    /** Fichiers des films et épisodes, par nombre de tours. */
    private val fichiers = HashMap<Int, ByteArray>()

    /** Le carnet de favoris d'un utilisateur, tel que le panneau le garde. */
    fun carnet(utilisateur: String): List<String> = synchronized(carnets) { carnets[utilisateur].orEmpty().toList() }

    /** Vrai : le panneau répond 503 à tout, comme un panneau en panne. */
    @Volatile
    var enPanne = false

    fun repondre(e: HttpExchange) {
        if (enPanne) return rien(e, 503)
        val brut = e.requestURI.rawPath.split('/').drop(1)
        val morceaux = brut.map { URLDecoder.decode(it, "UTF-8") }
        val q = e.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val base = (if (e is HttpsExchange) "https://" else "http://") + e.requestHeaders.getFirst("Host")
        when {
            morceaux == listOf("player_api.php") -> api(e, q, base)
            morceaux == listOf("get.php") -> m3u(e, q, base)
            morceaux == listOf("favoris.json") && e.requestMethod == "POST" -> favoris(e)
            // Une playlist sans entrée, comme en sert un panneau vide.
            morceaux == listOf("vide.m3u") -> Bouchons.envoyer(e, 200, "#EXTM3U\n".toByteArray(), "audio/x-mpegurl")
            morceaux.size == 2 && morceaux[0] == "logos" -> Bouchons.envoyer(e, 200, logo, "image/png")
            morceaux.size == 4 && morceaux[0] in setOf("live", "movie", "series") -> flux(e, brut, morceaux)
            morceaux.size == 5 && morceaux[0] == "hls" -> segment(e, morceaux)
            else -> rien(e, 404)
        }
    }

    // ——— Données ———

    private fun liste(cle: String): List<JSONObject> =
        donnees.getJSONArray(cle).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }

    /** L'item sans les clés du bouchon ("_…"). */
    private fun public(o: JSONObject) = JSONObject().also { c ->
        o.keys().forEach { k -> if (!k.startsWith("_")) c.put(k, o.get(k)) }
    }

    private fun utilisateur(u: String?, p: String?) =
        liste("utilisateurs").firstOrNull { it.getString("username") == u && it.getString("password") == p }

    private fun actif(ui: JSONObject) = ui.getString("status") == "Active"

    private fun rubriques(cle: String) = liste(cle).associate { it.getString("category_id") to it.getString("category_name") }

    /** Les épisodes d'une série : saison → épisodes. */
    private fun episodes(s: JSONObject) = s.getJSONObject("_episodes").let { g ->
        g.keys().asSequence().toList().sortedBy { it.toInt() }.associateWith { n ->
            g.getJSONArray(n).let { t -> (0 until t.length()).map { t.getJSONObject(it) } }
        }
    }

    private fun rien(e: HttpExchange, code: Int) = Bouchons.envoyer(e, code, ByteArray(0), "text/plain")

    // ——— player_api.php ———

    private fun api(e: HttpExchange, q: Map<String, String>, base: String) {
        val ui = utilisateur(q["username"], q["password"])
        val action = q["action"]
        val corps: Any = when {
            ui == null -> JSONObject().put("user_info", JSONObject().put("auth", 0))
            // Without an action, and for any action on an account whose status is not Active, only
            // user_info comes back; a real Xtream Codes panel also sends server_info beside it.
            // Here max_connections is always "1", whatever the user.
            action == null || !actif(ui) -> JSONObject().put("user_info", JSONObject()
                .put("username", ui.getString("username")).put("auth", 1).put("status", ui.getString("status"))
                .put("exp_date", ui.getString("exp_date")).put("max_connections", "1")
                .put("allowed_output_formats", ui.getJSONArray("allowed_output_formats")))
            action == "get_live_categories" -> JSONArray(liste("live_categories"))
            action == "get_vod_categories" -> JSONArray(liste("vod_categories"))
            action == "get_series_categories" -> JSONArray(liste("series_categories"))
            action == "get_live_streams" -> JSONArray(liste("live").map {
                public(it).put("stream_icon", "$base/logos/${it.get("stream_id")}.png").put("direct_source", "")
            })
            action == "get_vod_streams" -> JSONArray(liste("vod").map {
                public(it).put("stream_icon", "$base/logos/${it.get("stream_id")}.png")
            })
            action == "get_series" -> JSONArray(liste("series").map {
                public(it).put("cover", "$base/logos/${it.get("series_id")}.png")
            })
            action == "get_series_info" -> liste("series").firstOrNull { it.optString("series_id") == q["series_id"] }
                ?.let { s ->
                    val grille = JSONObject()
                    episodes(s).forEach { (n, eps) ->
                        grille.put(n, JSONArray(eps.map {
                            public(it).put("info", JSONObject().put("movie_image", "$base/logos/${it.get("id")}.png"))
                        }))
                    }
                    JSONObject().put("info", public(s)).put("episodes", grille)
                } ?: JSONObject()
            else -> JSONArray()
        }
        Bouchons.envoyer(e, 200, corps.toString().toByteArray())
    }

    // ——— get.php (m3u_plus) ———

    /** Le même catalogue en M3U ; `output=ts` donne les directs en .ts, sinon en .m3u8. */
    private fun m3u(e: HttpExchange, q: Map<String, String>, base: String) {
        val ui = utilisateur(q["username"], q["password"])
        if (ui == null || !actif(ui)) return rien(e, 403)
        val acces = "${enc(ui.getString("username"))}/${enc(ui.getString("password"))}"
        val ext = if (q["output"] == "ts") "ts" else "m3u8"
        val texte = StringBuilder("#EXTM3U\n")
        fun entree(id: String, nom: String, groupe: String, logo: String, adresse: String) = texte.append(
            "#EXTINF:-1 tvg-id=\"$id\" tvg-name=\"$nom\" tvg-logo=\"$logo\" group-title=\"$groupe\",$nom\n$adresse\n")
        val direct = rubriques("live_categories")
        for (c in liste("live")) entree(c.getString("epg_channel_id"), c.getString("name"),
            direct[c.getString("category_id")].orEmpty(), "$base/logos/${c.get("stream_id")}.png",
            "$base/live/$acces/${c.get("stream_id")}.$ext")
        val films = rubriques("vod_categories")
        for (f in liste("vod")) entree("", f.getString("name"), films[f.getString("category_id")].orEmpty(),
            "$base/logos/${f.get("stream_id")}.png",
            "$base/movie/$acces/${f.get("stream_id")}.${f.getString("container_extension")}")
        val series = rubriques("series_categories")
        for (s in liste("series")) episodes(s).forEach { (n, eps) ->
            for (ep in eps) entree("", "%s S%02dE%02d".format(s.getString("name"), n.toInt(), ep.getInt("episode_num")),
                series[s.getString("category_id")].orEmpty(), "$base/logos/${s.get("series_id")}.png",
                "$base/series/$acces/${ep.getString("id")}.${ep.getString("container_extension")}")
        }
        Bouchons.envoyer(e, 200, texte.toString().toByteArray(), "audio/x-mpegurl")
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // ——— favoris.json ———

    /** Le carnet : fusionner (union), ajouter, retirer ; renvoie toujours le carnet entier. */
    private fun favoris(e: HttpExchange) {
        val q = JSONObject(e.requestBody.readBytes().toString(Charsets.UTF_8))
        val ui = utilisateur(q.optString("u"), q.optString("p"))
        val reponse = JSONObject().put("ok", false)
        if (ui != null) synchronized(carnets) {
            val carnet = carnets.getOrPut(ui.getString("username")) { LinkedHashSet() }
            val bon = when (q.optString("action")) {
                "fusionner" -> q.optJSONArray("noms")?.let { t -> (0 until t.length()).forEach { carnet += t.getString(it) } } != null
                "ajouter" -> carnet.add(q.getString("nom")).let { true }
                "retirer" -> carnet.remove(q.getString("nom")).let { true }
                else -> false
            }
            if (bon) reponse.put("ok", true).put("noms", JSONArray(carnet))
        }
        Bouchons.envoyer(e, 200, reponse.toString().toByteArray())
    }

    // ——— Flux ———

    /**
     * La chaîne d'un direct, si les identifiants sont bons, l'abonnement actif et la chaîne
     * servie ; sinon répond le refus (401, 403, 403 avec motif, 404) et rend null.
     */
    private fun chaine(e: HttpExchange, u: String, p: String, id: String): JSONObject? {
        val ui = utilisateur(u, p)
        val c = liste("live").firstOrNull { it.optString("stream_id") == id }
        when {
            ui == null -> rien(e, 401)
            !actif(ui) -> rien(e, 403)
            c == null -> rien(e, 404)
            c.optString("_refus").isNotEmpty() -> {
                e.responseHeaders.set("x-evrorio-refus", c.getString("_refus")); rien(e, 403)
            }
            else -> return c
        }
        return null
    }

    /** `/live|movie|series/<u>/<p>/<id>.<ext>`. */
    private fun flux(e: HttpExchange, brut: List<String>, m: List<String>) {
        val (genre, u, p, fichier) = m
        val id = fichier.substringBefore('.')
        val ext = fichier.substringAfterLast('.', "")
        if (genre == "live") {
            val c = chaine(e, u, p, id) ?: return
            when {
                ext == "m3u8" && !c.optBoolean("_ts_seul") ->
                    Bouchons.envoyer(e, 200, playlist("/hls/${brut[1]}/${brut[2]}/$id", c.optBoolean("_pub")).toByteArray(),
                        "application/vnd.apple.mpegurl")
                ext == "ts" -> direct(e)
                else -> rien(e, 404)
            }
            return
        }
        val ui = utilisateur(u, p) ?: return rien(e, 401)
        if (!actif(ui)) return rien(e, 403)
        val trouve = if (genre == "movie") liste("vod").firstOrNull { it.optString("stream_id") == id }
            else liste("series").flatMap { episodes(it).values.flatten() }.firstOrNull { it.optString("id") == id }
        if (trouve == null) return rien(e, 404)
        titre(e, trouve.optInt("_tours", 1))
    }

    /** Playlist HLS en direct : la fenêtre glisse avec l'horloge, un segment toutes les 2 s. */
    private fun playlist(chemin: String, pub: Boolean): String {
        val dernier = System.currentTimeMillis() / SEGMENT_MS
        val premier = dernier - FENETRE + 1
        val texte = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
            .append("#EXT-X-MEDIA-SEQUENCE:$premier\n#EXT-X-DISCONTINUITY-SEQUENCE:$premier\n")
        for (n in premier..dernier) {
            // Chaque segment garde ses propres horloges : une rupture est annoncée avant chacun.
            if (n > premier) texte.append("#EXT-X-DISCONTINUITY\n")
            texte.append("#EXTINF:2.000,\n$chemin/").append(if (pub && n % PUB == 0L) "ad_bumper_$n" else "$n").append(".ts\n")
        }
        return texte.toString()
    }

    /** `/hls/<u>/<p>/<id>/<n>.ts` ou `…/ad_bumper_<n>.ts` : un segment d'une playlist. */
    private fun segment(e: HttpExchange, m: List<String>) {
        val (_, u, p, id, nom) = m
        val c = chaine(e, u, p, id) ?: return
        val n = nom.removeSuffix(".ts").substringAfterLast('_').toLongOrNull()
        if (c.optBoolean("_ts_seul") || n == null) return rien(e, 404)
        Bouchons.envoyer(e, 200, if (nom.startsWith("ad_bumper_")) bouchon else segments[(n % segments.size).toInt()], "video/mp2t")
    }

    /** Le direct en .ts : les segments bout à bout, en flux continu, borné. */
    private fun direct(e: HttpExchange) {
        e.responseHeaders.set("Content-Type", "video/mp2t")
        e.sendResponseHeaders(200, 0)
        val h = Horloges()
        // The hundred tours, ten minutes of content, are written as fast as the client reads, with
        // no pacing, and then the response ends. A real live channel is sent in real time and does
        // not end. PCR, PTS and DTS still rise by one six-second tour per loop, so a player sees
        // continuous time.
        e.responseBody.use { o -> repeat(TOURS_DIRECT) { o.write(h.tour()) } }
    }

    /** Un film ou un épisode : un fichier TS de [tours] tours, avec les requêtes partielles (Range). */
    private fun titre(e: HttpExchange, tours: Int) {
        val octets = synchronized(fichiers) {
            fichiers.getOrPut(tours) { Horloges().let { h -> ByteArrayOutputStream().apply { repeat(tours) { write(h.tour()) } }.toByteArray() } }
        }
        e.responseHeaders.set("Accept-Ranges", "bytes")
        // Only the first "bytes=start-end" range of the header is honoured, so a multi-range
        // request gets a single 206 part. A suffix range such as "bytes=-500" does not match at
        // all, so it gets the whole file with 200.
        val plage = e.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
            ?: return Bouchons.envoyer(e, 200, octets, "video/mp2t")
        val debut = plage.groupValues[1].toLong()
        if (debut >= octets.size) {
            e.responseHeaders.set("Content-Range", "bytes */${octets.size}"); return rien(e, 416)
        }
        val fin = (plage.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE).coerceAtMost(octets.size - 1L)
        e.responseHeaders.set("Content-Range", "bytes $debut-$fin/${octets.size}")
        Bouchons.envoyer(e, 206, octets.copyOfRange(debut.toInt(), fin.toInt() + 1), "video/mp2t")
    }

    /**
     * Les tours successifs d'un flux continu : chaque tour est la boucle des segments, horloges
     * (PCR, PTS, DTS) avancées d'un tour, compteurs de continuité renumérotés par PID.
     */
    private class Horloges {
        private val compteurs = IntArray(0x2000) { 15 }
        private var tours = 0L

        fun tour(): ByteArray {
            val b = boucle.copyOf()
            val decalage = tours++ * TOUR
            for (i in b.indices step 188) paquet(b, i, decalage)
            return b
        }

        private fun paquet(b: ByteArray, i: Int, d: Long) {
            val pid = ((b[i + 1].toInt() and 0x1f) shl 8) or (b[i + 2].toInt() and 0xff)
            val charge = (b[i + 3].toInt() and 0x10) != 0
            if (charge) compteurs[pid] = (compteurs[pid] + 1) and 15
            b[i + 3] = ((b[i + 3].toInt() and 0xf0) or compteurs[pid]).toByte()
            var j = i + 4
            if ((b[i + 3].toInt() and 0x20) != 0) {
                val longueur = b[i + 4].toInt() and 0xff
                if (longueur > 0 && (b[i + 5].toInt() and 0x10) != 0) pcr(b, i + 6, d)
                j += 1 + longueur
            }
            // Début d'un PES audio ou vidéo : PTS, et DTS s'il y en a un.
            if ((b[i + 1].toInt() and 0x40) != 0 && charge && j + 19 <= i + 188 &&
                b[j].toInt() == 0 && b[j + 1].toInt() == 0 && b[j + 2].toInt() == 1 &&
                (b[j + 3].toInt() and 0xff) in 0xc0..0xef) {
                val drapeaux = (b[j + 7].toInt() and 0xff) shr 6
                if (drapeaux >= 2) horodatage(b, j + 9, d)
                if (drapeaux == 3) horodatage(b, j + 14, d)
            }
        }

        private fun octet(b: ByteArray, k: Int) = b[k].toLong() and 0xff

        /** Horodatage PES sur 5 octets (33 bits et marqueurs). */
        private fun horodatage(b: ByteArray, k: Int, d: Long) {
            val t = ((((octet(b, k) shr 1) and 7) shl 30) or (octet(b, k + 1) shl 22) or
                ((octet(b, k + 2) shr 1) shl 15) or (octet(b, k + 3) shl 7) or (octet(b, k + 4) shr 1)) + d
            b[k] = ((octet(b, k) and 0xf1) or ((t shr 29) and 0x0e)).toByte()
            b[k + 1] = (t shr 22).toByte()
            b[k + 2] = (((t shr 14) and 0xfe) or 1).toByte()
            b[k + 3] = (t shr 7).toByte()
            b[k + 4] = (((t shl 1) and 0xfe) or 1).toByte()
        }

        /** PCR : base sur 33 bits (90 kHz), l'extension reste. */
        private fun pcr(b: ByteArray, k: Int, d: Long) {
            val t = ((octet(b, k) shl 25) or (octet(b, k + 1) shl 17) or (octet(b, k + 2) shl 9) or
                (octet(b, k + 3) shl 1) or (octet(b, k + 4) shr 7)) + d
            b[k] = (t shr 25).toByte()
            b[k + 1] = (t shr 17).toByte()
            b[k + 2] = (t shr 9).toByte()
            b[k + 3] = (t shr 1).toByte()
            b[k + 4] = (((t and 1) shl 7) or (octet(b, k + 4) and 0x7f)).toByte()
        }
    }
}
