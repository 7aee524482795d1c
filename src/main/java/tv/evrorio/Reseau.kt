/*
 * Wraps HttpURLConnection for GET and JSON POST requests with size-bounded reads, gzip decoding
 * and retries. texte and lire go through lireAvecAdresse, which loops over unEssai; poste loops
 * over unPost; posteReponse opens its own connection inside its loop. Each loop sleeps
 * delaiReprise between attempts, retries only failures that estIncidentReseau classes as network
 * incidents, and rethrows the last error. A non-2xx status becomes Refus, except in posteReponse,
 * which returns the code, and motif turns any failure into a French message for the user.
 */
package tv.evrorio

import java.io.IOException
import java.io.Reader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream

/** Helper réseau partagé. */
object Reseau {

    /**
     * Sent as the user-agent header by every request built in this object.
     */
    const val AGENT = "EvrorioTV/0.2 (Android)"

    /**
     * IOException qui ne se rejouent pas : un refus du serveur (statut hors 2xx) ou une
     * réponse trop grosse n'est pas un incident réseau passager.
     */
    class Refus(val code: Int) : IOException("HTTP $code")
    /**
     * Its message contains none of the words estIncidentReseau looks for, so an oversized response
     * stops the retry loops at once instead of being fetched again.
     */
    class TropGros(val max: Int) : IOException("réponse de plus de $max caractères")

    /** Lit un flux de caractères en entier, en jetant [TropGros] au-delà de [max] caractères. */
    fun lireBorne(r: java.io.Reader, max: Int): String {
        val sb = StringBuilder()
        val buf = CharArray(8192)
        var n: Int
        while (r.read(buf).also { n = it } >= 0) {
            // The size is checked before appending, so a response of exactly max characters
            // passes. With max 10, 8 characters already read and a chunk of 5, the total is 13,
            // and it throws before storing anything. The limit counts decoded characters, not
            // bytes.
            if (sb.length + n > max) throw TropGros(max)
            sb.append(buf, 0, n)
        }
        return sb.toString()
    }

    /**
     * 16,777,216 characters for GET text.
     */
    private const val MAX_TEXTE = 16 * 1024 * 1024
    /**
     * 2,097,152 characters for POST responses, used by unPost and posteReponse.
     */
    private const val MAX_POST = 2 * 1024 * 1024

    /** GET texte avec reprise + backoff 1.2s × n². */
    fun texte(url: String, essais: Int = 3, delaiMs: Int = 20000): String =
        lire(url, essais, delaiMs) { lireBorne(it, MAX_TEXTE) }

    /** GET en flux : le lecteur reçoit un Reader (gzip géré), avec la même reprise. */
    fun <T> lire(url: String, essais: Int = 3, delaiMs: Int = 20000, action: (Reader) -> T): T =
        lireAvecAdresse(url, essais, delaiMs) { r, _ -> action(r) }

    /**
     * Comme [lire] mais donne aussi l'adresse FINALE (après redirections auto des HTTP).
     */
    fun <T> lireAvecAdresse(
        url: String, essais: Int = 3, delaiMs: Int = 20000,
        action: (Reader, String) -> T
    ): T {
        var derniere: Exception? = null
        for (i in 0 until essais) {
            try {
                return unEssai(url, delaiMs, action)
            } catch (e: Exception) {
                derniere = e
                // Refus is tested before the network check, so a server status is never replayed.
                // The last attempt breaks without sleeping. With essais = 3, the waits are 1.2 s
                // after the first failure and 4.8 s after the second. An interrupted sleep ends
                // the loop and throws the last error.
                if (e is Refus || !estIncidentReseau(e) || i == essais - 1) break
                try { Thread.sleep(delaiReprise(i + 1)) } catch (_: InterruptedException) { break }
            }
        }
        // derniere is null only when essais is 0 or negative and the loop never runs.
        throw derniere ?: IOException("echec inconnu")
    }

    /** POST JSON → réponse texte. Même reprise que le GET. */
    fun poste(url: String, corps: String, essais: Int = 3, delaiMs: Int = 15000): String {
        var derniere: Exception? = null
        for (i in 0 until essais) {
            try {
                return unPost(url, corps, delaiMs)
            } catch (e: Exception) {
                derniere = e
                if (e is Refus || !estIncidentReseau(e) || i == essais - 1) break
                try { Thread.sleep(delaiReprise(i + 1)) } catch (_: InterruptedException) { break }
            }
        }
        throw derniere ?: IOException("echec inconnu")
    }

