package tv.evrorio

/** État de lecture partagé au niveau du processus. */
object Session {
    var liste: List<Chaine> = emptyList()
    var rang = 0
    var episodes = false

    /** Rang joué précédemment (-1 : aucun). */
    var precedent = -1

    /** Liste ouverte en mode verrouillé. */
    var verrouillee = false

    /**
     * Each new list resets precedent to -1, so no rank from the previous list carries over.
     */
    fun preparer(l: List<Chaine>, r: Int, suite: Boolean, verrou: Boolean = false) {
        liste = l
        rang = r
        episodes = suite
        precedent = -1
        verrouillee = verrou
    }
}
