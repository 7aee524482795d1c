package tv.evrorio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Chargement d'images simple et léger : téléchargement sur un pool de fils,
 * décodage sous-échantillonné, cache mémoire (LRU) et vérification au
 * retour que la vue attend toujours la même URL.
 */
object Images {
    private val principal = Handler(Looper.getMainLooper())
    private val fils = Executors.newFixedThreadPool(4)

    /**
     * Abrège un nom de chaîne : le nom sans préfixe pays s'il tient en
     * 8 caractères, sinon les initiales des 3 premiers mots (ou 6 caractères).
     */
    fun abrege(nom: String): String {
        // Retire un préfixe pays type « FR: », « AR : ».
        var s = nom.replace(Regex("^\\W*[A-Za-z]{2,3}\\W*[:|]\\s*"), "").trim()
            .ifEmpty { nom.trim() }
        // "FR: TF1" becomes "TF1". "Canal Plus Sport HD" gives "CPS".
        if (s.length <= 8) return s
        val mots = s.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val initiales = mots.take(3).joinToString("") { it.take(1).uppercase() }
        return if (initiales.isNotEmpty()) initiales else s.take(6)
    }

    /** ~1/8 de la mémoire en octets, exprimé en Ko (unités de sizeOf). */
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()
    ) {
        // Sizes are in KB to match the max computed in KB. A 256 MB heap gives a 32768 KB cache.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /**
     * Charge [url] dans [vue]. Affiche [repli] (si fourni) à la place quand
     * l'image est absente ou en erreur ; le masque dès qu'une image s'affiche.
     */
    fun charger(vue: ImageView, url: String?, repli: View? = null) {
        // The view's own id is the tag key for the expected URL. Null is stored too, so late
        // results from an earlier URL get dropped.
        vue.setTag(vue.id, url)
        if (url.isNullOrEmpty()) {
            vue.setImageDrawable(null)
            repli?.visibility = View.VISIBLE
            return
        }
        cache.get(url)?.let {
            vue.setImageBitmap(it); repli?.visibility = View.GONE; return
        }
        // Cleared so a recycled view doesn't keep showing its previous image while this one loads.
        vue.setImageDrawable(null)
        repli?.visibility = View.VISIBLE
        fils.execute {
            val bmp = recuperer(url)
            // Cached even if the view has moved on, so later requests for this URL skip the
            // network.
            if (bmp != null) cache.put(url, bmp)
            principal.post {
                // La vue a pu être recyclée pour une autre URL entre-temps.
                if (vue.getTag(vue.id) == url && bmp != null) {
                    vue.setImageBitmap(bmp); repli?.visibility = View.GONE
                }
            }
        }
    }

    private fun recuperer(url: String): Bitmap? = try {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 12000; c.readTimeout = 12000; c.instanceFollowRedirects = true
        // An inSampleSize of 2 halves each side, so 400×400 decodes to 200×200 at a quarter of the
        // memory.
        c.inputStream.use { ins ->
            BitmapFactory.decodeStream(ins, null, BitmapFactory.Options().apply { inSampleSize = 2 })
        }
    } catch (_: Exception) { null }
}
