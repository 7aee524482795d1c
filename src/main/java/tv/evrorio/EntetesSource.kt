package tv.evrorio

/**
 * Composition des entêtes de requête (User-Agent, Referer, Origin) pour une
 * {@link Origine} donnée — l'origine d'abord, les réglages à défaut.
 *
 * La décision est PURE (elle ne touche à aucun réglage) : l'appelant lit les
 * réglages applicables à son usage et les passe.
 */
object EntetesSource {

	/**
	 * Les en-têtes à émettre pour cette origine, au-dessus des réglages.
	 *
	 * @param o                l'origine, ou null pour un flux brut
	 * @param agentReglage     réglage « User-Agent »
	 * @param referentReglage  réglage « Referer », dont le VIDE signifie
	 *                         « aucun référent »
	 */
	fun pour(o: Origine?, agentReglage: String, referentReglage: String): Entetes {
		// A null origin leaves only the settings.
		val opt = o?.options ?: emptyMap()
		val attr = o?.attributs ?: emptyMap()
		// Par priorité : options, puis attributs, puis réglages.
		val ua = opt["http-user-agent"]
			?: attr["http-user-agent"] ?: attr["user-agent"]
			?: agentReglage
		// Both spellings, "referrer" and "referer", are accepted.
		val ref = opt["http-referrer"] ?: opt["http-referer"]
			?: attr["http-referrer"] ?: attr["referrer"] ?: attr["referer"]
			?: referentReglage.ifEmpty { null }
		val autres = LinkedHashMap<String, String>()
		if (!ref.isNullOrEmpty()) autres.put("Referer", ref)
		// Origin comes only from the options, never from attributes or settings.
		opt["http-origin"]?.let { autres.put("Origin", it) }
		return Entetes(ua, autres)
	}

	/** Les en-têtes à émettre pour un flux : l'agent, et les autres
	 *  (Referer, Origin), éventuellement aucun. */
	class Entetes(val agent: String, val autres: Map<String, String>)
}
