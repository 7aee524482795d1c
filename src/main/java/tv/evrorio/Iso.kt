package tv.evrorio

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Lecture de dates ISO 8601 sans bibliothèque : fractions de seconde ôtées,
 * fuseau Z ou ±hh:mm ramené à la forme ±hhmm.
 */
object Iso {

    fun enMillis(s: String): Long {
        // A trailing ".250Z" becomes "+0000", and "+02:00" becomes "+0200".
        val dateNue = s.replace(Regex("\\.\\d+"), "")
            .replace(Regex("Z$"), "+00:00")
            .replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(dateNue, java.text.ParsePosition(0))?.time ?: 0L
    }
}
