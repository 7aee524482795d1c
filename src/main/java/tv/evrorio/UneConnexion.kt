/*
 * Keeps network connections from different players from overlapping. Each source made by Fabrique
 * calls avantOuverture before opening its upstream source, and calls apresFermeture once when it
 * closes or fails to open. One lock guards a map that counts each player's open connections. A
 * player waits only on other players' connections, never its own, and stops waiting after
 * plafondMs.
 */
package tv.evrorio

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Au plus UNE connexion ouverte à la fois entre lecteurs.
 *
 * Avant d'ouvrir, un lecteur attend que les connexions des autres lecteurs
 * soient fermées. Le plafond prévient : au-delà de [plafondMs], on ouvre
 * quand même.
 */
object UneConnexion {
    private val verrou = Object()
    /**
     * Maps a player id to its number of open connections, and an id is removed when its count
     * reaches zero.
     */
    private val ouvertes = HashMap<Long, Int>()
    private var suivant = 1L

    @Volatile var plafondMs: Long = 25_000L

    fun nouveauLecteur(): Long = synchronized(verrou) { suivant++ }

    /**
     * Adds up the counts of every player except id, so one player's own connections never block
     * it.
     */
    private fun autres(id: Long) = ouvertes.filterKeys { it != id }.values.sum()

    fun avantOuverture(id: Long) {
        synchronized(verrou) {
            val debut = SystemClock.elapsedRealtime()
            if (autres(id) > 0)
                Log.i("evrorio-diag",
                    "guichet : lecteur $id attend (ouvertes : $ouvertes)")
            // Le temps attendu reste à 0 si aucune attente n'a eu lieu.
            var attendu = 0L
            while (autres(id) > 0 && attendu < plafondMs) {
                // wait releases the lock so apresFermeture can run; if another player never
                // closes, the loop ends after about 25000 ms and the open goes ahead.
                verrou.wait(50)
                attendu = SystemClock.elapsedRealtime() - debut
            }
            if (attendu > 0)
                Log.i("evrorio-diag",
                    "connexion précédente fermée après ${attendu} ms" +
                        (if (autres(id) > 0) " — TOUJOURS OUVERTE, on ouvre quand même" else ""))
            ouvertes[id] = (ouvertes[id] ?: 0) + 1
        }
    }

    fun apresFermeture(id: Long) {
        synchronized(verrou) {
            // An unknown id gives 1 - 1 = 0 and is removed, so a count never goes negative.
            val n = (ouvertes[id] ?: 1) - 1
            if (n <= 0) ouvertes.remove(id) else ouvertes[id] = n
            // Wakes waiting players at once, instead of at their next 50 ms check.
            verrou.notifyAll()
        }
    }

    class Fabrique(
        private val amont: DataSource.Factory,
        private val id: Long,
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            Source(amont.createDataSource(), id)
    }

    private class Source(
        private val amont: DataSource,
        private val id: Long,
    ) : DataSource {
        private var ouverte = false

        override fun addTransferListener(listener: TransferListener) =
            amont.addTransferListener(listener)

        override fun open(dataSpec: DataSpec): Long {
            avantOuverture(id)
            ouverte = true
            try {
                return amont.open(dataSpec)
            } catch (e: Exception) {
                // Releases the slot before rethrowing, so other players are not held up until the
                // ceiling.
                fermer()
                throw e
            }
        }

        override fun read(target: ByteArray, offset: Int, length: Int) =
            amont.read(target, offset, length)

        override fun getUri() = amont.uri

        override fun getResponseHeaders() = amont.getResponseHeaders()

        override fun close() {
            try {
                amont.close()
            } finally {
                fermer()
            }
        }

        /**
         * The ouverte flag makes the release happen only once, even when close follows a failed
         * open or is called twice.
         */
        private fun fermer() {
            if (ouverte) {
                ouverte = false
                apresFermeture(id)
            }
        }
    }
}
