package tv.evrorio

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Le menu d'accueil.
 *
 * Grille de tuiles : Chaînes, Films, Séries, Favoris, Paramètres, Compte, Activation,
 * Revendeur. Le sous-titre de chaque tuile indique ce qu'elle contient.
 *
 * À l'ouverture, le direct se charge en tâche de fond ; c'est lui qui chiffre la tuile Chaînes.
 */
class PrincipaleActivity : EcranTv() {

    private enum class Action { CHAINES, FILMS, SERIES, FAVORIS, REGLAGES, COMPTE, ACTIVATION, REVENDEUR }

    private lateinit var grille: RecyclerView
    private lateinit var etat: TextView
    private lateinit var blocEtat: View
    private lateinit var bReessayer: Button
    private lateinit var fil: TextView
    private lateinit var sousTitre: TextView
    private var compte: Compte? = null

    /** Vrai une fois les favoris du compte fusionnés, pour ne le faire qu'une fois. */
    private var favorisSynchronises = false

    /** Vue affichée, pour ne logger qu'à l'arrivée sur un écran et pas à chaque rechargement. */
    private var vueInterne = Vue.ACCUEIL
    private var vue: Vue
        get() = vueInterne
        /**
         * Every assignment stores the value, but only a change of screen is logged and recorded.
         */
        private set(v) {
            if (vueInterne != v) {
                val nom = v.name.lowercase()
                Log.i("evrorio", "[ecran] $nom")
                // On garde le dernier écran atteint : un plantage ne le dit pas de lui-même.
                Incidents.ecran = nom
            }
            vueInterne = v
        }
    private var direct: List<Chaine> = emptyList()

    /** Motif du dernier chargement en échec : chaque redessin le remontre tant qu'il n'y a aucune chaîne. */
    private var echec: String? = null

    /**
     * Clé du catalogue en direct réellement chargé : compte + filtrage de langues.
     * Si elle ne correspond plus à cleCatalogue() au retour sur l'écran, onResume
     * recharge le catalogue (compte ou filtre qui a changé).
     */
    private var directPour: String? = null

