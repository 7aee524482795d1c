/*
 * Exposes Session.episodes as a function with no arguments that returns its current value, usable
 * wherever a () -> Boolean is expected.
 */
package tv.evrorio

/**
 * Reads Session.episodes again on every call instead of keeping a copy.
 */
internal object EpisodesEnCours : () -> Boolean {
    override fun invoke(): Boolean = Session.episodes
}
