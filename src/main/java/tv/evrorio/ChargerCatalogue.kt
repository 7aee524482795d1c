/*
 * Loads the films or series list for an account on the IO dispatcher, choosing by the activity's
 * quoi value, then back on the caller's context either caches and hands the list to recevoir or
 * shows an empty state. Memoire holds one account at a time, so a different account clears its
 * direct list and titres before the new list is stored.
 */
package tv.evrorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CatalogueActivity.chargerCatalogue(c: Compte) {
    val (catalogue, motifVide) = withContext(Dispatchers.IO) {
        try {
            (if (quoi == "series") Source.series(c, Reglages.filtreLangues(this@chargerCatalogue))
            else Source.films(c, Reglages.filtreLangues(this@chargerCatalogue))) to null
        } catch (e: Exception) {
            // A failure becomes an empty list plus a reason, so it reaches the empty-state branch
            // instead of throwing.
            emptyList<Chaine>() to Reseau.motif(e)
        }
    }
    // An empty result, whether from failure or a bare catalogue, is never stored in Memoire, so
    // the next load asks the source again.
    if (catalogue.isNotEmpty()) {
        // Autre compte : la mémoire du précédent ne vaut plus.
        if (Memoire.compte != c.id) { Memoire.compte = c.id; Memoire.direct = emptyList(); Memoire.titres.clear() }
        Memoire.titres[quoi] = catalogue
        recevoir(catalogue)
    } else {
        // A failure reason takes precedence over the generic empty message.
        montrerVide(motifVide ?: if (quoi == "series") getString(R.string.pas_de_series) else getString(R.string.pas_de_films))
        // With no list there is no rubric to name, so the title is only the section name.
        titre.text = if (quoi == "series") getString(R.string.k_series) else getString(R.string.k_films)
    }
}
