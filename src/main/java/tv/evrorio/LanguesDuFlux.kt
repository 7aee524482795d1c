/*
 * Finds the audio tracks a live HLS stream declares by following its playlists to the first media
 * segment and parsing that segment's MPEG-TS tables. lire walks at most three playlist levels,
 * opening each through ouvrir with the same headers, and hands the segment stream to table. table
 * rebuilds PAT and PMT sections packet by packet: programme learns the PMT's PID from the PAT, and
 * audio turns the PMT into Piste values. Each connection is disconnected once its body has been
 * read or has failed.
 */
package tv.evrorio

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Les langues audio que déclare la table d'un flux en direct (PAT puis PMT du MPEG-TS), lues
 * dans le premier segment de sa playlist HLS. Le lecteur, en HLS, n'en montre que la première.
 */
object LanguesDuFlux {

    /** Une piste audio de la table : code ISO 639 (vide si absent) et codec lisible. */
    class Piste(val langue: String, val codec: String)

    /** Octets lus au plus dans le segment pour trouver la table. */
    private const val PLAFOND = 512 * 1024

    /** Playlists : caractères lus au plus. */
    private const val MAX_PLAYLIST = 1024 * 1024

    /**
     * Les pistes audio du flux HLS [url], dans l'ordre de sa table. Lève une exception si la
     * playlist, le segment ou la table ne se lisent pas.
     */
    fun lire(ctx: Context, url: String): List<Piste> {
        // The headers are built once from the settings' user agent and referrer and reused for
        // every request in the walk.
        val entetes = EntetesSource.pour(null, Reglages.agent(ctx), Reglages.referent(ctx))
        var adresse = url
        // A master playlist leads to its first variant, then to the media playlist.
        repeat(3) {
            val con = ouvrir(ctx, adresse, entetes)
            // con.url read after the body is the address after redirects, so relative entries
            // resolve against where the playlist really came from.
            val (texte, finale) = try {
                con.inputStream.bufferedReader().use { Reseau.lireBorne(it, MAX_PLAYLIST) } to con.url.toString()
            } finally { con.disconnect() }
            val lignes = texte.lines().map { it.trim() }
            val maitre = lignes.any { it.startsWith("#EXT-X-STREAM-INF") }
            // In a master playlist the variant is the first non-comment line after the first
            // #EXT-X-STREAM-INF tag; in a media playlist the search starts at the top, so the
            // first non-comment line is the first segment.
            val i = if (maitre) lignes.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") } + 1 else 0
            val suite = lignes.drop(i).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                ?: throw IOException(if (maitre) "playlist sans variante" else "playlist sans segment")
            // URI.resolve keeps absolute entries as they are and resolves relative ones against
            // the playlist, e.g. seg1.ts next to live/index.m3u8 becomes live/seg1.ts.
            adresse = URI(finale).resolve(suite).toString()
            if (!maitre) {
                val seg = ouvrir(ctx, adresse, entetes)
                // Returning from inside repeat ends the whole lire call; the finally still
                // disconnects the segment.
                return try { table(BufferedInputStream(seg.inputStream)) } finally { seg.disconnect() }
            }
        }
        // Reached only when three playlists in a row were all master playlists.
        throw IOException("playlists imbriquées")
    }

    /** GET avec les en-têtes du lecteur ; un statut hors 2xx lève [Reseau.Refus]. */
    private fun ouvrir(ctx: Context, url: String, e: EntetesSource.Entetes): HttpURLConnection {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = Reglages.delaiConnexion(ctx)
        con.readTimeout = Reglages.delaiLecture(ctx)
        con.instanceFollowRedirects = true
        con.setRequestProperty("User-Agent", e.agent)
        for ((k, v) in e.autres) con.setRequestProperty(k, v)
        // Reading responseCode sends the request and follows redirects, so a non-2xx status is
        // rejected before any body is read.
        val code = con.responseCode
        if (code !in 200..299) { con.disconnect(); throw Reseau.Refus(code) }
        return con
    }

