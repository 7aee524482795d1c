/*
 * Computes the next channel rank when zapping, either wrapping at the ends or refusing the step
 * and naming the string resource that explains why.
 */
package tv.evrorio

/**
 * Le zapping dans une liste : la chaîne voisine, ou pourquoi on reste où l'on est.
 */
object Navigation {

    /**
     * Où aller : [rang], et [motif] quand le pas est refusé (le nom de la ressource texte qui le
     * dit : "premiere_chaine", "derniere_chaine" ou "une_seule_chaine"). null : on y va.
     */
    data class Suivante(val rang: Int, val motif: String?)

    /**
     * Le rang atteint depuis [rang] en avançant de [pas] dans une liste de [taille] chaînes.
     * Sans [boucle], les bouts de la liste arrêtent le pas et le rang ne bouge pas ; avec, on
     * repart de l'autre bout.
     */
    fun suivante(rang: Int, pas: Int, taille: Int, boucle: Boolean): Suivante {
        // With one channel (or none) there is nowhere to go, whichever way.
        if (taille <= 1) return Suivante(rang, "une_seule_chaine")
        /**
         * Any step size works, e.g. 10 channels, rank 8 and step +3 give 11, which wraps to 1 or
         * is refused with derniere_chaine.
         */
        val cible = rang + pas
        return when {
            cible in 0 until taille -> Suivante(cible, null)
            // For example, with 10 channels, rank 0 and a step of -1 gives rank 9.
            boucle -> Suivante(Math.floorMod(cible, taille), null)
            cible < 0 -> Suivante(rang, "premiere_chaine")
            else -> Suivante(rang, "derniere_chaine")
        }
    }
}
