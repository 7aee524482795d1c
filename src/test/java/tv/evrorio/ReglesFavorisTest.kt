/*
 * Tests favorite matching and storage. RegleFavoris resolves stored entries against current
 * channels by key, then guide id, then name. Favoris reads the old name-only format, toggles it,
 * and rewrites it with keys while keeping the name set. CleChaine builds keys per account type,
 * removes duplicates, and narrows candidate channels.
 */
package tv.evrorio

import android.content.Context
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx
import tv.evrorio.RegleFavoris.Cible
import tv.evrorio.RegleFavoris.Entree

/** Les règles des favoris : RegleFavoris, Favoris (ancien format compris) et CleChaine. */
@RunWith(RobolectricTestRunner::class)
class ReglesFavorisTest {

    /**
     * Guide data is attached only when an epg is given, through an Origine.
     */
    private fun chaine(id: Long, nom: String, url: String = "http://h/live/u/p/$id.m3u8", groupe: String = "G",
                       nature: Nature = Nature.DIRECT, serie: Long? = null, epg: String? = null) =
        Chaine(id, nom, groupe, url, null, null, null, 0.0, nature = nature, serie = serie,
            origine = epg?.let { Origine(0, nom, groupe, it, null) })

    @Test
    fun unFavoriSeRetrouveParSaCleParSonEpgPuisParSonNom() {
        // Each entry targets one resolution path, noted on its line.
        val entrees = listOf(
            Entree("xl:1", "Alpha", "a.fr"),
            Entree("xl:91", "Beta", "b.fr"),    // clé changée, epg seul à le porter
            Entree("xl:92", "Gamma", "g.fr"),   // epg partagé par deux chaînes : le nom tranche
            Entree(null, "Delta", null),        // ancien format : le nom seul
            Entree("xv:7", "Alpha", null),      // un film ne se retrouve pas dans une chaîne du même nom
        )
        val chaines = listOf(Cible("xl:1", "Alpha", "a.fr"), Cible("xl:2", "Beta 2", "b.fr"),
            Cible("xl:3", "Gamma HD", "g.fr"), Cible("xl:4", "Gamma", "g.fr"), Cible("xl:5", "Delta", null))
        // cles gives, for each entry in order, the key it resolved to or null; mises holds the
        // entries updated with the matched channel's key, name and epg.
        val (cles, mises) = RegleFavoris.resoudre(entrees, chaines)
        // Beta's old key is gone but b.fr is unique, so it maps to xl:2; g.fr is shared, and the
        // exact name Gamma picks xl:4.
        assertEquals(listOf("xl:1", "xl:2", "xl:4", "xl:5", null), cles)
        assertEquals(Entree("xl:2", "Beta 2", "b.fr"), mises[1])
        assertEquals(Entree("xl:5", "Delta", null), mises[3])
        assertEquals(entrees[4], mises[4])
        // Basculer : la clé retire, une clé inconnue ajoute en fin.
        assertEquals(entrees - entrees[0] to false, RegleFavoris.basculer(entrees, chaines[0]))
        // Toggling an unknown key appends a new entry at the end and returns true.
        assertEquals(entrees + Entree("xl:3", "Gamma HD", "g.fr") to true, RegleFavoris.basculer(entrees, chaines[2]))
    }

