package tv.evrorio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Les chaînes en direct : les rubriques (Toutes, Favoris, Récentes, puis les
 * catégories), la liste des chaînes, et un aperçu muet de la chaîne parcourue.
 */
class DirectActivity : EcranTv() {

    private lateinit var titre: TextView
    private lateinit var sousTitre: TextView
    private lateinit var champ: EditText
    private lateinit var listeRubriques: RecyclerView
    private lateinit var listeChaines: RecyclerView
    private lateinit var vide: TextView
    private lateinit var blocApercu: View

    // L'aperçu, un lecteur à part, muet.
    private lateinit var ecran: View
    private lateinit var vueApercu: PlayerView
    private lateinit var attente: ProgressBar
    private lateinit var etat: TextView
    private lateinit var nom: TextView
    private lateinit var detail: TextView
    internal var apercu: ExoPlayer? = null
    private var apercuUrl: String? = null

    private var compte: Compte? = null
    private var catalogue: List<Chaine> = emptyList()
    private var rubriques: List<Rubrique> = emptyList()
    private var affichees: List<Chaine> = emptyList()
    /**
     * Index in rubriques of the rubrique on screen.
     */
    private var courante = 0
    private var recherche = ""

    private data class Rubrique(val cle: String, val nom: String, val chaines: List<Chaine>)

