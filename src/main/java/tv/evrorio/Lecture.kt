package tv.evrorio

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

/**
 * Tout ce qui sert à faire JOUER un flux, y compris l’action « réessayer en
 * .ts » et l’analyse du format vidéo.
 */
object Lecture {

    /**
     * Crée un lecteur configuré selon les réglages.
     *
     *  - amorçage de l’estimation de débit (600 kb/s) ;
     *  - durées de tampon tirées des réglages ;
     *  - renderers d’extension préférés ;
     *  - en-têtes fournis par EntetesSource.
     */
    fun creer(ctx: Context, c: Chaine? = null): ExoPlayer {
        // Si la lecture des tampons rejette une valeur, on l’annonce une
        // fois par Toast.
        val rejetesAvant = Reglages.tamponsRejetes(ctx)
        // The rejection message is read before and after the buffers are read, so the Toast
        // appears only when this read produced a new or different message.
        val t = Reglages.tampons(ctx)
        val rejetes = Reglages.tamponsRejetes(ctx)
        if (rejetes != null && rejetes != rejetesAvant) {
            Toast.makeText(
                ctx, rejetes, Toast.LENGTH_LONG
            ).show()
        }

        val tampon = DefaultLoadControl.Builder()
            .setBufferDurationsMs(t.min, t.max, t.depart, t.reprise)
            .build()

        // En-têtes selon l’origine de la chaîne, l’agent et le référent réglés.
        val entetes = EntetesSource.pour(c?.origine, Reglages.agent(ctx), Reglages.referent(ctx))

        // This is a shared value, so the player created last sets it for every connection.
        UneConnexion.plafondMs = Reglages.delaiLecture(ctx).toLong()
        val fabriqueHttp = DefaultHttpDataSource.Factory()
            .setUserAgent(entetes.agent)
            .setConnectTimeoutMs(Reglages.delaiConnexion(ctx))
            .setReadTimeoutMs(Reglages.delaiLecture(ctx))
            .setAllowCrossProtocolRedirects(true)
        // Autres en-têtes éventuels, posés sur chaque requête.
        if (entetes.autres.isNotEmpty()) {
            fabriqueHttp.setDefaultRequestProperties(entetes.autres)
        }

        // Estimation de débit initiale : 600 kb/s.
        val mesureur = DefaultBandwidthMeter.Builder(ctx)
            .setInitialBitrateEstimate(600_000L)
            .build()

        val builder = ExoPlayer.Builder(
            ctx,
            DefaultRenderersFactory(ctx)
                .setEnableDecoderFallback(Reglages.repliDecodeur(ctx))
                // Renderers d’extension préférés quand ils sont présents.
                .setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                ),
        )
        val player = builder
            .setLoadControl(tampon)
            .setBandwidthMeter(mesureur)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    // Les requêtes HTTP passent par UneConnexion.
                    UneConnexion.Fabrique(fabriqueHttp, UneConnexion.nouveauLecteur())
                )
            )
            .build()
        // Préférences de langue audio / sous-titres, appliquées aux
        // paramètres de sélection du lecteur.
        val base = player.trackSelectionParameters
        player.trackSelectionParameters = preferences(ctx, base)
        // Journalise le décodeur audio retenu.
        player.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioDecoderInitialized(
                t: AnalyticsListener.EventTime,
                nom: String,
                initialise: Long,
                duree: Long,
            ) {
                Log.i("evrorio-diag", "décodeur audio : $nom")
            }
        })
        return player
    }

    /** Applique les préférences de piste (langue audio, sous-titres) à
     *  une base de [TrackSelectionParameters] donnée. */
    fun preferences(
        ctx: Context,
        base: TrackSelectionParameters,
    ): TrackSelectionParameters {
        val consigne = base.buildUpon()
        val langue = Reglages.langueAudio(ctx)
        // An empty language keeps the audio preference already in the base.
        if (langue.isNotEmpty()) {
            consigne.setPreferredAudioLanguage(langue)
        }
        val sousTitres = Reglages.sousTitres(ctx)
        // An empty value leaves the text track state as it is in the base. "off" disables text
        // tracks, and any other value re-enables them and is used as the language.
        if (sousTitres != "") {
            if (sousTitres == "off") {
                consigne
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            } else {
                consigne
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setPreferredTextLanguage(sousTitres)
            }
        }
        return consigne.build()
    }

    /**
     * Adresse de lecture réelle, selon le format demandé.
     *
     *  - Ce qui n’est pas un direct : l’adresse telle quelle.
     *  - Réglage « auto » avec un format retenu (FormatsRetenus) : ce
     *    format, ou l’autre en secours.
     *  - Réglages « m3u8 » ou « ts » : le format forcé, ou l’autre en secours.
     *  - Sinon : on part de l’extension réelle de l’adresse, et en secours
     *    on bascule sur l’autre format.
     */
    fun adresse(ctx: Context, c: Chaine, secours: Boolean): String {
        if (c.nature != Nature.DIRECT) {
            return c.url
        }
        val reglage = Reglages.format(ctx)
        val auto = reglage == Reglages.AUTO

        if (auto) {
            // In auto mode a remembered format overrides the address extension. In fallback mode
            // the other format is used.
            FormatsRetenus.lire(ctx, c)?.let { memorise ->
                val autre = if (memorise == "ts") "m3u8" else "ts"
                return remplacerExtension(c.url, if (secours) autre else memorise)
            }
        }

        // Auto mode with nothing remembered also ends up in the else branch.
        val force = when (reglage) {
            Reglages.TS -> if (secours) "m3u8" else "ts"
            Reglages.HLS -> if (secours) "ts" else "m3u8"
            else -> {
                // Partir de l’extension de l’adresse.
                val base = if (c.url.substringBefore('?').endsWith(".ts")) "ts" else "m3u8"
                if (!secours) {
                    base
                } else if (base == "ts") {
                    "m3u8" // le format a déjà échoué : le seul autre à essayer
                } else {
                    "ts" // l’autre format
                }
            }
        }
        // When the address has no .m3u8 or .ts extension, this returns it as is, so a fallback
        // attempt asks for the same address again.
        return remplacerExtension(c.url, force)
    }

    /** Adresse de la chaîne avec l’extension .ts. */
    fun enTs(c: Chaine): String = remplacerExtension(c.url, "ts")

    /**
     * Nom lisible du codec vidéo, à partir du MIME et de la chaîne codecs.
     */
    fun nomCodec(mime: String?, codecs: String?): String {
        val m = mime.orEmpty().lowercase()
        val c = codecs.orEmpty().lowercase()
        return when {
            // This test must come before the plain HEVC test. Codecs strings "hvc1.2…" and
            // "hev1.2…" name profile 2, Main 10.
            m.contains("hevc") && (
                c.startsWith("hvc1.2") || c.startsWith("hev1.2")
            ) -> "HEVC 10 bits"
            m.contains("hevc") -> "HEVC"
            m.contains("mpeg2") -> "MPEG-2"
            m.contains("av01") || m.contains("av1") -> "AV1"
            m.contains("vp9") -> "VP9"
            m.contains("avc") -> "H.264"
            else -> m.substringAfter('/').uppercase().ifEmpty { "de cette chaîne" }
        }
    }

    /**
     * Le flux est-il VISUELLEMENT inutilisable : un groupe vidéo est annoncé
     * mais aucune de ses pistes n’est exploitable ? Renvoie alors le format
     * de la première piste vidéo, sinon null.
     */
    fun videoIllisible(t: Tracks): Format? {
        val video = t.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        // A stream with no video group, such as audio only, is never reported.
        if (video.isEmpty()) {
            return null
        }
        val lisible = video.any { groupe ->
            (0 until groupe.length).any { groupe.isTrackSupported(it) }
        }
        // Only the first video group's first track is reported, even when there are several
        // groups.
        return if (lisible) null else video.first().getTrackFormat(0)
    }

    private fun remplacerExtension(url: String, ext: String): String {
        val sansRequete = url.substringBefore('?')
        val point = sansRequete.lastIndexOf('.')
        // Un point situé avant le dernier « / » n’est pas une extension.
        if (point <= sansRequete.lastIndexOf('/')) {
            return url
        }
        val sortante = sansRequete.substring(point + 1)
        // Only .m3u8 and .ts are swapped. Any other extension, such as .mp4, leaves the address
        // unchanged.
        if (sortante != "m3u8" && sortante != "ts") {
            return url
        }
        return sansRequete.substring(0, point + 1) + ext + url.substring(sansRequete.length)
    }
}
