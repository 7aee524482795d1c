package tv.evrorio

/** La nature d'une ligne de catalogue : une chaîne en direct, un film ou une série. */
enum class Nature { DIRECT, FILM, SERIE }
