package tv.evrorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun CatalogueActivity.montrerTitresCoroutine(gen: Int, r: CatalogueActivity.Rubrique, base: List<Chaine>) {
    // Sorting runs off the main thread, so generation may have moved on by the time it returns.
    val tries = withContext(Dispatchers.Default) { trier(base) }
    // Une demande plus récente a pris la place de celle-ci.
    if (gen != generation) return
    poserTitres(tries, r)
}
