/*
 * Reads the Xtream panel that Bouchons serves on its http address for the account alice. It checks
 * channel order, URLs and attributes, films, series and episodes, and the subscription check.
 */
package tv.evrorio

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.stubs.Bouchons

/** La lecture du panneau Xtream (directs, films, séries, épisodes) et la vérification d'un abonnement. */
@RunWith(RobolectricTestRunner::class)
class XtreamTest {

    /**
     * alice is a getter, so each use reads Bouchons.adresseHttp, which starts the servers if they
     * are not running.
     */
    private val alice get() = Compte("x", "X", Genre.XTREAM, "${Bouchons.adresseHttp}/", "alice", "soleil")

    @Test
    fun lesDirectsSeRangentParRubriqueAvecLeFormatDuPanneau() {
        val l = Xtream.chaines(alice)
        // Channels keep the panel's order, not an order sorted by group. For alice, a live URL is
        // the account path, then the stream id with .m3u8.
        assertEquals(listOf("Alpha Une", "Ciné Premium", "Alpha Deux", "Alpha Sport", "Info Continue", "Nuit Rouge"), l.map { it.nom })
        assertEquals(listOf("FR | Généralistes", "${Bouchons.adresseHttp}/live/alice/soleil/101.m3u8", "alpha-une.fr", "1"),
            l[0].let { listOf(it.groupe, it.url, it.origine!!.epg, it.origine!!.numero) })
        assertEquals(mapOf("category_id" to "1", "tv_archive" to "1", "tv_archive_duration" to "3", "stream_id" to "106"),
            l[2].origine!!.attributs)
        assertEquals("1", l[5].origine!!.attributs["is_adult"])
        // Un panneau qui n'autorise que le ts.
        assertTrue(Xtream.chaines(alice.copy(utilisateur = "chloe", motDePasse = "etoile")).all { it.url.endsWith("/${it.id}.ts") })
    }

    @Test
    fun filmsSeriesEtEpisodesSeLisent() {
        val f = Xtream.films(alice)
        assertEquals(listOf("Le Fleuve lent", "Marée haute", "Les Oiseaux du Sahel", "Nuit blanche"), f.map { it.nom })
        assertEquals(listOf("FR | Films", "${Bouchons.adresseHttp}/movie/alice/soleil/201.ts", "2021-05-12", "7.2", 1_700_000_000L),
            f[0].let { listOf(it.groupe, it.url, it.annee, it.note, it.ajout) })
        assertEquals("1", f[3].origine!!.attributs["is_adult"])
        assertEquals(listOf(301L, 302L), Xtream.series(alice).map { it.serie })
        // Episodes of series 301 are grouped by "Saison N". Their URLs use the series path with
        // the episode id.
        val e = Xtream.episodes(alice, 301)
        assertEquals(listOf("L'arrivée" to "Saison 1", "Le marché" to "Saison 1", "La tempête" to "Saison 2", "Le départ" to "Saison 2"),
            e.map { it.nom to it.groupe })
        assertEquals("${Bouchons.adresseHttp}/series/alice/soleil/3103.ts", e[2].url)
    }

    @Test
    fun laVerificationDitPourquoiUnAbonnementEstRefuse() {
        // verifier returns null for a valid account and a message otherwise: the account status
        // for bruno, or the 404 wording for a wrong server path.
        assertNull(Xtream.verifier(alice))
        assertEquals("Abonnement Expired.", Xtream.verifier(alice.copy(utilisateur = "bruno", motDePasse = "lune")))
        assertEquals("Adresse introuvable sur ce serveur.", Xtream.verifier(alice.copy(serveur = "${Bouchons.adresseHttp}/nulle")))
    }
}