    // L'aperçu ne se déclenche qu'après une courte respiration : en traversant
    // la liste, on ne lance pas un flux par ligne.
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Index in affichees of the channel to preview; -1 when none.
     */
    private var cible = -1
    private val lancer = Runnable {
        val chaine = affichees.getOrNull(cible) ?: return@Runnable
        val url = Lecture.adresse(this, chaine, false)
        // The same URL with a live player is left running: refocusing the row, or onResume, does
        // not restart the stream.
        if (url == apercuUrl && apercu != null) return@Runnable

        arreterApercu()
        val lecteur = Lecture.creer(this, chaine).apply { volume = 0f }
        apercu = lecteur
        apercuUrl = url
        vueApercu.setPlayer(lecteur)
        attente.isVisible = true
        etat.text = getString(R.string.direct_apercu_charge)
        etat.isVisible = true

        lecteur.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Un lecteur remplacé peut encore avoir des nouvelles à donner.
                if (apercu !== lecteur) return
                attente.isVisible = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    principal.removeCallbacks(garde)
                    etat.isVisible = false
                }
                if (state == Player.STATE_BUFFERING) {
                    // Un flux qui ne sort rien est arrêté par la garde.
                    principal.removeCallbacks(garde)
                    // The guard is rearmed on every buffering, so a stream that keeps rebuffering
                    // gets a full GARDE_APERCU, 12 s, from its latest stall, not from the start.
                    principal.postDelayed(garde, GARDE_APERCU)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                if (apercu !== lecteur) {
                    Log.i("evrorio-diag", "apercu : ancien lecteur ignoré (${error.errorCodeName})")
                    return
                }
                principal.removeCallbacks(garde)
                attente.isVisible = false
                etat.text = getString(R.string.direct_apercu_muet)
                etat.isVisible = true
                Log.i("evrorio-diag", "apercu : ${error.errorCodeName} · ${chaine.nom}")
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (apercu !== lecteur) return
                // A non-null result names the video track this device cannot decode; the preview
                // is stopped at once instead of waiting for the guard.
                val illisible = Lecture.videoIllisible(tracks) ?: return
                arreterApercu()
                etat.text = "cet appareil ne sait pas lire la vidéo " +
                    Lecture.nomCodec(illisible.sampleMimeType, illisible.codecs)
                etat.isVisible = true
                Log.i("evrorio-diag", "apercu : vidéo illisible · ${chaine.nom}")
            }
        })
        lecteur.setMediaItem(MediaItem.fromUri(url))
        lecteur.prepare()
        lecteur.playWhenReady = true
        principal.postDelayed(garde, GARDE_APERCU)
        Log.i("evrorio-diag", "apercu : ${chaine.nom}")
    }

    // Un aperçu qui n'est pas prêt à temps est arrêté et déclaré muet.
    private val garde = Runnable {
        // Un aperçu prêt est un aperçu qui marche.
        if (apercu?.playbackState == Player.STATE_READY) return@Runnable
        arreterApercu()
        etat.text = getString(R.string.direct_apercu_muet)
        etat.isVisible = true
    }

    // Parcourir les rubriques n'ouvre pas chacune : le choix attend que le
    // focus se pose.
    private var enAttente = -1
    /**
     * A focus that comes back to the rubrique already shown does not rebuild its list.
     */
    private val choixDiffere = Runnable { if (enAttente != courante) choisirRubrique(enAttente) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Incidents.ecran = "direct"
        setContentView(R.layout.activite_direct)

        titre = findViewById(R.id.d_titre)
        sousTitre = findViewById(R.id.d_sous_titre)
        champ = findViewById(R.id.d_recherche)
        listeRubriques = findViewById(R.id.d_rubriques)
        listeChaines = findViewById(R.id.d_chaines)
        vide = findViewById(R.id.d_vide)
        blocApercu = findViewById(R.id.d_apercu_bloc)
        ecran = findViewById(R.id.d_ecran)
        vueApercu = findViewById(R.id.d_apercu)
        attente = findViewById(R.id.d_attente)
        etat = findViewById(R.id.d_etat)
        nom = findViewById(R.id.d_nom)
        detail = findViewById(R.id.d_detail)

        // No active account closes the screen before any list is built, which is why compte!!
        // below cannot fail.
        compte = Comptes.actif(this) ?: run { finish(); return }

        // Sans aperçu, les rubriques tiennent en une bande horizontale.
        val orientation = if (blocApercu.isVisible) LinearLayoutManager.VERTICAL
        else LinearLayoutManager.HORIZONTAL
        listeRubriques.layoutManager = LinearLayoutManager(this, orientation, false)
        listeChaines.layoutManager = LinearLayoutManager(this)

        // 16/9, selon la largeur de l'écran.
        ecran.post {
            // The width is only known after layout, hence post. A 1280 px wide screen gives 1280 *
            // 9 / 16 = 720 px.
            ecran.layoutParams = ecran.layoutParams.apply { height = ecran.width * 9 / 16 }
        }
        etat.text = getString(R.string.direct_apercu_attente)

        // La recherche s'adresse au catalogue entier, pas seulement à la
        // rubrique en cours.
        champ.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // The text is trimmed, so a search made only of spaces counts as no search.
                recherche = s?.toString().orEmpty().trim()
                montrerChaines()
            }
        })

        val voulue = intent.getStringExtra(RUBRIQUE) ?: "tout"
        // The in-memory list is reused only for the same account id and only if it is not empty,
        // otherwise everything is loaded again.
        if (Memoire.compte == compte!!.id && Memoire.direct.isNotEmpty()) {
            montrerVide(getString(R.string.chargement))
            lifecycleScope.launch { recevoir(Memoire.direct, voulue) }
            return
        }
        charger(compte!!, voulue)
    }

    private fun charger(compte: Compte, voulue: String) {
        montrerVide(getString(R.string.chargement))
        lifecycleScope.launch {
            // Le cache d'abord : l'écran vit sitôt ouvert, la mise à jour se
            // glisse dessous si la source a répondu.
            Source.cache(this@DirectActivity, compte)?.let { if (it.isNotEmpty()) recevoir(it, voulue) }

            // Le réseau ne se fait jamais attendre sur le fil de l'interface.
            val (chaines, erreur) = withContext(Dispatchers.IO) {
                try {
                    Source.charger(compte, Reglages.filtreLangues(this@DirectActivity)) to null
                } catch (e: Exception) { emptyList<Chaine>() to Reseau.motif(e) }
            }
            if (chaines.isEmpty()) {
                // When the cache already filled the screen, a network failure or an empty answer
                // leaves it in place and shows no error.
                if (catalogue.isEmpty())
                    montrerVide(erreur ?: getString(R.string.direct_rien))
                return@launch
            }
            // Cache and memory are only written with a non-empty list, so a failed load never
            // erases the last good catalogue.
            Source.poserCache(this@DirectActivity, compte, chaines)
            Memoire.compte = compte.id
            Memoire.direct = chaines
            // On garde la rubrique en cours si elle existe.
            recevoir(chaines, rubriques.getOrNull(courante)?.cle ?: voulue)
        }
    }

    private suspend fun recevoir(chaines: List<Chaine>, voulue: String) {
        catalogue = chaines
        construireRubriques()
        // Un chargement ou le cache en chasse un autre : la liste posée par le
        // premier serait fausse sur l'écran du second.
        if (catalogue !== chaines) return

        // An unknown key gives -1, so it falls back to index 0, the "tout" rubrique.
        val choisie = rubriques.indexOfFirst { it.cle == voulue }.coerceAtLeast(0)
        choisirRubrique(choisie)
        focusRubrique()
    }

    /**
     * Les rubriques se calculent hors de l'interface ; chaque calcul porte un
     * numéro, et seul le dernier est retenu.
     */
    private var generation = 0

    private suspend fun construireRubriques() {
        val cp = compte ?: return
        // Each call takes a new number; a slower earlier calculation that returns after a later
        // one started is dropped by the check below.
        val vague = ++generation
        // The list is captured here because the calculation runs on Dispatchers.Default while
        // recevoir may replace catalogue on the main thread.
        val catalogue = this.catalogue
        val depart = SystemClock.elapsedRealtime()
        val trouvees = withContext(Dispatchers.Default) { calculerRubriques(cp, catalogue) }
        val prises = SystemClock.elapsedRealtime() - depart
        // Un autre calcul a pu repartir d'ici, ou l'écran se refermer : la
        // vague rendue n'est plus la bonne.
        if (vague != generation || isFinishing) return
        rubriques = trouvees
        listeRubriques.adapter = AdaptRubriques()
        Log.i("evrorio-diag", "rubriques : $prises ms hors interface (${catalogue.size} chaînes)")
    }

    // Chaque étape est chronométrée, le détail part au journal.
    private fun calculerRubriques(cp: Compte, catalogue: List<Chaine>): List<Rubrique> {
        var dernier = SystemClock.elapsedRealtime()
        val trace = StringBuilder()
        fun top(etape: String) {
            val maintenant = SystemClock.elapsedRealtime()
            trace.append(etape).append('=').append(maintenant - dernier).append(' ')
            dernier = maintenant
        }
        val sansDoublon = CleChaine.dedoublonner(catalogue, cp.genre)
        top("dedoublonner")
        // Un index par nom, pour retrouver les récentes.
        val parNom = sansDoublon.associateBy { it.nom }
        top("parNom")
        val categories = LinkedHashMap<String, MutableList<Chaine>>()
        // Categories come from the full catalogue, not the deduplicated one, and keep the order in
        // which each group first appears. Channels with an empty group belong to no category.
        catalogue.forEach { if (it.groupe.isNotEmpty()) categories.getOrPut(it.groupe) { mutableListOf() }.add(it) }
        top("groupes")
        val favoris = Favoris.resoudre(this, cp, sansDoublon)
        top("favoris")
        // Recent names with no matching channel are dropped silently, and the order follows
        // Favoris.vues.
        val recentes = Favoris.vues(this, cp.id).mapNotNull { parNom[it] }
        top("recentes")
        Log.i("evrorio-diag", "rubriques/étapes : $trace")
        // The order is fixed: tout = 0, favoris = 1, recentes = 2, then the categories. A group
        // named like one of these keys shares its cle, and indexOfFirst finds the fixed rubrique
        // first.
        return listOf(
            Rubrique("tout", getString(R.string.direct_toutes), sansDoublon),
            Rubrique("favoris", getString(R.string.direct_favoris), favoris),
            Rubrique("recentes", getString(R.string.direct_recentes), recentes),
        ) + categories.map { (nom, chaines) -> Rubrique(nom, nom, chaines) }
    }

    private fun choisirRubrique(index: Int) {
        // bindingAdapterPosition can be NO_POSITION (-1), and such indices are ignored here.
        if (index !in rubriques.indices) return
        val avant = courante
        courante = index
        // Both rows are rebound so the selection mark moves from the old rubrique to the new one.
        listeRubriques.adapter?.notifyItemChanged(avant)
        listeRubriques.adapter?.notifyItemChanged(index)
        if (recherche.isNotEmpty()) {
            // Une rubrique choisie annule la recherche ; le champ vidé
            // remontre les chaînes de la rubrique.
            champ.setText("")
            // The reset goes through the text watcher: setText("") calls afterTextChanged, which
            // already runs montrerChaines, so returning here avoids building the list twice.
            return
        }
        montrerChaines()
    }

    private fun montrerChaines() {
        val rubrique = rubriques.getOrNull(courante) ?: return
        // A search covers the whole catalogue, ignores case, and keeps the first channel of each
        // name.
        affichees = if (recherche.isEmpty()) rubrique.chaines
        else catalogue.distinctBy { it.nom }.filter { it.nom.contains(recherche, true) }

        titre.text = if (recherche.isEmpty()) rubrique.nom
        else getString(R.string.direct_recherche)
        // The count is passed twice, once to pick the plural form and once as the format argument.
        sousTitre.text = resources.getQuantityString(R.plurals.direct_n_chaines, affichees.size, affichees.size)

        listeChaines.adapter = AdaptChaines(affichees)
        listeChaines.scrollToPosition(0)

        // A new list invalidates the target index, so any pending launch and the running preview
        // are dropped.
        principal.removeCallbacks(lancer)
        arreterApercu()
        cible = -1
        nom.text = ""
        detail.text = ""
        etat.text = getString(R.string.direct_apercu_attente)
        etat.isVisible = true

        if (affichees.isEmpty()) montrerVide(when {
            recherche.isNotEmpty() -> getString(R.string.rien_pour, recherche)
            rubrique.cle == "favoris" -> getString(R.string.pas_de_favoris)
            rubrique.cle == "recentes" -> getString(R.string.direct_pas_de_recentes)
            else -> getString(R.string.rubrique_vide)
        })
        else vide.isVisible = false
    }

    private fun montrerVide(message: String) {
        vide.text = message
        vide.isVisible = true
    }

    private fun focusRubrique() = focusLigne(listeRubriques, courante)

    // La ligne n'existe pas toujours quand on la demande : RecyclerView ne
    // crée que ce qui s'affiche. On fait donc venir la ligne, puis son vrai
    // élément une fois posé — et la liste seule si la ligne ne revient pas.
    private fun focusLigne(liste: RecyclerView, index: Int) {
        (liste.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(index, 80)
        // The lookup waits for the layout after the scroll. If the row is still not created, the
        // list itself takes focus.
        liste.post {
            liste.layoutManager?.findViewByPosition(index)?.requestFocus()
                ?: liste.requestFocus()
        }
    }

    private fun focusDansListe(): Boolean =
        listeChaines.findFocus() != null

    private fun armerApercu(index: Int) {
        val chaine = affichees.getOrNull(index) ?: return
        cible = index
        // Example: the fifth of 20 channels in group "Sport" gives "5 / 20   ·   Sport". An empty
        // group leaves only the position.
        nom.text = chaine.nom
        // La position dans la rubrique, puis la catégorie.
        detail.text = listOfNotNull("${index + 1} / ${affichees.size}",
            chaine.groupe.ifEmpty { null }).joinToString("   ·   ")

        principal.removeCallbacks(lancer)
        // Without the preview block, the name and detail are still updated, but no stream is ever
        // scheduled.
        if (!blocApercu.isVisible) return
        // Une chaîne verrouillée n'a pas d'aperçu : on ne lance rien du tout.
        if (Parental.verrouillee(this, chaine, compte?.genre)) {
            arreterApercu()
            etat.text = getString(R.string.parental_apercu)
            etat.isVisible = true
        } else {
            // Une respiration avant de lancer le flux.
            principal.postDelayed(lancer, DELAI_APERCU)
        }
    }

    internal fun arreterApercu() {
        principal.removeCallbacks(garde)
        vueApercu.setPlayer(null)
        val ancien = apercu
        apercu = null
        // apercu is cleared before release, so callbacks from the released player fail the apercu
        // !== lecteur checks and touch no view.
        ancien?.release()
        // Without this reset, the next lancer for the same URL would still start a player, but the
        // skip test relies on apercuUrl matching only a live preview.
        apercuUrl = null
        attente.isVisible = false
    }

    private fun pleinEcran(index: Int) {
        if (index !in affichees.indices) return
        principal.removeCallbacks(lancer)
        // The preview is released before the full-screen player starts, so two players never
        // decode at once.
        arreterApercu()
        // La liste affichée passe au lecteur, à partir de la chaîne choisie.
        Session.preparer(affichees, index, false)
        startActivity(Intent(this, LecteurActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Revenu du plein écran : on se replace sur la dernière chaîne lue.
        if (Session.liste === affichees && Session.rang in affichees.indices) {
            // Rows are rebound because favourite marks or locks may have changed while the player
            // was open.
            listeChaines.adapter?.notifyDataSetChanged()
            focusLigne(listeChaines, Session.rang)
            cible = Session.rang
        }
        // onPause released the preview, so the focused channel is armed again. With cible at -1
        // nothing starts.
        if (cible in affichees.indices) armerApercu(cible)
    }

    override fun onPause() {
        super.onPause()
        principal.removeCallbacks(lancer)
        arreterApercu()
    }

    override fun retour() {
        // Retour vide d'abord la recherche, puis ramène aux rubriques, et
        // seulement ensuite ferme l'écran.
        when {
            recherche.isNotEmpty() -> champ.setText("")
            focusDansListe() -> focusRubrique()
            else -> super.retour()
        }
    }

    // ── Les rubriques ────────────────────────────────────────────────────────
    private inner class AdaptRubriques : RecyclerView.Adapter<AdaptRubriques.Case>() {
        override fun getItemCount() = rubriques.size

        inner class Case(v: View) : RecyclerView.ViewHolder(v) {
            val nom: TextView = v.findViewById(R.id.r_nom)
            val nombre: TextView = v.findViewById(R.id.r_nombre)
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Case {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rubrique, parent, false)
            // En ligne, chaque rubrique prend la largeur de son nom.
            if ((listeRubriques.layoutManager as LinearLayoutManager).orientation ==
                LinearLayoutManager.HORIZONTAL) {
                v.layoutParams = v.layoutParams.apply { width = ViewGroup.LayoutParams.WRAP_CONTENT }
            }
            return Case(v)
        }
        override fun onBindViewHolder(h: Case, p: Int) {
            val rubrique = rubriques[p]
            // Une rubrique verrouillée s'affiche avec un cadenas.
            val verrouillee = Parental.rubriqueVerrouillee(this@DirectActivity, rubrique.nom)
            h.nom.text = if (verrouillee) "$CADENAS${rubrique.nom}" else rubrique.nom
            // Le nombre de chaînes de la rubrique.
            h.nombre.text = rubrique.chaines.size.toString()
            h.itemView.isSelected = p == courante

            // Le focus ne choisit la rubrique qu'après un court délai : les
            // rubriques traversées ne sont pas ouvertes.
            h.itemView.setOnFocusChangeListener { _, aLeFocus ->
                if (aLeFocus) {
                    principal.removeCallbacks(choixDiffere)
                    enAttente = h.bindingAdapterPosition
                    principal.postDelayed(choixDiffere, DELAI_RUBRIQUE)
                }
            }
            h.itemView.setOnClickListener {
                principal.removeCallbacks(choixDiffere)
                choisirRubrique(h.bindingAdapterPosition)
                if (affichees.isNotEmpty()) focusLigne(listeChaines, 0)
            }
            // La flèche droite ouvre la rubrique et passe aux chaînes.
            h.itemView.setOnKeyListener { _, code, evenement ->
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT && evenement.action == KeyEvent.ACTION_DOWN &&
                    blocApercu.isVisible
                ) {
                    principal.removeCallbacks(choixDiffere)
                    // Re-choosing the current rubrique would rebuild the list and reset the
                    // preview, so it is skipped.
                    if (courante != h.bindingAdapterPosition) choisirRubrique(h.bindingAdapterPosition)
                    if (affichees.isNotEmpty()) focusLigne(listeChaines, 0)
                    true
                } else false
            }
        }
    }

    // ── Les chaînes ──────────────────────────────────────────────────────────
    inner class AdaptChaines(private val liste: List<Chaine>) :
        RecyclerView.Adapter<AdaptChaines.Case>() {
        override fun getItemCount() = liste.size

        inner class Case(v: View) : RecyclerView.ViewHolder(v) {
            val numero: TextView = v.findViewById(R.id.c_numero)
            val logo: ImageView = v.findViewById(R.id.c_logo)
            val repli: TextView = v.findViewById(R.id.c_repli)
            val nom: TextView = v.findViewById(R.id.c_nom)
            val marque: ImageView = v.findViewById(R.id.c_marque)
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
            Case(LayoutInflater.from(parent.context).inflate(R.layout.item_direct, parent, false))

        override fun onBindViewHolder(h: Case, p: Int) {
            val chaine = liste[p]
            val compte = compte
            // Le numéro de la chaîne dans la rubrique.
            h.numero.text = (p + 1).toString()
            val verrouillee = Parental.verrouillee(this@DirectActivity, chaine, compte?.genre)
            h.nom.text = if (verrouillee) "$CADENAS${chaine.nom}" else chaine.nom
            h.marque.isVisible = compte != null && Favoris.estFavori(this@DirectActivity, compte, chaine)

            // Jamais l'image d'une chaîne verrouillée.
            h.repli.text = if (verrouillee) "🔒" else Images.abrege(chaine.nom)
            Images.charger(h.logo, if (verrouillee) null else chaine.logo, h.repli)

            h.itemView.setOnFocusChangeListener { _, aLeFocus ->
                if (aLeFocus) armerApercu(h.bindingAdapterPosition)
            }
            h.itemView.setOnClickListener { pleinEcran(h.bindingAdapterPosition) }
            // Un appui long bascule le favori.
            h.itemView.setOnLongClickListener {
                val cp = this@DirectActivity.compte ?: return@setOnLongClickListener false
                val fav = Favoris.basculer(this@DirectActivity, cp, chaine)
                // Le changement est poussé aux autres appareils du compte.
                SyncFavoris.pousserDetache(cp, chaine.nom, fav)
                notifyItemChanged(h.bindingAdapterPosition)
                // La rubrique en cours est gardée par sa position pendant le
                // recalcul ; celle des favoris se remontre, changée.
                val voulue = courante
                lifecycleScope.launch {
                    construireRubriques()
                    courante = voulue
                    if (rubriques.getOrNull(courante)?.cle == "favoris") montrerChaines()
                }
                Toast.makeText(this@DirectActivity,
                    chaine.nom + getString(if (fav) R.string.ajoute_favoris
                    else R.string.retire_favoris), Toast.LENGTH_SHORT).show()
                true
            }
            // La flèche gauche ramène aux rubriques ; la droite est bloquée.
            h.itemView.setOnKeyListener { _, code, evenement ->
                if (code == KeyEvent.KEYCODE_DPAD_LEFT && evenement.action == KeyEvent.ACTION_DOWN &&
                    blocApercu.isVisible
                ) { focusRubrique(); true } else code == KeyEvent.KEYCODE_DPAD_RIGHT
            }
        }
    }

    companion object {
        /** La rubrique à ouvrir, passée dans l'intent. */
        const val RUBRIQUE = "rubrique"

        /**
         * Delay after a channel gets focus before its stream starts, in milliseconds.
         */
        private const val DELAI_APERCU = 700L
        /**
         * Delay before a focused rubrique is opened, in milliseconds.
         */
        private const val DELAI_RUBRIQUE = 250L
        /**
         * Time a preview has to reach STATE_READY, in milliseconds.
         */
        private const val GARDE_APERCU = 12_000L
    }
}