    /** Lit les paquets de 188 octets jusqu'à la PMT du premier programme (PAT d'abord). */
    private fun table(flux: InputStream): List<Piste> {
        // p holds one 188-byte transport packet; sections gathers partial PSI sections per PID
        // until their declared length has arrived.
        val p = ByteArray(188)
        val sections = HashMap<Int, ByteArrayOutputStream>()
        // pmt stays -1 until the PAT names a program, so until then only PID 0 packets are kept.
        var pmt = -1
        // lus counts every byte consumed, skipped ones included, and caps the scan at PLAFOND (512
        // KiB).
        var lus = 0
        while (lus < PLAFOND) {
            // Resynchronise on the next sync byte, then read the rest of the packet.
            val b = flux.read()
            if (b < 0) break
            lus++
            if (b != 0x47) continue
            p[0] = 0x47
            var n = 1
            // read may return fewer bytes than asked, so it loops until the packet is full or the
            // stream ends.
            while (n < 188) { val k = flux.read(p, n, 188 - n); if (k < 0) break; n += k }
            if (n < 188) break
            lus += 187
            // The PID is the low 5 bits of byte 1 followed by byte 2, e.g. bytes 0x41 0x00 give
            // PID 0x100.
            val pid = (p[1].toInt() and 0x1F shl 8) or (p[2].toInt() and 0xFF)
            if (pid != 0 && pid != pmt) continue
            // Adaptation field control: bit 0 says a payload is present, bit 1 that an adaptation
            // field comes first, whose length byte at offset 4 is skipped along with the field.
            val afc = p[3].toInt() shr 4 and 3
            if (afc and 1 == 0) continue
            var debut = if (afc and 2 != 0) 5 + (p[4].toInt() and 0xFF) else 4
            // An adaptation field that fills the whole packet leaves no payload to read.
            if (debut >= 188) continue
            // A section starts after the pointer field; otherwise the payload continues it.
            val s = if (p[1].toInt() and 0x40 != 0) {
                // The pointer field counts bytes that end an earlier section before the new one
                // starts; they are skipped together with it.
                debut += 1 + (p[debut].toInt() and 0xFF)
                ByteArrayOutputStream().also { sections[pid] = it }
            } else sections[pid] ?: continue
            if (debut < 188) s.write(p, debut, 188 - debut)
            val d = s.toByteArray()
            if (d.size < 3) continue
            // A section is 3 header bytes plus its 12-bit section_length, e.g. d[1] = 0xB0 and
            // d[2] = 0x0D give 3 + 13 = 16 bytes; shorter buffers wait for more packets.
            val fin = 3 + ((d[1].toInt() and 0x0F shl 8) or (d[2].toInt() and 0xFF))
            if (d.size < fin) continue
            // A complete section is removed so the next one on that PID starts fresh.
            sections.remove(pid)
            // Table id 0x00 is a PAT and 0x02 a PMT; a PAT sets pmt, after which packets on that
            // PID are collected too. If programme returns -1, pmt stays unset.
            if (pid == 0 && d[0].toInt() == 0x00) pmt = programme(d, fin)
            else if (pid == pmt && d[0].toInt() == 0x02) return audio(d, fin)
        }
        throw IOException(if (pmt < 0) "pas de table PAT dans le segment" else "pas de table PMT dans le segment")
    }

    /** PID de la PMT du premier programme de la PAT (le programme 0 est le réseau). */
    private fun programme(d: ByteArray, fin: Int): Int {
        // Program entries start after the 8-byte section header and take 4 bytes each; the loop
        // stops before the 4-byte CRC at the end.
        var i = 8
        while (i + 4 <= fin - 4) {
            val numero = (d[i].toInt() and 0xFF shl 8) or (d[i + 1].toInt() and 0xFF)
            // The PMT PID is the low 13 bits of the entry's last two bytes; program 0 is skipped.
            if (numero != 0) return (d[i + 2].toInt() and 0x1F shl 8) or (d[i + 3].toInt() and 0xFF)
            i += 4
        }
        return -1
    }

    /** Les flux audio de la PMT, dans son ordre, avec leur langue et leur codec. */
    private fun audio(d: ByteArray, fin: Int): List<Piste> {
        val pistes = ArrayList<Piste>()
        // Stream entries start after the 12-byte PMT header and the program_info descriptors,
        // whose 12-bit length sits in bytes 10 and 11.
        var i = 12 + ((d[10].toInt() and 0x0F shl 8) or (d[11].toInt() and 0xFF))
        while (i + 5 <= fin - 4) {
            val type = d[i].toInt() and 0xFF
            // bout is the end of this stream's entry: 5 fixed bytes plus its ES_info descriptors.
            val bout = i + 5 + ((d[i + 3].toInt() and 0x0F shl 8) or (d[i + 4].toInt() and 0xFF))
            var langue = ""
            var prive: String? = null
            var j = i + 5
            // Descriptors are read as tag, length, body, bounded both by the entry's end and by
            // the CRC.
            while (j + 2 <= minOf(bout, fin - 4)) {
                val tag = d[j].toInt() and 0xFF
                val long = d[j + 1].toInt() and 0xFF
                when {
                    // ISO_639_language_descriptor: the first language of the list.
                    tag == 0x0A && long >= 3 && langue.isEmpty() ->
                        langue = String(d, j + 2, 3, Charsets.ISO_8859_1).filter { it.isLetter() }.lowercase()
                    // Descriptors 0x6A and 0x7A name AC-3 and E-AC-3 carried as private data,
                    // which only counts when the stream type is 0x06.
                    tag == 0x6A -> prive = "AC-3"
                    tag == 0x7A -> prive = "E-AC-3"
                }
                j += 2 + long
            }
            // Stream types outside this table, such as video, give a null codec and so no track.
            val codec = when (type) {
                0x03, 0x04 -> "MP2"
                0x0F, 0x11 -> "AAC"
                0x81 -> "AC-3"
                0x87 -> "E-AC-3"
                0x06 -> prive
                else -> null
            }
            if (codec != null) pistes += Piste(langue, codec)
            i = bout
        }
        return pistes
    }
}
