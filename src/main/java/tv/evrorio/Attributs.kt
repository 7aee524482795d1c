package tv.evrorio

/**
 * Dictionnaire immuable des attributs d'une ligne M3U, à stockage compact :
 * un tableau à plat `[k1,v1,k2,v2,…]` au lieu d'une table de hachage.
 *
 * Vue [Map] immuable : implémente [Map] en lecture seule.
 */
class Attributs private constructor(private val kv: Array<String>) : AbstractMap<String, String>() {

    override val size: Int get() = kv.size / 2

    override val entries: Set<Map.Entry<String, String>>
        get() = object : AbstractSet<Map.Entry<String, String>>() {
            override val size: Int get() = kv.size / 2
            override fun iterator(): Iterator<Map.Entry<String, String>> =
                (0 until size).asSequence()
                    .map { java.util.AbstractMap.SimpleImmutableEntry(kv[it * 2], kv[it * 2 + 1]) }
                    .iterator()
        }

    // Recherche linéaire sur les clés (indices pairs).
    override fun get(key: String): String? {
        var i = 0
        while (i < kv.size) {
            // Keys come from a Map, so each appears once and the first match is the only one.
            if (kv[i] == key) return kv[i + 1]
            i += 2
        }
        return null
    }

    override fun containsKey(key: String): Boolean = get(key) != null

    /** Construit la vue Map immuable des attributs lus par le lecteur M3U. */
    companion object {
        fun de(lus: Map<String, String>, nom: String): Map<String, String> {
            if (lus.isEmpty()) return emptyMap()
            val tab = arrayOfNulls<String>(lus.size * 2)
            var i = 0
            // When a value equals nom, the nom instance itself is stored, so those values share
            // one String object.
            for ((k, v) in lus) { tab[i++] = k; tab[i++] = if (v == nom) nom else v }
            // Each entry fills two slots, so no null remains in the array when it is cast.
            @Suppress("UNCHECKED_CAST")
            return Attributs(tab as Array<String>)
        }
    }
}
