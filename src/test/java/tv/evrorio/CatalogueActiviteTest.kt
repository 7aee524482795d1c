/*
 * Robolectric tests of CatalogueActivity in a landscape television configuration, driven like a
 * remote: rubric focus and click, the search field, the sort button and Back. Each test makes a
 * fresh stub account with a unique id, opens the activity with the same quoi extra as the home
 * tiles, and waits until the lists or the empty message replace the loading text. Assertions read
 * visible text from the rubric and poster lists, the film sheet dialog, toasts, and Session after
 * LecteurActivity is started.
 */
package tv.evrorio

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.evrorio.Outils.ctx
import tv.evrorio.Outils.lignes
import tv.evrorio.Outils.rubriques
import tv.evrorio.Outils.texte
import tv.evrorio.Outils.vue
import tv.evrorio.stubs.Bouchons

/** Films et séries (section D), ouverts comme les tuiles Films et Séries de l'accueil, sur une télé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class CatalogueActiviteTest {

    /**
     * Every test starts the stub servers, so accounts and catalogues come from known fixtures.
     */
    @Before
    fun bouchons() = Bouchons.demarrer()

    /** Un abonnement du panneau bouchon, rendu actif, sous un id neuf (Memoire et Favoris gardent l'ancien). */
    private fun abonnement(genre: Genre, u: String = "alice", p: String = "soleil",
                           playlist: String = "get.php?username=$u&password=$p&type=m3u_plus") =
        Outils.compte(genre, u, p, playlist = playlist, id = "catalogue-${System.nanoTime()}")

    /** Le catalogue ouvert avec l'intent de la tuile Films ou Séries, chargé ou en échec. */
    private fun ouvrir(quoi: String): CatalogueActivity {
        // quoi is films or series, the value chargerCatalogue branches on.
        val intent = Intent(ctx, CatalogueActivity::class.java).putExtra("quoi", quoi)
        val a = Robolectric.buildActivity(CatalogueActivity::class.java, intent).setup().get()
        // Loading is asynchronous; the wait ends on a filled rubric list or on any empty text
        // other than the loading one, so failed loads are returned too.
        Outils.attendre("le catalogue") {
            a.vue<RecyclerView>(R.id.k_rubriques).childCount > 0 || texte(a, R.id.k_vide) != "Chargement…"
        }
        return a
    }

    /**
     * Narrows Outils.rubriques to this activity's rubric list.
     */
    private fun rubriques(a: CatalogueActivity) = rubriques(a, R.id.k_rubriques)

    /**
     * Poster names in displayed order, read from each row's a_nom view.
     */
    private fun affiches(a: CatalogueActivity) =
        lignes(a, R.id.k_affiches).map { it.findViewById<TextView>(R.id.a_nom).text.toString() }

    /**
     * endsWith still matches names shown with a prefix, such as the lock on adult titles.
     */
    private fun affiche(a: CatalogueActivity, nom: String) =
        lignes(a, R.id.k_affiches).first { it.findViewById<TextView>(R.id.a_nom).text.endsWith(nom) }

    /** La télécommande se pose sur une rubrique et OK la choisit. */
    private fun choisir(a: CatalogueActivity, nom: String) {
        // Focus then click stands for a remote's OK; the wait ends once the title ends with the
        // rubric name.
        lignes(a, R.id.k_rubriques).first { it.findViewById<TextView>(R.id.r_nom).text.endsWith(nom) }
            .apply { requestFocus(); performClick() }
        Outils.attendre("la rubrique $nom") { texte(a, R.id.k_titre).endsWith(nom) }
    }

    @Test
    fun lesPartsDUnePlaylistSeChargentEtUnEchecSeDit() {
        // The default stub credentials give an active account.
        abonnement(Genre.M3U)
        val a = ouvrir("films")
        // The double spaces around the separator are part of the expected title.
        assertEquals("Films  ›  Tous", texte(a, R.id.k_titre))
        assertEquals("4 titres", texte(a, R.id.k_sous_titre))
        assertEquals(listOf("Le Fleuve lent", "Marée haute", "Les Oiseaux du Sahel", "Nuit blanche"), affiches(a))
        // Abonnement échu : le panneau refuse la playlist.
        abonnement(Genre.M3U, "bruno", "lune")
        val refus = ouvrir("films")
        // The panel's refusal reaches the empty message capitalised and with a final period, and
        // the title loses its rubric.
        assertEquals("Identifiants refusés par le serveur.", texte(refus, R.id.k_vide))
        assertEquals("Films", texte(refus, R.id.k_titre))
        // Une playlist sans aucune série.
        abonnement(Genre.M3U, playlist = "vide.m3u")
        // A playlist with no series entries gives the no-series message rather than an error.
        assertEquals("Aucune série dans ce catalogue.", texte(ouvrir("series"), R.id.k_vide))
    }

    @Test
    fun lesRubriquesSuiventLesTitresOuvertsLesFavorisEtLesAjouts() {
        // Parental control with a code is expected to show the adult rubric with a lock.
        Parental.activer(ctx, "1234")
        val c = abonnement(Genre.XTREAM)
        // The rubric counts expect this noted title under Continuer à regarder while Favoris stays
        // at 0.
        Favoris.noterTitre(ctx, c.id, "Marée haute")
        val a = ouvrir("films")
        // Each rubric label ends with its item count, e.g. Tous 4 for all four films.
        assertEquals(listOf("Tous 4", "Continuer à regarder 1", "Favoris 0", "Derniers ajouts 4", "FR | Films 2",
            "Documentaires 1", "🔒 Films adultes 1"), rubriques(a))
        choisir(a, "Favoris")
        // An empty Favoris shows a hint, and the empty view must really be visible.
        assertEquals("Aucun favori. Appui long sur une affiche pour l'ajouter.", texte(a, R.id.k_vide))
        assertTrue(a.vue<View>(R.id.k_vide).isShown)
        choisir(a, "Derniers ajouts")
        // Derniers ajouts puts Marée haute first, unlike the provider order in Tous.
        assertEquals(listOf("Marée haute", "Le Fleuve lent", "Les Oiseaux du Sahel", "🔒 Nuit blanche"), affiches(a))
    }

    @Test
    fun laRechercheTrouveDansToutLeCatalogueEtRetourLEfface() {
        abonnement(Genre.XTREAM)
        val a = ouvrir("films")
        choisir(a, "Documentaires")
        val champ = a.vue<EditText>(R.id.k_recherche)
        // Upper case with an accent still matches, and the search covers the whole catalogue, not
        // only Documentaires.
        champ.setText("MARÉE")
        assertEquals("Recherche", texte(a, R.id.k_titre))
        // The result is waited for rather than read at once.
        Outils.attendre("le résultat") { affiches(a) == listOf("Marée haute") }
        // The detail line joins group, year and rating with middle dots.
        assertEquals("FR | Films  ·  2019  ·  ★ 6.4", affiche(a, "Marée haute").findViewById<TextView>(R.id.a_detail).text)
        champ.setText("zzz")
        assertEquals("Rien pour « zzz ».", texte(a, R.id.k_vide))
        // Back with a search in progress clears the field and restores the earlier rubric instead
        // of leaving.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("", champ.text.toString())
        assertEquals("Films  ›  Documentaires", texte(a, R.id.k_titre))
        assertFalse(a.isFinishing)
    }

    @Test
    fun leTriPasseDuFournisseurAAlphabetiquePuisAuxPlusRecents() {
        abonnement(Genre.XTREAM)
        val a = ouvrir("films")
        val tri = a.vue<Button>(R.id.k_tri)
        // Each click moves to the next sort; the wait needs the subtitle count and a finished
        // layout so the read list matches the new order.
        fun suivant(): List<String> {
            tri.performClick()
            Outils.attendre("le tri") {
                texte(a, R.id.k_sous_titre) == "4 titres" && !a.vue<RecyclerView>(R.id.k_affiches).isLayoutRequested
            }
            return affiches(a)
        }
        assertEquals(listOf("Le Fleuve lent", "Marée haute", "Les Oiseaux du Sahel", "Nuit blanche"), affiches(a))
        // The cycle runs fournisseur, A → Z, plus récents, then back to fournisseur; the button
        // names the current sort.
        assertEquals(listOf("Le Fleuve lent", "Les Oiseaux du Sahel", "Marée haute", "Nuit blanche"), suivant())
        assertEquals("Tri : A → Z", tri.text)
        assertEquals(listOf("Marée haute", "Le Fleuve lent", "Les Oiseaux du Sahel", "Nuit blanche"), suivant())
        assertEquals("Tri : plus récents", tri.text)
        assertEquals(listOf("Le Fleuve lent", "Marée haute", "Les Oiseaux du Sahel", "Nuit blanche"), suivant())
        assertEquals("Tri : fournisseur", tri.text)
    }

    @Test
    fun laFicheDUnFilmMontreSesInfosSonAfficheEtLanceLaReprise() {
        val c = abonnement(Genre.XTREAM)
        // A resume point at 5 minutes of a 90-minute film.
        Reprise.noter(ctx, c.id, "Le Fleuve lent", 5 * 60_000L, 90 * 60_000L)
        val a = ouvrir("films")
        affiche(a, "Le Fleuve lent").performClick()
        val fiche = ShadowDialog.getLatestDialog()
        fun t(id: Int) = fiche.findViewById<TextView>(id).text.toString()
        assertEquals("Le Fleuve lent", t(R.id.f_titre))
        assertEquals("2021-05-12   ·   ★ 7.2   ·   FR | Films", t(R.id.f_meta))
        assertEquals("Deux frères descendent un fleuve pour rendre visite à leur grand-mère.", t(R.id.f_resume))
        // 5 × 60,000 ms is formatted as 5:00, as Reprise.duree does.
        assertEquals("Reprendre à 5:00", t(R.id.f_regarder))
        // The fallback view is expected to be hidden once the poster has loaded.
        Outils.attendre("l'affiche") { fiche.findViewById<View>(R.id.f_repli).visibility == View.GONE }
        fiche.findViewById<Button>(R.id.f_favori).performClick()
        assertEquals("Retirer des favoris", t(R.id.f_favori))
        assertEquals("Le Fleuve lent est dans vos favoris", ShadowToast.getTextOfLatestToast())
        // Playing closes the sheet and fills Session with the four films, rank 0 being this title.
        fiche.findViewById<Button>(R.id.f_regarder).performClick()
        assertFalse(fiche.isShowing)
        assertEquals(LecteurActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(0, Session.rang)
        assertEquals(4, Session.liste.size)
        // The favourite added through the sheet comes first in Favoris.titres.
        assertEquals("Le Fleuve lent", Favoris.titres(ctx, c.id).first())
    }

    @Test
    fun uneSerieSOuvreParSaisonsSeLitDepuisUnEpisodeEtRetourEnSort() {
        val c = abonnement(Genre.XTREAM)
        val a = ouvrir("series")
        // The series list has one poster per series, not per episode.
        assertEquals(listOf("Les Voisins du port", "Savane"), affiches(a))
        affiche(a, "Les Voisins du port").performClick()
        // Opening a series replaces the rubrics with its seasons, each with its episode count, and
        // selects Saison 1 first.
        Outils.attendre("les épisodes") { rubriques(a) == listOf("Saison 1 2", "Saison 2 2") }
        assertEquals("Les Voisins du port  ›  Saison 1", texte(a, R.id.k_titre))
        choisir(a, "Saison 2")
        assertEquals(listOf("La tempête", "Le départ"), affiches(a))
        assertEquals("2 épisodes", texte(a, R.id.k_sous_titre))
        affiche(a, "Le départ").performClick()
        assertEquals(LecteurActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Session holds every episode across seasons, so rank 3 is Le départ, the last of Saison
        // 2.
        assertEquals(listOf("L'arrivée", "Le marché", "La tempête", "Le départ"), Session.liste.map { it.nom })
        assertEquals(3, Session.rang)
        // Session.episodes is expected true after playing an episode.
        assertTrue(Session.episodes)
        // Playing an episode puts the series name, not the episode, first in Favoris.titres.
        assertEquals("Les Voisins du port", Favoris.titres(ctx, c.id).first())
        // Retour remonte des épisodes aux saisons, puis sort de la série.
        a.onBackPressedDispatcher.onBackPressed()
        // The first Back only moves focus from the episodes to the seasons, and the series title
        // stays.
        Outils.attendre("le focus aux saisons") { a.vue<RecyclerView>(R.id.k_rubriques).hasFocus() }
        assertTrue(texte(a, R.id.k_titre).startsWith("Les Voisins du port"))
        // The second Back leaves the series for the full series list without finishing the
        // activity.
        a.onBackPressedDispatcher.onBackPressed()
        Outils.attendre("la sortie de la série") { texte(a, R.id.k_titre) == "Séries  ›  Tous" }
        assertEquals(listOf("Les Voisins du port", "Savane"), affiches(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun lesEpisodesDUnePlaylistSeRangentParSaisonSansLeNomDeLaSerie() {
        abonnement(Genre.M3U)
        val a = ouvrir("series")
        assertEquals(listOf("Les Voisins du port", "Savane"), affiches(a))
        affiche(a, "Savane").performClick()
        // Seasons here come from the episode markers in the playlist names.
        Outils.attendre("les épisodes") { rubriques(a) == listOf("Saison 1 3", "Saison 2 2") }
        // Episode posters show only the marker, without the series name.
        assertEquals(listOf("S01E01", "S01E02", "S01E03"), affiches(a))
    }

    @Test
    fun lesAffichesDesTitresEntamesMontrentLeurAvance() {
        val c = abonnement(Genre.XTREAM)
        // 30 of 100 minutes watched.
        Reprise.noter(ctx, c.id, "Marée haute", 30 * 60_000L, 100 * 60_000L)
        val a = ouvrir("films")
        val avance = affiche(a, "Marée haute").findViewById<ProgressBar>(R.id.a_avance)
        assertTrue(avance.isShown)
        // The bar is expected at 300 for this fraction of 0.3.
        assertEquals(300, avance.progress)
        // A title with no resume point hides its bar entirely (GONE, not just empty).
        assertEquals(View.GONE, affiche(a, "Le Fleuve lent").findViewById<View>(R.id.a_avance).visibility)
    }
}
