/*
 * Asserts the rules of the stream layer: the agent, Referer and Origin headers that go out, how
 * UneConnexion makes one reader wait for another's connections, how buffer settings are refused or
 * reset, and how stream languages are read and named. Every test uses the shared Robolectric
 * context ctx. The language test starts Bouchons first, so that Xtream and LanguesDuFlux reach its
 * local http server.
 */
package tv.evrorio

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.Outils.ctx
import tv.evrorio.stubs.Bouchons
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Ce qui part vers le serveur du flux et ce qu'on en lit : en-têtes, connexions, tampons, langues. */
@RunWith(RobolectricTestRunner::class)
class ReglesFluxTest {

    @Test
    fun lesEntetesPrennentLOrigineAvantLesReglages() {
        // Precedence runs from lowest to highest. The agent and referer arguments come first, and
        // an empty referer adds no header. The origin's "user-agent" and "referer" attributes come
        // next, then its "http-user-agent", "http-referrer" and "http-origin" options. A key
        // missing at a higher level falls through to the level below, as the agent does on the
        // next case.
        val nue = EntetesSource.pour(null, "Agent/1", "")
        assertEquals("Agent/1", nue.agent)
        assertTrue(nue.autres.isEmpty())
        assertEquals(mapOf("Referer" to "http://ref.example/"), EntetesSource.pour(null, "Agent/1", "http://ref.example/").autres)
        val attributs = Origine(0, "n", null, null, null, attributs = mapOf("user-agent" to "Attr/2", "referer" to "http://attr.example/"))
        val e = EntetesSource.pour(attributs.copy(options = mapOf("http-referrer" to "http://opt.example/", "http-origin" to "http://o.example")),
            "Agent/1", "http://ref.example/")
        assertEquals("Attr/2", e.agent)
        assertEquals(mapOf("Referer" to "http://opt.example/", "Origin" to "http://o.example"), e.autres)
        assertEquals("http://attr.example/", EntetesSource.pour(attributs, "Agent/1", "").autres["Referer"])
        assertEquals("Opt/3", EntetesSource.pour(attributs.copy(options = mapOf("http-user-agent" to "Opt/3")), "Agent/1", "").agent)
    }

    /** Sur un autre fil : une attente au guichet ne bloque jamais le test. */
    private fun enFond(f: () -> Unit) = CountDownLatch(1).also { fini -> Thread { f(); fini.countDown() }.apply { isDaemon = true }.start() }

    /**
     * Reader b waits as long as a holds any connection: after a's first close it is still blocked,
     * and after the second it opens. The latch from enFond counts down only when its block
     * returns, so a false await means the block is still waiting. The daemon thread it runs on
     * cannot keep the JVM alive.
     */
    @Test
    fun unLecteurAttendQueLesAutresAientFermeLeurConnexion() {
        val a = UneConnexion.nouveauLecteur()
        val b = UneConnexion.nouveauLecteur()
        // Ses propres connexions ne font pas attendre un lecteur.
        assertTrue(enFond { UneConnexion.avantOuverture(a); UneConnexion.avantOuverture(a) }.await(5, TimeUnit.SECONDS))
        val ouverte = enFond { UneConnexion.avantOuverture(b) }
        assertFalse(ouverte.await(300, TimeUnit.MILLISECONDS))
        UneConnexion.apresFermeture(a)
        assertFalse(ouverte.await(200, TimeUnit.MILLISECONDS))
        UneConnexion.apresFermeture(a)
        assertTrue(ouverte.await(5, TimeUnit.SECONDS))
        UneConnexion.apresFermeture(b); UneConnexion.apresFermeture(b)
        // Une ouverture ratée rend sa place.
        val panne = object : DataSource {
            override fun addTransferListener(l: TransferListener) {}
            override fun open(d: DataSpec): Long = throw IOException("refus")
            override fun read(t: ByteArray, o: Int, l: Int) = 0
            override fun getUri(): Uri? = null
            override fun close() {}
        }
        val source = UneConnexion.Fabrique({ panne }, UneConnexion.nouveauLecteur()).createDataSource()
        var leve: Throwable? = null
        // The runCatching inside the block lets the IOException be captured, so enFond still
        // reaches its countDown.
        assertTrue(enFond { leve = runCatching { source.open(DataSpec(Uri.parse("http://h.example/1.ts"))) }.exceptionOrNull() }.await(5, TimeUnit.SECONDS))
        assertTrue(leve is IOException)
        assertTrue(enFond { UneConnexion.avantOuverture(b); UneConnexion.apresFermeture(b) }.await(5, TimeUnit.SECONDS))
        // Passé le plafond, on ouvre quand même.
        val plafond = UneConnexion.plafondMs
        // plafondMs is shared state on UneConnexion. The finally therefore restores it and closes
        // both connections even when the assertion fails.
        try {
            UneConnexion.plafondMs = 0
            assertTrue(enFond { UneConnexion.avantOuverture(a); UneConnexion.avantOuverture(b) }.await(5, TimeUnit.SECONDS))
        } finally {
            UneConnexion.plafondMs = plafond
            UneConnexion.apresFermeture(a); UneConnexion.apresFermeture(b)
        }
    }

