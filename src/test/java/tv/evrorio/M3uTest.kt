/*
 * Checks that the M3U reader keeps what a rich playlist carries and that the writer gives it back
 * unchanged. The first test parses one sample, checks the header, names, groups, logos, resolved
 * addresses and player options, then writes the channels out and reads them back. The second test
 * feeds an HLS media playlist and expects a single channel that points at the stream itself.
 */
package tv.evrorio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader

/** La lecture et l'écriture des listes M3U. */
@RunWith(RobolectricTestRunner::class)
class M3uTest {

    /**
     * Each entry exercises one case: a quoted attribute value holding a comma, player options, a
     * group line, an unknown tag that must be skipped, and a single-quoted value with an empty
     * name after the comma.
     */
    private val texte = """
        #EXTM3U url-tvg="http://guide.example/epg.xml"
        #EXTINF:-1 tvg-id="une.fr" tvg-chno="7" tvg-logo="logo.png" group-title="Infos, monde",Une, la chaîne
        #EXTVLCOPT:http-user-agent=Lecteur/1
        #KODIPROP:inputstream.adaptive.license_type=clearkey
        flux/une.m3u8
        #EXTINF:-1,Deux
        #EXTGRP:Sport
        #EXT-X-AUTRE
        http://autre.example/deux.ts
        #EXTINF:-1 tvg-name='Le "Trois"',
        rtmp://trois.example/live
    """.trimIndent()

    /**
     * Reduces each channel to the fields that must survive writing and reading, so the round trip
     * is judged on content and not on Chaine equality.
     */
    private fun resume(l: List<Chaine>) = l.map { listOf(it.nom, it.groupe, it.url, it.logo, it.origine!!.attributs.toMap(), it.origine!!.options) }

    @Test
    fun uneListeRicheSeLitEtSeReecritALIdentique() {
        // The second argument is the playlist's own address, so the relative path flux/une.m3u8
        // resolves against its folder.
        val p = M3u.analyser(texte, "http://liste.example/dossier/liste.m3u")
        assertEquals(mapOf("url-tvg" to "http://guide.example/epg.xml"), p.entete)
        val (une, deux, trois) = p.chaines
        assertEquals(listOf("Une, la chaîne", "Infos, monde", "http://liste.example/dossier/flux/une.m3u8", "logo.png"),
            listOf(une.nom, une.groupe, une.url, une.logo))
        assertEquals("une.fr" to "7", une.origine!!.epg to une.origine!!.numero)
        assertEquals(mapOf("http-user-agent" to "Lecteur/1", "kodiprop:inputstream.adaptive.license_type" to "clearkey"), une.origine!!.options)
        assertEquals(listOf("Deux", "Sport", emptyMap<String, String>()), listOf(deux.nom, deux.groupe, deux.origine!!.options))
        // An empty name after the comma becomes the fallback name, and a missing group the
        // fallback category.
        assertEquals(listOf("sans nom", "Sans catégorie", "Le \"Trois\""), listOf(trois.nom, trois.groupe, trois.origine!!.attributs["tvg-name"]))
        // The written text is read back through the Reader entry point, not analyser, so both
        // readers are covered.
        assertEquals(resume(p.chaines), resume(M3u.lire(StringReader(M3u.ecrire(p.chaines)))))
    }

    @Test
    fun unManifesteHlsDonneUneSeuleChaineVersLaSource() {
        // The segment-duration tag marks a media playlist, so the earlier named entry and the
        // segments give way to one channel named after the source's host.
        val l = M3u.lire(StringReader("#EXTM3U\n#EXTINF:-1,Avant\nhttp://a.example/x\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n"),
            "https://hote.example/direct.m3u8")
        assertEquals(listOf(listOf("hote.example", "Sans catégorie", "https://hote.example/direct.m3u8")), l.map { listOf(it.nom, it.groupe, it.url) })
    }
}
