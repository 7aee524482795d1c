package tv.evrorio

/**
 * Écrans de EVRORIO.
 */
enum class Vue {
    /**
     * Single value, so a when over Vue needs one branch.
     */
    ACCUEIL,
}
