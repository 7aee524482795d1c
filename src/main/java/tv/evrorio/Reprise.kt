/*
 * Stores resume points in one SharedPreferences file per account, keyed by title name. noter
 * writes or clears an entry, lire parses it back, position and part give the stored position and
 * the fraction watched, and duree formats milliseconds for display.
 */
package tv.evrorio

import android.content.Context
import java.util.Locale

/**
 * Mémorise, par compte et par nom de titre, où un film ou un épisode a été laissé.
 *
 * Chaque entrée est stockée sous la forme « horodatage;position;durée » (en ms ; durée 0 si
 * inconnue).
 */
object Reprise {

    /**
     * Each account gets its own preferences file named after its id.
     */
    private fun p(ctx: Context, compte: String) =
        ctx.getSharedPreferences("reprise_$compte", Context.MODE_PRIVATE)

    /** Position et durée notées pour ce titre, ou null. */
    private fun lire(ctx: Context, compte: String, nom: String): Pair<Long, Long>? {
        val parts = p(ctx, compte).getString(nom, null)?.split(';') ?: return null
        // The timestamp field is never read back; a missing or non-numeric position makes the
        // entry count as absent.
        val position = parts.getOrNull(1)?.toLongOrNull() ?: return null
        return position to (parts.getOrNull(2)?.toLongOrNull() ?: 0L)
    }

    /**
     * Note où le titre a été laissé. Un titre vu jusqu'au bout (95 % et plus) est oublié : il
     * ne propose plus de reprise.
     */
    fun noter(ctx: Context, compte: String, nom: String, positionMs: Long, dureeMs: Long) {
        val f = p(ctx, compte)
        // The player gives a negative duration while it is unknown (C.TIME_UNSET); it is kept as
        // 0.
        val duree = dureeMs.coerceAtLeast(0)
        // e.g. a duration of 100 min (6,000,000 ms) gives a threshold of 5,700,000 ms; a position
        // at or past it clears the entry.
        val fini = duree > 0 && positionMs >= duree / 100 * 95
        // A zero or negative position also clears the entry instead of storing a resume point at
        // the very start.
        if (positionMs <= 0 || fini) {
            if (f.contains(nom)) f.edit().remove(nom).apply()
            return
        }
        f.edit().putString(nom, "${System.currentTimeMillis()};$positionMs;$duree").apply()
    }

    /** La position notée pour ce titre, en ms ; 0 s'il n'y en a pas. */
    fun position(ctx: Context, compte: String, nom: String): Long =
        lire(ctx, compte, nom)?.first ?: 0L

    /** La part déjà vue du titre, de 0 à 1 ; 0 si rien n'est noté ou si la durée est inconnue. */
    fun part(ctx: Context, compte: String, nom: String): Float {
        val (position, duree) = lire(ctx, compte, nom) ?: return 0f
        if (duree <= 0) return 0f
        // e.g. 30 min of 100 gives 0.3; a stored position past the duration is capped at 1.
        return (position.toFloat() / duree).coerceIn(0f, 1f)
    }

    /** Un temps lisible : 754000 donne "12:34", 5400000 donne "1:30:00". */
    fun duree(ms: Long): String {
        // Negative times show as 0:00.
        val s = ms.coerceAtLeast(0) / 1000
        val h = s / 3600
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, s % 3600 / 60, s % 60)
        else String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60)
    }
}
