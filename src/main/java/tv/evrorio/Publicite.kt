package tv.evrorio

/**
 * Repérage des bouchons publicitaires d'un flux.
 */
object Publicite {

    /** Sous-chaînes qui signalent un bouchon publicitaire dans une adresse. */
    private val MOTIFS = arrayOf("ad_bumper", "bumper_animation")

    /** Vrai si l'adresse (comparée en minuscules) contient l'un des [MOTIFS]. */
    fun estBouchon(adresse: String?): Boolean {
        if (adresse.isNullOrEmpty()) return false
        // Matching ignores case.
        val a = adresse.lowercase()
        for (m in MOTIFS) if (m in a) return true
        return false
    }

    /**
     * Les bouchons déjà repérés, sous forme d'intervalles [début, fin) en millisecondes.
     *
     * Un intervalle qui touche le dernier à 1 s près (avant ou après lui) est fusionné avec lui ;
     * au-delà de 64 intervalles, les plus anciens sont oubliés.
     */
    class Reperees {
        private val debuts = ArrayList<Long>()
        private val fins = ArrayList<Long>()

        /** Mémorise un bouchon de [dureeMs] commençant à [debutMs] ; ignoré si la durée n'est pas positive. */
        fun noter(debutMs: Long, dureeMs: Long) {
            // Zero or negative durations are dropped.
            if (dureeMs <= 0) return
            val fin = debutMs + dureeMs
            // Merging example: [10000, 15000) then noter(15800, 2000) gives [10000, 17800), so the
            // 800 ms gap counts as bumper.
            // A bumper noted before the last interval (after a backward seek) merges only if it
            // reaches it, and then moves its start; otherwise it is kept on its own.
            if (debuts.size > 0 && debutMs <= fins[debuts.size - 1] + 1000 && fin + 1000 >= debuts[debuts.size - 1]) {
                if (fin > fins[debuts.size - 1]) fins[debuts.size - 1] = fin
                if (debutMs < debuts[debuts.size - 1]) debuts[debuts.size - 1] = debutMs
                return
            }
            debuts.add(debutMs); fins.add(fin)
            // Beyond 64 intervals, the oldest is dropped.
            if (debuts.size > 64) { debuts.removeAt(0); fins.removeAt(0) }
        }

        /** Durée de bouchon restant à cette position, 0 s'il n'y en a pas. */
        fun resteA(positionMs: Long): Long {
            // Intervals are half-open, e.g. position 12000 in [10000, 17800) leaves 5800.
            for (i in debuts.indices) if (positionMs in debuts[i] until fins[i]) return fins[i] - positionMs
            return 0
        }

        fun vider() { debuts.clear(); fins.clear() }
    }
}
