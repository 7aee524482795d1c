package tv.evrorio

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Catalogue des films ou des séries : les rubriques à gauche (en rangée du
 * haut sur un petit écran), les titres en grille d'affiches, et une recherche
 * en direct dans le champ du haut.
 */
class CatalogueActivity : EcranTv() {

    companion object {
        const val QUOI = "quoi"
        // Délai avant d'afficher la rubrique qui a reçu le focus.
        private const val DELAI_RUBRIQUE = 250L
        // Nombre de titres gardés dans « Derniers ajouts ».
        private const val AJOUTS_MAX = 60
    }

    /** Une entrée du menu de gauche et les titres qu'elle renferme déjà. */
    private data class Rubrique(
        val cle: String,
        val nom: String,
        val titres: List<Chaine>,
        /** Si le tri choisi s'applique à cette rubrique. */
        val triable: Boolean = true
    )

    internal var quoi = "films"
    private var compte: Compte? = null
    private var catalogue: List<Chaine> = emptyList()
    private var rubriques: List<Rubrique> = emptyList()
    private var affichees: List<Chaine> = emptyList()
    private var courante = 0
    private var recherche = ""
    private enum class Tri { FOURNISSEUR, ALPHA, RECENTS }
    private var tri = Tri.FOURNISSEUR
    /** Série dans laquelle on est descendu, et ses épisodes. */
    private var serie: Chaine? = null
    private var episodes: List<Chaine> = emptyList()
    private var serieVerrouillee = false
    private var rubriqueAvantSerie = 0
    /** Dernier titre lancé, pour y remettre le focus au retour. */
    private var dernierOuvert: String? = null
    /** Titre à focaliser dès que la grille est posée. */
    private var focusVoulu: String? = null

    /** Rubrique dont le choix attend que le focus s'y soit attardé. */
    private var enAttente = -1
    private var generation = 0

    internal lateinit var titre: TextView
    private lateinit var sousTitre: TextView
    private lateinit var champ: EditText
    private lateinit var bTri: Button
    private lateinit var listeRubriques: RecyclerView
    private lateinit var grille: RecyclerView
    private lateinit var info: TextView
    private lateinit var vide: TextView

    // Sur le grand écran le menu est une colonne à gauche ; sinon c'est une
    // rangée en haut.
    private var large = true

    private val principal = Handler(Looper.getMainLooper())
    /**
     * This runs only once focus has stayed on one entry for DELAI_RUBRIQUE. Each focus change
     * cancels it and posts it again, so scrolling through the menu never loads the rubrics it
     * passes. Nothing happens if the pending entry is already the current one.
     */
    private val choixDiffere = Runnable { if (enAttente != courante) choisirRubrique(enAttente) }

    /** Un titre est verrouillé si la série ouverte l'est, ou si le contrôle
     *  parental le bloque. */
    private fun verrou(c: Chaine): Boolean =
        (serie != null && serieVerrouillee) || Parental.verrouillee(this, c, compte?.genre)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any extra other than "series", including none, opens films.
        quoi = when (intent.getStringExtra(QUOI)) { "series" -> "series"; else -> "films" }
        Incidents.ecran = quoi
        setContentView(R.layout.activite_catalogue)

        titre = findViewById(R.id.k_titre)
        sousTitre = findViewById(R.id.k_sous_titre)
        champ = findViewById(R.id.k_recherche)
        bTri = findViewById(R.id.k_tri)
        listeRubriques = findViewById(R.id.k_rubriques)
        grille = findViewById(R.id.k_affiches)
        info = findViewById(R.id.k_info)
        vide = findViewById(R.id.k_vide)

        // With no active account the screen closes, and return skips the rest of setup. That is
        // why compte!! below can't fail.
        compte = Comptes.actif(this) ?: run { finish(); return }
        // At 600 dp or wider, the menu is a vertical column. Below that, it is a horizontal row.
        large = resources.configuration.screenWidthDp >= 600
        listeRubriques.layoutManager = LinearLayoutManager(
            this, if (large) RecyclerView.VERTICAL else RecyclerView.HORIZONTAL, false
        )
        grille.layoutManager = GridLayoutManager(this, colonnes())

