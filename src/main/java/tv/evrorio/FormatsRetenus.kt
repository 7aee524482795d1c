/*
 * Remembers, per active account and channel, which stream extension worked, in a private
 * preferences file named after the account id. garder records it and trims the file; lire returns
 * it only if it is still ts or m3u8.
 */
package tv.evrorio

import android.content.Context
import android.content.SharedPreferences

/**
 * Mémorise le format qui marche pour chaque chaîne (extension .ts ou .m3u8).
 */
object FormatsRetenus {
    private const val MAX = 800

    private fun p(ctx: Context, compte: String) =
        ctx.getSharedPreferences("formats_$compte", Context.MODE_PRIVATE)

    private fun cle(ctx: Context, c: Chaine): Pair<String, String>? {
        val compte = Comptes.actif(ctx) ?: return null
        return compte.id to CleChaine.de(c, compte.genre)
    }

    fun lire(ctx: Context, c: Chaine): String? {
        val (compte, cle) = cle(ctx, c) ?: return null
        val ext = p(ctx, compte).getString(cle, null)
        return if (ext == "ts" || ext == "m3u8") ext else null
    }

    fun garder(ctx: Context, c: Chaine, adresse: String) {
        val ext = adresse.substringBefore('?').substringAfterLast('.', "")
        if (ext != "ts" && ext != "m3u8") return
        val (compte, cle) = cle(ctx, c) ?: return
        val sp = p(ctx, compte)
        // Skips the write when the same value is already stored.
        if (sp.getString(cle, null) == ext) return
        val ed = sp.edit().putString(cle, ext)
        // The count covers only stored entries, not the pending one; removed keys can be any
        // except the current one.
        if (sp.all.size > MAX) {
            sp.all.keys.filter { it != cle }.take(sp.all.size - MAX).forEach { ed.remove(it) }
        }
        ed.apply()
    }
}
