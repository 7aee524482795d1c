package tv.evrorio

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.MissingResourceException

/**
 * Le panneau « Options » du lecteur. Il ne touche au lecteur que par son unique
 * accès [lecteur] ; ce qu'il lâche hors du lecteur (message, fermeture, relance)
 * passe par des rappels.
 */
class OptionsLecteur(
    /** L'activité : parent des boîtes (AlertDialog). */
    private val act: AppCompatActivity,
    /** Le lecteur. Null = pas encore prêt. */
    private val lecteur: () -> ExoPlayer?,
    /** La vue, pour le format d'image. */
    private val vue: PlayerView,
    /** Message à l'écran (texte, durée d'affichage en ms). */
    private val dire: (String, Long) -> Unit,
    /** Lignes « infos techniques » sur le flux, mises en forme par l'activité. */
    private val infosFlux: () -> List<String>,
    /** Fermer le lecteur (minuteur de veille écoulé). */
    private val quitter: () -> Unit,
    /** L'adresse HLS brute du flux courant, pour relire sa table de langues.
     *  Null hors HLS. */
    private val hlsCourant: () -> String? = { null },
    /** Relancer la chaîne en .ts vers une langue et une piste. Sert pour les
     *  langues que la table du flux déclare mais que le lecteur ne montre pas. */
    private val relancerEnTs: (String, Int) -> Unit = { _, _ -> },
    /** La chaîne en cours, pour le contrôle parental. Null = aucune. */
    private val enCours: () -> Chaine? = { null },
    /** Le genre courant, pour la clé de verrouillage de la chaîne. */
    private val genre: () -> Genre? = { null },
    /** Vrai pour des épisodes : pas de verrou de rubrique. */
    private val episodes: () -> Boolean = { false },
    /** Rappel après un changement de verrou, avec la chaîne en cours. */
    private val codeDonne: (Chaine) -> Unit = {}
) {
    companion object {
        private val FORMATS = arrayOf("ajusté", "plein écran", "zoom")

        /** Les mêmes formats, avec le détail à l'écran. */
        private val FORMATS_DETAIL = arrayOf(
            "Ajusté — l'image entière, bandes noires si besoin",
            "Plein écran — l'image étirée à l'écran",
            "Zoom — l'écran rempli, les bords rognés"
        )

        /**
         * table ISO 639-2 (3 lettres) → code ISO 639-1 (2 lettres), lue dans le
         * système. Les codes « bibliographiques » (fre, ger…) que le système ne
         * donne pas sont ajoutés à la main.
         */
        private val TROIS: HashMap<String, String> by lazy {
            val table = HashMap<String, String>()
            for (iso2 in Locale.getISOLanguages()) {
                // isO3Language may throw for some codes. Those give "" and are left out of the
                // table.
                val iso3 = try { Locale(iso2).isO3Language } catch (_: MissingResourceException) { "" }
                if (iso3.isNotEmpty()) table[iso3] = iso2
            }
            // Added after the loop, so these 3-letter bibliographic codes map to the same 2-letter
            // codes as the terminology codes ("fre" and "fra" both give "fr").
            table["fre"] = "fr"; table["ger"] = "de"; table["dut"] = "nl"
            table["chi"] = "zh"; table["per"] = "fa"; table["cze"] = "cs"
            table["gre"] = "el"; table["rum"] = "ro"; table["slo"] = "sk"; table["alb"] = "sq"
            table
        }

        /**
         * Le nom lisible d'un code de langue, en français (« fr », « fre », « fra »,
         * « en-US »…). Code absent ou « und » = rien à montrer, on laisse le repli
         * habituel. Langue inconnue du système = le code tel quel.
         */
        fun langue(code: String?): String? {
            val brut = code?.takeIf { it.isNotBlank() } ?: return null
            if (brut == "und") return null
            // "en-US" becomes "en"; "FRE" becomes "fre" and then "fr" through TROIS.
            var iso = brut.lowercase(Locale.ROOT).substringBefore('-')
            if (iso.length == 3) iso = TROIS[iso] ?: iso
            val nom = Locale(iso).getDisplayLanguage(Locale.FRENCH)
            // When the system knows no name, getDisplayLanguage returns the code itself. The
            // original code is then returned as given, e.g. "en-US" rather than "en".
            if (nom.isBlank() || nom.equals(iso, ignoreCase = true)) return brut
            return nom.replaceFirstChar { it.titlecase(Locale.FRENCH) }
        }
    }

    /** Une piste du flux, dans une forme simple où elle nomme ce qu'elle est. */
    private data class Piste(
        val groupe: Tracks.Group,
        val index: Int,
        val nom: String,
        val langue: String?,
        val choisie: Boolean
    )

    // ------------------------------------------------------------------ panneau

    fun ouvrir() {
        /**
         * Without a player, only the parental lines can be offered, and no dialog is shown if
         * there are none.
         */
        val p = lecteur() ?: run {
            // lecteur pas encore prêt : seules les lignes du contrôle parental
            val l = lignesParentales()
            if (l.isNotEmpty()) {
                AlertDialog.Builder(act)
                    .setTitle("Options")
                    .setItems(l.map { it.first }.toTypedArray()) { _, i -> l[i].second() }
                    .show()
            }
            return
        }
        val audio = pistes(p, C.TRACK_TYPE_AUDIO)
        val texte = pistes(p, C.TRACK_TYPE_TEXT)
        val nomAudio = audio.firstOrNull { it.choisie }?.nom ?: "—"
        /**
         * Tells apart "no subtitles in this stream" from "subtitles present but none selected".
         */
        val nomTexte = texte.firstOrNull { it.choisie }?.nom ?: if (texte.isEmpty()) "aucun dans ce flux" else "désactivés"

        val rubriques = mutableListOf<Pair<String, () -> Unit>>(
            "Audio : $nomAudio${if (audio.size > 1) "   (${audio.size} pistes)" else ""}" to { choisirAudio() },
            "Sous-titres : $nomTexte" to { choisirSousTitres() },
            "Format d'image : ${FORMATS[formatCourant()]}" to { choisirFormat() },
            "Mise en veille : ${if (finVeille > 0) "dans ${minutesRestantes()} min" else "désactivée"}" to { choisirVeille() },
            "Infos techniques" to { montrerInfos() }
        )
        // Contrôle parental : verrouiller cette chaîne ou sa rubrique
        rubriques += lignesParentales()
        journal("ouvert")
        AlertDialog.Builder(act)
            .setTitle("Options")
            .setItems(rubriques.map { it.first }.toTypedArray()) { _, i -> rubriques[i].second() }
            .show()
    }

    /**
     * Le contrôle parental depuis le lecteur : verrouiller / déverrouiller cette
     * chaîne, ou sa rubrique. L'état (verrouillée ou non, actif ou non)
     * conditionne le libellé ET l'action. Vide = ne rien afficher.
     */
    private fun lignesParentales(): List<Pair<String, () -> Unit>> {
        val enCours = enCours() ?: return emptyList()
        // Contrôle parental désactivé → le dire, plutôt que d'offrir un réglage
        // qui ne fera rien tant qu'il ne sera pas activé dans les Paramètres.
        if (!Parental.actif(act)) {
            return listOf(
                "Verrouiller cette chaîne…" to {
                    AlertDialog.Builder(act)
                        .setTitle("Contrôle parental")
                        .setMessage("Activez d'abord le contrôle parental : Paramètres › Contrôle parental.")
                        .setPositiveButton("Fermer", null)
                        .show()
                }
            )
        }
        // contenu adulte : toujours verrouillé, rien à régler ; on l'indique seulement
        if (Parental.estAdulte(enCours)) {
            return listOf(
                "Verrouillée : contenu adulte" to {
                    dire(
                        "Contenu adulte : toujours verrouillé tant que le contrôle parental est actif.",
                        4_000
                    )
                })
        }
        // sans genre courant, rien à proposer
        val unGenre = genre() ?: return emptyList()
        val lignes = mutableListOf<Pair<String, () -> Unit>>()

        // la chaîne en cours
        val cleChaine = CleChaine.de(enCours, unGenre)
        val chaineVerrouillee = Parental.verrouilleeALaMain(act, cleChaine)
        val mot = if (enCours.nature == Nature.DIRECT) "cette chaîne" else "ce titre"
        // The label and the action both come from the same chaineVerrouillee: a locked key offers
        // unlocking, and the reverse.
        lignes += (if (chaineVerrouillee) "Déverrouiller " else "Verrouiller ") + mot to { changerVerrou(cleChaine, enCours.nom, !chaineVerrouillee) }

        // ou sa rubrique : verrouiller/déverrouiller un groupe entier d'un geste.
        // Pas pour des épisodes.
        if (!episodes() && enCours.groupe.isNotBlank()) {
            val cleGroupe = Parental.cleRubrique(enCours.groupe)
            val rubriqueVerrouillee = Parental.verrouilleeALaMain(act, cleGroupe)
            lignes += (if (rubriqueVerrouillee) "Déverrouiller la rubrique « " else "Verrouiller la rubrique « ") +
                enCours.groupe + " »" to { changerVerrou(cleGroupe, "Rubrique « ${enCours.groupe} »", !rubriqueVerrouillee) }
        }
        return lignes
    }

    /** (Dé)verrouille une clé après confirmation du code parental. */
    private fun changerVerrou(cle: String, nom: String, verrouiller: Boolean) {
        DemandeCode.demander(
            act,
            (if (verrouiller) "Verrouiller « " else "Déverrouiller « ") + nom + " ».",
            {
                // nommé pour la liste des verrouillages
                Parental.nommer(act, cle, nom)
                Parental.verrouiller(act, cle, verrouiller)
                // The current channel is read again at confirmation time, not captured when the
                // menu was built.
                enCours()?.let { codeDonne(it) }
                journal((if (verrouiller) "verrouillé : " else "déverrouillé : ") + nom)
                dire(
                    if (verrouiller) "Verrouillé : $nom. Le code sera demandé à chaque lecture."
                    else "Déverrouillé : $nom.", 4_000
                )
            },
            {}
        )
    }

    private fun journal(message: String): Int = Log.i("evrorio-diag", "options : $message")

    private fun pistes(p: ExoPlayer, type: Int): List<Piste> {
        val liste = mutableListOf<Piste>()
        for (groupe in p.currentTracks.groups) {
            if (groupe.type != type) continue
            for (i in 0 until groupe.length) {
                // Unsupported tracks are skipped. Piste.index is therefore the index in the group,
                // not the position in the list.
                if (!groupe.isTrackSupported(i)) continue
                val format: Format = groupe.getTrackFormat(i)
                liste += Piste(
                    groupe = groupe,
                    index = i,
                    nom = nomPiste(format, liste.size + 1, type),
                    langue = format.language,
                    choisie = groupe.isTrackSelected(i)
                )
            }
        }
        // deux pistes sous le même nom : on ajoute les canaux et le rang dans la liste pour
        // les distinguer, seulement pour les noms en doublon
        val enDoublon = liste.groupBy { it.nom }.filterValues { it.size > 1 }.keys
        return liste.mapIndexed { n, it ->
            if (it.nom !in enDoublon) return@mapIndexed it
            val format = it.groupe.getTrackFormat(it.index)
            it.copy(nom = "${it.nom} · ${canaux(format.channelCount)} · ${n + 1}")
        }
    }

    private fun nomPiste(f: Format, n: Int, type: Int): String {
        val libelle = f.label?.takeIf { it.isNotBlank() } ?: langue(f.language)
        val base = libelle ?: (if (type == C.TRACK_TYPE_AUDIO) "Piste " else "Sous-titres ") + n
        // les canaux au-delà de la stéréo, seulement pour l'audio
        if (type == C.TRACK_TYPE_AUDIO && f.channelCount > 2) return base + " · " + canaux(f.channelCount)
        return base
    }

    private fun canaux(n: Int): String = when (n) {
        // Zero or negative (unknown channel count) shows "?".
        1 -> "mono"; 2 -> "stéréo"; 6 -> "5.1"; 8 -> "7.1"; else -> if (n > 0) "$n canaux" else "?"
    }

    /**
     * Le choix de la piste audio. Pour un flux HLS, la table du flux est relue :
     * les langues qu'elle déclare et que le lecteur ne montre pas sont ajoutées
     * à la liste, et les choisir relance la chaîne en .ts.
     */
    fun choisirAudio() {
        val p = lecteur() ?: return
        val visibles = pistes(p, C.TRACK_TYPE_AUDIO)
        val url = hlsCourant()
        // hors HLS : pas de table à relire
        if (url == null) { montrerAudio(p, visibles, emptyList(), null); return }

        dire("Recherche des langues du flux…", 2_500)
        // Tied to the activity's lifecycle: the read is cancelled if the activity is destroyed.
        act.lifecycleScope.launch {
            // The table is read on the IO dispatcher. Any exception is turned into a reason, and
            // the player's own tracks are still shown.
            val (declarees, souci) = withContext(Dispatchers.IO) {
                try {
                    LanguesDuFlux.lire(act, url) to null
                } catch (e: Exception) {
                    // table illisible : on garde ce que le lecteur montre, avec le motif
                    null to Reseau.motif(e)
                }
            }
            if (declarees != null) {
                journal("table du flux : ${declarees.size} piste(s) audio " +
                    declarees.joinToString(",") { "${it.langue.ifEmpty { "?" }}/${it.codec}" })
            } else journal("table du flux illisible : $souci")
            // les langues déjà visibles, sans la précision ajoutée aux doublons
            val connues = visibles.map { it.nom.substringBefore(" · ") }.toSet()
            val manquantes = mutableListOf<Pair<String, Pair<String, Int>>>()
            // Missing languages are sought only when the table declares more audio tracks than the
            // player shows. The index i is the track's position in the declared table, and it is
            // what relancerEnTs receives.
            if (declarees != null && declarees.size > visibles.size) declarees.forEachIndexed { i, piste ->
                val libelle = langue(piste.langue)
                // langue déjà visible : rien à ajouter ; sans nom, seules les
                // pistes au-delà des visibles comptent
                if (libelle != null && libelle in connues) return@forEachIndexed
                // An unnamed declared track within the first visibles.size positions is taken to
                // be one already shown; only the extra ones are offered as "Piste n".
                if (libelle == null && i < visibles.size) return@forEachIndexed
                manquantes += (libelle ?: "Piste ${i + 1}") + " · ${piste.codec} — relance la chaîne" to
                    (piste.langue to i)
            }

            // si le lecteur a changé entre-temps, ses pistes ne valent plus rien :
            // on s'arrête
            val enCours = lecteur() ?: return@launch
            // The table is read off the main thread, so the player may have been replaced or
            // released meanwhile; the groups held in visibles belong to p, so the list is shown
            // only if that same instance is still current.
            if (enCours !== p) return@launch
            montrerAudio(p, visibles, manquantes, souci)
        }
    }

    private fun montrerAudio(
        p: ExoPlayer,
        visibles: List<Piste>,
        manquantes: List<Pair<String, Pair<String, Int>>>,
        souci: String?
    ) {
        // Also reached when the table could not be read and the player shows no audio track.
        if (visibles.isEmpty() && manquantes.isEmpty()) {
            dire("Aucune piste audio dans ce flux.", 3_000)
            return
        }
        // les pistes du lecteur d'abord, puis les langues manquantes
        val libelles = visibles.map { it.nom } + manquantes.map { it.first }
        val titre = when {
            souci != null -> "Audio — autres langues : vérification impossible ($souci)"
            else -> "Audio"
        }
        AlertDialog.Builder(act)
            .setTitle(titre)
            .setSingleChoiceItems(
                libelles.toTypedArray(),
                visibles.indexOfFirst { it.choisie }
            ) { dialog, i ->
                if (i >= visibles.size) {
                    // langue absente du lecteur : on relance la chaîne en .ts vers elle
                    val (langue, index) = manquantes[i - visibles.size].second
                    journal("audio → ${manquantes[i - visibles.size].first} (relance en .ts)")
                    dialog.dismiss(); relancerEnTs(langue, index)
                } else visibles[i].let { piste ->
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .setOverrideForType(
                            TrackSelectionOverride(piste.groupe.mediaTrackGroup, piste.index)
                        ).build()
                    // A null track language is stored as "".
                    Reglages.poserLangueAudio(act, piste.langue.orEmpty())
                    journal("audio → ${piste.nom}")
                    dire("Audio : ${piste.nom}", 3_000)
                    dialog.dismiss()
                }
            }.show()
    }

    fun choisirSousTitres() {
        val p = lecteur() ?: return
        val pistes = pistes(p, C.TRACK_TYPE_TEXT)
        if (pistes.isEmpty()) { dire("Pas de sous-titres dans ce flux.", 3_000); return }
        val libelles = listOf("Désactivés") + pistes.map { it.nom }
        // Position 0 is "Désactivés", so track k is at k + 1. With no track selected, -1 becomes 0
        // and "Désactivés" is checked.
        val actuelle = pistes.indexOfFirst { it.choisie }.let { if (it < 0) 0 else it + 1 }
        AlertDialog.Builder(act)
            .setTitle("Sous-titres")
            .setSingleChoiceItems(libelles.toTypedArray(), actuelle) { dialog, i ->
                val params = p.trackSelectionParameters.buildUpon()
                if (i == 0) {
                    // Disabling the whole text type leaves any earlier override in place while no
                    // text track is rendered.
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    // mémorisé : « aucun sous-titre »
                    Reglages.poserSousTitres(act, "off")
                } else {
                    val piste = pistes[i - 1]
                    // The type is re-enabled explicitly, since an earlier "Désactivés" may have
                    // disabled it.
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(piste.groupe.mediaTrackGroup, piste.index))
                    // on mémorise le code de langue de la piste choisie
                    Reglages.poserSousTitres(act, piste.langue.orEmpty())
                }
                p.trackSelectionParameters = params.build()
                journal("sous-titres → ${libelles[i]}")
                dire("Sous-titres : ${libelles[i].lowercase(Locale.FRENCH)}", 3_000)
                dialog.dismiss()
            }.show()
    }

    // --------------------------------------------------------------- format d'image

    private fun formatCourant(): Int = Reglages.formatImage(act).coerceIn(0, MODES.size - 1)

    // The order must match FORMATS and FORMATS_DETAIL: the index chosen in the dialog is stored
    // and then used to read all three arrays.
    private val MODES = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,     // ajusté  — tout voir
        AspectRatioFrameLayout.RESIZE_MODE_FILL,    // plein écran — étiré
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM     // zoom    — remplit, rogne
    )

    fun appliquerFormat() { vue.resizeMode = MODES[formatCourant()] }

    private fun choisirFormat() {
        AlertDialog.Builder(act)
            .setTitle("Format d'image")
            .setSingleChoiceItems(FORMATS_DETAIL, formatCourant()) { dialog, i ->
                Reglages.poserFormatImage(act, i)
                appliquerFormat()
                journal("format → ${FORMATS[i]}")
                dire("Format d'image : ${FORMATS[i]}", 3_000); dialog.dismiss()
            }.show()
    }

    // ------------------------------------------------------------- minuteur de veille

    private var dureeVeille = 0L
    private var finVeille = 0L
    private var averti = false
    // Handler on the main looper: the warning and the stop run on the UI thread, where dire and
    // quitter are called.
    private val principal = Handler(Looper.getMainLooper())
    private val avertir = Runnable {
        averti = true
        journal("veille : avertissement")
        dire("Mise en veille dans 1 minute — OK pour prolonger.", 60_000)
    }
    private val arreter = Runnable {
        journal("veille : arrêt")
        // Cleared before quitter() so that the timer reads as off from here on.
        finVeille = 0
        quitter()
    }

    // Rounds up and never shows less than 1. With 29 min 10 s left: 1 750 000 / 60 000 = 29, plus
    // 1 gives 30. With 40 s left: 0 + 1 = 1.
    private fun minutesRestantes(): Long = ((finVeille - SystemClock.elapsedRealtime()) / 60_000 + 1).coerceAtLeast(1)

    private fun choisirVeille() {
        val minutes = intArrayOf(0, 30, 60, 90, 120)
        val libelles = arrayOf("Désactivée", "Dans 30 min", "Dans 1 h", "Dans 1 h 30", "Dans 2 h")
        AlertDialog.Builder(act)
            .setTitle("Mise en veille")
            .setItems(libelles) { _, i ->
                armerVeille(minutes[i] * 60_000L)
                journal("veille → ${libelles[i]}")
                dire(if (i == 0) "Mise en veille désactivée." else "Mise en veille ${libelles[i].lowercase(Locale.FRENCH)}.", 3_000)
            }.show()
    }

    fun armerVeille(duree: Long) {
        // Both runnables are removed before anything else. Rearming or disabling can then never
        // leave an older warning or stop pending next to the new ones.
        principal.removeCallbacks(avertir); principal.removeCallbacks(arreter)
        averti = false
        dureeVeille = duree
        // A zero or negative duration only disables the timer. finVeille = 0 is what the menu and
        // prolongerSiAverti read as "off".
        if (duree <= 0) { finVeille = 0; return }
        finVeille = SystemClock.elapsedRealtime() + duree
        // The warning fires one minute before the stop. For 30 min that is 29 min; for a duration
        // under one minute it fires at once.
        principal.postDelayed(avertir, (duree - 60_000).coerceAtLeast(0)) // une minute avant
        principal.postDelayed(arreter, duree)
    }

    /** OK pendant l'avertissement : on prolonge du temps choisi. Sinon, non consommé. */
    fun prolongerSiAverti() : Boolean {
        // averti stays true from the warning until the next armerVeille. After the stop, finVeille
        // is 0, so a late OK is not consumed.
        if (!averti || finVeille == 0L) return false
        armerVeille(dureeVeille)
        journal("veille : prolongée")
        dire("Mise en veille repoussée de ${dureeVeille / 60_000} min.", 3_000)
        return true
    }

    /** Annule l'horloge de veille (à la fermeture du lecteur). */
    fun liberer() = principal.removeCallbacksAndMessages(null)

    // ----------------------------------------------------------- infos techniques

    private fun montrerInfos() {
        val p = lecteur() ?: return
        val video = p.videoFormat
        val audio = p.audioFormat
        val l = mutableListOf<String>()
        l += "Image : " + (video?.let { listOfNotNull(
            if (it.width > 0) "${it.width} × ${it.height}" else null,
            codec(it.sampleMimeType), if (it.frameRate > 0) "%.0f i/s".format(Locale.FRANCE, it.frameRate) else null,
            if (it.bitrate > 0) debit(it.bitrate) else null
        ).joinToString("  ·  ") } ?: "aucune")
        l += "Son : " + (audio?.let { listOfNotNull(
            codec(it.sampleMimeType), langue(it.language),
            if (it.channelCount > 0) canaux(it.channelCount) else null,
            if (it.bitrate > 0) debit(it.bitrate) else null
        ).joinToString("  ·  ") } ?: "aucun")
        // Milliseconds to seconds with one decimal, French comma: 12 345 ms gives "12,3 s".
        l += "En réserve : ${"%.1f s".format(Locale.FRANCE, p.totalBufferedDuration / 1000.0)}"
        l.addAll(infosFlux())   // lignes fournies par l'activité
        journal("infos")
        AlertDialog.Builder(act).setTitle("Infos techniques").setMessage(l.joinToString("\n"))
            .setPositiveButton("Fermer", null).show()
    }

    private fun codec(mime: String?): String? = when (mime) {
        null -> null
        MimeTypes.VIDEO_H264 -> "H.264"; MimeTypes.VIDEO_H265 -> "H.265 (HEVC)"; MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_VP9 -> "VP9"; MimeTypes.VIDEO_MPEG2 -> "MPEG-2"; MimeTypes.VIDEO_MP4V -> "MPEG-4"
        MimeTypes.AUDIO_AAC -> "AAC"; MimeTypes.AUDIO_AC3 -> "Dolby Digital (AC-3)"
        MimeTypes.AUDIO_E_AC3 -> "Dolby Digital+ (E-AC-3)"; MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_MPEG_L2 -> "MPEG audio"; MimeTypes.AUDIO_OPUS -> "Opus"
        else -> mime.substringAfter('/')
    }

    private fun debit(bps: Int): String =
        if (bps >= 1_000_000) "%.1f Mb/s".format(Locale.FRANCE, bps / 1_000_000.0) else "${bps / 1_000} kb/s"
}
