/*
 * Robolectric tests of background sending: incident reports reach the stub incident server once
 * per kind in a session, and favourite changes reach the stub Xtream panel's carnet only for
 * accounts on the project's own servers. The stubs are started before each test.
 */
package tv.evrorio

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.attendre
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.*

/** Les tâches de fond : incidents (I1) et carnet de favoris (I2). */
@RunWith(RobolectricTestRunner::class)
class ArrierePlanTest {

    @Before
    fun bouchons() = Bouchons.demarrer()

    @Test
    fun unIncidentPartUneSeuleFoisParGenreDansLaSession() {
        Incidents.ecran = "essai-i1"
        Incidents.noter(ctx, "Panne I-un 1", "premier détail")
        // Mêmes lettres (casse, chiffres et signes à part) : même genre, pas de second envoi.
        Incidents.noter(ctx, "panne i un 2", "doublon")
        // A title with no letters is expected not to be sent at all, as the final assertion
        // checks.
        Incidents.noter(ctx, "404", "sans lettre")
        // Called without a detail; the test expects the report to carry the title as its detail.
        Incidents.noter(ctx, "témoin i un")
        fun recu(quoi: String) = ServeurIncidents.recus.toList().firstOrNull { it.optString("quoi") == quoi }
        // Sending runs in the background, so the test polls until both expected reports arrive.
        attendre("les incidents") { recu("Panne I-un 1") != null && recu("témoin i un") != null }
        val r = recu("Panne I-un 1")!!
        assertEquals(listOf("android", "0.3.55", "premier détail", "essai-i1"),
            listOf("plateforme", "version", "detail", "ecran").map { r.optString(it) })
        assertEquals("témoin i un", recu("témoin i un")!!.optString("detail"))
        // Neither the same-kind duplicate nor the letterless title may reach the server.
        assertEquals(null, recu("panne i un 2") ?: recu("404"))
    }

    @Test
    fun unFavoriSePousseAuCarnetDeNosServeursSeulement() {
        val notre = Compte("i2", "Alpha", Genre.XTREAM, "https://tele-alpha.example", "chloe", "etoile")
        // pousserDetache returns before the push completes, hence the polling on the carnet.
        SyncFavoris.pousserDetache(notre, "Favori i2", true)
        attendre("l'ajout") { "Favori i2" in PanneauXtream.carnet("chloe") }
        SyncFavoris.pousserDetache(notre, "Favori i2", false)
        attendre("le retrait") { "Favori i2" !in PanneauXtream.carnet("chloe") }
        // Un autre serveur ne reçoit ni identifiants ni favoris.
        SyncFavoris.pousser(notre.copy(serveur = Bouchons.adresseHttp), "Favori i2 ailleurs", true)
        assertFalse("Favori i2 ailleurs" in PanneauXtream.carnet("chloe"))
    }
}
