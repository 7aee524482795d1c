/*
 * Fetches a series' episodes from Source on the IO dispatcher and returns them paired with a null
 * reason, or an empty list paired with Reseau.motif's reason.
 */
package tv.evrorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun episodesSerie(c: Compte, s: Chaine): Pair<List<Chaine>, String?> =
    withContext(Dispatchers.IO) {
        try {
            // Episodes are looked up by the parent series id when set, otherwise by this item's
            // own id.
            Source.episodes(c, s.serie ?: s.id) to null
        } catch (e: Exception) {
            // Never throws: a failure gives an empty list and a reason.
            emptyList<Chaine>() to Reseau.motif(e)
        }
    }
