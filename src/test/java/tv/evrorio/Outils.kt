/*
 * Shared test helpers. compte stores an account and makes it the chosen one, so the activities
 * under test load it. attendre and tourner drive the Robolectric main looper while real background
 * threads reach the local stub servers. horsLigne cuts the network for one block. The view helpers
 * read what an activity currently shows.
 */
package tv.evrorio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tv.evrorio.stubs.Bouchons
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/** Outils communs des tests : bouchons, compte actif, attente du fil principal. */
object Outils {
    /**
     * Read on every access rather than stored, so each test sees the application Robolectric
     * created for it.
     */
    val ctx: android.content.Context get() = RuntimeEnvironment.getApplication()

    /** Un abonnement Xtream (ou M3U : [playlist] sur [serveur]) du panneau bouchon, rendu actif. */
    fun compte(
        genre: Genre = Genre.XTREAM, utilisateur: String = "alice", motDePasse: String = "soleil",
        serveur: String = Bouchons.adresseHttp,
        playlist: String = "get.php?username=$utilisateur&password=$motDePasse&type=m3u_plus",
        id: String = "essai-${genre.name.lowercase()}-$utilisateur",
    ): Compte {
        // An Xtream account keeps the server and its credentials apart; an M3U account folds the
        // playlist path into the address and leaves both credentials empty.
        val xtream = genre == Genre.XTREAM
        val c = Compte(id, "Essai $utilisateur", genre, if (xtream) serveur else "$serveur/$playlist",
            if (xtream) utilisateur else "", if (xtream) motDePasse else "")
        // Choosing right after adding makes this account the active one for whatever activity the
        // test builds next.
        Comptes.ajouter(ctx, c)
        Comptes.choisir(ctx, c.id)
        return c
    }

    /** Fait tourner le fil principal (et son horloge) jusqu'à ce que [cond] soit vraie. */
    fun attendre(quoi: String = "la condition", maxMs: Long = 15_000, cond: () -> Boolean) {
        // The deadline uses wall-clock time, because the conditions depend on real network threads
        // and not on the looper's virtual clock.
        val fin = System.currentTimeMillis() + maxMs
        while (true) {
            // Each pass moves the looper clock 50 ms and runs what falls due, so posted delays and
            // retries fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            if (System.currentTimeMillis() > fin) fail("attente trop longue : $quoi")
            // Gives background threads real time to answer before the next check.
            Thread.sleep(20)
        }
    }

    /** Le fil principal sans attente ni avance de l'horloge. */
    fun tourner() = ShadowLooper.idleMainLooper()

    /** Coupe l'accès aux serveurs le temps de [bloc] : toute connexion passe par un relais mort. */
    fun <T> horsLigne(bloc: () -> T): T {
        val avant = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every address goes through an HTTP relay on port 1 of the local host, so every
            // connection that consults the default selector fails.
            override fun select(u: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))
            override fun connectFailed(u: URI?, s: SocketAddress?, e: IOException?) {}
        })
        // The previous selector comes back even when the block throws, so later tests regain
        // network access.
        try { return bloc() } finally { ProxySelector.setDefault(avant) }
    }

    /**
     * The view type is inferred at the call site, as in vue<TextView>(id).
     */
    fun <T : View> Activity.vue(id: Int): T = findViewById(id)

    /**
     * Returns the text shown by a TextView as a String.
     */
    fun texte(a: Activity, id: Int) = a.vue<TextView>(id).text.toString()

    /** Les lignes affichées d'une liste. */
    fun lignes(a: Activity, liste: Int) = a.vue<RecyclerView>(liste).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Les rubriques affichées : « nom nombre ». */
    fun rubriques(a: Activity, liste: Int) = lignes(a, liste).map {
        "${it.findViewById<TextView>(R.id.r_nom).text} ${it.findViewById<TextView>(R.id.r_nombre).text}"
    }
}
