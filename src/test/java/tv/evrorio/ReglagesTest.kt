/*
 * Tests the settings screen by clicking its tiles and answering its dialogs. Helpers find a tile
 * by name, click it, and then pick a list item, press a button or type into the latest dialog,
 * letting the main looper run after each step so tiles rebind. The tests check each saved choice
 * and its confirmation message, the parental code flow including the locked screen, the update
 * check against a stub, reset, the information dialogs, and the warning for rejected buffer
 * values.
 */
package tv.evrorio

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.evrorio.Outils.attendre
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.Bouchons
import tv.evrorio.stubs.ServeurMiseAJour
import java.time.Duration

/** Les Paramètres : chaque tuile ouverte d'un clic, chaque choix appliqué et confirmé. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2000dp")
class ReglagesTest {

    /**
     * Set by ouvrir; all helpers read the most recently opened screen.
     */
    private lateinit var ecran: ReglagesActivity

    @Before
    fun avant() = Bouchons.demarrer()

    /**
     * After setup, the looper runs briefly so the grid lays out before a tile is looked up.
     */
    private fun ouvrir() = Robolectric.buildActivity(ReglagesActivity::class.java, Intent(ctx, ReglagesActivity::class.java))
        .setup().get().also { ecran = it; poser() }

    /** Laisse passer une mise en page (les tuiles se relient après un choix). */
    private fun poser() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Searches only attached children; the tall screen in the class config keeps every tile laid
     * out. A missing name throws.
     */
    private fun tuile(nom: String): View {
        val g = ecran.findViewById<RecyclerView>(R.id.grille)
        return (0 until g.childCount).map { g.getChildAt(it) }.first { it.findViewById<TextView>(R.id.nom)?.text == nom }
    }

    /**
     * Running the looper after the click lets the dialog open or the choice apply.
     */
    private fun cliquer(nom: String) { tuile(nom).performClick(); Outils.tourner() }

    private fun valeur(nom: String) = tuile(nom).findViewById<TextView>(R.id.sous).text.toString()

    private val message get() = ecran.findViewById<TextView>(R.id.message).text.toString()

    private fun boite(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * A dialog may come from AppCompat or from the framework, and the two expose their list
     * differently.
     */
    private fun liste(): ListView = boite().let { if (it is androidx.appcompat.app.AlertDialog) it.listView else (it as android.app.AlertDialog).listView }

    private fun texte() = boite().findViewById<TextView>(android.R.id.message).text.toString()

    private fun choisir(libelle: String) {
        val l = liste()
        // Matches on a prefix, so "Zoom" selects the longer "Zoom (rogné)" label; the first match
        // wins.
        val i = (0 until l.count).first { l.adapter.getItem(it).toString().startsWith(libelle) }
        l.performItemClick(null, i, i.toLong()); poser()
    }

    private fun bouton(libelle: String) {
        val d = boite()
        // Looks at all three standard buttons; mapNotNull drops the ones the dialog does not have.
        val b = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull<Int, Button> { if (d is androidx.appcompat.app.AlertDialog) d.getButton(it) else (d as android.app.AlertDialog).getButton(it) }
            .first { it.text == libelle }
        b.performClick(); poser()
    }

    /**
     * Depth-first search for the first EditText in the view tree, or null if there is none.
     */
    private fun champ(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { champ(g.getChildAt(it)) } }

    /** Tape un code dans la boîte du moment et la valide. */
    private fun saisir(code: String) {
        // Lets a pending dialog open first; code entry assumes an AppCompat dialog and presses its
        // positive button.
        Outils.tourner()
        val d = boite() as androidx.appcompat.app.AlertDialog
        champ(d.window!!.decorView)!!.setText(code)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); poser()
    }

    @Test
    fun chaqueTuileAppliqueSonChoixEtLeConfirme() {
        // A custom referer is set first, so the later "Retirer le referer" choice has one to
        // clear.
        Reglages.poserReferent(ctx, "http://portail.example/")
        // Seeded so the test can see that changing the catalogue language filter clears it.
        Memoire.compte = "essai"
        ouvrir()
        cliquer("Format d'image"); choisir("Zoom")
        assertEquals("Enregistré : Format d'image — Zoom (rogné).", message)
        assertEquals("Zoom (rogné)", valeur("Format d'image"))
        cliquer("Langue audio"); choisir("Anglais")
        assertEquals("en", Reglages.langueAudio(ctx))
        assertEquals("Anglais", valeur("Langue audio"))
        cliquer("Sous-titres"); choisir("Désactivés")
        assertEquals("Désactivés", valeur("Sous-titres"))
        cliquer("Langues du catalogue"); choisir("Seulement")
        assertTrue(Reglages.filtreLangues(ctx))
        assertNull(Memoire.compte)
        cliquer("Format du flux"); choisir("MPEG-TS")
        assertEquals("ts", Reglages.format(ctx))
        cliquer("Stabilité de la lecture"); choisir("Connexion lente")
        assertEquals("lente", Reglages.profil(ctx)?.cle)
        assertEquals("Connexion lente", valeur("Stabilité de la lecture"))
        // The assistance tile asks for confirmation before its list appears, hence "Continuer"
        // each time.
        cliquer("Réglages de l'assistance"); bouton("Continuer"); choisir("S'identifier comme VLC")
        assertEquals(Reglages.AGENTS[1], Reglages.agent(ctx))
        cliquer("Réglages de l'assistance"); bouton("Continuer"); choisir("Retirer le referer")
        assertEquals("", Reglages.referent(ctx))
        assertEquals("Enregistré : Assistance — Retirer le referer personnalisé.", message)
    }

    @Test
    fun leControleParentalSeCreeSeGereEtProtegeLesParametres() {
        ouvrir()
        // A new code is typed twice, once to enter it and once to confirm.
        cliquer("Contrôle parental"); saisir("1234"); saisir("1234")
        assertEquals("Contrôle parental activé. Les contenus adultes sont verrouillés.", message)
        assertEquals("activé", valeur("Contrôle parental"))
        // Un verrou posé depuis le lecteur, puis levé d'ici.
        Parental.nommer(ctx, "xl:101", "Alpha Une"); Parental.verrouiller(ctx, "xl:101", true)
        // The menu label includes the number of locked items, here the one lock set just before.
        cliquer("Contrôle parental"); choisir("Chaînes et rubriques verrouillées (1)"); choisir("Alpha Une")
        assertEquals("Déverrouillé : Alpha Une.", message)
        assertFalse(Parental.verrouilleeALaMain(ctx, "xl:101"))
        cliquer("Contrôle parental"); choisir("Contenus adultes")
        assertTrue(texte().startsWith("Les rubriques adultes"))
        cliquer("Contrôle parental"); choisir("Changer le code"); saisir("4321"); saisir("4321")
        assertEquals("Nouveau code parental enregistré.", message)
        // Rouverts, les Paramètres demandent le code.
        ouvrir()
        // Reopened with a code set, the grid stays invisible until the code is entered.
        val grille = ecran.findViewById<View>(R.id.grille)
        assertEquals(View.INVISIBLE, grille.visibility)
        assertEquals("Les Paramètres sont protégés par le code parental.", texte())
        saisir("4321")
        assertEquals(View.VISIBLE, grille.visibility)
        // Turning the control off needs a menu choice and then a confirming button.
        cliquer("Contrôle parental"); choisir("Désactiver"); bouton("Désactiver")
        assertEquals("Contrôle parental désactivé.", message)
        assertFalse(Parental.actif(ctx))
    }

    @Test
    fun laMiseAJourSeProposeOuSeDitAJour() {
        ouvrir()
        // The search message shows at once; the offer dialog arrives after the stub answers.
        cliquer("Mise à jour")
        assertEquals("Recherche d'une mise à jour…", message)
        attendre("l'offre") { ShadowDialog.getLatestDialog() != null }
        assertEquals("La version 0.3.56 d'Evrorio est disponible (version installée : 0.3.55).", texte())
        bouton("Plus tard")
        // With the stub's code lowered to 55 the check says it is up to date; the finally restores
        // 56 so other tests still see an offer.
        ServeurMiseAJour.code = 55
        try {
            cliquer("Mise à jour")
            attendre("la réponse") { message == "Evrorio est à jour (version 0.3.55)." }
        } finally {
            ServeurMiseAJour.code = 56
        }
    }

    @Test
    fun reinitialiserRemetToutCommeAuPremierJour() {
        // Seeded before opening, so the tile shows the stored format before the reset.
        Reglages.poserFormat(ctx, "ts")
        ouvrir()
        assertEquals("MPEG-TS (.ts)", valeur("Format du flux"))
        cliquer("Réinitialiser"); bouton("Réinitialiser")
        assertEquals("Paramètres remis comme au premier jour.", message)
        assertEquals("Automatique", valeur("Format du flux"))
    }

    @Test
    fun lIdentifiantLesLicencesEtLaConfidentialiteSeMontrent() {
        ouvrir()
        cliquer("ID de cette télé (MAC)")
        assertEquals("Pas encore connu : connectez la télé à Internet et relancez Evrorio.", texte())
        // Le serveur de licence donne l'identifiant, comme au lancement.
        Licence.rafraichirEssai(ctx)
        // After the licence server has given the identifier, the dialog shows it, or "?" when it
        // is empty.
        cliquer("ID de cette télé (MAC)")
        assertTrue(texte().startsWith(Licence.mac(ctx).ifEmpty { "?" } + "\n\nDonnez-le à votre revendeur"))
        cliquer("Licences libres")
        assertTrue(texte().contains("FFmpeg 6.0"))
        cliquer("Confidentialité")
        assertTrue(texte().endsWith(Confidentialite.ADRESSE))
        bouton("Ouvrir la page")
        // The open button starts an activity with the privacy address as its data.
        assertEquals(Confidentialite.ADRESSE, shadowOf(ecran).nextStartedActivity.dataString)
    }

    @Test
    fun desTamponsRejetesALaLectureSontSignales() {
        // Des seuils gardés par une version ancienne : départ (2,5 s) au-delà du minimal.
        ctx.getSharedPreferences("reglages", 0).edit().putInt("tampon_min", 1000).commit()
        // Creating the player is what checks the stored buffer values; it is released at once,
        // since only the warning matters.
        Lecture.creer(ctx).release()
        val avis = ShadowToast.getTextOfLatestToast()
        assertTrue(avis, avis.startsWith("Vos réglages de tampon (minimal 1000, maximal 60000, départ 2500 ms)"))
        ouvrir()
        assertEquals(avis, message)
        assertEquals("Standard", valeur("Stabilité de la lecture"))
    }
}