    /** Compte + langues : tout ce qui doit changer le contenu du catalogue repart en direct. */
    private fun cleCatalogue(): String? =
        Comptes.actif(this)?.let { Memoire.cle(it.id, Reglages.filtreLangues(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Xtream.poserIdentite(this)
        Incidents.ecran = "principale"

        installerVue()

        compte = Comptes.actif(this)
        if (compte == null) {
            // Pas encore de compte : on va directement à la saisie.
            startActivity(Intent(this, ComptesActivity::class.java))
            // Returning stops the rest of onCreate, which needs an account.
            finish()
            return
        }

        // Recorded before loading starts, so an onResume during the first load sees a matching key
        // and does not start a second load.
        directPour = cleCatalogue()
        // On montre l'accueil tout de suite, puis le direct se charge en tâche de fond :
        // c'est lui qui chiffre la tuile Chaînes. On ne bloque pas l'entrée dessus.
        montrerAccueil()
        chargerDirect()

        // On rafraîchit l'essai, puis on propose l'offre revendeur.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Licence.rafraichirEssai(this@PrincipaleActivity) }
            } catch (e: Exception) {
                Incidents.noter(this@PrincipaleActivity, "licence_essai", e.javaClass.simpleName)
            }
            // La tuile d'activation dépend de l'essai : on la rafraîchit.
            if (vue == Vue.ACCUEIL) montrerAccueil()
            EnvoiRevendeur.proposer(this@PrincipaleActivity) {}
        }

        // Avec un jeton de licence, on le revérifie en tâche de fond.
        if (Licence.jeton(this) != null) {
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { Licence.verifier(this@PrincipaleActivity) }
                } catch (e: Exception) {
                    Incidents.noter(this@PrincipaleActivity, "licence_verifier", e.javaClass.simpleName)
                }
                if (vue == Vue.ACCUEIL) montrerAccueil()
            }
        }
    }

    private fun installerVue() {
        setContentView(R.layout.activite_principale)
        grille = findViewById(R.id.liste_chaines)
        etat = findViewById(R.id.etat)
        blocEtat = findViewById(R.id.bloc_etat)
        bReessayer = findViewById(R.id.b_reessayer)
        fil = findViewById(R.id.compte)
        sousTitre = findViewById(R.id.sous_titre)

        findViewById<Button>(R.id.b_reglages).setOnClickListener {
            startActivity(Intent(this, ReglagesActivity::class.java))
        }
        bReessayer.setOnClickListener { chargerDirect(force = true) }
    }

    /** Changement de configuration : on réinstalle la vue et on redessine l'écran courant. */
    override fun onConfigurationChanged(nouvelle: Configuration) {
        super.onConfigurationChanged(nouvelle)
        installerVue()
        redessiner()
    }

    /** Nombre de colonnes selon la largeur d'écran, entre 2 et 7. */
    private fun colonnes(large: Int): Int =
        (resources.configuration.screenWidthDp / large).coerceIn(2, 7)

    /**
     * Pose une grille, ramène le scroll en tête et donne le focus à la première tuile.
     * Sans ce focus Android le met où il peut : rien de surligné à l'écran, télécommande
     * muette jusqu'au premier coup de D-pad.
     */
    private fun poser(nb: Int, adaptateur: RecyclerView.Adapter<*>) {
        grille.layoutManager = GridLayoutManager(this, nb)
        grille.adapter = adaptateur
        grille.scrollToPosition(0)
        cacherEtat()
        if (adaptateur.itemCount > 0) {
            // Il faut attendre que la grille soit attachée à la fenêtre, sinon la vue
            // n'existe pas encore.
            grille.post {
                // If tile 0 has not been laid out yet, the grid itself takes focus, so the remote
                // still has a target.
                grille.layoutManager?.findViewByPosition(0)?.requestFocus() ?: grille.requestFocus()
            }
        }
    }

    private fun montrerAccueil() {
        // On retient la tuile focalisée avant de reposer la grille, pour la refocaliser ensuite.
        val cible = if (vue == Vue.ACCUEIL && ::grille.isInitialized) positionFocus() else 0
        vue = Vue.ACCUEIL
        fil.text = getString(R.string.app_nom)
        sousTitre.text = getString(R.string.accroche)

        // Les titres en mémoire ne valent que pour le compte qui les a chargés.
        val c = compte
        val titres =
            if (Memoire.compte == c?.id) Memoire.titres else emptyMap()
        // Xtream : -1 tant que le catalogue n'est pas chargé ; M3U : compté sur la liste lue.
        val xtream = c?.genre == Genre.XTREAM
        val parts = if (!xtream) c?.let { Source.m3uLue(it) } else null
        // -1 means a Xtream catalogue not loaded yet, so the tile shows its label without a
        // number. 0 hides the tile. For example, 120 stored film titles give "120 à la demande",
        // and a M3U list with no films hides the Films tile.
        val nbFilms = if (xtream) titres["films"]?.size ?: -1 else parts?.films?.size ?: 0
        val nbSeries = if (xtream) titres["series"]?.size ?: -1 else parts?.series?.size ?: 0

        val cartes = listOf(
            Carte(Action.CHAINES, "Chaînes", R.drawable.picto_chaines, compteur(distinctes(), "en direct")),
            nbFilms.takeIf { it != 0 }?.let {
                Carte(Action.FILMS, "Films", R.drawable.picto_films, compteur(it, "à la demande"))
            },
            nbSeries.takeIf { it != 0 }?.let {
                Carte(Action.SERIES, "Séries", R.drawable.picto_series, compteur(it, "titres"))
            },
            Carte(Action.FAVORIS, "Favoris", R.drawable.picto_favoris,
                "${c?.let { Favoris.tous(this, it.id).size } ?: 0} marquées"),
            Carte(Action.REGLAGES, "Paramètres", R.drawable.picto_parametres, "flux, affichage"),
            Carte(Action.COMPTE, "Compte", R.drawable.picto_compte, c?.nom ?: ""),
            Carte(Action.ACTIVATION, getString(R.string.licence_carte), R.drawable.picto_evrorio,
                when (Licence.droit(this)) {
                    Licence.Droit.LICENCE -> getString(R.string.licence_active)
                    Licence.Droit.BLOQUE -> getString(R.string.licence_essai_fini)
                    Licence.Droit.ESSAI -> Licence.joursEssai(this).let {
                        // A negative number of trial days is shown as an inactive licence, not as
                        // a day count.
                        if (it < 0) getString(R.string.licence_inactive)
                        else resources.getQuantityString(R.plurals.licence_essai_jours, it, it)
                    }
                }),
            Carte(Action.REVENDEUR, "Revendeur", R.drawable.picto_revendeur, "devenir revendeur"),
        ).filterNotNull()

        poser(colonnes(150), AdaptateurCartes(cartes))
        echec?.takeIf { direct.isEmpty() }?.let { montrerEtat(it, avecReprise = true) }
        // Queued after the post in poser, so it runs second and moves focus from tile 0 to the
        // saved tile. If a tile has disappeared and the position is past the end, the lookup
        // returns null and focus stays on tile 0.
        if (cible > 0) grille.post { grille.layoutManager?.findViewByPosition(cible)?.requestFocus() }
    }

    /** Position de la tuile focalisée, 0 si le focus est hors grille. */
    private fun positionFocus(): Int {
        val vue = grille.findFocus() ?: return 0
        val item = grille.findContainingItemView(vue) ?: return 0
        // While a layout is pending this can be NO_POSITION (-1), which falls back to tile 0.
        return grille.getChildAdapterPosition(item).takeIf { it >= 0 } ?: 0
    }

    /** Nombre de chaînes qu'on affiche vraiment, doublons retirés. */
    private fun distinctes(): Int {
        val genre = compte?.genre
        // Without a known account type, duplicates are judged by name only.
        return if (genre != null) CleChaine.dedoublonner(direct, genre).size
        else direct.distinctBy { it.nom }.size
    }

    /**
     * Sous-titre d'une tuile : le nombre suivi du suffixe, ou le suffixe seul si le
     * nombre est inconnu (négatif).
     */
    private fun compteur(n: Int, suffixe: String): String =
        if (n >= 0) "$n $suffixe" else suffixe

    /** Refabrique la grille seulement si elle est à l'écran (le focus y sera restitué). */
    private fun redessiner() {
        if (vue == Vue.ACCUEIL) montrerAccueil()
    }

    private fun chargerDirect(force: Boolean = false) {
        val c = compte ?: return
        // On capture la clé AVANT les awaits : si le filtre change pendant les I/O,
        // on refuse d'écrire la liste filtrée dans la clé nouvelle.
        val cleAvant = cleCatalogue()

        lifecycleScope.launch {
            // Affichage instantané depuis le cache disque s'il existe et qu'on ne
            // force pas le rafraîchissement (le bouton Réessayer force, lui).
            if (!force) {
                Source.cache(this@PrincipaleActivity, c)?.let {
                    // An empty cache is skipped, so it never replaces a list already on screen.
                    // The network result then arrives through the same path and replaces the
                    // cached one.
                    if (it.isNotEmpty()) arrivee(it, cleAvant)
                }
            }

            val (liste, motif) = withContext(Dispatchers.IO) {
                try {
                    Source.charger(c, Reglages.filtreLangues(this@PrincipaleActivity)) to null
                } catch (e: Exception) {
                    emptyList<Chaine>() to Reseau.motif(e)
                }
            }

            // An empty list from a load that did not throw has no reason attached, so nothing is
            // shown. The error panel appears only when nothing is on screen yet and the home grid
            // is showing.
            if (liste.isEmpty()) {
                echec = motif
                if (motif != null && direct.isEmpty() && vue == Vue.ACCUEIL) montrerEtat(motif, avecReprise = true)
                return@launch
            }

            // Si compte ou filtre ont changé entre-temps, on n'écrit pas le cache.
            if (cleAvant == cleCatalogue()) Source.poserCache(this@PrincipaleActivity, c, liste)
            arrivee(liste, cleAvant)
            synchroniserFavoris(c)
        }
    }

    /** Montre le catalogue si on n'a pas changé de compte ni de filtre entre-temps. */
    private fun arrivee(liste: List<Chaine>, cle: String?) {
        // Applies to both the cached list and the fresh one. If the account or language filter
        // changed in the meantime, the result is dropped without any message and the newer load
        // supplies the list.
        if (cle != cleCatalogue()) return
        directPour = cle
        direct = liste
        // On n'efface le catalogue en mémoire que si on change de compte.
        if (Memoire.compte != compte?.id) Memoire.titres.clear()
        Memoire.compte = compte?.id
        Memoire.direct = liste
        if (vue == Vue.ACCUEIL) montrerAccueil()
    }

    private fun montrerEtat(texte: String, avecReprise: Boolean) {
        etat.text = texte
        blocEtat.visibility = View.VISIBLE
        bReessayer.visibility = if (avecReprise) View.VISIBLE else View.GONE
    }

    private fun cacherEtat() {
        blocEtat.visibility = View.GONE
        bReessayer.visibility = View.GONE
    }

    /** Fusionne les favoris du compte, une seule fois par compte. */
    private fun synchroniserFavoris(c: Compte) {
        // The flag is set before the merge starts, so a second list arriving during the merge does
        // not start another one. It is only cleared in onResume when the account changes.
        if (favorisSynchronises) return
        favorisSynchronises = true
        lifecycleScope.launch {
            val rafraichi = withContext(Dispatchers.IO) {
                SyncFavoris.fusionner(this@PrincipaleActivity, c)
            }
            // Si la fusion a changé quelque chose, on rafraîchit la grille.
            if (rafraichi) redessiner()
        }
    }

    override fun retour() {
        if (vue == Vue.ACCUEIL) super.retour() else montrerAccueil()
    }

    override fun onResume() {
        super.onResume()
        // Only the home grid is refreshed here. Before the view is installed there is nothing to
        // redraw.
        if (vue != Vue.ACCUEIL || !::grille.isInitialized) return
        val c = compte ?: return
        // Si compte ou filtres ont changé pendant l'absence, on recharge le catalogue
        // (évite d'afficher des chaînes du mauvais fournisseur ou sans les langues
        // préférées). Sinon, simple rafraîchissement visuel de la grille.
        if (cleCatalogue() != directPour) {
            // On recharge sur le compte actif actuel plutôt que de laisser l'écran
            // pointer vers l'ancien.
            val nouveau = Comptes.actif(this)
            if (nouveau == null) {
                startActivity(Intent(this, ComptesActivity::class.java)); finish(); return
            }
            // Old count cleared so the Chaînes tile does not show the previous account's total
            // while the new list loads.
            if (nouveau.id != c.id) favorisSynchronises = false   // compte changé → re-synchro favoris
            compte = nouveau
            direct = emptyList()
            echec = null
            chargerDirect()
        }
        montrerAccueil()
    }

    /** Une tuile de l'accueil. */
    private class Carte(
        val action: Action,
        val nom: String,
        val picto: Int,
        val sous: String,
    )

    private inner class AdaptateurCartes(private val items: List<Carte>) :
        RecyclerView.Adapter<AdaptateurCartes.Case>() {

        inner class Case(v: View) : RecyclerView.ViewHolder(v) {
            val picto: ImageView = v.findViewById(R.id.picto)
            val nom: TextView = v.findViewById(R.id.nom)
            val sous: TextView = v.findViewById(R.id.sous)
        }

        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Case(LayoutInflater.from(p.context).inflate(R.layout.item_carte, p, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: Case, i: Int) {
            val carte = items[i]
            h.picto.setImageResource(carte.picto)
            h.nom.text = carte.nom
            h.sous.text = carte.sous

            h.itemView.setOnClickListener {
                val intent = when (carte.action) {
                    Action.CHAINES -> Intent(this@PrincipaleActivity, DirectActivity::class.java)
                    Action.FILMS -> Intent(this@PrincipaleActivity, CatalogueActivity::class.java)
                        .putExtra(CatalogueActivity.QUOI, "films")
                    Action.SERIES -> Intent(this@PrincipaleActivity, CatalogueActivity::class.java)
                        .putExtra(CatalogueActivity.QUOI, "series")
                    Action.FAVORIS -> Intent(this@PrincipaleActivity, DirectActivity::class.java)
                        .putExtra(DirectActivity.RUBRIQUE, "favoris")
                    Action.REGLAGES -> Intent(this@PrincipaleActivity, ReglagesActivity::class.java)
                    Action.COMPTE -> Intent(this@PrincipaleActivity, ComptesActivity::class.java)
                    Action.ACTIVATION -> Intent(this@PrincipaleActivity, LicenceActivity::class.java)
                    Action.REVENDEUR -> null
                }
                // startActivity returns Unit, so the elvis branch runs only for REVENDEUR, whose
                // intent is null.
                intent?.let(::startActivity) ?: Revendeur.montrer(this@PrincipaleActivity)
            }
        }
    }
}
