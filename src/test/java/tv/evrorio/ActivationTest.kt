/*
 * Robolectric test of Activation's code flow against the stubbed activation panel.
 */
package tv.evrorio

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Activation.Etat
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.*

/** Les états d'un code d'activation selon le panneau. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    @Test
    fun unCodeAttendPuisDonneUnAbonnementLibre_inconnuIlExpire() {
        Bouchons.demarrer()
        val s = Activation.demander(ctx)!!
        // The deadline is expected about 15 minutes (900,000 ms) ahead, allowing up to 10 seconds
        // of delay.
        assertTrue(s.jusqu - System.currentTimeMillis() in 890_000L..900_000L)
        assertEquals(Etat.Attente, Activation.interroger(s))
        PanneauActivation.lierLibre(s.code, "", "u", "p")
        // A link with an empty playlist address still leaves the code waiting.
        assertEquals(Etat.Attente, Activation.interroger(s))
        PanneauActivation.lierLibre(s.code, "https://une-liste-tres-longue.example/get.php", "u", "p", "m3u")
        val c = (Activation.interroger(s) as Etat.Pret).compte
        // The account name is expected to be the playlist host cut to 28 characters.
        assertEquals(listOf("une-liste-tres-longue.exampl", "https://une-liste-tres-longue.example/get.php", "u", "p"),
            listOf(c.nom, c.serveur, c.utilisateur, c.motDePasse))
        assertEquals(Genre.M3U, c.genre)
        // An unknown code reports Expire even with a deadline that never passes.
        assertEquals(Etat.Expire, Activation.interroger(Activation.Session("000000x", Long.MAX_VALUE)))
    }
}
