package tv.evrorio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lecteur plein écran : directs, films et épisodes, pilotés à la télécommande.
 */
class LecteurActivity : EcranTv() {

    override val focusGere: Boolean get() = false

    private lateinit var options: OptionsLecteur

    /**
     * L'état qui reste affiché dans le bandeau (reprise, refus, vérification…), ou null.
     */
    private var etat: String? = null

    private lateinit var vue: PlayerView
    private lateinit var bandeau: TextView
    private lateinit var attente: ProgressBar
    private lateinit var coupure: TextView

    override val pleinEcran = true

    private var lecteur: ExoPlayer? = null
    private val principal = Handler(Looper.getMainLooper())

    // Les coupures publicitaires repérées dans le flux en cours.
    private val pubs = Publicite.Reperees()

    private var formatDeSecours = false        // true quand le format de secours est demandé
    private var enTs = false                   // true quand la chaîne est lue en .ts pour ses pistes audio
    private var essais = 0                     // nombre de reprises déjà tentées
    private var dernierHote: String? = null     // l'hôte des derniers segments chargés

    /** La chaîne en direct a déjà donné une image depuis qu'on l'a ouverte. */
    private var dejaVue = false
    private var placeAtteinte = false

    /** Le délai de garde du moment. */
    private var delaiGarde = 30000L

    /** Quand le lecteur a été fabriqué — pour mesurer le temps de démarrage. */
    private var debutOuverture = 0L

    /** L'image est arrivée sur cette ouverture-ci. */
    private var imageRecue = false

    /** L'indice de la piste audio à imposer dès que le lecteur la propose, ou -1. */
    private var pisteVoulue = -1

    /** Erreurs de décodeur sans espoir de rejeu. */
    private val ERREURS_DECODEUR = setOf(
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
    )

    /** Un avis qui attend la première image pour s'afficher. */
    private var avisApresImage: String? = null

    /** L'adresse de la chaîne dont le code parental vient d'être donné. */
    private var autorise: String? = null

// ═════════════════════════════════════════════════════════════════════════════════════════════
// Cycle de vie
// ═════════════════════════════════════════════════════════════════════════════════════════════

    override fun onResume() {
        super.onResume()
        // The system bars are hidden again on every resume, because they can come back while the
        // screen is away.
        WindowCompat.getInsetsController(window, window.decorView)
            .apply { systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
            .hide(WindowInsetsCompat.Type.systemBars())
    }

    /** Montre l'état à demeure dans le bandeau — et le note au journal. */
    private fun poserEtat(texte: String?) {
        etat = texte
        // Passing null clears only the stored state. The banner hides on the next `cacherBandeau`.
        if (texte == null) return
        Log.i("evrorio-diag", "etat : $texte")
        // A state must stay on screen, so any pending hide of the banner is cancelled.
        principal.removeCallbacks(cacherBandeau)
        bandeau.text = texte
        bandeau.visibility = View.VISIBLE
    }

    /** (Re)arme le gardien qui rattrape une image qui ne vient pas. */
    private fun armerGarde() {
        // Re-arming replaces any earlier guard, so only one is ever pending.
        principal.removeCallbacks(gardeImage)
        principal.postDelayed(gardeImage, delaiGarde)
    }

    /** Le dernier état d'abonnement vérifié. */
    private var abonnementMemo: AbonnementMemo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blocked licence opens the licence screen instead, and this screen closes.
        if (Licence.droit(this) == Licence.Droit.BLOQUE) {
            startActivity(Intent(this, LicenceActivity::class.java).putExtra("essai_fini", true))
            finish(); return
        }
        Incidents.ecran = "lecteur"
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)   // l'écran ne s'éteint pas en pleine lecture

        setContentView(R.layout.activite_lecteur)
        vue = findViewById(R.id.lecteur)
        bandeau = findViewById(R.id.bandeau)
        attente = findViewById(R.id.attente)
        coupure = findViewById(R.id.coupure)
        panneauListe = findViewById(R.id.l_panneau)
        titreListe = findViewById(R.id.l_titre)
        listeChaines = findViewById(R.id.l_chaines)
        listeChaines.layoutManager = LinearLayoutManager(this)
        numeroVue = findViewById(R.id.l_numero)

        val chaine = chaine()
        if (chaine == null) {
            // The screen closes after 1500 ms, before the 4000 ms banner would have hidden.
            montrerBandeau("Aucune chaîne à ouvrir.", 4000); principal.postDelayed({ finish() }, 1500); return
        }

