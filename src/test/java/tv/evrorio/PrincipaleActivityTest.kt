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
import tv.evrorio.stubs.*

/** L'accueil (B2 à B5 ; B1 suit l'ajout d'un abonnement dans ComptesActivityTest). */
@RunWith(RobolectricTestRunner::class)
class PrincipaleActivityTest {

    @Before
    fun bouchons() = Bouchons.demarrer()

    /** Le sous-titre d'une tuile, lié par l'adaptateur de la grille. */
    @Suppress("UNCHECKED_CAST")
    private fun sous(p: PrincipaleActivity, nom: String): String? {
        val g = p.findViewById<RecyclerView>(R.id.liste_chaines)
        val ad = g.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until ad.itemCount).map { i ->
            ad.createViewHolder(g, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
        }.firstOrNull { it.findViewById<TextView>(R.id.nom).text == nom }?.findViewById<TextView>(R.id.sous)?.text?.toString()
    }

    private fun accueil() = Robolectric.buildActivity(PrincipaleActivity::class.java)

    private val licence get() = ctx.getSharedPreferences("licence", 0)

    @Test
    fun leDirectVientDuCacheDisquePuisDuReseau_unEchecSeDit_unAutreCompteRecharge() {
        val bon = Outils.compte()
        val premier = accueil().setup().get()
        attendre("le direct") { sous(premier, "Chaînes") == "6 en direct" }
        // Même compte, serveur devenu introuvable : le cache disque suffit.
        Comptes.ajouter(ctx, bon.copy(serveur = "${Bouchons.adresseHttp}/nulle"))
        val p = accueil().setup().get()
        attendre("le cache") { sous(p, "Chaînes") == "6 en direct" }

        Comptes.ajouter(ctx, Compte("b2-nul", "Nul", Genre.XTREAM, "${Bouchons.adresseHttp}/nulle", "alice", "soleil"))
        val ctl = accueil().setup()
        val etat = ctl.get().findViewById<TextView>(R.id.etat)
        // Tâche par tâche : le retour du relevé d'essai redessine l'accueil et referme le motif.
        val reessayer = ctl.get().findViewById<View>(R.id.b_reessayer)
        val fin = System.currentTimeMillis() + 15_000
        val fil = shadowOf(android.os.Looper.getMainLooper())
        while (etat.text.toString() != "Adresse introuvable sur ce serveur." || reessayer.visibility != View.VISIBLE) {
            assertTrue("attente trop longue : le motif (${etat.text})", System.currentTimeMillis() < fin)
            // Une tâche due, sinon la prochaine tâche différée (l'horloge avance jusqu'à elle).
            if (!fil.isIdle || fil.nextScheduledTaskTime > java.time.Duration.ZERO) fil.runOneTask() else Thread.sleep(10)
        }
        // Un autre compte choisi pendant l'absence : le retour recharge.
        Comptes.ajouter(ctx, bon)
        ctl.pause().resume()
        attendre("le rechargement") { sous(ctl.get(), "Chaînes") == "6 en direct" }
        assertEquals(View.GONE, ctl.get().findViewById<View>(R.id.bloc_etat).visibility)
    }

    @Test
    fun lesFavorisSeFusionnentAvecLeCarnetDuServeur() {
        val c = Compte("b3-chloe", "Alpha", Genre.XTREAM, "https://tele-alpha.example", "chloe", "etoile")
        Comptes.ajouter(ctx, c)
        Favoris.poser(ctx, c.id, setOf("Favori b3"))
        val p = accueil().setup().get()
        attendre("la fusion") {
            val carnet = PanneauXtream.carnet("chloe").toSet()
            "Favori b3" in carnet && Favoris.tous(ctx, c.id) == carnet && sous(p, "Favoris") == "${carnet.size} marquées"
        }
    }

    @Test
    fun unJetonDeLicenceSeReverifieEnArrierePlan() {
        Outils.compte()
        licence.edit().putString("jeton", "jeton-b4")
            .putLong("valide_jusqu_au", System.currentTimeMillis() + 86_400_000L).commit()
        ServeurLicence.revoques += "jeton-b4"
        val p = accueil().create().get()
        assertEquals("licence active", sous(p, "Activation"))
        // Déconnecté à distance : le jeton est oublié, la tuile le dit.
        attendre("la vérification") { Licence.jeton(ctx) == null && sous(p, "Activation") == "licence inactive" }
    }

    @Test
    fun laTuileActivationCompteLesJoursDEssaiPuisDitLaFin() {
        Outils.compte()
        licence.edit().putLong("fin_essai", System.currentTimeMillis() + 43_200_000L).commit()
        assertEquals("essai : 1 jour restant", sous(accueil().create().get(), "Activation"))
        licence.edit().putLong("fin_essai", System.currentTimeMillis() - 1000L).commit()
        assertEquals("essai terminé", sous(accueil().create().get(), "Activation"))
    }

    @Test
    fun sansAbonnementLAccueilRenvoieAuxAbonnements() {
        val p = accueil().create().get()
        assertEquals(ComptesActivity::class.java.name, shadowOf(p).nextStartedActivity.component!!.className)
        assertTrue(p.isFinishing)
    }
}
