/*
 * Asserts Reseau's retry and refusal rules against a raw loopback socket server and the Bouchons
 * servers, along with its user messages and bounded reading. echec runs a block and returns the
 * exception if it has the expected type. It rethrows any other exception and fails when nothing is
 * thrown; the throw after fail only gives the function its result type.
 */
package tv.evrorio

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.evrorio.stubs.Bouchons
import java.io.IOException
import java.io.StringReader
import java.net.*
import java.util.concurrent.atomic.AtomicInteger

/** Les règles du réseau : reprises, refus définitifs, motifs, lecture bornée. */
@RunWith(RobolectricTestRunner::class)
class ReseauTest {

    private inline fun <reified E : Exception> echec(bloc: () -> Unit): E {
        try { bloc() } catch (e: Exception) { if (e is E) return e; throw e }
        fail("pas d'échec"); throw AssertionError()
    }

    @Test
    fun uneCoupureSeRejoue_unRefusNon() {
        // Un serveur qui coupe une connexion sur deux, et répond « ok » aux autres.
        val serveur = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        val connexions = AtomicInteger()
        // Before answering, each connection reads the headers and as many body bytes as
        // Content-Length gives, so the posted body is consumed. The use block then closes the
        // socket, which the client sees as a cut when no reply was written.
        Thread {
            while (true) {
                val s = runCatching { serveur.accept() }.getOrNull() ?: break
                s.use {
                    val entree = it.getInputStream().bufferedReader()
                    val longueur = generateSequence { entree.readLine() }.takeWhile { l -> l.isNotEmpty() }.toList()
                        .firstOrNull { l -> l.startsWith("content-length", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                    repeat(longueur) { entree.read() }
                    if (connexions.incrementAndGet() % 2 == 0)
                        it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".toByteArray())
                }
            }
        }.apply { isDaemon = true }.start()
        serveur.use {
            val adresse = "http://127.0.0.1:${serveur.localPort}/"
            // With the default attempts, connection 1 is cut and connection 2 answers, hence a
            // count of 2. With essais = 1, the third connection (odd) is cut and its IOException
            // surfaces.
            assertEquals("ok", Reseau.poste(adresse, "{}"))
            assertEquals(2, connexions.get())
            val e = echec<IOException> { Reseau.poste(adresse, "{}", essais = 1) }
            assertEquals("Réseau injoignable — réessayez dans un instant.", Reseau.motif(e))
            assertEquals(3, connexions.get())
        }
        // Un statut de refus ne se rejoue pas ; posteReponse le rend sans lever.
        val refus = echec<Reseau.Refus> { Reseau.texte("${Bouchons.adresseHttp}/rien") }
        assertEquals(404 to "Adresse introuvable sur ce serveur.", refus.code to Reseau.motif(refus))
        // The empty JSON carries no action, so PanneauActivation answers with its erreur object
        // and status 400.
        val (code, corps) = Reseau.posteReponse("https://panneau.example/api/panneau", "{}")
        assertEquals(400, code)
        assertTrue(corps.contains("erreur"))
    }

    @Test
    fun lesMotifsEtLesBornes() {
        assertEquals("Identifiants refusés par le serveur.", Reseau.motif(Reseau.Refus(403)))
        assertEquals("Le serveur a répondu 500.", Reseau.motif(Reseau.Refus(500)))
        assertEquals("Réseau injoignable — réessayez dans un instant.", Reseau.motif(IOException("Connection reset by peer")))
        assertEquals("abcd", Reseau.lireBorne(StringReader("abcd"), 4))
        echec<Reseau.TropGros> { Reseau.lireBorne(StringReader("abcde"), 4) }
    }
}
