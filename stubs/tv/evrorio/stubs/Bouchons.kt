// Harness of the stand-ins: not a real server. It starts, once per JVM, an https server on
// 127.0.0.1:443 (certificate stubs/bouchons.p12, names in stubs/hotes) and a plain http server on a
// free loopback port, and hands each request to the stand-in for its host and path.
package tv.evrorio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Démarre les bouchons et aiguille les requêtes. */
object Bouchons {

    /** Clés des propriétés système qui tiennent l'état commun à toute la JVM. */
    private const val ROUTEUR = "tv.evrorio.stubs.routeur"
    private const val HTTP = "tv.evrorio.stubs.http"
    private val MOT_DE_PASSE = "bouchons".toCharArray()

    /** "http://127.0.0.1:<port>" : le panneau en http, pour les abonnements saisis à la main. */
    val adresseHttp: String
        get() { demarrer(); return System.getProperty(HTTP) }

    /**
     * Démarre les deux serveurs s'ils ne tournent pas. Robolectric charge ces classes une fois par
     * bac à sable : les serveurs, eux, sont uniques dans la JVM et passent chaque requête au
     * routeur du dernier bac qui a appelé demarrer(), dont les bouchons tiennent l'état du test.
     */
    fun demarrer() = synchronized(System.getProperties()) {
        System.getProperties()[ROUTEUR] = HttpHandler(::router)
        if (System.getProperty(HTTP) == null) lancer()
    }

    private fun lancer() {
        val racine = HttpHandler { e -> (System.getProperties()[ROUTEUR] as HttpHandler).handle(e) }
        val fils = Executors.newCachedThreadPool { Thread(it, "bouchons").apply { isDaemon = true } }
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(contexteTls())
            createContext("/", racine); executor = fils; start()
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/", racine); executor = fils; start()
        }
        System.setProperty(HTTP, "http://127.0.0.1:${http.address.port}")
    }

    /** Répond : statut, corps et type ; un corps vide part sans corps. */
    fun envoyer(e: HttpExchange, code: Int, corps: ByteArray, type: String = "application/json") {
        e.responseHeaders.set("Content-Type", type)
        e.sendResponseHeaders(code, if (corps.isEmpty()) -1 else corps.size.toLong())
        e.responseBody.use { it.write(corps) }
    }

    /** L'hôte (sans port) et le chemin choisissent le bouchon. */
    private fun router(e: HttpExchange) {
        try {
            val hote = e.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            when {
                hote == "serveur.example" -> ServeurLicence.repondre(e)
                hote == "panneau.example" && e.requestURI.path == "/api/panneau" -> PanneauActivation.repondre(e)
                hote == "incidents.example" -> ServeurIncidents.repondre(e)
                hote == "serveur-tele.example" -> ServeurMiseAJour.repondre(e)
                else -> PanneauXtream.repondre(e)
            }
        } catch (t: Throwable) {
            // Un client parti en cours de flux n'est pas une panne du bouchon.
            if (t !is IOException) t.printStackTrace()
            runCatching { envoyer(e, 500, ByteArray(0), "text/plain") }
        } finally {
            e.close()
        }
    }

    /** Le contexte TLS du serveur https, sur le magasin des bouchons (fournisseur du JDK). */
    private fun contexteTls(): SSLContext {
        val magasin = KeyStore.getInstance("PKCS12")
        File("stubs/bouchons.p12").inputStream().use { magasin.load(it, MOT_DE_PASSE) }
        val cles = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(magasin, MOT_DE_PASSE) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(cles.keyManagers, null, null) }
        // Robolectric met Conscrypt en tête des fournisseurs, et les tables du TLS du JDK ne
        // s'initialisent pas sur lui : un premier moteur est créé sans Conscrypt.
        val conscrypt = Security.getProviders().withIndex().firstOrNull { it.value.name == "Conscrypt" }
        conscrypt?.let { Security.removeProvider(it.value.name) }
        try { tls.createSSLEngine() } finally { conscrypt?.let { Security.insertProviderAt(it.value, it.index + 1) } }
        return tls
    }
}