    @Test
    fun lAncienFormatParNomsSeRelitSeBasculeEtSeReecritAvecLesCles() {
        // A unique id keeps preferences from other runs out of this test.
        val cp = Compte("favoris-${System.nanoTime()}", "F", Genre.XTREAM, "http://h", "u", "p")
        val prefs = ctx.getSharedPreferences("favoris_${cp.id}", Context.MODE_PRIVATE)
        // Only the old name set is written, as an older install would leave it.
        prefs.edit().putStringSet("noms", setOf("Info", "Alpha", "Sport")).commit()
        val alpha = chaine(101, "Alpha"); val sport = chaine(102, "Sport"); val info = chaine(103, "Info")
        assertTrue(Favoris.estFavori(ctx, cp, alpha))
        assertFalse(Favoris.estFavori(ctx, cp, chaine(104, "Autre")))
        // Une entrée sans clé se retire par sa chaîne.
        assertFalse(Favoris.basculer(ctx, cp, sport))
        assertEquals(setOf("Alpha", "Info"), Favoris.tous(ctx, cp.id))
        // Résolues dans l'ordre des entrées (noms triés), les entrées prennent leur clé.
        assertEquals(listOf(alpha, info), Favoris.resoudre(ctx, cp, listOf(sport, info, alpha)))
        // Resolving writes the new JSON list with keys, while the old name set is kept in step.
        val ecrit = JSONArray(prefs.getString("favoris2", null))
        assertEquals(listOf("xl:101", "xl:103"), (0 until ecrit.length()).map { ecrit.getJSONObject(it).getString("cle") })
        assertEquals(setOf("Alpha", "Info"), prefs.getStringSet("noms", null))
        // Une chaîne renommée chez le fournisseur reste favorite par sa clé.
        assertTrue(Favoris.estFavori(ctx, cp, alpha.copy(nom = "Alpha HD")))
    }

    @Test
    fun lesClesDedoublonnentEtChoisissentLesCandidates() {
        // The live channel and the film share id 5, and the series and the episode share series
        // 30.
        val live = chaine(5, "Une")
        val film = chaine(5, "Une", "http://h/movie/u/p/5.mp4", nature = Nature.FILM)
        val serie = chaine(30, "Voisins", "", "Séries", Nature.SERIE, serie = 30)
        val episode = chaine(3101, "Voisins S01E01", "http://h/series/u/p/3101.ts", nature = Nature.FILM, serie = 30)
        // The Xtream prefix follows the nature; the episode, tagged as a film, takes its series id
        // 30 rather than its own id.
        assertEquals(listOf("xl:5", "xv:5", "xs:30", "xv:30"),
            listOf(live, film, serie, episode).map { CleChaine.de(it, Genre.XTREAM) })
        // On M3U the key hashes the address, a 16-character digest.
        assertEquals("m:" + CleChaine.empreinte(live.url), CleChaine.de(live, Genre.M3U))
        assertEquals(16, CleChaine.empreinte(live.url).length)
        // Une série M3U : groupe et nom, la casse à part.
        assertEquals(Repartition.cleSerie("Séries", "voisins"), CleChaine.de(serie.copy(nom = "VOISINS"), Genre.M3U))

        // Xtream : par nature et id ; M3U : par adresse, les séries par groupe et nom.
        assertEquals(listOf(live, film, serie),
            CleChaine.dedoublonner(listOf(live, film, live.copy(nom = "Une bis"), serie, episode.copy(nature = Nature.SERIE)), Genre.XTREAM))
        // Same series name in another group is a different series on M3U.
        val ailleurs = serie.copy(groupe = "Autres")
        // The first channel seen for each key is kept: the same address in another group and an
        // upper-cased series name are dropped.
        assertEquals(listOf(live, serie, ailleurs),
            CleChaine.dedoublonner(listOf(live, live.copy(groupe = "Autre"), serie, serie.copy(nom = "VOISINS"), ailleurs), Genre.M3U))

        // Candidates Xtream : id d'une clé, nom d'une entrée ou epg connu ; M3U : toute la liste.
        val entrees = listOf(Entree("xv:7", "Film", null), Entree(null, "Par nom", null), Entree("xl:x", "?", "e.fr"))
        // Chaîne 7 matches the id of key xv:7 even though it is a live channel, 8 the name of a
        // keyless entry, 9 a known epg; 10 matches nothing.
        val liste = listOf(chaine(7, "Sept"), chaine(8, "Par nom"), chaine(9, "Neuf", epg = "e.fr"), chaine(10, "Dix"))
        assertEquals(liste.take(3), CleChaine.candidates(liste, Genre.XTREAM, entrees))
        // On M3U the whole list is kept, whatever the entries.
        assertEquals(liste, CleChaine.candidates(liste, Genre.M3U, entrees))
    }
}