        // Un appui long sur l'image marque la chaîne en favori.
        val cliquer = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                marquerFavori()
            }
        })
        // Touches go to both the gesture detector and the view, so a long press marks the favorite
        // and a tap still reaches the player view.
        vue.setOnTouchListener { v, e -> cliquer.onTouchEvent(e); v.onTouchEvent(e); true }

        options = OptionsLecteur(
            this,
            { lecteur },
            vue,
            { texte, duree -> montrerBandeau(texte, duree) },
            {
                buildList {
                    // The host of the last segments is preferred. Before any segment loads, the
                    // host of the address to play is used.
                    add("Serveur : " + (dernierHote ?: chaine()?.let { Uri.parse(adresse(it)).host } ?: "—"))
                    // Le format ne se dit que pour un direct.
                    chaine().takeIf { it?.nature == Nature.DIRECT }
                        ?.let { c -> add(
                            "Format : " + adresse(c).substringBefore('?').substringAfterLast('.') +
                            if (formatDeSecours) " (format de secours)" else ""
                        ) }
                    add("Rang : ${Session.rang + 1} / ${Session.liste.size}")
                }
            },
            { noterPosition(); finish() },
            {
                // Le manifeste HLS du direct en cours, quand il y en a un.
                if (chaine()?.nature == Nature.DIRECT && !enTs) adresse(chaine()!!)
                    .takeIf { it.substringBefore('?').endsWith(".m3u8") } else null
            },
            { code, piste ->
                val c = chaine()
                if (c != null) {
                    // Le code de langue prime ; sans lui, l'indice de la piste audio.
                    if (code.isNotEmpty()) Reglages.poserLangueAudio(this, code)
                    // A track index is used only when no language code is given.
                    pisteVoulue = if (code.isEmpty()) piste else -1
                    // Switching to .ts is saved for the channel and reopens with a full retry
                    // budget.
                    enTs = true
                    Reglages.poserMultilingue(this, c.url, true)
                    Log.i("evrorio-diag", "langues : relance en .ts sur " + (code.ifEmpty { "piste ${piste + 1}" }))
                    essais = 0
                    ouvrir()
                }
            },
            { chaine() },
            { Comptes.actif(this)?.genre },
            EpisodesEnCours,
            { autorise = it.url },
        )
        // Une chaîne garde son format d'image d'une ouverture à l'autre.
        options.appliquerFormat()

        // Les commandes du lecteur ne servent qu'aux films et aux séries, jamais au direct.
        vue.useController = chaine.nature != Nature.DIRECT

        Comptes.actif(this)?.let { Favoris.noterVue(this, it.id, chaine.nom) }

        // Sans chaîne précédente notée, on reprend la dernière chaîne regardée avant celle-ci.
        if (chaine.nature == Nature.DIRECT && Session.precedent < 0) {
            // This restores the previous rank from the channel watched before, if it is a direct
            // in this list and not the current rank.
            Comptes.actif(this)?.let { c ->
                DerniereChaine.avant(this, c.id, CleChaine.de(chaine, c.genre))
                    ?.let { cle -> Session.liste.indexOfFirst { it.nature == Nature.DIRECT && CleChaine.de(it, c.genre) == cle } }
                    ?.takeIf { i -> i >= 0 && i != Session.rang }?.let { Session.precedent = it }
            }
        }

        // Une chaîne réglée en multilingue se lit en .ts.
        enTs = multilingue(chaine)

        ouvrir()
    }

    /**
     * Only directs can be set to multilingual.
     */
    private fun multilingue(c: Chaine) = c.nature == Nature.DIRECT && Reglages.multilingue(this, c.url)

