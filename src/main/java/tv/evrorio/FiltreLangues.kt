package tv.evrorio

import java.text.Normalizer

/**
 * Filtre « langues » : garde les rubriques et les fiches dont le nom contient
 * un mot de MOTS (français, anglais, pays d'Afrique), le français en tête.
 */
object FiltreLangues {

    /**
     * Matching is against whole words from mots(), so "FR - Sport" passes but "FRESH" does not.
     */
    val MOTS = setOf(
        // français et ses variantes
        "FR", "FRA", "FRANCE", "FRENCH", "FRANCAIS", "FRANCAISE", "FRANCOPHONE",
        // anglais
        "EN", "ENG", "ENGLISH", "UK", "GB", "USA", "US",
        // Afrique
        "AF", "AFRICA", "AFRIQUE", "AFRICAN", "AFRICAIN", "AFRICAINE",
        // pays d'Afrique
        "BURKINA", "SENEGAL", "CAMEROUN", "CAMEROON", "GHANA", "NIGERIA", "CONGO",
        "RDC", "IVOIRE", "IVORY", "MALI", "NIGER", "TOGO", "BENIN", "GUINEE", "GUINEA",
        "GABON", "KENYA", "ETHIOPIA", "ETHIOPIE", "TANZANIA", "UGANDA", "RWANDA",
        "ANGOLA", "ZAMBIA", "ZIMBABWE", "MOZAMBIQUE", "MADAGASCAR", "SOMALIA",
        "SOUDAN", "SUDAN", "LIBERIA", "SIERRA", "GAMBIA", "TCHAD", "CHAD",
        "CENTRAFRIQUE", "BURUNDI", "DJIBOUTI", "MAURITANIE", "MAURITANIA",
        "NAMIBIA", "BOTSWANA", "LESOTHO", "ESWATINI", "MALAWI", "ERITREA",
        "COMORES", "SEYCHELLES", "MAURICE", "MAURITIUS", "CAPVERT",
        "DSTV"
    )

    private val FRANCAIS = setOf(
        "FR", "FRA", "FRANCE", "FRENCH", "FRANCAIS", "FRANCAISE", "FRANCOPHONE"
    )

    /** La partie alphabétique en tête du nom : « FR - sport » → FR. */
    fun prefixe(nom: String): String =
        nom.trim().uppercase().takeWhile { it in 'A'..'Z' }

    /** Mots alphabétiques en majuscules, accents retirés. */
    fun mots(nom: String): List<String> {
        // NFD splits "Ç" into "C" plus a combining mark, which is then removed: "Français" becomes
        // "FRANCAIS".
        val sans = Normalizer.normalize(nom, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").uppercase()
        // Digits also split words: "FR4K" gives FR and K.
        return sans.split(Regex("[^A-Z]+")).filter { it.isNotEmpty() }
    }

    fun garde(nomRubrique: String): Boolean = mots(nomRubrique).any { it in MOTS }
    private fun francais(nomRubrique: String): Boolean = mots(nomRubrique).any { it in FRANCAIS }

    /**
     * Les rubriques à garder, français d'abord, quand le filtre est actif.
     * Si aucune ne passe le filtre, on renvoie la table entière.
     */
    fun rubriques(rub: Map<String, String>, actif: Boolean): Map<String, String> {
        if (!actif) return rub
        val m = rub.filterValues { garde(it) }
        // Falling back to the whole table keeps the filter from ever emptying the list.
        if (m.isEmpty()) return rub
        // Français d'abord, puis le reste, chacun dans l'ordre d'origine.
        val (fr, reste) = m.entries.partition { francais(it.value) }
        // LinkedHashMap keeps the French-first order that a plain map would not guarantee.
        return LinkedHashMap<String, String>().apply { (fr + reste).forEach { put(it.key, it.value) } }
    }

    /** Les fiches à garder, pareil. */
    fun fiches(l: List<Chaine>, actif: Boolean): List<Chaine> {
        if (!actif) return l
        val g = l.filter { garde(it.groupe) }
        if (g.isEmpty()) return l
        val (fr, reste) = g.partition { francais(it.groupe) }
        return fr + reste
    }
}