    /**
     * Tampons.USINE passes. A negative value, a start or resume buffer of 20000 ms, and a maximum
     * of 10000 ms each get their own message, and poserTampons returns exactly that message.
     */
    @Test
    fun desTamponsIncoherentsSontRefusesOuRemisALUsine() {
        val u = Tampons.USINE
        assertNull(Tampons.motifRefus(u))
        assertEquals("Un tampon ne peut pas être négatif.", Tampons.motifRefus(u.copy(reprise = -1)))
        assertTrue(Tampons.motifRefus(u.copy(depart = 20_000))!!.contains("tampon de départ (20000 ms)"))
        assertTrue(Tampons.motifRefus(u.copy(reprise = 20_000))!!.contains("tampon de reprise (20000 ms"))
        assertTrue(Tampons.motifRefus(u.copy(max = 10_000))!!.startsWith("Le tampon maximal (10000 ms)"))
        // Un jeu refusé n'écrit rien.
        assertEquals(Tampons.motifRefus(u.copy(max = 10_000)), Reglages.poserTampons(ctx, u.copy(max = 10_000)))
        assertEquals(u, Reglages.tampons(ctx))
        // Des valeurs gardées incohérentes sont effacées, et le refus est noté jusqu'au prochain jeu accepté.
        ctx.getSharedPreferences("reglages", 0).edit().putInt("tampon_max", 10_000).putInt("tampon_depart", 1_000).commit()
        assertEquals(u, Reglages.tampons(ctx))
        assertTrue(Reglages.tamponsRejetes(ctx)!!.startsWith("Vos réglages de tampon (minimal 15000, maximal 10000, départ 1000 ms)"))
        assertEquals(u, Reglages.tampons(ctx))
        assertNull(Reglages.poserTampons(ctx, u.copy(depart = 1_000)))
        assertNull(Reglages.tamponsRejetes(ctx))
        assertEquals(1_000, Reglages.tampons(ctx).depart)
        // Chaque profil s'applique et se reconnaît ; un réglage touché n'en est plus un.
        Reglages.poserRepliDecodeur(ctx, false)
        Reglages.PROFILS.forEach { Reglages.poserProfil(ctx, it); assertSame(it, Reglages.profil(ctx)) }
        assertTrue(Reglages.repliDecodeur(ctx))
        Reglages.poserEssais(ctx, 4)
        assertNull(Reglages.profil(ctx))
    }

    /**
     * Alpha Une's playlist must list its MP2 tracks as French, then English. Info Continue fails
     * with Reseau.Refus carrying the 404.
     */
    @Test
    fun laTableDuFluxDeclareSesDeuxLangues() {
        Bouchons.demarrer()
        val directs = Xtream.chaines(Outils.compte())
        val pistes = LanguesDuFlux.lire(ctx, directs.first { it.nom == "Alpha Une" }.url)
        assertEquals(listOf("fra/MP2", "eng/MP2"), pistes.map { "${it.langue}/${it.codec}" })
        // Une chaîne servie en .ts seulement n'a pas de playlist à lire.
        val refus = assertThrows(Reseau.Refus::class.java) { LanguesDuFlux.lire(ctx, directs.first { it.nom == "Info Continue" }.url) }
        assertEquals(404, refus.code)
    }

    /**
     * "fra" and "FRE" give the same name, so case and the code variant do not matter. "en-US"
     * loses its region, "und" and a blank code give null, and an unknown code comes back as it
     * was.
     */
    @Test
    fun unCodeDeLangueSeNommeEnFrancais() {
        assertEquals("Français", OptionsLecteur.langue("fra"))
        assertEquals("Français", OptionsLecteur.langue("FRE"))
        assertEquals("Anglais", OptionsLecteur.langue("en-US"))
        assertNull(OptionsLecteur.langue("und"))
        assertNull(OptionsLecteur.langue(" "))
        assertEquals("qqq", OptionsLecteur.langue("qqq"))
    }
}
