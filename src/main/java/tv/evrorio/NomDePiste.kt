/*
 * A function object that names a media3 track Format, passable wherever a (Format) -> CharSequence
 * is expected.
 */
package tv.evrorio

import androidx.media3.common.Format

internal object NomDePiste : (Format) -> CharSequence {
    /**
     * Uses the language name first, then the format's label, otherwise "?".
     */
    override fun invoke(it: Format): CharSequence = OptionsLecteur.langue(it.language) ?: it.label ?: "?"
}