        tri = lireTri()
        afficherTri()
        bTri.setOnClickListener { changerTri() }
        // Depuis le tri ou la recherche, la flèche bas rend la main au menu.
        val versLeMenu = View.OnKeyListener { _, code, e ->
            if (code != KeyEvent.KEYCODE_DPAD_DOWN || e.action != KeyEvent.ACTION_DOWN) false
            else { focusLigne(listeRubriques, courante); true }
        }
        bTri.setOnKeyListener(versLeMenu)
        champ.setOnKeyListener(versLeMenu)

        champ.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                recherche = s?.toString().orEmpty().trim()
                montrerTitres()
            }
        })

        Log.i("evrorio", "[ecran] catalogue $quoi")
        // Le catalogue déjà en mémoire pour ce compte est repris tel quel.
        val connu = Memoire.takeIf { it.compte == compte!!.id }?.titres?.get(quoi)
        // The catalogue is loaded again when the memory belongs to another account or has none for
        // this kind.
        if (connu.isNullOrEmpty()) charger(compte!!) else recevoir(connu)
    }

    private fun colonnes(): Int {
        val largeur = resources.configuration.screenWidthDp * (if (large) 0.72f else 1f)
        // The grid gets about one column per 150 dp of its width, kept between 2 and 8. For
        // example, 1280 dp on a large screen gives 1280 × 0.72 = 921.6, which makes 6 columns. A
        // 360 dp phone gives 2 columns.
        return (largeur / 150).toInt().coerceIn(2, 8)
    }

    private fun charger(c: Compte) {
        montrerVide(getString(R.string.chargement))
        lifecycleScope.launch { chargerCatalogue(c) }
    }

    /** Le catalogue a été lu : on construit le menu autour et l'on place le
     *  focus sur la première rubrique. */
    internal fun recevoir(l: List<Chaine>) {
        catalogue = l
        construireRubriques()
        choisirRubrique(0)
        focusLigne(listeRubriques, 0)
    }

    /**
     * Tout le classement tient ici : les rubriques sont des sélections dans le
     * catalogue déjà chargé.
     */
    private fun construireRubriques() {
        val c = compte ?: return
        // If two titles share a name, the last one wins. Favourite names missing from the
        // catalogue are dropped.
        val parNom = catalogue.associateBy { it.nom }
        val favoris = Favoris.titres(this, c.id).mapNotNull { parNom[it] }

        val nouveautes = catalogue.filter { it.ajout > 0 }

        // LinkedHashMap keeps the groups in the order they first appear in the catalogue.
        val parGroupe = LinkedHashMap<String, MutableList<Chaine>>()
        for (ch in catalogue) {
            // Titles with no group are put together under one shared name.
            val g = ch.groupe.ifEmpty { SANS_CATEGORIE }
            parGroupe.getOrPut(g) { mutableListOf() }.add(ch)
        }

        val n = mutableListOf<Rubrique>()
        n.add(Rubrique("tout", getString(R.string.k_tous), catalogue))
        // "continuer" appears only when it has titles. "favoris" is always added, so its empty
        // message can be shown.
        if (favoris.isNotEmpty()) {
            n.add(Rubrique("continuer", getString(R.string.k_continuer), favoris, triable = false))
        }
        n.add(Rubrique("favoris", getString(R.string.k_favoris), Favoris.resoudre(this, c, catalogue)))
        if (nouveautes.isNotEmpty()) {
            n.add(Rubrique("ajouts", getString(R.string.k_ajouts),
                nouveautes.sortedByDescending { it.ajout }.take(AJOUTS_MAX), triable = false))
        }
        // Avec un seul groupe, une rubrique par groupe ne filtrerait rien de
        // plus que « tout ».
        if (parGroupe.size > 1) {
            // The "g:" prefix keeps a group named like a fixed key, such as "favoris", from
            // matching it when rubrics are looked up by key.
            parGroupe.forEach { (g, l) -> n.add(Rubrique("g:$g", g, l)) }
        }

        rubriques = n
        listeRubriques.adapter = AdaptRubriques()
    }

    private fun choisirRubrique(i: Int) {
        // This also catches -1, the value enAttente starts with, and a position taken from a
        // holder no longer bound.
        if (i !in rubriques.indices) return
        val avant = courante
        courante = i
        // Both the old rubric and the new one are redrawn, so isSelected moves from one to the
        // other.
        listeRubriques.adapter?.notifyItemChanged(avant)
        listeRubriques.adapter?.notifyItemChanged(i)
        Log.i("evrorio", "[rubrique] ${rubriques[i].nom}")
        if (recherche.isNotEmpty()) {
            // Vider le champ relance montrerTitres par l'écouteur du texte.
            champ.setText("")
            return
        }
        montrerTitres()
    }

    private fun montrerTitres() {
        val r = rubriques.getOrNull(courante) ?: return
        val dansSerie = serie != null
        val source = if (recherche.isNotEmpty()) {
            (if (dansSerie) episodes else catalogue).filter { it.nom.contains(recherche, true) }
        } else r.titres
        titre.text = when {
            recherche.isNotEmpty() -> getString(R.string.k_recherche)
            dansSerie -> "${serie!!.nom}  ›  ${r.nom}"
            else -> "${getString(if (quoi == "series") R.string.k_series else R.string.k_films)}  ›  ${r.nom}"
        }

        // Chaque affichage invalide un tri encore en cours, car le dernier tri
        // qui a fini n'est pas forcément le dernier qu'on a demandé.
        val gen = ++generation
        // Dans une série, l'ordre du fournisseur est gardé.
        val avecScore = !dansSerie && tri != Tri.FOURNISSEUR && (r.triable || recherche.isNotEmpty())
        // With no sort to run, the titles are placed at once, without a coroutine.
        if (!avecScore) { poserTitres(source, r); return }

        // This stays shown until poserTitres writes the count.
        sousTitre.text = getString(R.string.k_tri_en_cours)
        lifecycleScope.launch {
            val triee = withContext(Dispatchers.Default) { trier(source) }
            // A newer montrerTitres has run since this sort started, so this result is out of date
            // and is dropped.
            if (gen != generation) return@launch
            poserTitres(triee, r)
        }
    }

    private fun poserTitres(rangee: List<Chaine>, r: Rubrique) {
        val dansSerie = serie != null
        affichees = rangee
        sousTitre.text = compter(affichees.size, if (dansSerie) "épisode" else "titre")
        grille.adapter = AdaptAffiches(affichees)
        // La même grille sert à toutes les rubriques : on repart du haut.
        grille.scrollToPosition(0)
        info.text = if (dansSerie) resumeSerie() else ""
        if (affichees.isEmpty()) {
            montrerVide(
                when {
                    recherche.isNotEmpty() -> getString(R.string.rien_pour, recherche)
                    r.cle == "favoris" -> getString(R.string.k_pas_de_favoris)
                    else -> getString(R.string.k_rubrique_vide)
                }
            )
        } else vide.visibility = View.GONE

        // The requested focus is used once, then cleared.
        focusVoulu?.let { nom -> focusVoulu = null; focusTitre(nom) }
    }

    private fun compter(n: Int, mot: String): String =
        "${String.format(Locale.FRANCE, "%,d", n)} ${if (n > 1) mot + "s" else mot}"

    internal fun montrerVide(t: String) {
        vide.text = t
        vide.visibility = View.VISIBLE
    }

    // ───────────────────────────────────────────────────────── tri ───────────

    private fun prefs() = getSharedPreferences("catalogue", MODE_PRIVATE)

    /**
     * A stored name that no longer matches a Tri value makes valueOf throw, and the provider order
     * is used instead.
     */
    private fun lireTri() = try {
        Tri.valueOf(prefs().getString("tri_$quoi", Tri.FOURNISSEUR.name) ?: Tri.FOURNISSEUR.name)
    } catch (_: IllegalArgumentException) { Tri.FOURNISSEUR }

    private fun changerTri() {
        val ajouts = catalogue.any { it.ajout > 0 }
        tri = when (tri) {
            Tri.FOURNISSEUR -> Tri.ALPHA
            // RECENTS is offered only if at least one title has an added date. Otherwise the cycle
            // is FOURNISSEUR, then ALPHA, then FOURNISSEUR again.
            Tri.ALPHA -> if (ajouts) Tri.RECENTS else Tri.FOURNISSEUR
            Tri.RECENTS -> Tri.FOURNISSEUR
        }
        prefs().edit().putString("tri_$quoi", tri.name).apply()
        afficherTri()
        montrerTitres()
    }

    private fun afficherTri() {
        bTri.visibility = if (serie == null) View.VISIBLE else View.GONE
        bTri.text = getString(
            when (tri) {
                Tri.FOURNISSEUR -> R.string.k_tri_fournisseur
                Tri.ALPHA -> R.string.k_tri_alpha
                Tri.RECENTS -> R.string.k_tri_recents
            }
        )
    }

    /** Ordre du fournisseur, alphabétique à la française, ou plus récents
     *  d'abord. */
    private fun trier(liste: List<Chaine>): List<Chaine> = when (tri) {
        Tri.FOURNISSEUR -> liste
        Tri.ALPHA -> {
            val col = Collator.getInstance(Locale.FRENCH)
            // Each title's collation key is built once, so the sort compares prebuilt keys instead
            // of running the collator on every comparison. The Collator is created here, on the
            // background thread that uses it.
            liste.map { it to col.getCollationKey(it.nom) }.sortedBy { it.second }.map { it.first }
        }
        Tri.RECENTS -> liste.sortedByDescending { it.ajout }
    }

    // ────────────────────────────────────────────────────── descente ──────────

    private fun ouvrirSerie(s: Chaine) {
        val c = compte ?: return
        montrerVide(getString(R.string.chargement_episodes))
        grille.adapter = null
        lifecycleScope.launch {
            val (eps, erreur) = withContext(Dispatchers.IO) { episodesSerie(c, s) }
            if (eps.isEmpty()) {
                montrerVide(erreur ?: getString(R.string.serie_vide))
                return@launch
            }
            // Series state changes only once episodes have arrived. An empty result or an error
            // shows a message and leaves the catalogue state as it was.
            rubriqueAvantSerie = courante
            // The lock is worked out once, when the series is entered, and then applies to every
            // episode.
            serieVerrouillee = Parental.verrouillee(this@CatalogueActivity, s, c.genre)
            serie = s
            episodes = eps

            // Une rubrique par saison, selon le groupe donné par le fournisseur.
            val parSaison = LinkedHashMap<String, MutableList<Chaine>>()
            eps.forEach { parSaison.getOrPut(it.groupe) { mutableListOf() }.add(it) }
            // Season keys use the "s:" prefix. Seasons are never sorted, so episodes keep the
            // provider's order.
            rubriques = parSaison.map { (nom, l) -> Rubrique("s:$nom", nom, l, triable = false) }
            listeRubriques.adapter = AdaptRubriques()
            courante = 0
            afficherTri()
            // Clearing the search field makes the text listener redraw the titles.
            if (recherche.isNotEmpty()) champ.setText("") else montrerTitres()
            focusLigne(grille, 0)
        }
    }

    private fun fermerSerie() {
        val s = serie ?: return
        serie = null
        episodes = emptyList()
        construireRubriques()
        // This clamps the saved index in case the rebuilt list is shorter than before the series
        // was opened.
        courante = rubriqueAvantSerie.coerceIn(0, rubriques.size - 1)
        afficherTri()
        // The title gets focus once the titles are placed, after a sort that may still run.
        focusVoulu = s.nom
        if (recherche.isNotEmpty()) champ.setText("") else montrerTitres()
    }

    private fun resumeSerie(): String {
        val s = serie ?: return ""
        return listOfNotNull(
            s.annee?.takeIf { it.isNotBlank() },
            s.note?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            s.resume?.takeIf { it.isNotBlank() }
        ).joinToString("   ·   ")
    }

    // ─────────────────────────────────────────────────────── actions ─────────

    private fun ouvrir(i: Int) {
        val c = affichees.getOrNull(i) ?: return
        val compte = compte ?: return
        if (serie != null) {
            // La lecture part de l'épisode choisi dans la liste de tous les
            // épisodes de la série.
            val rang = episodes.indexOf(c).coerceAtLeast(0)
            // C'est la série qui est notée comme titre en cours.
            Favoris.noterTitre(this, compte.id, serie!!.nom)
            dernierOuvert = c.nom
            Session.preparer(episodes, rang, suite = true, verrou = serieVerrouillee)
            startActivity(Intent(this, LecteurActivity::class.java))
        } else if (c.nature == Nature.SERIE) {
            ouvrirSerie(c)
        } else {
            montrerFiche(c)
        }
    }

    /** Fiche d'un titre : année, note, groupe, résumé, lecture ou reprise, et
     *  favori. Le bouton de lecture a le focus à l'ouverture. */
    private fun montrerFiche(c: Chaine) {
        val compte = compte ?: return
        val fiche = Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
        fiche.setContentView(R.layout.fiche)
        fiche.findViewById<TextView>(R.id.f_titre).text = c.nom
        fiche.findViewById<TextView>(R.id.f_meta).text = listOfNotNull(
            c.annee?.takeIf { it.isNotEmpty() },
            c.note?.takeIf { it.isNotEmpty() }?.let { "★ $it" },
            c.groupe.takeIf { it.isNotEmpty() }
        ).joinToString("   ·   ")
        fiche.findViewById<TextView>(R.id.f_resume).text =
            c.resume?.takeIf { it.isNotBlank() } ?: getString(R.string.sans_resume)

        // L'affiche faisant défaut on laisse le titre, et le contrôle parental
        // l'emporte sur tout le reste.
        val verrouille = verrou(c)
        val repli = fiche.findViewById<TextView>(R.id.f_repli)
        repli.text = c.nom
        if (verrouille) {
            repli.text = "$CADENAS${c.nom}"
            fiche.findViewById<TextView>(R.id.f_resume).text =
                "Verrouillé par le contrôle parental : le code sera demandé à la lecture."
        }
        Images.charger(fiche.findViewById(R.id.f_affiche), if (verrouille) null else c.logo, repli)

        val regarder = fiche.findViewById<Button>(R.id.f_regarder)
        val reprise = Reprise.position(this, compte.id, c.nom)
        // A resume position is offered only after at least 2 minutes, which is 120 000 ms.
        regarder.text = if (reprise >= 2 * 60_000L)
            getString(R.string.reprendre_a, Reprise.duree(reprise)) else getString(R.string.regarder)
        regarder.setOnClickListener {
            fiche.dismiss()
            Favoris.noterTitre(this, compte.id, c.nom)
            dernierOuvert = c.nom
            // La lecture enchaîne sur les titres affichés.
            Session.preparer(affichees, affichees.indexOf(c).coerceAtLeast(0), suite = false)
            startActivity(Intent(this, LecteurActivity::class.java))
        }

        val favori = fiche.findViewById<Button>(R.id.f_favori)
        fun ecrireFavori() {
            favori.text = getString(
                if (Favoris.estFavori(this, compte, c)) R.string.k_retirer_favori else R.string.k_ajouter_favori
            )
        }
        ecrireFavori()
        favori.visibility = View.VISIBLE
        favori.setOnClickListener {
            basculerFavori(c)
            ecrireFavori()
        }

        // The play button can take focus only once the dialog is showing.
        fiche.setOnShowListener { regarder.requestFocus() }
        fiche.show()
    }

    private fun basculerFavori(c: Chaine) {
        val compte = compte ?: return
        val fav = Favoris.basculer(this, compte, c)
        SyncFavoris.pousserDetache(compte, c.nom, fav)

        // Hors série, on reconstruit les rubriques et l'on reste sur celle qui
        // était affichée.
        if (serie == null) {
            val cle = rubriques.getOrNull(courante)?.cle
            construireRubriques()
            // Positions shift when "continuer" or "ajouts" appear or disappear, so the rubric is
            // found again by its key. If the key is gone, the first rubric is used.
            courante = rubriques.indexOfFirst { it.cle == cle }.coerceAtLeast(0)
        }
        // This redraws the favourite marks on the posters that are already shown.
        grille.adapter?.notifyDataSetChanged()
        Toast.makeText(
            this, c.nom + getString(if (fav) R.string.ajoute_favoris else R.string.retire_favoris),
            Toast.LENGTH_SHORT
        ).show()
    }

    /** Dans une série, le nom de l'épisode sans le nom de la série en tête. */
    private fun nomCourt(c: Chaine): String {
        val s = serie ?: return c.nom
        if (!c.nom.startsWith(s.nom)) return c.nom
        // For example, series "Dark" with episode "Dark - S01E02" gives "S01E02". If nothing is
        // left after the series name and separators are removed, the full name is kept.
        return c.nom.substring(s.nom.length).trimStart(' ', '-', '–', '·', ':', '|').ifBlank { c.nom }
    }

    /** La ligne d'information suit le focus, comme la fiche d'une grille de TV. */
    private fun decrire(c: Chaine) {
        val compte = compte ?: return
        val rep = Reprise.position(this, compte.id, c.nom)
        info.text = listOfNotNull(
            c.nom,
            c.groupe.takeIf { it.isNotBlank() && serie == null },
            c.annee?.takeIf { it.isNotBlank() },
            c.note?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            if (rep >= 2 * 60_000L) getString(R.string.reprendre_a, Reprise.duree(rep)) else null,
            if (c.nature == Nature.SERIE) getString(R.string.voir_episodes) else null
        ).joinToString("   ·   ")
    }

    // ──────────────────────────────────────────────────── navigation ─────────

    private fun focusLigne(liste: RecyclerView, i: Int) {
        liste.scrollToPosition(i)
        // After scrolling, the target row may not be laid out yet, so the focus request waits for
        // the next frame. If the row still doesn't exist, the list itself takes the focus.
        liste.post { liste.layoutManager?.findViewByPosition(i)?.requestFocus() ?: liste.requestFocus() }
    }

    /** Remet le focus sur le titre nommé s'il est affiché, sinon sur la
     *  rubrique courante. */
    private fun focusTitre(nom: String) {
        val i = affichees.indexOfFirst { it.nom == nom }
        if (i >= 0) focusLigne(grille, i) else focusLigne(listeRubriques, courante)
    }

    private fun versLeHaut(code: Int, e: KeyEvent, enHaut: Boolean): Boolean {
        if (code != KeyEvent.KEYCODE_DPAD_UP || e.action != KeyEvent.ACTION_DOWN) return false
        // Only the top row, or the first menu entry, hands focus upward.
        if (!enHaut) return false
        // The sort button is hidden inside a series, so focus goes to the search field instead.
        return if (bTri.visibility == View.VISIBLE) bTri.requestFocus() else champ.requestFocus()
    }

    private fun focusDansGrille() = grille.findFocus() != null

    override fun onResume() {
        super.onResume()
        var ouvert = dernierOuvert ?: return
        // Dans une série, c'est l'épisode en cours de lecture qui a pu changer :
        // c'est lui qu'il faut retrouver au retour.
        if (serie != null && Session.liste === episodes) {
            val ep = episodes.getOrNull(Session.rang)?.nom
            if (ep != null) ouvert = ep
        }

        // Hors série, les rubriques sont reconstruites (titres en cours,
        // favoris) en restant sur la rubrique affichée.
        if (serie == null && catalogue.isNotEmpty()) {
            val cle = rubriques.getOrNull(courante)?.cle
            construireRubriques()
            // Rubrics are matched by key, not index, for the same reason as after toggling a
            // favourite.
            courante = rubriques.indexOfFirst { it.cle == cle }.coerceAtLeast(0)
            focusVoulu = ouvert
            montrerTitres()
            return
        }

        grille.adapter?.notifyDataSetChanged()
        focusTitre(ouvert)
    }

    /** Retour : vide la recherche, remonte de la grille au menu, sort de la
     *  série, et sinon quitte l'écran. */
    override fun retour() = when {
        recherche.isNotEmpty() -> champ.setText("")
        focusDansGrille() -> focusLigne(listeRubriques, courante)
        serie != null -> fermerSerie()
        else -> super.retour()
    }

    // ────────────────────────────────────────────────────────── données ──────

    /** Les affiches de la grille des titres. */
    private inner class AdaptAffiches(private val liste: List<Chaine>) :
        RecyclerView.Adapter<AdaptAffiches.Case>() {

        inner class Case(v: View) : RecyclerView.ViewHolder(v) {
            val image: ImageView = v.findViewById(R.id.a_image)
            val repli: TextView = v.findViewById(R.id.a_repli)
            val marque: ImageView = v.findViewById(R.id.a_marque)
            val avance: ProgressBar = v.findViewById(R.id.a_avance)
            val nom: TextView = v.findViewById(R.id.a_nom)
            val detail: TextView = v.findViewById(R.id.a_detail)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int) = Case(
            LayoutInflater.from(p.context).inflate(R.layout.item_affiche, p, false)
        )

        override fun getItemCount() = liste.size

        override fun onBindViewHolder(h: Case, i: Int) {
            val c = liste[i]
            val compte = this@CatalogueActivity.compte
            val verrouille = verrou(c)
            val nomLu = nomCourt(c)
            h.nom.text = if (verrouille) "$CADENAS$nomLu" else nomLu
            h.repli.text = if (verrouille) "🔒" else nomCourt(c)
            // Sous l'affiche : le groupe pendant une recherche hors série,
            // l'année et la note.
            val detail = listOfNotNull(
                c.groupe.takeIf { recherche.isNotEmpty() && it.isNotBlank() && serie == null },
                c.annee?.takeIf { it.isNotBlank() }?.take(4),
                c.note?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            )
            h.detail.text = detail.joinToString("  ·  ")
            h.marque.visibility = if (compte != null && Favoris.estFavori(this@CatalogueActivity, compte, c))
                View.VISIBLE else View.GONE
            // Un titre entamé montre où il en est.
            val part = if (compte != null) Reprise.part(this@CatalogueActivity, compte.id, c.nom) else 0f
            h.avance.visibility = if (part > 0f) View.VISIBLE else View.GONE
            // The fraction is scaled by 1000, so 0.35 gives 350.
            h.avance.progress = (part * 1000).toInt()
            Images.charger(h.image, if (verrouille) null else c.logo, h.repli)
            h.itemView.setOnFocusChangeListener { _, aLeFocus -> if (aLeFocus) decrire(c) }
            // The position is read when the click happens, not the i from binding, which can be
            // stale after changes.
            h.itemView.setOnClickListener { ouvrir(h.bindingAdapterPosition) }
            h.itemView.setOnLongClickListener { basculerFavori(c); true }

            h.itemView.setOnKeyListener { _, code, e ->
                val cGrille = grille.layoutManager as GridLayoutManager
                val col = cGrille.spanCount
                when {
                    // Positions below the column count are in the top row.
                    versLeHaut(code, e, h.bindingAdapterPosition < col) -> true
                    // À la première colonne sur grand écran, la gauche ramène au
                    // menu des rubriques.
                    large && code == KeyEvent.KEYCODE_DPAD_LEFT &&
                        e.action == KeyEvent.ACTION_DOWN && h.bindingAdapterPosition % col == 0 -> {
                        focusLigne(listeRubriques, courante); true
                    }
                    else -> false
                }
            }
        }
    }

    /** Le menu des rubriques : le focus choisit la rubrique après un court
     *  délai, le clic la choisit aussitôt et descend dans ses titres. */
    private inner class AdaptRubriques : RecyclerView.Adapter<AdaptRubriques.Case>() {

        inner class Case(v: View) : RecyclerView.ViewHolder(v) {
            val nom: TextView = v.findViewById(R.id.r_nom)
            val nombre: TextView = v.findViewById(R.id.r_nombre)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int): Case {
            val v = LayoutInflater.from(p.context).inflate(R.layout.item_rubrique, p, false)
            if (!large) {
                // En rangée, chaque carte ne prend que la largeur de son texte.
                val lp = v.layoutParams
                // In a row, the card is only as wide as its text.
                lp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                v.layoutParams = lp
            }
            return Case(v)
        }

        override fun getItemCount() = rubriques.size

        override fun onBindViewHolder(h: Case, i: Int) {
            val r = rubriques[i]
            // Cadenas : série entière verrouillée, ou rubrique bloquée par le
            // contrôle parental.
            val verrouillee = (serie != null && serieVerrouillee)
                || (serie == null && Parental.rubriqueVerrouillee(this@CatalogueActivity, r.nom))
            h.nom.text = if (verrouillee) "$CADENAS${r.nom}" else r.nom
            h.nombre.text = r.titres.size.toString()
            // isSelected marque la rubrique dont les titres sont affichés.
            h.itemView.isSelected = i == courante
            h.itemView.setOnFocusChangeListener { _, focus ->
                if (!focus) return@setOnFocusChangeListener
                principal.removeCallbacks(choixDiffere)
                enAttente = h.bindingAdapterPosition
                principal.postDelayed(choixDiffere, DELAI_RUBRIQUE)
            }
            h.itemView.setOnClickListener {
                principal.removeCallbacks(choixDiffere)
                choisirRubrique(h.bindingAdapterPosition)
                if (affichees.isNotEmpty()) focusLigne(grille, 0)
            }
            h.itemView.setOnKeyListener { _, code, e ->
                when {
                    versLeHaut(code, e, h.bindingAdapterPosition == 0) -> true
                    // Sur grand écran, la droite choisit la rubrique et descend
                    // dans ses titres.
                    large && code == KeyEvent.KEYCODE_DPAD_RIGHT && e.action == KeyEvent.ACTION_DOWN -> {
                        principal.removeCallbacks(choixDiffere)
                        // This avoids reloading the titles when the rubric is already the one
                        // displayed.
                        if (courante != h.bindingAdapterPosition) choisirRubrique(h.bindingAdapterPosition)
                        if (affichees.isNotEmpty()) focusLigne(grille, 0)
                        true
                    }
                    else -> false
                }
            }
        }
    }
}
