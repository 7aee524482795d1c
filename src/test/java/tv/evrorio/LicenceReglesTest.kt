/*
 * Writes the "licence" SharedPreferences directly, with commit so the values are visible at once,
 * then checks what Licence derives from them. The rules covered are the right granted (trial,
 * blocked, licensed), the trial days left measured on server time, the handling of a trial report
 * from the server, and verification with a kept token. A separate test parses ISO-8601 timestamps
 * in several forms.
 */
package tv.evrorio

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Licence.Droit
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.Bouchons

/** Les règles de la licence (droit, jours d'essai, relevé, vérification) et des dates ISO. */
@RunWith(RobolectricTestRunner::class)
class LicenceReglesTest {

    private val prefs get() = ctx.getSharedPreferences("licence", 0)

    private fun etat() = Licence.droit(ctx) to Licence.joursEssai(ctx)

    @Test
    fun leDroitSuitLaLicencePuisLEssaiALHeureDuServeur() {
        // With no trial end stored, the right is still the trial and the day count is -1.
        assertEquals(Droit.ESSAI to -1, etat())
        val maintenant = System.currentTimeMillis()
        // One day plus one hour ahead gives 2: a started day counts as a whole day, so 25 h counts
        // as 2 days.
        prefs.edit().putLong("fin_essai", maintenant + 86_400_000L + 3_600_000L).commit()
        assertEquals(Droit.ESSAI to 2, etat())
        // L'horloge du serveur a deux jours d'avance sur l'appareil : l'essai est fini.
        prefs.edit().putLong("ecart_horloge", 2 * 86_400_000L).commit()
        // A two-day server clock lead puts server time past the 25-hour trial end, so access is
        // blocked with 0 days left.
        assertEquals(Droit.BLOQUE to 0, etat())
        // A token valid for another minute grants the licence even though the trial is over. Once
        // valid_jusqu_au is 1 ms in the past, access is blocked again.
        prefs.edit().putString("jeton", "j").putLong("valide_jusqu_au", maintenant + 60_000L).commit()
        assertEquals(Droit.LICENCE, Licence.droit(ctx))
        prefs.edit().putLong("valide_jusqu_au", maintenant - 1L).commit()
        assertEquals(Droit.BLOQUE, Licence.droit(ctx))
    }

    @Test
    fun leReleveDEssaiGardeCeQueLeServeurNeDitPas_etUnRefusCodeGardeLeJeton() {
        Bouchons.demarrer()
        // Pas de jeton : rien à vérifier, ce n'est pas un échec.
        assertTrue(Licence.verifier(ctx))
        prefs.edit().putLong("fin_essai", 123L).putString("envoi", """{"identifiant":"retire"}""").commit()
        Licence.rafraichirEssai(ctx)
        // Sans dates d'essai, la fin connue reste ; sans envoi, l'envoi gardé s'efface.
        assertEquals(123L, prefs.getLong("fin_essai", 0))
        assertNull(Licence.envoiEnAttente(ctx))
        prefs.edit().putString("jeton", "jeton-garde").commit()
        assertTrue(Licence.verifier(ctx))
        assertEquals("jeton-garde", Licence.jeton(ctx))
    }

    @Test
    fun lesDatesIsoSeLisentAvecFractionsEtFuseaux() {
        val t = 1_700_000_000_000L
        // The same instant in four forms: Z, Z with a fraction, +02:00 with a colon and -0500
        // without one. For example, 22:13:20Z equals 00:13:20+02:00 the next day and
        // 17:13:20-05:00.
        assertEquals(t, Iso.enMillis("2023-11-14T22:13:20Z"))
        assertEquals(t, Iso.enMillis("2023-11-14T22:13:20.250Z"))
        assertEquals(t, Iso.enMillis("2023-11-15T00:13:20+02:00"))
        assertEquals(t, Iso.enMillis("2023-11-14T17:13:20-0500"))
    }
}
