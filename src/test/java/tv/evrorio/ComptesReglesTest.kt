/*
 * Checks the rules Comptes follows without any screen. The visible list hides accounts restored
 * from another device; the active account falls back to the first visible one; adding replaces an
 * account with the same id; unreadable storage reads as empty. Compte converts to JSON and back,
 * and discarded accounts are summarised.
 */
package tv.evrorio

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx

/** Les règles des comptes : compte actif, comptes restaurés, forme JSON. */
@RunWith(RobolectricTestRunner::class)
class ComptesReglesTest {

    /**
     * An empty device string means the account is never treated as coming from elsewhere.
     */
    private fun compte(id: String, appareil: String = "") = Compte(id, "Nom $id", Genre.XTREAM, "https://$id.example", "u", "p", appareil)

    @Test
    fun leCompteActifRetombeSurLePremierEtLesRestauresRestentCaches() {
        val moi = Licence.appareil(ctx)
        // Account "r" is stored but hidden from tous, because its device differs from
        // Licence.appareil.
        Comptes.enregistrer(ctx, listOf(compte("a"), compte("r", "autre-appareil"), compte("b", moi)))
        assertEquals(listOf("a", "b"), Comptes.tous(ctx).map { it.id })
        assertEquals("a", Comptes.actif(ctx)?.id)
        // Un actif qui n'est plus visible retombe sur le premier.
        Comptes.choisir(ctx, "r")
        // The stored choice of the hidden account "r" is ignored, and actif falls back to the
        // first visible account.
        assertEquals("a", Comptes.actif(ctx)?.id)
        // Ajouter remplace le même id, le rend actif, marque l'appareil et écarte les restaurés.
        Comptes.ajouter(ctx, compte("a").copy(nom = "Renommé"))
        // Adding an existing id removes the old entry and appends the new one, so [a, b] becomes
        // [b, a].
        assertEquals(listOf("b", "a"), Comptes.tous(ctx).map { it.id })
        assertEquals("Renommé" to moi, Comptes.actif(ctx)!!.let { it.nom to it.appareil })
        // Saving rewrites the list without the hidden account.
        assertFalse(ctx.getSharedPreferences("comptes", 0).getString("liste", "")!!.contains("autre-appareil"))
        Comptes.retirer(ctx, "a")
        assertEquals("b", Comptes.actif(ctx)?.id)
        Comptes.retirer(ctx, "b")
        assertNull(Comptes.actif(ctx))
        // Une liste illisible se lit vide.
        ctx.getSharedPreferences("comptes", 0).edit().putString("liste", "[{").commit()
        // The malformed JSON "[{" is read as an empty list instead of throwing.
        assertEquals(emptyList<Compte>(), Comptes.tous(ctx))
    }

    @Test
    fun unCompteSeRelitDeSonJson_etLesEcartesSeResument() {
        val c = Compte("m", "Liste", Genre.M3U, "https://m.example/l.m3u", "", "", "tv-1")
        assertEquals(c, Compte.depuisJson(JSONObject(c.versJson().toString())))
        val sans = compte("x")
        // An empty device is left out of the JSON and is still read back as equal.
        assertFalse(sans.versJson().has("appareil"))
        assertEquals(sans, Compte.depuisJson(sans.versJson()))
        // An unknown genre is read as XTREAM.
        assertEquals(Genre.XTREAM, Compte.depuisJson(JSONObject().put("genre", "autre")).genre)
        assertFalse(sans.venuDAilleurs("tv-1"))
        assertTrue(c.venuDAilleurs("tv-2") && !c.venuDAilleurs("tv-1"))
        // Four accounts are discarded: three Xtream and one M3U. The hosts are deduplicated and
        // sorted, so b, a, a becomes a.example,b.example, and a server with no host adds none.
        assertEquals("4 ecarte(s) : xtream=3 m3u=1 hotes=a.example,b.example",
            Comptes.resumeDesEcartes(listOf("b", "a", "a").map { compte(it) } + c.copy(serveur = "sans hote")))
    }
}
