package tv.evrorio

/** Le type de source d'un compte : service Xtream Codes, ou playlist M3U. */
enum class Genre { XTREAM, M3U }
