package tv.evrorio

/** Type du contenu. */
enum class Contenu { DIRECT, FILM, EPISODE }
