/*
 * Asserts Parental's adult detection, from a group name or the provider's is_adult attribute. It
 * also checks that rubric and channel locks take effect only while a code is active.
 */
package tv.evrorio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx

/** Contrôle parental : reconnaissance des contenus adultes et verrous des rubriques et des chaînes. */
@RunWith(RobolectricTestRunner::class)
class VerrousParentalTest {

    private fun chaine(id: Long, groupe: String, adulte: Boolean = false) =
        Chaine(id, "Chaîne $id", groupe, "http://h/live/$id.ts", null, null, null, 0.0,
            origine = if (adulte) Origine(0, "Chaîne $id", groupe, null, null, mapOf("is_adult" to "1")) else null)

    @Test
    fun lesRubriquesEtChainesAdultesSeReconnaissent() {
        // The markers are matched whatever their case ("Adultes", "ADULTES"), but not inside a
        // longer word: Maxxx, Sussex and Adultère stay open, and so does null.
        listOf("Adultes XXX", "XXX Hot", "XX| Nuit", "FILMS ADULTES", "Érotique", "18+ Nuit", "Cinéma +18", "X-Rated")
            .forEach { assertTrue(it, Parental.estAdulte(it)) }
        listOf("Sport", "Maxxx Sport", "Sussex News", "Adultère", null)
            .forEach { assertFalse("$it", Parental.estAdulte(it)) }
        // La marque du fournisseur suffit, quelle que soit la rubrique.
        assertTrue(Parental.estAdulte(chaine(1, "Cinéma", adulte = true)))
        assertFalse(Parental.estAdulte(chaine(2, "Cinéma")))
    }

    @Test
    fun lesVerrousNeValentQueSousLeCodeEtSurviventASonRetrait() {
        // Adultes is never locked explicitly, yet its name makes it count as locked once a code is
        // active. Unlocking Sport removes its key, so only the channel's key, xl:3, is left in the
        // list.
        val adulte = chaine(1, "Adultes"); val sport = chaine(2, "Sport"); val info = chaine(3, "Info")
        Parental.verrouiller(ctx, Parental.cleRubrique("Sport"), true)
        Parental.verrouiller(ctx, CleChaine.de(info, Genre.XTREAM), true)
        // Sans code, rien n'est verrouillé.
        assertFalse(Parental.verrouillee(ctx, adulte, Genre.XTREAM))
        assertFalse(Parental.verrouillee(ctx, sport, Genre.XTREAM))
        assertFalse(Parental.rubriqueVerrouillee(ctx, "Adultes"))
        Parental.activer(ctx, "1234")
        assertTrue(Parental.verrouillee(ctx, adulte, null))
        assertTrue(Parental.verrouillee(ctx, sport, null))
        assertTrue(Parental.verrouillee(ctx, info, Genre.XTREAM))
        // La clé d'une chaîne dépend du genre : sans lui, ou sous un autre, la chaîne reste ouverte.
        assertFalse(Parental.verrouillee(ctx, info, null))
        assertFalse(Parental.verrouillee(ctx, info, Genre.M3U))
        assertTrue(Parental.rubriqueVerrouillee(ctx, "Adultes"))
        assertTrue(Parental.rubriqueVerrouillee(ctx, "Sport"))
        assertFalse(Parental.rubriqueVerrouillee(ctx, "Info"))
        Parental.verrouiller(ctx, Parental.cleRubrique("Sport"), false)
        assertFalse(Parental.verrouillee(ctx, sport, Genre.XTREAM))
        // Le code retiré ouvre tout, mais les verrous restent pour le code suivant.
        Parental.desactiver(ctx)
        assertFalse(Parental.verrouillee(ctx, info, Genre.XTREAM))
        assertEquals(listOf("xl:3"), Parental.listeVerrous(ctx))
    }
}