// ═════════════════════════════════════════════════════════════════════════════════════════════
// Ouverture de la chaîne courante
// ═════════════════════════════════════════════════════════════════════════════════════════════

    private fun chaine(): Chaine? = Session.liste.getOrNull(Session.rang)

    /** L'adresse à lire : en .ts, ou celle que calcule Lecture selon le format voulu. */
    private fun adresse(c: Chaine): String =
        if (enTs) Lecture.enTs(c)
        else Lecture.adresse(this, c, formatDeSecours)

    private fun fabriquerLecteur(c: Chaine): ExoPlayer = Lecture.creer(this, c)

    /** Repart là où l'on s'était arrêté. */
    private fun reprendre() {
        val c = chaine()?.takeIf { it.nature != Nature.DIRECT } ?: return
        val compte = Comptes.actif(this) ?: return
        val pos = Reprise.position(this, compte.id, c.nom)
        // Anything under 120000 ms (two minutes) is treated as not started, and playback begins at
        // 0.
        if (pos < 120000) return                 // presque rien vu : on part du début
        lecteur?.seekTo(pos)
        montrerBandeau(getString(R.string.reprise, Reprise.duree(pos)), 4000)
    }

    /** Note où l'on en est. */
    private fun noterPosition() {
        val c = chaine()?.takeIf { it.nature != Nature.DIRECT } ?: return
        val compte = Comptes.actif(this) ?: return
        val player = lecteur ?: return
        // Rien noté tant que la lecture n'a pas démarré.
        if (!placeAtteinte) return
        Reprise.noter(this, compte.id, c.nom, player.currentPosition, player.duration)
    }

    /** Saute de `cran` millisecondes. */
    private fun sauter(cran: Long) {
        val c = chaine()?.takeIf { it.nature != Nature.DIRECT } ?: return
        val player = lecteur ?: return
        var position = player.currentPosition + cran
        // A backward jump past the start lands on 0.
        if (position < 0) position = 0
        val duree = player.duration
        // For example, with a duration of 3600000, a jump to 3598000 is pulled back to 3595000, so
        // 5 s remain to play.
        if (duree > 0 && position > duree - 5000) position = duree - 5000   // laisse de quoi lire ce qu'il reste
        player.seekTo(position)

        // On dit où l'on est.
        val texte = if (cran > 0) Reprise.duree(position) + "  ››" else "‹‹  " + Reprise.duree(position)
        montrerBandeau(
            if (duree > 0) texte + "   /   " + Reprise.duree(duree) else texte,
            2500,
        )
    }

    private fun ouvrir() {
        val chaine = chaine() ?: return

        // Chaîne verrouillée (session ou contrôle parental) : le code d'abord, sauf si on vient de le donner.
        if ((Session.verrouillee || Parental.verrouillee(this, chaine, Comptes.actif(this)?.genre)) && autorise != chaine.url) {
            // The current player is released before the prompt, so nothing keeps playing behind
            // it, and its no-image guard goes with it.
            val ancien = lecteur
            lecteur = null
            ancien?.release()
            principal.removeCallbacks(gardeImage)
            Log.i("evrorio-diag", "parental : code demandé pour ${chaine.nom}")
            DemandeCode.demander(this, "« ${chaine.nom} » est verrouillée.", {
                autorise = chaine.url
                // The code may be entered after the activity has started closing, so the reopen is
                // skipped then.
                if (!isFinishing) ouvrir()
            }, { finish() })
            return
        }

        // The old player is taken out of `lecteur` before it is released. Any late callback from
        // it then fails the `lecteur !== p` checks in the listeners.
        val ancien = lecteur
        lecteur = null
        ancien?.release()
        val p = fabriquerLecteur(chaine)
        lecteur = p
        // These flags belong to one opening. They are reset here so that a retry or a channel
        // change waits again for its own first image.
        placeAtteinte = false
        imageRecue = false
        vue.player = p
        pubs.vider()
        dernierHote = null
        coupure.visibility = View.GONE
        principal.removeCallbacks(veillerCoupure)
        principal.post(veillerCoupure)

        val isDirect = chaine.nature == Nature.DIRECT

        // ── Le bouchon publicitaire ──
        p.addAnalyticsListener(object : AnalyticsListener {
            // On se branche sur ce que le lecteur charge réellement, pas sur l'adresse demandée.
            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
            ) {
                val uri = loadEventInfo.uri ?: return
                val url = uri.toString()
                // The host is logged only when it changes, not for every segment.
                uri.host?.takeIf { it != dernierHote }?.let { dernierHote = it; Log.i("evrorio-diag", "segments : $it") }
                if (!Publicite.estBouchon(url)) return

                val debut = mediaLoadData.mediaStartTimeMs
                val finReel = mediaLoadData.mediaEndTimeMs
                // Negative times (unset) and empty or reversed spans are ignored. Only a segment
                // with a real start and end is noted as an ad break.
                if (debut < 0 || finReel <= debut) return
                Log.i("evrorio-diag", "coupure publicitaire a $debut ms")
                pubs.noter(debut, finReel - debut)
            }
        })

        p.addListener(object : Player.Listener {
            // This is per listener, so it is per player. The first STATE_READY runs the one-time
            // work; later READY states after buffering skip it.
            private var repris = false   // la première image n'arrive qu'une fois par ouverture
            override fun onPlaybackStateChanged(state: Int) {
                // Callbacks from a player that has already been replaced can still arrive. Only
                // the player held in `lecteur` may change the screen or the retry state.
                if (lecteur !== p) return   // un ancien lecteur n'a plus rien à dire
                if (state == Player.STATE_READY && !repris) {
                    repris = true

                    Log.i("evrorio-diag", "image : ${chaine.nom}")

                    imageRecue = true

                    if (isDirect) {
                        dejaVue = true
                        Comptes.actif(this@LecteurActivity)?.let { c ->
                            val cle = CleChaine.de(chaine, c.genre)
                            val duree = SystemClock.elapsedRealtime() - debutOuverture
                            Demarrages.noter(this@LecteurActivity, c.id, cle, duree)
                            Log.i("evrorio-diag", "démarrage : $duree ms")
                            DerniereChaine.noter(this@LecteurActivity, c.id, cle)
                        }
                    }

                    // The resume seek runs before `placeAtteinte` is set. Until then
                    // `noterPosition` records nothing, so a position read before the seek cannot
                    // overwrite the saved one.
                    reprendre()              // repart là où l'on s'était arrêté
                    placeAtteinte = true     // à partir d'ici, la position vaut quelque chose à noter
                }

                attente.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE

                // En attente, le gardien veille ; à l'image, il se tait.
                if (state == Player.STATE_BUFFERING) { armerGarde() }
                if (state == Player.STATE_READY) principal.removeCallbacks(gardeImage)
                if (state == Player.STATE_READY) {
                    // Le format qui a donné une image est retenu pour cette chaîne.
                    if (isDirect && !enTs) FormatsRetenus.garder(this@LecteurActivity, chaine, adresse(chaine))

                    // An image resets the budget, so a later failure gets the full number of
                    // attempts again.
                    essais = 0               // ça repart : on repart avec tout le budget
                    // L'état s'efface ; s'il était encore affiché, les informations le remplacent.
                    etat?.let {
                        poserEtat(null)
                        // A state is shown either alone or after the info line (see the end of
                        // `ouvrir`). If it is still visible, the info line replaces it.
                        if (bandeau.text.endsWith(it)) montrerBandeau(infos(chaine), 3000)
                    }
                    avisApresImage?.let { montrerBandeau(infos(chaine) + "\n" + it, 6000) }
                    avisApresImage = null
                }
                // On a direct, the end of the stream is treated as a failure and retried. On a
                // film or episode it means the title has finished.
                if (state == Player.STATE_ENDED && isDirect) {
                    rattraper(chaine, "Le flux s'est interrompu")
                    return
                }
                if (state == Player.STATE_ENDED) finDeTitre(chaine)   // VoD : un titre fini passe au suivant
            }

            override fun onTracksChanged(pistes: Tracks) {
                if (lecteur !== p) return
                // La piste audio voulue, posée dès que le lecteur la connaît.
                if (pisteVoulue >= 0) {
                    // The index counts audio groups only, in the order the player lists them. The
                    // request stays pending until that group exists, then it is cleared.
                    pistes.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(pisteVoulue)?.let { groupe ->
                        lecteur?.let {
                            // The override selects track 0 of the chosen group.
                            it.trackSelectionParameters = it.trackSelectionParameters.buildUpon()
                                .setOverrideForType(TrackSelectionOverride(groupe.mediaTrackGroup, 0)).build()
                        }
                        pisteVoulue = -1
                    }
                }
                Log.i("evrorio-diag", "pistes : audio=${joue(pistes, C.TRACK_TYPE_AUDIO)} texte=${joue(pistes, C.TRACK_TYPE_TEXT)}")
                // Toutes les pistes audio offertes, même refusées.
                val offert = pistes.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
                    .flatMap { g -> (0 until g.length).map { i ->
                        val f = g.getTrackFormat(i)
                        "${(f.sampleMimeType ?: "?").substringAfter('/')} " +
                            "${f.channelCount}ch${if (g.isTrackSupported(i)) "" else " REFUSÉE"}"
                    } }
                Log.i("evrorio-diag", "audio offert : ${offert.ifEmpty { listOf("aucune piste") }.joinToString(", ")}")

                // Une vidéo que l'appareil ne sait pas décoder : on s'arrête et on le dit.
                Lecture.videoIllisible(pistes)?.let { fmt ->
                    Incidents.noter(this@LecteurActivity, "vidéo non décodable ${fmt.sampleMimeType ?: "?"}", "lecteur android")
                    // The player is stopped first and the failure is final (`refusNet`). However,
                    // `rattraper` still falls back from .ts to HLS if no image came.
                    p.stop()
                    rattraper(chaine, "cet appareil ne sait pas lire la vidéo " +
                        Lecture.nomCodec(fmt.sampleMimeType, fmt.codecs), refusNet = true)
                }
            }

            /** Les pistes choisies d'un type, ou « aucune ». */
            private fun joue(t: Tracks, type: Int): String =
                t.groups.filter { it.type == type && it.isSelected }
                    .flatMap { g -> (0 until g.length)
                        .filter { g.isTrackSelected(it) }
                        .map { g.getTrackFormat(it) } }
                    .joinToString(",") { f ->
                        "${f.sampleMimeType?.substringAfter('/') ?: "?"}${f.language?.let { " $it" } ?: ""}"
                    }
                    .ifEmpty { "aucune" }

            override fun onPlayerError(e: PlaybackException) {
                // Les erreurs d'un lecteur déjà remplacé sont ignorées.
                if (lecteur !== p) {
                    Log.i("evrorio-diag", "ancien lecteur ignoré : ${e.errorCodeName}")
                    return
                }
                // Tombé derrière la fenêtre du direct : on se remet dessus.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    Log.i("evrorio-diag", "derrière le direct : retour au direct")
                    lecteur?.let {
                        it.seekToDefaultPosition()
                        it.prepare()
                    }
                    return
                }
                val codeHttp = refusHttp(e)
                var url = adresse(chaine)
                // The invalid-address check uses the address that was requested. The host below
                // uses the URI the HTTP layer actually hit, which may differ.
                val adresseKO = MotifRefus.adresseInvalide(e, url)
                // L'adresse réellement demandée au serveur, si l'erreur est HTTP.
                url = (e.cause as? HttpDataSource.HttpDataSourceException)?.dataSpec?.uri?.toString() ?: url
                val hote = MotifRefus.hote(url)
                val libelle = if (adresseKO) "adresse invalide" else e.errorCodeName
                Incidents.noter(this@LecteurActivity, "erreur de lecture $libelle",
                    "ExoPlayer ${e.errorCodeName}${if (adresseKO) " adresse=invalide" else ""}${if (codeHttp > 0) " http=$codeHttp" else ""}${if (hote.isNotEmpty()) " hote=$hote" else ""}")

                // Un 404 sur un direct qui a encore un format de secours à essayer.
                val repli = isDirect && !formatDeSecours && !enTs
                // This stays true only for a 404 on a direct that is still on its normal HLS
                // format.
                val refusNet = codeHttp == 404 && repli

                val cause = causeDe(e, adresseKO)
                // A codec description is worked out only for decoder causes. Otherwise it is "".
                val codecKO = if (cause == MotifRefus.Cause.DECODEUR_DEFINITIF ||
                    cause == MotifRefus.Cause.DECODEUR_REJOUABLE) codecLisible(e) else ""
                val motifSrv = motifServeur(e)
                val compte = Comptes.actif(this@LecteurActivity)
                val aVerifier = compte != null &&
                    MotifRefus.verificationUtile(cause, codeHttp, compte.genre == Genre.XTREAM, refusNet, motifSrv)
                if (aVerifier) {
                    // The spinner and the guard are stopped while the check runs. This keeps the
                    // guard from calling `rattraper` at the same time.
                    attente.visibility = View.GONE
                    principal.removeCallbacks(gardeImage)
                    // Un état d'abonnement vérifié il y a moins d'une minute sert encore.
                    val memo = abonnementMemo
                    // A subscription result for the same account that is under 60000 ms old is
                    // reused, and no network call is made.
                    if (memo != null && memo.compte == compte!!.id &&
                        SystemClock.elapsedRealtime() - memo.quand < 60000) {
                        conclure(cause, codeHttp, motifSrv, refusNet, codecKO, chaine, memo.etat); return
                    }
                    poserEtat("${chaine.nom} — vérification de l'abonnement…")
                    // La vérification passe par le réseau : sur son fil, puis retour au fil principal.
                    Thread {
                        // The network check runs off the main thread. Its result is posted back,
                        // because the memo, the player and the views are only touched on the main
                        // thread.
                        val a = Xtream.abonnement(compte!!)
                        principal.post {
                            // The result is kept even when it is not used, for example if the
                            // activity is finishing or the player was replaced. A null result is
                            // kept too.
                            abonnementMemo = AbonnementMemo(compte.id, SystemClock.elapsedRealtime(), a)
                            // The verdict is applied only if this player is still the current one
                            // and the activity is not closing.
                            if (!isFinishing && lecteur === p) {
                                conclure(cause, codeHttp, motifSrv, refusNet, codecKO, chaine, a)
                            }
                        }
                    }.start()
                    return
                }

                conclure(cause, codeHttp, motifSrv, refusNet, codecKO, chaine, null)
            }

            /** Tire le verdict du refus et le fait appliquer. */
            private fun conclure(
                cause: MotifRefus.Cause, codeHttp: Int, motifSrv: String, refusNet: Boolean, codecKO: String,
                chaine: Chaine, abonnement: MotifRefus.Abonnement?,
            ) {
                val verdict = MotifRefus.verdict(cause, codeHttp, motifSrv, abonnement, refusNet, codecKO)
                // A final verdict is passed as `refusNet`, which leaves a state on screen instead
                // of retrying.
                rattraper(chaine, verdict.motif, refusNet = verdict.definitif)
            }
        })

        p.setMediaItem(MediaItem.fromUri(adresse(chaine)))
        p.prepare()
        p.playWhenReady = true

        // Le délai de garde d'un direct se règle sur ses démarrages passés.
        val compte = Comptes.actif(this)
        // For a direct with an active account, the guard delay comes from its past start times.
        // Otherwise it is 30000 ms.
        delaiGarde = if (chaine.nature == Nature.DIRECT && compte != null)
            Demarrages.delai(this, compte.id, CleChaine.de(chaine, compte.genre))
        else 30000L
        // The start time is taken after prepare. The first-image handler subtracts it to get the
        // start-up time it records.
        debutOuverture = SystemClock.elapsedRealtime()
        Log.i("evrorio-diag", "garde armée : $delaiGarde ms")
        armerGarde()
        Log.i("evrorio-diag", "lecture : ${chaine.nom} ${Session.rang + 1}/${Session.liste.size}")

        // A state left by a failed attempt is shown again under the info line of the new attempt.
        montrerBandeau(etat?.let { "${infos(chaine)}\n$it" } ?: infos(chaine), 4000)
    }

    /** Le bandeau d'informations : favori, nom, place — et l'heure. */
    private fun infos(c: Chaine): String {
        val compte = Comptes.actif(this)
        val etoile = if (compte != null && Favoris.estFavori(this, compte, c)) "★  " else ""
        val heure = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date())
        return "$etoile${c.nom}   ·   ${Session.rang + 1}/${Session.liste.size}   ·   $heure"
    }

    /** Un titre s'achève : dans une liste d'épisodes, on passe au suivant ; sinon on ferme. */
    private fun finDeTitre(c: Chaine) {
        noterPosition()
        // Moving to the next title happens only in an episode list and only if this was not the
        // last one. Otherwise the screen closes.
        if (Session.episodes && Session.rang + 1 < Session.liste.size) {
            Session.rang += 1
            // The next episode must pass the lock again, and it starts with no state and a full
            // retry budget.
            autorise = null
            etat = null
            essais = 0
            val suivante = chaine() ?: return
            Comptes.actif(this)?.let { Favoris.noterVue(this, it.id, suivante.nom) }
            ouvrir()
            // This comes after `ouvrir` so that it replaces the info banner that `ouvrir` shows.
            montrerBandeau("Au suivant   ·   ${suivante.nom}", 4000)
        } else {
            finish()
        }
    }

    /** Un direct réessaie (puis change de format) ; un refus net ou des essais épuisés laissent un état. */
    private fun rattraper(c: Chaine, motif: String, refusNet: Boolean = false) {
        attente.visibility = View.GONE
        principal.removeCallbacks(gardeImage)

        // A .ts opening that never produced an image goes back to HLS without using a retry. That
        // choice is saved for the channel.
        if (enTs && !imageRecue) {
            // Le .ts n'a rien donné : on revient au HLS et on le retient pour cette chaîne.
            enTs = false; pisteVoulue = -1
            Reglages.poserMultilingue(this, c.url, false)
            Log.i("evrorio-diag", "langues : .ts refusé ($motif), retour au HLS")
            avisApresImage = getString(R.string.langues_non_servies)
            // This is posted so that the reopen runs after the current listener callback returns,
            // rather than releasing the player from inside it.
            principal.post { if (!isFinishing) ouvrir() }
            return
        }

        if (c.nature != Nature.DIRECT) noterPosition()   // on se retire : on note où l'on était

        // Un direct qui n'a encore rien montré n'a droit qu'à deux essais.
        val max = if (c.nature == Nature.DIRECT && !dejaVue) 2
                  else Reglages.essais(this)

        // A final refusal is checked before the retry budget and never schedules a retry.
        if (refusNet) {
            poserEtat("${c.nom} — $motif.  ${issue(c)}")
            Log.i("evrorio-diag", "refus : $motif")
            return
        }
        if (essais < max) {
            essais++
            Log.i("evrorio-diag", "reprise $essais/$max : $motif")
            // Pour un direct, le premier essai passe au format de secours.
            if (c.nature == Nature.DIRECT && !formatDeSecours && !enTs) {
                formatDeSecours = true
                poserEtat("$motif — autre format ($essais/$max)…")
            } else poserEtat("$motif — nouvel essai ($essais/$max)…")
            principal.removeCallbacks(reprise)
            // `essais` has already been incremented, so the first retry asks for the delay of
            // attempt 1.
            principal.postDelayed(reprise, Reseau.delaiReprise(essais))
            return
        }
        // Les essais sont épuisés : l'état reste à l'écran.
        poserEtat("${c.nom} — $motif.  ${issue(c)}")
        Log.i("evrorio-diag", "echec : $motif")
    }

    /** Ce qu'il est encore possible de faire quand l'image ne revient pas. */
    private fun issue(c: Chaine): String =
        if (c.nature == Nature.DIRECT) "↑ ↓ pour zapper."
        else "Retour pour revenir à la liste."

    /** Le code HTTP du refus, ou 0. */
    private fun refusHttp(e: PlaybackException): Int =
        (e.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0

    /** Le motif que le serveur donne dans son en-tête de refus, ou "". */
    private fun motifServeur(e: PlaybackException): String {
        val reseau = e.cause as? HttpDataSource.InvalidResponseCodeException ?: return ""
        // Only the first value of the header is used. A blank value counts as no reason.
        return reseau.headerFields.entries.firstOrNull { it.key.equals("x-evrorio-refus", true) }?.value?.firstOrNull()?.takeIf { it.isNotBlank() } ?: ""
    }

    /** Classe l'erreur du lecteur. */
    private fun causeDe(e: PlaybackException, adresseKO: Boolean): MotifRefus.Cause = when {
        adresseKO -> MotifRefus.Cause.ADRESSE
        e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> MotifRefus.Cause.HTTP
        e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> MotifRefus.Cause.RESEAU
        e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
            e.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> MotifRefus.Cause.ILLISIBLE
        e.errorCode in ERREURS_DECODEUR -> MotifRefus.Cause.DECODEUR_DEFINITIF
        e.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> MotifRefus.Cause.DECODEUR_REJOUABLE
        else -> MotifRefus.Cause.AUTRE
    }

    /** Ce que l'appareil n'a pas su décoder, lu dans les messages de toute la chaîne des causes. */
    private fun codecLisible(e: PlaybackException): String {
        // The messages of the whole cause chain are joined with spaces, with a missing message
        // counted as empty. Lowercasing uses `Locale.ROOT` so matching does not depend on the
        // device language.
        val texte = buildString {
            var t: Throwable? = e
            while (t != null) {
                append(' ')
                append(t.message ?: "")
                t = t.cause
            }
        }.lowercase(Locale.ROOT)
        return when {
            "hevc" in texte || "hvc1" in texte || "hev1" in texte -> "la vidéo HEVC de cette chaîne"
            "mpeg-l2" in texte || "mp2" in texte -> "le son MP2 de cette chaîne"
            "eac3" in texte || "e-ac-3" in texte -> "le son Dolby E-AC-3 de cette chaîne"
            "ac3" in texte || "ac-3" in texte -> "le son Dolby AC-3 de cette chaîne"
            "dts" in texte -> "le son DTS de cette chaîne"
            // An audio output failure with no codec named is reported as a sound problem.
            e.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "le son de cette chaîne"
            else -> "l'image de cette chaîne"
        }
    }

    private fun montrerBandeau(texte: String, duree: Long) {
        Log.i("evrorio-diag", "bandeau : ${texte.replace('\n', ' ')}")
        bandeau.text = texte
        bandeau.visibility = View.VISIBLE
        principal.removeCallbacks(cacherBandeau)
        principal.postDelayed(cacherBandeau, duree)
    }

    /** Passe à la chaîne voisine, ou dit pourquoi on ne peut pas. */
    private fun zapper(pas: Int) {
        val suivante = Navigation.suivante(Session.rang, pas, Session.liste.size, false)
        suivante.motif?.let { Log.i("evrorio-diag", "zapping : $it") }
        // At either end of the list, or with one channel, the rank stays unchanged and only a
        // message is shown.
        when (suivante.motif) {
            "premiere_chaine" -> { montrerBandeau(getString(R.string.premiere_chaine), 3000); return }
            "une_seule_chaine" -> { montrerBandeau(getString(R.string.une_seule_chaine), 3000); return }
            "derniere_chaine" -> { montrerBandeau(getString(R.string.derniere_chaine), 3000); return }
        }
        // The current rank becomes the previous one before moving, so the last-channel key can
        // come back here.
        Session.precedent = Session.rang
        Session.rang = suivante.rang
        changerDeChaine()
    }

    /** Retourne à la chaîne vue juste avant, ou dit qu'il n'y en a pas. */
    private fun precedente() {
        val pre = Session.precedent
        // An out-of-range previous rank, or one equal to the current rank, means there is nowhere
        // to go back to.
        if (pre !in Session.liste.indices || pre == Session.rang) {
            montrerBandeau(getString(R.string.pas_de_precedente), 3000); return
        }
        Session.precedent = Session.rang
        Session.rang = pre
        changerDeChaine()
    }

    /** Le numéro tapé chiffre par chiffre ; on y va après un temps sans nouveau chiffre. */
    private var numero = ""
    private val allerAuNumero = Runnable {
        // Empty or unparsable input becomes 0. That is out of range, so it shows the "no such
        // channel" message.
        val cible = numero.toIntOrNull() ?: 0
        numero = ""
        numeroVue.visibility = View.GONE
        Log.i("evrorio-diag", "numero : $cible")
        if (cible in 1..Session.liste.size) {
            // Numbers are 1-based, and for example 12 maps to rank 11. Typing the current
            // channel's number does nothing.
            val rang = cible - 1
            if (rang != Session.rang) { Session.precedent = Session.rang; Session.rang = rang; changerDeChaine() }
        } else {
            montrerBandeau("Pas de chaîne n° $cible dans cette liste (${Session.liste.size} chaînes).", 4000)
        }
    }

    private fun taperChiffre(chiffre: Int) {
        // At most 5 digits (99999), so `toIntOrNull` cannot overflow.
        if (numero.length >= 5) return
        numero += chiffre
        numeroVue.text = "${numero}_"
        numeroVue.visibility = View.VISIBLE
        principal.removeCallbacks(allerAuNumero)
        // Each digit restarts the 1500 ms wait, and the jump happens after the last one.
        principal.postDelayed(allerAuNumero, 1500)
    }

    private lateinit var panneauListe: View
    private lateinit var listeChaines: RecyclerView
    private lateinit var titreListe: TextView
    private lateinit var numeroVue: TextView

    /**
     * Le sélecteur de chaînes sans quitter la lecture, ouvert sur la chaîne en cours.
     */
    private fun ouvrirListe() {
        // The list needs at least two channels.
        if (Session.liste.size <= 1) {
            montrerBandeau(getString(R.string.une_seule_chaine), 3000); return
        }
        panneauListe.visibility = View.VISIBLE
        titreListe.text = compterChaines(Session.liste.size)

        val compte = Comptes.actif(this)
        listeChaines.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = Session.liste.size
            override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
                val v = LayoutInflater.from(p.context).inflate(R.layout.item_direct, p, false)
                return LigneChaine(v)
            }
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
                val chaine = Session.liste[i]
                val ligne = h.itemView
                ligne.findViewById<TextView>(R.id.c_numero).text = (i + 1).toString()

                // Une chaîne verrouillée montre un cadenas à la place de son logo.
                val bloquee = Session.verrouillee || Parental.verrouillee(this@LecteurActivity, chaine, compte?.genre)
                ligne.findViewById<TextView>(R.id.c_nom).text = if (bloquee) CADENAS + chaine.nom else chaine.nom
                val dessin = ligne.findViewById<TextView>(R.id.c_repli)
                dessin.text = if (bloquee) "🔒" else Images.abrege(chaine.nom)
                Images.charger(ligne.findViewById<ImageView>(R.id.c_logo), if (bloquee) null else chaine.logo, dessin)
                ligne.findViewById<View>(R.id.c_marque).visibility =
                    if (compte == null || !Favoris.estFavori(this@LecteurActivity, compte, chaine)) View.GONE else View.VISIBLE
                ligne.setOnClickListener {
                    // The position is read when the click happens, not the index bound earlier, so
                    // it follows the holder's current place.
                    val choisi = h.bindingAdapterPosition
                    fermerListe()
                    if (choisi != Session.rang) { Session.precedent = Session.rang; Session.rang = choisi; changerDeChaine() }
                }
                // Gauche referme la liste ; droite ne mène nulle part.
                ligne.setOnKeyListener { _, code, e ->
                    when {
                        code == KeyEvent.KEYCODE_DPAD_LEFT && e.action == KeyEvent.ACTION_DOWN -> { fermerListe(); true }
                        // Right is consumed so focus cannot leave the list on that side.
                        code == KeyEvent.KEYCODE_DPAD_RIGHT -> true
                        else -> false
                    }
                }
            }
        }
        // On s'installe sur la chaîne en cours, et le focus avec.
        val gestionnaire = listeChaines.layoutManager as LinearLayoutManager
        // The current channel is placed 200 px below the top so that channels above it stay
        // visible.
        gestionnaire.scrollToPositionWithOffset(Session.rang, 200)
        listeChaines.post {
            gestionnaire.findViewByPosition(Session.rang)?.requestFocus() ?: listeChaines.requestFocus()
        }
        Log.i("evrorio-diag", "liste : ouverte sur ${Session.rang + 1}")
    }

    private fun fermerListe() {
        panneauListe.visibility = View.GONE
        // The adapter is dropped on close. Its row click and key listeners go with it.
        listeChaines.adapter = null
        Log.i("evrorio-diag", "liste : fermée")
    }

    /**
     * Grouping follows the French locale. 0 and 1 take the singular, and any larger count the
     * plural.
     */
    private fun compterChaines(nombre: Int) =
        "${"%,d".format(Locale.FRANCE, nombre)} ${if (nombre > 1) "chaînes" else "chaîne"}"

    private fun changerDeChaine() {
        principal.removeCallbacks(reprise)
        autorise = null; etat = null
        // A new channel starts clean. Retries, the fallback format, the pending audio track and
        // delayed notices all reset, and .ts depends only on the channel's saved setting.
        essais = 0; dejaVue = false; formatDeSecours = false; pisteVoulue = -1; avisApresImage = null
        enTs = chaine()?.let { multilingue(it) } ?: false
        chaine()?.let { nouvelle -> Comptes.actif(this)?.let { Favoris.noterVue(this, it.id, nouvelle.nom) } }
        ouvrir()
    }

    /** Affiche le temps restant d'une coupure publicitaire, vérifié toutes les demi-secondes. */
    private val veillerCoupure = object : Runnable {
        override fun run() {
            val player = lecteur
            if (player != null && player.isPlaying) {
                // Les coupures sont notées en temps de période, où glisse la fenêtre d'un direct.
                val fenetre = player.currentTimeline.takeUnless { it.isEmpty }?.getWindow(
                    player.currentMediaItemIndex, androidx.media3.common.Timeline.Window())?.positionInFirstPeriodMs ?: 0L
                val restant = pubs.resteA(player.currentPosition + fenetre)
                if (restant > 0) {
                    // This rounds up to whole seconds, so 1001 ms shows as 2 s. Above 180 s the
                    // text has no duration.
                    val s = ((restant + 999) / 1000).toInt()
                    coupure.text = if (s in 1..180) getString(R.string.pub_en_cours, "$s s")
                                   else getString(R.string.pub_en_cours_sans_duree)
                    coupure.visibility = View.VISIBLE
                } else coupure.visibility = View.GONE
            }
            // The loop always reposts, even when paused or with no player. It stops only when the
            // handler's callbacks are removed.
            principal.postDelayed(this, 500)
        }
    }

    /** Le bandeau se cache, sauf s'il reste un état à montrer. */
    private val cacherBandeau = Runnable {
        // When a state is pending, the banner goes back to it instead of hiding.
        etat?.let { this.bandeau.text = it } ?: run { this.bandeau.visibility = View.GONE }
    }

    /** Aucune image dans le délai de garde : on rattrape. */
    private val gardeImage = Runnable {
        val c = chaine() ?: return@Runnable
        // The guard gives up if the player is showing an image when it fires.
        if (lecteur?.playbackState == Player.STATE_READY) return@Runnable
        // This is integer division, so 12500 ms is reported as 12 s.
        val secondes = delaiGarde / 1000
        Incidents.noter(this, "aucune image en $secondes s", "lecteur android")
        Log.i("evrorio-diag", "garde : aucune image en $secondes s")
        rattraper(c, "aucune image reçue en $secondes s")
    }

    /** Le nouvel essai programmé par [rattraper]. */
    private val reprise = Runnable { if (!isFinishing) ouvrir() }

    override fun retour() {
        if (panneauListe.visibility == View.VISIBLE) { fermerListe(); return }
        super.retour()
    }

