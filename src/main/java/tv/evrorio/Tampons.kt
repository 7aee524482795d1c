package tv.evrorio

/**
 * Les tampons (buffers) du lecteur et leurs règles de cohérence.
 */
object Tampons {

    /**
     * All four values are in milliseconds.
     */
    data class Valeurs(val min: Int, val max: Int, val depart: Int, val reprise: Int)

    /** Les valeurs d'origine : 15 s, 60 s, 2,5 s, 5 s. */
    val USINE = Valeurs(
        min = 15000,
        max = 60000,
        depart = 2500,
        reprise = 5000,
    )

    /**
     * Motif du refus de ces réglages, ou null s'ils sont cohérents.
     *
     * [depart] et [reprise] ne doivent pas dépasser [min], qui ne doit pas
     * dépasser [max].
     */
    fun motifRefus(v: Valeurs): String? = when {
        /**
         * Tested first, so a negative value is never reported under one of the ordering rules
         * below; only the first broken rule is returned.
         */
        v.depart < 0 || v.reprise < 0 ->
            "Un tampon ne peut pas être négatif."
        v.depart > v.min ->
            "Le tampon minimal (${v.min} ms) doit être au moins égal au tampon " +
                "de départ (${v.depart} ms)."
        v.reprise > v.min ->
            "Le tampon minimal (${v.min} ms) doit être au moins égal au tampon " +
                "de reprise (${v.reprise} ms, soit deux fois le départ)."
        /**
         * Example: USINE passes, since 2500 and 5000 are both at most 15000, and 15000 is at most
         * 60000.
         */
        v.min > v.max ->
            "Le tampon maximal (${v.max} ms) doit être au moins égal au minimal " +
                "(${v.min} ms)."
        else -> null
    }
}
