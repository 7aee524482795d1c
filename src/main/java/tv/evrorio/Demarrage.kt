package tv.evrorio

/**
 * Délai de démarrage : DEFAUT tant que moins de MINIMUM lancements sont
 * connus, sinon deux fois le plus long des GARDER derniers lancements,
 * borné entre PLANCHER et PLAFOND.
 */
object Demarrage {
    const val GARDER = 5
    const val MINIMUM = 3
    const val DEFAUT = 20_000L
    const val PLANCHER = 8_000L
    const val PLAFOND = 28_000L
    const val ESSAIS = 2

    /**
     * @param historique temps de lancement (ms), les plus récents en tête ;
     *                   seuls les GARDER premiers comptent
     * @param defaut     délai rendu quand l'historique est trop court
     * @return le délai (ms) à appliquer pour le prochain démarrage
     */
    fun delai(historique: List<Long>, defaut: Long = DEFAUT): Long {
        val recents = historique.take(GARDER)
        // defaut is returned as is, without the PLANCHER/PLAFOND bounds.
        if (recents.size < MINIMUM) return defaut
        // The max() call is safe because at least MINIMUM entries exist. For example, [4000, 6000,
        // 5000] gives 12000, [1000, 2000] gives defaut, and a 20000 entry gives 28000.
        return (recents.max() * 2).coerceIn(PLANCHER, PLAFOND)
    }
}
