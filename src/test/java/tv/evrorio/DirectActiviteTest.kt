/*
 * Tests DirectActivity under TV landscape qualifiers. It covers rubric counts and the lock mark on
 * adult entries, search across the whole catalogue, the muted preview and its failures, long press
 * on favourites, and opening the player. Each test first makes a fresh active account with
 * abonnement, then opens the screen with ouvrir, and may pass the same "rubrique" extra that a
 * home tile passes. Rows are found by a name suffix, so a lock prefix does not stop a match.
 */
package tv.evrorio

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.evrorio.Outils.ctx
import tv.evrorio.Outils.lignes
import tv.evrorio.Outils.rubriques
import tv.evrorio.Outils.texte
import tv.evrorio.Outils.vue
import tv.evrorio.stubs.Bouchons
import tv.evrorio.stubs.PanneauXtream
import java.time.Duration

/** Le direct (section C), ouvert comme les tuiles Chaînes et Favoris de l'accueil, sur une télé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DirectActiviteTest {

    /**
     * Runs before every test, so every test starts after Bouchons.demarrer.
     */
    @Before
    fun bouchons() = Bouchons.demarrer()

    /**
     * Un abonnement alice du panneau bouchon, rendu actif, sous un id neuf : les favoris que
     * Favoris garde en mémoire par compte survivent d'un test à l'autre.
     */
    private fun abonnement(genre: Genre, serveur: String = Bouchons.adresseHttp) =
        Outils.compte(genre, serveur = serveur, id = "direct-${System.nanoTime()}")

    /** Le direct ouvert avec l'intent de la tuile Chaînes (ou Favoris), sa liste reçue. */
    private fun ouvrir(rubrique: String? = null): DirectActivity {
        val intent = Intent(ctx, DirectActivity::class.java)
        // With no extra, the screen starts on its default rubric. The Favoris tile passes
        // "favoris".
        if (rubrique != null) intent.putExtra("rubrique", rubrique)
        val a = Robolectric.buildActivity(DirectActivity::class.java, intent).setup().get()
        // The screen is returned only once its rubric list has rows.
        Outils.attendre("les rubriques") { a.vue<RecyclerView>(R.id.d_rubriques).childCount > 0 }
        return a
    }

    private fun rubriques(a: DirectActivity) = rubriques(a, R.id.d_rubriques)

    /**
     * This reads the names of the channel rows that are currently laid out.
     */
    private fun chaines(a: DirectActivity) =
        lignes(a, R.id.d_chaines).map { it.findViewById<TextView>(R.id.c_nom).text.toString() }

    /**
     * endsWith lets a locked name such as "🔒 Nuit Rouge" match "Nuit Rouge".
     */
    private fun ligne(a: DirectActivity, nom: String) =
        lignes(a, R.id.d_chaines).first { it.findViewById<TextView>(R.id.c_nom).text.endsWith(nom) }

    /** La télécommande se pose sur une rubrique et OK la choisit. */
    private fun choisir(a: DirectActivity, nom: String) {
        // Focus comes before the click, as it would with a remote control. endsWith also matches a
        // lock-prefixed rubric.
        lignes(a, R.id.d_rubriques).first { it.findViewById<TextView>(R.id.r_nom).text.endsWith(nom) }
            .apply { requestFocus(); performClick() }
        // The selection is done once the title shows the rubric's name.
        Outils.attendre("la rubrique $nom") { texte(a, R.id.d_titre) == nom }
    }

    @Test
    fun lesRubriquesSeComptentEtLesAdultesPortentUnCadenas() {
        // An active parental code is what puts the lock on the adult rubric and its channel.
        Parental.activer(ctx, "1234")
        val c = abonnement(Genre.XTREAM)
        // Marking one channel as watched puts it in Récentes, which gives the count of 1.
        Favoris.noterVue(ctx, c.id, "Info Continue")
        // La tuile Favoris ouvre sa rubrique, vide : le message le dit.
        val a = ouvrir("favoris")
        // Toutes 6 is the sum of the catalogue rubrics: 3 + 1 + 1 + 1.
        assertEquals(listOf("Toutes 6", "Favoris 0", "Récentes 1", "FR | Généralistes 3", "Sport 1", "Info 1",
            "🔒 Adultes XXX 1"), rubriques(a))
        assertEquals("Favoris", texte(a, R.id.d_titre))
        assertEquals("Aucune chaîne favorite. Appui long sur une chaîne pour l'ajouter.", texte(a, R.id.d_vide))
        assertTrue(a.vue<View>(R.id.d_vide).isShown)
        choisir(a, "Récentes")
        assertEquals(listOf("Info Continue"), chaines(a))
        choisir(a, "Adultes XXX")
        assertEquals(listOf("🔒 Nuit Rouge"), chaines(a))
    }

    @Test
    fun laRechercheCouvreToutLeCatalogueEtRetourLEfface() {
        abonnement(Genre.M3U)
        val a = ouvrir()
        choisir(a, "Sport")
        val champ = a.vue<EditText>(R.id.d_recherche)
        champ.setText("alpha")
        // The search covers every channel, not just the Sport rubric that is shown, so three
        // matches appear.
        Outils.attendre("la recherche") { chaines(a).size == 3 }
        assertEquals("Recherche", texte(a, R.id.d_titre))
        assertEquals(listOf("Alpha Une", "Alpha Sport", "Alpha Deux"), chaines(a))
        champ.setText("zzz")
        assertEquals("Rien pour « zzz ».", texte(a, R.id.d_vide))
        // The first back press clears the search and returns to Sport without closing the screen.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("", champ.text.toString())
        assertEquals("Sport", texte(a, R.id.d_titre))
        assertEquals("1 chaîne", texte(a, R.id.d_sous_titre))
        assertFalse(a.isFinishing)
    }

    @Test
    fun lApercuMuetPartApresUnePauseEtDitCeQuiLEmpeche() {
        Parental.activer(ctx, "1234")
        abonnement(Genre.XTREAM)
        val a = ouvrir()
        Outils.attendre("les chaînes") { chaines(a).size == 6 }
        ligne(a, "Alpha Une").requestFocus()
        assertEquals("Alpha Une", texte(a, R.id.d_nom))
        assertEquals("1 / 6   ·   FR | Généralistes", texte(a, R.id.d_detail))
        // After 300 ms of virtual time the preview has not started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull("pas de flux avant la pause", a.apercu)
        Outils.attendre("l'aperçu") { a.apercu != null }
        // The preview plays muted, at volume 0.
        assertEquals(0f, a.apercu!!.volume)
        // Robolectric n'a pas de décodeur H.264 : l'aperçu le dit et s'arrête.
        Outils.attendre("le verdict de l'aperçu") { texte(a, R.id.d_etat).startsWith("cet appareil") }
        assertEquals("cet appareil ne sait pas lire la vidéo H.264", texte(a, R.id.d_etat))
        // The preview is released after the decoding failure.
        assertNull(a.apercu)
        // Une chaîne que le serveur refuse : l'aperçu ne démarre pas et le dit.
        ligne(a, "Ciné Premium").requestFocus()
        Outils.attendre("le refus") { texte(a, R.id.d_etat) == "Pas d'aperçu pour cette chaîne. OK pour l'ouvrir." }
        // La chaîne adulte, verrouillée : rien n'est lancé.
        ligne(a, "Nuit Rouge").requestFocus()
        // Even after 2 s, nothing starts for a locked channel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("🔒 Chaîne verrouillée : pas d'aperçu", texte(a, R.id.d_etat))
        assertNull(a.apercu)
    }

    @Test
    fun unAppuiLongBasculeLeFavoriEtLePousseAuCarnet() {
        // Un serveur « maison » : seul celui-là reçoit les favoris poussés.
        abonnement(Genre.XTREAM, "https://tele-alpha.example")
        val a = ouvrir()
        Outils.attendre("les chaînes") { chaines(a).size == 6 }
        // A long press toggles the favourite and reports the change in a toast.
        ligne(a, "Alpha Sport").performLongClick()
        assertEquals("Alpha Sport est dans vos favoris", ShadowToast.getTextOfLatestToast())
        // The favourite is pushed to the carnet of the account's user on the server.
        Outils.attendre("le carnet") { "Alpha Sport" in PanneauXtream.carnet("alice") }
        // Index 1 is the Favoris rubric, right after Toutes.
        Outils.attendre("la rubrique Favoris") { rubriques(a)[1] == "Favoris 1" }
        assertTrue(ligne(a, "Alpha Sport").findViewById<View>(R.id.c_marque).isShown)
        ligne(a, "Alpha Sport").performLongClick()
        assertEquals("Alpha Sport n'est plus dans vos favoris", ShadowToast.getTextOfLatestToast())
        Outils.attendre("le retrait du carnet") { "Alpha Sport" !in PanneauXtream.carnet("alice") }
        Outils.attendre("la rubrique Favoris vidée") { rubriques(a)[1] == "Favoris 0" }
    }

    @Test
    fun okOuvreLeLecteurSurLaListeAffichee() {
        abonnement(Genre.XTREAM)
        val a = ouvrir()
        choisir(a, "FR | Généralistes")
        ligne(a, "Ciné Premium").performClick()
        // A tap on a channel starts LecteurActivity.
        val lancee = shadowOf(a).nextStartedActivity
        assertEquals(LecteurActivity::class.java.name, lancee.component!!.className)
        // Session gets the channel list of the rubric on screen, in order. rang 1 is Ciné
        // Premium's index in that list, and episodes is false for live channels.
        assertEquals(listOf("Alpha Une", "Ciné Premium", "Alpha Deux"), Session.liste.map { it.nom })
        assertEquals(1, Session.rang)
        assertFalse(Session.episodes)
    }
}