    /**
     * POST qui remonte le CODE HTTP sans jeter sur le 4xx, avec la même reprise que le
     * texte. Seuls les échecs réseau se rejouent — un 4xx est une réponse définitive.
     */
    fun posteReponse(url: String, corps: String, essais: Int = 3, delaiMs: Int = 15000): Pair<Int, String> {
        var derniere: Exception? = null
        for (i in 0 until essais) {
            try {
                val octets = corps.toByteArray(Charsets.UTF_8)
                val con = URL(url).openConnection() as HttpURLConnection
                con.connectTimeout = delaiMs
                con.readTimeout = delaiMs
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty("user-agent", AGENT)
                con.setRequestProperty("content-type", "application/json; charset=utf-8")
                con.setFixedLengthStreamingMode(octets.size)
                try {
                    con.outputStream.use { it.write(octets) }
                    val code = con.responseCode
                    // For a non-2xx status the body is read from errorStream, which can be null.
                    // In that case the response is an empty string rather than an exception.
                    val flux = if (code in 200..299) con.inputStream else con.errorStream
                    val rep = flux?.bufferedReader(Charsets.UTF_8)
                        ?.use { lireBorne(it, MAX_POST) } ?: ""
                    return code to rep
                } finally {
                    con.disconnect()
                }
            } catch (e: Exception) {
                derniere = e
                // There is no Refus test here because a non-2xx status returns normally instead of
                // throwing.
                if (!estIncidentReseau(e) || i == essais - 1) break
                try { Thread.sleep(delaiReprise(i + 1)) } catch (_: InterruptedException) { break }
            }
        }
        throw derniere ?: IOException("echec inconnu")
    }

    private fun unPost(url: String, corps: String, delaiMs: Int): String {
        val octets = corps.toByteArray(Charsets.UTF_8)
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = delaiMs
        con.readTimeout = delaiMs
        con.requestMethod = "POST"
        con.doOutput = true
        con.setRequestProperty("user-agent", AGENT)
        con.setRequestProperty("content-type", "application/json; charset=utf-8")
        con.setRequestProperty("accept-encoding", "gzip")
        con.setFixedLengthStreamingMode(octets.size)
        try {
            con.outputStream.use { it.write(octets) }
            val code = con.responseCode
            if (code !in 200..299) throw Refus(code)
            // The match ignores case, so "GZIP" also selects the decompressing stream.
            val gz = con.contentEncoding?.contains("gzip", true) == true
            val flux = if (gz) GZIPInputStream(con.inputStream) else con.inputStream
            return flux.bufferedReader(Charsets.UTF_8).use { lireBorne(it, MAX_POST) }
        } finally {
            con.disconnect()
        }
    }

    /** Un essai GET unique : connexion, statut, décompression, puis lecture du flux. */
    private fun <T> unEssai(url: String, delaiMs: Int, action: (Reader, String) -> T): T {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = delaiMs
        con.readTimeout = delaiMs
        con.instanceFollowRedirects = true
        con.setRequestProperty("user-agent", AGENT)
        con.setRequestProperty("accept-encoding", "gzip")
        try {
            val code = con.responseCode
            if (code !in 200..299) throw Refus(code)
            val gz = con.contentEncoding?.contains("gzip", true) == true
            val flux = if (gz) GZIPInputStream(con.inputStream) else con.inputStream
            // action runs inside use and before the finally disconnect, so the Reader is valid
            // only during that call. The returned value must not keep it. con.url is read here,
            // after the response, so it gives the address reached after redirects.
            return flux.bufferedReader(Charsets.UTF_8).use { action(it, con.url.toString()) }
        } finally {
            con.disconnect()
        }
    }

    /**
     * A null message counts as empty. Matching on the message also catches other exception types,
     * for example IOException("Connection reset") returns true.
     */
    fun estIncidentReseau(e: Exception): Boolean =
        e is UnknownHostException ||
        e is SocketTimeoutException ||
        e is ConnectException ||
        e is SocketException ||
        (e.message ?: "").lowercase().let { m ->
            "timeout" in m || "reset" in m ||
            "unable to resolve" in m || "failed to connect" in m
        }

    /** Backoff réseau : 1.2 s × n². */
    fun delaiReprise(tentative: Int): Long = 1200L * tentative * tentative

    /**
     * The order of the branches matters. 401/403 and 404 must come before the general Refus case,
     * and Refus before the network test. Anything else falls back to the exception message, or
     * "inconnu" if there is none.
     */
    fun motif(e: Exception): String = when {
        (e is Refus && (e.code == 401 || e.code == 403)) -> "Identifiants refusés par le serveur."
        (e is Refus && e.code == 404) -> "Adresse introuvable sur ce serveur."
        e is Refus -> "Le serveur a répondu ${e.code}."
        estIncidentReseau(e) -> "Réseau injoignable — réessayez dans un instant."
        else -> "Échec : ${e.message ?: "inconnu"}"
    }
}