// ═════════════════════════════════════════════════════════════════════════════════════════════
// Télécommande
// ═════════════════════════════════════════════════════════════════════════════════════════════

    override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
        val canal = chaine()

        // Liste ouverte : les flèches y naviguent.
        if (panneauListe.visibility == View.VISIBLE &&
            (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN ||
             code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // With the list open, the arrows go to the focused list rows instead of zapping or
            // seeking.
            return super.onKeyDown(code, e)
        }

        // CENTRE/ENTRÉE : suivis pour reconnaître l'appui long.
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) e.startTracking()

        // En direct, les flèches zappent ; sur un film, elles se déplacent dans le temps.
        val direct = canal?.nature == Nature.DIRECT
        return when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> { if (direct) zapper(-1) else sauter(60000); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { if (direct) zapper(1) else sauter(-60000); true }
            KeyEvent.KEYCODE_CHANNEL_UP -> { if (direct) zapper(1) else sauter(60000); true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { if (direct) zapper(-1) else sauter(-60000); true }
            KeyEvent.KEYCODE_MEDIA_NEXT -> { zapper(1); true }
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { zapper(-1); true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_LAST_CHANNEL -> {
                // On a film, Left jumps back 10 s. On a direct, Left and the last-channel key both
                // return to the previous channel, and the last-channel key always does.
                if (!direct && code != KeyEvent.KEYCODE_LAST_CHANNEL) sauter(-10000) else precedente()
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (direct) ouvrirListe() else sauter(10000); true }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9, in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                if (direct) {
                    // Numpad key codes come after `KEYCODE_9`, so the first test picks numpad keys
                    // and the second picks the top row.
                    taperChiffre(if (code >= KeyEvent.KEYCODE_NUMPAD_0) code - KeyEvent.KEYCODE_NUMPAD_0 else code - KeyEvent.KEYCODE_0)
                    true
                } else super.onKeyDown(code, e)
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                lecteur?.let { p ->
                    if (p.isPlaying) { p.pause(); montrerBandeau("Pause   ·   ${Reprise.duree(p.currentPosition)}", 3000) }
                    else p.play()
                }
                true
            }
            // OK is only consumed on key down. What it does happens on key up (`onKeyUp`).
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> true
            KeyEvent.KEYCODE_BOOKMARK, KeyEvent.KEYCODE_STAR -> { marquerFavori(); true }
            else -> super.onKeyDown(code, e)
        }
    }

    /** Bascule la chaîne courante en favori et le dit. */
    private fun marquerFavori(): Boolean {
        val c = chaine() ?: return false
        val compte = Comptes.actif(this) ?: return false
        val desormais = Favoris.basculer(this, compte, c)
        // The local toggle comes first. Its new value is what gets pushed to sync.
        SyncFavoris.pousserDetache(compte, c.nom, desormais)
        montrerBandeau(c.nom + getString(if (desormais) R.string.ajoute_favoris else R.string.retire_favoris), 3000)
        return true
    }

    override fun onKeyLongPress(code: Int, e: KeyEvent): Boolean =
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) marquerFavori()
        else super.onKeyLongPress(code, e)

    /**
     * OK relâché : les options si les informations sont déjà affichées, sinon les informations.
     */
    override fun onKeyUp(code: Int, e: KeyEvent): Boolean {
        if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER) return super.onKeyUp(code, e)
        // After a long press has already toggled the favorite, the release does nothing more.
        if (e.flags and KeyEvent.FLAG_CANCELED_LONG_PRESS != 0) return true   // le favori est passé par là
        if (!::options.isInitialized || options.prolongerSiAverti()) return true
        val c = chaine() ?: return true
        // A first OK shows the info line. A second OK while it is showing, with no state, opens
        // the options.
        if (bandeau.visibility == View.VISIBLE && etat == null) options.ouvrir()
        else montrerBandeau(infos(c) + "\n" + getString(R.string.ok_options), 5000)
        return true
    }

    /**
     * Only the first key down is handled here, once the options exist. Key ups, auto-repeats and
     * keys on a screen with no channel go through the normal path.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean =
        if (e.action != KeyEvent.ACTION_DOWN || e.repeatCount != 0 || !::options.isInitialized) super.dispatchKeyEvent(e)
        else when (e.keyCode) {
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_SETTINGS -> { options.ouvrir(); true }
            // Audio et sous-titres ont leurs touches à eux.
            KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> { options.choisirAudio(); true }
            KeyEvent.KEYCODE_CAPTIONS -> { options.choisirSousTitres(); true }
            else -> super.dispatchKeyEvent(e)
        }

    override fun onPause() {
        super.onPause()
        // When closing, the position is saved and the player released right away, without waiting
        // for `onDestroy`.
        if (isFinishing) { noterPosition(); principal.removeCallbacksAndMessages(null); if (::vue.isInitialized) vue.player = null; lecteur?.release(); lecteur = null }
    }

    /**
     * When the screen is hidden, the position is saved and playback paused. The player is kept for
     * a return.
     */
    override fun onStop() { super.onStop(); noterPosition(); lecteur?.pause() }

    override fun onDestroy() {
        super.onDestroy()
        principal.removeCallbacksAndMessages(null)
        // `onCreate` can stop before these are set (blocked licence, no channel), hence the
        // checks.
        if (::options.isInitialized) options.liberer()
        if (::vue.isInitialized) vue.player = null
        lecteur?.release()
        lecteur = null
    }

    /** Le dernier état d'abonnement vérifié, pour ne pas le redemander trop souvent. */
    private class AbonnementMemo(val compte: String, val quand: Long, val etat: MotifRefus.Abonnement?)
}
