/*
 * Defines one package-level compile-time constant holding a French category label.
 */
package tv.evrorio

const val SANS_CATEGORIE = "Sans catégorie"
