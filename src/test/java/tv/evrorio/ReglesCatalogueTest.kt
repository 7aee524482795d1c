/*
 * Tests the pure rules under the catalogues. The language filter keeps French first and falls back
 * to the whole input when nothing passes. A playlist is split into live channels, films, series
 * and episodes. The disk cache of Source is keyed by account and language filter, and Memoire keys
 * differ by account and filter.
 */
package tv.evrorio

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx

/** Les règles sous les catalogues : FiltreLangues, Repartition, cache de Source, clés de Memoire. */
@RunWith(RobolectricTestRunner::class)
class ReglesCatalogueTest {

    /**
     * Id 0, a live-style address built from the name, no logo and no guide data.
     */
    private fun chaine(nom: String, groupe: String = "G", url: String = "http://h/live/$nom.ts", logo: String? = null) =
        Chaine(0, nom, groupe, url, logo, null, null, 0.0)

    @Test
    fun leFiltreDeLanguesGardeLesMotsEntiersFrancaisEnTete() {
        // A French marker counts only as a whole word or before a digit: "FR4K" passes, "FRESH"
        // does not.
        assertTrue(FiltreLangues.garde("FR - Sport"))
        assertTrue(FiltreLangues.garde("Cinéma Français"))
        assertTrue(FiltreLangues.garde("FR4K"))
        assertFalse(FiltreLangues.garde("FRESH"))
        assertFalse(FiltreLangues.garde("DE | Sport"))
        val rub = linkedMapOf("1" to "UK News", "2" to "DE Sport", "3" to "FR | Cinéma", "4" to "Sénégal")
        // French rubrics move to the front; other kept rubrics stay in input order, and DE Sport
        // is dropped.
        assertEquals(listOf("3", "1", "4"), FiltreLangues.rubriques(rub, true).keys.toList())
        assertEquals(rub, FiltreLangues.rubriques(rub, false))
        // Rien ne passe : la table entière, plutôt qu'une liste vide.
        val aucune = mapOf("1" to "DE", "2" to "IT")
        assertEquals(aucune, FiltreLangues.rubriques(aucune, true))
        val uk = chaine("a", "UK"); val fr = chaine("b", "FRANCE"); val de = chaine("c", "DE")
        // Same rule for channels by group: FRANCE first, then UK, DE dropped; a list where nothing
        // passes comes back whole.
        assertEquals(listOf(fr, uk), FiltreLangues.fiches(listOf(uk, de, fr), true))
        assertEquals(listOf(de), FiltreLangues.fiches(listOf(de), true))
    }

    @Test
    fun unePlaylistSeRepartitEntreDirectFilmsEtSeries() {
        val direct = chaine("Direct")
        val film = chaine("Film", url = "http://h/movie/u/p/2.ts")
        val fichier = chaine("Film2", url = "http://h/films/a.MKV?jeton=1")
        val ep1 = chaine("Show S01E02", url = "http://h/x/3.ts")
        val ep2 = chaine("show - S02 E01", url = "http://h/x/4.ts", logo = "L")
        val autre = chaine("Autre", url = "http://h/series/u/p/5.mp4")
        // A /movie/ path or a file extension (case ignored, query string ignored) makes a film; an
        // SxxEyy mark, even spaced as "S02 E01", makes an episode; a /series/ path alone makes an
        // episode with no season.
        val p = Repartition.repartir(listOf(direct, film, fichier, ep1, ep2, autre))
        assertEquals(listOf(direct), p.direct)
        // Extensions are lowercased, so ".MKV?jeton=1" yields mkv.
        assertEquals(listOf("ts", "mkv"), p.films.map { it.extension })
        assertTrue(p.films.all { it.nature == Nature.FILM })
        // « Show » et « show - » sont la même série ; elle prend le premier logo venu.
        assertEquals(listOf("Show", "Autre"), p.series.map { it.nom })
        assertEquals("L", p.series[0].logo)
        assertTrue(p.series.all { it.nature == Nature.SERIE })
        // Episodes are grouped under series ids given in order of appearance: 0 for Show, 1 for
        // Autre.
        assertEquals(listOf(1, 2), p.episodes[0L]!!.map { it.saison })
        assertEquals(listOf("Show S01E02", "show - S02 E01"), p.episodes[0L]!!.map { it.chaine.nom })
        assertNull(p.episodes[1L]!!.single().saison)
    }

    @Test
    fun leCacheSuitLeCompteEtLeFiltreEtRendLaDecoupeDUnePlaylist() = runBlocking {
        // A fresh id on each run keeps earlier cache files from answering.
        val c = Compte("cache-${System.nanoTime()}", "C", Genre.XTREAM, "http://h", "u", "p")
        assertNull(Source.cache(ctx, c))
        // Un fichier de 200 octets au plus ne compte pas.
        Source.poserCache(ctx, c, listOf(chaine("a")))
        assertNull(Source.cache(ctx, c))
        val liste = (1..5).map { chaine("Chaîne $it", "Groupe $it") }
        // Five channels make a file large enough to count, and they come back in the same order.
        Source.poserCache(ctx, c, liste)
        assertEquals(liste.map { it.nom to it.url }, Source.cache(ctx, c)!!.map { it.nom to it.url })
        // Le filtre de langues a son propre cache, et sa propre clé en mémoire.
        Reglages.poserLangues(ctx, Reglages.LANGUES_CLIENTS)
        // Turning the language filter on switches to another cache, still empty for this account.
        assertNull(Source.cache(ctx, c))
        assertNotEquals(Memoire.cle(c.id, true), Memoire.cle(c.id, false))
        assertNotEquals(Memoire.cle(c.id, true), Memoire.cle("autre", true))
        // M3U : le cache tient la playlist entière et en rend la découpe, le direct passé au filtre.
        val m = c.copy(id = c.id + "-m3u", genre = Genre.M3U)
        Source.poserCache(ctx, m, liste + chaine("FR Info", "FR | Info") + chaine("Un film", "Films", "http://h/movie/u/p/9.mp4"))
        // The cached playlist holds all entries, yet the live list is filtered: FR Info passes, so
        // the five non-French channels drop out and the film is kept aside.
        assertEquals(listOf("FR Info"), Source.cache(ctx, m)!!.map { it.nom })
        assertEquals(listOf("Un film"), Source.m3uLue(m)!!.films.map { it.nom })
    }
}
