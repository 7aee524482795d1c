/*
 * Tests the home screen against the stub servers started before each test. The tests cover the
 * live count coming from the disk cache and then the network, an error message that survives
 * redraws and lifecycle changes, a reload when the account changes, merging favorites with the
 * server's list, revoking a licence token in the background, and the trial tile. With no account,
 * the home screen hands over to the account screen.
 */
package tv.evrorio

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.evrorio.Outils.attendre
import tv.evrorio.Outils.ctx
import tv.evrorio.Outils.texte
import tv.evrorio.Outils.vue
import tv.evrorio.stubs.*

/** L'accueil (ses tuiles suivent l'ajout d'un abonnement dans ComptesActivityTest). */
@RunWith(RobolectricTestRunner::class)
class PrincipaleActivityTest {

    @Before
    fun bouchons() = Bouchons.demarrer()

    /** Le sous-titre d'une tuile, lié par l'adaptateur de la grille. */
    @Suppress("UNCHECKED_CAST")
    private fun sous(p: PrincipaleActivity, nom: String): String? {
        // Builds and binds a holder for every adapter item instead of reading the laid-out rows,
        // so tiles beyond the screen are found too; returns null when no tile has that name.
        val g = p.findViewById<RecyclerView>(R.id.liste_chaines)
        val ad = g.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until ad.itemCount).map { i ->
            ad.createViewHolder(g, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
        }.firstOrNull { it.findViewById<TextView>(R.id.nom).text == nom }?.findViewById<TextView>(R.id.sous)?.text?.toString()
    }

    private fun accueil() = Robolectric.buildActivity(PrincipaleActivity::class.java)

    private val licence get() = ctx.getSharedPreferences("licence", 0)

    @Test
    fun leDirectVientDuCacheDisquePuisDuReseau_unEchecResteDit_unAutreCompteRecharge() {
        val bon = Outils.compte()
        val premier = accueil().setup().get()
        // Six live channels come from the stub panel; this first load also fills the disk cache
        // for this account.
        attendre("le direct") { sous(premier, "Chaînes") == "6 en direct" }
        // Même compte, serveur devenu introuvable : le cache disque suffit.
        Comptes.ajouter(ctx, bon.copy(serveur = "${Bouchons.adresseHttp}/nulle"))
        val p = accueil().setup().get()
        attendre("le cache") { sous(p, "Chaînes") == "6 en direct" }

        // Un compte sans cache sur un panneau en panne ; le serveur de licence répond après lui.
        Outils.compte(id = "b2-panne")
        // These are shared flags on the stub servers; the finally block resets them so a failed
        // assertion does not leave a down panel or a slow licence server for later tests.
        PanneauXtream.enPanne = true
        ServeurLicence.retardMs = 1500
        try {
            val ctl = accueil().setup()
            val a = ctl.get()
            // The message only counts when the state block and the retry button are both on
            // screen.
            fun motif(texte: String) = texte(a, R.id.etat) == texte &&
                a.vue<View>(R.id.bloc_etat).isShown && a.vue<View>(R.id.b_reessayer).isShown
            // Keeps the current adapter, so the redraw that follows the licence reply can be
            // detected as a new adapter.
            val grille = a.vue<RecyclerView>(R.id.liste_chaines).adapter
            attendre("le motif") { motif("Le serveur a répondu 503.") }
            // Le relevé d'essai redessine ensuite l'accueil, puis le retour des paramètres : le motif reste.
            attendre("le relevé d'essai") { a.vue<RecyclerView>(R.id.liste_chaines).adapter !== grille }
            // The redraw has happened, and the error message must still be shown.
            assertTrue(motif("Le serveur a répondu 503."))
            a.vue<View>(R.id.b_reglages).performClick()
            // Leaving for the settings and coming back goes through the full stop and restart
            // path, which must not clear the message.
            ctl.pause().stop().restart().start().resume()
            assertTrue(motif("Le serveur a répondu 503."))
            // Le panneau répond de nouveau : « Réessayer » charge les chaînes et referme le motif.
            PanneauXtream.enPanne = false
            // The retry reloads channels and hides the state block.
            a.vue<View>(R.id.b_reessayer).performClick()
            attendre("les chaînes") { sous(a, "Chaînes") == "6 en direct" && !a.vue<View>(R.id.bloc_etat).isShown }
            // Un autre compte choisi pendant l'absence : le retour recharge.
            Outils.compte(serveur = "${Bouchons.adresseHttp}/nulle", id = "b2-nul")
            // Only a pause and resume, yet the change of active account must trigger a reload,
            // which then shows the new address error and zero live channels.
            ctl.pause().resume()
            attendre("le rechargement") { motif("Adresse introuvable sur ce serveur.") && sous(a, "Chaînes") == "0 en direct" }
        } finally {
            PanneauXtream.enPanne = false
            ServeurLicence.retardMs = 0
        }
    }

    @Test
    fun lesFavorisSeFusionnentAvecLeCarnetDuServeur() {
        val c = Compte("b3-chloe", "Alpha", Genre.XTREAM, "https://tele-alpha.example", "chloe", "etoile")
        Comptes.ajouter(ctx, c)
        Favoris.poser(ctx, c.id, setOf("Favori b3"))
        val p = accueil().setup().get()
        // The merge runs both ways: the local favorite reaches the server's list, and the local
        // set ends equal to it, with the tile counting that set.
        attendre("la fusion") {
            val carnet = PanneauXtream.carnet("chloe").toSet()
            "Favori b3" in carnet && Favoris.tous(ctx, c.id) == carnet && sous(p, "Favoris") == "${carnet.size} marquées"
        }
    }

    @Test
    fun unJetonDeLicenceSeReverifieEnArrierePlan() {
        Outils.compte()
        // The token is valid for one more day locally, but the stub licence server lists it as
        // revoked.
        licence.edit().putString("jeton", "jeton-b4")
            .putLong("valide_jusqu_au", System.currentTimeMillis() + 86_400_000L).commit()
        ServeurLicence.revoques += "jeton-b4"
        // create alone is enough: the tile first shows the local state, and the background check
        // then drops the token.
        val p = accueil().create().get()
        assertEquals("licence active", sous(p, "Activation"))
        // Déconnecté à distance : le jeton est oublié, la tuile le dit.
        attendre("la vérification") { Licence.jeton(ctx) == null && sous(p, "Activation") == "licence inactive" }
    }

    @Test
    fun laTuileActivationCompteLesJoursDEssaiPuisDitLaFin() {
        Outils.compte()
        // Twelve hours left counts as one day; a deadline one second past reads as ended. Each
        // case builds a fresh activity.
        licence.edit().putLong("fin_essai", System.currentTimeMillis() + 43_200_000L).commit()
        assertEquals("essai : 1 jour restant", sous(accueil().create().get(), "Activation"))
        licence.edit().putLong("fin_essai", System.currentTimeMillis() - 1000L).commit()
        assertEquals("essai terminé", sous(accueil().create().get(), "Activation"))
    }

    @Test
    fun sansAbonnementLAccueilRenvoieAuxAbonnements() {
        // With no account stored, the home screen starts the account screen and finishes itself.
        val p = accueil().create().get()
        assertEquals(ComptesActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        assertTrue(p.isFinishing)
    }
}
